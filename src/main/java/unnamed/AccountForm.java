/*
 * Drives one screen whose role depends on an integer mode. Modes 2, 9 and 10 edit the user's own
 * profile, mode 3 takes a search term, mode 4 lists search results, and modes 5 to 8 show a
 * profile read-only. buildItems lays out the items and soft key labels for the mode. The soft key,
 * fire and dialog callbacks branch on the same mode, so a new mode needs a case in each. A search
 * shows a waiting dialog and registers this form as the session's stanza listener. handleStanza
 * then turns the reply into a new mode 4 form through the app, or into a message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class AccountForm extends ChatView implements Callback, StanzaListener {	
	/**
	 * Selects the screen's role. onRightSoftKey in mode 4 switches it back to 3 in place, without
	 * creating a new form.
	 */
	private int mode;
	/**
	 * Holds a BoshSession in modes 2, 9 and 10 and in modes 5 to 8, and a Vector of Account
	 * results in mode 4. Mode 3 never reads it.
	 */
	private Object data;
	private InputField nicknameField;
	/**
	 * True when the server reported more results. In mode 4 it enables the More soft key and the
	 * next-page search.
	 */
	private boolean hasMore = false;
	/**
	 * Set only in mode 4. While it is non-null, content height and scroll offset come from the
	 * list instead of the view.
	 */
	private SelectList listField;
	/**
	 * Static so that the results form, which is a separate instance, can repeat the term typed in
	 * the search form when it asks for the next page.
	 */
	private static String lastTerm;
	/**
	 * Built from the highlighted result in onFire and read later, when the menu choice arrives in
	 * onDialogChanged.
	 */
	private RosterContact selectedContact;
	private InputField searchField;
	
	private InputField nameField;
	private InputField yearField;
	private InputField monthField;
	private InputField dayField;
	private CheckBox maleBox;
	private CheckBox femaleBox;
	private CheckBox unspecifiedBox;
	private InputField regionField;
	private InputField countryField;
	private InputField localityField;
		
	/**
	 * Positions of the shown results and the total count, as handleStanza computed them from the
	 * reply bounds. Only the mode 4 header reads them.
	 */
	private int first = 0;
	private int last = 0;
	private int total = 0;
		
	/**
	 * Used when there is no result range to show, as in every mode but 4.
	 */
	public AccountForm(int mode, Object data, boolean hasMore) {
		this(mode, data, hasMore, 0, 0, 0);
	}
	
	/**
	 * first, last and total are read only in mode 4, to build the result header.
	 */
	public AccountForm(int mode, Object data, boolean hasMore, int first, int last, int total) {
		this.mode = mode;
		this.data = data;
		this.hasMore = hasMore;
		this.first = first;
		this.last = last;
		this.total = total;
		// Hint visibility depends only on mode, so it is set here and again whenever the mode
		// changes.
		this.updateShowHint();
	}

	public boolean isKeyHandled(int keyCode, int gameAction) {
		return false;
	}
	
	public void onKeyUp(int keyCode, int gameAction) {
		super.onKeyUp(keyCode, gameAction);
	}
	
	/**
	 * In mode 4 the list scrolls on its own, so its height replaces the view's.
	 */
	public int getContentHeight() {
		if(this.listField != null) {
			return this.listField.getListHeight();
		}
		return super.getContentHeight();
	}
	
	public int getScrollOffset() {
		if(this.listField != null){
			return this.listField.getListOffset();
		}
		return super.getScrollOffset();
	}
	
	public void paintOverlay(Graphics g) {
	}
	
	/**
	 * Reads every edit field, so it may run only in modes 2, 9 and 10 after buildItems has created
	 * them. The gender flag comes from the male and female boxes alone; the unspecified box is not
	 * read. The progress id passed on is 5 in mode 2, 7 in mode 9 and 6 in mode 10.
	 */
	private void saveProfile() {
		int progressId = 5;
		String bitMask = BoshSession.toFlag(this.maleBox.isChecked(), this.femaleBox.isChecked());
		BoshSession profile = new BoshSession(this.dayField.getText(),
				this.monthField.getText(), this.yearField.getText(), bitMask,
				this.countryField.getText(), this.regionField.getText(),
				this.localityField.getText(), this.nameField.getText(), this.nicknameField.getText());
		
		// The app keeps its own copy of name and nickname, updated before the save request is
		// sent.
		super.app.profileName = profile.name;
		super.app.profileNickname = profile.nickname;
		
		switch(this.mode) {
			case 9: 
				progressId = 7;
				break;
			case 10:
				progressId = 6;
				break;
		}
		
		super.app.saveProfile(profile, progressId);
	}
	
	/**
	 * Modes 5 to 8, the read-only profile views, hide the hint. Every other mode shows it.
	 */
	private void updateShowHint() {
		switch(this.mode) {
			case 5: 
			case 6:
			case 7: 
			case 8:
				super.showHint = false;
				break;
			default:
				super.showHint = true;	
				break;
		}
	}
	
	public void onRightSoftKey() {
		switch(this.mode) {
			case 2: 
				super.app.closeScreen();
				break;
			case 3: 
				super.app.closeScreen();
				break;
			case 4: 
				// Mode 4 does not close the screen. It turns this same form back into the search
				// form: dropping the list restores the view's own height and scrolling before the
				// redraw.
				this.listField = null;
				this.mode = 3;
				this.updateShowHint();
				this.resetAndRepaint();
				break;
			case 5:
				super.app.closeScreen();
				break;
			// Mode 6 goes back through returnToProfile rather than closing, which its Chat key
			// also does.
			case 6:
				super.app.returnToProfile();
				break;
			case 7: 
				super.app.closeScreen();
				break;
			case 8: 
				super.app.closeScreen();
				break;
			case 9:
				super.app.closeScreen();
				break;
			case 10:
				super.app.closeScreen();
				break;
		}
	}
		
	public void onFire() {
		switch(this.mode) {
		case 2: 
		case 3: 
		case 9:
		case 10: 
			// Mode 3 enters the outer case but matches no inner case, so firing in the search form
			// does nothing.
			switch(this.mode) {
			case 2: 
			case 9: 
			case 10:
				// Keep the gender options mutually exclusive
				// The first box reporting isFocused, checked in the order first, second, third,
				// keeps its state and the other two are cleared.
				if(maleBox != null && maleBox.isFocused()) {
					if(femaleBox != null) {
						femaleBox.setChecked(false);
					}
					if(unspecifiedBox != null) {
						unspecifiedBox.setChecked(false);
					}
				} else if(femaleBox != null && femaleBox.isFocused()){
					if(maleBox != null) {
						maleBox.setChecked(false);
					}
					if(unspecifiedBox != null) {
						unspecifiedBox.setChecked(false);
					}
				} else if(unspecifiedBox != null && unspecifiedBox.isFocused()){
					if(maleBox != null) {
						maleBox.setChecked(false);
					}
					if(femaleBox != null) {
						femaleBox.setChecked(false);
					}
				}
				break;
			}
			break;
		case 4: 
			super.app.setPreviousProfileScreen(this);
			if(this.listField != null) {
				// The selected index matches the result's position in data because buildItems
				// filled the labels in the same order.
				int index = this.listField.getSelectedIndex();
				Vector profiles = (Vector) this.data;
				Account profile = (Account)profiles.elementAt(index);
				// Only the result's jid comes from the server; the other contact values are fixed.
				this.selectedContact = new RosterContact(profile.jid, null, null, "none", 8, null);
				// The first command always gets true as its fourth argument. View profile gets
				// true only when the contact's transport equals one fixed string.
				boolean onHomeNetwork = this.selectedContact.transport.equals("quabedor");
				MenuCommand[] cmds = {
					new MenuCommand(2, MainController.getText(ChatScreen.MENU_CHAT), null, true, false),
					new MenuCommand(3, MainController.getText(ChatScreen.VIEW_PROFILE), null, onHomeNetwork, false),
				};
				// The menu reports the chosen command back through onDialogChanged, with id 2 for
				// chat and id 3 for the profile.
				this.pushDialog(MenuCommand.createMenu(cmds, this, this, this.selectedContact.getDisplayName()));
			}
			break;
		}
	}
	
	/**
	 * Builds the items for the current mode and then sets the soft key labels. The edit fields
	 * must exist before onLeftSoftKey reads them.
	 */
	public void buildItems() {
		switch(this.mode) {
			case 2:
			case 9:
			case 10: {
				BoshSession account;
				String labelText;
				this.setHeaderText(truncateToWidth(this.titleFont, this.width, MainController.getText(ChatScreen.EDIT_PROFILE)));
				account = (BoshSession) this.data;
				
				// Modes 2, 9 and 10 share one form filled from the BoshSession in data. Lengths
				// are capped at 160 for the nickname, 64 for the name, 2, 2 and 4 numeric digits
				// for day, month and year, and 60 for each place field.
				nicknameField = new InputField(0, 20, 4, 2, 2, 2, this, this.itemFont, 0, 160, MainController.getText(ChatScreen.NICKNAME), this.titleFont);
				nicknameField.setText(account.nickname);
				this.addItem(nicknameField);

				nameField = new InputField(0, 20, 4, 2, 2, 2, this, this.itemFont, 0, 64, MainController.getText(ChatScreen.NAME), this.titleFont);
				nameField.setText(account.name);
				this.addItem(nameField);				
				this.addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(ChatScreen.BIRTH_DATE_HEADER), this.titleFont));
				this.dayField = new InputField(0, 20, 4, 2, 2, 2, this, this.itemFont, TextField.NUMERIC, 2, MainController.getText(ChatScreen.DAY) + " (1-31)", this.titleFont);
				dayField.setText(account.birthDay);
				this.addItem(dayField);
				monthField = new InputField(0, 20, 2, 2, 2, 2, this, this.itemFont, TextField.NUMERIC, 2, MainController.getText(ChatScreen.MONTH) + " (1-12)", this.titleFont);
				monthField.setText(account.birthMonth);
				this.addItem(monthField);
				yearField = new InputField(0, 20, 2, 2, 2, 2, this, this.itemFont, TextField.NUMERIC, 4, MainController.getText(ChatScreen.YEAR), this.titleFont);
				yearField.setText(account.birthYear);
				this.addItem(yearField);
				
				this.addItem(new WrappedTextItem(0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.GENDER), this.titleFont));
				labelText = MainController.getText(ChatScreen.GENDER_UNSPECIFIED);
				// Each box starts checked from the stored gender. When a focused box is fired,
				// onFire clears the other two.
				this.unspecifiedBox = new CheckBox(0, 20, 1, 0, 2, 2, this, this.itemFont, 2, labelText);				
				unspecifiedBox.setChecked(BoshSession.isUnknownFlag(account.gender));
				this.addItem(unspecifiedBox);				
				labelText = MainController.getText(ChatScreen.GENDER_MALE);
				this.maleBox = new CheckBox(0, 20, 1, 0, 2, 2, 
						this, this.itemFont, 2, labelText);
				maleBox.setChecked(BoshSession.matchesFlag(account.gender, true));
				this.addItem(maleBox);
				labelText = MainController.getText(ChatScreen.GENDER_FEMALE);
				this.femaleBox = new CheckBox(0, 20, 1, 0, 2, 2, 
						this, this.itemFont, 2, labelText);				
				femaleBox.setChecked(BoshSession.matchesFlag(account.gender, false));
				this.addItem(femaleBox);	
				
				countryField = new InputField(0, 20, 2, 2, 2, 2, this, this.itemFont, 0, 60, MainController.getText(ChatScreen.COUNTRY), this.titleFont);
				countryField.setText(account.country);
				this.addItem(countryField);
				regionField = new InputField(0, 20, 2, 2, 2, 2, this, this.itemFont, 0, 60, MainController.getText(ChatScreen.REGION), this.titleFont);
				regionField.setText(account.region);
				this.addItem(regionField);
				localityField = new InputField(0, 20, 2, 2, 2, 2, this, this.itemFont, 0, 60, MainController.getText(ChatScreen.LOCALITY), this.titleFont);
				localityField.setText(account.locality);
				this.addItem(localityField);
				break;
			}
			case 3:
				this.setHeaderText(truncateToWidth(this.titleFont, this.width, MainController.getText(ChatScreen.SEARCH_TITLE))); 
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.SEARCH_HINT), this.itemFont));				
				// The typed term is capped at 32 characters.
				searchField = new InputField(0, 20, 2, 0, 2, 2, this, this.itemFont, 0, 32, MainController.getText(ChatScreen.SEARCH_LABEL), this.titleFont);
				this.addItem(searchField);
				break;
			case 4: {
				this.setHeaderText(truncateToWidth(this.titleFont, this.width, MainController.getText(ChatScreen.RESULTS_TITLE)));
				Vector profiles = (Vector) this.data;
				// The same image is passed for both image arguments of the list.
				Image brandLogo = super.app.getUiHelper().loadImage("nimbuzzonline");
				this.listField = new SelectList(this.width, this.listHeight, 4, this, brandLogo, brandLogo, this.itemFont);
				// A single result with last equal to total shows a count header. A real range, or
				// equal bounds with several results, shows a range header. When last is greater
				// than total, no header is set.
				if(this.last == total && profiles.size() == 1) {
					String[] params = {Integer.toString(this.first), Integer.toString(this.last)};
					listField.setHeader(MainController.getText(ChatScreen.RESULT_COUNT, params), this.itemFont);
				} else if((this.last < this.total) || ((this.last == total) && profiles.size() > 1)){
					// With first 11, last 20 and total 45, this builds the range header from the
					// three numbers. A single result at 45 of 45 takes the count branch above,
					// which uses only first and last.
					String[] params = {Integer.toString(this.first), Integer.toString(this.last), Integer.toString(total)};
					listField.setHeader(MainController.getText(ChatScreen.RESULT_RANGE, params), this.itemFont);
				}
				this.addItem(this.listField);		
				// Each row shows the result's userId in the order of the Vector. onFire and
				// onLeftSoftKey rely on that order when they index back into data.
				String[] labels = new String[profiles.size()];
				int count = profiles.size();
				for(int i = 0; i < count; i++) {
					labels[i] = ((Account)profiles.elementAt(i)).userId;
				}
				this.listField.setItems(labels);
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8: {
				// Modes 5 to 8 share one read-only layout. Each field gets a title line and a
				// value line, and a blank value is shown as "-".
				BoshSession account = (BoshSession) this.data;
				// The header shows the owning contact's display name, not the profile nickname.
				String nickname = account.owner.getDisplayName();
				this.setHeaderText(truncateToWidth(this.titleFont, this.width, nickname));
							
				String nicknameText = "-";
				if(!ChatView.isBlank(account.nickname)) {
					nicknameText = account.nickname;
				}
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.NICKNAME), this.titleFont));	
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, nicknameText, this.itemFont));	
				
				String nameText = "-";
				if(!ChatView.isBlank(account.name)) {
					nameText = account.name;
				}
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.NAME), this.titleFont));	
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, nameText, this.itemFont));
				
				// The date is shown only when day, month and year are all non-blank. The month is
				// parsed as 1 to 12 and passed zero-based, so day "5", month "3", year "1990"
				// gives "5-" + getMonthName(2) + "-1990". A non-numeric month falls back to "-".
				String dateText = "-";
				if(!ChatView.isBlank(account.birthDay)) {
					if(!ChatView.isBlank(account.birthMonth)) {
						if(!ChatView.isBlank(account.birthYear)) {
							try {
								dateText = account.birthDay + '-' + ChatView.getMonthName(Integer.parseInt(account.birthMonth)-1) + '-' + account.birthYear;
							} catch(NumberFormatException nfe) {
								dateText = "-";
							}
						}
					}
				}
				this.addItem(new WrappedTextItem (0, 20, 4, 0, 2, 2, this, MainController.getText(ChatScreen.BIRTH_DATE), this.titleFont));	
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, dateText, this.itemFont));		

				String genderText = "-";
				if(!ChatView.isBlank(account.gender)) {
					genderText = BoshSession.toFlagText(account.gender);
				}
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.GENDER), this.titleFont));	
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, genderText, this.itemFont));
				
				String countryText = "-";
				if(!ChatView.isBlank(account.country)) {
					countryText = account.country;
				}
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.COUNTRY), this.titleFont));	
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, countryText, this.itemFont));				
				
				String regionText = "-";
				if(!ChatView.isBlank(account.region)) {
					regionText = account.region;
				}		
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.REGION), this.titleFont));	
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, regionText, this.itemFont));	
				
				String localityText = "-";
				if(!ChatView.isBlank(account.locality)) {
					localityText = account.locality;
				}
				this.addItem(new WrappedTextItem (0, 20, 6, 0, 2, 2, this, MainController.getText(ChatScreen.LOCALITY), this.titleFont));			
				this.addItem(new WrappedTextItem (0, 20, 2, 0, 2, 2, this, localityText, this.itemFont));
				
				break;
			}
		}
				
		// Modes 5 and 7 set only a right label here; no left label is set for them.
		switch(this.mode) {
			case 2: 
			case 9:
			case 10:
				this.setLeftText(MainController.getText(ChatScreen.SAVE));
				this.setRightText(MainController.getText(ChatScreen.CANCEL));
				break;
			case 3:
				this.setLeftText(MainController.getText(ChatScreen.SEARCH));
				this.setRightText(MainController.getText(ChatScreen.BACK));
				break;
			case 4:
				// Without more results the left label is cleared. onLeftSoftKey in mode 4 also
				// checks hasMore, so pressing the key then does nothing.
				if(this.hasMore) {
					this.setLeftText(MainController.getText(ChatScreen.MORE));
				} else {
					this.setLeftText(null);
				}
				this.setRightText(MainController.getText(ChatScreen.BACK));
				break;
			case 5:
			case 7: 
				this.setRightText(MainController.getText(ChatScreen.BACK));
				break;
			case 6: 
			case 8:
				this.setRightText(MainController.getText(ChatScreen.BACK));
				this.setLeftText(MainController.getText(ChatScreen.CHAT));
				break;
		}
	}
	
	/**
	 * Receives replies while this form is the session listener set by search. Delegated packets go
	 * straight to the app. Any phase other than 4 is handled as a reply and phase 4 as an error. A
	 * search reply or search error calls goBack before the result or message is shown. An error
	 * that is not a search result only shows a message.
	 */
	public void handleStanza(XmlElement stanza, int phase) {
		if(stanza instanceof IqPacket) {
			IqPacket iqStanza = (IqPacket) stanza;
			if(Account.isDelegated(iqStanza)) {
				super.app.handleStanza(stanza, phase);
			} else if(phase != 4) {
				if(Account.isSearchResult(iqStanza)) {
					int totalCount = 0;
					Vector profiles = Account.getSearchItems(iqStanza);
					boolean hasMoreItems = false;
					int endPos = 0;
					int startPos = 0;
					if(profiles != null) {
						XmlElement query = iqStanza.getQuery();
						int resultStatus = Account.getResultStatus(query, profiles.size());
						// Status 0 or 4 means more results can be fetched, so the results form
						// offers its More key.
						if(resultStatus == 0 || resultStatus == 4) {
							hasMoreItems = true;
						}
						if(profiles.size() > 0) {
							int[] bounds = Account.getBounds(query);
							startPos = bounds[0];
							// The end position comes from the start bound and the item count:
							// start 11 with 10 items gives 20. The second bound is taken as the
							// total.
							endPos = startPos-1+profiles.size();
							totalCount = bounds[1];
						}
					}
					super.app.goBack();
					if(profiles == null || profiles.size() <= 0) {
						super.app.showMessage(MainController.getText(ChatScreen.NO_RESULTS), false, false);
					} else {
						super.app.showProfile(4, profiles, false, hasMoreItems, startPos, endPos, totalCount);
					}
				}
			} else {
				String reason = null;
				if(Account.isSearchResult(iqStanza)) {
					super.app.goBack();
					// Error code 10 is reported as no results rather than as a failure. Other
					// codes use the server's text, or the generic failure text when the server
					// sends none.
					if(Account.getErrorCode(iqStanza) != 10) {
						reason = Account.getErrorText(iqStanza);
						if(reason == null) {
							reason = MainController.getText(ChatScreen.SEARCH_FAILED);
						}
					} else {
						reason = MainController.getText(ChatScreen.NO_RESULTS);
					}
				} else {
					reason = Account.getErrorText(iqStanza);
					if(reason == null) {
						reason = MainController.getText(ChatScreen.SEARCH_FAILED);
					}
				}
			
				if(reason != null) {
					super.app.showMessage(reason, true, false);
				}
			}
		}
	}
	
	/**
	 * The listener is set before the request goes out so that the reply reaches handleStanza. The
	 * waiting dialog uses code 1, which onDialogCancel and onDialogTimeout match in order to
	 * detach the listener and leave. Mode 0 with a null after value starts a search; mode 1 with a
	 * userId asks for the results after that user.
	 */
	public void search(String term, int mode, String after) {
		super.app.showDialog(1, null, null, MainController.getText(ChatScreen.SEARCHING), this, null);
		super.app.getSession().setListener(this);
		super.app.getSession().search(term, mode, after);
	}
	
	public void onDialogOk(int code) {
			// Only code 49 is acted on; any other code is ignored.
			if(code == 49) {
				super.app.goBack();
			}
	}
		
	public void onDialogCancel(int code) {
		// The form is detached from the session first, so a late reply no longer reaches
		// handleStanza.
		if(code == 1) {
			super.app.getSession().setListener(null);
			super.app.goBack();
		}
	}
		
	public void onDialogTimeout(int code) {
		// A timeout ends the search the same way as a cancel.
		if(code == 1) {
			super.app.getSession().setListener(null);
			super.app.goBack();
		}
	}
	
	/**
	 * Acts only in mode 4, on the command ids built in onFire.
	 */
	public void onDialogChanged(MenuCommand item) {
		switch(this.mode) {
		case 4: 
			switch(item.id) {
			case 2:
				super.app.showChat(this.selectedContact);
				break;
			case 3:
				super.app.setSelectedContact(this.selectedContact);
				super.app.openContact(this.selectedContact.jid, 2);
				break;
			}
			break;
		}
	}
	
	public void onLeftSoftKey() {
		switch(this.mode) {
		case 2: 
		case 9:
		case 10: {
			// The date is optional: when all three parts are blank, the profile is saved at once.
			// Otherwise the trimmed values must pass isValidDate, or a message is shown and
			// nothing is saved.
			String day = this.dayField.getText();
			String month = this.monthField.getText();
			String year = this.yearField.getText();
			if((ChatView.isBlank(day)) && (ChatView.isBlank(month)) && (ChatView.isBlank(year))) {
				this.saveProfile();
			} else if(!ChatView.isValidDate(day.trim(), month.trim(), year.trim())) {
				super.app.showMessage(MainController.getText(ChatScreen.INVALID_DATE), true, false);
			} else {		
				this.saveProfile();
			}
			break;
			}
		case 3: 		
			// A term of only spaces counts as empty. The untrimmed text is what gets stored and
			// sent.
			if(this.searchField.getText().trim().equals("")) {
				super.app.showMessage(MainController.getText(ChatScreen.EMPTY_SEARCH), true, false);
			} else {
				AccountForm.lastTerm = this.searchField.getText();
				this.search(AccountForm.lastTerm, 0, null);
			}
			break;
		case 4:
			if(this.hasMore) {
				Vector profiles = (Vector)this.data;
				if(profiles != null) {
					// The last result's userId is the cursor for the next page. The term comes
					// from the static lastTerm set by the search form.
					Account lastProfile = (Account)profiles.elementAt(profiles.size()-1);
					if(lastProfile != null) {
						String userid = lastProfile.userId;
						this.search(AccountForm.lastTerm, 1, userid);
					}
				}
			}
			break;
		case 6: {
			BoshSession account = (BoshSession) this.data;
			// Mode 6 returns to the profile before opening chat, while mode 8 closes this screen
			// first. Both open a chat with the profile's owner.
			super.app.returnToProfile();
			super.app.showChat(account.owner);
			break;
			}
		case 8: {
			BoshSession account = (BoshSession) this.data;
			super.app.closeScreen();
			super.app.showChat(account.owner);
			break;
			}
		}
	}
}
