// Text resource ids: each one names a line "id=text" in the resource file of its 500-id block.
package unnamed;

/**
 * Text ids used by the map, registration and radio-choice screens.
 * MainController.getText(id) reads the text from the file named in the comment above each group.
 */
public class CustomizableText {

	// /title.txt
	public static final int MAP_TITLE = 639;
	/**
	 * Ids of one file run consecutively: 639 to 641 all lie in 500 to 999, the block that the
	 * header comment ties to one file.
	 */
	public static final int STATUS_HEADER = 640;
	public static final int REGISTER_TITLE = 641;
	// /command.txt
	public static final int BACK_LABEL = 1196;
	/**
	 * 1196 to 1205 lie in 1000 to 1499, so a new id read from the same file must stay below 1500.
	 */
	public static final int AUTO_LOGIN_LABEL = 1197;
	public static final int INVISIBLE_LABEL = 1198;
	public static final int ONLINE_LABEL = 1199;
	public static final int BUSY_LABEL = 1200;
	public static final int AWAY_LABEL = 1201;
	public static final int REGISTER_BACK_LABEL = 1202;
	public static final int REGISTER_OK_LABEL = 1203;
	public static final int ZOOM_IN_LABEL = 1204;
	public static final int ZOOM_OUT_LABEL = 1205;
	// /text_serverconnection.txt
	public static final int FORGOT_PASSWORD_LINK = 4556;
	/**
	 * 4556 to 4566 lie in 4500 to 4999; moving a constant to another group means giving it an id
	 * in that group's block.
	 */
	public static final int LOGIN_BACK_LABEL = 4557;
	public static final int LOGIN_OK_LABEL = 4558;
	public static final int LOGIN_TITLE = 4559;
	public static final int PASSWORD_EMPTY = 4560;
	public static final int PASSWORD_HINT = 4561;
	public static final int PASSWORD_LABEL = 4562;
	public static final int PASSWORD_MISMATCH = 4563;
	public static final int PASSWORD_TOO_SHORT = 4564;
	public static final int USERNAME_EMPTY = 4565;
	public static final int USERNAME_LABEL = 4566;
	// /text_info.txt
	public static final int CONFIRM_PASSWORD_MESSAGE = 6187;
	/**
	 * 6187 to 6192 lie in 6000 to 6499.
	 */
	public static final int CONFIRM_PASSWORD_LABEL = 6188;
	public static final int FIELD_REQUIRED_FORMAT = 6189;
	public static final int MAP_LOCATION_FORMAT = 6190;
	public static final int MAP_LOCATION_RANGE_FORMAT = 6191;
	public static final int REGISTER_WARNING = 6192;
	// /text_error.txt
	public static final int INVALID_FIELD_FORMAT = 9533;
	/**
	 * 9533 and 9534 lie in 9500 to 9999.
	 */
	public static final int MAP_LOAD_FAILED = 9534;
	// /text_profile.txt
	public static final int CHECK_FIELDS_MESSAGE = 11044;
	/**
	 * 11044 and 11045 lie in 11000 to 11499.
	 */
	public static final int TIMEOUT_MESSAGE = 11045;
	// /text_phonelist.txt
	public static final int PHONE_EMPTY = 12053;
	/**
	 * 12053 to 12059 lie in 12000 to 12499; an id past 12499 would be looked up in another file's
	 * block.
	 */
	public static final int PHONE_INSTRUCTIONS = 12054;
	public static final int PHONE_INVALID = 12055;
	public static final int PHONE_NUMBER_LABEL = 12056;
	public static final int PHONE_OK_LABEL = 12057;
	public static final int PHONE_REQUEST_SENT = 12058;
	public static final int PHONE_TITLE = 12059;
}
