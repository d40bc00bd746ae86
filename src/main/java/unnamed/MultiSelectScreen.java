/*
 * Keeps two parallel arrays, names and numbers, which either constructor fills in the same order;
 * buildItems adds one check box per slot, so box i always stands for slot i. The left soft key
 * collects the checked slots that have a number, in list order, and passes them on. The dialog for
 * an empty choice returns through onDialogOk.
 */
package unnamed;

/**
 * Picks phonebook contacts to invite by SMS: either the phone group's contacts (mode 8 from the
 * invite command, 9 from the phone contact selection) or the entries a phonebook sync delivered
 * (jid = number, text = name). The left soft key hands the checked numbers to the number-list
 * invite form (AccountFormScreen mode 14); the right soft key goes back.
 */
public class MultiSelectScreen extends ChatView {

	/** AccountFormScreen's MODE_NUMBER_LIST_INVITE. */
	private static final int NUMBER_LIST_INVITE = 14;

	private final String[] names;
	private final String[] numbers;
	private final boolean checkedAtStart;
	private CheckBox[] boxes;

	/** Sync results; checked says whether every entry starts ticked. */
	public MultiSelectScreen(XmppConnection[] entries, boolean checked) {
		this.checkedAtStart = checked;
		int count = entries == null ? 0 : entries.length;
		names = new String[count];
		numbers = new String[count];
		for (int i = 0; i < count; ++i) {
			numbers[i] = entries[i].jid;
			names[i] = entries[i].getLabel();
		}
	}

	/**
	 * Phone group contacts; each is offered with its mobile number, else its first one. Modes 8
	 * and 9 lead to the same invite, so mode is not kept.
	 */
	public MultiSelectScreen(int mode, ContactInfo[] contacts) {
		this.checkedAtStart = false;
		int count = contacts == null ? 0 : contacts.length;
		names = new String[count];
		numbers = new String[count];
		for (int i = 0; i < count; ++i) {
			numbers[i] = pickNumber(contacts[i]);
			names[i] = contacts[i].getFullName();
		}
	}

	/** The first number marked mobile (JSR-75 ATTR_MOBILE, 16), else the first number. */
	private static String pickNumber(ContactInfo contact) {
		String[] phones = contact.getPhones();
		int[] flags = contact.getFlags();
		// A contact with no numbers gets null here, and onLeftSoftKey never sends a slot whose
		// number is null.
		if (phones == null || phones.length == 0) {
			return null;
		}
		for (int i = 0; i < phones.length; ++i) {
			// flags is read in step with phones; a missing flag array, or one shorter than phones,
			// means those numbers have no mobile mark.
			if (flags != null && i < flags.length && (flags[i] & javax.microedition.pim.Contact.ATTR_MOBILE) != 0) {
				return phones[i];
			}
		}
		return phones[0];
	}

	public void buildItems() {
		// The title is truncated to the screen width.
		setHeaderText(ChatView.truncateToWidth(titleFont, width, MainController.getText(TextId.TITLE_SELECT_CONTACTS)));
		setRightText(MainController.getText(Strings.CMD_BACK));
		// With no contacts the left soft key caption is cleared and boxes stays null, which makes
		// onLeftSoftKey do nothing.
		if (names.length == 0) {
			setLeftText(null);
			addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(TextId.NO_ELIGIBLE_CONTACTS), itemFont));
			return;
		}
		setLeftText(MainController.getText(Strings.CMD_NEXT));
		addItem(new WrappedTextItem(0, 20, 4, 0, 2, 2, this, MainController.getText(TextId.SELECT_CONTACTS), itemFont));
		boxes = new CheckBox[names.length];
		for (int i = 0; i < names.length; ++i) {
			// The label is the name followed by the number in brackets, or the number alone when
			// there is no name; for example, name A and number 123 give A (123).
			String label = names[i] == null || names[i].length() == 0 ? numbers[i] : names[i] + " (" + numbers[i] + ")";
			boxes[i] = new CheckBox(0, 20, 0, 0, 2, 2, this, itemFont, 1, label);
			boxes[i].setChecked(checkedAtStart);
			addItem(boxes[i]);
		}
	}

	/** Sends the checked numbers on to the invite form; none checked asks to pick one. */
	public void onLeftSoftKey() {
		if (boxes == null) {
			return;
		}
		// There are two passes, one to count and size the array and one to copy, so picked has no
		// empty slots.
		int count = 0;
		for (int i = 0; i < boxes.length; ++i) {
			if (boxes[i].isChecked() && numbers[i] != null) {
				++count;
			}
		}
		if (count == 0) {
			// With nothing checked a dialog is shown instead of moving on.
			app.showDialog(2, null, MainController.getText(TextId.NOTHING_SELECTED), this);
			return;
		}
		String[] picked = new String[count];
		int n = 0;
		for (int i = 0; i < boxes.length; ++i) {
			if (boxes[i].isChecked() && numbers[i] != null) {
				picked[n++] = numbers[i];
			}
		}
		app.showContactScreenFor(NUMBER_LIST_INVITE, picked);
	}

	public void onRightSoftKey() {
		app.closeScreen();
	}

	/** OK on "No contact was selected." */
	public void onDialogOk(int type) {
		// The dialog's OK calls app.goBack, while the right soft key calls closeScreen.
		app.goBack();
	}
}
