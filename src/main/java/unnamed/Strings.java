// Text resource ids: each one names a line "id=text" in the resource file of its 500-id block.
package unnamed;

/**
 * Text ids used by the account, service, room-member and file screens.
 * MainController.getText(id) reads the text from the file named in the comment above each group.
 */
public class Strings {

	// /title.txt
	public static final int DEFAULT_HEADER = 619;
	/**
	 * Ids 619 to 626 fall in the 500 to 999 block. A new title id must stay within that range and
	 * repeat no other value, or it would leave this file's block.
	 */
	public static final int HEADER_FORMAT = 620;
	public static final int NOTICE_TITLE = 621;
	public static final int LOADING_PARTICIPANTS = 622;
	public static final int CHOOSE_PARTICIPANT = 623;
	public static final int SETUP_TITLE = 624;
	public static final int CONNECTING_TITLE = 625;
	public static final int WELCOME_TITLE = 626;
	// /command.txt
	public static final int ACCOUNTS_RIGHT_KEY = 1122;
	/**
	 * The command texts run without gaps from 1122 to 1158, all inside the 1000 to 1499 block; the
	 * next value after RIGHT_SOFT_KEY is 1159.
	 */
	public static final int AFFILIATION_LABEL = 1123;
	public static final int BACK_COMMAND = 1124;
	public static final int CLOSE_CHAT = 1125;
	public static final int CANCEL_COMMAND = 1126;
	public static final int BACK_TO_CONTACTS = 1127;
	/**
	 * CMD_BACK and CMD_SAVE label the right and left soft keys of SettingsScreen. They are
	 * separate lines from the other back and cancel ids, so editing one text leaves the rest
	 * unchanged.
	 */
	public static final int CMD_BACK = 1128;
	public static final int CMD_CANCEL = 1129;
	public static final int CMD_CHANGE = 1130;
	public static final int CMD_LATER = 1131;
	public static final int CMD_NEXT = 1132;
	public static final int CMD_OK = 1133;
	public static final int CMD_REGISTER = 1134;
	public static final int CMD_REMOVE = 1135;
	public static final int CMD_SAVE = 1136;
	public static final int CMD_SKIP = 1137;
	public static final int GROUP_CONTACTS_LEFT_KEY = 1138;
	public static final int GROUP_CONTACTS_RIGHT_KEY = 1139;
	public static final int JOIN_COMMAND = 1140;
	public static final int LABEL_BACK = 1141;
	public static final int MORE_COMMAND = 1142;
	public static final int NICK_LABEL = 1143;
	public static final int OK_COMMAND = 1144;
	public static final int TEMPLATES = 1145;
	public static final int REGION_LABEL = 1146;
	public static final int ROLE_LABEL = 1147;
	public static final int EMOTICONS = 1148;
	public static final int PUBLIC_ROOM_LABEL = 1149;
	/**
	 * BACK, CANCEL and CANCEL_LABEL hold different values from BACK_COMMAND, CANCEL_COMMAND,
	 * CMD_BACK and CMD_CANCEL, so each can carry its own wording.
	 */
	public static final int BACK = 1150;
	public static final int CANCEL = 1151;
	public static final int CANCEL_LABEL = 1152;
	public static final int DEFAULT_RIGHT_KEY = 1153;
	public static final int ERROR_LEFT_KEY = 1154;
	public static final int ERROR_RIGHT_KEY = 1155;
	public static final int INSERT_LABEL = 1156;
	public static final int OK_LABEL = 1157;
	public static final int RIGHT_SOFT_KEY = 1158;
	// /text_authorization.txt
	public static final int INVITE = 1537;
	/**
	 * 1537 to 1541 lie in the 1500 to 1999 block, which no other group declared here shares.
	 */
	public static final int INVITE_LIMIT_FORMAT = 1538;
	public static final int NOT_ACCEPTABLE = 1539;
	public static final int REQUEST_FAILED = 1540;
	public static final int DECLINE_LABEL = 1541;
	// /text_chat.txt
	public static final int CHAT_STATE_TEXT = 3017;
	/**
	 * The two chat ids, 3017 and 3018, sit in the 3000 to 3499 block, apart from the room texts
	 * that start at 3566 in the next block.
	 */
	public static final int TITLE_CHAT = 3018;
	// /text_chatrooms.txt
	public static final int BROWSE_ROOMS_INFO = 3566;
	/**
	 * Room texts occupy 3566 to 3586 and then 3590 to 3591, all within the 3500 to 3999 block; no
	 * constant here takes 3587 to 3589.
	 */
	public static final int BROWSE_ROOMS_TITLE = 3567;
	public static final int CREATING_ROOM_MESSAGE = 3568;
	public static final int EMPTY_ROOM_NAME_MESSAGE = 3569;
	public static final int INVALID_ROOM_NAME_MESSAGE = 3570;
	public static final int JOINING_ROOM_MESSAGE = 3571;
	/** The first entry of a room occupant's menu: it asks that person for a subscription. */
	public static final int ADD_CONTACT = 3572;
	/**
	 * NEW_PROTECTED_ROOM is declared after NEW_CHAT_ROOM but has the lower value. In Java the
	 * declaration order has no effect; only the values count, and they stay unique.
	 */
	public static final int NEW_CHAT_ROOM = 3591;
	public static final int NEW_PROTECTED_ROOM = 3590;
	public static final int NO_ROOMS_FOUND_MESSAGE = 3573;
	/**
	 * OPTION_BAN and OPTION_KICK (3574, 3575) are distinct ids from STATUS_BANNED and
	 * STATUS_KICKED (3585, 3586), so menu wording and status wording are kept apart.
	 */
	public static final int OPTION_BAN = 3574;
	public static final int OPTION_KICK = 3575;
	public static final int ROOM_LIST_TITLE = 3576;
	public static final int ROOM_NAME_LABEL = 3577;
	public static final int ROOM_PASSWORD_INFO = 3578;
	public static final int ROOM_PASSWORD_TITLE = 3579;
	public static final int ROOM_RANGE_HEADER = 3580;
	public static final int ROOM_SINGLE_HEADER = 3581;
	public static final int ROOM_TITLE = 3582;
	public static final int SEARCH_ROOMS_INFO = 3583;
	public static final int SEARCH_ROOMS_TITLE = 3584;
	public static final int STATUS_BANNED = 3585;
	public static final int STATUS_KICKED = 3586;
	// /text_serverconnection.txt
	public static final int EDIT_TEMPLATES_TITLE = 4511;
	/**
	 * Ids 4511 to 4548 run without gaps in the 4500 to 4999 block. The emoticon, template and
	 * participant titles sit here beside the account and service texts.
	 */
	public static final int CHOOSE_TEMPLATE_TITLE = 4512;
	public static final int ADD_TEMPLATE = 4513;
	public static final int TEMPLATE_LIMIT_REACHED = 4514;
	public static final int ACCOUNT_TITLE = 4515;
	public static final int ADDING_SERVICE = 4516;
	public static final int ADD_SERVICE_FAILED = 4517;
	public static final int CONNECTED = 4518;
	public static final int COUNTRY_FIELD = 4519;
	public static final int COUNTRY_LABEL = 4520;
	public static final int EMAIL = 4521;
	public static final int EMAIL_HINT = 4522;
	public static final int EMAIL_INFO = 4523;
	public static final int EMAIL_SAVED = 4524;
	public static final int EMAIL_TITLE = 4525;
	public static final int INVALID_EMAIL = 4526;
	public static final int LOADING_USERNAME = 4527;
	public static final int NOT_CONNECTED = 4528;
	public static final int OTHER_COUNTRY = 4529;
	public static final int PASSWORD = 4530;
	public static final int PASSWORD_LABEL = 4531;
	/**
	 * The three country presets are consecutive, 4532 to 4534. The PRESET_CODE ids live in a
	 * different file, at 6119 to 6121.
	 */
	public static final int PRESET_COUNTRY_FIRST = 4532;
	public static final int PRESET_COUNTRY_SECOND = 4533;
	public static final int PRESET_COUNTRY_THIRD = 4534;
	public static final int REMOVE_SERVICE_FAILED = 4535;
	public static final int REMOVING_SERVICE = 4536;
	public static final int SAVING_EMAIL = 4537;
	public static final int CHOOSE_EMOTICON = 4538;
	public static final int SERVICE_LOGIN_FAILED = 4539;
	public static final int SERVICE_LOGIN_INFO = 4540;
	public static final int SERVICE_REMOVED = 4541;
	public static final int SERVICE_TITLE = 4542;
	public static final int SET_PASSWORD_INFO = 4543;
	public static final int SOCIAL_NETWORKS_TITLE = 4544;
	public static final int PARTICIPANTS_TITLE = 4545;
	public static final int USERNAME = 4546;
	public static final int EMOTICONS_TITLE = 4547;
	public static final int LOGIN_TITLE = 4548;
	// /text_contact.txt
	public static final int PRIVATE_CHAT = 5575;
	/**
	 * Contact texts run from 5575 to 5590 in the 5500 to 5999 block, next to the 5000 to 5499
	 * block that holds SettingsScreen's ids.
	 */
	public static final int NO_CONTACTS = 5576;
	public static final int REMOVE_MODERATOR_LABEL = 5577;
	public static final int STATUS_LABEL = 5578;
	public static final int STATUS_CHANGED_FORMAT = 5579;
	public static final int MAKE_MODERATOR_LABEL = 5580;
	public static final int TITLE_ROSTER = 5581;
	public static final int MULTIPLE_CONTACTS = 5582;
	public static final int NO_RECIPIENT_SELECTED = 5583;
	/**
	 * The five presence labels are consecutive, 5584 to 5588, in the order away, busy, offline,
	 * online, unknown.
	 */
	public static final int PRESENCE_AWAY = 5584;
	public static final int PRESENCE_BUSY = 5585;
	public static final int PRESENCE_OFFLINE = 5586;
	public static final int PRESENCE_ONLINE = 5587;
	public static final int PRESENCE_UNKNOWN = 5588;
	public static final int RECIPIENTS_TITLE = 5589;
	public static final int SELECT_RECIPIENTS = 5590;
	// /text_info.txt
	public static final int TEMPLATE_LABEL = 6102;
	/**
	 * Info texts start at 6102 in the 6000 to 6499 block and run without gaps up to 6144, apart
	 * from NETWORK_CONTACTS_INFO.
	 */
	public static final int SEND_PHOTO = 6103;
	public static final int MESSAGE_TO_FORMAT = 6104;
	public static final int CONFIRM_PASSWORD_LABEL = 6105;
	public static final int ALREADY_IN_CONTACTS = 6106;
	public static final int SEND_BUZZ_TO = 6107;
	public static final int LOADING_COUNTRIES = 6108;
	public static final int LOGGED_IN_AS = 6109;
	public static final int REMOVE_ACCOUNT_CONFIRM = 6110;
	public static final int MEMBERS = 6111;
	public static final int SEND_VOICE_MESSAGE = 6112;
	/**
	 * 6193 breaks the declared order but is still inside the 6000 to 6499 block and equals no
	 * other value here.
	 */
	public static final int NETWORK_CONTACTS_INFO = 6193;
	public static final int VIEW_PROFILE = 6113;
	public static final int NOTICE_TEXT = 6114;
	public static final int NOT_REGISTERED_INFO = 6115;
	public static final int OPTION_REMOVE_MODERATOR = 6116;
	public static final int OPTION_MAKE_MODERATOR = 6117;
	public static final int PLEASE_WAIT = 6118;
	/**
	 * These three are consecutive like the country presets, but they are separate lines in another
	 * file, so a wording change to one triple does not carry over to the other.
	 */
	public static final int PRESET_CODE_FIRST = 6119;
	public static final int PRESET_CODE_SECOND = 6120;
	public static final int PRESET_CODE_THIRD = 6121;
	public static final int NOBODY_TO_KICK = 6122;
	public static final int NO_MODERATOR = 6123;
	public static final int NOBODY_TO_BAN = 6124;
	public static final int NOBODY_TO_MAKE_MODERATOR = 6125;
	public static final int PROTECTED_ROOM_NAME_PROMPT = 6126;
	/**
	 * REGION_OPTION_1 to REGION_OPTION_7 are the consecutive values 6127 to 6133, so
	 * REGION_OPTION_1 + 6 equals REGION_OPTION_7.
	 */
	public static final int REGION_OPTION_1 = 6127;
	public static final int REGION_OPTION_2 = 6128;
	public static final int REGION_OPTION_3 = 6129;
	public static final int REGION_OPTION_4 = 6130;
	public static final int REGION_OPTION_5 = 6131;
	public static final int REGION_OPTION_6 = 6132;
	public static final int REGION_OPTION_7 = 6133;
	public static final int REGISTERED_INFO = 6134;
	public static final int FIELD_REQUIRED_FORMAT = 6135;
	public static final int ROOM_NAME_PROMPT = 6136;
	public static final int CHANGE_ROLE = 6137;
	public static final int PARTICIPANTS = 6138;
	public static final int COMMENT = 6139;
	public static final int COMMENT_HINT = 6140;
	public static final int DETAILS_HINT = 6141;
	public static final int SETUP_TEXT = 6142;
	public static final int LOADING_CONTACTS = 6143;
	public static final int REPLY_WITH_VOICE_PROMPT = 6144;
	// /text_sendmessage.txt
	public static final int SEND = 6506;
	/**
	 * Only 6506 to 6509 are declared in the 6500 to 6999 block.
	 */
	public static final int SEND_HINT = 6507;
	public static final int SENT_ON_FORMAT = 6508;
	public static final int SENT_BY = 6509;
	// /text_buzz.txt
	public static final int ALLOW_BUZZ = 7012;
	/**
	 * The buzz texts are the six values 7012 to 7017, in the 7000 to 7499 block.
	 */
	public static final int BUZZ_SETTINGS_INFO = 7013;
	public static final int BUZZ_SETTINGS_TITLE = 7014;
	public static final int BUZZ_SETTING_SAVED = 7015;
	public static final int LOADING_BUZZ_SETTING = 7016;
	public static final int SAVING_BUZZ_SETTING = 7017;
	// /text_messagelist.txt
	public static final int DELETE_TEMPLATE = 8540;
	/**
	 * Template, file and voice-message deletion texts share 8540 to 8548, in the 8500 to 8999
	 * block.
	 */
	public static final int DELETE_ALL_TEMPLATES = 8541;
	public static final int DELETE_ALL_TEMPLATES_CONFIRM = 8542;
	public static final int DELETE_TEMPLATE_CONFIRM = 8543;
	public static final int CONFIRM_DELETE_FILE = 8544;
	public static final int CONFIRM_DELETE_VOICE_MESSAGE = 8545;
	public static final int DELETE = 8546;
	public static final int DELETE_LABEL = 8547;
	public static final int FILE_DELETED = 8548;
	// /text_error.txt
	public static final int ERROR_NO_ADDRESS = 9523;
	/**
	 * Error texts 9523 to 9527 fall in the 9500 to 9999 block.
	 */
	public static final int LOOKUP_FAILED = 9524;
	public static final int ACCESS_DENIED = 9525;
	public static final int CONNECTION_ERROR_TEXT = 9526;
	public static final int CONNECTION_ERROR_TITLE = 9527;
	// /text_groups.txt
	public static final int LEAVE_ROOM = 10015;
	/**
	 * Ids pass 10000 from here on. 10015 to 10025 fall in the 10000 to 10499 block, and an int
	 * holds them with ample room.
	 */
	public static final int DEFAULT_GROUP = 10016;
	public static final int GROUP_ADDED = 10017;
	public static final int GROUP_CHAT = 10018;
	public static final int GROUP_CONTACTS_LIST = 10019;
	public static final int GROUP_CONTACTS_TITLE = 10020;
	public static final int SUBJECT_FORMAT = 10021;
	public static final int GROUP_REMOVED = 10022;
	public static final int LEAVE_GROUP = 10023;
	public static final int CONTACTS_GROUP = 10024;
	public static final int GROUP_NAME = 10025;
	// /text_profile.txt
	public static final int ROOM_FIELD_REQUIRED_FORMAT = 11029;
	/**
	 * 11029 to 11034 lie in the 11000 to 11499 block. ROOM_FIELD_REQUIRED_FORMAT and
	 * FIELD_REQUIRED_FORMAT (6135) are different ids in different files.
	 */
	public static final int PASSWORD_MISMATCH_MESSAGE = 11030;
	public static final int REQUEST_FAILED_MESSAGE = 11031;
	public static final int SEARCHING_MESSAGE = 11032;
	public static final int SETTING_PASSWORD_MESSAGE = 11033;
	public static final int COMMENT_MESSAGE = 11034;
	// /text_searchcontacts.txt
	public static final int SEARCH_COMMAND = 11524;
	/**
	 * The two search ids, 11524 and 11525, are in the 11500 to 11999 block.
	 */
	public static final int SEARCH_TERM_LABEL = 11525;
	// /text_phonelist.txt
	public static final int EDIT_NUMBER_INFO = 12036;
	/**
	 * Phone-number texts run from 12036 to 12046 in the 12000 to 12499 block.
	 */
	public static final int NUMBER = 12037;
	public static final int NUMBER_FAILED = 12038;
	public static final int NUMBER_FIELD = 12039;
	public static final int NUMBER_HINT = 12040;
	public static final int NUMBER_INFO = 12041;
	public static final int NUMBER_MISSING = 12042;
	public static final int NUMBER_SAVED = 12043;
	public static final int REGISTERED_NUMBER = 12044;
	public static final int REMOVING_NUMBER = 12045;
	public static final int SAVING_NUMBER = 12046;
	/**
	 * NUMBER_REMOVED jumps to 12060, so no constant here takes 12047 to 12059, and it still stays
	 * in the same block.
	 */
	public static final int NUMBER_REMOVED = 12060;
	// /text_file.txt
	public static final int ALL_FILES = 12545;
	/**
	 * File texts fill 12545 to 12585 without gaps, inside the 12500 to 12999 block.
	 */
	public static final int ATTACH_LABEL = 12546;
	public static final int AUDIO_FILES = 12547;
	public static final int AUDIO_READ_FAILED = 12548;
	public static final int CAMERA_ACCESS_DENIED = 12549;
	public static final int CAMERA_ERROR = 12550;
	public static final int CAMERA_TITLE = 12551;
	public static final int CAMERA_UNAVAILABLE = 12552;
	public static final int CAPTURE = 12553;
	public static final int CAPTURING_PHOTO = 12554;
	public static final int DECLINING_FILE = 12555;
	public static final int DELETING_FILE = 12556;
	public static final int DOWNLOAD_LABEL = 12557;
	public static final int DURATION_FORMAT = 12558;
	public static final int FILE_DECLINED = 12559;
	public static final int FILE_DETAILS_TITLE = 12560;
	public static final int FILE_NAME_EMPTY = 12561;
	public static final int FILE_NAME_FORMAT = 12562;
	public static final int FILE_NAME_INVALID = 12563;
	public static final int FILE_NAME_LABEL = 12564;
	public static final int FILE_SENT = 12565;
	public static final int FILE_SENT_MESSAGE = 12566;
	public static final int FILE_SIZE_FORMAT = 12567;
	public static final int FILES_TITLE = 12568;
	public static final int FORWARD = 12569;
	public static final int FORWARDING_FILE = 12570;
	public static final int IMAGES = 12571;
	public static final int LISTEN = 12572;
	public static final int LOADING_FOLDER = 12573;
	public static final int MY_FILES_TITLE = 12574;
	public static final int PHOTO_TITLE = 12575;
	public static final int PLAY_AGAIN = 12576;
	public static final int PLAY_LABEL = 12577;
	public static final int PLAYBACK_FAILED = 12578;
	public static final int REPLAY_LABEL = 12579;
	public static final int SEND_FILE_TITLE = 12580;
	public static final int SET_AVATAR = 12581;
	public static final int SET_AVATAR_TITLE = 12582;
	public static final int SHARED_BY = 12583;
	public static final int TRANSFER_FAILED = 12584;
	public static final int VIDEO_FILES = 12585;
	// /text_voicemail.txt
	public static final int RECORD_AGAIN_LABEL = 13020;
	/**
	 * Voice-message texts, 13020 to 13028, fall in the 13000 to 13499 block.
	 */
	public static final int VOICE_MESSAGE_DETAILS = 13021;
	public static final int VOICE_MESSAGE_SENT = 13022;
	public static final int VOICE_MESSAGE_TITLE = 13023;
	public static final int VOICE_MESSAGE_TO_FORMAT = 13024;
	public static final int VOICE_MESSAGES = 13025;
	public static final int VOICE_RECEIVED_TEXT = 13026;
	public static final int VOICE_RECEIVED_TITLE = 13027;
	/**
	 * 13028 is the highest text id here. The row height declared after it is 20, below the lowest
	 * id, 619, so it equals none of them.
	 */
	public static final int VOICE_SENT_MESSAGE = 13028;

	/**
	 * Not a text id: the row height, in pixels, of MenuScreen's plain list rows.
	 */
	public static final int LIST_ITEM_HEIGHT = 20;
}
