/*
 * Turns the app's groups into a flat list of rows and keeps a cursor and a scroll offset over it.
 * setItems stores the shared groups Vector, and refreshList rebuilds the rows from it: each shown
 * group, followed by its entries while it is expanded. Every change to expansion, contacts or
 * order must go through refreshList again. The cursor feeds the screen's selection through
 * mirrorSelection only while the list is active. showCursor keeps the scroll offset between zero
 * and the window height minus the content height, and paint draws only the header and the rows
 * that fall inside both the window and the screen's list area.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The contact tree of the main list (ChatScreen). Each group of app.getGroups() (a BaseList: the
 * phonebook, the visited rooms, the contact groups) is a row (but an empty contact group while
 * empty groups are hidden), and while a group is expanded its
 * getItems() follow it as rows: ContactInfo, Contact or RosterContact. Above the rows a header
 * shows the own avatar and name. The list scrolls inside its window; ChatScreen hands
 * getContentHeight and getScrollOffset to ChatView for the scroll thumb.
 *
 * Every move of the cursor tells the screen the RosterContact or ContactGroup under it
 * (ChatScreen.setSelection), which the screen's menu commands act on. FIRE opens the contact menu,
 * the group menu or the history menu that ChatScreen builds; on the phonebook row it expands or
 * collapses it. RIGHT and LEFT expand and collapse any group.
 */
public class RosterList extends LoginTask {
	private ChatScreen screen;
	private Font font;
	private Vector groups;
	/**
	 * Flat row list built by refreshList: each shown group, then its entries while it is expanded.
	 * Only refreshList assigns it, and always with a new Vector.
	 */
	private Vector rows = new Vector();
	/**
	 * Row index of the focus, -1 while no row exists. refreshList and selectIndex keep it inside
	 * the rows; UP from -1 goes to the last row and DOWN from -1 to the first.
	 */
	private int cursor = -1;
	/* zero or negative, like ChatView's own scroll offset */
	private int scrollOffset;
	private int viewHeight;
	private int listWidth;
	private int rowHeight;
	private int headerHeight;
	/**
	 * Own avatar drawn in the header; its height can set headerHeight in measure.
	 */
	private Image avatar;
	/**
	 * While false, paint draws no highlight and mirrorSelection leaves the screen's selection
	 * alone; setActive(true) pushes the current row at once.
	 */
	private boolean active;
	/* image name -> Image, or Boolean.FALSE for a name that failed to load */
	private Hashtable images = new Hashtable();

	/**
	 * width and height are the screen's list area; marginX and marginY the gaps left and right of
	 * the rows.
	 */
	public RosterList(int width, int height, int marginX, int marginY, Font font, ChatScreen screen) {
		super(0, 20, 0, 0, marginX, marginY, screen);
		this.screen = screen;
		this.listWidth = width;
		this.viewHeight = height;
		this.font = font;
		// The screen builds its list again (rebuild), so the own avatar comes from the account.
		if (this.app.getAccount() != null) {
			this.avatar = this.app.getAccount().getIcon();
		}
		// Runs last because it reads the font and the avatar set above.
		this.measure();
	}

	/**
	 * Row height is the larger of the font and the presence icon, plus 4. The header is as tall as
	 * the avatar, or as the title font without one.
	 */
	private void measure() {
		// Font order is the screen's itemFont first, then the font passed in, then the font for
		// the current text size, so a later recalculate picks up a new itemFont.
		if (this.parent.itemFont != null) {
			this.font = this.parent.itemFont;
		}
		if (this.font == null) {
			this.font = ChatView.getFontForSize(ChatView.getTextSize());
		}
		int tallest = this.font.getHeight();
		// The "nimbuzzonline" icon stands for every presence icon when rows are sized; a 14 px
		// font with a 16 px icon gives a 20 px row.
		Image presence = this.getImage("nimbuzzonline");
		if (presence != null && presence.getHeight() > tallest) {
			tallest = presence.getHeight();
		}
		this.rowHeight = tallest + 4;
		int header = this.getHeaderFont().getHeight();
		if (this.avatar != null && this.avatar.getHeight() > header) {
			header = this.avatar.getHeight();
		}
		// For example, a 16 px title font and a 32 px avatar give a 36 px header; with no avatar
		// the header is 20.
		this.headerHeight = header + 4;
	}

