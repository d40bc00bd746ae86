/*
 * Shows the grouped contact list in a RosterList and drives everything reached from it: the soft
 * menu, the contact, group, rooms, history and status menus, and the prompts these menus open.
 * Menu entries carry command ids that come back through onDialogChanged. Confirmations and text
 * prompts return through onDialogOk and accept, which read the inherited pendingPrompt together
 * with the currentGroup or selectedContact stored when the menu was opened. Session requests are
 * answered in handleStanza, which matches each IQ reply by its type. MainController's unread
 * counters choose the notification icon that paintOverlay draws and what openUnread opens. The
 * constructor sets up only the type-ahead bar, so buildItems must run before any method that uses
 * rosterList without a null check.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main contact-list screen. It builds its menus, dispatches their commands in onDialogChanged and
 * handles IQ replies. The inherited pendingPrompt records which prompt is open, so onDialogOk and
 * accept know what a reply belongs to; -1 means none.
 */
public class ChatScreen extends ChatView implements StatusListener, NetworkListener, Callback, TextCallback, EventSink, StanzaListener, SelectListener {

	// Named text resource ids, resolved through MainController.getText (blocks of 500 ids per file)
	// /title.txt
	public static final int LABEL_APP_TITLE = 616;
	public static final int HISTORY_TITLE = 617;
	// /command.txt
	public static final int BACK = 1112;
	public static final int CANCEL = 1113;
	public static final int LABEL_BACK = 1114;
	public static final int LABEL_SELECT = 1115;
	public static final int MORE = 1116;
	public static final int DEVICE_RESOURCE = 1117;
	public static final int RIGHT_SOFTKEY_TEXT = 1118;
	public static final int SAVE = 1119;
	// /text_chat.txt
	public static final int CHAT = 3015;
	public static final int MENU_CHAT = 3016;
	// /text_chatrooms.txt
	public static final int CREATING_CONFERENCE = 3549;
	public static final int TOO_MANY_PARTICIPANTS = 3550;
	// /text_menu.txt
	public static final int LABEL_MENU = 4121;
	public static final int MODE_MENU = 4122;
	// /text_serverconnection.txt
	public static final int CONNECTING = 4503;
	// /text_settings.txt
	public static final int OFF_VALUE = 11025;
	public static final int ON_VALUE = 11026;
	// /text_contact.txt
	public static final int VIEW_PROFILE = 5570;
	public static final int MULTIPLE_RECIPIENTS = 5571;
	// /text_info.txt
	public static final int CHAT_MESSAGE_PROMPT = 6082;
	public static final int CONFIRM_CALL = 6083;
	public static final int CONTACT_MESSAGE_PROMPT = 6084;
	public static final int DAY = 6085;
	public static final int FROM_PREFIX = 6086;
	public static final int GROUP_MESSAGE_PROMPT = 6087;
	public static final int REGION = 6088;
	public static final int COUNTRY = 6089;
	public static final int MOBILE_RESOURCE = 6090;
	public static final int MONTH = 6091;
	public static final int NAME = 6092;
	public static final int SAVE_SUCCEEDED = 6093;
	public static final int LOCALITY = 6094;
	public static final int SELECT_RESOURCE = 6095;
	public static final int WEB_RESOURCE = 6096;
	public static final int YEAR = 6097;
	// /text_sendmessage.txt
	public static final int MESSAGE_SENT = 6505;
	// /text_messagelist.txt
	public static final int CONFIRM_DELETE_ALL = 8512;
	public static final int CONFIRM_DELETE_ALL_MODE4 = 8513;
	public static final int CONFIRM_DELETE_ALL_MODE5 = 8514;
	public static final int CONFIRM_DELETE_ALL_MODE6 = 8515;
	public static final int CONFIRM_DELETE_ALL_MODE7 = 8516;
	public static final int CONFIRM_DELETE_ALL_MODE8 = 8517;
	public static final int CONFIRM_DELETE_ONE = 8518;
	public static final int CONFIRM_DELETE_ONE_TYPE4 = 8519;
	public static final int CONFIRM_DELETE_ONE_TYPE5 = 8520;
	public static final int CONFIRM_DELETE_ONE_TYPE6 = 8521;
	public static final int CONFIRM_DELETE_ONE_TYPE7 = 8522;
	public static final int DELETE_ALL = 8523;
	public static final int DELETE_ONE = 8524;
	public static final int MODE1_ITEM = 8525;
	public static final int MODE1_NAME = 8526;
	public static final int MODE2_TITLE = 8527;
	public static final int MODE3_ITEM = 8528;
	public static final int MODE3_NAME = 8529;
	public static final int MODE4_ITEM = 8530;
	public static final int MODE4_NAME = 8531;
	public static final int MODE5_ITEM = 8532;
	public static final int MODE5_NAME = 8533;
	public static final int MODE6_ITEM = 8534;
	public static final int MODE6_NAME = 8535;
	public static final int MODE7_ITEM = 8536;
	public static final int MODE7_NAME = 8537;
	public static final int MODE8_ITEM = 8538;
	public static final int MODE8_NAME = 8539;
	// /text_error.txt
	public static final int ERROR_TITLE = 9511;
	public static final int INVALID_DATE = 9512;
	public static final int SAVE_FAILED = 9513;
	public static final int SECURITY_ERROR = 9514;
	public static final int SECURITY_ERROR_TEXT = 9515;
	public static final int SECURITY_ERROR_TITLE = 9516;
	// /text_groups.txt
	public static final int GROUP_PREFIX = 10011;
	// /text_profile.txt
	public static final int BIRTH_DATE = 11022;
	public static final int BIRTH_DATE_HEADER = 11023;
	public static final int GENDER = 11024;
	public static final int GENDER_MALE = 11025;
	public static final int GENDER_FEMALE = 11026;
	public static final int GENDER_UNSPECIFIED = 11027;
	public static final int NICKNAME = 11028;
	// /text_searchcontacts.txt
	public static final int EMPTY_SEARCH = 11513;
	public static final int NO_RESULTS = 11514;
	public static final int RESULTS_TITLE = 11515;
	public static final int RESULT_COUNT = 11516;
	public static final int RESULT_RANGE = 11517;
	public static final int SEARCH = 11518;
	public static final int SEARCHING = 11519;
	public static final int SEARCH_FAILED = 11520;
	public static final int SEARCH_HINT = 11521;
	public static final int SEARCH_LABEL = 11522;
	public static final int SEARCH_TITLE = 11523;
	// /text_phonelist.txt
	public static final int CALLBACK_NOT_ALLOWED = 12023;
	public static final int CALLBACK_UNAVAILABLE = 12024;
	public static final int CALLING_CONTACT = 12025;
	public static final int CALLING_GROUP = 12026;
	public static final int CALLING_UNAVAILABLE = 12027;
	public static final int CALL_ACCEPTED = 12028;
	public static final int CALL_FAILED = 12029;
	public static final int CALL_REJECTED = 12030;
	public static final int CALL_TITLE = 12031;
	public static final int CALL_UNAVAILABLE = 12032;
	public static final int CANNOT_CALL_CONTACT = 12033;
	public static final int DIAL_NUMBER = 12034;
	// /text_file.txt
	public static final int EDIT_PROFILE = 12535;
	public static final int MEDIA_AUDIO = 12536;
	public static final int MEDIA_FILE = 12537;
	public static final int MEDIA_IMAGE = 12538;
	public static final int MEDIA_VIDEO = 12539;
	// /text_voicemail.txt
	public static final int MEDIA_VOICE_MESSAGE = 13016;
	// /month.txt
	public static final int MONTH_JAN = 15013;
	public static final int MONTH_FEB = 15014;
	public static final int MONTH_MAR = 15015;
	public static final int MONTH_APR = 15016;
	public static final int MONTH_MAY = 15017;
	public static final int MONTH_JUN = 15018;
	public static final int MONTH_JUL = 15019;
	public static final int MONTH_AUG = 15020;
	public static final int MONTH_SEP = 15021;
	public static final int MONTH_OCT = 15022;
	public static final int MONTH_NOV = 15023;
	public static final int MONTH_DEC = 15024;

	/**
	 * Icon caches shared by every instance. paintOverlay loads each one on first use, and
	 * refreshAfterChange drops the first five once nothing is unread, so they are loaded again on
	 * the next notification.
	 */
	private static Image messageIcon;
	private static Image callIcon;
	private static Image buzzIcon;
	private static Image authIcon;
	private static Image chatIcon;
	private static Image fileIcon;
	private static Image voicemailIcon;

