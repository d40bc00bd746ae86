/*
 * The static mode, set by each constructor, decides what buildItems adds and how buildMenu labels
 * the soft keys, and the same switch drives both soft keys and fire. onLeftSoftKey validates the
 * fields, then either logs in through the app (modes 2 and 3) or sends a password-by-SMS request
 * and moves to registration or login. The request's answers come back through the Callback
 * methods. onRightSoftKey steps back, and onFire follows the two links and keeps the status
 * options exclusive.
 */
package unnamed;

import com.quabedor.Quabedor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Form whose fields and actions depend on the static mode: 2 builds registration fields, 3 builds
 * login fields with four exclusive status options, and 4 to 7 build a single phone-number field.
 */
public class RegisterForm extends ChatView implements Callback {
	private CheckBox awayBox;
	private CheckBox onlineBox;
	private CheckBox busyBox;
	private CheckBox invisibleBox;
	/**
	 * Shared by all forms. When set, registration also requires isAlnumOrDot on the username, and
	 * the changed-account path passes this value to setAccount.
	 */
	private static boolean strictMode;
	private InputField nameField;
	private InputField passwordField;
	private InputField confirmField;
	private CheckBox autoLoginBox;
	/**
	 * Static, so the last constructor call or phone-number submit decides the mode that every
	 * instance sees.
	 */
	private static int mode;
	private InputField phoneField;
	private WrappedTextItem instructionsLabel;
	/**
	 * Assigned only in the mode 3 branch of onLeftSoftKey, from loadSavedAccount while still null;
	 * the mode 2 branch only reads it.
	 */
	private XmppConnection savedAccount;
	private CheckBox forgotPasswordLink;
	private CheckBox registerLink;
	/**
	 * When non-null, buildItems shows it in red under the username field; in mode 2 it also makes
	 * the form refill the username from the saved account.
	 */
	private String warningText;
	
	public static void setStrictMode(boolean flag) {
		strictMode = flag;
	}
	
	public int getMode() {
		return mode;
	}
	
	public boolean isKeyHandled(int keyCode, int gameAction) {
	    return false;
	}
	
	public void paintOverlay(Graphics g) {}
	
	public void onDialogChanged(MenuCommand dialog) {}
	
	public void onTypedText(String text) {}
		
	public RegisterForm(int mode) {
		warningText = null;
		RegisterForm.mode = mode;
		super.showHint = true;
	}
		
	public void setWarning(String warning) {
		warningText = warning;
	}

	public void showConfirmMessage(String msg) {
		super.app.showMessage(MainController.getText(CustomizableText.CONFIRM_PASSWORD_MESSAGE), true, false);		
	}
	
	public void showAlertMessage(String msg) {
		super.app.showMessage(MainController.getText(CustomizableText.CHECK_FIELDS_MESSAGE), true, false);		
	}

	/**
	 * Answers to the password-by-SMS request (XmppConnection.requestPasswordSms): the service's
	 * text from its result or error, or a failed fetch, whose message may be null.
	 */
	public void onResult(String text) {
		super.app.showMessage(text, false, false);
	}

	public void onError(String text) {
		super.app.showMessage(text, true, false);
	}

	/**
	 * A null message falls back to the generic error text.
	 */
	public void onFailure(String message) {
		super.app.showMessage(message != null ? message : MainController.getText(RosterScreen.TXT_GENERIC_ERROR), true, false);
	}
	
	/**
	 * Shows splash 1 and requests a repaint before starting login, passing this form to it.
	 */
	private void showSplashAndLogin() {
		super.app.showSplash(1, true);
		super.app.repaint();
		super.app.login(this, true);
	}
	
	/**
	 * Cancelling any dialog, like a dialog timing out, only returns to the previous screen;
	 * neither one logs in.
	 */
	public void onDialogCancel(int code) {
		super.app.goBack();
	}

	public void onDialogTimeout(int code) {
		super.app.goBack();
	}

	/**
	 * Code 76 is the one passed to showDialog in onLeftSoftKey's mode 3 path; only that code goes
	 * on to log in (splash, then login) after the current screen closes.
	 */
	public void onDialogOk(int code) {
		super.app.goBack();
		if (code == 76) {
			showSplashAndLogin();
		}
	}
	
