/*
 * Keeps parallel arrays indexed by row (labels, checked, subtitles, locked, icon indexes), plus
 * the row positions that layout computes from them. Setters that change the rows, header or fonts
 * call layout, which rebuilds rowTops and clamps the scroll; cursor moves go through showCursor so
 * the focused row stays inside the window. Keys move the focus with wraparound and toggle marks,
 * and paint draws the header and the visible rows clipped to the window and the screen's list
 * area. Many public methods are plain aliases of one another.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list item: an optional wrapped header, then one row per label. Rows are plain, check
 * boxes, radio buttons or icon rows. The list scrolls inside its own window, so the screens that
 * hold one report its getContentHeight and getScrollOffset to ChatView for the scroll thumb. Row i
 * always belongs to label i, and the screens map checked flags and the selected index straight
 * back to the arrays they built the labels from.
 */
public class SelectList extends LoginTask {
	/* 1: check boxes, several rows may be checked; FIRE toggles the focused row */
	public static final int STYLE_CHECK = 1;
	/* 2: radio buttons, one row is checked; FIRE checks the focused row */
	public static final int STYLE_RADIO = 2;
	/* 3: plain rows; the focused row is the choice */
	public static final int STYLE_PLAIN = 3;
	/* 4: icon rows (the image constructors); the focused row is the choice */
	public static final int STYLE_ICON = 4;

	/**
	 * One of the STYLE_ constants; it decides which marks are drawn and what FIRE and setChecked
	 * do.
	 */
	private int style;
	private Font font;
	/**
	 * One font for every header line; a font passed to setHeader or addLabel replaces it for all
	 * lines, earlier ones included.
	 */
	private Font headerFont;
	private Vector headerLines = new Vector();
	/**
	 * Row i is labels[i]; checked always has the same length, because setItems replaces both
	 * together.
	 */
	private String[] labels = new String[0];
	/**
	 * May be shorter than labels or hold nulls; such rows get no second line.
	 */
	private String[] subtitles;
	private boolean[] checked = new boolean[0];
	/**
	 * Grown on demand by setLocked to the label count; null means no row is locked.
	 */
	private boolean[] locked;
	private boolean markersVisible;
	private boolean focusable = true;
	private Image icon;
	private Image focusedIcon;
	private Image markerIcon;
	private Image[] rowIcons;
	private int[] iconIndexes;
	/* content y of each row, counted from the top of the first row */
	private int[] rowTops = new int[0];
	/**
	 * Sum of all row heights, header excluded; set by layout.
	 */
	private int rowsHeight;
	private int cursor = -1;
	/* zero or negative, like ChatView's own scroll offset */
	private int scrollOffset;
	private int viewHeight;
	private int listWidth;
	private int fontHeight;
	/**
	 * Row height without a subtitle: the tallest of the font and the icons, plus 4.
	 */
	private int lineHeight;
	private int boxSize;

	/**
	 * Plain, check box or radio list. topPadding is the gap above the header, as for the other
	 * items (LoginTask.marginTop).
	 */
	public SelectList(int width, int height, int topPadding, ChatView parent, int style, Font font) {
		super(0, 20, topPadding, 0, 2, 2, parent);
		this.style = style;
		this.listWidth = width;
		this.viewHeight = height;
		this.setFont(font);
	}

	/**
	 * Icon rows: every row shows icon, and the focused row shows focusedIcon.
	 */
	public SelectList(int width, int height, int topPadding, ChatView parent, Image icon, Image focusedIcon, Font font) {
		this(width, height, topPadding, parent, STYLE_ICON, font);
		this.icon = icon;
		// Without a focused icon, the focused row shows the same icon as the others.
		this.focusedIcon = focusedIcon != null ? focusedIcon : icon;
		// Runs again now that the icons are set. The call inside this(...) measured the rows
		// before the icons existed, so lineHeight would ignore an icon taller than the font.
		this.setFont(this.font);
	}

	/**
	 * Icon rows with a marker: rows flagged with setLocked show markerIcon at their right end
	 * while markers are visible (the room list shows a lock on password rooms).
	 */
	public SelectList(int width, int height, int topPadding, ChatView parent, Image icon, Image markerIcon, boolean markersVisible, Font font) {
		this(width, height, topPadding, parent, icon, icon, font);
		this.markerIcon = markerIcon;
		this.markersVisible = markersVisible;
	}

