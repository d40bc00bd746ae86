// Text resource ids: each one names a line "id=text" in the resource file of its 500-id block.
package unnamed;

/**
 * Text ids used by the chat panel, the list widgets and the snapshot settings.
 * MainController.getText(id) reads the text from the file named in the comment above each group.
 */
public class TextIds {

	// /command.txt
	public static final int BACK = 1193;
	/**
	 * In /command.txt, TextKeys' ids end at 1192, so these take 1193–1195. TextId.LABEL_BACK
	 * (1161) and TextKeys.KEY_BACK (1172) are different ids, so they name different lines of the
	 * same file.
	 */
	public static final int CANCEL = 1194;
	public static final int SELECT = 1195;
	// /text_authorization.txt
	public static final int INVITES_SENT = 1558;
	public static final int INVITE_TITLE = 1559;
	public static final int REQUEST_CANCELLED = 1560;
	public static final int REQUEST_DECLINED = 1561;
	public static final int MISSED_CALL_TEXT = 1562;
	public static final int REQUEST_PENDING = 1563;
	public static final int REQUEST_TIMEOUT = 1564;
	public static final int SENDING_REQUEST = 1565;
	// /text_chat.txt
	public static final int OPTION_CHAT = 3023;
	// /text_serverconnection.txt
	public static final int SERVICE_ERROR = 4555;
	// /text_contact.txt
	public static final int ADD_CONTACT = 5605;
	/**
	 * /text_contact.txt ids here are 5605–5614. They come after TextId's 5591–5599 and TextKeys'
	 * 5600–5604.
	 */
	public static final int CONTACT_BUSY = 5606;
	public static final int CONTACT_LIST_TITLE = 5607;
	public static final int CONTACT_MENU = 5608;
	public static final int CONTACT_OFFLINE = 5609;
	public static final int CONTACT_TITLE = 5610;
	public static final int NO_CONTACTS = 5611;
	public static final int NO_CONTACT_SELECTED = 5612;
	public static final int OPEN_CONTACT = 5613;
	/**
	 * This is a different id from TextId.SELECT_CONTACTS (5594), even though the name is the same.
	 */
	public static final int SELECT_CONTACTS = 5614;
	// /text_info.txt
	public static final int CHOOSE_OPTION = 6181;
	/**
	 * /text_info.txt ids here start at 6181, directly after TextKeys.WAITING_TEXT (6180).
	 */
	public static final int DISMISS = 6182;
	public static final int DISMISS_CONFIRM = 6183;
	public static final int OWN_NAME = 6184;
	public static final int SNAPSHOT_SIZE = 6185;
	public static final int TRY_LATER = 6186;
	// /text_sendmessage.txt
	public static final int MESSAGE_FROM = 6513;
	public static final int SEND = 6514;
	// /text_groups.txt
	public static final int GROUP_PREFIX = 10027;
	// /text_profile.txt
	public static final int OPTION_MESSAGE = 11042;
	public static final int SEND_MESSAGE = 11043;
	// /text_phonelist.txt
	public static final int CALL = 12051;
	public static final int OPTION_CALL = 12052;
	// /text_file.txt
	public static final int CAMERA_DENIED = 12586;
	/**
	 * 12586 / 500 = 25, so the block is 12500–12999. These are the only /text_file.txt ids in the
	 * three id classes.
	 */
	public static final int CAMERA_ERROR = 12587;
	public static final int SEND_FILE = 12588;
}