	// Text resource ids, resolved through MainController.getText
	public static int APP_NAME = 1;
	public static int TEXT_501 = 501;
	public static int TEXT_502 = 502;
	public static int TEXT_503 = 503;
	public static int TEXT_504 = 504;
	public static int TEXT_505 = 505;
	public static int TEXT_506 = 506;
	public static int TEXT_507 = 507;
	public static int TEXT_508 = 508;
	public static int TEXT_509 = 509;
	public static int TEXT_513 = 513;
	public static int TEXT_514 = 514;
	public static int TEXT_515 = 515;
	public static int TEXT_516 = 516;
	public static int TEXT_517 = 517;
	public static int TEXT_518 = 518;
	public static int TEXT_519 = 519;
	public static int TEXT_520 = 520;
	public static int TEXT_522 = 522;
	public static int TEXT_523 = 523;
	public static int TEXT_524 = 524;
	public static int TEXT_525 = 525;
	/**
	 * This id and every id declared after it have no initializer. Each gets its number in the
	 * static block below, so a new id added here needs a matching assignment there, or it resolves
	 * as id 0.
	 */
	public static int TEXT_526;
	public static int TEXT_527;
	public static int TEXT_528;
	public static int ALERT_SOUNDS;
	public static int SOUNDS_TITLE;
	public static int TEXT_531;
	public static int TEXT_532;
	public static int TEXT_533;
	public static int TEXT_534;
	public static int TEXT_535;
	public static int TEXT_536;
	public static int TEXT_537;
	public static int TEXT_538;
	public static int TEXT_539;
	public static int TEXT_540;
	public static int TEXT_541;
	public static int TEXT_542;
	public static int TEXT_543;
	public static int TEXT_544;
	public static int TEXT_545;
	public static int TEXT_546;
	public static int TEXT_547;
	public static int NEW_GROUP_NAME_TITLE;
	public static int TEXT_550;
	public static int GROUP_NAME_TITLE;
	public static int TEXT_553;
	public static int TEXT_554;
	public static int TEXT_556;
	public static int TEXT_557;
	public static int TEXT_558;
	public static int TEXT_559;
	public static int TEXT_560;
	public static int TEXT_561;
	public static int TEXT_565;
	public static int TEXT_567;
	public static int TEXT_570;
	public static int TEXT_571;
	public static int TEXT_572;
	public static int TEXT_573;
	public static int TEXT_574;
	public static int TEXT_575;
	public static int TEXT_576;
	public static int TEXT_578;
	public static int TEXT_579;
	public static int SETTINGS_TITLE;
	public static int TEXT_581;
	public static int TEXT_582;
	public static int TEXT_584;
	public static int TEXT_585;
	public static int TEXT_586;
	public static int TEXT_587;
	public static int TEXT_588;
	public static int TEXT_589;
	public static int TEXT_590;
	public static int TEXT_591;
	public static int TEXT_592;
	public static int TEXT_593;
	public static int TEXT_594;
	public static int TEXT_595;
	public static int TEXT_596;
	public static int TEXT_597;
	public static int TEXT_598;
	public static int TEXT_599;
	public static int TEXT_600;
	public static int TEXT_601;
	public static int TEXT_602;
	public static int TEXT_603;
	public static int TEXT_604;
	public static int TEXT_605;
	public static int TEXT_606;
	public static int TEXT_607;
	public static int TEXT_608;
	public static int TEXT_609;
	public static int MY_STATUS_TITLE;
	public static int TEXT_613;
	public static int TEXT_614;
	public static int TEXT_615;
	public static int TEXT_1001;
	public static int TEXT_1002;
	public static int TEXT_1003;
	public static int TEXT_1004;
	public static int ALL_CONTACTS;
	public static int TEXT_1006;
	public static int TEXT_1007;
	public static int TEXT_1008;
	public static int TEXT_1009;
	public static int TEXT_1010;
	public static int TEXT_1011;
	public static int TEXT_1012;
	public static int TEXT_1018;
	public static int EXIT;
	public static int MY_STATUS;
	public static int TEXT_1021;
	public static int TEXT_1022;
	public static int TOOLS;
	public static int TEXT_1024;
	public static int TEXT_1026;
	public static int TEXT_1027;
	public static int TEXT_1028;
	public static int TEXT_1029;
	public static int TEXT_1030;
	public static int TEXT_1032;
	public static int TEXT_1033;
	public static int TEXT_1034;
	public static int TEXT_1035;
	public static int TEXT_1036;
	public static int OPEN_CHATS;
	public static int TEXT_1040;
	public static int TEXT_1041;
	public static int TEXT_1042;
	public static int TEXT_1043;
	public static int TEXT_1044;
	public static int TEXT_1045;
	public static int TEXT_1046;
	public static int TEXT_1047;
	public static int TEXT_1049;
	public static int TEXT_1050;
	public static int TEXT_1056;
	public static int TEXT_1057;
	public static int TEXT_1058;
	public static int TEXT_1059;
	public static int TEXT_1060;
	public static int TEXT_1061;
	public static int ADD;
	public static int TEXT_1063;
	public static int TEXT_1064;
	public static int TEXT_1065;
	public static int TEXT_1066;
	public static int TEXT_1077;
	public static int TEXT_1079;
	public static int TEXT_1080;
	public static int TEXT_1081;
	public static int INVITE_FRIENDS;
	public static int TEXT_1084;
	public static int TEXT_1085;
	public static int TEXT_1086;
	public static int TEXT_1087;
	public static int TEXT_1088;
	public static int TEXT_1089;
	public static int TEXT_1090;
	public static int TEXT_1091;
	public static int TEXT_1092;
	public static int TEXT_1093;
	public static int TEXT_1094;
	public static int TEXT_1095;
	public static int TEXT_1096;
	public static int TEXT_1098;
	public static int TEXT_1099;
	public static int TEXT_1100;
	public static int TEXT_1101;
	public static int TEXT_1102;
	public static int TEXT_1103;
	public static int TEXT_1104;
	public static int TEXT_1105;
	public static int TEXT_1106;
	public static int ABOUT;
	public static int TEXT_1108;
	public static int TEXT_1109;
	public static int TEXT_1110;
	public static int TEXT_1111;
	public static int TEXT_1502;
	public static int TEXT_1503;
	public static int TEXT_1504;
	public static int TEXT_1506;
	public static int TEXT_1507;
	public static int TEXT_1512;
	public static int TEXT_1513;
	public static int TEXT_1514;
	public static int TEXT_1518;
	public static int TEXT_1519;
	public static int TEXT_1520;
	public static int TEXT_1521;
	public static int TEXT_1522;
	public static int TEXT_1523;
	public static int TEXT_1524;
	public static int TEXT_1525;
	public static int TEXT_1526;
	public static int TEXT_1527;
	public static int TEXT_1528;
	public static int TEXT_1529;
	public static int TEXT_1530;
	public static int TEXT_1531;
	public static int TEXT_1532;
	public static int TEXT_1533;
	public static int TEXT_1534;
	public static int TEXT_2001;
	public static int TEXT_2002;
	public static int TEXT_2004;
	public static int TEXT_2005;
	public static int TEXT_2006;
	public static int TEXT_2501;
	public static int TEXT_3001;
	public static int TEXT_3002;
	public static int TEXT_3003;
	public static int TEXT_3004;
	public static int TEXT_3005;
	public static int TEXT_3006;
	public static int TEXT_3007;
	public static int TEXT_3008;
	public static int TEXT_3009;
	public static int TEXT_3010;
	public static int TEXT_3011;
	public static int TEXT_3012;
	public static int TEXT_3014;
	public static int TEXT_3501;
	public static int TEXT_3502;
	public static int TEXT_3503;
	public static int TEXT_3504;
	public static int TEXT_3505;
	public static int TEXT_3506;
	public static int TEXT_3507;
	public static int TEXT_3508;
	public static int TEXT_3509;
	public static int TEXT_3510;
	public static int TEXT_3511;
	public static int TEXT_3512;
	public static int TEXT_3513;
	public static int TEXT_3515;
	public static int TEXT_3516;
	public static int TEXT_3517;
	public static int TEXT_3518;
	public static int TEXT_3519;
	public static int TEXT_3520;
	public static int TEXT_3521;
	public static int TEXT_3522;
	public static int TEXT_3523;
	public static int TEXT_3524;
	public static int TEXT_3525;
	public static int TEXT_3526;
	public static int TEXT_3527;
	public static int TEXT_3528;
	public static int TEXT_3529;
	public static int TEXT_3530;
	public static int TEXT_3531;
	public static int TEXT_3532;
	public static int TEXT_3533;
	public static int TEXT_3534;
	public static int TEXT_3535;
	public static int TEXT_3536;
	public static int TEXT_3537;
	public static int TEXT_3538;
	public static int TEXT_3539;
	public static int TEXT_3540;
	public static int TEXT_3541;
	public static int TEXT_3542;
	public static int TEXT_3543;
	public static int TEXT_3544;
	public static int TEXT_3545;
	public static int TEXT_3546;
	public static int TEXT_3547;
	public static int TEXT_3548;
	public static int MENU_ADD_CONTACT;
	public static int MENU_NEW_GROUP;
	public static int MENU_SEND_BUZZ;
	public static int MENU_SEND_GROUP_BUZZ;
	public static int MENU_EMAIL_ADDRESS;
	public static int MENU_CALL_VIA_OPERATOR;
	public static int MENU_SEND_FILE;
	public static int MENU_GROUP_CALL_VIA_OPERATOR;
	public static int TEXT_4011;
	public static int MENU_SEND_GROUP_MESSAGE;
	public static int MENU_CONTACT_CHAT;
	public static int MENU_GO_TO_CHAT;
	public static int MENU_GROUP_CHAT;
	public static int MENU_GO_TO_GROUP_CHAT;
	public static int MENU_EDIT_CONTACT;
	public static int MENU_REMOVE_CONTACT;
	public static int MENU_SEND_CONTACTS;
	public static int MENU_CALL_SETTINGS;
	public static int MENU_CONNECTION_AND_DISPLAY;
	public static int MENU_OTHER_NETWORKS;
	public static int MENU_CONTACT_LIST_IN;
	public static int MENU_HISTORY;
	public static int MENU_SENT_MESSAGES;
	public static int MENU_NOTIFICATIONS;
	public static int MENU_TEMPLATES;
	public static int MENU_BUZZ_SETTINGS;
	public static int CONFIRM_REMOVE_CONTACT;
	public static int CALL_NOT_STARTED;
	public static int TEXT_4035;
	public static int MENU_MANAGE;
	public static int MENU_EDIT_GROUP;
	public static int MENU_DELETE_GROUP;
	public static int MENU_RENAME_GROUP;
	public static int MENU_MOVE_GROUP;
	public static int MENU_SOUNDS;
	public static int MENU_CHAT_SOUNDS;
	public static int TEXT_4045;
	public static int TEXT_4046;
	public static int MENU_PICTURES;
	public static int MENU_MESSAGES;
	public static int MENU_CALLS;
	public static int MENU_HISTORY_BUZZES;
	public static int MENU_HISTORY_REQUESTS;
	public static int MENU_HISTORY_NOTIFICATIONS;
	public static int MENU_CLEAR_HISTORY;
	public static int MENU_HISTORY_MESSAGES;
	public static int MENU_PROFILE;
	public static int MENU_MY_ACCOUNT;
	public static int MENU_SETTINGS;
	public static int MENU_VIEW_PROFILE;
	public static int MENU_BACK_TO_CHAT;
	public static int TEXT_4066;
	public static int TEXT_4067;
	public static int TEXT_4068;
	public static int TEXT_4069;
	public static int TEXT_4070;
	public static int TEXT_4072;
	public static int MENU_FILES;
	public static int MENU_HIDE_GROUP;
	public static int MENU_SHOW_GROUP;
	public static int MENU_SET_STATUS;
	public static int MENU_STATUS_ONLINE;
	public static int MENU_STATUS_AWAY;
	public static int MENU_STATUS_BUSY;
	public static int TEXT_4085;
	public static int TEXT_4086;
	public static int TEXT_4087;
	public static int TEXT_4088;
	public static int TEXT_4089;
	public static int MENU_SEND_PICTURE;
	public static int MENU_VOICE_MESSAGES;
	public static int MENU_SEND_MESSAGE;
	public static int MENU_SEND_VOICE_MESSAGE;
	public static int MENU_CAMERA_PICTURE_SIZE;
	public static int MENU_CONTACT_REQUESTS;
	public static int MENU_CALL_DIAL_IN_NUMBER;
	public static int TEXT_4103;
	public static int TEXT_4104;
	public static int TEXT_4105;
	public static int TEXT_4106;
	public static int TEXT_4107;
	public static int TEXT_4108;
	public static int TEXT_4109;
	public static int MENU_SHOW_LOCATION;
	public static int MENU_ADD_OTHER_NETWORKS;
	public static int MENU_STATUS_MESSAGE;
	public static int MENU_MOOD;
	public static int MENU_STATUS_INVISIBLE;
	public static int MENU_CHOOSE_PICTURE;
	public static int MENU_TAKE_PHOTO;
	public static int MENU_REMOVE_PICTURE;
	public static int MENU_PROFILE_PICTURE;
	public static int MENU_GROUPS;
	public static int TEXT_4501;
	public static int TEXT_4502;
	public static int TEXT_5001;
	public static int TEXT_5002;
	public static int TEXT_5003;
	public static int TEXT_5005;
	public static int TEXT_5006;
	public static int TEXT_5007;
	public static int MENU_CONNECTION_TYPE;
	public static int MENU_TEXT_SIZE;
	public static int MENU_MENU_SIZE;
	public static int TEXT_5011;
	public static int TEXT_5012;
	public static int TEXT_5015;
	public static int TEXT_5016;
	public static int TEXT_5017;
	public static int TEXT_5018;
	public static int TEXT_5019;
	public static int TEXT_5020;
	public static int TEXT_5021;
	public static int TEXT_5022;
	public static int TEXT_5023;
	public static int TEXT_5024;
	public static int TEXT_5025;
	public static int TEXT_5026;
	public static int TEXT_5027;
	public static int TEXT_5028;
	public static int TEXT_5029;
	public static int TEXT_5030;
	public static int TEXT_5031;
	public static int TEXT_5032;
	public static int TEXT_5033;
	public static int TEXT_5034;
	public static int TEXT_5035;
	public static int TEXT_5036;
	public static int TEXT_5037;
	public static int TEXT_5038;
	public static int TEXT_5041;
	public static int TEXT_5042;
	public static int TEXT_5043;
	public static int TEXT_5044;
	public static int TEXT_5045;
	public static int TEXT_5046;
	public static int TEXT_5047;
	public static int TEXT_5053;
	public static int TEXT_5054;
	public static int TEXT_5055;
	public static int TEXT_5056;
	public static int TEXT_5057;
	public static int TEXT_5058;
	public static int TEXT_5059;
	public static int TEXT_5060;
	public static int TEXT_5061;
	public static int TEXT_5062;
	public static int TEXT_5063;
	public static int TEXT_5064;
	public static int TEXT_5067;
	public static int TEXT_5068;
	public static int TEXT_5069;
	public static int TEXT_5070;
	public static int TEXT_5071;
	public static int TEXT_5072;
	public static int TEXT_5073;
	public static int TEXT_5074;
	public static int TEXT_5075;
	public static int MENU_MOBILE_NUMBER;
	public static int TEXT_5080;
	public static int TEXT_5081;
	public static int TEXT_5082;
	public static int TEXT_5083;
	public static int TEXT_5084;
	public static int TEXT_5085;
	public static int TEXT_5086;
	public static int TEXT_5091;
	public static int TEXT_5092;
	public static int TEXT_5093;
	public static int TEXT_5094;
	public static int TEXT_5095;
	public static int TEXT_5096;
	public static int TEXT_5097;
	public static int TEXT_5098;
	public static int TEXT_5099;
	public static int TEXT_5100;
	public static int TEXT_5101;
	public static int TEXT_5501;
	public static int TEXT_5502;
	public static int TEXT_5503;
	public static int TEXT_5504;
	public static int TEXT_5505;
	public static int TEXT_5506;
	public static int TEXT_5507;
	public static int TEXT_5508;
	public static int TEXT_5509;
	public static int TEXT_5510;
	public static int TEXT_5511;
	public static int TEXT_5512;
	public static int TEXT_5513;
	public static int TEXT_5514;
	public static int TEXT_5515;
	public static int TEXT_5516;
	public static int TEXT_5517;
	public static int TEXT_5518;
	public static int TEXT_5519;
	public static int TEXT_5520;
	public static int TEXT_5522;
	public static int TEXT_5523;
	public static int TEXT_5524;
	public static int TEXT_5525;
	public static int TEXT_5526;
	public static int TEXT_5527;
	public static int TEXT_5528;
	public static int TEXT_5529;
	public static int TEXT_5530;
	public static int TEXT_5531;
	public static int TEXT_5532;
	public static int TEXT_5533;
	public static int TEXT_5534;
	public static int TEXT_5535;
	public static int TEXT_5536;
	public static int TEXT_5537;
	public static int TEXT_5538;
	public static int TEXT_5539;
	public static int TEXT_5541;
	public static int TEXT_5542;
	public static int TEXT_5544;
	public static int TEXT_5545;
	public static int TEXT_5546;
	public static int TEXT_5548;
	public static int TEXT_5549;
	public static int TEXT_5550;
	public static int TEXT_5551;
	public static int TEXT_5552;
	public static int TEXT_5553;
	public static int TEXT_5554;
	public static int TEXT_5556;
	public static int TEXT_5557;
	public static int TEXT_5558;
	public static int TEXT_5559;
	public static int TEXT_5562;
	public static int TEXT_5563;
	public static int TEXT_5564;
	public static int TEXT_5565;
	public static int TEXT_5566;
	public static int TEXT_5567;
	public static int TEXT_5568;
	public static int TEXT_5569;
	public static int TEXT_6001;
	public static int TEXT_6002;
	public static int TEXT_6003;
	public static int TEXT_6004;
	public static int CLOSING_APP;
	public static int TEXT_6007;
	public static int TEXT_6009;
	public static int TEXT_6010;
	public static int TEXT_6011;
	public static int TEXT_6012;
	public static int LOADING_BUZZ_SETTING;
	public static int LOADING_EMAIL_ADDRESS;
	public static int TEXT_6016;
	public static int TEXT_6017;
	public static int TEXT_6018;
	public static int TEXT_6019;
	public static int TEXT_6020;
	public static int TEXT_6021;
	public static int TEXT_6022;
	public static int TEXT_6023;
	public static int TEXT_6024;
	public static int TEXT_6025;
	public static int TEXT_6026;
	public static int TEXT_6027;
	public static int TEXT_6028;
	public static int TEXT_6029;
	public static int TEXT_6030;
	public static int TEXT_6033;
	public static int TEXT_6034;
	public static int TEXT_6035;
	public static int TEXT_6037;
	public static int TEXT_6038;
	public static int TEXT_6039;
	public static int TEXT_6040;
	public static int TEXT_6041;
	public static int TEXT_6042;
	public static int TEXT_6043;
	public static int LOADING_MOBILE_NUMBER;
	public static int PLEASE_WAIT;
	public static int TEXT_6047;
	public static int TEXT_6048;
	public static int TEXT_6049;
	public static int TEXT_6050;
	public static int TEXT_6051;
	public static int TEXT_6052;
	public static int TEXT_6053;
	public static int TEXT_6054;
	public static int TEXT_6055;
	public static int TEXT_6056;
	public static int NOTHING_TO_SHOW;
	public static int TEXT_6058;
	public static int TEXT_6059;
	public static int TEXT_6060;
	public static int TEXT_6061;
	public static int TEXT_6062;
	public static int TEXT_6063;
	public static int TEXT_6064;
	public static int CONFIRM_LOAD_PHONEBOOK;
	public static int TEXT_6068;
	public static int TEXT_6069;
	public static int LOADING_DIAL_IN_NUMBER;
	public static int TEXT_6071;
	public static int TEXT_6072;
	public static int TEXT_6073;
	public static int TEXT_6074;
	public static int TEXT_6076;
	public static int TEXT_6077;
	public static int TEXT_6078;
	public static int LOOKING_UP_LOCATION;
	public static int TEXT_6081;
	public static int TEXT_6501;
	public static int TEXT_6502;
	public static int TEXT_6503;
	public static int TEXT_6504;
	public static int TEXT_7001;
	public static int TEXT_7002;
	public static int TEXT_7003;
	public static int TEXT_7004;
	public static int TEXT_7005;
	public static int TEXT_7006;
	public static int TEXT_7007;
	public static int TEXT_7008;
	public static int TEXT_7009;
	public static int TEXT_7010;
	public static int TEXT_7011;
	public static int TEXT_7501;
	public static int TEXT_7502;
	public static int TEXT_7503;
	public static int TEXT_7504;
	public static int TEXT_8001;
	public static int TEXT_8002;
	public static int TEXT_8003;
	public static int TEXT_7505;
	public static int TEXT_8501;
	public static int TEXT_8502;
	public static int TEXT_8503;
	public static int TEXT_8504;
	public static int TEXT_8505;
	public static int TEXT_8506;
	public static int TEXT_8507;
	public static int TEXT_8508;
	public static int TEXT_8509;
	public static int TEXT_8510;
	public static int TEXT_8511;
	public static int TEXT_9001;
	public static int TEXT_9002;
	public static int TEXT_9003;
	public static int TEXT_9004;
	public static int TEXT_9005;
	public static int TEXT_9006;
	public static int TEXT_9007;
	public static int GENERAL_ERROR;
	public static int TEXT_9502;
	public static int TEXT_9503;
	public static int TEXT_9504;
	public static int TEXT_9505;
	public static int TEXT_9507;
	public static int TEXT_9508;
	public static int CONTACT_UPDATE_FAILED;
	public static int TEXT_9510;
	public static int TEXT_10001;
	public static int TEXT_10002;
	public static int CONFIRM_DELETE_GROUP;
	public static int DEFAULT_GROUP_NAME;
	public static int GROUP_NAME_RESERVED;
	public static int GROUP_NAME_TAKEN;
	public static int TEXT_10007;
	public static int TEXT_10008;
	public static int MAIN_MENU_TITLE;
	public static int GROUP_FILES;
	public static int TEXT_10501;
	public static int TEXT_10505;
	public static int TEXT_10506;
	public static int TEXT_10508;
	public static int TEXT_10509;
	public static int TEXT_11001;
	public static int TEXT_11002;
	public static int TEXT_11003;
	public static int TEXT_11004;
	public static int TEXT_11005;
	public static int TEXT_11006;
	public static int TEXT_11008;
	public static int TEXT_11009;
	public static int TEXT_11010;
	public static int TEXT_11011;
	public static int TEXT_11013;
	public static int TEXT_11014;
	public static int TEXT_11015;
	public static int TEXT_11017;
	public static int TEXT_11018;
	public static int TEXT_11019;
	public static int TEXT_11020;
	public static int TEXT_11021;
	public static int TEXT_11504;
	public static int TEXT_11505;
	public static int TEXT_11507;
	public static int TEXT_11508;
	public static int TEXT_11509;
	public static int TEXT_11510;
	public static int TEXT_11511;
	public static int TEXT_11512;
	public static int TEXT_12002;
	public static int TEXT_12003;
	public static int TEXT_12004;
	public static int TEXT_12005;
	public static int TEXT_12006;
	public static int TEXT_12007;
	public static int TEXT_12008;
	public static int TEXT_12009;
	public static int TEXT_12010;
	public static int TEXT_12011;
	public static int TEXT_12012;
	public static int TEXT_12013;
	public static int TEXT_12014;
	public static int TEXT_12015;
	public static int TEXT_12016;
	public static int TEXT_12017;
	public static int TEXT_12018;
	public static int TEXT_12019;
	public static int TEXT_12020;
	public static int PHONEBOOK_ACCESS_DENIED;
	public static int TEXT_12022;
	public static int TEXT_12501;
	public static int TEXT_12502;
	public static int TEXT_12503;
	public static int TEXT_12504;
	public static int TEXT_12505;
	public static int TEXT_12506;
	public static int TEXT_12507;
	public static int TEXT_12508;
	public static int TEXT_12509;
	public static int TEXT_12510;
	public static int TEXT_12512;
	public static int TEXT_12513;
	public static int TEXT_12514;
	public static int TEXT_12515;
	public static int TEXT_12516;
	public static int TEXT_12517;
	public static int TEXT_12518;
	public static int TEXT_12519;
	public static int TEXT_12520;
	public static int TEXT_12521;
	public static int TEXT_12522;
	public static int TEXT_12523;
	public static int TEXT_12524;
	public static int TEXT_12525;
	public static int TEXT_12526;
	public static int TEXT_12527;
	public static int TEXT_12528;
	public static int TEXT_12529;
	public static int TEXT_12530;
	public static int TEXT_12531;
	public static int TEXT_12532;
	public static int TEXT_12533;
	public static int TEXT_12534;
	public static int TEXT_13002;
	public static int TEXT_13004;
	public static int TEXT_13005;
	public static int TEXT_13006;
	public static int TEXT_13007;
	public static int TEXT_13008;
	public static int TEXT_13009;
	public static int TEXT_13010;
	public static int TEXT_13011;
	public static int TEXT_13012;
	public static int TEXT_13013;
	public static int TEXT_13014;
	public static int TEXT_13015;
	public static int TEXT_13501;
	public static int TEXT_13502;
	public static int TEXT_13503;
	public static int TEXT_13504;
	public static int TEXT_13505;
	public static int TEXT_14001;
	public static int TEXT_14002;
	public static int TEXT_14003;
	public static int TEXT_14004;
	public static int TEXT_14005;
	public static int TEXT_14006;
	public static int TEXT_14501;
	public static int TEXT_15001;
	public static int TEXT_15002;
	public static int TEXT_15003;
	public static int TEXT_15004;
	public static int TEXT_15005;
	public static int TEXT_15006;
	public static int TEXT_15007;
	public static int TEXT_15008;
	public static int TEXT_15009;
	public static int TEXT_15010;
	public static int TEXT_15011;
	public static int TEXT_15012;
	public static int FIRST_EMOTICON_CODE;
	public static int TEXT_15502;
	public static int TEXT_15503;
	public static int TEXT_15504;
	public static int TEXT_15505;
	public static int TEXT_15506;
	public static int TEXT_15507;
	public static int TEXT_15508;
	public static int TEXT_15509;
	public static int TEXT_15510;
	public static int TEXT_15511;

	/**
	 * Created by buildItems and null before that. getScrollOffset, getContentHeight, setAvatar,
	 * showDefault, updateContact, updateOwnStatus, setActive, resetContacts and setSelection(int)
	 * check it, while the other users assume it exists.
	 */
	private RosterList rosterList;
	/**
	 * Set by case 16 from the current selection and cleared by clearSelection. The edit, remove
	 * and send-contacts commands and the remove confirmation in onDialogOk all act on it.
	 */
	private RosterContact selectedContact;
	/**
	 * Assigned from app.getGroups() in buildItems, showDefault and resetContacts, so it refers to
	 * the app's own Vector and not to a copy, and changes made through it change the app's group
	 * list.
	 */
	private Vector shownGroups;
	/**
	 * Mirrored to the dialer by setSelection; either a RosterContact or a ContactGroup.
	 */
	private Object selection;
	/**
	 * Set by case 17 and used by the group submenu, the rename in accept and the delete in
	 * onDialogOk.
	 */
	private ContactGroup currentGroup;