	/**
	 * Icon rows with one icon per row: row i shows icons[iconIndexes[i]], or defaultIcon when the
	 * index is -1 or out of range.
	 */
	public SelectList(int width, int height, int topPadding, ChatView parent, Image defaultIcon, Image[] icons, int[] iconIndexes, Font font) {
		this(width, height, topPadding, parent, defaultIcon, defaultIcon, font);
		this.rowIcons = icons;
		this.iconIndexes = iconIndexes;
		// Runs again for the per-row icons, whose heights now count towards lineHeight.
		this.setFont(this.font);
	}

	/**
	 * Row height is the larger of the font and the tallest icon, plus 4, as in CheckBox.
	 */
	private void setFont(Font font) {
		// A null font falls back to the font for the current text size.
		this.font = font != null ? font : ChatView.getFontForSize(ChatView.getTextSize());
		// headerFont is set only the first time, so a header font given to addLabel survives later
		// setFont calls.
		if (this.headerFont == null) {
			this.headerFont = this.font;
		}
		this.fontHeight = this.font.getHeight();
		// Check box and radio size is three quarters of the font height, rounded down to even: a
		// 15 px font gives 11, then 10.
		this.boxSize = this.fontHeight * 3 / 4;
		if (this.boxSize % 2 != 0) {
			this.boxSize--;
		}
		int tallest = this.fontHeight;
		tallest = Math.max(tallest, heightOf(this.icon));
		tallest = Math.max(tallest, heightOf(this.focusedIcon));
		if (this.rowIcons != null) {
			for (int i = 0; i < this.rowIcons.length; i++) {
				tallest = Math.max(tallest, heightOf(this.rowIcons[i]));
			}
		}
		// For example, a 14 px font with a 16 px icon gives 20.
		this.lineHeight = tallest + 4;
		// layout runs at once because every row top depends on lineHeight.
		this.layout();
	}

	private static int heightOf(Image image) {
		return image != null ? image.getHeight() : 0;
	}

	/**
	 * Width left for the rows: the list width, less the scroll bar while the content is taller
	 * than the window.
	 */
	private int getRowWidth() {
		int width = this.listWidth;
		if (this.parent != null && width > this.parent.getWidth()) {
			width = this.parent.getWidth();
		}
		// Six pixels come off while the content overflows, the same width that addLabel always
		// keeps free.
		if (this.getContentHeight() > this.getWindowHeight()) {
			width -= 5 + 1;
		}
		return width;
	}

	/**
	 * The window is the height the screen gave, but never more than the screen's list area.
	 */
	private int getWindowHeight() {
		int height = this.viewHeight;
		// With no parent, the given height is used as it is.
		if (this.parent != null && this.parent.getListHeight() < height) {
			height = this.parent.getListHeight();
		}
		return height;
	}

	private int getHeaderHeight() {
		int size = this.headerLines.size();
		// Each header line is one headerFont height, plus a 2 px gap under the last line: three
		// lines at 14 px give 44, and no lines give 0.
		return size > 0 ? size * this.headerFont.getHeight() + 2 : 0;
	}

	private int getRowHeight(int index) {
		int height = this.lineHeight;
		// A row with a subtitle grows by one smallFont height; a missing or short subtitles array
		// leaves it at lineHeight.
		if (this.subtitles != null && index < this.subtitles.length && this.subtitles[index] != null) {
			height += ChatView.smallFont.getHeight();
		}
		return height;
	}

	/**
	 * Recomputes the row positions after labels, subtitles or the header changed.
	 */
	private void layout() {
		int count = this.labels.length;
		this.rowTops = new int[count];
		int y = 0;
		// Three rows of 20 px, with a subtitle only on row 1 and a 12 px small font, give rowTops
		// 0, 20 and 52 and a rowsHeight of 72.
		for (int i = 0; i < count; i++) {
			this.rowTops[i] = y;
			y += this.getRowHeight(i);
		}
		this.rowsHeight = y;
		// The content height may have shrunk, so the offset is pulled back into range.
		this.clampScroll();
	}

