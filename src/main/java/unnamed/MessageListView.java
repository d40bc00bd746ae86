/*
 * Draws a scrollable list of message and notification entries, each a BoshSession, and acts on the
 * selected one. setMessages supplies the vector and resets content height, selection and scroll.
 * onKey moves selectedIndex with wrap-around and adjusts scrollY so the selected row stays wholly
 * in view. paint draws only the rows that overlap the view, picks icons by each entry's
 * pollingInterval and loads each icon on first use. Fire opens a record, composer, dialog or
 * contact screen according to the same pollingInterval, and for some kinds marks the entry in
 * storage and in memory.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List view for incoming messages and notifications.
 * 
 */
public class MessageListView extends LoginTask
{
	private Vector messages;

	private Image iconMessage, iconRead, iconCall, iconBuzz, iconVoicemail,
			iconNew, iconFile, iconAuth;

	private Font plainFont, boldFont, timeFont;

	private int nameBaseline, timeBaseline;

	private int rowHeight, selectedIndex = -1;

	private int	iconRowHeight;

	private int	viewHeight;

	private int	mode;

	public MessageListView(int width, int height, ChatView parent, int mode)
	{
		super(0, 20, 0, 0, 0, 0, parent);

		// state later sets the width of the selection bar in paint; progress gets the same width
		// before clampLimit runs.
		state = width;
		progress = state;
		clampLimit();
		viewHeight = height;
		this.mode = mode;
		// This local icon only sizes the rows; the field iconMessage stays null until paint loads
		// it.
		Image iconMessage = this.app.getUiHelper().loadImage("message");
		plainFont = ChatView.getFontForSize(ChatView.getTextSize());
		boldFont = ChatView.getBoldFontForSize(ChatView.getTextSize());
		timeFont = ChatView.getFontForSize(ChatView.getTextSize());
		nameBaseline = ChatView.getBaselineFor(boldFont);
		timeBaseline = ChatView.getBaselineFor(timeFont);

		// Row height is the icon height plus 4, raised to the bold font height plus 4 when that is
		// taller or no icon loaded, then plus 4 and one line of timeFont. Example: icon 16, bold
		// font 14 and time font 14 give 20, then 38.
		if (iconMessage != null)
		{
			iconRowHeight = iconMessage.getHeight() + 4;
		}
		if (iconRowHeight < boldFont.getHeight())
		{
			iconRowHeight = boldFont.getHeight() + 4;
		}
		rowHeight = iconRowHeight + 4 + timeFont.getHeight();
	}

	public boolean isFocusable()
	{
		return false;
	}

