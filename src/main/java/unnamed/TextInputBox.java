/*
 * Builds a text box whose OK and Cancel commands are always present, while Insert and Attach are
 * added only when their flags are set. Attach and Insert remember the current screen and open a
 * chooser (2) or the setup screen (25). The pick comes back through onTemplatePicked or
 * onEmoticonPicked, which restore that screen, redisplay the form and splice the value in at the
 * caret. Every command press, whatever the branch, ends with showCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text entry with OK and Cancel, plus optional Attach (a template) and Insert (an emoticon)
 * commands. Text goes to the callback, where null means cancelled.
 */
public class TextInputBox extends TextBox implements MessageListener, CommandListener {
    private TextCallback callback;
    private Command okCommand;
    private Command cancelCommand;
    private Command attachCommand;
    private Command insertCommand;
    private boolean showAttach;
    private boolean showInsert;
    private int maxLength = 0;
    private MainController app;
    private ChatView screen;

    public TextInputBox(String title, String initialValue, int maxSize, int allowedChars,
            MainController app, InputField field,
            TextCallback callback, boolean showAttach, String leftCommand, String rightCommand,
            boolean showInsert) {
        super(title, initialValue, maxSize, allowedChars);
        this.app = app;
        this.callback = callback;
        this.showAttach = showAttach;
        this.showInsert = showInsert;
        // Kept so insertAtCaret can trim spliced text to the box's maximum size, which
        // TextBox.setString would otherwise reject.
        this.maxLength = maxSize;

        if (initialValue != null) {
            super.setString(initialValue);
        }

        String ok = MainController.getText(Strings.OK_LABEL);
        String cancel = MainController.getText(Strings.CANCEL_LABEL);

        this.okCommand = new Command(ok, Command.OK, 1);
        this.cancelCommand = new Command(cancel, Command.CANCEL, 1);

        if (this.showAttach) {
            this.attachCommand = new Command(MainController.getText(Strings.ATTACH_LABEL), Command.SCREEN, 1);
        }

        if (this.showInsert) {
            this.insertCommand = new Command(MainController.getText(Strings.INSERT_LABEL), Command.SCREEN, 1);
        }

        super.addCommand(this.okCommand);
        super.addCommand(this.cancelCommand);

        if (this.showInsert) {
            super.addCommand(this.insertCommand);
        }

        if (this.showAttach) {
            super.addCommand(this.attachCommand);
        }

        // All command presses arrive at commandAction below.
        super.setCommandListener(this);
    }

    /**
     * Ignored when attaching is off. Returns to the screen remembered when the template list was
     * opened.
     */
    public void onTemplatePicked(Account template) {
        if (this.showAttach) {
            this.app.showScreen(this.screen);
            this.app.redisplayTextForm();

            if (template != null) {
                this.insertAtCaret(template.label);
            }
        }
    }

    /**
     * Unlike onTemplatePicked, this runs whether or not Insert was enabled. A null code, as sent
     * when the emoticon list is cancelled, only restores the screen.
     */
    public void onEmoticonPicked(String code) {
        this.app.showScreen(this.screen);
        this.app.redisplayTextForm();

        if (code != null) {
            this.insertAtCaret(code);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.okCommand) {
            if (this.callback != null) {
                this.callback.accept(super.getString());
            }
        } else if (c == this.cancelCommand) {
            if (this.callback != null) {
                this.callback.accept(null);
            }
        } else if (c == this.attachCommand) {
            // The screen is remembered first so onTemplatePicked or onEmoticonPicked can return to it.
            if (this.showAttach) {
                this.screen = this.app.getCurrentScreen();
                this.app.showChooser(2, this);
            }
        } else if (c == this.insertCommand) {
            // Setup type 25 is the emoticon list, which reports the chosen code back through
            // onEmoticonPicked.
            this.screen = this.app.getCurrentScreen();
            this.app.showSetup(25);
        }

        this.app.showCanvas();
    }

    /**
     * Splices value into the current text at the caret and then trims to maxLength. Example: text
     * "abc" with the caret at 1 and value "X" gives "aXbc", and with maxLength 3 that becomes
     * "aXb". Any exception is swallowed and leaves the text unchanged.
     */
    private void insertAtCaret(String value) {
        try {
            String current = super.getString();
            int caretPosition = super.getCaretPosition();

            // With the caret at the end, the value is simply appended.
            if (caretPosition != current.length()) {
                String before = current.substring(0, caretPosition);
                String after = current.substring(caretPosition);
                current = before + value + after;
                super.setString(this.truncate(current));
            } else {
                current += value;
                super.setString(this.truncate(current));
            }
        } catch (Exception e) { }
    }

    /**
     * Cuts from the end of the whole string, so on overflow the text after the caret is lost
     * before the inserted value is.
     */
    private String truncate(String value) {
        if (value.length() > this.maxLength) {
            return value.substring(0, this.maxLength);
        }

        return value;
    }
}
