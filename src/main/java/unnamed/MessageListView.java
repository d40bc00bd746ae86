package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List view for incoming messages and notifications.
 * 
 */
public class MessageListView extends ScreenItem
{
	private Vector messages;

	private Image iconMessage, iconRead, iconCall, iconAction, iconVoicemail,
			iconNew, iconFile, iconAuth;

	private Font boldFont, normalFont, timeFont;

	private int textOffset, timeFontHeight;

	private int rowHeight, selectedIndex = -1;

	private int	iconRowHeight;

	private int	viewHeight;

	private int	mode;

	public MessageListView(int count, int height, Screen app, int _mode)
	{
		super(0, 20, 0, 0, 0, 0, app);

		state = count;
		progress = state;
		clampLimit();
		viewHeight = height;
		mode = _mode;
		// This local variable hides the field of the same name, so the field stays null until
		// paint loads the icon.
		Image iconMessage = this.app.getUiHelper().loadImage("message");
		boldFont = Screen.getFontForSize(Screen.getVolumeLevel());
		normalFont = Screen.getBoldFontForSize(Screen.getVolumeLevel());
		timeFont = Screen.getFontForSize(Screen.getVolumeLevel());
		textOffset = Screen.getBaselineFor(normalFont);
		timeFontHeight = Screen.getBaselineFor(timeFont);

		// Worked example: a 16 px icon gives an icon row of 20. A 22 px font then raises it to 26.
		// With a 14 px time font, each row is 26 + 4 + 14 = 44.
		if (iconMessage != null)
		{
			iconRowHeight = iconMessage.getHeight() + 4;
		}
		if (iconRowHeight < normalFont.getHeight())
		{
			iconRowHeight = normalFont.getHeight() + 4;
		}
		rowHeight = iconRowHeight + 4 + timeFont.getHeight();
	}

	public boolean isReady()
	{
		return false;
	}