	private void clampScroll() {
		// The lower bound comes first, then zero, so content shorter than the window, where min is
		// positive, always ends at offset 0. A 100 px window over 180 px of content allows -80 to
		// 0.
		int min = this.getWindowHeight() - this.getContentHeight();
		if (this.scrollOffset < min) {
			this.scrollOffset = min;
		}
		if (this.scrollOffset > 0) {
			this.scrollOffset = 0;
		}
	}

	/**
	 * Scrolls just enough to show the focused row whole. The first row also brings the header
	 * back into view.
	 */
	private void showCursor() {
		// A cursor out of range, such as -1 in an empty list, only clamps the current offset.
		if (this.cursor < 0 || this.cursor >= this.labels.length) {
			this.clampScroll();
			return;
		}
		if (this.cursor == 0) {
			this.scrollOffset = 0;
			return;
		}
		// Content y counts the top padding and the header, as paint lays them out: marginTop 0, a
		// 44 px header and rowTops 60 put the row at 104.
		int top = this.marginTop + this.getHeaderHeight() + this.rowTops[this.cursor];
		int bottom = top + this.getRowHeight(this.cursor);
		int window = this.getWindowHeight();
		if (top + this.scrollOffset < 0) {
			this.scrollOffset = -top;
		} else if (bottom + this.scrollOffset > window) {
			this.scrollOffset = window - bottom;
		}
		this.clampScroll();
	}

	/**
	 * Wraps text to the row width and replaces the header with it.
	 */
	public void setHeader(String text, Font font) {
		// The old lines go first; addLabel then wraps the new text and runs layout.
		this.headerLines.removeAllElements();
		this.addLabel(text, font);
	}

	/**
	 * Same as setHeader.
	 */
	public void setTitle(String text, Font font) {
		this.setHeader(text, font);
	}

	/**
	 * Appends text, wrapped, below the header lines already set.
	 */
	public void addLabel(String text, Font font) {
		if (font != null) {
			// A null font keeps the current header font.
			this.headerFont = font;
		}
		if (text != null) {
			// Wrapped as if the scroll bar were shown, so a list that grows later keeps its header
			// clear of it.
			int width = Math.min(this.listWidth, this.parent.getWidth()) - 5 - 1 - this.marginX - this.marginY;
			String[] lines = ChatView.wrapText(text, this.headerFont, width, width, true);
			for (int i = 0; i < lines.length; i++) {
				this.headerLines.addElement(lines[i]);
			}
		}
		// layout also runs for null text and re-clamps the scroll, because the header height is
		// part of the content height.
		this.layout();
	}

	/**
	 * New rows start unchecked, with the first row focused. Subtitles, icon indexes and lock
	 * flags stay as they are, so they may be set before or after the labels.
	 */
	public void setItems(String[] items) {
		this.labels = items != null ? items : new String[0];
		// The marks are dropped because they belonged to the old rows, and a new array keeps
		// checked the same length as labels.
		this.checked = new boolean[this.labels.length];
		this.cursor = this.labels.length > 0 ? 0 : -1;
		// Scroll returns to the top, with the focus on row 0.
		this.scrollOffset = 0;
		this.layout();
	}

	public void setLabels(String[] items) {
		this.setItems(items);
	}

	/**
	 * A second, smaller line under row i; null entries leave the row single.
	 */
	public void setSubtitles(String[] subtitles) {
		this.subtitles = subtitles;
		this.layout();
	}

	public String[] getItems() {
		return this.labels;
	}

	public String[] getLabels() {
		return this.labels;
	}

	public String[] getItemsArray() {
		return this.labels;
	}

	/**
	 * In radio style, checking a row clears the others. Plain and icon rows have no mark, so for
	 * them a check moves the focus to the row instead.
	 */
	public void setChecked(int index, boolean value) {
		if (index < 0 || index >= this.labels.length) {
			return;
		}
		if (this.style == STYLE_PLAIN || this.style == STYLE_ICON) {
			if (value) {
				this.setSelectedIndex(index);
			}
			return;
		}
		if (this.style == STYLE_RADIO && value) {
			// Radio style clears every mark before setting one, so at most one row is checked;
			// unchecking a radio row can leave none checked.
			for (int i = 0; i < this.checked.length; i++) {
				this.checked[i] = false;
			}
		}
		this.checked[index] = value;
	}

