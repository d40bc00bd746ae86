/*
 * Builds and saves one settings page, chosen by the page number given at construction. buildItems
 * reads the shared MainController.getSettings() object and adds a volume bar, check boxes or a run
 * of radio buttons, keeping them in fields. saveSelection reads those same fields back for the
 * same page, writes the values into that object and calls applySettings once. onFire keeps the
 * radio buttons exclusive, and checkedChoice turns them into an index. So buildItems must run
 * before saveSelection, and both switches must list the same pages.
 */
package unnamed;

import com.quabedor.Quabedor;

/**
 * The settings screen (MainController.showSettings). Each page edits some fields of the current
 * settings (MainController.getSettings()): 1 calls, 7 chats and 5 alerts (volume and vibration),
 * 2 connection type, 3 text size, 4 menu size, 6 contact list (hide offline contacts, hide empty
 * groups), 8 avatars, 10 camera picture size, 13 rooms and phonebook groups. The left soft key
 * saves on a worker thread (ItemSelectScreen): the values go into the settings, and
 * MainController.applySettings stores them and shows their effect.
 */
public class SettingsScreen extends ItemSelectScreen {

	// Text ids of this screen, in the /text_settings.txt block.
	public static final int SETTINGS_CALLS_TITLE = 5401;
	/**
	 * Each title id is 5400 plus its page number; for example, camera page 10 gives 5410.
	 * buildItems still picks titles by explicit case rather than by adding.
	 */
	public static final int SETTINGS_CONNECTION_TITLE = 5402;
	public static final int SETTINGS_TEXT_SIZE_TITLE = 5403;
	public static final int SETTINGS_MENU_SIZE_TITLE = 5404;
	public static final int SETTINGS_ALERTS_TITLE = 5405;
	public static final int SETTINGS_CONTACT_LIST_TITLE = 5406;
	public static final int SETTINGS_CHATS_TITLE = 5407;
	public static final int SETTINGS_AVATARS_TITLE = 5408;
	public static final int SETTINGS_CAMERA_TITLE = 5410;
	public static final int SETTINGS_GROUPS_TITLE = 5413;
	public static final int SETTINGS_VOLUME = 5420;
	public static final int SETTINGS_VIBRATION = 5421;
	public static final int SETTINGS_SIZE_SMALL = 5422;
	public static final int SETTINGS_SIZE_MEDIUM = 5423;
	public static final int SETTINGS_SIZE_LARGE = 5424;
	public static final int SETTINGS_CONNECTION_AUTO = 5425;
	public static final int SETTINGS_CONNECTION_HTTP = 5426;
	public static final int SETTINGS_CONNECTION_SOCKET = 5427;
	public static final int SETTINGS_CONNECTION_ASK = 5428;
	public static final int SETTINGS_HIDE_OFFLINE = 5429;
	public static final int SETTINGS_HIDE_EMPTY_GROUPS = 5430;
	public static final int SETTINGS_LOAD_AVATARS = 5431;
	public static final int SETTINGS_CAMERA_DEFAULT = 5432;
	public static final int SETTINGS_CAMERA_NONE = 5433;
	public static final int SETTINGS_SHOW_ROOMS = 5434;
	public static final int SETTINGS_SHOW_PHONEBOOK = 5435;

	/** The vibration lengths (ms) a ticked vibration box stands for: calls, chats, alerts. */
	private static final int CALL_VIBRATION = 1600;
	/**
	 * Reading only tests for a length above 0. So a stored chat length of, say, 500 shows ticked
	 * and is saved back as 200.
	 */
	private static final int CHAT_VIBRATION = 200;
	private static final int ALERT_VIBRATION = 800;

	/**
	 * Fixed at construction. An unknown number builds no items, leaves only Back on the soft keys,
	 * and makes saveSelection return false.
	 */
	private final int page;

	/**
	 * volumeBar exists only on the sound pages 1, 5 and 7; firstBox exists on those and on pages
	 * 6, 8 and 13.
	 */
	private SegmentBar volumeBar;
	private CheckBox firstBox;
	/**
	 * Set on page 6 always, and on page 13 only when Quabedor.hasPhonebook() is true;
	 * saveSelection tests it for null on page 13.
	 */
	private CheckBox secondBox;
	/** The radio buttons of the page's one choice, in value order. */
	private CheckBox[] choices;
	/** Camera page: the snapshot parameters behind each choice (null = the default). */
	private String[] cameraSizes;

	/**
	 * Builds nothing; buildItems creates the items from the settings as they are at that time.
	 */
	public SettingsScreen(int page, MainController app) {
		this.page = page;
		this.app = app;
		this.showHint = false;
	}

	private MainController settings() {
		return MainController.getSettings();
	}

