/*
 * Drives one screen that switches between several account tasks: setting the buzz flag,
 * registering or removing a phone number with its country, saving an email address, and linking or
 * unlinking network accounts through gateways. The current state decides which items buildItems
 * adds and which soft-key labels buildMenu sets. The key and fire handlers read the fields,
 * register this form as the session listener and send a request. Replies come back through
 * handleStanza, which branches on the kind of reply and on the current state, often switching
 * state and rebuilding the form with resetAndRepaint. The dialog callbacks then continue or end
 * each flow, and the country lists, the chosen country and a few texts are static, so they carry
 * over between instances.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One form drives several account screens, selected by state. buildItems builds the items,
 * buildMenu sets the soft-key labels, onLeftSoftKey performs the save or confirm action, and
 * handleStanza reacts to the server replies for whichever state is current.
 */
public class SocialAccountsForm extends ChatView implements StatusListener, StanzaListener, PopupCallback {

    /**
     * Parallel lists: element i of countryCodes is the code for element i of countryNames.
     * handleStanza replaces both with fresh vectors filled by Account.fillCountryLists, and the
     * country screen reads both at the index selected in countryChoice, so they must keep the same
     * length and order.
     */
    private static Vector countryCodes, countryNames;

    /**
     * Name of the country picked from the list, or restored from the settings in update mode;
     * applyNumberFromField writes it back to the settings.
     */
    private static String selectedCountryName;

    /**
     * Code paired with selectedCountryName. getSelectedCountryCode returns it whenever the country
     * field text starts with the other-country label, so it is still null if neither a list choice
     * nor a stored country has set it.
     */
    private static String selectedCountryCode;

    /**
     * The location name from the last location reply. It pre-fills the number field in
     * STATE_NUMBER_EDIT and takes priority over the typed number in applyNumberFromField.
     */
    private static String locationName;

    /**
     * Last number sent to the server; it is also written to the session address before the request
     * goes out.
     */
    private static String savedNumber;

    /**
     * Scratch copy of the email text, written both by the email screen and by checkEmailField.
     */
    private static String inputText;

    /**
     * Network key such as "skype". It is joined with MainController.getDomain() to form the
     * gateway address for registering and unregistering, and it is removed from the transports
     * list once a removal succeeds.
     */
    private static String selectedService;

    /**
     * Readable label for the current network from RosterContact.getNetworkLabel, used in headers
     * and dialog texts.
     */
    private static String displayName;

    private SelectList regionChoice;

    /**
     * Extra value from the two-argument constructor. In the add states it is the network key; in
     * STATE_EMAIL_INPUT it is the current email, which the edited text is compared against.
     */
    private Object argument;

    /**
     * Exists only in STATE_SETTINGS_BUZZ; onLeftSoftKey compares its state with buzzEnabled.
     */
    private CheckBox buzzCheckBox;

    private InputField numberInputField;

    /**
     * Preset country radios. Each stays null when its label text is "-", so every use checks for
     * null, and onFire unchecks the others by hand.
     */
    private CheckBox firstPresetBox;

    /**
     * List built from countryNames, present only in STATE_CHOOSE_COUNTRY; onTypedText moves its
     * cursor, and onStart and onStop resize it.
     */
    private SelectList countryChoice;

    /**
     * Login fields of the add-service states; both must be non-empty before registerAtGateway is
     * called.
     */
    private InputField usernameField;

    /**
     * Network keys in the same order as the check boxes of STATE_SOCIAL_NETWORKS, so onFire can
     * map the selected item index straight to a key.
     */
    private Vector socialServices;

    private CheckBox secondPresetBox;

    private InputField passwordField;

    private CheckBox thirdPresetBox;

    private InputField emailInputField;

    /**
     * Country text for the number pages. Its exact text decides the code: getSelectedCountryCode
     * matches it against the preset labels and the other-country prefix.
     */
    private InputField countryField;

    /**
     * Always created by buildNumberFields; firing it opens the country list.
     */
    private CheckBox otherCountryBox;

    /**
     * Phone number input. It is made anew on each buildNumberFields run and pre-filled from the
     * session address.
     */
    private InputField numberField;

    /**
     * Email input, which buildNumberFields creates only when withEmail is true; it stays null on a
     * form that has only shown STATE_NUMBER_PAGE.
     */
    private InputField emailField;

    /**
     * Buzz state read when the buzz screen was built; a save request is sent only if the box now
     * differs from it.
     */
    private boolean buzzEnabled;

    /**
     * State values are not contiguous and are compared numerically in onRightSoftKey. Several are
     * also passed as plain numbers to showDialog, showContactScreen and showInfoPage, so changing
     * a value changes routing.
     */
    private final static int STATE_SETTINGS_BUZZ = 1;

    private final static int STATE_LOGIN = 2;

    private final static int STATE_CHOOSE_REGION = 4;

    private final static int STATE_CHOOSE_COUNTRY = 5;

    private final static int STATE_NUMBER_INPUT = 6;

    private final static int STATE_NUMBER_EDIT = 7;

    private final static int STATE_ADD_SERVICE_INPUT = 9;

    private final static int STATE_VALIDATE_SERVICE_INPUT = 10;

    private final static int STATE_REMOVE_SERVICE_INPUT = 11;

    private final static int STATE_VALIDATE_REMOVE_INPUT = 12;

    private final static int STATE_ADD_ACCOUNT_LOGIN = 13;

    private final static int STATE_ADD_SUCCESS = 15;

    private final static int STATE_ACTIVATE = 16;

    private final static int STATE_PRIVACY_INPUT = 17;

    private final static int STATE_PRIVACY_EDIT = 18;

    private final static int STATE_SOCIAL_NETWORKS = 19;

    private final static int STATE_REMOVE_SERVICE = 20;

    private final static int STATE_EMAIL_INPUT = 21;

    private final static int STATE_NUMBER_EMAIL_PAGE = 23;

    private final static int STATE_NUMBER_PAGE = 24;

    private final static int STATE_SOCIAL_SUCCESS = 25;

    /**
     * Set by a successful gateway reply in the add states. onDialogOk reads it to choose between
     * returning to the service list and only closing the dialog; each new submission clears it.
     */
    private boolean serviceAdded = false;

    /**
     * Set by a successful removal reply; cleared just before onDialogOk sends a removal request.
     */
    private boolean userRemoved = false;

    /**
     * Network last fired in the service list for which app.hasService is true. It keeps its old
     * value when the fired network fails that test.
     */
    private String chosenService;

    /**
     * True when the form was opened through one of the entry states the constructor remaps. It
     * switches the endings: dialog 32 instead of the main screen, Next instead of Back, and prompt
     * 48 instead of 47 for removal.
     */
    private boolean isNewAccount = false;

    /**
     * True while a text field is being edited; set only through setReadOnly.
     */
    private boolean readOnly = false;

    /** True while the text fields, not the radio group, take input (the inverse of readOnly). */
    private boolean enabled = true;

    /**
     * Current screen. Every handler switches on it, and handlers reassign it before calling
     * resetAndRepaint to get a rebuilt form.
     */
    private int state;

    /**
     * Becomes true once the location reply arrives in STATE_NUMBER_EMAIL_PAGE for the listed language
     * codes. Until then those languages cannot skip the step.
     */
    private boolean localizedLanguage = false;

    /**
     * The number page state (STATE_NUMBER_EMAIL_PAGE or STATE_NUMBER_PAGE) that was active before
     * the country list was opened.
     */
    private int returnState;

    /**
     * Stores the requested state. For the six entry values below, it swaps in the working state
     * and marks the form as opened for a new account; for example STATE_PRIVACY_EDIT (18) becomes
     * STATE_CHOOSE_REGION (4) with isNewAccount true. No items are built here; buildItems does
     * that later.
     */
    public SocialAccountsForm(int state) {
        super();
        this.state = state;

        // some entry states map to a working state opened for a new account
        switch (this.state) {
        case STATE_VALIDATE_SERVICE_INPUT:
            this.state = STATE_ADD_SERVICE_INPUT;
            isNewAccount = true;
            break;
        case STATE_VALIDATE_REMOVE_INPUT:
            this.state = STATE_REMOVE_SERVICE_INPUT;
            isNewAccount = true;
            break;
        case STATE_PRIVACY_INPUT:
            this.state = STATE_ACTIVATE;
            isNewAccount = true;
            break;
        case STATE_ADD_SUCCESS:
            this.state = STATE_ADD_ACCOUNT_LOGIN;
            isNewAccount = true;
            break;
        case STATE_PRIVACY_EDIT:
            this.state = STATE_CHOOSE_REGION;
            isNewAccount = true;
            break;
        case STATE_REMOVE_SERVICE:
            this.state = STATE_SOCIAL_NETWORKS;
            isNewAccount = true;
            break;
        }

        // Runs after the remapping, so the type-ahead bar and the hint follow the working state
        // rather than the entry value.
        updateTypeAheadBar();
        updateShowHint();
    }

    public SocialAccountsForm(int state, Object argument) {
        this(state);
        // Stored after this(state) has already run, so buildItems, which runs later, is the first
        // code here to read it.
        this.argument = argument;

        updateTypeAheadBar();
        updateShowHint();
    }