	public void setSelected(int index, boolean value) {
		this.setChecked(index, value);
	}

	/**
	 * A copy of the check marks, one per row.
	 */
	public boolean[] getCheckedFlags() {
		boolean[] flags = new boolean[this.checked.length];
		// A copy, so callers cannot change the list's marks through it.
		System.arraycopy(this.checked, 0, flags, 0, this.checked.length);
		return flags;
	}

	public boolean[] getCheckedStates() {
		return this.getCheckedFlags();
	}

	public boolean[] getSelectedFlags() {
		return this.getCheckedFlags();
	}

	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < this.checked.length; i++) {
			if (this.checked[i]) {
				count++;
			}
		}
		return count;
	}

	public int getSelectedCount() {
		return this.getCheckedCount();
	}

	public int getSelectedItems() {
		return this.getCheckedCount();
	}

	/**
	 * The chosen row: the checked row in radio style (the focused row while none is checked),
	 * otherwise the focused row. -1 when the list is empty.
	 */
	public int getSelectedIndex() {
		if (this.style == STYLE_RADIO) {
			for (int i = 0; i < this.checked.length; i++) {
				if (this.checked[i]) {
					return i;
				}
			}
		}
		return this.cursor;
	}

	public int getActiveIndex() {
		return this.getSelectedIndex();
	}

	public int getSelection() {
		return this.getSelectedIndex();
	}

	/**
	 * Moves the focus to row index and scrolls it into view. Out-of-range indexes are ignored.
	 */
	public void setSelectedIndex(int index) {
		if (index >= 0 && index < this.labels.length) {
			this.cursor = index;
			this.showCursor();
		}
	}

	public void select(int index) {
		this.setSelectedIndex(index);
	}

	public void setCursor(int index) {
		this.setSelectedIndex(index);
	}

	/**
	 * Row i gets the marker icon while markers are visible.
	 */
	public void setLocked(int index, boolean value) {
		// The array grows to the current label count and keeps the old flags; an index past the
		// array is ignored.
		if (this.locked == null || this.locked.length < this.labels.length) {
			boolean[] grown = new boolean[this.labels.length];
			if (this.locked != null) {
				System.arraycopy(this.locked, 0, grown, 0, this.locked.length);
			}
			this.locked = grown;
		}
		if (index >= 0 && index < this.locked.length) {
			this.locked[index] = value;
		}
	}

	public void setMarkersVisible(boolean visible) {
		this.markersVisible = visible;
	}

	/**
	 * A list that is not focusable is skipped by the screen's key navigation.
	 */
	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * The window height; the screens change it while the type-ahead bar is shown or hidden.
	 */
	public void setHeight(int height) {
		this.viewHeight = height;
		// A changed window can leave the focused row outside it, so the row is scrolled into view
		// again.
		this.showCursor();
	}

	public void setAvailableHeight(int height) {
		this.setHeight(height);
	}

	public void setScrollOffset(int offset) {
		this.scrollOffset = offset;
		// Any offset is accepted and then clamped, so +50 becomes 0.
		this.clampScroll();
	}

	/**
	 * Scrolls so that row index is at the top of the window; row 0 shows the header as well.
	 */
	public void setTopIndex(int index) {
		if (index <= 0 || index >= this.labels.length) {
			this.scrollOffset = 0;
		} else {
			// Uses the same content y as showCursor; clamping may leave the row lower when too few
			// rows follow it to fill the window.
			this.scrollOffset = -(this.marginTop + this.getHeaderHeight() + this.rowTops[index]);
		}
		this.clampScroll();
	}

	public void setScrollIndex(int index) {
		this.setTopIndex(index);
	}

	/**
	 * Lays the rows out again, keeps the focused row in view and asks for a repaint.
	 */
	public void refresh() {
		this.layout();
		this.showCursor();
		this.requestRepaint();
	}

	public void repaint() {
		this.refresh();
	}

	public void resetAndRepaint() {
		this.refresh();
	}

	/**
	 * Top padding, header and rows together.
	 */
	public int getContentHeight() {
		// clampScroll and getHeight both measure against this total, marginBottom included.
		return this.marginTop + this.getHeaderHeight() + this.rowsHeight + this.marginBottom;
	}

	public int getListHeight() {
		return this.getContentHeight();
	}

	public int getTotalHeight() {
		return this.getContentHeight();
	}

	public int getScrollOffset() {
		return this.scrollOffset;
	}

	public int getListOffset() {
		return this.scrollOffset;
	}

	public boolean isFocusable() {
		// An empty list takes no focus, even when setFocusable(true) was called.
		return this.focusable && this.labels.length > 0;
	}

	/**
	 * The item is as tall as its content, but never taller than its window.
	 */
	public int getHeight() {
		int content = this.getContentHeight();
		int window = this.getWindowHeight();
		// For example, content of 80 in a 200 px window gives 80, while content of 300 gives 200
		// and the rest scrolls.
		return content < window ? content : window;
	}

	/**
	 * UP and DOWN move the focus and wrap around at the ends; FIRE checks or unchecks the focused
	 * row. The digit keys 2, 8 and 5 are left to the screen's type-ahead bar even where they map
	 * to those game actions, as ChatView does.
	 */
	public boolean onKey(int keyCode, int gameAction) {
		int count = this.labels.length;
		if (count == 0) {
			return false;
		}
		// Game actions are the MIDP Canvas constants: 1 is UP, 6 DOWN and 8 FIRE. UP from row 0
		// goes to the last row, and DOWN from the last row goes to 0.
		if (gameAction == 1 && keyCode != 50) {
			this.cursor = this.cursor <= 0 ? count - 1 : this.cursor - 1;
			this.showCursor();
			return true;
		}
		if (gameAction == 6 && keyCode != 56) {
			this.cursor = this.cursor >= count - 1 ? 0 : this.cursor + 1;
			this.showCursor();
			return true;
		}
		if (gameAction == 8 && keyCode != 53 && this.cursor != -1) {
			if (this.style == STYLE_CHECK) {
				// Check style flips the mark directly, without the clearing that setChecked does
				// for radio style.
				this.checked[this.cursor] = !this.checked[this.cursor];
				return true;
			}
			if (this.style == STYLE_RADIO) {
				this.setChecked(this.cursor, true);
				return true;
			}
		}
		// FIRE on plain and icon rows, and any other key, returns false, so the key is not used
		// here.
		return false;
	}

	/**
	 * Draws only inside the item's window and the screen's list area. Anchor 20 is TOP|LEFT, 6 is
	 * VCENTER|LEFT and 10 VCENTER|RIGHT.
	 */
	public void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int top = this.y;
		int window = this.getHeight();
		int width = this.getRowWidth();
		// clipRect narrows the caller's clip to the item's window and then to the screen's list
		// area; the original clip is put back at the end.
		g.clipRect(this.x, top, width, window);
		g.clipRect(0, this.parent.getTopY(), this.parent.getWidth(), this.parent.getListHeight());
		int visibleTop = g.getClipY();
		int visibleBottom = visibleTop + g.getClipHeight();

		// Rows start after the top padding and the header lines, shifted by the scroll, in the
		// same order that getContentHeight counts them.
		int y = top + this.scrollOffset + this.marginTop;
		if (this.headerLines.size() > 0) {
			g.setFont(this.headerFont);
			g.setColor(0x000000);
			for (int i = 0; i < this.headerLines.size(); i++) {
				g.drawString((String) this.headerLines.elementAt(i), this.x + this.marginX, y, Graphics.TOP | Graphics.LEFT);
				y += this.headerFont.getHeight();
			}
			// The same 2 px gap that getHeaderHeight counts.
			y += 2;
		}
		for (int i = 0; i < this.labels.length; i++) {
			int height = this.getRowHeight(i);
			// Rows outside the visible band are skipped, but y still advances by their height.
			if (y + height > visibleTop && y < visibleBottom) {
				this.paintRow(g, i, y, width, height);
			}
			y += height;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void paintRow(Graphics g, int index, int y, int width, int height) {
		// focused is inherited from LoginTask; the highlight needs both the item's focus and the
		// cursor on this row.
		boolean focused = this.focused && index == this.cursor;
		int left = this.x + this.marginX;
		int right = this.x + width - this.marginY;
		if (focused) {
			g.setColor(0x6699CC);
			g.fillRect(left - 1, y, right - left + 2, height - 1);
		}
		int textX = left;
		// Marks are centred on the first line of the row, not the whole row, so a subtitle does
		// not move them.
		int boxY = y + (this.lineHeight - this.boxSize) / 2;
		switch (this.style) {
			case STYLE_CHECK:
				g.setColor(0x000000);
				g.drawRect(left, boxY, this.boxSize, this.boxSize);
				g.setColor(0xFFFFFF);
				g.fillRect(left + 1, boxY + 1, this.boxSize - 1, this.boxSize - 1);
				if (this.checked[index]) {
					g.setColor(0xFF6600);
					// Two pairs of parallel diagonals draw a cross two pixels wide, 3 px inside
					// the box.
					g.drawLine(left + 3, boxY + 3, left + this.boxSize - 3, boxY + this.boxSize - 3);
					g.drawLine(left + 4, boxY + 3, left + this.boxSize - 3, boxY + this.boxSize - 4);
					g.drawLine(left + 3, boxY + this.boxSize - 3, left + this.boxSize - 3, boxY + 3);
					g.drawLine(left + 4, boxY + this.boxSize - 3, left + this.boxSize - 3, boxY + 4);
				}
				textX += this.boxSize + 4;
				break;
			case STYLE_RADIO:
				g.setColor(0xFFFFFF);
				g.fillRoundRect(left, boxY, this.boxSize, this.boxSize, this.boxSize, this.boxSize);
				g.setColor(0x000000);
				g.drawRoundRect(left, boxY, this.boxSize, this.boxSize, this.boxSize, this.boxSize);
				if (this.checked[index]) {
					int inset = this.boxSize / 4;
					// Size of the radio dot: a 12 px box gives an inset of 3 and a dot of 7.
					int dot = this.boxSize - (2 * inset - 1);
					g.setColor(0xFF6600);
					g.fillRoundRect(left + inset, boxY + inset, dot, dot, dot, dot);
				}
				textX += this.boxSize + 4;
				break;
			case STYLE_ICON:
				Image image = focused ? this.focusedIcon : this.icon;
				// A valid per-row icon replaces both the normal and the focused icon; -1, an
				// out-of-range index or a null entry keeps them.
				if (this.rowIcons != null && this.iconIndexes != null && index < this.iconIndexes.length) {
					int iconIndex = this.iconIndexes[index];
					if (iconIndex >= 0 && iconIndex < this.rowIcons.length && this.rowIcons[iconIndex] != null) {
						image = this.rowIcons[iconIndex];
					}
				}
				if (image != null) {
					g.drawImage(image, left, y + this.lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					textX += image.getWidth() + 4;
				}
				break;
			default:
				break;
		}
		int textRight = right;
		// The marker sits at the right edge, and the label's space shrinks by the marker's width
		// plus 2.
		if (this.markersVisible && this.markerIcon != null && this.locked != null && index < this.locked.length && this.locked[index]) {
			g.drawImage(this.markerIcon, right, y + this.lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
			textRight -= this.markerIcon.getWidth() + 2;
		}
		g.setColor(focused ? 0xFFFFFF : 0x000000);
		g.setFont(this.font);
		String label = this.labels[index] != null ? this.labels[index] : "";
		g.drawString(ChatView.truncateToWidth(this.font, textRight - textX, label), textX, y + (this.lineHeight - this.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		if (this.subtitles != null && index < this.subtitles.length && this.subtitles[index] != null) {
			g.setColor(focused ? 0xFFFFFF : 0x666666);
			g.setFont(ChatView.smallFont);
			// The subtitle starts 2 px above the end of the first line, in the small font and cut
			// to the same width as the label.
			g.drawString(ChatView.truncateToWidth(ChatView.smallFont, textRight - textX, this.subtitles[index]), textX, y + this.lineHeight - 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