	public void buildItems() {
		setLeftText(MainController.getText(Strings.CMD_SAVE));
		setRightText(MainController.getText(Strings.CMD_BACK));
		MainController s = settings();
		switch (page) {
			case 1:
				buildSoundPage(SETTINGS_CALLS_TITLE, s.callVolume, s.callVibration);
				break;
			case 7:
				buildSoundPage(SETTINGS_CHATS_TITLE, s.chatVolume, s.chatVibration);
				break;
			case 5:
				buildSoundPage(SETTINGS_ALERTS_TITLE, s.alertVolume, s.alertVibration);
				break;
			case 2:
				setTitleText(SETTINGS_CONNECTION_TITLE);
				// Labels run auto, HTTP, socket, ask, so connectionMode is used directly as the
				// ticked index and saved back as one. A mode outside 0 to 3 ticks nothing.
				buildChoices(new String[] {MainController.getText(SETTINGS_CONNECTION_AUTO), MainController.getText(SETTINGS_CONNECTION_HTTP),
						MainController.getText(SETTINGS_CONNECTION_SOCKET), MainController.getText(SETTINGS_CONNECTION_ASK)}, s.connectionMode);
				break;
			case 3:
				setTitleText(SETTINGS_TEXT_SIZE_TITLE);
				buildChoices(sizeLabels(), sizeIndex(s.textSize));
				break;
			case 4:
				setTitleText(SETTINGS_MENU_SIZE_TITLE);
				// The menu-size page edits textStyle, with the same three labels and the same
				// mapping as the text-size page.
				buildChoices(sizeLabels(), sizeIndex(s.textStyle));
				break;
			case 6:
				setTitleText(SETTINGS_CONTACT_LIST_TITLE);
				// The hide-offline box shows and sets avatarsActive, and the hide-empty-groups box
				// sets wizardMode; saveSelection writes these same two fields.
				firstBox = addBox(SETTINGS_HIDE_OFFLINE, s.avatarsActive);
				secondBox = addBox(SETTINGS_HIDE_EMPTY_GROUPS, s.wizardMode);
				break;
			case 8:
				setTitleText(SETTINGS_AVATARS_TITLE);
				firstBox = addBox(SETTINGS_LOAD_AVATARS, s.loadAvatars);
				break;
			case 10:
				setTitleText(SETTINGS_CAMERA_TITLE);
				buildCameraPage(s.platform);
				break;
			case 13:
				setTitleText(SETTINGS_GROUPS_TITLE);
				// The box reads as "show", so it holds the negation of hideRooms, and
				// saveSelection negates it back.
				firstBox = addBox(SETTINGS_SHOW_ROOMS, !s.hideRooms);
				if (Quabedor.hasPhonebook()) {
					secondBox = addBox(SETTINGS_SHOW_PHONEBOOK, !s.hidePhonebook);
				}
				break;
			default:
				setLeftText(null);
				break;
		}
	}

	private void setTitleText(int id) {
		setHeaderText(ChatView.truncateToWidth(titleFont, width, MainController.getText(id)));
	}

	private String[] sizeLabels() {
		return new String[] {MainController.getText(SETTINGS_SIZE_SMALL), MainController.getText(SETTINGS_SIZE_MEDIUM), MainController.getText(SETTINGS_SIZE_LARGE)};
	}

	/** Sizes are 1 to 3; 0 (never set) shows as the first. */
	private static int sizeIndex(int size) {
		// For example, 2 gives index 1 (medium), while 0 or 7 give index 0. Saving stores choice +
		// 1 over three choices, so saved sizes are always 1 to 3.
		return size >= 1 && size <= 3 ? size - 1 : 0;
	}

	/** Volume 0-100 in ten steps, and a vibration box ticked when the length is not 0. */
	private void buildSoundPage(int title, int volume, int vibration) {
		setTitleText(title);
		volumeBar = new SegmentBar(0, 17, 4, 0, 6, 6, this, itemFont, MainController.getText(SETTINGS_VOLUME), itemFont.getHeight(), 10, true);
		// Rounds to the nearest step: 44 gives 4 and 45 gives 5. Saving multiplies by 10, so a
		// stored 45 comes back as 50.
		volumeBar.updateValue((volume + 5) / 10);
		addItem(volumeBar);
		firstBox = addBox(SETTINGS_VIBRATION, vibration > 0);
	}

	private CheckBox addBox(int label, boolean checked) {
		CheckBox box = new CheckBox(0, 20, 4, 0, 2, 2, this, itemFont, 1, MainController.getText(label));
		box.setChecked(checked);
		addItem(box);
		return box;
	}

	private void buildChoices(String[] labels, int selected) {
		choices = new CheckBox[labels.length];
		for (int i = 0; i < labels.length; ++i) {
			choices[i] = new CheckBox(0, 20, i == 0 ? 4 : 0, 0, 2, 2, this, itemFont, 2, labels[i]);
			// Only the box at index selected starts ticked. A selected value outside the range
			// leaves all of them unticked, and checkedChoice then returns -1 until one is picked.
			choices[i].setChecked(i == selected);
			addItem(choices[i]);
		}
	}