	private Font getHeaderFont() {
		return this.parent.titleFont != null ? this.parent.titleFont : this.font;
	}

	/**
	 * Loads a resource image once. A grey copy is asked for with the suffix "#grey".
	 */
	private Image getImage(String name) {
		// A null from the table means the name was never asked for. Boolean.FALSE marks a failed
		// load, because a Hashtable cannot store null, so a missing image is not looked up again
		// on every paint.
		Object cached = this.images.get(name);
		if (cached == null) {
			Image image;
			if (name.endsWith("#grey")) {
				// Strips the five characters of "#grey" and loads the plain image through this
				// same cache, so "xmpponline#grey" stores both the colour image and its grey copy.
				// No grey copy is made when the plain image is missing.
				Image source = this.getImage(name.substring(0, name.length() - 5));
				image = source != null ? ChatView.toGrayscale(source) : null;
			} else {
				image = this.parent.loadImage(name);
			}
			cached = image != null ? (Object) image : (Object) Boolean.FALSE;
			this.images.put(name, cached);
		}
		return cached instanceof Image ? (Image) cached : null;
	}

	/**
	 * Takes the groups Vector (the one app.getGroups() returns, shared with the screen) and builds
	 * the rows from it.
	 */
	public void setItems(Vector groups) {
		// The Vector is kept, not copied, so later changes to the groups show up at the next
		// refreshList.
		this.groups = groups;
		this.refreshList();
	}

	/**
	 * Rebuilds the rows from the groups, for example after a group was expanded, a contact moved
	 * or a presence re-sorted a group. The cursor stays on the same object while it is still
	 * shown, and otherwise on the same row number (the last row at most).
	 */
	public void refreshList() {
		// Read from the old rows before they are replaced, so the cursor can be put back on the
		// same object.
		Object current = this.getCurrentObject();
		Vector built = new Vector();
		if (this.groups != null) {
			for (int i = 0; i < this.groups.size(); i++) {
				Object group = this.groups.elementAt(i);
				// Anything in groups that is not a BaseList is skipped and gets no row.
				if (!(group instanceof BaseList)) {
					continue;
				}
				BaseList list = (BaseList) group;
				// "Hide empty groups" (settings.wizardMode) leaves out a contact group with no entry to show.
				if (list instanceof ContactGroup && MainController.getSettings().wizardMode && list.getItems().size() == 0) {
					continue;
				}
				built.addElement(list);
				if (list.expanded) {
					Vector entries = list.getItems();
					if (entries != null) {
						// Presence updates re-sort the entries from the connection thread.
						synchronized (entries) {
							for (int j = 0; j < entries.size(); j++) {
								built.addElement(entries.elementAt(j));
							}
						}
					}
				}
			}
		}
		this.rows = built;
		// A contact is listed under each of its groups and under the default group, so the
		// occurrence nearest the old row is kept.
		int index = -1;
		if (current != null) {
			for (int i = 0; i < built.size(); i++) {
				// Strict less-than keeps the earlier row on a tie. With the old cursor on row 7
				// and the object now at rows 3 and 9, row 9 wins (distance 2 against 4).
				if (built.elementAt(i) == current && (index == -1 || Math.abs(i - this.cursor) < Math.abs(index - this.cursor))) {
					index = i;
				}
			}
		}
		// With the object gone, the cursor keeps its number within the new length. An old row 12
		// among 10 rows becomes row 9, a cursor of -1 becomes 0 once rows exist, and with no rows
		// the cursor becomes -1.
		if (index != -1) {
			this.cursor = index;
		} else if (this.cursor >= built.size()) {
			this.cursor = built.size() - 1;
		} else if (this.cursor < 0 && built.size() > 0) {
			this.cursor = 0;
		}
		// The scroll is fitted before the selection is pushed, so a shorter row list never leaves
		// the window scrolled past the end of the content.
		this.showCursor();
		this.mirrorSelection();
	}

	/**
	 * Measures the fonts and icons again and rebuilds the rows; ChatScreen.updateItems calls this
	 * after the text size changed.
	 */
	public void recalculate() {
		// Sizes come first, so the showCursor inside refreshList scrolls with the new row height.
		this.measure();
		this.refreshList();
	}

