/*
 * Wraps one notice string in a public field; the constructor stores it as given, null included.
 */
package unnamed;

/**
 * An unread message from the record store as a notice (Account.getMessages); the splash screen shows
 * the first one's text as its subtitle.
 */
public class ChatMessage {

	/** The notice text. */
	public String text;

	public ChatMessage(String text) {
		this.text = text;
	}
}