	/**
	 * Modes outside 2 to 7 leave the soft-key labels as they are.
	 */
	public void buildMenu() {
		switch (mode) {
		case 2:
			setLeftText(MainController.getText(CustomizableText.REGISTER_OK_LABEL));
			setRightText(MainController.getText(CustomizableText.REGISTER_BACK_LABEL));
			break;
		case 3:
			setLeftText(MainController.getText(CustomizableText.LOGIN_OK_LABEL));
			setRightText(MainController.getText(CustomizableText.LOGIN_BACK_LABEL));
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			setLeftText(MainController.getText(CustomizableText.PHONE_OK_LABEL));
			setRightText(MainController.getText(CustomizableText.BACK_LABEL));
			break;
		}
	}
	
	/**
	 * Resets app state, then steps back. Registration goes to the main screen if an account is
	 * saved, else to login, and login refreshes the controller. Phone modes 4 to 6 return to login
	 * and 7 returns to registration, matching where onFire opens 5 (from login) and 7 (from
	 * registration).
	 */
	public void onRightSoftKey() {
		super.app.resetState();
		switch (mode) {
		
		case 2:
			if (super.app.hasSavedAccount()){
				super.app.showMainScreen();
			} else {
				super.app.showLogin(3);
			}
			break;
		case 3:
			Quabedor.refreshController();
			break;
		case 4:
			super.app.showLogin(3);
			break;
		case 5:
			super.app.showLogin(3);
			break;
		case 6:
			super.app.showLogin(3);
			break;
		case 7:
			super.app.showLogin(2);
			break;
		}		
	}

	/**
	 * Only modes 2 and 3 react; in the phone modes fire does nothing here.
	 */
	public void onFire() { 
		switch (mode) {
		case 2:
			// From registration, the focused forgot-password link opens phone screen 7, whose back
			// and submit both lead to registration again.
			if (forgotPasswordLink != null && forgotPasswordLink.isFocused()) {
				super.app.showLogin(7);
				return;
			}			
			break;
		case 3:
			// Only one of the four status options stays checked
			if (getSelectedItem() == onlineBox) {
				awayBox.setChecked(false);
				busyBox.setChecked(false);
				invisibleBox.setChecked(false);
			} else if (getSelectedItem() == awayBox) {
				onlineBox.setChecked(false);
				busyBox.setChecked(false);
				invisibleBox.setChecked(false);
			} else if (getSelectedItem() == busyBox)  {
				onlineBox.setChecked(false);
				awayBox.setChecked(false);
				invisibleBox.setChecked(false);
			} else if (getSelectedItem() == invisibleBox) {
				onlineBox.setChecked(false);
				awayBox.setChecked(false);
				busyBox.setChecked(false);
			}
			// After the status handling, the forgot-password link opens phone screen 5 and the
			// register link opens registration; both return instead of reaching the break.
			if (forgotPasswordLink != null && forgotPasswordLink.isFocused()) {
				super.app.showLogin(5);
				return;
			} else if (getSelectedItem() == registerLink) {
				super.app.showLogin(2);
				return;
			}
			break;
		}
	}