	/**
	 * Fits the rows to the current width and window again and keeps the cursor in view.
	 */
	public void relayout() {
		this.computeLimit();
		// showCursor also clamps the offset to the current window and content height.
		this.showCursor();
	}

	/**
	 * Only repaints, for changes that move no row (own presence, avatar, icons).
	 */
	public void repaintItems() {
		this.requestRepaint();
	}

	/**
	 * The contact leaves every contact group it is in; refreshList then drops its rows.
	 */
	public void removeContact(RosterContact contact) {
		// Without groups there is nothing to remove from.
		if (this.groups == null) {
			return;
		}
		for (int i = 0; i < this.groups.size(); i++) {
			Object group = this.groups.elementAt(i);
			// The phonebook and the room lists are skipped; only ContactGroup instances get
			// removeEntry.
			if (group instanceof ContactGroup) {
				((ContactGroup) group).removeEntry(contact);
			}
		}
	}

	/**
	 * Back to the top: first row focused, nothing scrolled.
	 */
	public void resetScroll() {
		// The offset is set directly rather than through showCursor, so the header is back in view
		// even if the list was scrolled.
		this.scrollOffset = 0;
		this.cursor = this.rows.size() > 0 ? 0 : -1;
		this.mirrorSelection();
	}

	/**
	 * Scrolls the focused row into view, after selectIndex.
	 */
	public void updateScroll() {
		this.showCursor();
	}

	/**
	 * Moves the cursor to row index; out-of-range indexes are ignored.
	 */
	public void selectIndex(int index) {
		// The scroll is not touched here; updateScroll does that separately.
		if (index >= 0 && index < this.rows.size()) {
			this.cursor = index;
			this.mirrorSelection();
		}
	}

	/**
	 * An active list shows its cursor and feeds the screen's selection; ChatScreen activates it
	 * once it takes keys.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			this.mirrorSelection();
		}
	}

	/**
	 * The window height; ChatScreen changes it while the type-ahead bar is shown or hidden.
	 */
	public void setHeight(int height) {
		this.viewHeight = height;
		// A smaller window may cut the focused row off, so the scroll is fitted again.
		this.showCursor();
	}

	/**
	 * The own avatar shown in the header; null removes it.
	 */
	public void setIcon(Image icon) {
		this.avatar = icon;
		// Remeasures because the avatar can change headerHeight, then clamps because the content
		// height changed with it.
		this.measure();
		this.clampScroll();
		this.requestRepaint();
	}

	public int getCurrentIndex() {
		return this.cursor;
	}

	/**
	 * The object of the focused row: a BaseList, a RosterContact, a Contact or a ContactInfo.
	 */
	public Object getCurrentObject() {
		return this.getItemAt(this.cursor);
	}

	public Object getItemAt(int index) {
		if (index < 0 || index >= this.rows.size()) {
			return null;
		}
		return this.rows.elementAt(index);
	}

