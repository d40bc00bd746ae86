// Text resource ids: each one names a line "id=text" in the resource file of its 500-id block.
package unnamed;

/**
 * Text ids used by the contact, address and selection screens.
 * MainController.getText(id) reads the text from the file named in the comment above each group.
 */
public class TextId {

	// /command.txt
	public static final int ADDRESS_LABEL = 1159;
	/**
	 * The ids of one file run consecutively across the three id classes without overlap. In
	 * /command.txt this group takes 1159–1169, TextKeys continues at 1170–1192 and TextIds at
	 * 1193–1195. By the block rule, 1159 / 500 = 2 in integer division, so 1159 lies in 1000–1499,
	 * the /command.txt block.
	 */
	public static final int CLIENT_TYPE_LABEL = 1160;
	public static final int LABEL_BACK = 1161;
	public static final int LABEL_CANCEL = 1162;
	public static final int LABEL_CLOSE = 1163;
	public static final int LABEL_DENY = 1164;
	public static final int LABEL_OK = 1165;
	public static final int LABEL_SELECT = 1166;
	public static final int LABEL_SET_UP = 1167;
	public static final int NONE_LABEL = 1168;
	public static final int RESOURCES_LABEL = 1169;
	// /text_authorization.txt
	public static final int VIEW_PROFILE_OPTION = 1542;
	/**
	 * In /text_authorization.txt this group holds 1542–1553, TextKeys holds 1554–1557 and TextIds
	 * holds 1558–1565.
	 */
	public static final int AUTH_REQUEST_TEXT = 1543;
	public static final int LABEL_ACCEPT = 1544;
	public static final int RESEND_REQUESTS_TO = 1545;
	public static final int SENDING_INVITES = 1546;
	public static final int SUBSCRIPTION_BOTH = 1547;
	public static final int SUBSCRIPTION_FROM = 1548;
	public static final int SUBSCRIPTION_LABEL = 1549;
	public static final int SUBSCRIPTION_NONE = 1550;
	public static final int SUBSCRIPTION_TO = 1551;
	public static final int TITLE_AUTH_REQUEST = 1552;
	public static final int TITLE_RESEND_REQUESTS = 1553;
	// /text_chat.txt
	public static final int NEW_CHAT_NAME = 3019;
	/**
	 * /text_chat.txt ids are 3019–3022 here, and TextIds.OPTION_CHAT continues at 3023.
	 */
	public static final int SELECT_FOR_CURRENT_CHAT = 3020;
	public static final int SELECT_FOR_EXISTING_CHAT = 3021;
	public static final int SELECT_FOR_LIMITED_CHAT = 3022;
	// /text_chatrooms.txt
	public static final int NO_PARTICIPANTS = 3587;
	public static final int PARTICIPANTS_LABEL = 3588;
	public static final int TITLE_PARTICIPANTS = 3589;
	// /text_serverconnection.txt
	public static final int HOME_NETWORK_NAME = 4549;
	/**
	 * /text_serverconnection.txt ids are 4549–4554 here, and TextIds.SERVICE_ERROR takes 4555.
	 */
	public static final int NETWORK_LABEL = 4550;
	public static final int NETWORK_NOT_CONFIGURED = 4551;
	public static final int NETWORK_NOT_SUPPORTED = 4552;
	public static final int RESOURCE_PRIMARY_LABEL = 4553;
	public static final int RESOURCE_SECONDARY_LABEL = 4554;
	// /text_settings.txt
	public static final int LANGUAGE_LABEL = 5105;
	/**
	 * TextKeys continues /text_settings.txt at 5107, right after these two ids.
	 */
	public static final int LOADING_LANGUAGES = 5106;
	// /text_contact.txt
	public static final int CONTACTS_SENT = 5591;
	/**
	 * TextIds.SELECT_CONTACTS has the same name but is 5614, a different line of
	 * /text_contact.txt, so the two constants are not interchangeable.
	 */
	public static final int CONTACT_EXISTS = 5592;
	public static final int NO_ELIGIBLE_CONTACTS = 5593;
	public static final int SELECT_CONTACTS = 5594;
	public static final int SEND_CONTACTS_TO = 5595;
	public static final int TITLE_ADD_CONTACT = 5596;
	public static final int TITLE_EDIT_CONTACT = 5597;
	public static final int TITLE_SELECT_CONTACTS = 5598;
	public static final int TITLE_SEND_CONTACTS = 5599;
	// /text_info.txt
	public static final int ADDRESS_DOMAIN_NOTE = 6145;
	/**
	 * /text_info.txt is shared three ways: 6145–6162 here, 6163–6180 in TextKeys and 6181–6186 in
	 * TextIds.
	 */
	public static final int ADDRESS_DOMAIN_REQUIRED = 6146;
	public static final int ADDRESS_HINT = 6147;
	public static final int ALIAS_HINT = 6148;
	public static final int CLIENT_TYPE_DEFAULT = 6149;
	public static final int CLIENT_TYPE_DESKTOP = 6150;
	public static final int CLIENT_TYPE_GATEWAY = 6151;
	public static final int CLIENT_TYPE_GENERIC = 6152;
	public static final int CLIENT_TYPE_MOBILE = 6153;
	public static final int CLIENT_TYPE_WEB = 6154;
	public static final int ENTER_ADDRESS_FOR = 6155;
	public static final int GTALK_ADDRESS_NOTE = 6156;
	public static final int NOTHING_SELECTED = 6157;
	public static final int NUMBER_LIST_PROMPT = 6158;
	public static final int NUMBER_PROMPT = 6159;
	public static final int SELECT_FOR_LIST = 6160;
	public static final int SELECT_FOR_OPEN = 6161;
	public static final int TOO_MANY_SELECTED = 6162;
	// /text_sendmessage.txt
	public static final int LABEL_SEND = 6510;
	public static final int SELECT_FOR_SEND = 6511;
	public static final int SENDER_NAME_HINT = 6512;
	// /text_error.txt
	public static final int ADDRESS_EMPTY = 9528;
	/**
	 * TextKeys.TITLE_ERROR takes 9532, the id after these, in the same error file.
	 */
	public static final int ADDRESS_INVALID = 9529;
	public static final int NAME_EMPTY = 9530;
	public static final int PERMISSION_ERROR = 9531;
	// /text_groups.txt
	public static final int GROUPS_LABEL = 10026;
	// /text_profile.txt
	public static final int CHANGE_LANGUAGE = 11035;
	public static final int TITLE_SELECT_LANGUAGE = 11036;
	// /text_phonelist.txt
	public static final int NUMBER_EMPTY = 12047;
	/**
	 * By the block rule, 12047 / 500 = 24 and 24 × 500 = 12000, so the block is 12000–12499, the
	 * /text_phonelist.txt block. TextIds continues it at 12051.
	 */
	public static final int NUMBER_HINT = 12048;
	public static final int TITLE_NUMBER_INVITE = 12049;
	public static final int TITLE_NUMBER_LIST_INVITE = 12050;
}
