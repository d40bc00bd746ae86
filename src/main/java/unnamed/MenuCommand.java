/*
 * One class fills three roles; the constructor picks one and records it in role, and every public
 * method checks role first, returning early or a neutral value for the other roles. A list owns
 * its entry array and lays itself out again from the parent's current sizes on every size query,
 * paint and key. It writes each entry's slot and drawn row back into that entry, which the
 * listener and nested dialogs then read. The bar keeps a typed buffer that is cleared whenever the
 * bar opens or closes, and it reports each change to a parent that implements StatusListener. On
 * the bar, every size getter returns barHeight.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu command, and the widgets built around commands. The constructor picks the role:
 * - an entry: id, label, optional icon (with an optional badge drawn over it), enabled and
 *   submenu flags; (boolean) makes a separator line;
 * - a dialog list over MenuCommand[] with an optional title, stacked on ChatView's dialog stack
 *   (the factories create/createMenu and ChatView.pushDialog). ScaledItem, the soft-key menu,
 *   reuses the list code;
 * - a screen's type-ahead bar, the (int, Font, int, ChatView) form: typed keys build a search
 *   text that goes to the screen's StatusListener (onStart, onTypedText, onStop).
 * A chosen entry is handed to the list's Listener.onCommand; ChatView passes it on to
 * chooseEntry and so to the screen's onDialogChanged.
 */
public class MenuCommand
{
  /**
   * These are the values of role, set once by a constructor; methods of another role return early
   * when role does not match.
   */
  private static final int ROLE_ENTRY = 0;
  private static final int ROLE_LIST = 1;
  private static final int ROLE_BAR = 2;