	public int getDefaultCode()
	{
		return viewHeight;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * A row counts as visible only if it lies wholly inside the view. heightHint is the scroll
	 * offset and is zero or negative. Example: offset -44, row 3 and row height 44 give a top of
	 * 88, which is visible if 88 + 44 <= viewHeight.
	 */
	private boolean isRowVisible(int _index)
	{
		int itemTop = heightHint + _index * rowHeight;
		if (itemTop >= 0 && itemTop + rowHeight <= viewHeight)
		{
			return true;
		}
		return false;
	}

	/**
	 * A non-empty vector resets the selection to the first row and the scroll to the top. An empty
	 * one only zeroes the content height, and null changes neither.
	 */
	public void setMessages(Vector messages)
	{
		this.messages = messages;
		if (this.messages != null && this.messages.size() > 0)
		{
			widthHint = this.messages.size() * rowHeight;
			selectedIndex = 0;
			heightHint = 0;
		}
		else if (this.messages != null && this.messages.size() == 0)
		{
			widthHint = 0;
		}
		releaseApp();
	}

	/**
	 * Game actions 6, 1 and 8 are Canvas.DOWN, UP and FIRE. Only up and down moves return true;
	 * fire and every other key return false.
	 */
	public boolean onKey(int keyCode, int gameAction)
	{

		int delta = 0;
		int step = rowHeight;
		// down, unless the key is '8'
		if (gameAction == 6 && keyCode != 56 && messages != null)
		{
			int newSelection = selectedIndex + 1;

			// Moving down from the last row wraps to the first row and scrolls back to the top.
			if (newSelection >= messages.size())
			{

				heightHint = 0;
				selectedIndex = 0;
				// scroll to top;
				return true;
			}

			selectedIndex++;
			if (!isRowVisible(newSelection))
			{

				// Scrolls by the content still hidden below the view, at most one row. Example:
				// content 440, view 200 and offset -220 leave 440 - 420 = 20, so the view moves 20
				// px.
				delta = widthHint - (-heightHint + viewHeight);
				if (step <= delta)
				{
					delta = step;
				}
				heightHint -= delta;
			}

		}
		// up, unless the key is '2'
		else if (gameAction == 1 && keyCode != 50 && messages != null)
		{

			int newSelection = selectedIndex - 1;
			if (newSelection < 0)
			{
				// Wrapping to the last row aligns the end of the content with the bottom of the
				// view. Example: 200 - 440 = -240. When all content fits, the offset is clamped to
				// 0.
				heightHint = viewHeight - widthHint;

				// end of the list so make sure hint is 0
				if (heightHint > 0)
				{
					heightHint = 0;
				}
				selectedIndex = messages.size() - 1;
				return true;
			}
			selectedIndex--;
			if (!isRowVisible(newSelection))
			{
				// Scrolls up by at most one row and never past an offset of 0.
				delta = -heightHint;
				if (step <= delta)
				{
					delta = step;
				}
				heightHint += delta;
			}
		}
		// fire, unless the key is '5'
		else if (gameAction == 8 && keyCode != 53)
		{
			if (messages != null && messages.size() > 0)
			{
				BoshSession ue = (BoshSession) messages
						.elementAt(selectedIndex);
				// Inactive entries only react in mode 5. There a temporary contact is built from
				// birthMonth and its contact view is opened.
				if (ue.isActive())
				{
					if (ue.pollingInterval == 1)
					{
						// Opening an entry for the first time sets authenticated and stores the
						// flag through Account.setFlag. Paint then shows the read icon and drops
						// the new badge.
						if (!ue.authenticated)
						{
							Account.setFlag(ue.pollingInterval, ue.kind, true);
							ue.authenticated = true;
							releaseApp();
						}
						app.showRecord(ue.pollingInterval, ue, mode);

						return false;

					}
					// buzz
					else if (ue.pollingInterval == 3)
					{
						// The first fire on a buzz opens the buzz and marks it handled. Later
						// fires open the plain notification instead.
						if (!ue.authenticated)
						{
							Contact c = app.findContact(ue.birthMonth);
							String notes = Account.getFormattedText(
									3, ue.kind);
							app.openBuzz(ue.stage, c, notes, app);
							app.getSession().acknowledge(
									ue.messageId);
							Account.setFlag(ue.pollingInterval, ue.kind, true);
							ue.authenticated = true;
							releaseApp();
							return false;
						}
						else if (ue.authenticated)
						{
							app.showRecord(ue.pollingInterval, ue,
									mode);
							return false;
						}
					}
					else if (ue.pollingInterval == 2)
					{
						app.showRecord(ue.pollingInterval, ue, mode);
					}
					// file
					else if (ue.pollingInterval == 6)
					{
						BoshSession ntce = BoshSession.toRoomEntry(ue);
						Account.setFlag(ue.pollingInterval, ue.kind, true);
						app.openComposer(11,
								ntce, mode);
						return false;
					}
					// call
					else if (ue.pollingInterval == 4)
					{
						if (!ue.authenticated)
						{
							Account.setFlag(ue.pollingInterval, ue.kind, true);
							ue.authenticated = true;
							releaseApp();
						}
						app.showRecord(ue.pollingInterval, ue, mode);

						return false;
					}
					// voicemail
					else if (ue.pollingInterval == 7)
					{
	
						BoshSession ntce = BoshSession.toRoomEntry(ue);
						Account.setFlag(ue.pollingInterval, ue.kind, true);
						if (!ue.authenticated)
						{
							Account.setFlag(ue.pollingInterval, ue.kind, true);
							ue.authenticated = true;
							releaseApp();
						}
						app.openComposer(14,
								ntce, mode);
						return false;
					}

				}
				else
				{
					if (mode == 5)
					{
						BoshSession notification = (BoshSession) messages
								.elementAt(selectedIndex);
						Contact tempEntry = new Contact(
								notification.birthMonth, null, null, null,
								8, null);
						app.setScreenBeforeRequest(app.getCurrentScreen());
						app.showContactScreen(1, tempEntry, mode);
						return false;
					}

				}
			}

			return false;
		}
		else
		{
			return false;
		}

		return true;
	}

	public void paint(Graphics g)
	{
		// Only rows that overlap the band from statusCode to statusCode + viewHeight are drawn.
		int y = statusCode + heightHint;
		if (messages == null || messages.size() <= 0)
		{
			return;
		}
		int t = messages.size();
		for (int i = 0; i < t; i++, y += rowHeight)
		{
			if (y + rowHeight > statusCode
					&& y < statusCode + viewHeight)
			{
				if (i == selectedIndex)
				{

					// draw selected item
					g.setColor(0x6699CC); // blue
					// The highlight is inset by 1 px on each side of the row.
					g.fillRect(type + 1, y + 1, state - 2,
							rowHeight - 2);
				}
				BoshSession ue = (BoshSession) messages.elementAt(i);

				Image mainPresence = null, overlayPresence = null;
				// Kind 4 always uses the call icon. Every other kind uses the read or unread
				// message icon, depending on authenticated.
				switch (ue.pollingInterval)
				{
				case 4:
					if (iconCall == null)
						iconCall = app.getUiHelper().loadImage("call");
					mainPresence = iconCall;
					break;
				default:
					if (ue.authenticated)
					{
						if (iconRead == null)
							iconRead = app.getUiHelper().loadImage(
									"readmessage");
						mainPresence = iconRead;
					}
					else
					{
						if (iconMessage == null)
							iconMessage = app.getUiHelper().loadImage("message");
						mainPresence = iconMessage;
					}

					break;
				}

				switch (ue.pollingInterval)
				{
				case 3:
					if (iconAction == null)
						iconAction = app.getUiHelper().loadImage(
								"notificationbuzz");
					overlayPresence = iconAction;
					break;
				case 5:
					if (iconAuth == null)
						iconAuth = app.getUiHelper().loadImage(
								"notificationauth");
					overlayPresence = iconAuth;
					break;
				case 6:
					if (iconFile == null)
						iconFile = app.getUiHelper().loadImage(
								"notificationfile");
					overlayPresence = iconFile;
					break;
				case 7:
					if (iconVoicemail == null)
						iconVoicemail = app.getUiHelper().loadImage(
								"notificationvoicemail");
					overlayPresence = iconVoicemail;
					break;
				}

				// draw the main icon
				if (mainPresence != null)
					g.drawImage(mainPresence, type + 2,
							y + (rowHeight - mainPresence.getHeight()) / 2,
							Graphics.LEFT | Graphics.TOP);
				// The overlay is anchored RIGHT|BOTTOM at the main icon's right and bottom edges,
				// so it covers that icon's bottom-right corner.
				if (mainPresence != null && overlayPresence != null)
					// draw the notification icon beside it
					g.drawImage(overlayPresence, type + 2
							+ mainPresence.getWidth(),
							y
									+ (rowHeight - mainPresence.getHeight())
									/ 2 + mainPresence.getHeight(),
							Graphics.RIGHT | Graphics.BOTTOM);

				if (!ue.authenticated)
				{
					if (iconNew == null)
						iconNew = app.getUiHelper().loadImage("new");
					g.drawImage(iconNew, type + 2, y
							+ (rowHeight - mainPresence.getHeight()) / 2,
							Graphics.LEFT | Graphics.TOP);

				}
				if (i != selectedIndex)
					g.setColor(0x000000);
				else
					g.setColor(0xffffff);
				
				int iconshift = 4;
				if (mainPresence != null)
					iconshift += mainPresence.getWidth();

				// draw name to screen
				Font font = normalFont;

				// Rows with authenticated set use boldFont; all other rows use normalFont.
				if (ue.authenticated)
				{
					font = boldFont;
					g.setFont(boldFont);
				}

				g.setFont(font);

				String nameStr = ue.gender;

				// Calls with more than one attempt show the count, for example "name (3)".
				if (ue.pollingInterval == 4)
				{
					if (ue.priority > 1)
						nameStr = nameStr + " (" + ue.priority + ")";
				}

				String line = Screen.truncateToWidth(font, limit
						- iconshift, nameStr);
				g.drawString(line, type + 2 + iconshift, y
						+ textOffset + 2, Graphics.BASELINE | Graphics.LEFT);

				// draw the second text line
				g.setFont(timeFont);
				// The second line's baseline sits below the icon row, one pixel under the time
				// font's baseline offset.
				int descY = y + iconRowHeight + timeFontHeight + 1;
				
				// Kind 5 entries get no second line.
				if(ue.pollingInterval == 5)
					continue;
				
					String region = "";
					String dateStr = "";
					region = ue.region;
					dateStr += " " + ue.address;
	
					line = Screen.truncateToWidth(timeFont, limit
							- iconshift, region + dateStr);
	
					g.drawString(line, type + 2 + iconshift, descY,
							Graphics.BASELINE | Graphics.LEFT);
				
			}
		}
	}

}