	public void buildItems() {
		switch (mode) {
		
		case 2:
			setHeaderText(truncateToWidth(super.titleFont, super.width, MainController.getText(CustomizableText.REGISTER_TITLE)));
			// Registration fields are username, an optional red warning, a password with a grey
			// hint, and a confirmation; each is capped at 32 characters.
			nameField = new InputField(0, 20, 0xa, 0, 2, 2, this, super.itemFont, 0, 32, MainController.getText(CustomizableText.USERNAME_LABEL), super.titleFont);
			addItem(nameField);
			if (warningText != null) {
				WrappedTextItem warningItem = new WrappedTextItem(0, 20, 2, 0, 2, 2, this, warningText, super.itemFont);
				warningItem.setColor(0xff0000);
				addItem(warningItem);
			}
			passwordField = new InputField(0, 20, 0xa, 0, 2, 2, this, super.itemFont, TextField.PASSWORD, 32, MainController.getText(CustomizableText.PASSWORD_LABEL), super.titleFont);
			addItem(passwordField);
			WrappedTextItem hintItem = new WrappedTextItem(0, 20, 2, 0, 2, 2, this, MainController.getText(CustomizableText.PASSWORD_HINT), super.itemFont);
			hintItem.setColor(0x999999);
			addItem(hintItem);
			confirmField = new InputField(0, 20, 0xa, 0, 2, 2, this, super.itemFont, TextField.PASSWORD, 32, MainController.getText(CustomizableText.CONFIRM_PASSWORD_LABEL), super.titleFont);
			addItem(confirmField);
			// The username is refilled from the saved account only while a warning is shown; a
			// form without one starts empty.
			XmppConnection registeredAccount = super.app.loadSavedAccount();
			if (warningText != null && registeredAccount != null && registeredAccount.userName != null) {
				nameField.setText(registeredAccount.userName);
			}
			break;
		case 3:
			setHeaderText(truncateToWidth(super.titleFont, super.width, MainController.getText(CustomizableText.LOGIN_TITLE)));
			nameField = new InputField(0, 20, 0xa, 0, 2, 2, this, super.itemFont, 0, 32, MainController.getText(CustomizableText.USERNAME_LABEL), super.titleFont);
			addItem(nameField);
			if (warningText != null) {
				WrappedTextItem warningItem = new WrappedTextItem(0, 20, 2, 0, 2, 2, this, warningText, super.itemFont);
				warningItem.setColor(0xff0000);
				addItem(warningItem);
			}
			// Navigation item rather than an option. Selecting it in onFire opens screen
			// 2.
			registerLink = new CheckBox(0, 20, 0x1, 0, 4, 2, this, Font.getFont(super.itemFont.getFace(), Font.STYLE_UNDERLINED, super.itemFont.getSize()), null, null, null, MainController.getText(CustomizableText.REGISTER_TITLE));
			registerLink.setLink(true);
			addItem(registerLink);
			passwordField = new InputField(0, 20, 0x4, 0, 2, 2, this, super.itemFont, TextField.PASSWORD, 32, MainController.getText(CustomizableText.PASSWORD_LABEL), super.titleFont);
			addItem(passwordField);
			forgotPasswordLink = new CheckBox(0, 20, 0x1, 0, 4, 2, this, Font.getFont(super.itemFont.getFace(), Font.STYLE_UNDERLINED, super.itemFont.getSize()), null, null, null, MainController.getText(CustomizableText.FORGOT_PASSWORD_LINK));
			forgotPasswordLink.setLink(true);
			addItem(forgotPasswordLink);
			addItem(new WrappedTextItem(0, 20, 0xa, 0, 2, 2, this, MainController.getText(CustomizableText.STATUS_HEADER), super.itemFont));
			onlineBox = new CheckBox(0, 20, 1, 0, 2, 2, this, super.itemFont, 2, MainController.getText(CustomizableText.ONLINE_LABEL));
			addItem(onlineBox);
			awayBox = new CheckBox(0, 20, 1, 0, 2, 2, this, super.itemFont, 2, MainController.getText(CustomizableText.AWAY_LABEL));
			addItem(awayBox);
			busyBox = new CheckBox(0, 20, 1, 0, 2, 2, this, super.itemFont, 2, MainController.getText(CustomizableText.BUSY_LABEL));
			addItem(busyBox);
			invisibleBox = new CheckBox(0, 20, 1, 0, 2, 2, this, super.itemFont, 2, MainController.getText(CustomizableText.INVISIBLE_LABEL));
			addItem(invisibleBox);
			autoLoginBox = new CheckBox(0, 20, 0x8, 0, 2, 2, this, super.itemFont, 1, MainController.getText(CustomizableText.AUTO_LOGIN_LABEL));
			addItem(autoLoginBox);
			// A saved account fills in the name and password, and its closed flag pre-checks
			// auto-login.
			XmppConnection storedAccount = super.app.loadSavedAccount();
			if (storedAccount != null) {
				if (storedAccount.userName != null) {
					nameField.setText(storedAccount.userName);
				}
				if (storedAccount.initialPassword != null) {
					passwordField.setText(storedAccount.initialPassword);
				}
				if (storedAccount.closed) {
					autoLoginBox.setChecked(true);
				}
			}
			// The online option starts checked, so the status in onLeftSoftKey defaults to 0.
			onlineBox.setChecked(true);
			buildMenu();
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			String title = MainController.getText(CustomizableText.PHONE_TITLE);
			setHeaderText(truncateToWidth(super.titleFont, super.width, title));
			instructionsLabel = new WrappedTextItem(0, 20, 2, 0, 2, 2, this, MainController.getText(CustomizableText.PHONE_INSTRUCTIONS), super.itemFont);
			addItem(instructionsLabel);
			// All phone modes share one layout: instructions and one number field using the
			// platform's phone constraint, prefilled with a plus sign.
			int constraints = ChatView.getPhoneNumberConstraint();
			phoneField = new InputField(0, 20, 0x6, 0, 2, 2, this, super.itemFont, constraints, 32, MainController.getText(CustomizableText.PHONE_NUMBER_LABEL), super.titleFont);
			phoneField.setText("+");
			addItem(phoneField);
			break;
		}
		// Runs after whichever branch ran, labelling the soft keys for the mode just built.
		buildMenu();
	}