	static {
		// Gives the ids declared without an initializer their numbers. Each statement is a plain
		// store, so their order does not matter, but every id left out here keeps the value 0.
		TEXT_526 = 526;
		TEXT_527 = 527;
		TEXT_528 = 528;
		ALERT_SOUNDS = 529;
		SOUNDS_TITLE = 530;
		TEXT_531 = 531;
		TEXT_532 = 532;
		TEXT_533 = 533;
		TEXT_534 = 534;
		TEXT_535 = 535;
		TEXT_536 = 536;
		TEXT_537 = 537;
		TEXT_538 = 538;
		TEXT_539 = 539;
		TEXT_540 = 540;
		TEXT_541 = 541;
		TEXT_542 = 542;
		TEXT_543 = 543;
		TEXT_544 = 544;
		TEXT_545 = 545;
		TEXT_546 = 546;
		TEXT_547 = 547;
		NEW_GROUP_NAME_TITLE = 549;
		TEXT_550 = 550;
		GROUP_NAME_TITLE = 551;
		TEXT_553 = 553;
		TEXT_554 = 554;
		TEXT_556 = 556;
		TEXT_557 = 557;
		TEXT_558 = 558;
		TEXT_559 = 559;
		TEXT_560 = 560;
		TEXT_561 = 561;
		TEXT_565 = 565;
		TEXT_567 = 567;
		TEXT_570 = 570;
		TEXT_571 = 571;
		TEXT_572 = 572;
		TEXT_573 = 573;
		TEXT_574 = 574;
		TEXT_575 = 575;
		TEXT_576 = 576;
		TEXT_578 = 578;
		TEXT_579 = 579;
		SETTINGS_TITLE = 580;
		TEXT_581 = 581;
		TEXT_582 = 582;
		TEXT_584 = 584;
		TEXT_585 = 585;
		TEXT_586 = 586;
		TEXT_587 = 587;
		TEXT_588 = 588;
		TEXT_589 = 589;
		TEXT_590 = 590;
		TEXT_591 = 591;
		TEXT_592 = 592;
		TEXT_593 = 593;
		TEXT_594 = 594;
		TEXT_595 = 595;
		TEXT_596 = 596;
		TEXT_597 = 597;
		TEXT_598 = 598;
		TEXT_599 = 599;
		TEXT_600 = 600;
		TEXT_601 = 601;
		TEXT_602 = 602;
		TEXT_603 = 603;
		TEXT_604 = 604;
		TEXT_605 = 605;
		TEXT_606 = 606;
		TEXT_607 = 607;
		TEXT_608 = 608;
		TEXT_609 = 609;
		MY_STATUS_TITLE = 611;
		TEXT_613 = 613;
		TEXT_614 = 614;
		TEXT_615 = 615;
		TEXT_1001 = 1001;
		TEXT_1002 = 1002;
		TEXT_1003 = 1003;
		TEXT_1004 = 1004;
		ALL_CONTACTS = 1005;
		TEXT_1006 = 1006;
		TEXT_1007 = 1007;
		TEXT_1008 = 1008;
		TEXT_1009 = 1009;
		TEXT_1010 = 1010;
		TEXT_1011 = 1011;
		TEXT_1012 = 1012;
		TEXT_1018 = 1018;
		EXIT = 1019;
		MY_STATUS = 1020;
		TEXT_1021 = 1021;
		TEXT_1022 = 1022;
		TOOLS = 1023;
		TEXT_1024 = 1024;
		TEXT_1026 = 1026;
		TEXT_1027 = 1027;
		TEXT_1028 = 1028;
		TEXT_1029 = 1029;
		TEXT_1030 = 1030;
		TEXT_1032 = 1032;
		TEXT_1033 = 1033;
		TEXT_1034 = 1034;
		TEXT_1035 = 1035;
		TEXT_1036 = 1036;
		OPEN_CHATS = 1038;
		TEXT_1040 = 1040;
		TEXT_1041 = 1041;
		TEXT_1042 = 1042;
		TEXT_1043 = 1043;
		TEXT_1044 = 1044;
		TEXT_1045 = 1045;
		TEXT_1046 = 1046;
		TEXT_1047 = 1047;
		TEXT_1049 = 1049;
		TEXT_1050 = 1050;
		TEXT_1056 = 1056;
		TEXT_1057 = 1057;
		TEXT_1058 = 1058;
		TEXT_1059 = 1059;
		TEXT_1060 = 1060;
		TEXT_1061 = 1061;
		ADD = 1062;
		TEXT_1063 = 1063;
		TEXT_1064 = 1064;
		TEXT_1065 = 1065;
		TEXT_1066 = 1066;
		TEXT_1077 = 1077;
		TEXT_1079 = 1079;
		TEXT_1080 = 1080;
		TEXT_1081 = 1081;
		INVITE_FRIENDS = 1082;
		TEXT_1084 = 1084;
		TEXT_1085 = 1085;
		TEXT_1086 = 1086;
		TEXT_1087 = 1087;
		TEXT_1088 = 1088;
		TEXT_1089 = 1089;
		TEXT_1090 = 1090;
		TEXT_1091 = 1091;
		TEXT_1092 = 1092;
		TEXT_1093 = 1093;
		TEXT_1094 = 1094;
		TEXT_1095 = 1095;
		TEXT_1096 = 1096;
		TEXT_1098 = 1098;
		TEXT_1099 = 1099;
		TEXT_1100 = 1100;
		TEXT_1101 = 1101;
		TEXT_1102 = 1102;
		TEXT_1103 = 1103;
		TEXT_1104 = 1104;
		TEXT_1105 = 1105;
		TEXT_1106 = 1106;
		ABOUT = 1107;
		TEXT_1108 = 1108;
		TEXT_1109 = 1109;
		TEXT_1110 = 1110;
		TEXT_1111 = 1111;
		TEXT_1502 = 1502;
		TEXT_1503 = 1503;
		TEXT_1504 = 1504;
		TEXT_1506 = 1506;
		TEXT_1507 = 1507;
		TEXT_1512 = 1512;
		TEXT_1513 = 1513;
		TEXT_1514 = 1514;
		TEXT_1518 = 1518;
		TEXT_1519 = 1519;
		TEXT_1520 = 1520;
		TEXT_1521 = 1521;
		TEXT_1522 = 1522;
		TEXT_1523 = 1523;
		TEXT_1524 = 1524;
		TEXT_1525 = 1525;
		TEXT_1526 = 1526;
		TEXT_1527 = 1527;
		TEXT_1528 = 1528;
		TEXT_1529 = 1529;
		TEXT_1530 = 1530;
		TEXT_1531 = 1531;
		TEXT_1532 = 1532;
		TEXT_1533 = 1533;
		TEXT_1534 = 1534;
		TEXT_2001 = 2001;
		TEXT_2002 = 2002;
		TEXT_2004 = 2004;
		TEXT_2005 = 2005;
		TEXT_2006 = 2006;
		TEXT_2501 = 2501;
		TEXT_3001 = 3001;
		TEXT_3002 = 3002;
		TEXT_3003 = 3003;
		TEXT_3004 = 3004;
		TEXT_3005 = 3005;
		TEXT_3006 = 3006;
		TEXT_3007 = 3007;
		TEXT_3008 = 3008;
		TEXT_3009 = 3009;
		TEXT_3010 = 3010;
		TEXT_3011 = 3011;
		TEXT_3012 = 3012;
		TEXT_3014 = 3014;
		TEXT_3501 = 3501;
		TEXT_3502 = 3502;
		TEXT_3503 = 3503;
		TEXT_3504 = 3504;
		TEXT_3505 = 3505;
		TEXT_3506 = 3506;
		TEXT_3507 = 3507;
		TEXT_3508 = 3508;
		TEXT_3509 = 3509;
		TEXT_3510 = 3510;
		TEXT_3511 = 3511;
		TEXT_3512 = 3512;
		TEXT_3513 = 3513;
		TEXT_3515 = 3515;
		TEXT_3516 = 3516;
		TEXT_3517 = 3517;
		TEXT_3518 = 3518;
		TEXT_3519 = 3519;
		TEXT_3520 = 3520;
		TEXT_3521 = 3521;
		TEXT_3522 = 3522;
		TEXT_3523 = 3523;
		TEXT_3524 = 3524;
		TEXT_3525 = 3525;
		TEXT_3526 = 3526;
		TEXT_3527 = 3527;
		TEXT_3528 = 3528;
		TEXT_3529 = 3529;
		TEXT_3530 = 3530;
		TEXT_3531 = 3531;
		TEXT_3532 = 3532;
		TEXT_3533 = 3533;
		TEXT_3534 = 3534;
		TEXT_3535 = 3535;
		TEXT_3536 = 3536;
		TEXT_3537 = 3537;
		TEXT_3538 = 3538;
		TEXT_3539 = 3539;
		TEXT_3540 = 3540;
		TEXT_3541 = 3541;
		TEXT_3542 = 3542;
		TEXT_3543 = 3543;
		TEXT_3544 = 3544;
		TEXT_3545 = 3545;
		TEXT_3546 = 3546;
		TEXT_3547 = 3547;
		TEXT_3548 = 3548;
		MENU_ADD_CONTACT = 4001;
		MENU_NEW_GROUP = 4003;
		MENU_SEND_BUZZ = 4004;
		MENU_SEND_GROUP_BUZZ = 4005;
		MENU_EMAIL_ADDRESS = 4006;
		MENU_CALL_VIA_OPERATOR = 4007;
		MENU_SEND_FILE = 4008;
		MENU_GROUP_CALL_VIA_OPERATOR = 4010;
		TEXT_4011 = 4011;
		MENU_SEND_GROUP_MESSAGE = 4012;
		MENU_CONTACT_CHAT = 4014;
		MENU_GO_TO_CHAT = 4015;
		MENU_GROUP_CHAT = 4016;
		MENU_GO_TO_GROUP_CHAT = 4017;
		MENU_EDIT_CONTACT = 4019;
		MENU_REMOVE_CONTACT = 4020;
		MENU_SEND_CONTACTS = 4021;
		MENU_CALL_SETTINGS = 4022;
		MENU_CONNECTION_AND_DISPLAY = 4024;
		MENU_OTHER_NETWORKS = 4025;
		MENU_CONTACT_LIST_IN = 4026;
		MENU_HISTORY = 4027;
		MENU_SENT_MESSAGES = 4028;
		MENU_NOTIFICATIONS = 4029;
		MENU_TEMPLATES = 4030;
		MENU_BUZZ_SETTINGS = 4031;
		CONFIRM_REMOVE_CONTACT = 4032;
		CALL_NOT_STARTED = 4034;
		TEXT_4035 = 4035;
		MENU_MANAGE = 4036;
		MENU_EDIT_GROUP = 4037;
		MENU_DELETE_GROUP = 4038;
		MENU_RENAME_GROUP = 4039;
		MENU_MOVE_GROUP = 4040;
		MENU_SOUNDS = 4041;
		MENU_CHAT_SOUNDS = 4042;
		TEXT_4045 = 4045;
		TEXT_4046 = 4046;
		MENU_PICTURES = 4047;
		MENU_MESSAGES = 4048;
		MENU_CALLS = 4049;
		MENU_HISTORY_BUZZES = 4052;
		MENU_HISTORY_REQUESTS = 4053;
		MENU_HISTORY_NOTIFICATIONS = 4054;
		MENU_CLEAR_HISTORY = 4055;
		MENU_HISTORY_MESSAGES = 4056;
		MENU_PROFILE = 4058;
		MENU_MY_ACCOUNT = 4061;
		MENU_SETTINGS = 4062;
		MENU_VIEW_PROFILE = 4063;
		MENU_BACK_TO_CHAT = 4064;
		TEXT_4066 = 4066;
		TEXT_4067 = 4067;
		TEXT_4068 = 4068;
		TEXT_4069 = 4069;
		TEXT_4070 = 4070;
		TEXT_4072 = 4072;
		MENU_FILES = 4074;
		MENU_HIDE_GROUP = 4077;
		MENU_SHOW_GROUP = 4078;
		MENU_SET_STATUS = 4079;
		MENU_STATUS_ONLINE = 4080;
		MENU_STATUS_AWAY = 4081;
		MENU_STATUS_BUSY = 4082;
		TEXT_4085 = 4085;
		TEXT_4086 = 4086;
		TEXT_4087 = 4087;
		TEXT_4088 = 4088;
		TEXT_4089 = 4089;
		MENU_SEND_PICTURE = 4090;
		MENU_VOICE_MESSAGES = 4092;
		MENU_SEND_MESSAGE = 4094;
		MENU_SEND_VOICE_MESSAGE = 4095;
		MENU_CAMERA_PICTURE_SIZE = 4097;
		MENU_CONTACT_REQUESTS = 4098;
		MENU_CALL_DIAL_IN_NUMBER = 4099;
		TEXT_4103 = 4103;
		TEXT_4104 = 4104;
		TEXT_4105 = 4105;
		TEXT_4106 = 4106;
		TEXT_4107 = 4107;
		TEXT_4108 = 4108;
		TEXT_4109 = 4109;
		MENU_SHOW_LOCATION = 4110;
		MENU_ADD_OTHER_NETWORKS = 4112;
		MENU_STATUS_MESSAGE = 4113;
		MENU_MOOD = 4114;
		MENU_STATUS_INVISIBLE = 4115;
		MENU_CHOOSE_PICTURE = 4116;
		MENU_TAKE_PHOTO = 4117;
		MENU_REMOVE_PICTURE = 4118;
		MENU_PROFILE_PICTURE = 4119;
		MENU_GROUPS = 4120;
		TEXT_4501 = 4501;
		TEXT_4502 = 4502;
		TEXT_5001 = 5001;
		TEXT_5002 = 5002;
		TEXT_5003 = 5003;
		TEXT_5005 = 5005;
		TEXT_5006 = 5006;
		TEXT_5007 = 5007;
		MENU_CONNECTION_TYPE = 5008;
		MENU_TEXT_SIZE = 5009;
		MENU_MENU_SIZE = 5010;
		TEXT_5011 = 5011;
		TEXT_5012 = 5012;
		TEXT_5015 = 5015;
		TEXT_5016 = 5016;
		TEXT_5017 = 5017;
		TEXT_5018 = 5018;
		TEXT_5019 = 5019;
		TEXT_5020 = 5020;
		TEXT_5021 = 5021;
		TEXT_5022 = 5022;
		TEXT_5023 = 5023;
		TEXT_5024 = 5024;
		TEXT_5025 = 5025;
		TEXT_5026 = 5026;
		TEXT_5027 = 5027;
		TEXT_5028 = 5028;
		TEXT_5029 = 5029;
		TEXT_5030 = 5030;
		TEXT_5031 = 5031;
		TEXT_5032 = 5032;
		TEXT_5033 = 5033;
		TEXT_5034 = 5034;
		TEXT_5035 = 5035;
		TEXT_5036 = 5036;
		TEXT_5037 = 5037;
		TEXT_5038 = 5038;
		TEXT_5041 = 5041;
		TEXT_5042 = 5042;
		TEXT_5043 = 5043;
		TEXT_5044 = 5044;
		TEXT_5045 = 5045;
		TEXT_5046 = 5046;
		TEXT_5047 = 5047;
		TEXT_5053 = 5053;
		TEXT_5054 = 5054;
		TEXT_5055 = 5055;
		TEXT_5056 = 5056;
		TEXT_5057 = 5057;
		TEXT_5058 = 5058;
		TEXT_5059 = 5059;
		TEXT_5060 = 5060;
		TEXT_5061 = 5061;
		TEXT_5062 = 5062;
		TEXT_5063 = 5063;
		TEXT_5064 = 5064;
		TEXT_5067 = 5067;
		TEXT_5068 = 5068;
		TEXT_5069 = 5069;
		TEXT_5070 = 5070;
		TEXT_5071 = 5071;
		TEXT_5072 = 5072;
		TEXT_5073 = 5073;
		TEXT_5074 = 5074;
		TEXT_5075 = 5075;
		MENU_MOBILE_NUMBER = 5079;
		TEXT_5080 = 5080;
		TEXT_5081 = 5081;
		TEXT_5082 = 5082;
		TEXT_5083 = 5083;
		TEXT_5084 = 5084;
		TEXT_5085 = 5085;
		TEXT_5086 = 5086;
		TEXT_5091 = 5091;
		TEXT_5092 = 5092;
		TEXT_5093 = 5093;
		TEXT_5094 = 5094;
		TEXT_5095 = 5095;
		TEXT_5096 = 5096;
		TEXT_5097 = 5097;
		TEXT_5098 = 5098;
		TEXT_5099 = 5099;
		TEXT_5100 = 5100;
		TEXT_5101 = 5101;
		TEXT_5501 = 5501;
		TEXT_5502 = 5502;
		TEXT_5503 = 5503;
		TEXT_5504 = 5504;
		TEXT_5505 = 5505;
		TEXT_5506 = 5506;
		TEXT_5507 = 5507;
		TEXT_5508 = 5508;
		TEXT_5509 = 5509;
		TEXT_5510 = 5510;
		TEXT_5511 = 5511;
		TEXT_5512 = 5512;
		TEXT_5513 = 5513;
		TEXT_5514 = 5514;
		TEXT_5515 = 5515;
		TEXT_5516 = 5516;
		TEXT_5517 = 5517;
		TEXT_5518 = 5518;
		TEXT_5519 = 5519;
		TEXT_5520 = 5520;
		TEXT_5522 = 5522;
		TEXT_5523 = 5523;
		TEXT_5524 = 5524;
		TEXT_5525 = 5525;
		TEXT_5526 = 5526;
		TEXT_5527 = 5527;
		TEXT_5528 = 5528;
		TEXT_5529 = 5529;
		TEXT_5530 = 5530;
		TEXT_5531 = 5531;
		TEXT_5532 = 5532;
		TEXT_5533 = 5533;
		TEXT_5534 = 5534;
		TEXT_5535 = 5535;
		TEXT_5536 = 5536;
		TEXT_5537 = 5537;
		TEXT_5538 = 5538;
		TEXT_5539 = 5539;
		TEXT_5541 = 5541;
		TEXT_5542 = 5542;
		TEXT_5544 = 5544;
		TEXT_5545 = 5545;
		TEXT_5546 = 5546;
		TEXT_5548 = 5548;
		TEXT_5549 = 5549;
		TEXT_5550 = 5550;
		TEXT_5551 = 5551;
		TEXT_5552 = 5552;
		TEXT_5553 = 5553;
		TEXT_5554 = 5554;
		TEXT_5556 = 5556;
		TEXT_5557 = 5557;
		TEXT_5558 = 5558;
		TEXT_5559 = 5559;
		TEXT_5562 = 5562;
		TEXT_5563 = 5563;
		TEXT_5564 = 5564;
		TEXT_5565 = 5565;
		TEXT_5566 = 5566;
		TEXT_5567 = 5567;
		TEXT_5568 = 5568;
		TEXT_5569 = 5569;
		TEXT_6001 = 6001;
		TEXT_6002 = 6002;
		TEXT_6003 = 6003;
		TEXT_6004 = 6004;
		CLOSING_APP = 6006;
		TEXT_6007 = 6007;
		TEXT_6009 = 6009;
		TEXT_6010 = 6010;
		TEXT_6011 = 6011;
		TEXT_6012 = 6012;
		LOADING_BUZZ_SETTING = 6014;
		LOADING_EMAIL_ADDRESS = 6015;
		TEXT_6016 = 6016;
		TEXT_6017 = 6017;
		TEXT_6018 = 6018;
		TEXT_6019 = 6019;
		TEXT_6020 = 6020;
		TEXT_6021 = 6021;
		TEXT_6022 = 6022;
		TEXT_6023 = 6023;
		TEXT_6024 = 6024;
		TEXT_6025 = 6025;
		TEXT_6026 = 6026;
		TEXT_6027 = 6027;
		TEXT_6028 = 6028;
		TEXT_6029 = 6029;
		TEXT_6030 = 6030;
		TEXT_6033 = 6033;
		TEXT_6034 = 6034;
		TEXT_6035 = 6035;
		TEXT_6037 = 6037;
		TEXT_6038 = 6038;
		TEXT_6039 = 6039;
		TEXT_6040 = 6040;
		TEXT_6041 = 6041;
		TEXT_6042 = 6042;
		TEXT_6043 = 6043;
		LOADING_MOBILE_NUMBER = 6044;
		PLEASE_WAIT = 6046;
		TEXT_6047 = 6047;
		TEXT_6048 = 6048;
		TEXT_6049 = 6049;
		TEXT_6050 = 6050;
		TEXT_6051 = 6051;
		TEXT_6052 = 6052;
		TEXT_6053 = 6053;
		TEXT_6054 = 6054;
		TEXT_6055 = 6055;
		TEXT_6056 = 6056;
		NOTHING_TO_SHOW = 6057;
		TEXT_6058 = 6058;
		TEXT_6059 = 6059;
		TEXT_6060 = 6060;
		TEXT_6061 = 6061;
		TEXT_6062 = 6062;
		TEXT_6063 = 6063;
		TEXT_6064 = 6064;
		CONFIRM_LOAD_PHONEBOOK = 6065;
		TEXT_6068 = 6068;
		TEXT_6069 = 6069;
		LOADING_DIAL_IN_NUMBER = 6070;
		TEXT_6071 = 6071;
		TEXT_6072 = 6072;
		TEXT_6073 = 6073;
		TEXT_6074 = 6074;
		TEXT_6076 = 6076;
		TEXT_6077 = 6077;
		TEXT_6078 = 6078;
		LOOKING_UP_LOCATION = 6079;
		TEXT_6081 = 6081;
		TEXT_6501 = 6501;
		TEXT_6502 = 6502;
		TEXT_6503 = 6503;
		TEXT_6504 = 6504;
		TEXT_7001 = 7001;
		TEXT_7002 = 7002;
		TEXT_7003 = 7003;
		TEXT_7004 = 7004;
		TEXT_7005 = 7005;
		TEXT_7006 = 7006;
		TEXT_7007 = 7007;
		TEXT_7008 = 7008;
		TEXT_7009 = 7009;
		TEXT_7010 = 7010;
		TEXT_7011 = 7011;
		TEXT_7501 = 7501;
		TEXT_7502 = 7502;
		TEXT_7503 = 7503;
		TEXT_7504 = 7504;
		TEXT_8001 = 8001;
		TEXT_8002 = 8002;
		TEXT_8003 = 8003;
		TEXT_7505 = 7505;
		TEXT_8501 = 8501;
		TEXT_8502 = 8502;
		TEXT_8503 = 8503;
		TEXT_8504 = 8504;
		TEXT_8505 = 8505;
		TEXT_8506 = 8506;
		TEXT_8507 = 8507;
		TEXT_8508 = 8508;
		TEXT_8509 = 8509;
		TEXT_8510 = 8510;
		TEXT_8511 = 8511;
		TEXT_9001 = 9001;
		TEXT_9002 = 9002;
		TEXT_9003 = 9003;
		TEXT_9004 = 9004;
		TEXT_9005 = 9005;
		TEXT_9006 = 9006;
		TEXT_9007 = 9007;
		GENERAL_ERROR = 9501;
		TEXT_9502 = 9502;
		TEXT_9503 = 9503;
		TEXT_9504 = 9504;
		TEXT_9505 = 9505;
		TEXT_9507 = 9507;
		TEXT_9508 = 9508;
		CONTACT_UPDATE_FAILED = 9509;
		TEXT_9510 = 9510;
		TEXT_10001 = 10001;
		TEXT_10002 = 10002;
		CONFIRM_DELETE_GROUP = 10003;
		DEFAULT_GROUP_NAME = 10004;
		GROUP_NAME_RESERVED = 10005;
		GROUP_NAME_TAKEN = 10006;
		TEXT_10007 = 10007;
		TEXT_10008 = 10008;
		MAIN_MENU_TITLE = 10009;
		GROUP_FILES = 10010;
		TEXT_10501 = 10501;
		TEXT_10505 = 10505;
		TEXT_10506 = 10506;
		TEXT_10508 = 10508;
		TEXT_10509 = 10509;
		TEXT_11001 = 11001;
		TEXT_11002 = 11002;
		TEXT_11003 = 11003;
		TEXT_11004 = 11004;
		TEXT_11005 = 11005;
		TEXT_11006 = 11006;
		TEXT_11008 = 11008;
		TEXT_11009 = 11009;
		TEXT_11010 = 11010;
		TEXT_11011 = 11011;
		TEXT_11013 = 11013;
		TEXT_11014 = 11014;
		TEXT_11015 = 11015;
		TEXT_11017 = 11017;
		TEXT_11018 = 11018;
		TEXT_11019 = 11019;
		TEXT_11020 = 11020;
		TEXT_11021 = 11021;
		TEXT_11504 = 11504;
		TEXT_11505 = 11505;
		TEXT_11507 = 11507;
		TEXT_11508 = 11508;
		TEXT_11509 = 11509;
		TEXT_11510 = 11510;
		TEXT_11511 = 11511;
		TEXT_11512 = 11512;
		TEXT_12002 = 12002;
		TEXT_12003 = 12003;
		TEXT_12004 = 12004;
		TEXT_12005 = 12005;
		TEXT_12006 = 12006;
		TEXT_12007 = 12007;
		TEXT_12008 = 12008;
		TEXT_12009 = 12009;
		TEXT_12010 = 12010;
		TEXT_12011 = 12011;
		TEXT_12012 = 12012;
		TEXT_12013 = 12013;
		TEXT_12014 = 12014;
		TEXT_12015 = 12015;
		TEXT_12016 = 12016;
		TEXT_12017 = 12017;
		TEXT_12018 = 12018;
		TEXT_12019 = 12019;
		TEXT_12020 = 12020;
		PHONEBOOK_ACCESS_DENIED = 12021;
		TEXT_12022 = 12022;
		TEXT_12501 = 12501;
		TEXT_12502 = 12502;
		TEXT_12503 = 12503;
		TEXT_12504 = 12504;
		TEXT_12505 = 12505;
		TEXT_12506 = 12506;
		TEXT_12507 = 12507;
		TEXT_12508 = 12508;
		TEXT_12509 = 12509;
		TEXT_12510 = 12510;
		TEXT_12512 = 12512;
		TEXT_12513 = 12513;
		TEXT_12514 = 12514;
		TEXT_12515 = 12515;
		TEXT_12516 = 12516;
		TEXT_12517 = 12517;
		TEXT_12518 = 12518;
		TEXT_12519 = 12519;
		TEXT_12520 = 12520;
		TEXT_12521 = 12521;
		TEXT_12522 = 12522;
		TEXT_12523 = 12523;
		TEXT_12524 = 12524;
		TEXT_12525 = 12525;
		TEXT_12526 = 12526;
		TEXT_12527 = 12527;
		TEXT_12528 = 12528;
		TEXT_12529 = 12529;
		TEXT_12530 = 12530;
		TEXT_12531 = 12531;
		TEXT_12532 = 12532;
		TEXT_12533 = 12533;
		TEXT_12534 = 12534;
		TEXT_13002 = 13002;
		TEXT_13004 = 13004;
		TEXT_13005 = 13005;
		TEXT_13006 = 13006;
		TEXT_13007 = 13007;
		TEXT_13008 = 13008;
		TEXT_13009 = 13009;
		TEXT_13010 = 13010;
		TEXT_13011 = 13011;
		TEXT_13012 = 13012;
		TEXT_13013 = 13013;
		TEXT_13014 = 13014;
		TEXT_13015 = 13015;
		TEXT_13501 = 13501;
		TEXT_13502 = 13502;
		TEXT_13503 = 13503;
		TEXT_13504 = 13504;
		TEXT_13505 = 13505;
		TEXT_14001 = 14001;
		TEXT_14002 = 14002;
		TEXT_14003 = 14003;
		TEXT_14004 = 14004;
		TEXT_14005 = 14005;
		TEXT_14006 = 14006;
		TEXT_14501 = 14501;
		TEXT_15001 = 15001;
		TEXT_15002 = 15002;
		TEXT_15003 = 15003;
		TEXT_15004 = 15004;
		TEXT_15005 = 15005;
		TEXT_15006 = 15006;
		TEXT_15007 = 15007;
		TEXT_15008 = 15008;
		TEXT_15009 = 15009;
		TEXT_15010 = 15010;
		TEXT_15011 = 15011;
		TEXT_15012 = 15012;
		FIRST_EMOTICON_CODE = 15501;
		TEXT_15502 = 15502;
		TEXT_15503 = 15503;
		TEXT_15504 = 15504;
		TEXT_15505 = 15505;
		TEXT_15506 = 15506;
		TEXT_15507 = 15507;
		TEXT_15508 = 15508;
		TEXT_15509 = 15509;
		TEXT_15510 = 15510;
		TEXT_15511 = 15511;
	}