	public int getHeight()
	{
		return viewHeight;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * A row counts as visible only if it lies wholly inside the view. scrollY is the scroll
	 * offset and is zero or negative. Example: offset -44, row 3 and row height 44 give a top of
	 * 88, which is visible if 88 + 44 <= viewHeight.
	 */
	private boolean isRowVisible(int index)
	{
		int itemTop = scrollY + index * rowHeight;
		if (itemTop >= 0 && itemTop + rowHeight <= viewHeight)
		{
			return true;
		}
		return false;
	}

	public void setMessages(Vector messages)
	{
		this.messages = messages;
		// A non-empty vector resets selection and scroll to the top; an empty one only zeroes the
		// content height, and null changes neither.
		if (this.messages != null && this.messages.size() > 0)
		{
			totalContentHeight = this.messages.size() * rowHeight;
			selectedIndex = 0;
			scrollY = 0;
		}
		else if (this.messages != null && this.messages.size() == 0)
		{
			totalContentHeight = 0;
		}
		requestRepaint();
	}

	/**
	 * Only up and down moves return true; fire and every other key return false.
	 */
	public boolean onKey(int keyCode, int gameAction)
	{

		int delta = 0;
		int step = rowHeight;
		// down, unless the key is '8'
		if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && messages != null)
		{
			int newSelection = selectedIndex + 1;

			// Moving past the last row wraps to the first row and scrolls to the top.
			if (newSelection >= messages.size())
			{

				scrollY = 0;
				selectedIndex = 0;
				// scroll to top;
				return true;
			}

			selectedIndex++;
			if (!isRowVisible(newSelection))
			{

				// delta is the content still hidden below the view, capped at one row, so the last
				// row ends flush with the bottom. Example: 10 rows of 38 (380), viewHeight 200 and
				// scrollY -170 leave 10, so scrollY becomes -180.
				delta = totalContentHeight - (-scrollY + viewHeight);
				if (step <= delta)
				{
					delta = step;
				}
				scrollY -= delta;
			}

		}
		// up, unless the key is '2'
		else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 && messages != null)
		{

			int newSelection = selectedIndex - 1;
			if (newSelection < 0)
			{
				// Moving above the first row wraps to the last row and scrolls the end of the list
				// to the bottom of the view, clamped to 0 when the list is shorter than the view.
				scrollY = viewHeight - totalContentHeight;

				// end of the list so make sure hint is 0
				if (scrollY > 0)
				{
					scrollY = 0;
				}
				selectedIndex = messages.size() - 1;
				return true;
			}
			selectedIndex--;
			if (!isRowVisible(newSelection))
			{
				// Scrolling up is capped at one row and at -scrollY, so scrollY never rises above
				// 0.
				delta = -scrollY;
				if (step <= delta)
				{
					delta = step;
				}
				scrollY += delta;
			}
		}
		// fire, unless the key is '5'
		else if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
		{
			// Fire always returns false; the action depends on isActive and pollingInterval of the
			// entry at selectedIndex.
			if (messages != null && messages.size() > 0)
			{
				BoshSession entry = (BoshSession) messages
						.elementAt(selectedIndex);
				if (entry.isActive())
				{
					if (entry.pollingInterval == 1)
					{
						// Kind 1 marks the entry read once, in storage through setFlag and in
						// memory, then opens its record on every fire.
						if (!entry.authenticated)
						{
							Account.setFlag(entry.pollingInterval, entry.kind, true);
							entry.authenticated = true;
							requestRepaint();
						}
						app.showRecord(entry.pollingInterval, entry, mode);

						return false;

					}
					// buzz
					else if (entry.pollingInterval == 3)
					{
						// The first fire on kind 3 shows a dialog for the contact found by
						// birthMonth, acknowledges messageId with the session and marks the entry;
						// later fires open the record.
						if (!entry.authenticated)
						{
							RosterContact contact = app.findContact(entry.birthMonth);
							String notes = Account.getRecordText(
									3, entry.kind);
							app.showDialog(entry.stage, contact, notes, app);
							app.getSession().acknowledge(
									entry.messageId);
							Account.setFlag(entry.pollingInterval, entry.kind, true);
							entry.authenticated = true;
							requestRepaint();
							return false;
						}
						else if (entry.authenticated)
						{
							app.showRecord(entry.pollingInterval, entry,
									mode);
							return false;
						}
					}
					else if (entry.pollingInterval == 2)
					{
						// Kind 2 opens the record without marking the entry and then reaches the
						// final return false.
						app.showRecord(entry.pollingInterval, entry, mode);
					}
					// file
					else if (entry.pollingInterval == 6)
					{
						BoshSession roomEntry = BoshSession.toFileEntry(entry);
						Account.setFlag(entry.pollingInterval, entry.kind, true);
						app.openComposer(11,
								roomEntry, mode);
						return false;
					}
					// call
					else if (entry.pollingInterval == 4)
					{
						if (!entry.authenticated)
						{
							Account.setFlag(entry.pollingInterval, entry.kind, true);
							entry.authenticated = true;
							requestRepaint();
						}
						app.showRecord(entry.pollingInterval, entry, mode);

						return false;
					}
					// voicemail
					else if (entry.pollingInterval == 7)
					{
	
						BoshSession roomEntry = BoshSession.toFileEntry(entry);
						Account.setFlag(entry.pollingInterval, entry.kind, true);
						if (!entry.authenticated)
						{
							Account.setFlag(entry.pollingInterval, entry.kind, true);
							entry.authenticated = true;
							requestRepaint();
						}
						app.openComposer(14,
								roomEntry, mode);
						return false;
					}

				}
				else
				{
					// An inactive entry acts only in mode 5: a RosterContact is built from
					// birthMonth, the current screen is recorded with setScreenBeforeRequest, and
					// the contact screen opens.
					if (mode == 5)
					{
						BoshSession notification = (BoshSession) messages
								.elementAt(selectedIndex);
						RosterContact tempEntry = new RosterContact(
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
		// Only rows that overlap the band from y to y + viewHeight are drawn.
		int y = this.y + scrollY;
		if (messages == null || messages.size() <= 0)
		{
			return;
		}
		int count = messages.size();
		for (int i = 0; i < count; i++, y += rowHeight)
		{
			if (y + rowHeight > this.y
					&& y < this.y + viewHeight)
			{
				if (i == selectedIndex)
				{

					// draw selected item
					g.setColor(0x6699CC); // blue
					// The bar spans state - 2 pixels, inset 1 pixel on each side of the row.
					g.fillRect(x + 1, y + 1, state - 2,
							rowHeight - 2);
				}
				BoshSession entry = (BoshSession) messages.elementAt(i);

				Image mainIcon = null, overlayIcon = null;
				// Kind 4 uses the call icon; every other kind uses the read or unread message
				// icon, chosen by authenticated.
				switch (entry.pollingInterval)
				{
				case 4:
					if (iconCall == null)
						iconCall = app.getUiHelper().loadImage("call");
					mainIcon = iconCall;
					break;
				default:
					if (entry.authenticated)
					{
						if (iconRead == null)
							iconRead = app.getUiHelper().loadImage(
									"readmessage");
						mainIcon = iconRead;
					}
					else
					{
						if (iconMessage == null)
							iconMessage = app.getUiHelper().loadImage("message");
						mainIcon = iconMessage;
					}

					break;
				}

				// Kinds 3, 5, 6 and 7 add an overlay icon; the others have none.
				switch (entry.pollingInterval)
				{
				case 3:
					if (iconBuzz == null)
						iconBuzz = app.getUiHelper().loadImage(
								"notificationbuzz");
					overlayIcon = iconBuzz;
					break;
				case 5:
					if (iconAuth == null)
						iconAuth = app.getUiHelper().loadImage(
								"notificationauth");
					overlayIcon = iconAuth;
					break;
				case 6:
					if (iconFile == null)
						iconFile = app.getUiHelper().loadImage(
								"notificationfile");
					overlayIcon = iconFile;
					break;
				case 7:
					if (iconVoicemail == null)
						iconVoicemail = app.getUiHelper().loadImage(
								"notificationvoicemail");
					overlayIcon = iconVoicemail;
					break;
				}

				// draw the main icon
				if (mainIcon != null)
					g.drawImage(mainIcon, x + 2,
							y + (rowHeight - mainIcon.getHeight()) / 2,
							Graphics.LEFT | Graphics.TOP);
				// The RIGHT|BOTTOM anchor sits at the main icon's right and bottom edges, so the
				// overlay's bottom-right corner meets the main icon's.
				if (mainIcon != null && overlayIcon != null)
					// draw the notification icon beside it
					g.drawImage(overlayIcon, x + 2
							+ mainIcon.getWidth(),
							y
									+ (rowHeight - mainIcon.getHeight())
									/ 2 + mainIcon.getHeight(),
							Graphics.RIGHT | Graphics.BOTTOM);

				// Entries not yet authenticated get the new icon at the main icon's top-left
				// position.
				if (!entry.authenticated)
				{
					if (iconNew == null)
						iconNew = app.getUiHelper().loadImage("new");
					g.drawImage(iconNew, x + 2, y
							+ (rowHeight - mainIcon.getHeight()) / 2,
							Graphics.LEFT | Graphics.TOP);

				}
				if (i != selectedIndex)
					g.setColor(0x000000);
				else
					g.setColor(0xffffff);
				
				// Text starts 4 pixels past the main icon, and its width is limit minus that
				// shift.
				int iconshift = 4;
				if (mainIcon != null)
					iconshift += mainIcon.getWidth();

				// draw name to screen
				Font font = boldFont;

				// Rows with authenticated set use plainFont; all other rows use boldFont.
				if (entry.authenticated)
				{
					font = plainFont;
					g.setFont(plainFont);
				}

				g.setFont(font);

				String nameStr = entry.gender;

				// Call rows with priority above 1 show it in parentheses, e.g. priority 3 adds "
				// (3)" after the name.
				if (entry.pollingInterval == 4)
				{
					if (entry.priority > 1)
						nameStr = nameStr + " (" + entry.priority + ")";
				}

				String line = ChatView.truncateToWidth(font, limit
						- iconshift, nameStr);
				g.drawString(line, x + 2 + iconshift, y
						+ nameBaseline + 2, Graphics.BASELINE | Graphics.LEFT);

				// draw the second text line
				g.setFont(timeFont);
				int descY = y + iconRowHeight + timeBaseline + 1;
				
				// Kind 5 rows show only the name line.
				if(entry.pollingInterval == 5)
					continue;
				
					String region = "";
					String dateStr = "";
					// The second line is region, a space, then address, truncated to the same
					// width as the name.
					region = entry.region;
					dateStr += " " + entry.address;
	
					line = ChatView.truncateToWidth(timeFont, limit
							- iconshift, region + dateStr);
	
					g.drawString(line, x + 2 + iconshift, descY,
							Graphics.BASELINE | Graphics.LEFT);
				
			}
		}
	}

}
