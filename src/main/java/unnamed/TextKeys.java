// Text resource ids: each one names a line "id=text" in the resource file of its 500-id block.
package unnamed;

/**
 * Text ids used by the alert and notice screens (titles, soft keys, progress texts).
 * MainController.getText(id) reads the text from the file named in the comment above each group.
 */
public class TextKeys {

	// /title.txt
	public static final int DEFAULT_TITLE = 627;
	/**
	 * 627 / 500 = 1 in integer division, so the titles sit in the 500–999 block of /title.txt.
	 * Neither of the other two id classes uses this block.
	 */
	public static final int CALL_TITLE = 628;
	public static final int HEADER_NOTICE = 629;
	public static final int CONNECTING_TITLE = 630;
	public static final int LOADING_TITLE = 631;
	public static final int SENDING_TITLE = 632;
	public static final int CHECKING_TITLE = 633;
	public static final int TITLE_GENERAL = 634;
	public static final int TITLE_INCOMING = 635;
	public static final int TITLE_NOTICE = 636;
	public static final int TITLE_TIMED_NOTICE = 637;
	public static final int TITLE_WARNING = 638;
	// /command.txt
	public static final int KEY_CALL = 1170;
	/**
	 * The /command.txt ids here run 1170–1192, between TextId's 1159–1169 and TextIds' 1193–1195.
	 * Adding an id after 1192 would repeat TextIds.BACK's number unless that class's ids move as
	 * well.
	 */
	public static final int INFO_OPTION_LABEL = 1171;
	public static final int KEY_BACK = 1172;
	public static final int KEY_CANCEL = 1173;
	public static final int KEY_CLOSE = 1174;
	public static final int KEY_HELP = 1175;
	public static final int KEY_DONE = 1176;
	public static final int KEY_EXIT = 1177;
	public static final int KEY_LATER = 1178;
	public static final int KEY_NO = 1179;
	public static final int KEY_OK = 1180;
	public static final int KEY_OPEN = 1181;
	public static final int KEY_RECONNECT = 1182;
	public static final int KEY_RESTORE = 1183;
	public static final int KEY_RETRY = 1184;
	public static final int KEY_SAVE = 1185;
	public static final int KEY_SETTINGS = 1186;
	public static final int KEY_YES = 1187;
	public static final int BOSH_AGAIN_LABEL = 1188;
	public static final int BOSH_LABEL = 1189;
	public static final int SOCKET_AGAIN_LABEL = 1190;
	public static final int SOCKET_LABEL = 1191;
	public static final int REMEMBER_CHOICE_LABEL = 1192;
	// /text_authorization.txt
	public static final int BUZZ_TEXT = 1554;
	/**
	 * 1554–1557 fill the /text_authorization.txt range between TextId's 1553 and TextIds' 1558.
	 */
	public static final int INVITE_TEXT = 1555;
	public static final int TITLE_BUZZ = 1556;
	public static final int TITLE_INVITE = 1557;
	// /text_settings.txt
	public static final int INFO_SETTING_TEXT = 5107;
	/**
	 * These continue /text_settings.txt after TextId.LOADING_LANGUAGES (5106), up to 5110.
	 */
	public static final int SETTINGS_OPTION_LABEL = 5108;
	public static final int DATA_TRAFFIC_NOTICE = 5109;
	public static final int BATTERY_NOTICE = 5110;
	// /text_contact.txt
	public static final int CONTACT_NOTICE = 5600;
	/**
	 * 5600–5604 sit between TextId's contact ids, which end at 5599, and TextIds' contact ids,
	 * which start at 5605.
	 */
	public static final int FALLBACK_CONTACT_NAME = 5601;
	public static final int CALL_CONTACT_HEADER = 5602;
	public static final int CALL_WITH_HEADER = 5603;
	public static final int DIAL_INFO_FOR_CONTACT = 5604;
	// /text_info.txt
	public static final int CALL_ENDED_TEXT = 6163;
	/**
	 * /text_info.txt ids here are 6163–6180, eighteen of them, between TextId's 6162 and TextIds'
	 * 6181.
	 */
	public static final int INCOMING_TEXT = 6164;
	public static final int DIAL_INFO = 6165;
	public static final int CONTINUE_PROMPT = 6166;
	public static final int STOP_PROMPT = 6167;
	public static final int CONNECTING_TEXT = 6168;
	public static final int LOADING_CONTACTS_TEXT = 6169;
	public static final int SENDING_TEXT = 6170;
	public static final int CHECKING_ACCOUNT_TEXT = 6171;
	public static final int READY_TEXT = 6172;
	public static final int RELOAD_PROMPT = 6173;
	public static final int RESTART_PROMPT = 6174;
	public static final int RUNNING_TEXT = 6175;
	public static final int CONNECT_PROMPT = 6176;
	public static final int DISCONNECTED_PROMPT = 6177;
	public static final int SOCKET_CLOSED_PROMPT = 6178;
	public static final int TITLE_QUESTION = 6179;
	public static final int WAITING_TEXT = 6180;
	// /text_error.txt
	public static final int TITLE_ERROR = 9532;
	// /text_profile.txt
	public static final int CONTACT_MESSAGE = 11037;
	/**
	 * /text_profile.txt ids here are 11037–11041. They come after TextId's 11035–11036 and before
	 * TextIds' 11042–11043.
	 */
	public static final int GTALK_MESSAGE = 11038;
	public static final int SETTINGS_SAVED_MESSAGE = 11039;
	public static final int CONNECTION_TYPES_MESSAGE = 11040;
	public static final int TIMEOUT_MESSAGE = 11041;
}