  /** Multi-tap letters of the keypad digits 0 to 9, each ending with the digit itself. */
  private static final String[] KEY_LETTERS = { " 0", ".,?!'-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

  /** A second press of the same digit within this many ms cycles the last letter. */
  private static final long MULTITAP_DELAY = 1000L;

  private int role;

  // Entry role. id, code, commandId and type are one value, the command id the screens switch
  // on; they are set together and never changed.
  public int id;
  public int code;
  public int commandId;
  public int type;
  // index and selectedIndex are one value: the entry's slot in the array of the list that shows
  // it, so entries sharing one id (the four status entries of ChatScreen case 8) can be told
  // apart. The list sets both when it is built.
  public int index;
  public int selectedIndex;
  // Screen y of the row where the entry was last drawn, or -1. A submenu or nested dialog opened
  // from the entry gets it (ChatView.pushDialog) and opens level with that row.
  public int rowY;
  public String label;
  public Image icon;
  private Image badge;
  private int badgeX;
  private int badgeY;
  public boolean enabled;
  private boolean submenu;
  private boolean separator;

  // List role.
  private MenuCommand[] entries;
  private Listener listener;
  public ChatView parent;
  private String title;
  private boolean nested;
  private int style;
  /**
   * requestedX and requestedWidth keep the constructor's values, and layout derives x and width
   * from them each time, so the request is never lost to an earlier clamp.
   */
  private int requestedX;
  private int requestedWidth;
  private int x;
  private int y;
  private int width;
  private int height;
  /**
   * This is the slot of the highlighted entry, or -1 when no entry is selectable; handleKey and
   * choose test for -1 before indexing entries.
   */
  private int selected;
  /**
   * This is the first slot drawn, moved by scrollToSelection so that the selected row fits.
   */
  private int firstVisible;
  /**
   * Only paint counts this, so it is 0 before the first paint and afterwards reflects the last
   * painted box.
   */
  private int visibleRows;
  public Font font;

  // Type-ahead bar role.
  private int barHeight;
  /**
   * active allows typing, and shown means the bar is open; shown turns on only with the first
   * appended character, never by setVisible.
   */
  private boolean active;
  private boolean shown;
  private StringBuffer typed;
  /**
   * These hold the last keypad digit and its time, used for multi-tap; lastKey is reset to 0 after
   * any other key, a delete or a close, so the next digit starts a new letter.
   */
  private int lastKey;
  private long lastKeyTime;

  /**
   * A menu entry. A disabled entry is drawn grey and skipped by the selection.
   */
  public MenuCommand(int id, String label, Image icon, boolean enabled, boolean submenu)
  {
    this.role = ROLE_ENTRY;
    this.id = id;
    this.code = id;
    this.commandId = id;
    this.type = id;
    this.label = label;
    this.icon = icon;
    this.enabled = enabled;
    this.submenu = submenu;
    // rowY stays -1 until the entry is drawn; a nested list given -1 falls back to its style's
    // placement in layout.
    this.rowY = -1;
  }

  /**
   * An entry whose icon carries a badge, drawn over the icon at (badgeX, badgeY) from the icon's
   * top left corner; the status entries put the away or busy mark on the online icon this way.
   */
  public MenuCommand(int id, String label, Image icon, Image badge, int badgeX, int badgeY, boolean enabled, boolean submenu)
  {
    this(id, label, icon, enabled, submenu);
    this.badge = badge;
    this.badgeX = badgeX;
    this.badgeY = badgeY;
  }

  /**
   * An enabled entry without an icon and without a submenu.
   */
  public MenuCommand(int id, String label)
  {
    this(id, label, null, true, false);
  }

  /**
   * An entry without an icon. disabled greys the entry out.
   */
  public MenuCommand(int id, String label, boolean disabled, boolean submenu)
  {
    this(id, label, null, !disabled, submenu);
  }

  /**
   * A separator line. It is never selected; enabled is stored only for uniformity.
   */
  public MenuCommand(boolean enabled)
  {
    // The separator has id 0 and no label; contentWidth and the selection both skip separators, so
    // neither value is read.
    this(0, null, null, enabled, false);
    this.separator = true;
  }

  /**
   * A list over entries; null slots are skipped. width 0 sizes the list to its entries. x -1
   * centres the list. label is the title bar text, or null for none. nested lists open level with
   * the row at rowY (a screen y). Style 1 is a dialog centred in the list area, 2 a soft-key
   * menu rising from the bottom bar, 3 an overlay list centred in the list area.
   */
  public MenuCommand(MenuCommand[] entries, Listener listener, ChatView parent, int x, int width, String label, boolean nested, int rowY, int style)
  {
    this.role = ROLE_LIST;
    this.entries = entries;
    this.listener = listener;
    this.parent = parent;
    this.requestedX = x;
    this.requestedWidth = width;
    this.title = label;
    this.nested = nested;
    this.rowY = rowY;
    this.style = style;
    // When the parent has no item font yet, the list falls back to ChatView's shared default font.
    this.font = parent.itemFont != null ? parent.itemFont : ChatView.defaultFont;
    if (entries != null)
      for (int i = 0; i < entries.length; i++)
        if (entries[i] != null)
        {
          entries[i].index = i;
          entries[i].selectedIndex = i;
        }
    // With no selectable entry this is -1; the list still draws, but no key chooses anything.
    this.selected = nextSelectable(-1, 1);
    this.firstVisible = 0;
  }

  /**
   * The type-ahead bar of a screen. It takes keys only after setVisible(true) (or its aliases
   * setActive and setEnabled) and opens above the bottom bar, barHeight pixels tall, on the first
   * typed character.
   */
  public MenuCommand(int id, Font font, int barHeight, ChatView parent)
  {
    this.role = ROLE_BAR;
    this.id = id;
    this.code = id;
    this.commandId = id;
    this.type = id;
    this.font = font;
    this.barHeight = barHeight;
    this.parent = parent;
    this.typed = new StringBuffer();
    this.rowY = -1;
  }

  /**
   * The dialog list that a screen stacks with stackDialog: centred, 20 pixels narrower than the
   * screen, with label as its title.
   */
  public static MenuCommand createMenu(MenuCommand[] entries, Listener listener, ChatView screen, String label)
  {
    return new MenuCommand(entries, listener, screen, 10, screen.getWidth() - 20, label, false, -1, 1);
  }

  /**
   * Same as createMenu.
   */
  public static MenuCommand create(MenuCommand[] entries, Listener listener, ChatView screen, String label)
  {
    return createMenu(entries, listener, screen, label);
  }

  // ---- entry ----

  public boolean hasSubmenu()
  {
    return this.submenu;
  }

  /**
   * An entry that opens a submenu keeps the open menus and dialogs when chosen
   * (ChatView.chooseEntry), so the submenu stacks on top of them.
   */
  public boolean isSticky()
  {
    return this.submenu;
  }

  public boolean isSeparator()
  {
    return this.separator;
  }

  private boolean isSelectable()
  {
    return (!this.separator) && (this.enabled);
  }

  // ---- list ----

  /**
   * The next selectable slot from start in direction step (1 or -1), wrapping round; -1 when the
   * list has none.
   */
  private int nextSelectable(int start, int step)
  {
    // The loop runs count times, so starting at the current slot it comes back to that slot when
    // it is the only selectable one. Example: four slots with slot 2 disabled; start 1, step 1
    // gives 3, and start 3, step 1 wraps to 0. A start of -1 with step 1 checks slot 0 first.
    if ((this.entries == null) || (this.entries.length == 0))
      return -1;
    int count = this.entries.length;
    int i = start;
    for (int n = 0; n < count; n++)
    {
      i += step;
      if (i >= count)
        i = 0;
      else if (i < 0)
        i = count - 1;
      if ((this.entries[i] != null) && (this.entries[i].isSelectable()))
        return i;
    }
    return -1;
  }

  /**
   * Puts the selection back on the first selectable entry and scrolls to the top.
   */
  public void resetSelection()
  {
    this.selected = nextSelectable(-1, 1);
    this.firstVisible = 0;
  }

  private int rowHeight(MenuCommand entry)
  {
    // A separator is a fixed 5 pixels; other rows are the font height plus 4, raised to the icon
    // height plus 2 for a taller icon. Example: font 14 and icon 20 give 22.
    if (entry.separator)
      return 5;
    int h = this.font.getHeight() + 4;
    if ((entry.icon != null) && (entry.icon.getHeight() + 2 > h))
      h = entry.icon.getHeight() + 2;
    return h;
  }

  private int titleHeight()
  {
    return this.title == null ? 0 : this.font.getHeight() + 4;
  }

  /**
   * Width of the widest entry: icon, label and the submenu arrow, plus padding.
   */
  private int contentWidth()
  {
    // The title counts too, with 8 pixels of padding, so a long title can widen the list.
    int widest = this.title == null ? 0 : this.font.stringWidth(this.title) + 8;
    if (this.entries != null)
      for (int i = 0; i < this.entries.length; i++)
      {
        MenuCommand entry = this.entries[i];
        if ((entry == null) || (entry.separator))
          continue;
        // Each entry's width is 8 pixels of padding, plus the icon and a 4 pixel gap, plus 10 for
        // the submenu arrow. Example: label 50, icon 16 and an arrow give 8+50+16+4+10=88.
        int w = 8;
        if (entry.label != null)
          w += this.font.stringWidth(entry.label);
        if (entry.icon != null)
          w += entry.icon.getWidth() + 4;
        if (entry.submenu)
          w += 10;
        if (w > widest)
          widest = w;
      }
    return widest;
  }

  /**
   * Places the list on the parent's current layout, so font or screen changes apply on the next
   * paint. The list never leaves the area between the header and the bottom bar; longer lists
   * scroll.
   */
  private void layout()
  {
    int screenWidth = this.parent.getWidth();
    int areaTop = this.parent.getTopY();
    int areaBottom = this.parent.getHeight() - this.parent.getBottomBarHeight();
    // The width is the requested width or the widest entry, held to at least 40 and at most the
    // screen width minus 4. Example: screen 176, request 0 and widest entry 200 give 172.
    this.width = this.requestedWidth > 0 ? this.requestedWidth : contentWidth();
    if (this.width < 40)
      this.width = 40;
    if (this.width > screenWidth - 4)
      this.width = screenWidth - 4;
    // x -1 centres the box; otherwise x is pulled left so the right edge stays 2 pixels inside the
    // screen, and it never goes below 0.
    if (this.requestedX < 0)
      this.x = (screenWidth - this.width) / 2;
    else if (this.requestedX + this.width > screenWidth - 2)
      this.x = screenWidth - 2 - this.width;
    else
      this.x = this.requestedX;
    if (this.x < 0)
      this.x = 0;
    int rows = 0;
    if (this.entries != null)
      for (int i = 0; i < this.entries.length; i++)
        if (this.entries[i] != null)
          rows += rowHeight(this.entries[i]);
    // The height is title plus rows plus 4 pixels of border, cut to the area between the header
    // and the bottom bar; that cut is what makes a list scroll. Example: area 30 to 200 and rows
    // of 300 give a height of 170.
    int full = titleHeight() + rows + 4;
    int room = areaBottom - areaTop;
    this.height = full > room ? room : full;
    // A nested list opened from a drawn row starts at that row's y, style 2 sits on the bottom
    // bar, and everything else is centred. The clamps below keep the box inside the area, so a
    // nested list opened from a low row moves up.
    if ((this.nested) && (this.rowY >= 0))
      this.y = this.rowY;
    else if (this.style == 2)
      this.y = areaBottom - this.height;
    else
      this.y = areaTop + (room - this.height) / 2;
    if (this.y + this.height > areaBottom)
      this.y = areaBottom - this.height;
    if (this.y < areaTop)
      this.y = areaTop;
    // The scroll is checked on every layout, because a new height can push the selected row out of
    // the box.
    scrollToSelection();
  }

  /**
   * Moves firstVisible so that the selected row lies fully inside the list box.
   */
  private void scrollToSelection()
  {
    if ((this.entries == null) || (this.selected < 0))
      return;
    // room is the rows' share of the box: the height less the title and the 4 pixel border.
    int room = this.height - titleHeight() - 4;
    // Scrolling up takes one step, making the selected row the first. Scrolling down drops rows
    // from the top until the rows from firstVisible to selected fit. Example: rows of 18, room 60
    // and selected 5 raise firstVisible to 3, since rows 3 to 5 use 54.
    if (this.selected < this.firstVisible)
      this.firstVisible = this.selected;
    while (this.firstVisible < this.selected)
    {
      int used = 0;
      for (int i = this.firstVisible; i <= this.selected; i++)
        if (this.entries[i] != null)
          used += rowHeight(this.entries[i]);
      if (used <= room)
        break;
      this.firstVisible++;
    }
  }

  /**
   * Each getter reruns layout, so its value follows the parent's current sizes; an entry returns
   * 0, as its list fields are never set.
   */
  public int getX()
  {
    if (this.role == ROLE_LIST)
      layout();
    return this.x;
  }

  /**
   * For a list, its width. For the type-ahead bar, the height it takes from the list area (the
   * screens subtract it from listHeight under this name too).
   */
  public int getWidth()
  {
    if (this.role == ROLE_BAR)
      return this.barHeight;
    if (this.role == ROLE_LIST)
      layout();
    return this.width;
  }

  /**
   * For a list, its height. For the type-ahead bar, the bar's height.
   */
  public int getHeight()
  {
    if (this.role == ROLE_BAR)
      return this.barHeight;
    if (this.role == ROLE_LIST)
      layout();
    return this.height;
  }

  /**
   * For the type-ahead bar, its height (AccountFormScreen takes it from listHeight under this
   * name). For a list, its top.
   */
  public int getTopY()
  {
    if (this.role == ROLE_BAR)
      return this.barHeight;
    if (this.role == ROLE_LIST)
      layout();
    return this.y;
  }

  /**
   * For the type-ahead bar, its height (SocialAccountsForm adds it back to listHeight under this
   * name). For a list, the number of rows shown at once.
   */
  public int getVisibleCount()
  {
    if (this.role == ROLE_BAR)
      return this.barHeight;
    if (this.role == ROLE_LIST)
      layout();
    return this.visibleRows;
  }

  /**
   * UP and DOWN move the selection, wrapping round. FIRE, the left soft key, and RIGHT on an entry
   * with a submenu choose the selected entry. Other keys are not taken.
   */
  public boolean handleKey(int keyCode, int gameAction)
  {
    if (this.role != ROLE_LIST)
      return false;
    // UP and DOWN relayout so the scroll follows the new selection before the next paint; with
    // selected at -1 they change nothing but are still taken.
    if (gameAction == Canvas.UP)
    {
      if (this.selected >= 0)
        this.selected = nextSelectable(this.selected, -1);
      layout();
      return true;
    }
    if (gameAction == Canvas.DOWN)
    {
      if (this.selected >= 0)
        this.selected = nextSelectable(this.selected, 1);
      layout();
      return true;
    }
    // The left soft key matches either the stored left key code or ChatView.isSoftKeyCode with its
    // flag set. RIGHT chooses only an entry with a submenu, so on a plain entry RIGHT is left to
    // the caller. selected never points at a null slot, because nextSelectable skips them.
    boolean leftSoft = (keyCode == ChatView.leftKeyCode) || (ChatView.isSoftKeyCode(keyCode, gameAction, true));
    if ((gameAction == Canvas.FIRE) || (leftSoft) || ((gameAction == Canvas.RIGHT) && (this.selected >= 0) && (this.entries[this.selected].submenu)))
    {
      choose();
      return true;
    }
    return false;
  }

  /**
   * Hands the selected entry to the listener. A disabled entry or separator is never chosen.
   */
  private void choose()
  {
    if ((this.selected < 0) || (this.entries[this.selected] == null) || (!this.entries[this.selected].isSelectable()))
      return;
    MenuCommand entry = this.entries[this.selected];
    // The listener reads the chosen slot from the entry itself; this is how entries that share an
    // id are told apart.
    entry.index = this.selected;
    entry.selectedIndex = this.selected;
    if (this.listener != null)
      this.listener.onCommand(entry);
  }

  /**
   * Draws the list box: the optional title bar, then the rows from firstVisible, the selected one
   * on an orange bar. Each drawn entry records its row y in rowY. Small arrows mark rows
   * scrolled out of view.
   */
  public void paint(Graphics g)
  {
    if (this.role == ROLE_BAR)
    {
      paintBar(g);
      return;
    }
    if (this.role != ROLE_LIST)
      return;
    // Layout runs first, so the box, the scroll and the row positions match the current parent
    // sizes.
    layout();
    g.setFont(this.font);
    g.setColor(16777215);
    g.fillRect(this.x, this.y, this.width, this.height);
    int top = this.y + 2;
    if (this.title != null)
    {
      int th = titleHeight();
      ChatView.drawOrangeBar(g, this.x, this.y, this.width, th);
      g.setColor(16777215);
      g.drawString(ChatView.truncateToWidth(this.font, this.width - 6, this.title), this.x + this.width / 2, this.y + 2 + ChatView.getBaselineFor(this.font), Graphics.BASELINE | Graphics.HCENTER);
      top = this.y + th + 2;
    }
    int bottom = this.y + this.height - 2;
    // The rows are clipped to the band between the title and the bottom border, so a last row that
    // only partly fits is cut instead of being drawn over the border.
    g.setClip(this.x, top, this.width, bottom - top);
    int rowY = top;
    boolean moreBelow = false;
    this.visibleRows = 0;
    if (this.entries != null)
    {
      // Entries that are not drawn get the band's top edge if they lie above the window and its
      // bottom edge otherwise, so no entry keeps a stale y from an earlier scroll.
      for (int i = 0; i < this.entries.length; i++)
        if (this.entries[i] != null)
          this.entries[i].rowY = i < this.firstVisible ? top : bottom;
      int i = this.firstVisible;
      // Rows are drawn until the band is full; the last one may be partly clipped and still counts
      // in visibleRows.
      for (; (i < this.entries.length) && (rowY < bottom); i++)
      {
        MenuCommand entry = this.entries[i];
        if (entry == null)
          continue;
        int rh = rowHeight(entry);
        entry.rowY = rowY;
        paintEntry(g, entry, rowY, rh, i == this.selected);
        rowY += rh;
        this.visibleRows++;
      }
      // Any non-null slot after the last drawn one means there are more rows below, which the
      // lower arrow shows.
      for (; i < this.entries.length; i++)
        if (this.entries[i] != null)
          moreBelow = true;
    }
    // The clip goes back to the whole screen so the border, the arrows and whatever the caller
    // paints next are not cut.
    g.setClip(0, 0, this.parent.getWidth(), this.parent.getHeight());
    g.setColor(13448192);
    g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
    int mid = this.x + this.width / 2;
    if (this.firstVisible > 0)
      ChatView.drawTriangle(g, mid - 3, top + 3, mid + 3, top + 3, mid, top);
    if (moreBelow)
      ChatView.drawTriangle(g, mid - 3, bottom - 3, mid + 3, bottom - 3, mid, bottom);
  }

  private void paintEntry(Graphics g, MenuCommand entry, int rowY, int rh, boolean highlighted)
  {
    if (entry.separator)
    {
      g.setColor(13448192);
      g.drawLine(this.x + 4, rowY + rh / 2, this.x + this.width - 5, rowY + rh / 2);
      return;
    }
    if (highlighted)
      ChatView.drawOrangeBar(g, this.x + 2, rowY, this.width - 4, rh);
    int textX = this.x + 4;
    if (entry.icon != null)
    {
      // The icon is centred vertically in the row, whatever its height.
      int iconY = rowY + (rh - entry.icon.getHeight()) / 2;
      g.drawImage(entry.icon, textX, iconY, Graphics.TOP | Graphics.LEFT);
      if (entry.badge != null)
        g.drawImage(entry.badge, textX + entry.badgeX, iconY + entry.badgeY, Graphics.TOP | Graphics.LEFT);
      textX += entry.icon.getWidth() + 4;
    }
    // Grey for a disabled entry takes precedence over the highlight colour.
    if (!entry.enabled)
      g.setColor(10066329);
    else if (highlighted)
      g.setColor(16777215);
    else
      g.setColor(0);
    // The label room ends 4 pixels inside the right edge, less 10 for the arrow, and the label is
    // truncated to fit it.
    int room = this.x + this.width - 4 - textX - (entry.submenu ? 10 : 0);
    if (entry.label != null)
      g.drawString(ChatView.truncateToWidth(this.font, room, entry.label), textX, rowY + (rh - this.font.getHeight()) / 2 + ChatView.getBaselineFor(this.font), Graphics.BASELINE | Graphics.LEFT);
    if (entry.submenu)
    {
      int ax = this.x + this.width - 10;
      int ay = rowY + rh / 2;
      ChatView.drawTriangle(g, ax, ay - 4, ax, ay + 4, ax + 4, ay);
    }
  }

  // ---- type-ahead bar ----

  /**
   * The bar takes keys only while ready.
   */
  public boolean isReady()
  {
    return this.active;
  }

  public boolean isShown()
  {
    return this.shown;
  }

  /**
   * Same as isShown: the bar is open above the bottom bar.
   */
  public boolean isExpanded()
  {
    return this.shown;
  }

  /**
   * Lets the bar take typed keys, or stops it; stopping also closes an open bar.
   */
  public void setVisible(boolean visible)
  {
    // Starting does not open the bar; the bar opens with the first typed character.
    this.active = visible;
    if ((!visible) && (this.shown))
      close();
  }

  /**
   * Same as setVisible.
   */
  public void setActive(boolean active)
  {
    setVisible(active);
  }

  /**
   * Same as setVisible.
   */
  public void setEnabled(boolean enabled)
  {
    setVisible(enabled);
  }

  /**
   * Takes new sizes after a font change.
   */
  public void layout(int barHeight, Font font)
  {
    this.barHeight = barHeight;
    this.font = font;
  }

  public String getText()
  {
    return this.typed == null ? "" : this.typed.toString();
  }

  /**
   * The right soft-key caption while the bar is open: the key closes it.
   */
  public String getBarLabel()
  {
    return MainController.getText(ChatScreen.LABEL_BACK);
  }

  /**
   * Closes the bar: the text is dropped and the screen gets onStop.
   */
  public void close()
  {
    // close does nothing when the bar is not open, so onStop is sent only once for each opening.
    if (!this.shown)
      return;
    this.shown = false;
    this.typed.setLength(0);
    // lastKey is cleared so that a digit after reopening starts a fresh letter.
    this.lastKey = 0;
    if (this.parent instanceof StatusListener)
      ((StatusListener)this.parent).onStop();
  }

  /**
   * Keypad digits type letters by multi-tap (2 = a, b, c, 2...): the same digit again within a
   * second replaces the last letter with the next one. Letters from a full keyboard are typed as
   * they are, and space and punctuation once the bar is open. While open, the right soft key
   * closes the bar and CLEAR (or backspace) deletes the last character, closing the bar when none
   * is left. Navigation keys, FIRE and the left soft key stay with the screen.
   */
  public boolean handleBarKey(int keyCode, int gameAction)
  {
    if ((this.role != ROLE_BAR) || (!this.active))
      return false;
    if (this.shown)
    {
      // While the bar is open the right soft key closes it. ChatView.isSoftKeyCode with its flag
      // clear also counts, unless the app reserves that key code.
      boolean reserved = (this.parent.app != null) && (this.parent.app.isReservedKey(keyCode));
      if ((keyCode == ChatView.rightKeyCode) || ((!reserved) && (ChatView.isSoftKeyCode(keyCode, gameAction, false))))
      {
        close();
        return true;
      }
      // Both -8 and 8 delete. Removing the last character closes the bar and sends onStop instead
      // of empty text.
      if ((keyCode == -8) || (keyCode == 8))
      {
        if (this.typed.length() > 0)
          this.typed.setLength(this.typed.length() - 1);
        this.lastKey = 0;
        if (this.typed.length() == 0)
          close();
        else
          textChanged();
        return true;
      }
    }
    long now = System.currentTimeMillis();
    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
    {
      String letters = KEY_LETTERS[keyCode - Canvas.KEY_NUM0];
      // A digit cycles the last character only when it repeats the previous digit within
      // MULTITAP_DELAY while text is present. Example: 2 then 2 turns a into b; further presses
      // give c, then 2, then a again.
      if ((this.shown) && (keyCode == this.lastKey) && (now - this.lastKeyTime < MULTITAP_DELAY) && (this.typed.length() > 0))
      {
        char last = this.typed.charAt(this.typed.length() - 1);
        int at = letters.indexOf(last);
        this.typed.setCharAt(this.typed.length() - 1, letters.charAt((at + 1) % letters.length()));
      }
      else
        append(letters.charAt(0));
      this.lastKey = keyCode;
      this.lastKeyTime = now;
      textChanged();
      return true;
    }
    // A letter opens the bar. Other printable ASCII (32 to 126) is typed only once the bar is
    // open, so while it is closed those keys stay with the screen.
    boolean letter = ((keyCode >= 'a') && (keyCode <= 'z')) || ((keyCode >= 'A') && (keyCode <= 'Z'));
    if ((letter) || ((this.shown) && (keyCode >= 32) && (keyCode < 127)))
    {
      append((char)keyCode);
      this.lastKey = 0;
      textChanged();
      return true;
    }
    return false;
  }

  /**
   * The first character opens the bar and tells the screen (onStart) before the text.
   */
  private void append(char c)
  {
    if (!this.shown)
    {
      this.shown = true;
      // Clearing the buffer on opening drops anything left in it.
      this.typed.setLength(0);
      if (this.parent instanceof StatusListener)
        ((StatusListener)this.parent).onStart();
    }
    this.typed.append(c);
  }

  private void textChanged()
  {
    // This is sent after every edit, including the first character, which comes just after
    // onStart.
    if ((this.shown) && (this.parent instanceof StatusListener))
      ((StatusListener)this.parent).onTypedText(this.typed.toString());
  }

  /**
   * Draws the open bar just above the bottom bar: the typed text and a caret. Text wider than
   * the bar shows its end.
   */
  public void paintBar(Graphics g)
  {
    if ((this.role != ROLE_BAR) || (!this.shown))
      return;
    int w = this.parent.getWidth();
    // The bar sits directly above the bottom bar, in the band the screens take out of their list
    // height.
    int barY = this.parent.getHeight() - this.parent.getBottomBarHeight() - this.barHeight;
    g.setColor(16777215);
    g.fillRect(0, barY, w, this.barHeight);
    g.setColor(13448192);
    g.drawRect(0, barY, w - 1, this.barHeight - 1);
    g.setFont(this.font);
    String text = this.typed.toString();
    int room = w - 8;
    // Leading characters are dropped until the text fits the width minus 8, so the end of the text
    // and the caret stay in view.
    while ((text.length() > 0) && (this.font.stringWidth(text) > room))
      text = text.substring(1);
    int baseline = barY + (this.barHeight - this.font.getHeight()) / 2 + ChatView.getBaselineFor(this.font);
    g.setColor(0);
    g.drawString(text, 3, baseline, Graphics.BASELINE | Graphics.LEFT);
    // The caret is drawn 1 pixel after the visible text.
    int caretX = 3 + this.font.stringWidth(text) + 1;
    g.drawLine(caretX, barY + 3, caretX, barY + this.barHeight - 4);
  }
}
