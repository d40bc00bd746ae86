package unnamed;

/**
 * Receives status and code updates as plain ints.
 */
public interface Callback
        {
    void onStatusChanged(int status);

    void onCodeReceived(int c);

    void onUpdate(int status);
        }