    /**
     * Switches input between the text fields and the country radios. Passing true enables the
     * radios and disables the text fields; passing false does the reverse and moves the selection
     * to index 0. onEditStarted passes true, and onFire passes false after a radio was picked.
     */
    private void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        enabled = !this.readOnly;
        if (firstPresetBox != null) {
            firstPresetBox.setEnabled(this.readOnly);
        }
        if (secondPresetBox != null) {
            secondPresetBox.setEnabled(this.readOnly);
        }
        if (thirdPresetBox != null) {
            thirdPresetBox.setEnabled(this.readOnly);
        }
        if (otherCountryBox != null) {
            otherCountryBox.setEnabled(this.readOnly);
        }
        // countryField and numberField are not null-checked here, so this may only run after
        // buildNumberFields has created them.
        countryField.setEnabled(!this.readOnly);
        numberField.setEnabled(!this.readOnly);
        if (emailField != null) {
            emailField.setEnabled(!this.readOnly);
        }
        // In the number pages countryField is the first item added, so index 0 puts the focus back
        // on it.
        if (!this.readOnly) {
            setSelectedIndex(0);
        }
    }

    /**
     * Adds the header and items for the current state and ends with buildMenu, so the soft keys
     * match the items just built. States with no case here, such as STATE_ACTIVATE, get only the
     * menu.
     */
    public void buildItems() {
        switch (state) {
        case STATE_SETTINGS_BUZZ: {
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.BUZZ_SETTINGS_TITLE)));
            addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                    MainController.getText(Strings.BUZZ_SETTINGS_INFO), itemFont));
            buzzCheckBox = new CheckBox(0, 20, 4, 0, 2, 2, this,
                    itemFont, 1,
                    MainController.getText(Strings.ALLOW_BUZZ));
            addItem(buzzCheckBox);

            // Only the text "true", in any case, enables buzz; null or any other value disables
            // it. The initial value is kept so onLeftSoftKey can tell whether the user changed it.
            if (app.getSession().country != null) {
                buzzEnabled = app.getSession().country.toLowerCase().equals(
                        "true");
            } else {
                buzzEnabled = false;
            }
            buzzCheckBox.setChecked(buzzEnabled);
            break;
        }
        case STATE_LOGIN:
        case STATE_ADD_ACCOUNT_LOGIN: {
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.ACCOUNT_TITLE)));
            // handleStanza sets running to true once a number is saved and to false once it is
            // removed, so this shows either the stored address or the registration hint.
            if (app.getSession().running) {
                addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                        MainController.getText(Strings.REGISTERED_NUMBER) + ":", itemFont));
                addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                        app.getSession().address, titleFont));
                addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                        MainController.getText(Strings.REGISTERED_INFO), itemFont));
            } else {
                addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                        MainController.getText(Strings.NOT_REGISTERED_INFO), itemFont));
            }
            break;
        }
        case STATE_CHOOSE_REGION:
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.ACCOUNT_TITLE)));
            regionChoice = new SelectList(width, listHeight, 4, this,
                    3, itemFont);
            addItem(regionChoice);
            regionChoice.addLabel(MainController.getText(Strings.REGION_LABEL) + ":",
                    itemFont);
            String[] regionLabels = { MainController.getText(Strings.REGION_OPTION_1),
                    MainController.getText(Strings.REGION_OPTION_2),
                    MainController.getText(Strings.REGION_OPTION_3),
                    MainController.getText(Strings.REGION_OPTION_4),
                    MainController.getText(Strings.REGION_OPTION_5),
                    MainController.getText(Strings.REGION_OPTION_6),
                    MainController.getText(Strings.REGION_OPTION_7) };
            // Seven fixed region labels, with the first one preselected.
            regionChoice.setItems(regionLabels);
            regionChoice.setSelected(0, true);
            break;
        case STATE_CHOOSE_COUNTRY: {
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.ACCOUNT_TITLE)));
            countryChoice = new SelectList(width, listHeight, 4, this,
                    3, itemFont);
            addItem(countryChoice);
            countryChoice.addLabel(MainController.getText(Strings.COUNTRY_LABEL) + ":",
                    itemFont);
            String[] countryItems = new String[countryNames.size()];
            for (int i = 0, n = countryNames.size(); i < n; ++i) {
                countryItems[i] = (String) countryNames.elementAt(i);
            }
            // The items are copied in list order, so a list index is also the index into
            // countryNames and countryCodes.
            countryChoice.setItems(countryItems);
            countryChoice.setSelected(0, true);
            break;
        }
        case STATE_NUMBER_INPUT: {
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.ACCOUNT_TITLE)));
            addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                    MainController.getText(Strings.NUMBER_INFO), itemFont));
            numberInputField = new InputField(0, 20, 4, 0, 2, 2, this,
                    itemFont, TextField.PHONENUMBER, 25, MainController
                            .getText(Strings.NUMBER_FIELD), titleFont);
            addItem(numberInputField);
            break;
        }
        case STATE_NUMBER_EDIT: {
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.ACCOUNT_TITLE)));
            addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                    MainController.getText(Strings.EDIT_NUMBER_INFO), itemFont));
            numberInputField = new InputField(0, 20, 4, 0, 2, 2, this,
                    itemFont, TextField.PHONENUMBER, 25, MainController
                            .getText(Strings.NUMBER_FIELD), titleFont);
            addItem(numberInputField);
            // Pre-filled with the name from the last location reply. locationName is static, so it
            // may come from an earlier form, and it may be null.
            numberInputField.setText(locationName);
            break;
        }
        case STATE_ADD_SERVICE_INPUT:
        case STATE_SOCIAL_SUCCESS:
        case STATE_VALIDATE_SERVICE_INPUT: {
            // The argument is the network key; displayName is derived from it for the header and
            // the info text.
            selectedService = (String) argument;
            displayName = RosterContact.getNetworkLabel(selectedService);
            setHeaderText(truncateToWidth(titleFont, width, MainController.getText(Strings.SERVICE_TITLE, displayName)));
            
            addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                    MainController.getText(Strings.SERVICE_LOGIN_INFO, displayName), itemFont));
            usernameField = new InputField(0, 20, 4, 0, 2, 2, this,
                    itemFont, 0, 100, MainController
                            .getText(Strings.USERNAME), titleFont);
            addItem(usernameField);
            passwordField = new InputField(0, 20, 4, 0, 2, 2, this,
                    itemFont, TextField.PASSWORD, 50, MainController
                            .getText(Strings.PASSWORD), titleFont);
            addItem(passwordField);
            break;
        }
        case STATE_SOCIAL_NETWORKS: {
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.SOCIAL_NETWORKS_TITLE)));
            Vector serviceNames = new Vector();
            Vector newServiceNames = new Vector();

            // The vector is reused and emptied so that its order matches the check boxes rebuilt
            // below.
            if (socialServices == null) {
                socialServices = new Vector();
            } else {
                socialServices.removeAllElements();
            }

            // Only networks that app.hasService accepts end up in serviceNames and get a row; the
            // rest go to newServiceNames. When Quabedor.getAppUrl() returns "de", studivz and
            // schuelervz come first; otherwise the same seventeen keys come in the order below.
            if (!"de".equals(Quabedor.getAppUrl())) {
                partitionServices("live", serviceNames, newServiceNames);
                partitionServices("skype", serviceNames, newServiceNames);
                partitionServices("yahoo", serviceNames, newServiceNames);
                partitionServices("facebook", serviceNames, newServiceNames);
                partitionServices("gtalk", serviceNames, newServiceNames);
                partitionServices("aim", serviceNames, newServiceNames);
                partitionServices("myspace", serviceNames, newServiceNames);
                partitionServices("icq", serviceNames, newServiceNames);
                partitionServices("twitter", serviceNames, newServiceNames);
                partitionServices("giovani", serviceNames, newServiceNames);
                partitionServices("mailru", serviceNames, newServiceNames);
                partitionServices("sonico", serviceNames, newServiceNames);
                partitionServices("studivz", serviceNames, newServiceNames);
                partitionServices("schuelervz", serviceNames, newServiceNames);
                partitionServices("gadugadu", serviceNames, newServiceNames);
                partitionServices("hyves", serviceNames, newServiceNames);
                partitionServices("xmpp", serviceNames, newServiceNames);
            } else {
                partitionServices("studivz", serviceNames, newServiceNames);
                partitionServices("schuelervz", serviceNames, newServiceNames);
                partitionServices("live", serviceNames, newServiceNames);
                partitionServices("skype", serviceNames, newServiceNames);
                partitionServices("yahoo", serviceNames, newServiceNames);
                partitionServices("facebook", serviceNames, newServiceNames);
                partitionServices("gtalk", serviceNames, newServiceNames);
                partitionServices("aim", serviceNames, newServiceNames);
                partitionServices("myspace", serviceNames, newServiceNames);
                partitionServices("icq", serviceNames, newServiceNames);
                partitionServices("twitter", serviceNames, newServiceNames);
                partitionServices("giovani", serviceNames, newServiceNames);
                partitionServices("mailru", serviceNames, newServiceNames);
                partitionServices("sonico", serviceNames, newServiceNames);
                partitionServices("gadugadu", serviceNames, newServiceNames);
                partitionServices("hyves", serviceNames, newServiceNames);
                partitionServices("xmpp", serviceNames, newServiceNames);
            }

            Vector transports = app.getTransports();
            boolean first = true;
            Image image;

            // first only affects the first row. At i = 0 it is still true and the box gets 1 as
            // its third argument; from i = 1 on it is false and every box gets 0.
            for (int i = 0, n = serviceNames.size(); i < n; ++i) {
                if (i != 0) {
                    if (first) {
                        first = false;
                    }
                }
                String serviceName = (String) serviceNames.elementAt(i);
                // Each key is passed to partitionServices once, so the contains check keeps the
                // socialServices index equal to the row index.
                if (!socialServices.contains(serviceName)) {
                    socialServices.addElement(serviceName);
                }
                String serviceDisplayName = RosterContact.getNetworkLabel(serviceName);
                // Networks listed in app.getTransports() get a suffix, so the label reads like the
                // network label followed by " (", the CONNECTED text and ")".
                if (transports != null && transports.indexOf(serviceName) != -1) {
                    serviceDisplayName = serviceDisplayName + " ("
                            + MainController.getText(Strings.CONNECTED) + ")";
                }
                image = getServiceIcon(serviceName, transports);
                addItem(new CheckBox(0, 20, first ? 1 : 0, 0, 2, 2, this,
                        itemFont, image, null, null, serviceDisplayName));
            }

            break;
        }

        case STATE_EMAIL_INPUT: {
            setHeaderText(truncateToWidth(titleFont, width, MainController
                    .getText(Strings.EMAIL_TITLE)));
            addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this,
                    MainController.getText(Strings.EMAIL_INFO), itemFont));
            String currentEmail = "";
            // A missing or non-String argument leaves the field empty.
            if (argument != null && argument instanceof String) {
                currentEmail = (String) argument;
            }
            emailInputField = new InputField(0, 20, 4, 0, 2, 2,
                    this, itemFont, TextField.EMAILADDR, 60, MainController
                            .getText(Strings.EMAIL), titleFont);
            emailInputField.setText(currentEmail);
            addItem(emailInputField);
            break;
        }

        case STATE_NUMBER_EMAIL_PAGE: {
            buildNumberFields(true);
            break;
        }
        case STATE_NUMBER_PAGE: {
            buildNumberFields(false);
            break;
        }
        }
        buildMenu();
    }

    /**
     * Builds the country, number and (only when withEmail) email fields. A preset country radio is
     * left out when its label text is "-". otherCountry ends true when the stored code matches
     * none of the shown presets.
     */
    private void buildNumberFields(boolean withEmail) {
        String storedCountry = null;
        // stays true while the stored country matches none of the preset radios
        boolean otherCountry = true;

        // The stored code is compared with each preset code below to decide which label the
        // country field starts with.
        MainController settings = MainController.getSettings();
        if (settings != null) {
            storedCountry = settings.countryCode;
        }

        // countryField is created only once and then reused, so its text survives a rebuild. This
        // lets the country name set in onLeftSoftKey still be shown after resetAndRepaint returns
        // from the country list.
        if (countryField == null) {
            countryField = new InputField(0, 20, 10, 0, 2, 2, this,
                    itemFont, 0, 32, MainController
                            .getText(Strings.COUNTRY_FIELD), titleFont);
        }
        // The enabled flag follows readOnly, so a rebuild keeps whichever side, text fields or
        // radios, currently takes input.
        countryField.setEnabled(!readOnly);
        countryField.setEditing(true);
        countryField.setInputHandler(this);
        addItem(countryField);

        String firstPresetLabel = MainController.getText(Strings.PRESET_COUNTRY_FIRST);
        // Example: if the stored code equals PRESET_CODE_SECOND, only the second check matches,
        // otherCountry becomes false and the field shows the second label.
        if (!firstPresetLabel.equals("-")) {
            firstPresetBox = new CheckBox(0, 20, 1, 0, 2, 2, this,
                    itemFont, 2, firstPresetLabel);
            firstPresetBox.setEnabled(readOnly);
            addItem(firstPresetBox);
            if (storedCountry.equals(MainController.getText(Strings.PRESET_CODE_FIRST))) {
                otherCountry = false;
                countryField.setText(firstPresetLabel);
            }
        }
        String secondPresetLabel = MainController.getText(Strings.PRESET_COUNTRY_SECOND);
        if (!secondPresetLabel.equals("-")) {
            secondPresetBox = new CheckBox(0, 20, 1, 0, 2, 2, this,
                    itemFont, 2, secondPresetLabel);
            secondPresetBox.setEnabled(readOnly);
            addItem(secondPresetBox);
            if (storedCountry.equals(MainController.getText(Strings.PRESET_CODE_SECOND))) {
                otherCountry = false;
                countryField.setText(secondPresetLabel);
            }
        }
        String thirdPresetLabel = MainController.getText(Strings.PRESET_COUNTRY_THIRD);
        if (!thirdPresetLabel.equals("-")) {
            thirdPresetBox = new CheckBox(0, 20, 1, 0, 2, 2, this,
                    itemFont, 2, thirdPresetLabel);
            thirdPresetBox.setEnabled(readOnly);
            addItem(thirdPresetBox);
            if (storedCountry.equals(MainController.getText(Strings.PRESET_CODE_THIRD))) {
                otherCountry = false;
                countryField.setText(thirdPresetLabel);
            }
        }
        // The default label is the OTHER_COUNTRY text plus "...". It still starts with
        // OTHER_COUNTRY, which is the prefix getSelectedCountryCode tests.
        String otherLabel = MainController.getText(Strings.OTHER_COUNTRY) + "...";
        // Only in update mode, and when the stored country is not a preset and has a name, show it
        // as "Other (name)". The static code and name are restored so getSelectedCountryCode can
        // return them.
        if (!withEmail && otherCountry && settings.countryName != null) {
            otherLabel = MainController.getText(Strings.OTHER_COUNTRY) + " (" + settings.countryName + ")";
            countryField.setText(otherLabel);
            selectedCountryCode = settings.countryCode;
            selectedCountryName = settings.countryName;
        }

        otherCountryBox = new CheckBox(0, 20, 1, 0, 2, 2, this, itemFont,
                2, otherLabel);
        otherCountryBox.setEnabled(readOnly);
        addItem(otherCountryBox);

        // Unlike countryField, a new number field is made on each build, so typed digits do not
        // survive a rebuild; the session address refills it below.
        numberField = new InputField(0, 20, 10, 0, 2, 2, this,
                itemFont, 0, 32, MainController
                        .getText(Strings.NUMBER), titleFont);
        numberField.setEnabled(!readOnly);
        addItem(numberField);

        WrappedTextItem numberHintItem = new WrappedTextItem(0, 20, 2, 0,
                2, 2, this, MainController.getText(Strings.NUMBER_HINT), itemFont);
        // Both hint texts on this page are drawn in grey.
        numberHintItem.setColor(0x999999);
        addItem(numberHintItem);

        if (withEmail) {
            emailField = new InputField(0, 20, 10, 0, 2, 2, this,
                    itemFont, 0, 32, MainController
                            .getText(Strings.EMAIL), titleFont);
            emailField.setEnabled(!readOnly);
            addItem(emailField);

            WrappedTextItem emailInfoItem = new WrappedTextItem(0, 20, 2,
                    0, 2, 2, this, MainController.getText(Strings.EMAIL_HINT),
                    itemFont);
            emailInfoItem.setColor(0x999999);
            addItem(emailInfoItem);
        }

        // The number is pre-filled only when the session holds a non-empty address.
        BoshSession session = app.getSession();
        if (session != null && session.address != null
                && !session.address.equals("")) {
            numberField.setText(session.address);
        }
    }

    /**
     * Runs the main action of the current state: compare and save, validate and send, or take a
     * country choice. Each sending path first shows a progress dialog and then sets this form as
     * the session listener, so the reply reaches handleStanza.
     */
    public void onLeftSoftKey() {
        switch (state) {
        case STATE_SETTINGS_BUZZ: {
            // Nothing is sent if the box is unchanged. Turning buzz on first asks for the stored
            // number; the settings reply in handleStanza turns the flag on only when a number
            // exists, and otherwise falls back to STATE_LOGIN. Turning buzz off sets the flag at
            // once.
            if (buzzEnabled != buzzCheckBox.isChecked()) {
                if (buzzCheckBox.isChecked()) {
                    app.showDialog(1, null,
                            null, MainController.getText(Strings.LOADING_BUZZ_SETTING), this,
                            null);
                    app.getSession().setListener(this);
                    app.getSession().sendNumberQuery("get",
                            null, null, null);
                } else {
                    app.showDialog(1, null,
                            null, MainController.getText(Strings.SAVING_BUZZ_SETTING), this,
                            null);
                    app.getSession().setListener(this);
                    app.getSession().setFlag("allowbuzz", "False");
                }
            } else {
                app.showMainScreen();
            }
            break;
        }
        case STATE_CHOOSE_COUNTRY: {
            // The same selected index reads both parallel lists.
            selectedCountryCode = (String) countryCodes.elementAt(countryChoice.getSelectedIndex());
            selectedCountryName = (String) countryNames.elementAt(countryChoice.getSelectedIndex());

            // The choice is saved to the settings at once, before the number itself is sent.
            app.getSettings().countryCode = selectedCountryCode;
            app.getSettings().countryName = selectedCountryName;

            Account.saveSettings(app.getSettings());

            // Restore the state saved in onFire before updateTypeAheadBar runs. That way the
            // country popup is deactivated and the number fields are rebuilt instead of the list.
            state = returnState;

            if (countryField != null) {
                String newName = MainController.getText(Strings.OTHER_COUNTRY) + " ("
                        + countryNames.elementAt(countryChoice.getSelectedIndex())
                        + ")";
                countryField.setText(newName);
            }

            updateTypeAheadBar();
            updateShowHint();
            resetAndRepaint();

            break;
        }
        case STATE_ADD_SERVICE_INPUT:
        case STATE_VALIDATE_SERVICE_INPUT:
        case STATE_SOCIAL_SUCCESS: {
            // Cleared so that a success from an earlier attempt does not send onDialogOk back to
            // the list.
            serviceAdded = false;
            boolean valid = false;
            try {
                // The thrown message carries the name of the empty field. For example, an empty
                // username gives the USERNAME text, which FIELD_REQUIRED_FORMAT wraps for the
                // dialog. The username is checked first, so only one field is reported at a time.
                if (usernameField.getText().length() == 0) {
                    selectItem(usernameField);
                    throw new Exception(MainController.getText(Strings.USERNAME));
                } else if (passwordField.getText().length() == 0) {
                    selectItem(passwordField);
                    throw new Exception(MainController.getText(Strings.PASSWORD));
                } else {
                    valid = true;
                }
            } catch (Exception e) {
                String text = e.getMessage();
                app.showDialog(3, null,
                        MainController.getText(Strings.FIELD_REQUIRED_FORMAT, text), this);
            }
            if (valid) {
                app.showDialog(1,
                        null, null, MainController.getText(Strings.ADDING_SERVICE,
                                displayName), this, null);

                app.getSession().setListener(this);
                // The gateway address is the network key, a dot and the domain, for example
                // "skype." followed by MainController.getDomain().
                app.getSession().registerAtGateway(
                        selectedService + "." + MainController.getDomain(), usernameField
                                .getText(), passwordField.getText());
            }
            break;
        }
        case STATE_EMAIL_INPUT: {
            // A null text is treated as empty.
            inputText = emailInputField.getText();
            if (inputText == null) {
                inputText = "";
            }

            // If the trimmed text equals the original email passed as argument, nothing is sent.
            // An empty text passes the next check, so clearing the field saves an empty email; any
            // other text must pass isEmailAddress.
            if (inputText.trim().equals(argument)) {
                app.showMainScreen();
            } else if (!inputText.trim().equals("") && !isEmailAddress(inputText)) {
                selectItem(emailInputField);
                app.showDialog(3, null,
                        MainController.getText(Strings.INVALID_EMAIL), this);
            } else {
                // The main screen is shown first so that the progress dialog appears over it; the
                // reply still arrives here because this form stays the listener.
                app.showMainScreen();
                app.showDialog(1, null, null,
                        MainController.getText(Strings.SAVING_EMAIL), this, null);
                app.getSession().setListener(this);
                app.getSession().saveEmail(inputText);
            }
            break;
        }
        // The three fields give separate cases. All blank is treated as a skip, except for the
        // listed languages before the location reply. Number and country together save the number,
        // with the email optional. One of the two alone asks for the other. Neither with an email
        // only sends the email, once it is valid.
        case STATE_NUMBER_EMAIL_PAGE: {
            if (numberField != null && numberField.getText().trim().equals("")
                    && countryField != null && countryField.getText().trim().equals("")
                    && emailField != null
                    && emailField.getText().trim().equals("")) {

                String currentLanguage = Quabedor.getAppUrl();
                // For these five language codes, skipping is blocked until the location reply sets
                // localizedLanguage; until then a blank page gets the NUMBER_INFO prompt instead
                // of onRightSoftKey.
                if ((currentLanguage.equals("de")
                        || currentLanguage.equals("es")
                        || currentLanguage.equals("it")
                        || currentLanguage.equals("id")
                        || currentLanguage.equals("in"))
                        && !localizedLanguage) {
                    app.showDialog(74, null, MainController.getText(Strings.NUMBER_INFO), this);
                } else {
                    onRightSoftKey();
                }

            } else if (numberField != null && !numberField.getText().equals("")
                    && countryField != null && !countryField.getText().equals("")) {
                // all of the fields are filled, save them
                if ((emailField != null
                        && emailField.getText().trim().equals("") || emailField == null)) {
                    // The branches from here on compare the untrimmed text with "", so a number or
                    // country made only of spaces counts as filled.
                    saveNumber();
                } else if (emailField != null
                        && !emailField.getText().trim().equals("")) {
                    // checkEmailField shows its own error dialog for an invalid address, and in
                    // that case no number is saved.
                    if (checkEmailField()) {
                        saveNumber();
                    }
                }
            } else if (numberField != null && numberField.getText().equals("")
                    && countryField != null && !countryField.getText().equals("")) {
                // A country without a number: ask for the number.
                app.showDialog(74, null, MainController.getText(Strings.NUMBER_INFO), this);
            } else if (numberField != null && !numberField.getText().equals("")
                    && countryField != null && countryField.getText().equals("")) {
                // A number without a country: ask for the country.
                app.showDialog(74, null, MainController.getText(Strings.COUNTRY_LABEL), this);
            } else if (numberField != null && numberField.getText().equals("")
                    && countryField != null && countryField.getText().equals("")) {
                // number and country are empty, only a valid email is sent
                if (checkEmailField()) {
                    // checkEmailField returns true only for a non-blank, valid address, so an
                    // invalid one is reported there and nothing is sent.
                    app.showDialog(1, null,
                            null, MainController.getText(Strings.SAVING_EMAIL), this, null);
                    app.getSession().setListener(this);
                    app.getSession().saveEmail(
                            emailField.getText().trim());
                }
            }

            break;
        }
        case STATE_NUMBER_PAGE: {
            if (numberField != null && !numberField.getText().equals("")
                    && countryField != null && !countryField.getText().equals("")) {
                // all of the fields are filled, save them
                saveNumber();
            } else if (numberField != null && numberField.getText().equals("")
                    && countryField != null && !countryField.getText().equals("")) {
                // number is empty, clear the stored one if there is any
                String address = app.getSession().address;
                // Only an address already stored in the session can be cleared; with none there is
                // nothing to remove, so the user is asked for a number.
                if (address != null && !address.equals("")) {
                    app.showDialog(1, null,
                            null, MainController.getText(Strings.REMOVING_NUMBER), this, null);
                    app.getSession().setListener(this);
                    // An empty "set" value asks the server to drop the number; the settings reply
                    // with an empty payload then clears the local state.
                    app.getSession().sendNumberQuery("set", "",
                            null, null);
                } else {
                    app.showDialog(74, null, MainController.getText(Strings.NUMBER_INFO), this);
                }
            } else if (numberField != null && !numberField.getText().equals("")
                    && countryField != null && countryField.getText().equals("")) {
                app.showDialog(74, null, MainController.getText(Strings.COUNTRY_LABEL), this);
            } else if (numberField != null && numberField.getText().equals("")
                    && countryField != null && countryField.getText().equals("")) {
                // Both fields empty: ask for the number.
                app.showDialog(74, null, MainController.getText(Strings.NUMBER_INFO), this);
            }
            break;
        }
        }
    }

    /**
     * Routes each server reply by its kind, tested in a fixed order: replies passed on to the app,
     * errors, successes, location or country lists, gateway replies, settings replies and buzz
     * replies. Within each kind the current state picks the reaction, so the state at the time the
     * reply arrives decides what happens.
     */
    public void handleStanza(XmlElement stanza, int status) {
        if (stanza instanceof IqPacket) {
            IqPacket iq = (IqPacket) stanza;

            // Replies that Account.isNotSettingsReply flags go to the app unchanged and are not
            // looked at further here.
            if (Account.isNotSettingsReply(iq)) {
                app.handleStanza(stanza, status);

                return;
            }

            // Status 4 is handled as an error before any success test. For example, error code 406
            // shows the NOT_ACCEPTABLE text; any other code uses the description from the reply,
            // and if that is null too, REQUEST_FAILED.
            if (status == 4) {
                String errorInfo = null;
                int errorCode = Account.getErrorCode(iq);
                switch (errorCode) {
                case 406:
                    errorInfo = MainController.getText(Strings.NOT_ACCEPTABLE);
                    break;
                }
                if (errorInfo == null) {
                    errorInfo = Account.getErrorDescription(iq);
                }
                int messageType = 3;
                // STATE_NUMBER_EMAIL_PAGE uses a different dialog type from every other state for its
                // messages.
                if (state == STATE_NUMBER_EMAIL_PAGE) {
                    messageType = 74;
                }
                if (errorInfo != null) {
                    app.showDialog(messageType, null, errorInfo, this);
                } else {
                    app.showDialog(messageType, null, MainController.getText(Strings.REQUEST_FAILED), this);
                }
            } else if (Account.isSuccessIq(iq)) {
                if (state == STATE_SETTINGS_BUZZ) {
                    showNoticeOverMain(MainController.getText(Strings.BUZZ_SETTING_SAVED));
                } else if (state == STATE_NUMBER_EMAIL_PAGE) {
                    // A saved number marks the session as registered and adds callbackToken to
                    // MainController.features. The email is then saved if one is present and
                    // valid; otherwise the session is reset.
                    app.getSession().running = true;
                    app.getSettings().callingEnabled = true; // calls can ring the saved number
                    MainController.features = ChatView.joinWithDelimiter(" ", MainController.features,
                            Account.callbackToken);
                    // The presence is sent again with the new tokens, so contacts can call now.
                    app.getSession().sendPresence(
                            2,
                            null,
                            "10",
                            app.getAccount().status,
                            app.getAccount().getStatusMessage(),
                            app.getAccount().getPresenceData());
                    // Only an address that checkEmailField accepts is saved. When it rejects the
                    // text, after its own error dialog for a non-blank invalid address, setup ends
                    // through finishSetup.
                    if (emailField != null
                            && !emailField.getText().equals("") && checkEmailField()) {
                        app.showDialog(1, null, null,
                                MainController.getText(Strings.SAVING_EMAIL), this, null);
                        app.getSession().setListener(this);
                        app.getSession().saveEmail(
                                emailField.getText().trim());
                    } else {
                        app.finishSetup();
                    }
                } else if (state == STATE_NUMBER_PAGE) {
                    app.getSession().running = true;
                    app.getSettings().callingEnabled = true; // calls can ring the saved number
                    MainController.features = ChatView.joinWithDelimiter(" ", MainController.features,
                            Account.callbackToken);
                    app.getSession().sendPresence(
                            2,
                            null,
                            "10",
                            app.getAccount().status,
                            app.getAccount().getStatusMessage(),
                            app.getAccount().getPresenceData());
                    // The number page is left first, then the NUMBER_SAVED dialog opens with 45.
                    // onDialogOk turns that code into dialog 32 for a new account, or the main
                    // screen otherwise.
                    app.goBack();
                    app.showDialog(45,
                            null, null, MainController.getText(Strings.NUMBER_SAVED), this, null);
                }
            } else if (Account.isIpLocationIq(iq)) {
                // In STATE_CHOOSE_REGION this reply is the country list requested by
                // onFire. That method switched state to STATE_CHOOSE_REGION before
                // sending the request, so the reply is routed here.
                System.out.println("\n\nXMPPBuilder.isIPLocationIq");
                if (state == STATE_CHOOSE_REGION) {
                    // Fresh vectors replace the old lists, so a second reply does not append to
                    // the first.
                    countryNames = new Vector(50);
                    countryCodes = new Vector(50);
                    Account.fillCountryLists(iq, countryNames, countryCodes);

                    // The lists must be filled before the state changes and the form is rebuilt,
                    // because buildItems for STATE_CHOOSE_COUNTRY sizes its array from
                    // countryNames.
                    state = STATE_CHOOSE_COUNTRY;

                    updateTypeAheadBar();
                    updateShowHint();
                    resetAndRepaint();
                    app.goBack();
                } else if (state == STATE_NUMBER_EMAIL_PAGE) {
                    String currentLanguage = Quabedor.getAppUrl();
                    System.out.println("\n\n"
                            + "->XMPPBuilder.isIPLocationIq -> currentLanguage="
                            + currentLanguage);
                    if (currentLanguage.equals("de")
                            || currentLanguage.equals("es")
                            || currentLanguage.equals("it")
                            || currentLanguage.equals("id")
                            || currentLanguage.equals("in")) {
                        // buildMenu is rerun so the soft keys change now that the step may be
                        // skipped.
                        localizedLanguage = true;
                        buildMenu();
                    }

                    // Both number pages store the location name. When it is non-empty,
                    // applyNumberFromField sends it as the number; an empty name gives
                    // LOOKUP_FAILED, shown with 74 on the email page and with 3 on the number-only
                    // page.
                    locationName = Account.getLocationName(iq);
                    if (locationName != null && locationName.length() > 0) {
                        applyNumberFromField();
                    } else {
                        app.showDialog(74, null, MainController.getText(Strings.LOOKUP_FAILED), this);
                    }
                } else if (state == STATE_NUMBER_PAGE) {
                    locationName = Account.getLocationName(iq);
                    if (locationName != null && locationName.length() > 0) {
                        applyNumberFromField();
                    } else {
                        app.showDialog(3,
                                null, MainController.getText(Strings.LOOKUP_FAILED), this);
                    }
                }
            } else if (Account.isGatewayResult(iq)) {
                if (state == STATE_ADD_SERVICE_INPUT
                        || state == STATE_VALIDATE_SERVICE_INPUT || state == STATE_SOCIAL_SUCCESS) {
                    // In the add states a reply of type 3 means the gateway registered the login
                    // (errors were shown above). serviceAdded then makes onDialogOk return to
                    // the service list.
                    if (iq.getType() == 3) {
                        serviceAdded = true;
                        String text = "";

                        text = MainController.getText(Strings.LOGGED_IN_AS, displayName) + "\n\n"
                                + MainController.getText(Strings.NETWORK_CONTACTS_INFO);
                        app.showDialog(3, null, text,
                                this);
                    } else {
                        app.showDialog(3, null,
                                MainController.getText(Strings.ADD_SERVICE_FAILED), this);
                    }
                } else if (state == STATE_REMOVE_SERVICE_INPUT
                        || state == STATE_VALIDATE_REMOVE_INPUT) {
                    // Type 3 counts as success here too. The network is dropped from
                    // app.getTransports(), and userRemoved lets onDialogOk return to the list.
                    if (iq.getType() == 3) {
                        userRemoved = true;
                        app.getTransports().removeElement(selectedService);
                        app.showDialog(
                                3,
                                null,
                                MainController.getText(Strings.SERVICE_REMOVED, displayName),
                                this);
                    } else {
                        app.showDialog(3, null,
                                MainController.getText(Strings.REMOVE_SERVICE_FAILED), this);
                    }
                } else if (state == STATE_SOCIAL_NETWORKS) {
                    // A username reply shows the account with code 48 or 47 depending on
                    // isNewAccount. onDialogOk turns those codes into a removal request.
                    if (Account.isGatewayRegistered(iq)) {
                        // onFire set chosenService just before the registration request, so it
                        // names the network this reply is about.
                        displayName = RosterContact.getNetworkLabel(chosenService);
                        String usernameText = Account.getIqField(iq,
                                "username");
                        // Without a username field in the reply nothing is shown.
                        if (usernameText != null) {
                            StringBuffer messageBuffer = new StringBuffer();
                            messageBuffer.append(MainController.getText(Strings.LOGGED_IN_AS, displayName) + "\n\n");
                            messageBuffer.append(usernameText + "\n\n");
                            messageBuffer.append(MainController.getText(Strings.REMOVE_ACCOUNT_CONFIRM));
                            if (isNewAccount) {
                                app.showDialog(
                                        48,
                                        null, null, messageBuffer.toString(), this,
                                        null);
                            } else {
                                app.showDialog(
                                        47,
                                        null, null, messageBuffer.toString(), this,
                                        null);
                            }
                        }
                    } else {
                        // No registration exists yet, so goBack runs and then the add screen opens
                        // for chosenService through app.showInfo.
                        app.goBack();
                        // The constructor maps STATE_VALIDATE_SERVICE_INPUT to the add state with
                        // isNewAccount set.
                        if (isNewAccount) {
                            app.showInfo(STATE_VALIDATE_SERVICE_INPUT, chosenService);
                        } else {
                            app.showInfo(STATE_ADD_SERVICE_INPUT, chosenService);
                        }
                    }
                }
            } else if (Account.isSettingsIq(iq)) {
                // An empty payload means the number was removed, a non-empty payload leads on to
                // enabling buzz, and a missing payload is a failure.
                if (state == STATE_NUMBER_PAGE) {
                    // The payload is the stored number, as read by Account.getSettingsNumber.
                    String payload = Account.getSettingsNumber(iq);
                    if (payload != null && payload.length() == 0) {
                        // The reverse of a saved number (isSuccessIq below).
                        app.getSession().running = false;
                        app.getSession().address = "";
                        app.getSettings().callingEnabled = false;
                        MainController.features = removeToken(" ", MainController.features,
                                Account.callbackToken);
                        app.closeProgressDialog();
                        showNoticeOverMain(MainController.getText(Strings.NUMBER_REMOVED));
                    } else if (payload != null && payload.length() > 0) {
                        // A non-empty number in this state leads on to turning buzz on, with the
                        // flag set to "True".
                        app.showDialog(1,
                                null, null, MainController.getText(Strings.SAVING_BUZZ_SETTING), this,
                                null);
                        app.getSession().setListener(this);
                        app.getSession().setFlag("allowbuzz", "True");
                    } else {
                        app.showDialog(3, null,
                                MainController.getText(Strings.NUMBER_FAILED), this);
                    }
                } else if (state == STATE_NUMBER_EMAIL_PAGE) {
                    String payload = Account.getSettingsNumber(iq);
                    if (payload != null && payload.length() > 0) {
                        app.showDialog(1,
                                null, null, MainController.getText(Strings.SAVING_BUZZ_SETTING), this,
                                null);
                        app.getSession().setListener(this);
                        app.getSession().setFlag("allowbuzz", "True");
                    } else {
                        app.showDialog(74, null,
                                MainController.getText(Strings.NUMBER_FAILED), this);
                    }
                } else if (state == STATE_SETTINGS_BUZZ) {
                    String payload = Account.getSettingsNumber(iq);
                    if (payload != null && payload.length() > 0) {
                        app.showDialog(1,
                                null, null, MainController.getText(Strings.SAVING_BUZZ_SETTING), this,
                                null);
                        app.getSession().setListener(this);
                        app.getSession().setFlag("allowbuzz", "True");
                    } else {
                        // Without a number buzz cannot be turned on, so the form switches to
                        // STATE_LOGIN and is rebuilt as the account page.
                        state = STATE_LOGIN;
                        updateTypeAheadBar();
                        updateShowHint();
                        resetAndRepaint();
                        app.goBack();
                    }
                } else if (state == STATE_LOGIN
                        || state == STATE_ADD_ACCOUNT_LOGIN) {
                    String payload = Account.getSettingsNumber(iq);
                    // No stored number: the user is told, callbackToken is removed from features,
                    // presence is resent with connection id 0, and buzz is turned off.
                    if (payload == null || payload.length() == 0) {
                        app.showDialog(3,
                                null, MainController.getText(Strings.NUMBER_MISSING), this);
                        MainController.features = removeToken(" ", MainController.features,
                                Account.callbackToken);
                        app.getSession().sendPresence(
                                2,
                                null,
                                "10",
                                0,
                                app.getAccount().getStatusMessage(),
                                app.getAccount().getPresenceData());
                        app.getSession().setFlag("allowbuzz",
                                "False");
                    }
                }
            } else if (Account.isBuzzIq(iq)) {
                // In the email state this reply confirms the save with EMAIL_SAVED; on the
                // number-and-email page it ends setup.
                if (state == STATE_EMAIL_INPUT) {
                    app.showMessage(MainController.getText(Strings.EMAIL_SAVED),
                            false, false);
                } else if (state == STATE_NUMBER_EMAIL_PAGE) {
                    app.finishSetup();
                }
            }
        }
    }

    /**
     * Checks are ordered. In the add and remove states the code-based checks below are never
     * reached. Code 45 is checked before the STATE_NUMBER_EDIT and STATE_ACTIVATE tests.
     */
    public void onDialogOk(int code) {
        // Any OK in the add state goes back once. Only after a success does it also switch to the
        // service list and rebuild; otherwise a second goBack follows.
        if (state == STATE_ADD_SERVICE_INPUT) {
            app.goBack();
            // After a service was added or removed, return to the service list. Otherwise only
            // the dialog is closed.
            if (serviceAdded || userRemoved) {
                // In the new-account flow only the state and the hint change; the settings flow
                // also calls app.clearPending and refreshes the type-ahead bar.
                if (isNewAccount) {
                    state = STATE_SOCIAL_NETWORKS;
                    updateShowHint();
                } else {
                    app.clearPending();

                    state = STATE_SOCIAL_NETWORKS;
                    updateTypeAheadBar();
                    updateShowHint();
                }
                resetAndRepaint();
            } else {
                app.goBack();
            }
            return;
        }
        if (state == STATE_REMOVE_SERVICE_INPUT) {
            app.goBack();
            // Code 3 returns to a rebuilt service list; other codes only go back.
            if (code == 3) {
                state = STATE_SOCIAL_NETWORKS;
                updateTypeAheadBar();
                updateShowHint();
                resetAndRepaint();
            }
            return;
        }
        if (state == STATE_VALIDATE_REMOVE_INPUT) {
            app.goBack();
            if (code == 3) {
                state = STATE_SOCIAL_NETWORKS;
                updateTypeAheadBar();
                updateShowHint();
                // Set again because this state is entered only from prompt 48, which handleStanza
                // shows only when isNewAccount is true.
                isNewAccount = true;
                resetAndRepaint();
            }
            return;
        }
        // 45 is the value handleStanza passes with the NUMBER_SAVED dialog.
        if (code == 45) {
            if (isNewAccount) {
                app.showDialog(32, this);
            } else {
                app.showMainScreen();
            }
            return;
        }
        // In the edit screen an OK only goes back.
        if (state == STATE_NUMBER_EDIT) {
            app.goBack();
            return;
        }
        // An OK in the activation state moves on to the service list.
        if (state == STATE_ACTIVATE) {
            state = STATE_SOCIAL_NETWORKS;
            updateTypeAheadBar();
            updateShowHint();
            resetAndRepaint();
            return;
        }
        // Code 3 sends the number and email input states back one step; every other state returns
        // to the main screen.
        if (code == 3) {
            if (state != STATE_NUMBER_INPUT && state != STATE_EMAIL_INPUT) {
                app.showMainScreen();
            } else {
                app.goBack();
            }
            return;
        }
        if (code == 2) {
            app.goBack();
            return;
        }
        // Codes other than 47 and 48 end at the main screen, so only the removal prompts reach the
        // request below.
        if (code != 47 && code != 48) {
            app.showMainScreen();
            return;
        }
        // The state is switched before the request so that the gateway reply takes the removal
        // branch of handleStanza; code 48 keeps the new-account variant.
        if (code == 47) {
            state = STATE_REMOVE_SERVICE_INPUT;
            updateShowHint();
        } else if (code == 48) {
            state = STATE_VALIDATE_REMOVE_INPUT;
            updateShowHint();
        }
        userRemoved = false;

        app.showDialog(1, null,
                MainController.getText(Strings.REMOVING_SERVICE, displayName), this);
        app.getSession().setListener(this);
        // onFire set selectedService when the network was fired, so the removal targets the
        // network named in the prompt.
        app.getSession().unregisterFromGateway(
                selectedService + "."
                        + MainController.getDomain());
    }

    /**
     * Acts on the centre key for the current state: confirm a list choice, query the fired
     * network, or take a country radio. States with no case here ignore the key.
     */
    public void onFire() {
        switch (state) {
        case STATE_CHOOSE_REGION:
        case STATE_CHOOSE_COUNTRY: {
            // Only STATE_CHOOSE_COUNTRY has a case in onLeftSoftKey; in STATE_CHOOSE_REGION the
            // call returns without any action.
            onLeftSoftKey();
            break;
        }
        case STATE_SOCIAL_NETWORKS: {
            // selectedItem indexes socialServices, which holds the keys in row order.
            String socialNetwork = (String) socialServices
                    .elementAt(selectedItem);
            if (app.hasService(socialNetwork)) {
                chosenService = socialNetwork;
            }
            // chosenService keeps an earlier value when the fired key fails app.hasService, and it
            // is null only if no network has passed yet; in that case nothing is sent.
            if (chosenService != null) {
                selectedService = chosenService;
                displayName = RosterContact.getNetworkLabel(chosenService);
                app.showDialog(1, null, null,
                        MainController.getText(Strings.LOADING_USERNAME, displayName), this,
                        null);
                app.getSession().setListener(this);
                app.getSession().requestGatewayRegistration(
                        chosenService + "." + MainController.getDomain());
            }
            break;
        }
        // The radio boxes are made exclusive by hand. otherCountryBox always exists, and the preset
        // radios may be absent.
        case STATE_NUMBER_PAGE:
        case STATE_NUMBER_EMAIL_PAGE: {
            String countryText = null;
            // Example: firing the second preset unchecks the first and third (when present) and
            // the other box, then copies the second label into countryField below.
            if (getSelectedItem() == firstPresetBox) {
                if (secondPresetBox != null) {
                    secondPresetBox.setChecked(false);
                }
                if (thirdPresetBox != null) {
                    thirdPresetBox.setChecked(false);
                }
                otherCountryBox.setChecked(false);

                countryText = firstPresetBox.getLabel();

            } else if (getSelectedItem() == secondPresetBox) {
                if (firstPresetBox != null) {
                    firstPresetBox.setChecked(false);
                }
                if (thirdPresetBox != null) {
                    thirdPresetBox.setChecked(false);
                }
                otherCountryBox.setChecked(false);

                countryText = secondPresetBox.getLabel();

            } else if (getSelectedItem() == thirdPresetBox) {
                if (firstPresetBox != null) {
                    firstPresetBox.setChecked(false);
                }
                if (secondPresetBox != null) {
                    secondPresetBox.setChecked(false);
                }
                otherCountryBox.setChecked(false);

                countryText = thirdPresetBox.getLabel();

            } else if (getSelectedItem() == otherCountryBox) {
                if (firstPresetBox != null) {
                    firstPresetBox.setChecked(false);
                }
                if (secondPresetBox != null) {
                    secondPresetBox.setChecked(false);
                }
                if (thirdPresetBox != null) {
                    thirdPresetBox.setChecked(false);
                }
                otherCountryBox.setChecked(true);

                countryText = otherCountryBox.getLabel();

                // Remember the number page state so the country screen can come back to it.
                // onLeftSoftKey for STATE_CHOOSE_COUNTRY restores state from returnState.
                returnState = state;
                state = STATE_CHOOSE_REGION;
                // "ALL" requests the country list; its reply is handled in handleStanza while
                // state is STATE_CHOOSE_REGION.
                app.showDialog(1, null,
                        null, MainController.getText(Strings.LOADING_COUNTRIES), this, null);
                app.getSession().setListener(this);
                app.getSession().requestCountries("ALL");
            }
            // The chosen label goes into the country field. getSelectedCountryCode later maps it
            // back to a code.
            if (countryText != null) {
                // Gives input back to the text fields, with focus on countryField, before its text
                // is replaced.
                setReadOnly(false);
                countryField.setText(countryText);
            }
            break;
        }
        }
    }

    /**
     * Decides where a timed-out dialog leaves the user. In STATE_ADD_SERVICE_INPUT the form
     * returns to the rebuilt service list whatever isNewAccount is. Otherwise code 47 or
     * STATE_REMOVE_SERVICE_INPUT returns to the list; code 48 or STATE_VALIDATE_REMOVE_INPUT does
     * the same and also sets isNewAccount; anything else goes back one step.
     */
    public void onDialogTimeout(int code) {
        if (state != STATE_ADD_SERVICE_INPUT) {
            if (code != 47 && state != STATE_REMOVE_SERVICE_INPUT) {
                if (code != 48 && state != STATE_VALIDATE_REMOVE_INPUT) {
                    app.goBack();
                    return;
                }
                state = STATE_SOCIAL_NETWORKS;
                updateTypeAheadBar();
                updateShowHint();
                isNewAccount = true;
                resetAndRepaint();
                return;
            }
            state = STATE_SOCIAL_NETWORKS;
            updateTypeAheadBar();
            updateShowHint();
            resetAndRepaint();
            return;
        }
        if (isNewAccount) {
            state = STATE_SOCIAL_NETWORKS;
            updateTypeAheadBar();
            updateShowHint();
        } else {
            state = STATE_SOCIAL_NETWORKS;
            updateTypeAheadBar();
            updateShowHint();
        }
        resetAndRepaint();
    }

    /**
     * Code 47 or STATE_REMOVE_SERVICE_INPUT opens the info page for STATE_SOCIAL_NETWORKS. Code 48
     * or STATE_VALIDATE_REMOVE_INPUT opens it for STATE_REMOVE_SERVICE. Any other case goes back
     * one step.
     */
    public void onDialogCancel(int code) {
        if (code != 47 && state != STATE_REMOVE_SERVICE_INPUT) {
            if (code != 48 && state != STATE_VALIDATE_REMOVE_INPUT) {
                app.goBack();
                return;
            }
            app.showInfoPage(STATE_REMOVE_SERVICE);
            return;
        }
        app.showInfoPage(STATE_SOCIAL_NETWORKS);
    }

    /**
     * Sets the soft-key labels for the current state and, for a registered login, the menu
     * entries.
     */
    public void buildMenu() {
        switch (state) {
        case STATE_SETTINGS_BUZZ: {
            setRightText(MainController.getText(Strings.CMD_CANCEL));
            setLeftText(MainController.getText(Strings.CMD_SAVE));
            break;
        }
        case STATE_LOGIN:
        case STATE_ADD_ACCOUNT_LOGIN: {
            if (app.getSession().running) {
                // The entry types matter: onDialogChanged acts on type 3, the change entry, by
                // opening the region list.
                setMenuEntries(new MenuCommand[] {
                        new MenuCommand(3,
                                MainController.getText(Strings.CMD_CHANGE)),
                        new MenuCommand(4,
                                MainController.getText(Strings.CMD_REMOVE)) });

                setRightText(MainController.getText(Strings.CMD_BACK));
            } else {
                setRightText(MainController.getText(Strings.CMD_LATER));
                setLeftText(MainController.getText(Strings.CMD_REGISTER));
            }
            break;
        }
        case STATE_CHOOSE_REGION: {
            setRightText(MainController.getText(Strings.CMD_CANCEL));
            setLeftText(MainController.getText(Strings.CMD_SAVE));
            break;
        }
        case STATE_CHOOSE_COUNTRY: {
            setRightText(MainController.getText(Strings.CMD_CANCEL));
            setLeftText(MainController.getText(Strings.CMD_SAVE));
            break;
        }
        case STATE_NUMBER_INPUT:
        case STATE_EMAIL_INPUT:
        case STATE_NUMBER_EDIT: {
            setRightText(MainController.getText(Strings.CMD_CANCEL));
            setLeftText(MainController.getText(Strings.CMD_SAVE));
            break;
        }
        case STATE_ADD_SERVICE_INPUT:
        case STATE_VALIDATE_SERVICE_INPUT:
        case STATE_SOCIAL_SUCCESS: {
            setRightText(MainController.getText(Strings.CMD_CANCEL));
            setLeftText(MainController.getText(Strings.CMD_SAVE));
            break;
        }
        case STATE_ACTIVATE: {
            setRightText(MainController.getText(Strings.CMD_LATER));
            setLeftText(MainController.getText(Strings.CMD_REGISTER));
            break;
        }
        case STATE_SOCIAL_NETWORKS: {
            // The service list shows Next during setup and Back otherwise.
            if (!isNewAccount) {
                setRightText(MainController.getText(Strings.CMD_BACK));
            } else {
                setRightText(MainController.getText(Strings.CMD_NEXT));
            }
            break;
        }
        case STATE_NUMBER_EMAIL_PAGE: {
            setLeftText(MainController.getText(Strings.CMD_OK));
            // The skip label is left out for the five listed languages until localizedLanguage is
            // set; handleStanza reruns this method when it sets it.
            boolean skipBlocked = false;
            String currentLanguage = Quabedor.getAppUrl();
            if (currentLanguage.equals("de")
                    || currentLanguage.equals("es")
                    || currentLanguage.equals("it")
                    || currentLanguage.equals("id")
                    || currentLanguage.equals("in")) {
                if (!localizedLanguage) {
                    skipBlocked = true;
                }
            }
            if (!skipBlocked) {
                setRightText(MainController.getText(Strings.CMD_SKIP));
            }
            break;
        }
        case STATE_NUMBER_PAGE: {
            setLeftText(MainController.getText(Strings.CMD_OK));
            setRightText(MainController.getText(Strings.CMD_BACK));
            break;
        }
        }
    }

    /**
     * Handles the right soft key, whose label buildMenu set to cancel, back, later, skip or next
     * depending on the state.
     */
    public void onRightSoftKey() {
        // Checked first because 13 is above STATE_ADD_SERVICE_INPUT and would otherwise reach the
        // switch, which has no case for it.
        if (state == STATE_ADD_ACCOUNT_LOGIN) {
            app.showDialog(32, this);
            return;
        }
        
        // The numeric comparison depends on the state values. For example, STATE_ACTIVATE (16) and
        // STATE_SOCIAL_NETWORKS (19) take the switch, while STATE_NUMBER_EDIT (7) and
        // STATE_CHOOSE_COUNTRY (5) fall to the else branch. Renumbering a constant moves it
        // between the two paths.
        if (state >= STATE_ADD_SERVICE_INPUT) {
            switch (state) {
            case STATE_SOCIAL_SUCCESS: {
                app.showContactScreen(2, null);
                break;
            }
            case STATE_ADD_SERVICE_INPUT:
            case STATE_ACTIVATE: {
                state = STATE_SOCIAL_NETWORKS;
                updateTypeAheadBar();
                updateShowHint();
                resetAndRepaint();
                break;
            }
            // Leaving the service list ends the new-account flow for this form.
            case STATE_SOCIAL_NETWORKS: {
                app.showMainScreen();
                isNewAccount = false;
                break;
            }
            case STATE_EMAIL_INPUT: {
                app.showMainScreen();
                break;
            }
            // Mirrors buildMenu: while skipping is blocked the key does nothing; otherwise setup
            // finishes.
            case STATE_NUMBER_EMAIL_PAGE: {
                String currentLanguage = Quabedor.getAppUrl();
                if (currentLanguage.equals("de")
                        || currentLanguage.equals("es")
                        || currentLanguage.equals("it")
                        || currentLanguage.equals("id")
                        || currentLanguage.equals("in")) {
                    if (!localizedLanguage) {
                        break;
                    }
                }
                app.finishSetup();
                break;
            }
            case STATE_NUMBER_PAGE: {
                app.showMainScreen();
                break;
            }
            }
            // States at or above 9 with no case, such as STATE_REMOVE_SERVICE_INPUT (11), do
            // nothing here.
            return;
        } else {
            // Below 9, a new-account form shows dialog 32 and any other form returns to the main
            // screen.
            if (isNewAccount) {
                app.showDialog(32, this);
                return;
            }
            app.showMainScreen();
        }
    }

    /**
     * Returns false for every key code and type.
     */
    public boolean isKeyHandled(int keyCode, int type) {
        return false;
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * The list states report the list's own scroll offset; all others defer to the superclass.
     */
    public int getScrollOffset() {
        switch (state) {
        case STATE_CHOOSE_REGION: {
            return regionChoice.getScrollOffset();
        }
        case STATE_CHOOSE_COUNTRY: {
            return countryChoice.getScrollOffset();
        }
        default: {
            return super.getScrollOffset();
        }
        }
    }

    /**
     * The list height replaces the content height only when the list exists; otherwise the
     * superclass value is used.
     */
    public int getContentHeight() {
        if (state == STATE_CHOOSE_REGION && this.regionChoice != null)
            return this.regionChoice.getTotalHeight();

        if (state == STATE_CHOOSE_COUNTRY && this.countryChoice != null)
            return this.countryChoice.getTotalHeight();

        return super.getContentHeight();
    }

    /**
     * Returns true only for a non-blank address that isEmailAddress accepts. A missing field or
     * blank text returns false without a dialog, so callers treat blank as no email. An invalid
     * address selects the field and shows INVALID_EMAIL, with 74 on the number-and-email page and
     * 3 elsewhere.
     */
    private boolean checkEmailField() {
        if (emailField != null) {
            inputText = emailField.getText();
            if (inputText == null) {
                inputText = "";
            }
            if (!inputText.trim().equals("")) {
                boolean emailValid = isEmailAddress(inputText);
                if (!emailValid) {
                    selectItem(emailField);
                    int messageType = 3;
                    if (state == STATE_NUMBER_EMAIL_PAGE) {
                        messageType = 74;
                    }
                    app.showDialog(messageType, null, MainController.getText(Strings.INVALID_EMAIL), this);
                }
                return emailValid;
            }
        }
        return false;
    }

    /**
     * Only menu type 3, the change entry of the login menu, is handled here; it opens the region
     * list so a new country can be picked.
     */
    public void onDialogChanged(MenuCommand command) {
        switch (command.type) {
        case 3: {
            state = STATE_CHOOSE_REGION;
            updateShowHint();
            updateTypeAheadBar();
            resetAndRepaint();

            break;
        }
        }
    }

    /**
     * Only the country list gets a type-ahead bar; other states deactivate an existing bar rather
     * than dropping it.
     */
    private void updateTypeAheadBar() {
        switch (state) {
        case STATE_CHOOSE_COUNTRY: {
            // A new bar is made each time this state is entered.
            typeAheadBar = new MenuCommand(1, itemFont, bottomBarHeight, this);
            typeAheadBar.setActive(true);
            break;
        }
        default: {
            if (typeAheadBar != null) {
                typeAheadBar.setActive(false);
            }
            break;
        }
        }
    }

    /**
     * The hint is shown only on the login pages.
     */
    private void updateShowHint() {
        switch (state) {
        case STATE_LOGIN:
        case STATE_ADD_ACCOUNT_LOGIN: {
            showHint = true;
            break;
        }
        default: {
            showHint = false;
            break;
        }
        }
    }

    /**
     * Moves the country list cursor to the first label that indexOfPrefix matches with the typed
     * text. A result of -1 means no match and leaves the cursor where it is.
     */
    public synchronized void onTypedText(String text) {
        if (countryChoice != null) {
            String[] labels = countryChoice.getItemsArray();
            if (labels != null) {
                int index = ChatView.indexOfPrefix(labels, text);
                if (index != -1) {
                    countryChoice.setCursor(index);
                    countryChoice.repaint();
                    app.repaint();
                }
            }
        }
    }

    /**
     * Grows the list by the bar's visible count when typing starts and scrolls it back to the top.
     * onStop subtracts the same count, so the two calls must pair up; typeAheadBar is read without
     * a null check.
     */
    public synchronized void onStart() {
        listHeight += typeAheadBar.getVisibleCount();
        if (countryChoice != null) {
            countryChoice.setHeight(listHeight);
            countryChoice.setScrollIndex(0);
            countryChoice.repaint();
        }
    }

    public synchronized void onStop() {
        listHeight -= typeAheadBar.getVisibleCount();
        if (countryChoice != null) {
            countryChoice.setHeight(listHeight);
        }
    }

    /**
     * Sends locationName as the number when it is set, otherwise the typed number. Both callers in
     * handleStanza check that it is non-empty first. The country name is saved too, and the
     * request goes out as a "set" number query with the selected code.
     */
    private void applyNumberFromField() {
        if (numberField != null) {
            savedNumber = locationName != null ? locationName : numberField.getText();
            app.getSession().address = savedNumber;
            app.getSettings().countryName = selectedCountryName;
            Account.saveSettings(app.getSettings());
            app.showDialog(1, null, null,
                    MainController.getText(Strings.SAVING_NUMBER), this, null);
            app.getSession().setListener(this);
            app.getSession().sendNumberQuery("set", savedNumber, null,
                    getSelectedCountryCode());
        }
    }

    /**
     * Saves a non-empty typed number: the session address and the stored country code are updated
     * and saved, with "" stored when no code resolves, and then a profile update with the code and
     * number is sent. An empty field sends nothing.
     */
    private void saveNumber() {
        if (numberField != null) {
            if (!numberField.getText().equals("")) {
                savedNumber = numberField.getText();
                app.getSession().address = savedNumber;
                app.getSettings().countryCode = getSelectedCountryCode() != null ? getSelectedCountryCode() : "";
                Account.saveSettings(app.getSettings());
                app.showDialog(1, null, null,
                        MainController.getText(Strings.SAVING_NUMBER), this, null);
                app.getSession().setListener(this);
                app.getSession().sendProfileUpdate(
                        getSelectedCountryCode(),
                        savedNumber);
            }
        }
    }

    /**
     * Sorts one network key into serviceNames when app.hasService accepts it, or into
     * newServiceNames otherwise; the order of calls sets the order of the list.
     */
    private void partitionServices(String serviceDomain, Vector serviceNames,
            Vector newServiceNames) {
        if (!app.hasService(serviceDomain)) {
            newServiceNames.addElement(serviceDomain);
        } else {
            serviceNames.addElement(serviceDomain);
        }
    }

    /**
     * Maps the country field text back to a code. Example: text equal to the first preset label
     * returns PRESET_CODE_FIRST. "Other (name)" or the default "Other..." label returns
     * selectedCountryCode, which can be null. Any other text, or a missing field, returns null.
     */
    private String getSelectedCountryCode() {
        if (countryField != null) {
            String countryText = countryField.getText();

            if (countryText.equals(MainController.getText(Strings.PRESET_COUNTRY_FIRST))) {
                return MainController.getText(Strings.PRESET_CODE_FIRST);
            } else if (countryText
                    .equals(MainController.getText(Strings.PRESET_COUNTRY_SECOND))) {
                return MainController.getText(Strings.PRESET_CODE_SECOND);
            } else if (countryText
                    .equals(MainController.getText(Strings.PRESET_COUNTRY_THIRD))) {
                return MainController.getText(Strings.PRESET_CODE_THIRD);
            } else if (countryText.startsWith(MainController
                    .getText(Strings.OTHER_COUNTRY))) {
                return selectedCountryCode;
            }
        }

        return null;
    }

    /**
     * Maps a network key to the name of its icon image; an unknown key gets null, which the check
     * box receives as is.
     */
    public Image getServiceIcon(String serviceName, Vector remoteList) {
        if (serviceName.equals("aim")) {
            return app.getUiHelper().loadImage("aimonline");
        } else if (serviceName.equals("icq")) {
            return app.getUiHelper().loadImage("icqonline");
        } else if (serviceName.equals("live")) {
            return app.getUiHelper().loadImage("msn-network");
        } else if (serviceName.equals("gtalk")) {
            return app.getUiHelper().loadImage("gtalkonline");
        } else if (serviceName.equals("yahoo")) {
            return app.getUiHelper().loadImage("yahooonline");
        } else if (serviceName.equals("skype")) {
            return app.getUiHelper().loadImage("skypeonline");
        } else if (serviceName.equals("hyves")) {
            return app.getUiHelper().loadImage("hyvesonline");
        } else if (serviceName.equals("xmpp")) {
            return app.getUiHelper().loadImage("xmpponline");
        } else if (serviceName.equals("studivz")) {
            return app.getUiHelper().loadImage("studivzonline");
        } else if (serviceName.equals("gadugadu")) {
            return app.getUiHelper().loadImage("gadugaduonline");
        } else if (serviceName.equals("schuelervz")) {
            return app.getUiHelper().loadImage("schuelervzonline");
        } else if (serviceName.equals("myspace")) {
            return app.getUiHelper().loadImage("myspaceonline");
        } else if (serviceName.equals("facebook")) {
            return app.getUiHelper().loadImage("facebookonline");
        } else if (serviceName.equals("twitter")) {
            return app.getUiHelper().loadImage("twitteronline");
        } else if (serviceName.equals("giovani")) {
            return app.getUiHelper().loadImage("giovanionline");
        } else if (serviceName.equals("mailru")) {
            return app.getUiHelper().loadImage("mailruonline");
        } else if (serviceName.equals("sonico")) {
            return app.getUiHelper().loadImage("sonicoonline");
        }
        return null;
    }

    /**
     * Shows the main screen first, then the notice dialog on top of it.
     */
    private void showNoticeOverMain(String message) {
        app.showMainScreen();
        app.showDialog(3, null, message,
                this);
    }

    /**
     * Called when editing begins: the radios become selectable, the text fields are disabled, and
     * the screen is redrawn.
     */
    public void onEditStarted() {
        setReadOnly(true);
        app.repaint();
    }
}