	/**
	 * The sizes the camera reports (ChatView.probeSnapshotSizes); the first choice is the camera's
	 * default. Without a camera only a note is shown and nothing can be saved.
	 */
	private void buildCameraPage(String current) {
		cameraSizes = ChatView.probeSnapshotSizes(app);
		if (cameraSizes == null) {
			addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(SETTINGS_CAMERA_NONE), itemFont));
			// cameraSizes stays null here, which also makes saveSelection return false for this
			// page.
			setLeftText(null);
			return;
		}
		String[] labels = new String[cameraSizes.length];
		// Starts at 0, so a stored empty string (how saving records the default) or a null current
		// matches no size and ticks the default entry.
		int selected = 0;
		for (int i = 0; i < cameraSizes.length; ++i) {
			if (cameraSizes[i] == null) {
				labels[i] = MainController.getText(SETTINGS_CAMERA_DEFAULT);
			} else {
				labels[i] = sizeLabel(cameraSizes[i]);
				if (cameraSizes[i].equals(current)) {
					selected = i;
				}
			}
		}
		buildChoices(labels, selected);
	}

	/** "encoding=jpeg&width=640&height=480" is shown as "640 x 480". */
	private static String sizeLabel(String encoding) {
		// For the example above, "width=" is found at 14 and "height=" at 24. Adding their
		// lengths, 6 and 7, starts the reads at 20 and 31, just after each '='.
		int w = encoding.indexOf("width=");
		int h = encoding.indexOf("height=");
		if (w == -1 || h == -1) {
			return encoding;
		}
		return ChatView.readDigits(encoding, w + 6) + " x " + ChatView.readDigits(encoding, h + 7);
	}

	/** FIRE on a radio button clears the page's other radio buttons. */
	public void onFire() {
		// Acts only on pages with radio buttons and a selection inside items. When the fired item
		// is one of the radio buttons, every other one is cleared and the fired one is left
		// untouched. It repaints even when the fired item is not a radio button.
		if (choices != null && selectedItem >= 0 && selectedItem < items.length) {
			LoginTask picked = items[selectedItem];
			for (int i = 0; i < choices.length; ++i) {
				if (choices[i] != picked && picked instanceof CheckBox && isChoice(picked)) {
					choices[i].setChecked(false);
				}
			}
			app.repaint();
		}
	}

	private boolean isChoice(LoginTask item) {
		for (int i = 0; i < choices.length; ++i) {
			if (choices[i] == item) {
				return true;
			}
		}
		return false;
	}

	/** The value of the ticked radio button, or -1. */
	private int checkedChoice() {
		if (choices != null) {
			for (int i = 0; i < choices.length; ++i) {
				if (choices[i].isChecked()) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The screen's values go into the settings, which applySettings stores and applies. */
	public boolean saveSelection() {
		MainController s = settings();
		// Read once for every page. On choice pages, -1 (nothing ticked) leaves the stored value
		// unchanged.
		int choice = checkedChoice();
		switch (page) {
			case 1:
				// Bar step 7, for example, is saved as volume 70.
				s.callVolume = volumeBar.getValue() * 10;
				s.callVibration = firstBox.isChecked() ? CALL_VIBRATION : 0;
				break;
			case 7:
				s.chatVolume = volumeBar.getValue() * 10;
				s.chatVibration = firstBox.isChecked() ? CHAT_VIBRATION : 0;
				break;
			case 5:
				s.alertVolume = volumeBar.getValue() * 10;
				s.alertVibration = firstBox.isChecked() ? ALERT_VIBRATION : 0;
				break;
			case 2:
				if (choice != -1) {
					s.connectionMode = choice;
					// Set only when a mode was actually ticked, so saving with nothing ticked does
					// not mark the mode as chosen.
					s.connectionModeChosen = true;
				}
				break;
			case 3:
				if (choice != -1) {
					s.textSize = choice + 1;
				}
				break;
			case 4:
				if (choice != -1) {
					s.textStyle = choice + 1;
				}
				break;
			case 6:
				s.avatarsActive = firstBox.isChecked();
				s.wizardMode = secondBox.isChecked();
				break;
			case 8:
				s.loadAvatars = firstBox.isChecked();
				break;
			case 10:
				if (cameraSizes == null) {
					return false;
				}
				if (choice != -1) {
					// The default entry is null in cameraSizes and is stored as an empty string,
					// which buildCameraPage later maps back to the default choice.
					s.platform = cameraSizes[choice] == null ? "" : cameraSizes[choice];
				}
				break;
			case 13:
				s.hideRooms = !firstBox.isChecked();
				if (secondBox != null) {
					s.hidePhonebook = !secondBox.isChecked();
				}
				break;
			default:
				return false;
		}
		app.applySettings();
		return true;
	}
}