	/**
	 * Returns 0 until buildItems has created rosterList; getContentHeight does the same.
	 */
	public int getScrollOffset() {
		if (rosterList != null) {
			return rosterList.getScrollOffset();
		}

		return 0;
	}

	public int getContentHeight() {
		if (rosterList != null) {
			return rosterList.getContentHeight();
		}

		return 0;
	}

	/**
	 * Only a group selection with selected entries gives true; a contact selection or a null
	 * selection gives false. Cases 76, 87 and 92 use this to choose between acting on one contact
	 * and opening a contact picker.
	 */
	public boolean hasSelectedGroupEntries() {
		if (selection instanceof ContactGroup)
			return ((ContactGroup) selection).hasSelectedEntries();

		return false;
	}

	/**
	 * A selection that is not a group is cast to RosterContact and wrapped in a one-element array. A
	 * null selection yields {null}, and any other type throws ClassCastException.
	 */
	public RosterContact[] getSelectedContacts() {
		if (!(selection instanceof ContactGroup)) {
			RosterContact[] result = new RosterContact[1];
			result[0] = (RosterContact) selection;
			return result;
		}

		// For a group selection the group supplies the array itself, so callers such as cases 87
		// and 92 get every contact it reports and not a single entry.
		return ((ContactGroup) selection).toContactArray();
	}

	/**
	 * Receives the replies to requests that cases 41, 46, 47, 96 and 97 send after calling
	 * getSession().setListener(this). Stanzas that are not IQs are ignored. A generic result goes
	 * to app.handleStanza before the code is looked at. For any other IQ, code 4 takes the error
	 * branch and every other code runs the type checks in a fixed order, and the first check that
	 * matches handles the reply.
	 */
	public void handleStanza(XmlElement stanza, int code) {
		if (stanza instanceof IqPacket) {
			IqPacket iq = (IqPacket) stanza;
			// This check comes before the code test, so a generic result goes to the controller
			// even when the code is 4.
			if (Account.isGenericResult(iq)) {
				super.app.handleStanza(stanza, code);
				return;
			}
			if (code != 4) {
				// Reply to case 41. running becomes true only for non-empty text, so null and ""
				// both give false, while address takes the text as it is, null included. Info page
				// 24 then shows the result.
				if (Account.isNumberResult(iq)) {
					String text = Account.getNumberText(iq);
					super.app.getSession().running = (text != null && text
							.length() > 0);
					super.app.getSession().address = text;
					super.app.showInfoPage(24);
					return;
				}
				// Reply to case 96. A reply that has a number goes to handleCallNumber together
				// with the IQ.
				if (Account.isAccessNumberResult(iq)) {
					String number = Account.getCallNumber(iq);

					if (number != null) {
						super.app.handleCallNumber(iq, number);
						return;
					}
					// A call IQ without a number shows the CALL_NOT_STARTED alert instead.
					super.app.showDialog(3, null, null,
							MainController.getText(CALL_NOT_STARTED), this, null);
					return;
				}
				// Reply to case 46. The "allowbuzz" flag is read into the session field country,
				// and info page 1 shows the setting.
				if (Account.isBuzzIq(iq)) {
					super.app.getSession().country = Account.readFlag(iq,
							"allowbuzz");
					super.app.showInfoPage(1);
					super.app.repaint();
					return;
				}
				// The test is negated: a reply that is not a file list tries the email and
				// location matches, and the else branch reads a file list.
				if (!Account.isFileListResult(iq)) {
					// Reply to case 47. A missing email text shows as an empty string on info page
					// 21 instead of null.
					if (Account.isEmailResult(iq)) {
						String text = Account.getEmailText(iq);
						if (text == null)
							text = "";

						super.app.showInfo(21, text);
						super.app.repaint();
						return;
					}
					// This matches only the reply to the request sent by case 97. There pendingPrompt
					// is set to 6 and awaitedJid holds jid plus resource. After onDialogCancel clears
					// both, such replies fall through unhandled.
					if (Account.isLocationResult(iq) && super.pendingPrompt != -1
							&& iq.getFrom().equals(super.app.awaitedJid)) {
						super.app.showContactLocation(iq);
						super.app.repaint();
						return;
					}
				} else {
					// In this branch the IQ is read as a file list. A missing or empty list shows
					// NOTHING_TO_SHOW with the media label of transferKind.
					Vector items = Account.getFileList(iq);
					if (items == null || items.size() <= 0) {
						String text = BoshSession
								.getMediaLabel(super.app.transferKind);
						super.app.showMessage(MainController.getText(NOTHING_TO_SHOW, text),
								false, false);
						return;
					}
					// transferKind picks the composer mode: exactly "voicemessage" gives 21, and
					// any other kind gives 20. Both receive the same item Vector.
					if (!super.app.transferKind.equals("voicemessage"))
						super.app.showComposer(20, items, false, null, null, 0L);
					else {
						super.app.showComposer(21, items, false, null, null, 0L);
					}
					super.app.repaint();
				}
			} else {
				// getErrorText may return null. For an error IQ without text, GENERAL_ERROR fills in.
				// Otherwise a roster IQ gets CONTACT_UPDATE_FAILED with the sender name, or "" when it has
				// none.
				String text = Account.getErrorText(iq);

				// In the error branch, an access-number reply always opens the CALL_NOT_STARTED
				// alert. If the error also carried text, that text is shown as a message after the
				// alert.
				if (!Account.isAccessNumberResult(iq)) {
					if (text == null && Account.isFileListResult(iq)) {
						text = MainController.getText(GENERAL_ERROR);
					} else if (Account.isLocationResult(iq)) {
						String name = Account.getFromName(iq);
						if (name == null)
							name = "";

						text = MainController.getText(CONTACT_UPDATE_FAILED, name);
					}
				} else
					super.app.showDialog(3, null, null,
							MainController.getText(CALL_NOT_STARTED), this, null);

				// When no text was found or built, the error is dropped with nothing shown.
				if (text != null) {
					super.app.showMessage(text, true, false);
					return;
				}
			}
		}
	}

	/**
	 * Branches on code first, then on pendingPrompt, which records the prompt opened last: 1 group
	 * name (case 54 or a rejected name in accept), 2 remove contact (case 19), 3 dialer (cases 91,
	 * 94, 106), 4 delete group (case 23), 8 invite sync (case 9). Only code 3 and the pair code 7
	 * with pendingPrompt 8 test the code. The pendingPrompt 2 and 4 branches run for any other code.
	 * pendingPrompt always goes back to -1 at the end.
	 */
	public void onDialogOk(int code) {
		if (code == 3) {
			// The name prompt (GROUP_NAME_TITLE, as in case 54) opens again so the user can enter another
			// name.
			if (super.pendingPrompt == 1) {
				// Shown with no initial text and the value 25 as in case 54, so the reply comes
				// back to accept and goes through the same reserved-name and taken-name checks.
				super.app.showTextForm(
						null,
						this,
						MainController.getText(GROUP_NAME_TITLE),
						null,
						25,
						0,
						false,
						null,
						null,
						false);
				super.app.goBack();
			} else if (super.pendingPrompt == 3) {
				super.app.goBack();
			} else {
				super.app.goBack();
			}
		} else if (code == 7 && super.pendingPrompt == 8) {
			// The PLEASE_WAIT dialog opens before sync starts, so it is already up while the sync
			// request runs. The new Account receives this screen as its constructor argument.
			super.app.showDialog(
					38,
					null,
					null,
					MainController.getText(PLEASE_WAIT),
					this,
					null);
			Account account = new Account(this);
			account.sync();
		} else if (super.pendingPrompt == 2) {
			// The contact leaves the app first and the session is then told with action 4 and null
			// fields, so refreshContacts rebuilds the rows without it before the dialog closes.
			super.app.removeContact(selectedContact);
			super.app.getSession().updateContact(
					selectedContact.jid,
					null,
					4,
					null);
			refreshContacts();
			super.app.goBack();
		} else if (super.pendingPrompt == 4) {
			// pendingPrompt 4 is set by case 23. currentGroup must still hold the group chosen in
			// case 17, because clearSelection sets it to null.
			Vector entries = currentGroup.getAllEntries();

			// Three parallel arrays indexed by entry position are filled for updateGroups: the
			// jid, the alias, and the group list each contact keeps once this group is gone.
			int count = entries.size();
			String[] contacts = new String[count];
			String[] aliases = new String[count];
			String[][] groups = new String[count][];

			for (int i = 0; i < count; i++) {
				RosterContact contact = (RosterContact) entries.elementAt(i);
				contacts[i] = contact.jid;
				aliases[i] = contact.getAlias();

				// A contact in two or more groups gets a new array without the deleted title, e.g.
				// {A, G, B} with G deleted gives {A, B}. contact.groups itself stays unchanged in
				// that branch, and only groups[i] holds the shortened list.
				if (contact.groups.length >= 2) {
					groups[i] = new String[contact.groups.length - 1];
					byte index = 0;
					for (int j = 0; j < contact.groups.length; j++) {
						if (!contact.groups[j].equals(currentGroup.title)) {
							groups[i][index] = contact.groups[j];
							index++;
						}
					}
				} else {
					// A contact whose only group is being deleted gets null as its local list, and
					// groups[i] also stays null, so the session receives null for that contact.
					contact.groups = null;
				}
			}

			// The session update runs before the group leaves the app's list. currentGroup is
			// still valid for the removeElement call that follows.
			super.app.getSession().updateGroups(contacts, aliases, groups);
			// getGroups() is the same Vector that shownGroups and rosterList hold, so the
			// group leaves the shown list here.
			super.app.getGroups().removeElement(currentGroup);
			resetContacts();
			super.app.goBack();
		} else {
			super.app.goBack();
		}

		super.pendingPrompt = -1;
	}

