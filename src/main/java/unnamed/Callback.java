package unnamed;

/**
 * Told how a dialog (AlertScreen) was answered, with the dialog's type: OK, cancel, or its timeout
 * ran out (RetryTask).
 */
public interface Callback
        {
    void onDialogTimeout(int type);

    void onDialogOk(int type);

    void onDialogCancel(int type);
        }