	/**
	 * The first expanded contact group, searching from row index (or from the row after it when
	 * next is set) to the end and then round from the top. The group's index field is set to its
	 * row, which is what ChatScreen's type-ahead search numbers the group's entries from. Coming
	 * round, the search reaches the starting row last, so a search that started on an expanded
	 * group always gets that group back and ends there. Null when no group is expanded.
	 */
	public ContactGroup getGroupAt(int index, boolean next) {
		int count = this.rows.size();
		if (count == 0) {
			return null;
		}
		if (index < 0) {
			index = 0;
		}
		// With 6 rows, index 4 and next set, the search visits rows 5, 0, 1, 2, 3 and 4; without
		// next it starts at 4 and ends at 3. A negative index counts as 0.
		int start = next ? index + 1 : index;
		for (int n = 0; n < count; n++) {
			int row = (start + n) % count;
			Object object = this.rows.elementAt(row);
			if (object instanceof ContactGroup) {
				ContactGroup group = (ContactGroup) object;
				if (group.expanded) {
					// The row is stored on the group itself and overwritten at each call, so the
					// caller reads it from group.index.
					group.index = row;
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Expands the focused group row; the cursor stays on it.
	 */
	public void expandCurrent() {
		Object current = this.getCurrentObject();
		// Only a collapsed BaseList changes; on an entry row or an expanded group nothing happens.
		if (current instanceof BaseList && !((BaseList) current).expanded) {
			((BaseList) current).expanded = true;
			// The cursor is still on the group, so refreshList finds it again and the entries
			// appear below it.
			this.refreshList();
		}
	}

	/**
	 * Collapses the focused group row. On an entry row the group above it is collapsed and
	 * focused.
	 */
	public void collapseCurrent() {
		int row = this.cursor;
		// Walks up from the cursor to the nearest group row, which is the group the entry was
		// listed under.
		while (row >= 0 && !(this.getItemAt(row) instanceof BaseList)) {
			row--;
		}
		if (row < 0) {
			return;
		}
		BaseList group = (BaseList) this.getItemAt(row);
		if (group.expanded) {
			group.expanded = false;
			// The cursor moves to the group before the rebuild, so refreshList keeps it on the
			// group rather than on an entry row that disappears.
			this.cursor = row;
			this.refreshList();
		}
	}

	/**
	 * The header and all rows.
	 */
	public int getContentHeight() {
		// For example, a 36 px header and 10 rows of 20 px give 236.
		return this.headerHeight + this.rows.size() * this.rowHeight;
	}

	public int getScrollOffset() {
		return this.scrollOffset;
	}

	/**
	 * The list always fills its window, so the screen shows no other item.
	 */
	public int getHeight() {
		// Returns the full window even when the rows are fewer, unlike SelectList.getHeight.
		return this.getWindowHeight();
	}

	public boolean isFocusable() {
		return true;
	}

	/**
	 * The window is the height the screen gave, but never more than the screen's list area.
	 */
	private int getWindowHeight() {
		int height = this.viewHeight;
		// The smaller height wins: a viewHeight of 300 in a 250 px list area gives 250.
		if (this.parent.getListHeight() < height) {
			height = this.parent.getListHeight();
		}
		return height;
	}

	private int getRowWidth() {
		int width = this.listWidth;
		if (width > this.parent.getWidth()) {
			width = this.parent.getWidth();
		}
		// Six pixels come off while the content overflows the window, as in
		// SelectList.getRowWidth, so the rows stay clear of the scroll bar.
		if (this.getContentHeight() > this.getWindowHeight()) {
			width -= 5 + 1;
		}
		return width;
	}

	private void clampScroll() {
		// min is how far up the content may move: the window height minus the content height. A
		// 100 px window over 236 px of content allows -136 to 0. Because the zero bound is checked
		// second, content shorter than the window, where min is positive, always ends at offset 0.
		int min = this.getWindowHeight() - this.getContentHeight();
		if (this.scrollOffset < min) {
			this.scrollOffset = min;
		}
		if (this.scrollOffset > 0) {
			this.scrollOffset = 0;
		}
	}

	/**
	 * Scrolls just enough to show the focused row whole; the first row brings the header back.
	 */
	private void showCursor() {
		// Row 0 and an empty cursor reset the scroll to the top, so the header shows again.
		if (this.cursor <= 0) {
			this.scrollOffset = 0;
		} else {
			// Content y of the row. With a 24 px header, 20 px rows and cursor 5, the row spans
			// 124 to 144. In a 100 px window at offset 0 its bottom is past the window, so the
			// offset becomes -44.
			int top = this.headerHeight + this.cursor * this.rowHeight;
			int bottom = top + this.rowHeight;
			int window = this.getWindowHeight();
			// A row above the window moves to the top edge and a row below it moves to the bottom
			// edge; a row already in view keeps the offset.
			if (top + this.scrollOffset < 0) {
				this.scrollOffset = -top;
			} else if (bottom + this.scrollOffset > window) {
				this.scrollOffset = window - bottom;
			}
		}
		this.clampScroll();
	}

	/**
	 * The screen's menu commands act on a RosterContact or a ContactGroup; other rows select nothing.
	 */
	private void mirrorSelection() {
		if (!this.active) {
			return;
		}
		Object current = this.getCurrentObject();
		// All other rows clear the selection, so commands do not keep acting on a contact or group
		// that is no longer focused.
		if (current instanceof RosterContact || current instanceof ContactGroup) {
			this.screen.setSelection(current);
		} else {
			this.screen.setSelection((Object) null);
		}
	}

	/**
	 * UP and DOWN move the cursor and wrap round at the ends, RIGHT expands and LEFT collapses a
	 * group, and FIRE opens the row (see open). The digit keys 2, 8, 4, 6 and 5 are left to the
	 * type-ahead bar even where they map to those game actions.
	 */
	public boolean onKey(int keyCode, int gameAction) {
		// Game actions are the MIDP Canvas constants: 1 is UP, 6 DOWN, 5 RIGHT, 2 LEFT and 8 FIRE.
		// With no rows, every key is left to the caller.
		int count = this.rows.size();
		if (count == 0) {
			return false;
		}
		if (gameAction == 1 && keyCode != 50) {
			// Wraps, so UP from row 0 or from -1 goes to the last row.
			this.cursor = this.cursor <= 0 ? count - 1 : this.cursor - 1;
			this.showCursor();
			this.mirrorSelection();
			return true;
		}
		if (gameAction == 6 && keyCode != 56) {
			// Wraps, so DOWN from the last row goes to 0, and DOWN from -1 also goes to 0.
			this.cursor = this.cursor >= count - 1 ? 0 : this.cursor + 1;
			this.showCursor();
			this.mirrorSelection();
			return true;
		}
		// RIGHT and LEFT report the key as used even when the row is not a group or nothing
		// changes.
		if (gameAction == 5 && keyCode != 54) {
			this.expandCurrent();
			return true;
		}
		if (gameAction == 2 && keyCode != 52) {
			this.collapseCurrent();
			return true;
		}
		if (gameAction == 8 && keyCode != 53) {
			// FIRE returns whatever open returns, so on a phone contact row the key stays unused.
			return this.open();
		}
		return false;
	}

	/**
	 * A contact opens the contact menu and a contact group the group menu; the default group may
	 * not be edited, so its edit entry is off. The phonebook row expands or collapses. The rooms
	 * row (app.getRoomGroup(), the visited rooms) opens the rooms menu (browse, search, new room,
	 * new protected room: MainController.showRoomJoin), which holds its own expand/collapse entry;
	 * any other list row the history menu. A visited room is opened when joined, and joined again otherwise.
	 * Phone contacts have no action.
	 */
	private boolean open() {
		Object current = this.getCurrentObject();
		if (current instanceof RosterContact) {
			// The selection is pushed here as well, so the menu acts on this row even while the
			// list is inactive and mirrorSelection stays silent.
			this.screen.setSelection(current);
			this.screen.onContactMenu((RosterContact) current);
			return true;
		}
		if (current instanceof ContactGroup) {
			ContactGroup group = (ContactGroup) current;
			this.screen.setSelection(current);
			this.screen.onContactGroupMenu(group, group.isDefault || group.isDefaultGroup());
			return true;
		}
		// Tested before the general BaseList cases, so the phonebook row toggles instead of
		// opening the history menu.
		if (current instanceof PhoneGroup) {
			if (((BaseList) current).expanded) {
				this.collapseCurrent();
			} else {
				this.expandCurrent();
			}
			return true;
		}
		// Compared by identity with the app's rooms list, and checked before the history branch
		// for the same reason.
		if (current instanceof BaseList && current == this.app.getRoomGroup()) {
			this.screen.showRoomsMenu();
			return true;
		}
		if (current instanceof BaseList) {
			this.screen.showHistoryMenu();
			return true;
		}
		// Reached only by rows that are not lists; a Contact row is treated as a room, as paintRow
		// treats it.
		if (current instanceof Contact) {
			this.openRoom((Contact) current);
			return true;
		}
		return false;
	}

	/**
	 * As ChatRoomScreen joins a room picked from a list: the room becomes current, is joined
	 * without a password, and the reply goes to the app.
	 */
	private void openRoom(Contact room) {
		if (room.joined) {
			this.app.showChat(room);
			return;
		}
		// The dialog shows first. The app then becomes the session listener and is given the room
		// and a null password, all before joinRoom sends the request.
		this.app.showDialog(1, null, null, MainController.getText(Strings.JOINING_ROOM_MESSAGE, room.id), this.app, null);
		this.app.setCurrentRoom(room);
		this.app.setRoomPassword(null);
		this.app.getSession().setListener((StanzaListener) this.app);
		this.app.getSession().joinRoom(room.id);
	}

	/**
	 * Draws the header and the rows inside the window, clipped to the screen's list area.
	 */
	public void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int width = this.getRowWidth();
		// clipRect intersects with the clip already set, so after both calls drawing stays inside
		// the overlap of the window, the screen's list area and the caller's clip. The caller's
		// clip is restored at the end.
		g.clipRect(this.x, this.y, width, this.getWindowHeight());
		g.clipRect(0, this.parent.getTopY(), this.parent.getWidth(), this.parent.getListHeight());
		int visibleTop = g.getClipY();
		int visibleBottom = visibleTop + g.getClipHeight();

		int y = this.y + this.scrollOffset;
		// The header is painted only while its bottom edge is below the top of the visible band.
		if (y + this.headerHeight > visibleTop) {
			this.paintHeader(g, y, width);
		}
		y += this.headerHeight;
		// refreshList replaces the Vector rather than changing it, so this one stays whole.
		Vector shown = this.rows;
		for (int i = 0; i < shown.size(); i++) {
			// Rows wholly above or below the visible band are skipped, but y still advances, so
			// later rows keep their place.
			if (y + this.rowHeight > visibleTop && y < visibleBottom) {
				// The highlight needs both the cursor on the row and an active list.
				this.paintRow(g, shown.elementAt(i), i == this.cursor && this.active, y, width);
			}
			y += this.rowHeight;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The own avatar while avatars are on (the Pictures settings page), then the own name (the
	 * account's JID).
	 */
	private void paintHeader(Graphics g, int y, int width) {
		// The name starts 2 px inside the left margin and moves right past the avatar plus 4 px.
		int x = this.x + this.marginX + 2;
		if (this.avatar != null && this.app.isAvatarsActive()) {
			g.drawImage(this.avatar, x, y + this.headerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
			x += this.avatar.getWidth() + 4;
		}
		XmppConnection account = this.app.getAccount();
		if (account != null && account.getDisplayName() != null) {
			Font headerFont = this.getHeaderFont();
			g.setFont(headerFont);
			g.setColor(0x000000);
			int right = this.x + width - this.marginY;
			// The name is cut to the space between x and the right-hand gap and centred vertically
			// in the header.
			g.drawString(ChatView.truncateToWidth(headerFont, right - x, account.getDisplayName()), x, y + (this.headerHeight - headerFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xCCCCCC);
		// A light line on the header's bottom pixel separates it from the first row.
		g.drawLine(this.x, y + this.headerHeight - 1, this.x + width - 1, y + this.headerHeight - 1);
	}

	private void paintRow(Graphics g, Object row, boolean focused, int y, int width) {
		int left = this.x + this.marginX;
		int right = this.x + width - this.marginY;
		// Text is centred in the row: a 14 px font in a 20 px row starts 3 px down.
		int textTop = y + (this.rowHeight - this.font.getHeight()) / 2;
		g.setFont(this.font);
		if (row instanceof BaseList) {
			BaseList group = (BaseList) row;
			// Group rows use ChatView's bar drawing, one pixel shorter than the row, instead of
			// the flat fill used for entries.
			if (focused) {
				ChatView.drawOrangeBar(g, left, y, right - left, this.rowHeight - 1);
			} else {
				ChatView.drawGreyBar(g, left, y, right - left, this.rowHeight - 1);
			}
			g.setColor(0xFFFFFF);
			// A triangle pointing down while expanded and right while collapsed.
			int size = this.font.getHeight() / 2;
			int cx = left + 3;
			int cy = y + (this.rowHeight - size) / 2;
			if (group.expanded) {
				ChatView.drawTriangle(g, cx, cy, cx + size, cy, cx + size / 2, cy + size);
			} else {
				ChatView.drawTriangle(g, cx, cy, cx, cy + size, cx + size, cy + size / 2);
			}
			String count;
			if (group instanceof ContactGroup) {
				// ContactGroup rows show available over total, such as "(3/12)"; other lists show
				// only their entry count.
				count = "(" + ((ContactGroup) group).getAvailableCount() + "/" + group.getEntryCount() + ")";
			} else {
				count = "(" + group.getEntryCount() + ")";
			}
			int countWidth = this.font.stringWidth(count);
			g.drawString(count, right - 2, textTop, Graphics.TOP | Graphics.RIGHT);
			int textX = cx + size + 4;
			String title = group.title != null ? group.title : "";
			// The title gets what is left after the triangle, the count and a 6 px gap, so a long
			// title is cut before it reaches the count.
			g.drawString(ChatView.truncateToWidth(this.font, right - 6 - countWidth - textX, title), textX, textTop, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (focused) {
			g.setColor(0x6699CC);
			// Entry rows get a flat fill that reaches one pixel past the margins on each side.
			g.fillRect(left - 1, y, right - left + 2, this.rowHeight - 1);
		}
		int textX = left + 6;
		String name = "";
		String status = null;
		Image icon = null;
		Image badge = null;
		Image picture = null;
		if (row instanceof RosterContact) {
			RosterContact contact = (RosterContact) row;
			name = contact.getDisplayName();
			// The contact's avatar, while avatars are on (the Pictures settings page).
			if (this.app.isAvatarsActive()) {
				picture = XmppConnection.getInstance().findIcon(contact.jid);
			}
			status = contact.getStatusText();
			// The icon name comes from the transport; when that image does not load, the generic
			// "xmpponline" icon is used.
			String base = getNetworkIcon(contact.transport);
			if (this.getImage(base) == null) {
				base = "xmpponline";
			}
			// Any presenceType other than 2 shows the grey copy and no badge. Type 2 shows the
			// colour icon, with the "away" badge for presenceMode 2 or 3 and the "dnd" badge for
			// mode 4.
			if (contact.presenceType != 2) {
				icon = this.getImage(base + "#grey");
			} else {
				icon = this.getImage(base);
				if (contact.presenceMode == 2 || contact.presenceMode == 3) {
					badge = this.getImage("away");
				} else if (contact.presenceMode == 4) {
					badge = this.getImage("dnd");
				}
			}
		} else if (row instanceof Contact) {
			Contact room = (Contact) row;
			name = room.id;
			// Only the part before '@' is shown; an id with no '@', or one that starts with it, is
			// shown whole.
			int at = name.indexOf('@');
			if (at > 0) {
				name = name.substring(0, at);
			}
			// Rooms that are not joined reuse the joined icon in grey.
			icon = this.getImage(room.joined ? "chatroomjoined" : "chatroomjoined#grey");
		} else if (row instanceof ContactInfo) {
			name = ((ContactInfo) row).getFullName();
			icon = this.getImage("call");
		}
		// Each drawn image moves the text right by its width plus 4: the presence icon first, then
		// the avatar.
		if (icon != null) {
			int iconY = y + (this.rowHeight - icon.getHeight()) / 2;
			g.drawImage(icon, textX, iconY, Graphics.TOP | Graphics.LEFT);
			if (badge != null) {
				// The badge sits in the icon's bottom right corner, as in the presence menu.
				g.drawImage(badge, textX + icon.getWidth() - badge.getWidth(), iconY + icon.getHeight() - badge.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			textX += icon.getWidth() + 4;
		}
		if (picture != null) {
			g.drawImage(picture, textX, y + (this.rowHeight - picture.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			textX += picture.getWidth() + 4;
		}
		if (name == null) {
			name = "";
		}
		// Focused rows draw white text on the blue fill.
		g.setColor(focused ? 0xFFFFFF : 0x000000);
		String shown = ChatView.truncateToWidth(this.font, right - textX, name);
		g.drawString(shown, textX, textTop, Graphics.TOP | Graphics.LEFT);
		// The status text follows the name in grey while there is room for some of it.
		if (status != null && status.length() > 0 && shown.equals(name)) {
			int statusX = textX + this.font.stringWidth(name + " ");
			if (right - statusX > this.font.stringWidth("...")) {
				g.setColor(focused ? 0xFFFFFF : 0x808080);
				g.drawString(ChatView.truncateToWidth(this.font, right - statusX, "- " + status), statusX, textTop, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * The network's presence icon: "<transport>online" as the resources name them, with the
	 * home network and its Buzz bridges on "nimbuzzonline" and Windows Live on "msnonline".
	 */
	private static String getNetworkIcon(String transport) {
		// A null transport counts as the home network. Other names are used as they stand, so
		// "abc" becomes "abconline"; a name with no image falls back to "xmpponline" in paintRow.
		if (transport == null || transport.equals("quabedor") || transport.equals("buzzaa") || transport.equals("buzznim") || transport.equals("widget")) {
			return "nimbuzzonline";
		}
		if (transport.equals("live")) {
			return "msnonline";
		}
		if (transport.equals("google")) {
			return "gtalkonline";
		}
		return transport + "online";
	}
}