	/**
	 * Text callback of the name prompts. With pendingPrompt 5 (case 22) it renames currentGroup; with
	 * any other value it creates a new group. Null or empty text changes nothing but the title.
	 * pendingPrompt is left as it is here.
	 */
	public void accept(String text) {
		if (super.pendingPrompt == 5) {
			if (text != null && text.length() > 0) {
				// title is set before reload and repaint run, so both see the new name.
				// oldName is kept to find the matching slot in each contact's groups.
				String oldName = currentGroup.title;
				currentGroup.title = text;
				rosterList.refreshList();
				super.app.repaint();

				// Each member keeps its alias and gets the first slot equal to oldName replaced in
				// its own array, e.g. {A, Old} becomes {A, New}. groups[i] refers to that same
				// array, so the local state and the session request agree.
				Vector entries = currentGroup.getAllEntries();

				int count = entries.size();
				String[] contacts = new String[count];
				String[] aliases = new String[count];
				String[][] groups = new String[count][];

				for (int i = 0; i < count; i++) {
					RosterContact contact = (RosterContact) entries.elementAt(i);
					contacts[i] = contact.jid;
					aliases[i] = contact.getAlias();

					for (int j = 0; j < contact.groups.length; j++) {
						if (contact.groups[j].equals(oldName)) {
							contact.groups[j] = text;
							break;
						}
					}

					groups[i] = contact.groups;
				}

				// Sends the renamed memberships for every entry of the group in one call.
				super.app.getSession().updateGroups(contacts, aliases, groups);
			}
		} else if (text != null && text.length() > 0) {
			// The DEFAULT_GROUP_NAME text is reserved as a name and taken names are refused. Both paths set
			// pendingPrompt 1, so onDialogOk opens the name prompt again.
			if (text.equals(MainController.getText(DEFAULT_GROUP_NAME))) {
				super.pendingPrompt = 1;
				super.app.showDialog(3, null, MainController.getText(GROUP_NAME_RESERVED), this);
				return;
			}
			if (super.app.findGroup(text) != null) {
				super.pendingPrompt = 1;
				super.app.showDialog(3, null, MainController.getText(GROUP_NAME_TAKEN), this);
				return;
			}
			// shownGroups is the app's group list (see buildItems). insertElementAt at
			// size() - 1 needs at least one element, so an empty list throws. Example: [A, B, X]
			// becomes [A, B, new, X].
			ContactGroup newGroup = new ContactGroup(text);
			// The new group is refreshed with the current avatar and wizard settings before it is
			// inserted, so it is laid out like the groups already shown.
			newGroup.refresh(super.app.getSettings().avatarsActive,
					super.app.getSettings().wizardMode);

			// the new group goes in front of the last list entry
			shownGroups.insertElementAt(
					newGroup,
					shownGroups.size() - 1);

			// The list is rebuilt before showGroup(1, newGroup) opens the new group, which is the
			// same call that case 21 uses to edit a group.
			rosterList.refreshList();
			super.app.showGroup(1, newGroup);
		}

		// Runs on every path that does not return early, including the rename, an empty rename and
		// empty text for a new group; only the reserved-name and taken-name refusals skip it.
		super.app.rebuildRoster();
	}

	/**
	 * Dispatches a chosen command by commandId. The ids match the first argument of the MenuCommand
	 * entries built in this class. Cases that end in break do nothing more.
	 */
	public void onDialogChanged(MenuCommand item) {
		switch (item.commandId) {
			// The Add submenu. Commands 52, 53, 9, 34 and 54 come back to the cases below: add
			// contact, search, invite, other networks and new group.
			case 1:
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(52, MainController.getText(MENU_ADD_CONTACT), null, true, false),
								new MenuCommand(53, MainController.getText(SEARCH_TITLE), null, true, false),
								new MenuCommand(9, MainController.getText(INVITE_FRIENDS), null, true, false),
								new MenuCommand(34, MainController.getText(MENU_ADD_OTHER_NETWORKS), null, true, false),
								new MenuCommand(54, MainController.getText(MENU_NEW_GROUP), null, true, false) },
						item,
						MainController.getText(TEXT_508));
				return;