	public void onLeftSoftKey() { 
		super.app.resetState();
		switch (mode) {
		
		case 2:
			// Registration checks run in order and stop at the first failure. That failure selects
			// the field concerned and shows its text in dialog 74; the thrown Exception only
			// carries the text to the catch.
			MainController.ignoreValidation = true;
 
			try {
				if (nameField.getText().length() == 0) {
					selectItem(nameField);
					throw new Exception(MainController.getText(CustomizableText.FIELD_REQUIRED_FORMAT, MainController.getText(CustomizableText.USERNAME_LABEL)));
				}
				if (passwordField.getText().trim().length() == 0) {
					selectItem(passwordField);
					throw new Exception(MainController.getText(CustomizableText.FIELD_REQUIRED_FORMAT, MainController.getText(CustomizableText.PASSWORD_LABEL)));
				}
				// Length is measured after trimming: "ab c " trims to "ab c", 4 characters, and is
				// rejected as too short.
				if (passwordField.getText().trim().length() < 5) {
					selectItem(passwordField);
					throw new Exception(MainController.getText(CustomizableText.PASSWORD_TOO_SHORT));
				}
				if (confirmField.getText().length() == 0) {
					selectItem(confirmField);
					throw new Exception(MainController.getText(CustomizableText.FIELD_REQUIRED_FORMAT, MainController.getText(CustomizableText.CONFIRM_PASSWORD_LABEL)));
				}
				// This match compares the untrimmed texts, so "abcde " and "abcde" count as
				// different.
				if (!passwordField.getText().equals(confirmField.getText())) {
					selectItem(passwordField);
					throw new Exception(MainController.getText(CustomizableText.PASSWORD_MISMATCH));
				}
			} catch (Exception e) {
				String msg = e.getMessage();
				super.app.showDialog(74, null, msg, this);
				return;
			}
			
			try {
				// Only strict mode adds the character check. The exception carries the field
				// label, which the invalid-field format wraps for dialog 3.
				if (strictMode && !ChatView.isAlnumOrDot(nameField.getText())) {
					selectItem(nameField);
					throw new Exception(MainController.getText(CustomizableText.USERNAME_LABEL));
				}
			} catch (Exception e) {
				String field = e.getMessage();
				super.app.showDialog(3, null, MainController.getText(CustomizableText.INVALID_FIELD_FORMAT, field), this);
				return;
			}
			
			if (strictMode && !confirmField.getText().equals(passwordField.getText())) {
				selectItem(passwordField);
				super.app.showDialog(3, null, MainController.getText(CustomizableText.PASSWORD_MISMATCH), this);
				return;
			}

			// The account is built with no server and auto-login off, then set on the app before
			// the splash appears.
			XmppConnection newAccount = new XmppConnection(nameField.getText(), passwordField.getText(), null, false);
			super.app.setAccount(newAccount, true);
			
			super.app.showSplash(1, true);
			// A different name or password, or no saved account, counts as a new account. It is
			// set again with strictMode as the flag, cached and session state are reset and the
			// connection is dropped, all before the account is saved and login starts.
			if (savedAccount != null
					&& (!savedAccount.userName.equals(nameField.getText())
					|| !savedAccount.initialPassword.equals(passwordField.getText())
					|| !super.app.hasSavedAccount())) {
				super.app.setAccount(newAccount, strictMode);
				super.app.setForceLoginProgress(true);
				super.app.setRosterInvalid(true);
				super.app.setFirstLogin(true);
				super.app.clearCache();
				super.app.setSessionState(false, true);
				super.app.disconnect();
			}
			// Every registration that passes the checks saves the account, finishes registration
			// and logs in, whether or not the reset above ran.
			super.app.saveAccount();
			super.app.finishRegistration();
			super.app.login(this, true);
			return;
			
		case 3:
			super.app.resetState();
			MainController.ignoreValidation = true;
			if (passwordField != null) {
				String username = nameField.getText();
				String password = passwordField.getText();

				if (savedAccount == null) {
					savedAccount = super.app.loadSavedAccount();
				}
				
				// A null or empty username is refused, but for the password only an empty,
				// non-null text is refused; both refusals use dialog 3.
				if (username == null || username.length() == 0) {
					super.app.showDialog(3, null, MainController.getText(CustomizableText.USERNAME_EMPTY), this);
					return;
				}
				if (password != null && password.length() == 0){
					super.app.showDialog(3, null, MainController.getText(CustomizableText.PASSWORD_EMPTY), this);
					return;
				}
				
				// The server comes from the saved account when one exists; otherwise null is
				// passed.
				String server = null;
				if (savedAccount != null) {
					server = savedAccount.server;
				}
				
				// Status option to status value: online→0, away→2, busy→4, invisible→5. If none is
				// checked the value stays 0.
				int status = 0;
				if (mode == 3) {
					if (onlineBox != null && onlineBox.isChecked()) {
						status = 0;
					} else if ((awayBox != null) && awayBox.isChecked()) {
						status = 2;
					} else if ((busyBox != null) && busyBox.isChecked()) {
						status = 4;
					} else if ((invisibleBox != null) && invisibleBox.isChecked()) {
						status = 5;
					}
				}
				
				// The auto-login option becomes the last constructor argument, and the mapped
				// status is stored before setAccount is called.
				XmppConnection loginAccount = new XmppConnection(nameField.getText(), passwordField.getText(), server, autoLoginBox.isChecked());
				loginAccount.status = status;
				super.app.setAccount(loginAccount, false);
				
				// This reduces to status 5 with either no settings bean or autoLogin off. In that
				// case screen 76 opens instead of the main screen.
				if (loginAccount.status == 5 && (loginAccount.status != 5 || super.app.getSettings() == null || !super.app.getSettings().autoLogin)) {
					super.app.showDialog(76, this);
					return;
				}
				// Logging in as a user other than the saved one clears the saved roster, deletes
				// nine local record stores, then saves the new account.
				if (savedAccount != null && !savedAccount.userName.equals(loginAccount.userName)) {
					Account.saveRoster(null);
					Account.deleteStore("Quabedor_Sent");
					Account.deleteStore("Quabedor_PhoneList");
					Account.deleteStore("Quabedor_BuzzLog");
					Account.deleteStore("Quabedor_ByteCount");
					Account.deleteStore("Quabedor_MissedCall");
					Account.deleteStore("Quabedor_SubscriptionRequest");
					Account.deleteStore("Quabedor_VisitedChatRooms");
					Account.deleteStore("Quabedor_IncomingFile");
					Account.deleteStore("Quabedor_Voiceclips");
					super.app.saveAccount();
				}
				// Every accepted login ends in splash then login, whether or not the stores were
				// cleared.
				showSplashAndLogin();
			}
			return;
			
		case 4:
		case 5:
		case 6:
		case 7:
			// A blank number or one failing isLongerThanEight is rejected with no mode change.
			String number = phoneField.getText().trim();
			if (ChatView.isBlank(number)) {
				super.app.showMessage(MainController.getText(CustomizableText.PHONE_EMPTY), true, false);
				return;
			}
			if (!ChatView.isLongerThanEight(number)) {
				super.app.showMessage(MainController.getText(CustomizableText.PHONE_INVALID), true, false);
				return;
			}
			// Mode 7 goes on to registration (2) and modes 4 to 6 go to login (3); the shared mode
			// is updated before the screen changes.
			int nextMode;
			switch (mode) {
			case 7:
				nextMode = 2;
				break;
			default:
				nextMode = 3;
				break;
			}
			mode = nextMode;
			super.app.showLogin(nextMode);
			// The sent message is shown and the screen has already changed before the request
			// starts, so the answer later appears through this form's callbacks over that screen.
			super.app.showMessage(MainController.getText(CustomizableText.PHONE_REQUEST_SENT), false, false);
			XmppConnection svc = new XmppConnection(this);
			svc.requestPasswordSms(number);		
			return;
		}
	}

}