			// The same five entries that showPrimaryMenu stacks. All three 48 entries lead to case
			// 48, and 8 and 55 open further submenus built in this switch.
			case 2:
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(48, MainController.getText(MENU_STATUS_MESSAGE), null, true, false),
								new MenuCommand(8, MainController.getText(MENU_SET_STATUS), false, true),
								new MenuCommand(48, MainController.getText(MENU_MOOD), null, true, false),
								new MenuCommand(48, MainController.getText(MENU_PROFILE), null, true, false),
								new MenuCommand(55, MainController.getText(MENU_PROFILE_PICTURE), false, true) },
						item,
						MainController.getText(MY_STATUS_TITLE));
				return;

			// The Tools submenu. Its commands 34, 33 and 35 lead to the other-networks info page,
			// the settings list and the account submenu.
			case 3:
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(34, MainController.getText(MENU_OTHER_NETWORKS), null, true, false),
								new MenuCommand(33, MainController.getText(MENU_SETTINGS), null, true, true),
								new MenuCommand(35, MainController.getText(MENU_MY_ACCOUNT), null, true, true) },
						item,
						MainController.getText(TEXT_504));
				return;

			case 4:
				// The closing dialog uses mode 16, the mode for which onDialogTimeout also calls
				// exitApp, and exitApp is called straight away here as well.
				super.app.showDialog(16, null, null, MainController.getText(CLOSING_APP), this, null);
				Quabedor.exitApp();
				return;

			case 5:
				super.app.showChats();
				return;

			case 6: {
				// Acts only if the DEFAULT_GROUP_NAME group exists. It becomes the selection, and the
				// stored contact and group are cleared.
				ContactGroup group = super.app.findGroup(MainController.getText(DEFAULT_GROUP_NAME));
				if (group != null) {
					setSelection(group);
					clearSelection();
					boolean hasPresence = group.hasCallableEntries();
					RosterScreen screen = super.app.getChatScreen();
					String text = MainController.getText(MENU_GROUP_CHAT);
					if (screen != null) {
						boolean found = (screen.findChat(group.title) != null);
						if (found)
							text = MainController.getText(MENU_GO_TO_GROUP_CHAT);
					}

					boolean hasMessages = group.hasGroupChatEntries();
					boolean active = group.hasActiveEntry();

					// 4 entries, or 5 with MENU_GROUP_CALL_VIA_OPERATOR when Quabedor.isKeyMissing(). The last entry
					// is written at index without increment, so size must equal the entry count
					// exactly.
					int size = 4;
					if (Quabedor.isKeyMissing()) {
						size = 4 + 1;
					}

					MenuCommand[] items = new MenuCommand[size];
					int index = 0;
					if (Quabedor.isKeyMissing())
						items[index++] = new MenuCommand(
								11,
								MainController.getText(MENU_GROUP_CALL_VIA_OPERATOR),
								null,
								hasPresence,
								false);

					// The chat entry is enabled only when the group has group-chat entries. Its
					// label is MENU_GO_TO_GROUP_CHAT when the chat screen already holds a chat
					// named after the group.
					items[index++] = new MenuCommand(12, text, null, hasMessages, false);
					items[index++] = new MenuCommand(94, MainController.getText(MENU_SEND_GROUP_MESSAGE), null, active, false);
					items[index++] = new MenuCommand(14, MainController.getText(MENU_SEND_GROUP_BUZZ), null, false, false);
					items[index] = new MenuCommand(54, MainController.getText(MENU_NEW_GROUP), null, true, false);

					pushDialog(items, item);
					return;
				}
				break;
			}

			case 8: {
				// Three status images are loaded by name, and the invisible entry uses a grayscale
				// copy of the online image.
				Image online = super.app.getUiHelper().loadImage("nimbuzzonline");
				Image away = super.app.getUiHelper().loadImage("away");
				Image busy = super.app.getUiHelper().loadImage("dnd");
				Image offline = ChatView.toGrayscale(online);

				// The badge offsets are the size difference between the base image and the away
				// image, e.g. a 20 by 20 base and a 12 by 12 badge give 8 and 8. The busy entry
				// reuses them, so the two badge images are expected to share one size.
				int offsetX = online.getWidth() - away.getWidth();
				int offsetY = online.getHeight() - away.getHeight();

				// Each entry is disabled when it matches the current status. The values 0, 2, 4
				// and 5 are the ones that case 84 stores for online, away, busy and invisible.
				int status = super.app.getAccount().status;

				MenuCommand[] items = new MenuCommand[4];
				items[0] = new MenuCommand(
						84,
						MainController.getText(MENU_STATUS_ONLINE),
						online,
						status != 0,
						false);
				items[1] = new MenuCommand(
						84,
						MainController.getText(MENU_STATUS_AWAY),
						online,
						away,
						offsetX,
						offsetY,
						status != 2,
						false);
				items[2] = new MenuCommand(
						84,
						MainController.getText(MENU_STATUS_BUSY),
						online,
						busy,
						offsetX,
						offsetY,
						status != 4,
						false);
				items[3] = new MenuCommand(
						84,
						MainController.getText(MENU_STATUS_INVISIBLE),
						offline,
						status != 5,
						false);

				// wasMenuOpen decides whether the status submenu gets the MY_STATUS_TITLE title or
				// none.
				if (!super.wasMenuOpen) {
					pushDialog(items, item, null);
					return;
				}
				pushDialog(items, item, MainController.getText(MY_STATUS_TITLE));
				return;
			}

			case 9: {
				// Direct invites open the contact picker, and otherwise known contacts are listed.
				// With none, pendingPrompt 8 and confirm code 7 lead onDialogOk to start an
				// account sync.
				if (super.app.getSettings().directInvite) {
					super.app.showContactScreen(12, null);
					return;
				}
				ContactInfo[] infos = super.app.getPhoneContacts();
				if (infos != null && infos.length != 0) {
					super.app.showSelection(8, infos);
					return;
				}
				super.pendingPrompt = 8;
				super.app.showDialog(7, null, MainController.getText(CONFIRM_LOAD_PHONEBOOK), this);
				return;
			}

			case 11:
				// Call via operator exists only while Quabedor.isKeyMissing() is true. The
				// ContactActions mode is set before show, as in cases 12, 14 and 91: 11 uses mode
				// 3, 12 uses mode 1, 14 uses mode 4, and 91, 94 and 106 use mode 2.
				if (Quabedor.isKeyMissing()) {
					BoshSession.setMode(3);
					super.app.getContactActions().show();
					return;
				}
				break;

			case 12:
				BoshSession.setMode(1);
				super.app.getContactActions().show();
				return;

			case 14:
				BoshSession.setMode(4);
				super.app.getContactActions().show();
				return;

			case 15:
				// The selection must be a RosterContact here; a group selection throws
				// ClassCastException.
				super.app.openContact(((RosterContact) this.selection).jid, 1);
				return;

			case 16:
				// selectedContact is kept for cases 18 to 20 and for the pendingPrompt 2 branch of
				// onDialogOk.
				this.selectedContact = (RosterContact) this.selection;
				// The remove entry is disabled for a locked contact and the send-contacts entry
				// for a restricted one, so cases 19 and 20 are not reached for such contacts.
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(18, MainController.getText(MENU_EDIT_CONTACT), null, true, false),
								new MenuCommand(19, MainController.getText(MENU_REMOVE_CONTACT), null,
										!this.selectedContact.isLocked(), false),
								new MenuCommand(20, MainController.getText(MENU_SEND_CONTACTS), null,
										!this.selectedContact.isRestricted(), false) },
						item,
						null);
				return;

			case 17:
				// currentGroup is kept for cases 21 to 23, for accept with pendingPrompt 5 and for
				// the pendingPrompt 4 branch of onDialogOk.
				currentGroup = (ContactGroup) this.selection;
				// The move entry (24) is created disabled.
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(21, MainController.getText(MENU_EDIT_GROUP), null, true, false),
								new MenuCommand(22, MainController.getText(MENU_RENAME_GROUP), null, true, false),
								new MenuCommand(23, MainController.getText(MENU_DELETE_GROUP), null, true, false),
								new MenuCommand(24, MainController.getText(MENU_MOVE_GROUP), null, false, false) },
						item,
						null);
				return;

			case 18:
				// Cases 18 and 20 use selectedContact from case 16, and it stays set until
				// clearSelection runs.
				super.app.showContactScreen(4, this.selectedContact);
				return;

			case 19:
				super.pendingPrompt = 2;
				super.app.showDialog(7, null,
						MainController.getText(CONFIRM_REMOVE_CONTACT, this.selectedContact.getDisplayName()), this);
				return;

			case 20:
				super.app.showContactScreen(5, this.selectedContact);
				return;

			case 21:
				super.app.showGroup(1, currentGroup);
				return;

			case 22:
				// pendingPrompt 5 routes the entered text to the rename branch of accept.
				super.pendingPrompt = 5;
				super.app.showTextForm(null, this, MainController.getText(NEW_GROUP_NAME_TITLE),
						currentGroup.title, 25, 0, false, null, null, false);
				return;

			case 23:
				super.pendingPrompt = 4;
				super.app.showDialog(7, null,
						MainController.getText(CONFIRM_DELETE_GROUP, currentGroup.title), this);
				return;

			case 28:
				// The history submenu built by showHistoryMenu: messages, buzzes, requests and
				// notifications open lists 1, 5, 2 and 3.
				super.app.showList(1);
				return;

			case 29:
				super.app.showList(5);
				return;

			case 30:
				super.app.showList(2);
				return;

			case 31:
				super.app.showList(3);
				return;

			case 32:
				// Stored history is cleared first, then the room group is emptied and collapsed,
				// and the screen is repainted. showHistoryMenu enables this entry only while the
				// room group has entries.
				Account.clearHistory();
				super.app.getRoomGroup().clear();
				super.app.getRoomGroup().expanded = false;
				super.app.repaint();
				return;

			case 33: {
				// 8 entries, or 9 with MENU_CAMERA_PICTURE_SIZE when extendedMenu is set. The last entry is
				// written at index without increment.
				int size = 8;
				if (super.app.extendedMenu) {
					size = 8 + 1;
				}

				MenuCommand[] items = new MenuCommand[size];
				int index = 0;
				items[index++] = new MenuCommand(36, MainController.getText(MENU_CALL_SETTINGS), null, true, false);
				items[index++] = new MenuCommand(99, MainController.getText(MENU_GROUPS), null, true, false);
				items[index++] = new MenuCommand(37, MainController.getText(MENU_PICTURES), null, true, false);
				if (super.app.extendedMenu) {
					items[index++] = new MenuCommand(95, MainController.getText(MENU_CAMERA_PICTURE_SIZE), null, true, false);
				}
				items[index++] = new MenuCommand(38, MainController.getText(MENU_SOUNDS), null, true, true);
				items[index++] = new MenuCommand(39, MainController.getText(MENU_TEMPLATES), null, true, false);
				items[index++] = new MenuCommand(40, MainController.getText(MENU_CONNECTION_AND_DISPLAY), null, true, true);
				items[index++] = new MenuCommand(41, MainController.getText(MENU_MOBILE_NUMBER), null, true, false);
				// The last label joins MENU_CONTACT_LIST_IN and the APP_NAME text with one space.
				items[index] = new MenuCommand(
						42,
						MainController.getText(MENU_CONTACT_LIST_IN) + " " + MainController.getText(APP_NAME),
						null,
						true,
						false);

				pushDialog(items, item, MainController.getText(SETTINGS_TITLE));
				return;
			}

			case 34:
				super.app.showInfoPage(19);
				return;

			case 35: {
				// The account submenu. Commands 46, 96 and 47 each send a session request whose
				// reply arrives in handleStanza, and 48 opens the profile as in case 48.
				MenuCommand[] items = new MenuCommand[] {
						new MenuCommand(46, MainController.getText(MENU_BUZZ_SETTINGS), null, true, false),
						new MenuCommand(96, MainController.getText(MENU_CALL_DIAL_IN_NUMBER), null, true, false),
						new MenuCommand(47, MainController.getText(MENU_EMAIL_ADDRESS), null, true, false),
						new MenuCommand(48, MainController.getText(MENU_PROFILE), null, true, false) };
				if (1 == 0) {
					stackDialog(MenuCommand.createMenu(items, this, this, MainController.getText(TEXT_506)));
					return;
				}
				pushDialog(items, item);
				return;
			}

			case 36:
				super.app.showSettings(1);
				return;

			case 37:
				super.app.showSettings(8);
				return;

			case 38:
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(43, MainController.getText(MENU_CHAT_SOUNDS), null, true, false),
								new MenuCommand(44, MainController.getText(ALERT_SOUNDS), null, true, false) },
						item,
						MainController.getText(SOUNDS_TITLE));
				return;

			case 39:
				super.app.showTemplates(1, null);
				return;

			case 40: {
				// 2 entries, or 3 with MENU_CONNECTION_TYPE. The last two go to index and index + 1, so size
				// must match the entry count exactly.
				int size = 2;
				if (Quabedor.isKeyMissing()) {
					size = 2 + 1;
				}

				MenuCommand[] items = new MenuCommand[size];
				int index = 0;
				if (Quabedor.isKeyMissing()) {
					items[index++] = new MenuCommand(49, MainController.getText(MENU_CONNECTION_TYPE), null, true, false);
				}
				items[index] = new MenuCommand(50, MainController.getText(MENU_TEXT_SIZE), null, true, false);
				items[index + 1] = new MenuCommand(51, MainController.getText(MENU_MENU_SIZE), null, true, false);

				pushDialog(items, item, MainController.getText(TEXT_524));
				return;
			}

			case 41:
				// The listener is registered before requestNumber runs, so the reply reaches the
				// number branch of handleStanza, which then shows info page 24.
				super.app.getSession().setListener(this);
				super.app.showDialog(1, null, MainController.getText(LOADING_MOBILE_NUMBER), this);
				super.app.getSession().requestNumber();
				return;

			case 42:
				super.app.showSettings(6);
				return;

			case 43:
				super.app.showSettings(7);
				return;

			case 44:
				super.app.showSettings(5);
				return;

			case 46:
				// The LOADING_BUZZ_SETTING dialog opens, then the listener is registered before
				// sendBuzzQuery sends "get" with null arguments. The reply reaches the buzz branch
				// of handleStanza.
				super.app.showDialog(1, null, null, MainController.getText(LOADING_BUZZ_SETTING), this, null);
				super.app.getSession().setListener(this);
				super.app.getSession().sendBuzzQuery("get", null, null, null);
				return;

			case 47:
				// Same order as case 46. The reply reaches the email branch of handleStanza.
				super.app.showDialog(1, null, null, MainController.getText(LOADING_EMAIL_ADDRESS), this, null);
				super.app.getSession().setListener(this);
				super.app.getSession().requestEmail();
				return;

			case 48:
				// Opens the contact view with a null jid and mode 6, the target of the
				// status-message, mood and profile entries.
				super.app.openContact(null, 6);
				return;

			case 49:
				super.app.showSettings(2);
				return;

			case 50:
				super.app.showSettings(3);
				return;

			case 51:
				super.app.showSettings(4);
				return;

			case 52:
				super.app.showContactScreen(2, null);
				return;

			case 53:
				super.app.showProfile(3, null, false, false);
				return;

			case 54:
				// The prompt opens only when the app has at least one group name. Its answer comes
				// back to accept.
				super.pendingPrompt = 1;
				if (super.app.getGroupNames().length > 0) {
					super.app.showTextForm(null, this,
							MainController.getText(GROUP_NAME_TITLE), null, 25, 0, false, null, null, false);
					return;
				}
				break;

			case 55: {
				// 2 entries, or 3 with MENU_TAKE_PHOTO when extendedMenu is set.
				int size = 1 + 1;
				if (super.app.extendedMenu) {
					size++;
				}

				MenuCommand[] items = new MenuCommand[size];
				int index = 0;
				items[index++] = new MenuCommand(110, MainController.getText(MENU_CHOOSE_PICTURE), null, true, false);
				if (super.app.extendedMenu) {
					items[index++] = new MenuCommand(111, MainController.getText(MENU_TAKE_PHOTO), null, true, false);
				}
				items[index] = new MenuCommand(112, MainController.getText(MENU_REMOVE_PICTURE), null, true, false);

				if (!super.wasMenuOpen) {
					pushDialog(items, item, null);
					return;
				}
				pushDialog(items, item, MainController.getText(MY_STATUS_TITLE));
				return;
			}

			case 58:
				super.app.showList(8);
				return;

			case 59:
				super.app.showList(2);
				return;

			case 60:
				super.app.goBack();
				return;

			case 61: {
				// The count from Account.getUnreadCount(1) is appended only when positive, e.g. "label
				// (3)".
				int count = Account.getUnreadCount(1);
				String text = MainController.getText(MENU_HISTORY);
				if (count > 0) {
					text = text + " (" + count + ")";
				}
				pushDialog(
						new MenuCommand[] {
								new MenuCommand(58, text, null, true, false),
								new MenuCommand(59, MainController.getText(MENU_SENT_MESSAGES), null, true, false) },
						item,
						null);
				return;
			}

			case 62:
				super.app.showList(4);
				return;

			case 63:
				super.app.showList(3);
				return;

			case 64:
				super.app.showList(5);
				return;

			case 65:
				super.app.showList(1);
				return;

			case 76:
				// Both paths clear the app's selected contacts first. Without group entries the
				// composer opens at once; with them, contact picker 17 opens.
				if (!hasSelectedGroupEntries()) {
					super.app.setSelectedContacts(null);
					super.app.openComposer();
					return;
				}
				super.app.setSelectedContacts(null);
				super.app.showContactScreen(17, null);
				return;

			case 78:
				// With one unread file or none, openFirstUnreadFile runs, and it does nothing when
				// no file entry exists. With more than one, file list 6 opens.
				if (Account.getUnreadCount(6) <= 1) {
					openFirstUnreadFile();
					return;
				}
				super.app.showList(6, true);
				return;

			case 82:
				super.app.showList(6, true);
				return;

			case 83: {
				// Only list rows of type BaseList toggle. An expanded list collapses and the
				// switch ends with break, and a collapsed one expands.
				Object current = rosterList.getCurrentObject();
				if (current instanceof BaseList) {
					if (((BaseList) current).expanded) {
						rosterList.collapseCurrent();
						break;
					}
					rosterList.expandCurrent();
					return;
				}
				break;
			}

			case 84:
				// selectedIndex follows the order of the entries built in case 8: 0 online, 1
				// away, 2 busy, 3 invisible. The stored status is what case 8 compares against to
				// disable the current choice.
				switch (item.selectedIndex) {
					case 0:
						super.app.getSession().setPresence(2, null, "10", 0,
								super.app.getAccount().getStatusMessage(),
								super.app.getAccount().getPresenceData());
						super.app.getAccount().status = 0;
						break;
					case 1:
						super.app.getSession().setPresence(2, null, "7", 2,
								super.app.getAccount().getStatusMessage(),
								super.app.getAccount().getPresenceData());
						super.app.getAccount().status = 2;
						break;
					case 2:
						super.app.getSession().setPresence(2, null, "1", 4,
								super.app.getAccount().getStatusMessage(),
								super.app.getAccount().getPresenceData());
						super.app.getAccount().status = 4;
						break;
					case 3:
						super.app.getSession().setInvisible(null, "7",
								super.app.getAccount().getStatusMessage(),
								super.app.getAccount().getPresenceData());
						super.app.getAccount().status = 5;
						// The invisible notice dialog (76) opens only while invisibleNoticeShown
						// is false in the settings.
						if (!super.app.getSettings().invisibleNoticeShown) {
							super.app.showDialog(76, this);
						}
						break;
					default:
						break;
				}
				// The list items repaint before the full repaint, so rows that depend on the own
				// status are redrawn with the new value.
				rosterList.repaintItems();
				super.app.repaint();
				return;

			case 87:
				// A single contact or a contact with no group entries gets composer 30 with the
				// selected contacts; a group with selected entries opens picker 18 instead.
				if (!hasSelectedGroupEntries()) {
					RosterContact[] contacts = getSelectedContacts();
					super.app.showComposer(30, null, false, contacts, null, 0L);
					return;
				}
				super.app.showContactScreen(18, null);
				return;

			case 89:
				super.app.showList(7);
				return;

			case 91:
				// pendingPrompt 3 makes onDialogOk only go back when code 3 arrives. Cases
				// 94 and 106 do the same.
				super.pendingPrompt = 3;
				BoshSession.setMode(2);
				super.app.getContactActions().show();
				return;

			case 92:
				// The single-contact path stores the recipients before checkVoice(false), so they
				// are already set when startVoiceMessage runs. The group path checks with true and
				// then opens picker 19. A failed check ends with break and does nothing more.
				if (!hasSelectedGroupEntries()) {
					RosterContact[] contacts = getSelectedContacts();
					super.app.setVoiceRecipients(contacts);
					if (super.app.checkVoice(false)) {
						super.app.startVoiceMessage(contacts);
						return;
					}
					break;
				}
				if (super.app.checkVoice(true)) {
					super.app.showContactScreen(19, null);
					return;
				}
				break;

			case 93:
				// buildListMenuItems(true) lists voicemail, calls, files and notifications even
				// when their counts are zero.
				pushDialog(buildListMenuItems(true), item, null);
				return;

			case 94:
				super.pendingPrompt = 3;
				BoshSession.setMode(2);
				super.app.getContactActions().show();
				return;

			case 95:
				super.app.showSettings(10);
				return;

			case 96:
				// Same order as case 46. The reply reaches the access-number branch of
				// handleStanza, which passes a number to handleCallNumber or shows
				// CALL_NOT_STARTED.
				super.app.showDialog(1, null, null, MainController.getText(LOADING_DIAL_IN_NUMBER), this, null);
				super.app.getSession().setListener(this);
				super.app.getSession().requestAccessNumber();
				return;

			case 97: {
				// pendingPrompt 6 and awaitedJid (jid followed by resource) let handleStanza
				// recognise the roster reply for this contact.
				super.pendingPrompt = 6;
				RosterContact contact = (RosterContact) this.selection;
				super.app.getSession().setListener(this);
				super.app.showDialog(1, null, MainController.getText(LOOKING_UP_LOCATION, contact.getDisplayName()), this);
				super.app.awaitedJid = contact.jid + contact.getActiveResource();
				super.app.getSession().requestLocation(super.app.awaitedJid);
				return;
			}

			case 99:
				super.app.showSettings(13);
				return;

			case 100:
				// The messages submenu uses the same items as showMainMenu, but is pushed with the
				// TEXT_505 title.
				pushDialog(buildMainMenuItems(), item, MainController.getText(TEXT_505));
				return;

			case 101:
				super.app.showList(8);
				return;

			case 102:
				super.app.showList(2, true);
				return;

			case 104:
				// Unlike case 76, this entry opens picker 17 without checking the selection, after
				// clearing the app's selected contacts.
				super.app.setSelectedContacts(null);
				super.app.showContactScreen(17, null);
				return;

			case 105:
				super.app.showContactScreen(18, null);
				return;

			case 106: {
				// As in case 6, the DEFAULT_GROUP_NAME group becomes the selection with the stored
				// contact and group cleared, and then the ContactActions open in mode 2 with
				// pendingPrompt 3. Without that group the case does nothing.
				ContactGroup group = super.app.findGroup(MainController.getText(DEFAULT_GROUP_NAME));
				if (group != null) {
					setSelection(group);
					clearSelection();
					super.pendingPrompt = 3;
					BoshSession.setMode(2);
					super.app.getContactActions().show();
					return;
				}
				break;
			}

			case 107:
				if (super.app.checkVoice(true)) {
					super.app.showContactScreen(19, null);
					return;
				}
				break;

			case 108:
				// The cast picks the BoshSession overload of showComposer and passes null.
				super.app.showComposer(51, (BoshSession) null);
				return;

			case 109:
				super.app.showAbout();
				return;

			case 110:
				// avatarMode is set before the picker or the camera composer opens, so the step
				// that follows runs with it set.
				super.app.avatarMode = true;
				super.app.openComposer();
				return;

			case 111:
				super.app.avatarMode = true;
				super.app.showComposer(30, (BoshSession) null);
				return;

			case 112:
				// The local icon is cleared first and the session is then asked to remove the
				// avatar.
				super.app.getAccount().setIcon(null);
				super.app.getSession().removeAvatar();
				return;

			case 113: // the rooms group's menu: browse, search, new room, new protected room
			case 114:
			case 115:
			case 116:
				// The command id is turned into an index into the form numbers, e.g. 115 gives
				// index 2 and showRoomJoin(2).
				super.app.showRoomJoin(new int[] {1, 5, 2, 3}[item.commandId - 113]);
				return;

			default:
				break;
		}
	}

	/**
	 * Builds the group context menu, with the array size counted ahead. There are 8 fixed entries
	 * (5 plus the 3 in extra). MENU_GROUP_CALL_VIA_OPERATOR adds one when Quabedor.isKeyMissing(). The count toggle
	 * and its separator add two when the group has entries. Example: key missing and a non-empty
	 * group give 7 + 4 = 11 slots. The last entry is written without increment, so any change to
	 * the list must change these numbers.
	 */
	public void onContactGroupMenu(ContactGroup group, boolean forwardAllowed) {
		int extra = 0 + 1 + 1 + 1;
		if (Quabedor.isKeyMissing())
			extra++;

		// Each flag enables one entry: hasPresence the operator call, hasMessages the group chat,
		// active the group message, and online the file, picture and voice entries.
		boolean hasPresence = group.hasCallableEntries();
		RosterScreen screen = super.app.getChatScreen();
		String title = MainController.getText(MENU_GROUP_CHAT);

		// The chat label changes to MENU_GO_TO_GROUP_CHAT when a chat named after the group is
		// already open.
		if (screen != null) {
			boolean found = screen.findChat(group.title) != null;
			if (found) {
				title = MainController.getText(MENU_GO_TO_GROUP_CHAT);
			}
		}

		int index = 0;
		boolean hasMessages = group.hasGroupChatEntries();
		boolean active = group.hasActiveEntry();
		boolean online = group.hasOnlineEntry();

		// getExpandLabel returns null for an empty group, which leaves out the expand/collapse
		// entry (command 83).
		String expandLabel = getExpandLabel(group);
		MenuCommand[] items;

		if (expandLabel != null) {
			items = new MenuCommand[7 + extra];
			items[index++] = new MenuCommand(83, expandLabel, null, true, false);
			items[index++] = new MenuCommand(false);
		} else {
			items = new MenuCommand[5 + extra];
		}

		items[index++] = new MenuCommand(12, title, null, hasMessages, false);

		if (Quabedor.isKeyMissing())
			items[index++] = new MenuCommand(
					11,
					MainController.getText(MENU_GROUP_CALL_VIA_OPERATOR),
					null,
					hasPresence,
					false);

		items[index++] = new MenuCommand(94, MainController.getText(MENU_SEND_GROUP_MESSAGE), null, active, false);

		if (1 != 0) {
			items[index] = new MenuCommand(76, MainController.getText(MENU_SEND_FILE), null, online, false);
			index++;
		}

		if (1 != 0) {
			items[index] = new MenuCommand(87, MainController.getText(MENU_SEND_PICTURE), null, online, false);
			index++;
		}

		if (1 != 0) {
			items[index] = new MenuCommand(92, MainController.getText(MENU_SEND_VOICE_MESSAGE), null, online, false);
			index++;
		}

		items[index++] = new MenuCommand(14, MainController.getText(MENU_SEND_GROUP_BUZZ), null, false, false);
		// A separator comes before MENU_MANAGE. The manage entry gets !forwardAllowed for both
		// flags, so it is enabled only when forwardAllowed is false, and it opens the submenu of
		// case 17.
		items[index++] = new MenuCommand(false);
		items[index] = new MenuCommand(
				17,
				MainController.getText(MENU_MANAGE),
				null,
				!forwardAllowed,
				!forwardAllowed);

		// The menu is stacked on this screen with the group title as its heading. Its commands
		// return to onDialogChanged.
		stackDialog(MenuCommand.createMenu(
				items,
				this,
				this,
				group.title));
	}

	/**
	 * Builds the contact context menu. The fixed entries are 12, 97, 91, 76, 14, the separator and
	 * 16, seven in all, which is why the array is size + 1 with size starting at 6. Each optional
	 * entry (11, 92, 87, 15) adds one. Example: active, recordingSupported and extended, with no key
	 * missing, give 9 + 1 = 10 slots.
	 */
	public void onContactMenu(RosterContact contact) {
		boolean callable = contact.isCallable();
		boolean chattable = contact.isChatReady();

		String title = MainController.getText(MENU_CONTACT_CHAT);
		RosterScreen chatScreen = super.app.getChatScreen();
		boolean listed = false;

		// When the menu stack already holds the contact, the title switches to MENU_GO_TO_CHAT, and
		// listed is passed to shouldShow.
		if (chatScreen != null) {
			// listed is true when the chat screen already holds this contact. It changes the chat
			// label and is also passed to shouldShow, which decides whether the chat entry is
			// enabled.
			listed = chatScreen.containsItem(contact);
			if (listed) {
				title = MainController.getText(MENU_GO_TO_CHAT);
			}
		}

		int size = 6;
		// Each flag enables one entry: visible the chat, callable the operator call, chattable the
		// location lookup, online the message and voice entries, attention the file and picture
		// entries, and pending the buzz.
		boolean visible = contact.shouldShow(listed);
		boolean online = contact.isQuabedorOnline();
		boolean pending = contact.isQuabedorPending();
		boolean active = contact.isQuabedorActive();
		boolean attention = contact.needsAttention();

		if (active)
			size = 6 + 1;

		boolean recordingSupported = false;
		if (super.app.isRecordingSupported()) {
			size++;
			recordingSupported = true;
		}

		if (Quabedor.isKeyMissing()) {
			size++;
		}

		boolean extended = super.app.extendedMenu;
		if (extended)
			size++;

		int index = 0;
		// size counts every entry except the last one, and the last entry is written without
		// increment, hence the array of size + 1.
		MenuCommand[] items = new MenuCommand[size + 1];

		items[index++] = new MenuCommand(12, title, null, visible, false);

		if (Quabedor.isKeyMissing())
			items[index++] = new MenuCommand(
					11,
					MainController.getText(MENU_CALL_VIA_OPERATOR),
					null,
					callable,
					false);

		// Location lookup goes through case 97, which casts selection to RosterContact, so the
		// selection must hold this contact when the command arrives.
		items[index++] = new MenuCommand(97, MainController.getText(MENU_SHOW_LOCATION), null, chattable, false);
		items[index++] = new MenuCommand(91, MainController.getText(MENU_SEND_MESSAGE), null, online, false);

		if (recordingSupported)
			items[index++] = new MenuCommand(92, MainController.getText(MENU_SEND_VOICE_MESSAGE), null, online, false);

		if (1 != 0) {
			items[index] = new MenuCommand(76, MainController.getText(MENU_SEND_FILE), null, attention, false);
			index++;
		}

		if (extended)
			items[index++] = new MenuCommand(87, MainController.getText(MENU_SEND_PICTURE), null, attention, false);

		items[index++] = new MenuCommand(14, MainController.getText(MENU_SEND_BUZZ), null, pending, false);

		// View profile is added only for active contacts and leads to case 15, which reads the jid
		// from selection.
		if (active)
			items[index++] = new MenuCommand(15, MainController.getText(MENU_VIEW_PROFILE), null, true, false);

		items[index++] = new MenuCommand(false);
		items[index] = new MenuCommand(16, MainController.getText(MENU_MANAGE), null, true, true);

		// The menu heading is the contact's display name, and the commands return to
		// onDialogChanged.
		stackDialog(MenuCommand.createMenu(items, this, this, contact.getDisplayName()));
	}

	/**
	 * Five fixed entries (maxSize 4 + 1). MENU_SEND_PICTURE adds one when extendedMenu is set, and
	 * MENU_SEND_VOICE_MESSAGE adds one when recordingSupported. The last optional entry is written without increment.
	 * Example: both set gives 7 slots.
	 */
	private MenuCommand[] buildMainMenuItems() {
		boolean extended = false;
		int maxSize = 4;
		if (super.app.extendedMenu) {
			maxSize = 4 + 1;
			extended = true;
		}

		boolean recordingSupported = false;
		int size = maxSize + 1;
		if (super.app.isRecordingSupported()) {
			recordingSupported = true;
			size++;
		}

		// The call and share entries depend on the DEFAULT_GROUP_NAME group. If that group is missing,
		// they stay false.
		ContactGroup group = super.app.findGroup(MainController.getText(DEFAULT_GROUP_NAME));
		// Both flags stay false when the DEFAULT_GROUP_NAME group is missing, so send message,
		// send file, send picture and voice stay disabled.
		boolean active = false;
		if (group != null) {
			active = group.hasActiveEntry();
		}

		boolean online = false;
		if (group != null) {
			online = group.hasOnlineEntry();
		}

		// The total unread count is appended to the history label only when it is positive, e.g. 4
		// gives " (4)".
		String unreadSuffix = "";
		int count = MainController.getUnreadTotal();
		if (count > 0) {
			unreadSuffix = " (" + count + ")";
		}

		MenuCommand[] items = new MenuCommand[size];
		int index = 0;

		items[index++] = new MenuCommand(101, MainController.getText(MENU_HISTORY) + unreadSuffix, null, true, false);
		items[index++] = new MenuCommand(108, MainController.getText(GROUP_FILES), null, true, false);
		items[index++] = new MenuCommand(102, MainController.getText(MENU_SENT_MESSAGES), null, true, false);
		// Command 106 sends a message through the default group (see case 106). Commands 104, 105
		// and 107 open contact pickers, and 101, 108 and 102 open lists or the composer.
		items[index++] = new MenuCommand(106, MainController.getText(MENU_SEND_MESSAGE), null, active, false);

		if (1 != 0)
			items[index++] = new MenuCommand(104, MainController.getText(MENU_SEND_FILE), null, online, false);

		if (extended)
			items[index++] = new MenuCommand(105, MainController.getText(MENU_SEND_PICTURE), null, online, false);

		// The voice entry is written at index without increment because it is the last possible
		// entry, and size already counted it.
		if (recordingSupported)
			items[index] = new MenuCommand(107, MainController.getText(MENU_SEND_VOICE_MESSAGE), null, online, false);

		return items;
	}

	public void buildMenu() {
		// While a menu is open, the soft menu is not rebuilt. needsRefresh is set instead, so the
		// rebuild happens later.
		if (!super.menuOpen) {
			MenuCommand[] items = null;
			int count = 0;
			RosterScreen chatScreen = super.app.getChatScreen();

			// When the chat screen holds items, an OPEN_CHATS entry and a separator come first and
			// the array grows from 9 to 11.
			if (chatScreen != null && chatScreen.getItems() != null
					&& chatScreen.getItems().size() > 0) {
				items = new MenuCommand[11];
				items[count++] = new MenuCommand(5, MainController.getText(OPEN_CHATS));
				items[count++] = new MenuCommand(false);
			} else {
				items = new MenuCommand[9];
			}

			String unreadSuffix = "";
			// getUnreadTotal is read twice, e.g. 3 unread gives the label suffix " (3)".
			if (MainController.getUnreadTotal() > 0) {
				unreadSuffix = " (" + MainController.getUnreadTotal() + ")";
			}

			// The nine fixed entries in order: status, add, separator, messages, all contacts,
			// separator, tools, about and exit. The exit entry is written without increment as the
			// last one.
			items[count++] = new MenuCommand(2, MainController.getText(MY_STATUS), null, true, true);
			items[count++] = new MenuCommand(1, MainController.getText(ADD), false, true);
			items[count++] = new MenuCommand(false);
			items[count++] = new MenuCommand(100, MainController.getText(MENU_MESSAGES) + unreadSuffix, null, true, true);
			items[count++] = new MenuCommand(6, MainController.getText(ALL_CONTACTS), false, true);
			items[count++] = new MenuCommand(false);
			items[count++] = new MenuCommand(3, MainController.getText(TOOLS), false, true);
			items[count++] = new MenuCommand(109, MainController.getText(ABOUT), false, false);
			items[count] = new MenuCommand(4, MainController.getText(EXIT), false, false);

			setMenuEntries(items);
			// A null title restores the default LABEL_MENU text for the bottom-left label.
			setMenuTitle(null);
			return;
		}
		super.needsRefresh = true;
	}

	/**
	 * The menu of the rooms group (FIRE on it in the main list): the expand/collapse entry when
	 * rooms were visited, then the four ChatRoomScreen forms (MainController.showRoomJoin).
	 */
	public void showRoomsMenu() {
		String expandLabel = getExpandLabel(super.app.getRoomGroup());
		// The expand entry and its separator take two slots, so a room group with entries gives 6
		// items and an empty one gives 4.
		int offset = expandLabel == null ? 0 : 2;
		MenuCommand[] items = new MenuCommand[offset + 4];
		if (expandLabel != null) {
			items[0] = new MenuCommand(83, expandLabel, null, true, false);
			items[1] = new MenuCommand(false);
		}
		int[] texts = {Strings.BROWSE_ROOMS_TITLE, Strings.SEARCH_ROOMS_TITLE, Strings.NEW_CHAT_ROOM, Strings.NEW_PROTECTED_ROOM};
		for (int i = 0; i < 4; i++) {
			// Commands 113 to 116 go to the shared case in onDialogChanged, which maps them to
			// showRoomJoin forms 1, 5, 2 and 3 in this order.
			items[offset + i] = new MenuCommand(113 + i, MainController.getText(texts[i]), null, true, false);
		}
		stackDialog(MenuCommand.createMenu(items, this, this, MainController.getText(RosterScreen.TXT_ROOMS_GROUP)));
	}

	public void showHistoryMenu() {
		// The expand and collapse entry here reads the room group, as in showRoomsMenu, and not
		// the history lists.
		String expandLabel = getExpandLabel(super.app.getRoomGroup());

		int offset = 0;
		MenuCommand[] items = null;
		if (expandLabel != null) {
			// Seven entries are fixed (four lists, two separators and clear), so 9 slots with the
			// expand pair and 7 without it.
			items = new MenuCommand[9];
			items[offset++] = new MenuCommand(83, expandLabel, null, true, false);
			items[offset++] = new MenuCommand(false);
		} else {
			items = new MenuCommand[7];
		}

		items[offset++] = new MenuCommand(28, MainController.getText(MENU_HISTORY_MESSAGES), null, true, false);
		items[offset++] = new MenuCommand(29, MainController.getText(MENU_HISTORY_BUZZES), null, true, false);
		items[offset++] = new MenuCommand(false);
		items[offset++] = new MenuCommand(30, MainController.getText(MENU_HISTORY_REQUESTS), null, true, false);
		items[offset++] = new MenuCommand(31, MainController.getText(MENU_HISTORY_NOTIFICATIONS), null, true, false);
		items[offset++] = new MenuCommand(false);
		// Clearing is enabled only while the room group has entries, and case 32 empties that
		// group.
		items[offset] = new MenuCommand(
				32,
				MainController.getText(MENU_CLEAR_HISTORY),
				null,
				super.app.getRoomGroup().getEntryCount() != 0,
				false);

		// The menu is stacked with the TEXT_509 title, and its commands return to onDialogChanged.
		stackDialog(MenuCommand.createMenu(items, this, this, MainController.getText(TEXT_509)));
	}

	/**
	 * With listAll true (case 93), voicemail, notifications, calls and files are listed even at zero. With
	 * listAll false (openUnread), only categories with something pending are listed. The message count
	 * is read only when listAll is false, so messages never appear with listAll true. count sizes the
	 * array, so it must equal the number of show flags set. The fill order differs from the
	 * counting order. With listAll false and nothing pending, the array is empty. Example: listAll
	 * false, 2 messages and 1 voicemail give two entries ending in " (2)" and " (1)".
	 */
	private MenuCommand[] buildListMenuItems(boolean listAll) {
		int messageCount = 0;
		int count = 0;
		if (!listAll)
			messageCount = Account.getUnreadCount(1);

		boolean showContactRequests = false;
		boolean showFiles = false;
		int notificationCount = Account.getUnreadCount(3);
		int callCount = Account.getUnreadCount(4);
		int contactRequestCount = MainController.getAuthRequestCount();
		int fileCount = Account.getUnreadCount(6);
		int voicemailCount = Account.getUnreadCount(7);
		boolean showCurrent = false;
		// With listAll, messages would go to command 61 (the history submenu), and without it to
		// command 65 (showList 1). Messages are counted only when listAll is false.
		int messageCommand = 61;
		boolean showMessages = false;
		boolean showCalls = false;
		boolean showVoicemail = false;
		boolean showNotifications = false;

		if (!listAll)
			messageCommand = 65;

		String messages = MainController.getText(MENU_MESSAGES);
		if (messageCount > 0) {
			count = 1;
			messages = messages + " (" + messageCount + ")";
			showMessages = true;
		}

		String voicemail = MainController.getText(MENU_VOICE_MESSAGES);
		if (voicemailCount > 0) {
			voicemail = voicemail + " (" + voicemailCount + ")";
			count++;
			showVoicemail = true;
		} else if (listAll) {
			count++;
			showVoicemail = true;
		}

		String notifications = MainController.getText(MENU_NOTIFICATIONS);
		if (notificationCount > 0) {
			count++;
			showNotifications = true;
			notifications = notifications + " (" + notificationCount + ")";
		} else if (listAll) {
			showNotifications = true;
			count++;
		}

		String calls = MainController.getText(MENU_CALLS);
		if (callCount > 0) {
			showCalls = true;
			count++;
			calls = calls + " (" + callCount + ")";
		} else if (listAll) {
			showCalls = true;
			count++;
		}

		String contactRequests = MainController.getText(MENU_CONTACT_REQUESTS);
		if (contactRequestCount > 0) {
			count++;
			showContactRequests = true;
			contactRequests = contactRequests + " (" + contactRequestCount + ")";
		}

		// The MENU_BACK_TO_CHAT entry (command 60) is added whenever something is blocked, whatever listAll
		// is.
		if (super.app.hasAuthRequests()) {
			count++;
			showCurrent = true;
		}

		// Command 78 (listAll false) forwards a single file at once (see case 78). Command 82 always
		// opens the list.
		int fileCommand = 82;
		if (!listAll) {
			fileCommand = 78;
		}

		String files = MainController.getText(MENU_FILES);
		if (fileCount > 0) {
			files = files + " (" + fileCount + ")";
		}

		// The condition reduces to listAll or a positive file count.
		if (listAll || !listAll && fileCount > 0) {
			count++;
			showFiles = true;
		}

		int index = 0;
		MenuCommand[] items = new MenuCommand[count];

		// The fill order is back to chat, messages, voicemail, calls, files, notifications and
		// requests. Each show flag above counted exactly one slot.
		if (showCurrent) {
			items[index++] = new MenuCommand(60, MainController.getText(MENU_BACK_TO_CHAT), null, true, false);
		}

		if (showMessages) {
			// listAll is passed as the last MenuCommand flag of the messages entry.
			items[index++] = new MenuCommand(messageCommand, messages, null, true, listAll);
		}

		if (showVoicemail) {
			items[index++] = new MenuCommand(89, voicemail, null, true, false);
		}

		if (showCalls) {
			items[index++] = new MenuCommand(62, calls, null, true, false);
		}

		if (showFiles) {
			items[index++] = new MenuCommand(fileCommand, files, null, true, false);
		}

		if (showNotifications) {
			items[index++] = new MenuCommand(63, notifications, null, true, false);
		}

		if (showContactRequests) {
			// Contact requests are the last possible entry and are written without increment.
			items[index] = new MenuCommand(64, contactRequests, null, true, false);
		}

		return items;
	}

	/**
	 * Builds one label per visible entry in the form "n name", where n = groupRow + k + 1 for entry
	 * k. It returns ChatView.indexOfPrefix of word over these labels. The rotation starts at offset
	 * startRow - groupRow, or at 0 when startRow is -1. startRow - groupRow must lie in 0..size, or
	 * elementAt throws. Example: groupRow 3, startRow 5 and four entries give labels for entries 2,
	 * 3, 0, 1, numbered 6, 7, 4, 5.
	 */
	private int findIndexOf(String word, ContactGroup group, int groupRow, int startRow) {
		Vector entries = group.getVisibleEntries();
		int size = entries.size();
		String[] labels = new String[size];

		int offset = 0;
		if (startRow != -1)
			offset = startRow - groupRow;

		int index = 0;
		// labels start at the given entry and wrap around to the group's start
		for (int k = offset; k < size; k++) {
			RosterContact entry = (RosterContact) entries.elementAt(k);
			labels[index++] = "" + (groupRow + k + 1) + " "
					+ entry.getDisplayName();
		}

		// The second loop adds the entries before the start offset, so every visible entry appears
		// once in labels.
		for (int k = 0; k < offset; k++) {
			RosterContact entry = (RosterContact) entries.elementAt(k);
			labels[index++] = "" + (groupRow + k + 1) + " "
					+ entry.getDisplayName();
		}

		return ChatView.indexOfPrefix(labels, word);
	}

	/**
	 * Picks what to open from MainController.counters. slots counts the non-zero slots and lastSlot is
	 * the last of them. With more than one unread item spread over several slots, direct opens
	 * inbox 8. Otherwise an overlay of buildListMenuItems(false) is shown, and pendingPlayback
	 * keeps paintOverlay quiet while it is up. Several items in one slot open that slot's list. A
	 * single item opens directly. Slots map to Account modes as 0→1, 1→3, 2→4, 5→6, 6→7. Example:
	 * counts 2, 0, 1 give the overlay; 3, 0, 0 opens showList(1); all zero leaves lastSlot at -1
	 * and does nothing.
	 */
	public void openUnread(boolean direct) {
		int slots = 0;

		int total = 0;
		int lastSlot = -1;
		// total adds up every counter, while slots and lastSlot look only at the counters above
		// zero.
		for (int i = 0; i < MainController.counters.length; i++) {
			total += MainController.counters[i];
			if (MainController.counters[i] > 0) {
				slots++;
				lastSlot = i;
			}
		}

		if (total > 1) {
			if (slots != 1) {
				if (direct) {
					super.app.showList(8);
					return;
				}
				// This screen becomes the session's select listener before the overlay is built.
				// Any previous overlay menu is dropped first.
				super.app.getSession().setSelectListener(this);

				if (super.overlayMenu != null) {
					super.overlayMenu = null;
				}

				MenuCommand[] items = buildListMenuItems(false);
				super.overlayMenu = new ScaledItem(items, -1,
						this, this, false, -1, 3);
				super.pendingPlayback = true;
				return;
			}
			// All unread items sit in one slot: slots 0, 1, 2, 3, 5 and 6 open lists 1, 3, 4, 5, 6
			// and 7, and slot 4 opens the chats.
			switch (lastSlot) {
				case 0:
					super.app.showList(1, true);
					return;
				case 1:
					super.app.showList(3, true);
					return;
				case 2:
					super.app.showList(4, true);
					return;
				case 3:
					super.app.showList(5, true);
					break;
				case 4:
					super.app.showChats();
					return;
				case 5:
					super.app.showList(6, true);
					return;
				case 6:
					super.app.showList(7, true);
					return;
				default:
					break;
			}
		} else {
			switch (lastSlot) {
				case 0: {
					BoshSession entry = findFirstUnread(1);
					if (entry != null) {
						openEntry(1, entry);
						return;
					}
					break;
				}

				case 1: {
					BoshSession entry = findFirstUnread(3);
					if (entry != null) {
						// A single notification: the contact comes from the entry's birthMonth,
						// the record is flagged, the view refreshes, and a dialog of the entry's
						// stage opens with the controller as callback before the entry's priority
						// is acknowledged.
						RosterContact contact = super.app.findContact(entry.birthMonth);
						String text = Account.getRecordText(3, entry.kind);
						Account.setFlag(3, entry.kind, true);
						refreshView();
						super.app.showDialog(entry.stage, contact, text, super.app);
						super.app.getSession().acknowledge(entry.priority);
						return;
					}
					break;
				}

				case 2: {
					BoshSession entry = findFirstUnread(4);
					if (entry != null) {
						openEntry(4, entry);
						return;
					}
					break;
				}

				case 3: {
					// A single contact request opens the first requesting contact on screen 1. The
					// current selection is handed to the app first as its selected contacts.
					Vector contacts = MainController.getAuthRequests();
					if (contacts != null && contacts.size() > 0) {
						RosterContact contact = (RosterContact) contacts.elementAt(0);
						super.app.setSelectedContacts(getSelectedContacts());
						super.app.showContactScreen(1, contact, true);
						return;
					}
					break;
				}

				case 4:
					super.app.showChats();
					return;

				case 5:
					openFirstUnreadFile();
					return;

				case 6: {
					// A single voicemail is flagged, then copied into a file entry that composer
					// 15 opens.
					BoshSession entry = findFirstUnread(7);
					if (entry != null) {
						Account.setFlag(7, entry.kind, true);
						BoshSession copy = BoshSession.toFileEntry(entry);
						super.app.showComposer(15, copy);
						return;
					}
					break;
				}

				default:
					break;
			}
		}
	}

	public void onTypedText(String text) {
		// Null or blank text is ignored. Otherwise the search starts in the group of the current
		// row and moves on to later groups in searchIn.
		if (text != null && !text.trim().equals("")) {
			Object object = rosterList.getCurrentObject();
			int index = rosterList.getCurrentIndex();

			if ((object != null) && (object instanceof RosterContact)) {
				ContactGroup group = null;
				int sum = 0;
				int offset = index;
				int groupRow = -1;

				// walk back to the group that holds the current contact
				while (offset >= 0) {
					Object candidate = rosterList.getItemAt(offset);
					if ((candidate != null) && (candidate instanceof ContactGroup)) {
						// index - sum is the row of the group found. Example: a contact at row 7
						// and its group at row 4 give sum 3 and groupRow 4. If no group lies above,
						// group stays null and searchIn does nothing.
						groupRow = index - sum;
						group = (ContactGroup) candidate;
						break;
					}

					offset--;
					sum++;
				}

				searchIn(text, -1, group, groupRow);
			} else if ((object != null) && (object instanceof ContactGroup)) {
				ContactGroup group = (ContactGroup) object;

				// A collapsed group is looked up through getGroupAt. An expanded one has its index
				// set to the current row first, since searchIn and findIndexOf take the group's
				// row from group.index.
				if (!group.expanded) {
					group = rosterList.getGroupAt(index, false);
				} else {
					group.index = index;
				}

				if (group != null)
					searchIn(text, -1, group, group.index);
			} else if ((object != null) && (object instanceof BaseList)) {
				BaseList list = (BaseList) object;
				// The expanded flag of the BaseList row is passed on to getGroupAt.
				ContactGroup group = rosterList.getGroupAt(index, list.expanded);

				if (group != null)
					searchIn(text, -1, group, group.index);
			} else if (object != null) {
				ContactGroup group = rosterList.getGroupAt(index, false);
				if (group != null)
					searchIn(text, -1, group, group.index);
			}

			if (index >= 0) {
				return;
			}
		}
	}

	private void searchIn(String text, int found, ContactGroup group, int index) {
		if (group != null) {
			// found is -1 when this runs, so findIndexOf starts at the group's first entry.
			found = findIndexOf(text, group, index, found);
			boolean finished = false;
			int offset = index;

			// search the following groups until a match is found or the start group comes round again
			while ((found == -1) && (!finished)) {
				// Moves from group to group through getGroupAt(offset, true). The search stops
				// when a group with the starting index comes round again or getGroupAt returns
				// null.
				group = rosterList.getGroupAt(offset, true);
				if (group != null) {
					offset = group.index;
					if (group.index != index) {
						found = findIndexOf(text, group, offset, -1);
					} else {
						if (group.index == index)
							finished = true;
					}
				} else {
					finished = true;
				}
			}
			// A match moves the cursor to the returned index, scrolls it into view and repaints.
			// When nothing matches, the cursor stays where it was.
			if (found != -1) {
				rosterList.selectIndex(found);
				rosterList.updateScroll();
				super.app.repaint();
			}
		}
	}

	public void onSessionChange(int index) {
		// Only change codes 1, 2, 3 and 6 react. The refresh runs only while this screen is shown
		// with no menu, while codes 1 and 6 show the unread summary in any state.
		if (index == 1 || index == 2 || index == 3 || index == 6) {
			if (super.app.getCurrentScreen() == this && !super.menuOpen) {
				refreshAfterChange();
			}
			if (index == 6 || index == 1) {
				super.app.showUnreadSummary(true);
			}
		}
	}

	/**
	 * With a notification pending, a 500 ms timer starts. With none, the first five cached icons
	 * are dropped and notificationSlot becomes -1, which makes paintOverlay draw nothing. fileIcon
	 * and voicemailIcon stay cached.
	 */
	public void refreshAfterChange() {
		// Pending state and the call alert are cleared first, so neither survives the unread check
		// that follows.
		super.app.clearPending();
		super.app.stopCallAlert();
		if (MainController.getUnreadTotal() != 0) {
			// A positive unread total starts a 500 ms blink timer and switches blinking on.
			super.app.startBlinkTimer(500);
			super.app.setBlinking(true);
		} else {
			buzzIcon = null;
			messageIcon = null;
			callIcon = null;
			authIcon = null;
			chatIcon = null;

			MainController.notificationSlot = -1;
			hideNotification();
		}

		// The soft menu is rebuilt only when the current screen is a ChatScreen.
		if (super.app.getCurrentScreen() instanceof ChatScreen) {
			buildMenu();
		}
	}

	/**
	 * This needs rosterList, so it runs only after buildItems. buildMenu can run twice here,
	 * once through refreshAfterChange.
	 */
	public void refreshView() {
		super.app.getSession().setSelectListener(this);
		if (isShownWithoutMenu()) {
			refreshAfterChange();
		}
		buildMenu();
		rosterList.resetScroll();
	}

	public void updateItems() {
		// recalculate runs before relayout, so the layout uses updated sizes.
		rosterList.recalculate();
		rosterList.relayout();

		// The type-ahead bar is laid out again with the current bottom bar height and item font,
		// when it exists.
		if (super.typeAheadBar != null)
			super.typeAheadBar.layout(super.bottomBarHeight, super.itemFont);

		rosterList.setActive(true);
	}

	public void paintOverlay(Graphics g) {
		// The icon is drawn only when a notification slot is set, no overlay from openUnread is
		// waiting, no menu, dialog or popup is open, and the type-ahead bar is not expanded.
		if (MainController.notificationSlot != -1 && !super.pendingPlayback
				&& !super.menuOpen && (super.dialogStack == null || super.dialogStack.empty())
				&& super.app.getPopup() == null
				&& (super.typeAheadBar == null || !super.typeAheadBar.isExpanded())) {

			// The message icon is loaded before the slot is read, because its height positions
			// every notification icon.
			if (messageIcon == null)
				messageIcon = super.app.getUiHelper().loadImage("notificationmessage");

			int imageHeight;
			if (messageIcon == null) {
				imageHeight = 0;
			} else {
				imageHeight = messageIcon.getHeight();
			}

			// The icon sits at width - 7 - imageHeight, e.g. width 240 and a 16 px icon give x
			// 217. A missing message icon gives height 0.
			int xPos = super.width - 5 - 1 - imageHeight - 1;
			// Centres the icon vertically in the bottom bar. Example: height 320, bottomBarHeight 30 and
			// a 16 px icon give y = 320 - 30 + 7 = 297.
			int yPos = super.height - super.bottomBarHeight + (super.bottomBarHeight - imageHeight)
					/ 2;

			// Slots 1 to 7 draw the message, buzz, call, request, chat, file and voicemail icons.
			// A slot whose icon cannot be loaded draws nothing.
			switch (MainController.notificationSlot) {
			case 1: {
				if (messageIcon == null)
					messageIcon = super.app.getUiHelper().loadImage(
							"notificationmessage");
				if (messageIcon != null) {
					g.drawImage(messageIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			}

			case 2: {
				if (buzzIcon == null)
					buzzIcon = super.app.getUiHelper().loadImage(
							"notificationbuzz");
				if (buzzIcon != null) {
					g.drawImage(buzzIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			}

			case 3: {
				if (callIcon == null)
					callIcon = super.app.getUiHelper().loadImage(
							"notificationcall");
				if (callIcon != null) {
					g.drawImage(callIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			}

			case 4: {
				if (authIcon == null)
					authIcon = super.app.getUiHelper().loadImage(
							"notificationauth");
				if (authIcon != null) {
					g.drawImage(authIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			}

			case 5: {
				if (chatIcon == null)
					chatIcon = super.app.getUiHelper().loadImage(
							"notificationchat");
				if (chatIcon != null) {
					g.drawImage(chatIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			}

			case 6: {
				if (fileIcon == null)
					fileIcon = super.app.getUiHelper().loadImage(
							"notificationfile");
				if (fileIcon != null) {
					g.drawImage(fileIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			}

			case 7: {
				if (voicemailIcon == null)
					voicemailIcon = super.app.getUiHelper().loadImage(
							"notificationvoicemail");
				if (voicemailIcon != null)
					g.drawImage(voicemailIcon, xPos, yPos,
							Graphics.TOP | Graphics.LEFT);
				break;
			}

			default:
				break;
			}
		}
	}

	public void paintBackground(Graphics g) {
		// The orange bar covers the full width from the top down to topY.
		ChatView.drawOrangeBar(g, 0, 0, super.width, super.topY);
		if (super.headerImage != null) {
			// The header image is centred horizontally and drawn 1 pixel below the top, e.g. width
			// 240 and a 100 px image give x 70.
			int xPos = (super.width - super.headerImage.getWidth()) / 2;
			g.drawImage(super.headerImage, xPos, 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Opens composer 12 for the first unread file (mode 6). The entry is flagged, then a new
	 * BoshSession is built from its country, timestamp and formatted text, with address and
	 * sourceId taken from it. No file entry means no action.
	 */
	private void openFirstUnreadFile() {
		BoshSession entry = findFirstUnread(6);
		if (entry != null) {
			// The record is flagged before the copy is built, and its text is read after the flag
			// is set.
			Account.setFlag(6, entry.kind, true);
			String text = Account.getRecordText(6, entry.kind);
			BoshSession copy = new BoshSession(entry.country, false, null,
					entry.timestamp, text);
			copy.address = entry.birthMonth;
			copy.sourceId = entry.kind;
			super.app.showComposer(12, copy);
		}
	}

	/**
	 * Opens the entry, then flags it only for modes 1 and 4 when it is not authenticated.
	 * Mode 3 with an unauthenticated entry acknowledges its priority instead.
	 */
	private void openEntry(int mode, BoshSession entry) {
		super.app.showRecord(mode, entry, true);
		// Example: mode 1 with an unauthenticated entry flags it, while mode 3 with an
		// unauthenticated entry acknowledges the entry's priority. Any mode with an authenticated
		// entry only shows it.
		if (mode != 1 && mode != 4 || entry.authenticated) {
			if (mode == 3 && !entry.authenticated) {
				super.app.getSession().acknowledge(entry.priority);
			}
			return;
		}
		Account.setFlag(mode, entry.kind, true);
	}

	/**
	 * Returns the first entry that is not authenticated. If every entry is authenticated, the
	 * loop ends on the last one and returns it rather than null. Null comes back only for a
	 * missing or empty list.
	 */
	private BoshSession findFirstUnread(int mode) {
		Vector items = Account.loadRecords(mode, false);
		if (items != null && items.size() > 0) {
			BoshSession entry = null;
			for (int i = 0; i < items.size(); i++) {
				entry = (BoshSession) items.elementAt(i);
				if (!entry.authenticated)
					break;
			}
			return entry;
		}

		return null;
	}

	/**
	 * Label for the expand/collapse entry (command 83): MENU_HIDE_GROUP while expanded and MENU_SHOW_GROUP
	 * while collapsed, both with the group name. Returns null for a list with no entries.
	 */
	private String getExpandLabel(BaseList group) {
		if (group.getEntryCount() > 0) {
			if (group.expanded) {
				return MainController.getText(MENU_HIDE_GROUP, group.title);
			}
			return MainController.getText(MENU_SHOW_GROUP, group.title);
		}

		return null;
	}

	/**
	 * A null icon clears the list icon. Before rosterList exists, the call is ignored.
	 */
	public void setAvatar(Image icon) {
		if (rosterList != null && icon != null) {
			rosterList.setIcon(icon);
			return;
		}
		if (icon == null && rosterList != null) {
			rosterList.setIcon(null);
		}
	}

	/**
	 * Mode 16 exits the application; every other mode goes back.
	 */
	public void onDialogTimeout(int mode) {
		if (mode != 16) {
			super.app.goBack();
			return;
		}
		Quabedor.exitApp();
	}

	/**
	 * Clears awaitedJid and pendingPrompt, so a late roster reply no longer matches in
	 * handleStanza.
	 */
	public void onDialogCancel(int mode) {
		super.app.awaitedJid = null;
		super.pendingPrompt = -1;
		super.app.goBack();
	}

	public void clearSelection() {
		// Cases 6 and 106 call this right after setSelection, so a contact or group stored earlier
		// does not carry over into the group actions. It also resets the ContactActions.
		currentGroup = null;
		selectedContact = null;
		super.app.getContactActions().reset();
	}

	/**
	 * rosterList is not created here. buildItems builds it, and methods that use rosterList without
	 * a null check need that call first.
	 */
	public ChatScreen() {
		// The select listener is registered here and again in refreshView and openUnread, so
		// selections on the session reach this screen.
		super.app.getSession().setSelectListener(this);

		// The type-ahead bar is built with the item font and bottom bar height. onStart and onStop
		// subtract and add its height from the list.
		super.typeAheadBar = new MenuCommand(1, super.itemFont, super.bottomBarHeight, this);
		super.typeAheadBar.setVisible(true);

		super.showHint = true;
	}

	public void buildItems() {
		// The title is cut to the screen width with the title font before it is stored as the
		// header text.
		setTitle(ChatView.truncateToWidth(
				super.titleFont,
				super.width,
				MainController.getText(APP_NAME)));

		// shownGroups holds the same Vector as getGroups(). accept inserts into it and
		// onDialogOk removes from it, and the same Vector is handed to rosterList.
		rosterList = new RosterList(
				super.width,
				super.listHeight,
				1,
				1,
				super.itemFont,
				this);
		// The list is added to the screen before its items are set and before buildMenu runs.
		addItem(rosterList);

		shownGroups = super.app.getGroups();
		rosterList.setItems(shownGroups);
		// The soft menu is built last, once the list and the groups exist.
		buildMenu();
	}

	public void showMainMenu() {
		// Stacks the same items as case 100 but as a separate menu titled MAIN_MENU_TITLE, and its
		// commands return to onDialogChanged.
		stackDialog(MenuCommand.createMenu(
				buildMainMenuItems(),
				this,
				this,
				MainController.getText(MAIN_MENU_TITLE)));
	}

	public void showPrimaryMenu() {
		// The same five entries as case 2, stacked directly with the MY_STATUS_TITLE title.
		MenuCommand[] command = new MenuCommand[5];
		command[0] = new MenuCommand(48, MainController.getText(MENU_STATUS_MESSAGE), null, true, false);
		command[1] = new MenuCommand(8, MainController.getText(MENU_SET_STATUS), false, true);
		command[2] = new MenuCommand(48, MainController.getText(MENU_MOOD), null, true, false);
		command[3] = new MenuCommand(48, MainController.getText(MENU_PROFILE), null, true, false);
		command[4] = new MenuCommand(55, MainController.getText(MENU_PROFILE_PICTURE), false, true);

		stackDialog(MenuCommand.createMenu(
				command,
				this,
				this,
				MainController.getText(MY_STATUS_TITLE)));
	}

	/**
	 * These listener callbacks take no action on this screen.
	 */
	public void onShow() {
	}

	public void onHide() {
	}

	public void onClose() {
	}

	public void onOpen() {
	}

	public void onReset() {
	}

	public void onRecorded(byte[] data, long duration) {
	}

	public void onList(int mode, Vector entries) {
	}

	public void onFailure(Exception e, boolean notice) {
	}

	public void onFilePicked(int mode, BoshSession entry) {
	}

	public void onSnapshot(byte[] data) {
	}

	/**
	 * The main list takes no action on connection notices, as with onSnapshot and onRecorded.
	 */
	public void onConnected() {
	}

	public void onDisconnected() {
	}

	public void setGroups(Vector groups) {
		// Replaces the list's items without updating shownGroups, so accept and resetContacts keep
		// working on whatever shownGroups holds.
		rosterList.setItems(groups);
	}

	public void removeContact(RosterContact contact) {
		// The contact is removed from the list's rows and the list is rebuilt, without a repaint.
		rosterList.removeContact(contact);
		rosterList.refreshList();
	}

	public void refreshContacts() {
		rosterList.refreshList();
		super.app.repaint();
	}

	public void onStart() {
		// onStart and onStop must run in pairs. Each shrinks or grows listHeight by the type-ahead
		// bar height, e.g. 280 with a 20 px bar becomes 260 and then 280 again.
		super.listHeight -= super.typeAheadBar.getHeight();
		rosterList.setHeight(super.listHeight);
	}

	public void onStop() {
		super.listHeight += super.typeAheadBar.getHeight();
		rosterList.setHeight(super.listHeight);
	}

	/**
	 * Acts only while a notification is pending; openUnread(false) then opens or lists the unread
	 * items.
	 */
	public void onRightSoftKey() {
		if (MainController.notificationSlot != -1) {
			openUnread(false);
		}
	}

	/**
	 * A SecurityException gets the PHONEBOOK_ACCESS_DENIED text. Any other exception shows its own message,
	 * which may be null.
	 */
	public void onError(Exception e) {
		if (e instanceof SecurityException) {
			super.app.showMessage(MainController.getText(PHONEBOOK_ACCESS_DENIED),
					false, false);
			return;
		}
		super.app.showMessage(e.getMessage(), true, false);
	}

	public void onPhonebookRead(XmppConnection[] entries) {
		// The read entries go to the selection screen with true as the second argument, and the
		// screen is repainted.
		super.app.showSelection(entries, true);
		super.app.repaint();
	}

	public void setSelection(Object selection) {
		this.selection = selection;
		// The ContactActions receive the same object as payload, so operator calls, chats, buzzes
		// and messages act on what the list has selected.
		super.app.getContactActions().setPayload(selection);
	}

	/**
	 * Drops the pending-notification icon once nothing unread is left: notificationSlot goes back to -1,
	 * so paintOverlay draws nothing, and the blink timer stops when it has no other use. Runs
	 * from refreshAfterChange and, through ChatView.applyPendingRefresh, when a menu closes with a
	 * refresh pending; with unread items left the notification stays.
	 */
	public void hideNotification() {
		if (MainController.getUnreadTotal() == 0) {
			MainController.notificationSlot = -1;
		}
		// stopBlinkTimerIfIdle and the repaint run even when unread items remain.
		super.app.stopBlinkTimerIfIdle();
		super.app.repaint();
	}

	/**
	 * The first unread chat arrived while the conversations are not shown: the counters take it
	 * in, the notification starts blinking and the soft menu gains the entry back to the chats.
	 */
	public void markUnread() {
		super.app.updateCounters();
		// The blink timer starts only when the updated counters show something unread.
		if (MainController.getUnreadTotal() > 0) {
			super.app.startBlinkTimer(500);
		}
		buildMenu();
		super.app.repaint();
	}

	/**
	 * The default view, after login and on every return to the main screen. The groups are taken
	 * again, since buildRoster replaces the Vector, the list goes back to its first row and the
	 * screen takes keys.
	 */
	public void showDefault() {
		if (rosterList != null) {
			shownGroups = super.app.getGroups();
			rosterList.setItems(shownGroups);
			rosterList.resetScroll();
		}
		setActive(true);
	}

	/**
	 * A contact's presence, name or groups changed. The groups have re-sorted their entries, so
	 * the rows are rebuilt; the cursor stays on the same object.
	 */
	public void updateContact(RosterContact contact) {
		if (rosterList != null) {
			rosterList.refreshList();
		}
		if (super.app.getCurrentScreen() == this) {
			super.app.repaint();
		}
	}

	/**
	 * The own status text or avatar hash changed (presence from another own resource).
	 */
	public void updateOwnStatus() {
		if (rosterList != null) {
			rosterList.repaintItems();
		}
		super.app.repaint();
	}

	/**
	 * A new ChatScreen starts with menuOpen set and no menu, so it takes no keys and buildMenu
	 * builds no soft menu. Activating it (once the login notice is dismissed, or by showDefault)
	 * clears that state, builds the menu and lets the list show its cursor. A menu the user
	 * opened stays open.
	 */
	public void setActive(boolean active) {
		// menuOpen and needsRefresh are reset only when no menu object exists, so a menu the user
		// opened keeps its state.
		if (active && super.menu == null) {
			super.menuOpen = false;
			super.needsRefresh = false;
		}
		if (active) {
			buildMenu();
		}
		// The list follows the active flag once it exists, and the screen repaints in every case.
		if (rosterList != null) {
			rosterList.setActive(active);
		}
		super.app.repaint();
	}

	/**
	 * Shows the list again after a group left app.getGroups().
	 */
	public void resetContacts() {
		if (rosterList != null) {
			shownGroups = super.app.getGroups();
			rosterList.setItems(shownGroups);
		}
	}

	/**
	 * The bottom-left label while the soft menu is closed; null gives the default "Menu".
	 */
	public void setMenuTitle(String label) {
		// A null label gives the LABEL_MENU text, which buildMenu uses by passing null.
		super.title = (label != null) ? label : MainController.getText(LABEL_MENU);
	}

	/**
	 * The screen title; the caller has already cut it to the width.
	 */
	public void setTitle(String text) {
		super.headerText = text;
	}

	/**
	 * True while this screen is shown and no menu is open, the state in which refreshView also
	 * refreshes the notification.
	 */
	public boolean isShownWithoutMenu() {
		return super.app.getCurrentScreen() == this && !super.menuOpen;
	}

	/**
	 * The item selection (ChatView's): MainController.paint re-applies it on every paint and goBack
	 * puts it on the first item (-1), the list; the roster's cursor stays where the keys put it
	 * (showDefault puts it on the first row when the main screen is shown anew).
	 */
	public void setSelection(int index) {
		// Before buildItems has created the list, the selection request is ignored.
		if (rosterList == null) {
			return;
		}
		super.setSelection(index);
	}

	public boolean isKeyHandled(int keyCode, int repeatCount) {
		// Returns false for every key code and repeat count.
		return false;
	}

}
