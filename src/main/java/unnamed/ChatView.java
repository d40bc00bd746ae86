/*
 * A base screen for a MIDP canvas UI, plus a shared set of static helpers. Each screen keeps a
 * vertical list of LoginTask items that it scrolls and focuses itself. Above the list it stacks
 * layers: the soft-key menu (ScaledItem) with submenus in menuStack, dialog lists (MenuCommand) in
 * dialogStack, a type-ahead bar, a playback overlay and the controller's popup. handleKeyPress
 * offers each key to the topmost layer that applies, and paint draws the items, header, status bar
 * and then those layers over them. The default constructor reads the screen size and runs
 * initLayout, and rebuild empties and refills the list through the buildItems and buildMenu hooks
 * that subclasses override. Fonts, baselines, gradient caches, images, the single media Player and
 * scrollBarWidth are static, so every screen shares them.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclasses override the empty hooks below, while the base class owns scrolling, focus, the layer
 * stacks and painting. As PlayerListener it receives the shared player's events in playerUpdate,
 * and as the menus' listener it receives chosen entries in onCommand.
 */
public class ChatView implements Callback, PlayerListener, Listener
{
  /**
   * Filled with the twelve localized month names on the first getMonthName call, then reused.
   */
  private static String[] monthNames;
  /**
   * Soft key codes copied from MainController when the class loads; handleKeyPress tests them
   * before falling back to the fixed code lists in isSoftKeyCode.
   */
  public static int leftKeyCode;
  public static int rightKeyCode;
  /**
   * Cached gradient for the orange bars, shared by drawOrangeBar and paintStatusBar; either one
   * rebuilds it when its length no longer equals the bar height minus one.
   */
  private static int[] orangeGradient = null;
  /**
   * Cached gradient for drawGreyBar, rebuilt when the bar height changes.
   */
  private static int[] greyGradient = null;
  /**
   * Cached gradients for the scroll thumb; paint keeps its current one in redGradient.
   */
  private static int[] redGradient = null;
  private static int[] scrollGradient = null;
  /**
   * Hint icon loaded once by the first default constructor. paintStatusBar centres it in the
   * bottom bar while showHint is set and no popup exists, and its width is taken off the room left
   * for the captions.
   */
  private static Image hintImage;
  /**
   * Once true, getTextSize returns the stored textSize instead of reading the settings; initLayout
   * sets it after its first read.
   */
  public static boolean fixedTextSize;
  /**
   * Size level 1, 2 or 3, as read by getFontForSize and getBoldFontForSize; the static block
   * starts it at 2 and initLayout overwrites it.
   */
  public static int textSize;
  public static final Font smallFont;
  public static final Font boldFont;
  public static final Font largeFont;
  public static final Font largeBoldFont;
  /**
   * Width of the scroll bar strip, shared by every screen. It is -1 until the first default
   * constructor sets it to 0, and paint sets it to 5 whenever it draws a thumb.
   */
  public static int scrollBarWidth;
  /**
   * The one media player of the application: prepareSound replaces it and closePlayer releases it.
   * playing records whether start was called since the last stop-type event.
   */
  private static Player player;
  private static boolean playing;
  /**
   * Tile painted over the list area while a popup, dialog, open menu or playback overlay is
   * showing; it is loaded once.
   */
  private static Image backgroundTile;
  /**
   * Reconnect icon, loaded lazily by paint while MainController.reconnecting is set.
   */
  private static Image connectionIcon;
  public static final Font smallBoldFont;
  /**
   * Row height in pixels, chosen from the screen size by ChatView(boolean); 32 until that
   * constructor runs.
   */
  public static int rowHeight = 32;
  // The flag of the shared-values constructor, ChatView(boolean compact).
  public static boolean compactLayout;
  public static final Font defaultFont;
  /**
   * Baseline offsets of the six shared fonts, read by getBaselineFor; ChatView(boolean) may
   * replace them with three quarters of the font height.
   */
  public static int defaultBaseline;
  public static int boldBaseline;
  public static int smallBaseline;
  public static int smallBoldBaseline;
  public static int largeBaseline;
  public static int largeBoldBaseline;
  /**
   * The list rows in display order. addItem grows the array by one and gives each item its
   * position as its index, so items[i].getIndex() equals i. null when the list is empty.
   */
  public LoginTask[] items;
  /**
   * Open submenus of the soft-key menu, innermost on top. Emptying it sets it back to null, so
   * every test checks for null or empty.
   */
  public Stack menuStack;
  /**
   * Open dialog lists, with the top one receiving keys; like menuStack, it is null when nothing is
   * stacked.
   */
  public Stack dialogStack;
  /**
   * Vertical scroll of the list in pixels, zero or negative: paint places the first item at topY +
   * scrollOffset. The key handler keeps it between listHeight - contentHeight and 0.
   */
  private int scrollOffset;
  /**
   * Baseline of the header title, taken from itemFont by initLayout.
   */
  private int titleBaseline;
  /**
   * Baseline of the bottom bar captions; initLayout moves it further down when the bar is enlarged
   * for the notification icon.
   */
  private int textY;
  /**
   * Total height of the items, never less than listHeight once updateContentHeight has run; the
   * scroll thumb and the key handler both use it.
   */
  public int contentHeight;
  /**
   * Indexes of the first and last focusable items, -1 when there are none; the key handler wraps
   * round between them.
   */
  public int firstEnabled;
  public int lastEnabled;
  /**
   * Index of the focused item in items, or -1 for none.
   */
  public int selectedItem;
  /**
   * True while the soft-key menu is open; keys then go to menu, and the captions change to Select
   * and Back.
   */
  public boolean menuOpen;
  public int width;
  public int height;
  /**
   * Menu that is shown and given the keys while pendingPlayback is set.
   */
  public ScaledItem overlayMenu;
  /**
   * The soft-key menu built by setMenuEntries, or null when the screen has none. Without it, the
   * left soft key opens nothing and the idle title is not shown.
   */
  public ScaledItem menu;
  private MenuCommand[] menuEntries;
  /**
   * Optional type-ahead search bar. It gets keys first whenever no dialog, open menu, overlay or
   * popup is up and it reports itself ready.
   */
  public MenuCommand typeAheadBar;
  /**
   * Top of the list area, just below the header; set by initLayout.
   */
  public int topY;
  public int bottomBarHeight;
  /**
   * Height of the list area between the header and the bottom bar: height - topY -
   * bottomBarHeight.
   */
  public int listHeight;
  /**
   * Set by playSound. While it is set, keys go to overlayMenu, the overlay is painted, and
   * playerUpdate releases the player when playback ends. chooseEntry, closeMenu and the right soft
   * key clear it.
   */
  public boolean pendingPlayback;
  /**
   * Set while a menu is open to put off a refresh; applyPendingRefresh runs it and clears the flag
   * when the menu closes.
   */
  public boolean needsRefresh;
  public Image headerImage;
  /**
   * Caption shown bottom left when the screen is idle; it starts as the localized menu label.
   * prepareSound and closePlayer also write it.
   */
  public String title;
  public String rightText;
  public String leftText;
  public String headerText;
  /**
   * When true, paintStatusBar draws the hint icon in the middle of the bottom bar.
   */
  public boolean showHint;
  /**
   * Fonts for the items and the header, chosen by initLayout from the text size level.
   */
  public Font itemFont;
  public Font titleFont;
  public MainController app;
  /**
   * Height of the scroll thumb in pixels; paint draws the thumb only when it is above 0.
   * resetAndRepaint sets it to -1, and the default constructor ends by setting it to 1.
   */
  public int scrollThumbHeight;
  /**
   * Checked by the key handler before it wraps from the last item to the first or back; setActive
   * writes it.
   */
  public boolean inputEnabled;
  /**
   * The value menuOpen had just before chooseEntry closed the menus, so onDialogChanged can tell
   * whether the entry came from the menu.
   */
  public boolean wasMenuOpen;
  public int pendingPrompt;
  /** The screen this one was opened from (a dialog: the screen below it); set by MainController.setCurrentScreen. */
  public ChatView backScreen;

  /**
   * Derives the shared fonts from the device default face: style 1 is Font.STYLE_BOLD, and sizes 8
   * and 16 are Font.SIZE_SMALL and Font.SIZE_LARGE. The baselines are cached so text can be drawn
   * with BASELINE anchors without asking each font again.
   */
  static
  {
    defaultFont = Font.getDefaultFont();
    boldFont = Font.getFont(defaultFont.getFace(), 1, defaultFont.getSize());
    smallFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 8);
    smallBoldFont = Font.getFont(defaultFont.getFace(), 1, 8);
    largeFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 16);
    largeBoldFont = Font.getFont(defaultFont.getFace(), 1, 16);
    defaultBaseline = defaultFont.getBaselinePosition();
    boldBaseline = boldFont.getBaselinePosition();
    smallBaseline = smallFont.getBaselinePosition();
    smallBoldBaseline = smallBoldFont.getBaselinePosition();
    largeBaseline = largeFont.getBaselinePosition();
    largeBoldBaseline = largeBoldFont.getBaselinePosition();
    // Copied at class load, so a later change to MainController's soft key codes does not reach
    // these fields.
    leftKeyCode = MainController.softKeyLeftCode;
    rightKeyCode = MainController.softKeyRightCode;
    // Level 2 selects the default font; scrollBarWidth stays -1 until a screen is constructed.
    textSize = 2;
    scrollBarWidth = -1;
  }

  /**
   * Extra painting for subclasses. It is drawn after the status bar and type-ahead bar but before
   * the scroll thumb, the tile and any menus, which all cover it.
   */
  public void paintOverlay(Graphics g)
  {
  }

  /**
   * Empty hooks that subclasses override as needed.
   */
  public void onDialogCancel(int value)
  {
  }

  public void onSelect(int value)
  {
  }

  public void onAction(int value)
  {
  }

  public void onDialogTimeout(int value)
  {
  }

  /**
   * Receives the entry chosen in a menu or dialog list, after chooseEntry has closed the stacks
   * (unless the entry is sticky) and cleared menuOpen.
   */
  public void onDialogChanged(MenuCommand item)
  {
  }

  /**
   * Called from handleKeyPress when the right soft key reaches the list layer, that is, when no
   * popup, dialog, menu or overlay has taken it.
   */
  public void onRightSoftKey()
  {
  }

  /**
   * Called for FIRE, except from the digit 5 key, once the selected item has had the key.
   */
  public void onFire()
  {
  }

  public void onDialogOk(int code)
  {
  }

  /**
   * Listener side of the menus and dialog lists: a chosen entry goes to chooseEntry, which
   * closes the menus unless the entry opens a submenu, and then to onDialogChanged.
   */
  public void onCommand(MenuCommand command)
  {
    chooseEntry(command);
  }

  /**
   * Called on the visible screen every second tick of MainController's connection timer while
   * unread items exist; the timer repaints afterwards. Screens that animate with it override this.
   */
  public void onTimerTick()
  {
  }

  /**
   * Called by rebuild on an empty list; subclasses add their rows here with addItem.
   */
  public void buildItems()
  {
  }

  /**
   * Called by refreshMenu and applyPendingRefresh; subclasses override it to rebuild their soft
   * keys and menu.
   */
  public void buildMenu()
  {
  }

  /**
   * Called for the left soft key when no menu exists to open it and no other layer has taken the
   * key.
   */
  public void onLeftSoftKey()
  {
  }

  /**
   * Synchronized on the class, as are setScrollBarWidth and setActiveIndex, which write the same
   * field.
   */
  public static synchronized int getScrollBarWidth()
  {
    return scrollBarWidth;
  }

  /**
   * Sets up nothing: every instance field keeps its Java default, so app is null and the selection
   * indexes are 0 rather than -1, unlike with ChatView().
   */
  public ChatView(RosterContact contact)
  {
  }

  /**
   * Last stop for a key that is neither a soft key nor FIRE; handleKeyPress ignores the returned
   * value.
   */
  public boolean isKeyHandled(int keyCode, int gameAction)
  {
    return false;
  }

  /**
   * The MIDP TextField constraint for phone number input.
   */
  public static int getPhoneNumberConstraint()
  {
    return TextField.PHONENUMBER;
  }

  /**
   * Opens the entries as a submenu: pushDialog(entries, parent) places it beside the current
   * innermost menu.
   */
  public void onSubmenuRequested(MenuCommand[] children, MenuCommand parent, String label)
  {
    pushDialog(children, parent);
  }

  /**
   * A press comes to onKeyDown; GameCanvas hands only key repeats to onKeyUp (a release goes
   * nowhere), so a held key is handled as repeated presses.
   */
  public void onKeyDown(int keyCode, int gameAction)
  {
    handleKeyPress(keyCode, gameAction);
  }

  public void onKeyUp(int keyCode, int gameAction)
  {
    handleKeyPress(keyCode, gameAction);
  }

  public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
  {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /**
   * True only when the whole item lies inside the list window; a partly shown item counts as
   * hidden. For topY 20 and listHeight 100, an item at y 110 with height 20 ends at 130, past 120,
   * so it is hidden.
   */
  private boolean isItemVisible(LoginTask item)
  {
    return ((item.getY() < this.topY) || (item.getY() + item.getHeight() > this.listHeight + this.topY)) ? false : true;
  }

  public synchronized void setScrollThumbHeight(int value)
  {
    this.scrollThumbHeight = value;
  }

  public void setRightText(String text)
  {
    this.rightText = text;
  }

  public void setLeftText(String text)
  {
    this.leftText = text;
  }

  public void setHeaderText(String text)
  {
    // Cuts the text to the screen width less 16 pixels in titleFont, adding an ellipsis. titleFont
    // must already be set by initLayout, and text must not be null.
    this.headerText = truncateToWidth(this.titleFont, this.width - 16, text);
  }

  /**
   * Same as setHeaderText: the header text.
   */
  public void setTitle(String text)
  {
    setHeaderText(text);
  }

  /**
   * Same as setLeftText: the bottom-left caption. null lets the menu caption (title) show while
   * a menu exists.
   */
  public void setMenuTitle(String text)
  {
    setLeftText(text);
  }

  /**
   * Clears the indexes only: the items' focused flags stay as they are, and a scrollOffset of 0
   * puts the list back at the top.
   */
  public void resetSelection()
  {
    this.firstEnabled = -1;
    this.lastEnabled = -1;
    this.selectedItem = -1;
    this.scrollOffset = 0;
  }

  public void requestRepaint()
  {
    this.app.repaint();
  }

  public void resetAndRepaint()
  {
    // -1 hides the scroll thumb until it is set to a positive height again.
    this.scrollThumbHeight = -1;
    rebuild();
    this.app.repaint();
  }

  /**
   * The steps run in this order because buildItems must start from an empty list and no menu, and
   * selectFirstEnabled needs firstEnabled at -1, which resetSelection gives it. The captions are
   * cleared so that only what the subclass sets again is shown.
   */
  public void rebuild()
  {
    clearItems();
    setMenuEntries(null);
    this.leftText = null;
    this.rightText = null;
    resetSelection();
    buildItems();
    selectFirstEnabled();
  }

  public static boolean supportsSnapshot()
  {
    // The MMAPI system property lists the snapshot formats; if it is absent, the camera cannot
    // take snapshots.
    return System.getProperty("video.snapshot.encodings") != null;
  }

  /**
   * Asks for AMR or generic audio on the capture protocol; as a side effect, hasAudioSupport
   * records the audio type on the controller. A RuntimeException from MMAPI counts as no support.
   */
  public static boolean canRecord()
  {
    boolean supported = false;
    try
    {
      supported = hasAudioSupport("capture");
    }
    catch (RuntimeException e)
    {
    }
    return supported;
  }

  /**
   * Loads "/<name>.png" from the application resources, so "logo" becomes "/logo.png". An
   * IOException gives null; other exceptions are not caught.
   */
  public Image loadImage(String name)
  {
    try
    {
      String path = new StringBuffer().append("/").append(name).append(".png").toString();
      return Quabedor.loadImage(path);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Whole seconds as a decimal string, cut rather than rounded: 1999 ms gives "1".
   */
  public static String formatSeconds(long millis)
  {
    int seconds = (int)(millis / 1000L);
    return new StringBuffer().append("").append(seconds).toString();
  }

  /**
   * Reads the yyyyMMdd prefix that formatCompactDateTime writes (characters 0 to 3 the year, 4 and
   * 5 the month, 6 and 7 the day) and returns it as dd-MM-yyyy. Text shorter than 8 characters
   * throws StringIndexOutOfBoundsException.
   */
  public static String formatDateIso(String text)
  {
    String year = text.substring(0, 4);
    String month = text.substring(4, 6);
    String day = text.substring(6, 8);
    return new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
  }

  /**
   * Reads the hours at characters 9 and 10 and the minutes at 12 and 13, the positions
   * formatCompactDateTime gives them after the 'T' at 8 and the ':' at 11.
   */
  public static String formatTimeIso(String text)
  {
    String hours = text.substring(9, 11);
    String minutes = text.substring(12, 14);
    return new StringBuffer().append(hours).append(":").append(minutes).toString();
  }

  /**
   * Concatenates the parts with no separator. A null array gives null, and StringBuffer appends a
   * null element as "null".
   */
  public static String joinStrings(String[] parts)
  {
    if (parts != null)
    {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < parts.length; i++)
        buffer.append(parts[i]);
      return buffer.toString();
    }
    return null;
  }

  /**
   * The first frame of a strip of frameCount frames side by side: the left part, one frame wide.
   */
  public static Image cropFirstFrame(Image image, int frameCount)
  {
    if (image != null)
    {
      int imageHeight = image.getHeight();
      // The width comes from integer division, so a 100 pixel strip of 3 frames gives 33;
      // frameCount 0 throws ArithmeticException.
      Image result = Image.createImage(image.getWidth() / frameCount, imageHeight);
      result.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
      return result;
    }
    return null;
  }

  public static void setFixedTextSize(boolean value)
  {
    fixedTextSize = value;
  }

  /**
   * A random number from 0 to max inclusive, or 0 when max is not positive; for max 5, nextInt(6)
   * gives 0 to 5. Integer.MAX_VALUE is lowered by one so that max + 1 does not overflow. Any seed
   * other than -1 makes the result repeatable.
   */
  public static int randomInt(int max, long seed)
  {
    if (max > 0)
    {
      if (max == Integer.MAX_VALUE)
        max--;
      Random random;
      // -1 means no fixed seed
      if (seed == -1L)
        random = new Random();
      else
        random = new Random(seed);
      return random.nextInt(max + 1);
    }
    return 0;
  }

  /**
   * Until fixedTextSize is set, the level comes from the current settings' textSize. With no
   * settings, or a zero value, it is 1.
   */
  public static int getTextSize()
  {
    int level;
    if (!fixedTextSize)
    {
      level = 1;
      if (MainController.getSettings() != null)
        level = MainController.getSettings().textSize;
      return level == 0 ? 1 : level;
    }
    return textSize;
  }

  /**
   * Sets the shared player's volume through its VolumeControl, on MMAPI's 0 to 100 scale. Nothing
   * happens without a player or when the player has no such control.
   */
  public void setVolume(int level)
  {
    if (player != null)
    {
      VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
      if (control != null)
        control.setLevel(level);
    }
  }

  /**
   * Until ScaledItem is ready, the size comes from the settings' textStyle, with 1 when there is
   * no settings or the value is zero.
   */
  public static int getPreferredSize()
  {
    int size;
    if (!ScaledItem.isReady())
    {
      size = 1;
      if (MainController.getSettings() != null)
        size = MainController.getSettings().textStyle;
      return size == 0 ? 1 : size;
    }
    return ScaledItem.getSavedSize();
  }

  /**
   * The size level (1 to 3) of the default item font: the current text size, as getTextSize
   * gives it.
   */
  public static int getDefaultFontSize()
  {
    return getTextSize();
  }

  /**
   * Same as getFontForSize.
   */
  public static Font getFont(int size)
  {
    return getFontForSize(size);
  }

  /**
   * Width of the scroll bar strip; MainController sets 0 while a screen has no items and 5
   * otherwise. It is the shared value read through getScrollBarWidth.
   */
  public static synchronized void setScrollBarWidth(int width)
  {
    scrollBarWidth = width;
  }

  /**
   * True when the device names the keypad digit keys (Canvas.KEY_NUM0 to KEY_NUM9, codes 48 to
   * 57); a device without them throws IllegalArgumentException from getKeyName.
   */
  public static boolean hasNumericKeys()
  {
    try
    {
      GameCanvas canvas = MainController.getInstance().getCanvas();
      if (canvas == null)
        return false;
      for (int key = Canvas.KEY_NUM0; key <= Canvas.KEY_NUM9; key++)
        if (canvas.getKeyName(key) == null)
          return false;
      return true;
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  /**
   * The bold font for the header line of a conversation: the current text size, stepped down
   * while the sample text would not fit on the screen width (less a 10 pixel margin).
   */
  public static Font getHeaderFont(String text)
  {
    int size = getTextSize();
    Font font = getBoldFontForSize(size);
    // A level outside 1 to 3 has no bold font, so the medium bold font is used.
    if (font == null)
    {
      size = 2;
      font = boldFont;
    }
    int room = MainController.getInstance().getScreenWidth() - 10;
    // Steps down one level per pass and stops at level 1 even if the text is still too wide: at
    // level 3, a header wider than the room tries level 2 and then level 1.
    while ((text != null) && (size > 1) && (font.stringWidth(text) > room))
    {
      size--;
      font = getBoldFontForSize(size);
    }
    return font;
  }

  /**
   * The room the scroll bar takes at the right: scrollBarWidth plus a 1 pixel gap. Zero or
   * negative gives 0, and a positive n gives n + 1, so 1 is never returned.
   */
  public static int getScrollBarSpace()
  {
    return scrollBarWidth <= 0 ? 0 : scrollBarWidth + 1;
  }

  /**
   * Returns null only when type is exactly "audio"; every other value, "audio/amr" included, gives
   * "amr". type must not be null.
   */
  public static String getAudioExtension(String type)
  {
    if ((!type.equals("audio/amr")) && (type.equals("audio")))
      return null;
    return "amr";
  }

  /**
   * Setting pendingPlayback first makes playerUpdate release the player when this playback ends,
   * and it also hands keys to the overlay layer until the flag is cleared. The sound is loaded
   * only when the device has an audio extension; otherwise playPrepared plays the system sound.
   */
  public void playSound(String name, int level)
  {
    this.pendingPlayback = true;
    if (MainController.getInstance().getAudioExtension() != null)
      prepareSound(name);
    playPrepared(level);
  }

  public boolean isCurrentScreen()
  {
    return this.app.getCurrentScreen() == this;
  }

  /**
   * Starts the prepared player only when it is not already playing, so a second call during
   * playback does nothing. With no audio extension, the INFO alert sound is played on the display
   * instead. A MediaException leaves the sound unplayed without telling the caller.
   */
  public void playPrepared(int level)
  {
    setVolume(level);
    try
    {
      if (MainController.getInstance().getAudioExtension() != null)
      {
        if ((player != null) && (!playing))
        {
          player.start();
          playing = true;
        }
      }
      else
        AlertType.INFO.playSound(MainController.getInstance().getDisplay());
    }
    catch (MediaException e)
    {
    }
  }

  /**
   * Stopping a started player posts a stopped event, through which playerUpdate clears playing.
   */
  public void stopSound()
  {
    try
    {
      if (player != null)
        player.stop();
    }
    catch (MediaException e)
    {
    }
  }

  public static boolean isEmailAddress(String text)
  {
    if ((text != null) && (!text.trim().equals("")) && (text.trim().indexOf(" ") == -1) && (text.indexOf("@") != -1))
    {
      String domain = text.substring(text.indexOf("@") + 1);
      return (domain == null) || ((domain.indexOf("@") == -1) && (domain.indexOf(".") != -1));
    }
    return false;
  }

  /**
   * The twelve month names are loaded once, on first use. index must be between 0 and 11.
   */
  public static String getMonthName(int index)
  {
    if (monthNames == null)
    {
      monthNames = new String[12];
      monthNames[0] = MainController.getText(ChatScreen.MONTH_JAN);
      monthNames[1] = MainController.getText(ChatScreen.MONTH_FEB);
      monthNames[2] = MainController.getText(ChatScreen.MONTH_MAR);
      monthNames[3] = MainController.getText(ChatScreen.MONTH_APR);
      monthNames[4] = MainController.getText(ChatScreen.MONTH_MAY);
      monthNames[5] = MainController.getText(ChatScreen.MONTH_JUN);
      monthNames[6] = MainController.getText(ChatScreen.MONTH_JUL);
      monthNames[7] = MainController.getText(ChatScreen.MONTH_AUG);
      monthNames[8] = MainController.getText(ChatScreen.MONTH_SEP);
      monthNames[9] = MainController.getText(ChatScreen.MONTH_OCT);
      monthNames[10] = MainController.getText(ChatScreen.MONTH_NOV);
      monthNames[11] = MainController.getText(ChatScreen.MONTH_DEC);
    }
    return monthNames[index];
  }

  /**
   * Looks for the extension anywhere in the name, ignoring case: "photo.JPEG" gives "jpg",
   * "anim.gif" gives "gif", and anything else, such as "x.bmp", gives "png". jpg and jpeg take
   * precedence over gif.
   */
  public static String getImageFormat(String name)
  {
    if ((name.toLowerCase().indexOf("jpg") != -1) || (name.toLowerCase().indexOf("jpeg") != -1))
      return "jpg";
    return name.toLowerCase().indexOf("gif") == -1 ? "png" : "gif";
  }

  public static String toLowerOrNull(String text)
  {
    if (text != null)
      return text.toLowerCase();
    return text;
  }

  /**
   * Cuts at the first dot, so "a.b.png" becomes "a"; null and names without a dot are returned
   * unchanged.
   */
  public static String stripExtension(String name)
  {
    if (name != null)
    {
      int dot = name.indexOf(".");
      if (dot != -1)
        return name.substring(0, dot);
    }
    return name;
  }

  /**
   * Walks the snapshot encodings property one "encoding=" segment at a time. For each segment that
   * starts with format and gives both a width and a height, it adds a normalised
   * "encoding=<format>&width=W&height=H" string to sizes. For "encoding=jpeg&width=640&height=480
   * encoding=png" and format "jpeg", the one entry "encoding=jpeg&width=640&height=480" is added.
   */
  private static void parseEncodings(String encodings, Vector sizes, String format)
  {
    int next = 0;
    do
    {
      int start = encodings.indexOf("encoding=", next);
      if (start == -1)
        return;
      // The next marker is found before the segment is cut, so each segment ends where the next
      // begins, and the loop stops after the last one.
      next = encodings.indexOf("encoding=", start + "encoding=".length());
      String entry = next == -1 ? encodings.substring(start + "encoding=".length()).trim() : encodings.substring(start + "encoding=".length(), next).trim();
      if (entry.startsWith(format))
      {
        int widthIndex = entry.indexOf("width=");
        int heightIndex = entry.indexOf("height=");
        if ((widthIndex != -1) && (heightIndex != -1))
        {
          // readDigits stops at the first non-digit, so "640&height" gives "640".
          String entryWidth = readDigits(entry, widthIndex + "width=".length());
          String entryHeight = readDigits(entry, heightIndex + "height=".length());
          sizes.addElement(new StringBuffer().append("encoding=").append(format).append("&width=").append(entryWidth).append("&height=").append(entryHeight).toString());
        }
      }
    }
    while (next != -1);
  }

  /**
   * Picks the segment of the snapshot property to use: the first jpg one, else the first jpeg one,
   * else the first png one, each written plainly or with an "image/" prefix. Without any of these
   * words, the first segment is used. The result is the trimmed text after "encoding=", such as
   * "jpeg&width=640&height=480". The property must be present (supportsSnapshot), or this throws
   * NullPointerException.
   */
  public static String getSnapshotEncoding()
  {
    String encodings = System.getProperty("video.snapshot.encodings");
    int start = encodings.indexOf("encoding=");
    if (encodings.indexOf("jpg") != -1)
    {
      start = encodings.indexOf("encoding=jpg");
      if (start == -1)
        start = encodings.indexOf("encoding=image/jpg");
    }
    else if (encodings.indexOf("jpeg") != -1)
    {
      start = encodings.indexOf("encoding=jpeg");
      if (start == -1)
        start = encodings.indexOf("encoding=image/jpeg");
    }
    else if (encodings.indexOf("png") != -1)
    {
      start = encodings.indexOf("encoding=png");
      if (start == -1)
        start = encodings.indexOf("encoding=image/png");
    }
    int next = encodings.indexOf("encoding=", start + "encoding=".length());
    return next == -1 ? encodings.substring(start + "encoding=".length()).trim() : encodings.substring(start + "encoding=".length(), next).trim();
  }

  /**
   * Splits a "d-m-y" date and an "h:m" time into five ints in the order they appear: "5-6-7" and
   * "8:9" give {5, 6, 7, 8, 9}. Blank text, a missing separator or a non-number gives null, and
   * the values are not range-checked.
   */
  public static int[] parseTimeRange(String date, String time)
  {
    try
    {
      if ((isBlank(date)) || (isBlank(time)))
        return null;
      int[] values = new int[5];
      int firstDash = date.indexOf("-");
      if (firstDash == -1)
        return null;
      int secondDash = date.indexOf("-", firstDash + 1);
      if (secondDash == -1)
        return null;
      int colon = time.indexOf(":");
      if (colon == -1)
        return null;
      values[0] = Integer.parseInt(date.substring(0, firstDash));
      values[1] = Integer.parseInt(date.substring(firstDash + 1, secondDash));
      values[2] = Integer.parseInt(date.substring(secondDash + 1));
      values[3] = Integer.parseInt(time.substring(0, colon));
      values[4] = Integer.parseInt(time.substring(colon + 1));
      return values;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Entries have the form "<code> <name>"; the code of the first entry whose name starts with
   * name, ignoring case, is returned. For {"12 red", "15 blue"} and "RE" the result is 12. Entries
   * without a space are skipped, a non-numeric code throws NumberFormatException, and a null name
   * gives -1.
   */
  public static int findCode(String[] entries, String name)
  {
    if (name != null)
      for (int i = 0; i < entries.length; i++)
      {
        int space = entries[i].indexOf(" ");
        if (space != -1)
        {
          int code = Integer.parseInt(entries[i].substring(0, space));
          if (entries[i].substring(space + 1).toLowerCase().startsWith(name.toLowerCase()))
            return code;
        }
      }
    return -1;
  }

  /**
   * The index of the first entry that starts with prefix, ignoring case; -1 when none does or the
   * prefix is null or empty. An entry may carry its own number first, as "<digits> <name>" (the
   * type-ahead search of ChatScreen numbers the contact rows so): then the name is matched and
   * that number is returned in place of the array index.
   */
  public static int indexOfPrefix(String[] entries, String prefix)
  {
    if ((entries == null) || (prefix == null) || (prefix.length() == 0))
      return -1;
    String wanted = prefix.toLowerCase();
    for (int i = 0; i < entries.length; i++)
    {
      String entry = entries[i];
      if (entry == null)
        continue;
      int result = i;
      int space = entry.indexOf(' ');
      // The leading number counts only when 1 to 9 digits run straight up to the first space. "123
      // abc" matches "ab" and returns 123, while "12a b" is matched whole because its digits stop
      // before the space.
      if ((space > 0) && (space < 10) && (readDigits(entry, 0).length() == space))
      {
        result = Integer.parseInt(entry.substring(0, space));
        entry = entry.substring(space + 1);
      }
      if (entry.toLowerCase().startsWith(wanted))
        return result;
    }
    return -1;
  }

  /**
   * Allows only ASCII letters, digits, '.' and '@'; null and empty text count as allowed.
   */
  public static boolean isUrlSafe(String text)
  {
    if (text != null)
      for (int i = 0; i < text.length(); i++)
      {
        char c = text.charAt(i);
        if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) && (c != '.') && (c != '@'))
          return false;
      }
    return true;
  }

  /**
   * Like isUrlSafe but without '@'; null text throws NullPointerException.
   */
  public static boolean isAlnumOrDot(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) && (c != '.'))
        return false;
    }
    return true;
  }

  public static boolean isBlank(String text)
  {
    return (text == null) || (text.trim().equals(""));
  }

  public static boolean isLongerThanEight(String text)
  {
    return (text != null) && (text.length() > 8);
  }

  /**
   * False when the text holds a space, a double quote, &, ', /, :, <, > or @; null text throws
   * NullPointerException.
   */
  public static boolean hasNoSpecialChars(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if ((c == ' ') || (c == '"') || (c == '&') || (c == '\'') || (c == '/') || (c == ':') || (c == '<') || (c == '>') || (c == '@'))
        return false;
    }
    return true;
  }

  /**
   * Collects digits from start up to the first non-digit: ("w=640&", 2) gives "640". A start at or
   * past the end gives an empty string.
   */
  public static String readDigits(String text, int start)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = start; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if ((c < '0') || (c > '9'))
        break;
      buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * A byte count as kilobytes with one decimal, cut rather than rounded: bytes is read as digits,
   * left padded to 4. Everything before the last three digits becomes the whole part, and the next
   * digit the decimal. For example, 123 becomes "0123" and then "0.1", and 12345 becomes "12.3".
   * Single digits give "0.0".
   */
  public static String formatKilobytes(int bytes)
  {
    String text = String.valueOf(bytes);
    int length = text.length();
    if (length >= 2)
    {
      if (length < 4)
        for (int i = 0; i < 4 - length; i++)
          text = new StringBuffer().append("0").append(text).toString();
      int split = text.length() - 3;
      return new StringBuffer().append(text.substring(0, split)).append(".").append(text.substring(split, split + 1)).toString();
    }
    return "0.0";
  }

  /**
   * URL-encodes only a leading '+', so "+123" becomes "%2B123"; other text is returned as it is.
   */
  public static String encodePlus(String text)
  {
    return text.startsWith("+") ? new StringBuffer().append("%2B").append(text.substring(1)).toString() : text;
  }

  public Image getHeaderImage()
  {
    // The constructor fills headerImage from "logo-title", so "dialog-wait" is loaded here only
    // when that load gave null or the field was cleared.
    if (this.headerImage == null)
      this.headerImage = loadImage("dialog-wait");
    return this.headerImage;
  }

  public void setMenuEntries(MenuCommand[] entries)
  {
    // null removes the menu, which stops the left soft key from opening one and hides the idle
    // title.
    this.menuEntries = entries;
    if (this.menuEntries != null)
      this.menu = new ScaledItem(entries, 2, this, this, false, -1, 2);
    else
      this.menu = null;
  }

  /**
   * The submenu is placed 2 pixels right of the innermost open menu (or of the base menu when none
   * is stacked), at the row of the entry that opened it. It is stacked, and menuOpen set, only
   * while the base menu exists.
   */
  public void pushDialog(MenuCommand[] entries, MenuCommand parent)
  {
    ScaledItem anchor;
    if ((this.menuStack != null) && (!this.menuStack.empty()))
      anchor = (ScaledItem)this.menuStack.peek();
    else
      anchor = this.menu;
    int rowY = parent.rowY;
    int x = anchor.getX() + anchor.getWidth() + 2;
    ScaledItem submenu = new ScaledItem(entries, x, this, this, true, rowY, 2);
    if (this.menu != null)
    {
      if (this.menuStack == null)
        this.menuStack = new Stack();
      this.menuOpen = true;
      this.menuStack.addElement(submenu);
    }
  }

  /**
   * The new dialog is stacked only on top of an existing one. With an empty stack, the entries
   * open as a submenu of the soft-key menu instead (onSubmenuRequested).
   */
  public void pushDialog(MenuCommand[] entries, MenuCommand parent, String label)
  {
    if ((this.dialogStack != null) && (!this.dialogStack.empty()))
    {
      MenuCommand top = (MenuCommand)this.dialogStack.peek();
      // The new dialog starts at the right edge of the top dialog, at the row of the entry that
      // opened it.
      int x = top.getX() + top.getWidth();
      int rowY = parent.rowY;
      stackDialog(new MenuCommand(entries, this, this, x, getWidth() - 20, label, true, rowY, 1));
    }
    else
      onSubmenuRequested(entries, parent, label);
  }

  /**
   * Sticky entries leave the open menus and dialogs in place, while all other entries close them.
   * menuOpen is saved in wasMenuOpen before being cleared. The deferred refresh runs after
   * onDialogChanged, so it sees the state the handler leaves.
   */
  public void chooseEntry(MenuCommand item)
  {
    if (!item.isSticky())
    {
      clearMenuStack();
      clearDialogStack();
    }
    this.wasMenuOpen = this.menuOpen;
    this.menuOpen = false;
    this.pendingPlayback = false;
    onDialogChanged(item);
    applyPendingRefresh();
  }

  /**
   * Stacking a dialog closes an open type-ahead bar so that the two never overlap.
   */
  public void stackDialog(MenuCommand dialog)
  {
    if (this.dialogStack == null)
      this.dialogStack = new Stack();
    this.dialogStack.addElement(dialog);
    if ((this.typeAheadBar != null) && (this.typeAheadBar.isShown()))
      this.typeAheadBar.close();
  }

  /**
   * Opens a dialog list built by MenuCommand.createMenu and repaints: the key handler that asks for it
   * (FIRE, onFire) does not repaint.
   */
  public void pushDialog(MenuCommand dialog)
  {
    stackDialog(dialog);
    this.app.repaint();
  }

  /**
   * Opens a dialog list built by MenuCommand.createMenu; same as stackDialog.
   */
  public void showMenu(MenuCommand dialog)
  {
    stackDialog(dialog);
  }

  /**
   * Closes the soft-key menu, its submenus, every dialog list and the overlay, as choosing a
   * leaf entry does (chooseEntry).
   */
  public void closeMenu()
  {
    clearMenuStack();
    clearDialogStack();
    this.menuOpen = false;
    this.pendingPlayback = false;
    applyPendingRefresh();
  }

  public void refresh()
  {
    requestRepaint();
  }

  /**
   * Rebuilds the soft keys and the menu (buildMenu) after the state they show has changed.
   */
  public void refreshMenu()
  {
    buildMenu();
    requestRepaint();
  }

  /**
   * active false stops the list from wrapping round (isInputEnabled); true lays the items out
   * again. Either way the screen is repainted.
   */
  public void setActive(boolean active)
  {
    this.inputEnabled = active;
    if (active)
      updateItems();
    requestRepaint();
  }

  public int getItemCount()
  {
    return this.items == null ? 0 : this.items.length;
  }

  public int getSelection()
  {
    return this.selectedItem;
  }

  /**
   * Selects the item at index. An index past the end (after the items changed) clears the
   * selection; -1 (MainController.goBack, a screen coming back) keeps a selection the screen still
   * has, and otherwise selects the first enabled item at the top, as on a new screen. A screen with
   * nothing to select keeps its scroll position, which the keys move between paints. The current
   * selection is left alone, because each change of an item's selected flag asks for a repaint and
   * MainController calls this on every paint.
   */
  public void setSelection(int index)
  {
    if (index == -1)
    {
      if ((this.selectedItem == -1) || (this.items == null) || (this.selectedItem >= this.items.length))
      {
        if (this.selectedItem != -1)
          this.scrollOffset = 0;
        this.selectedItem = -1;
        this.firstEnabled = -1;
        selectFirstEnabled();
        if (this.selectedItem != -1)
          this.scrollOffset = 0;
      }
      return;
    }
    // An index that is already selected and still in range needs no change of focus.
    if (index == this.selectedItem)
    {
      if ((index == -1) || ((this.items != null) && (index < this.items.length)))
        return;
    }
    if ((index >= 0) && (this.items != null) && (index < this.items.length))
    {
      setSelectedIndex(index);
      return;
    }
    // An out-of-range index unfocuses the old item, if it is still in the array, and leaves
    // nothing selected.
    if ((this.selectedItem != -1) && (this.items != null) && (this.selectedItem < this.items.length))
      this.items[this.selectedItem].setFocused(false);
    this.selectedItem = -1;
  }

  /**
   * Identifies the screen object (MainController.getCurrentScreenId).
   */
  public int getId()
  {
    return System.identityHashCode(this);
  }

  /**
   * The room that a scrolling list keeps free at the right for its scroll bar, as
   * LoginTask.computeLimit reserves it: 6 pixels, or 0 when the list does not scroll.
   */
  public int getSideMargin()
  {
    return getThumbLength() > 0 ? 6 : 0;
  }

  /**
   * The UI sounds that prepareSound can open: /<name>.<ext> resources.
   */
  public String[] getSoundNames()
  {
    return new String[] { "chat", "call", "readytocall" };
  }

  /**
   * One static player is shared by every view, so any earlier sound is stopped and released before
   * a new one is opened. prefetch failures are ignored because start prefetches again. title names
   * the sound only while the player exists. Without an audio extension the device plays no
   * format of the sounds, and playPrepared falls back to the system sound.
   */
  public void prepareSound(String name)
  {
    if (playing)
      stopSound();
    if (player != null)
      closePlayer();
    String extension = MainController.getInstance().getAudioExtension();
    String path = new StringBuffer().append("/").append(name).append(".").append(extension).toString();
    String mediaType = MainController.getInstance().getAudioMimeType();
    if (extension != null)
      try
      {
        // The resource stream is opened with the controller's MIME type. Registering this view as
        // listener means playerUpdate runs on this instance and reads its own pendingPlayback.
        player = Manager.createPlayer(Quabedor.openResource(path), mediaType);
        player.addPlayerListener(this);
        player.realize();
        try
        {
          player.prefetch();
        }
        catch (Exception e)
        {
        }
        this.title = name;
      }
      catch (MediaException e)
      {
      }
      catch (IOException e)
      {
      }
  }

  /**
   * Any terminal event clears playing. The player is released only for playback started through
   * playSound.
   */
  public void playerUpdate(Player source, String event, Object data)
  {
    // These strings are the MMAPI event names STOPPED, ERROR, END_OF_MEDIA, DEVICE_UNAVAILABLE and
    // CLOSED.
    if ((event.equals("stopped")) || (event.equals("error")) || (event.equals("endOfMedia")) || (event.equals("deviceUnavailable")) || (event.equals("closed")))
    {
      playing = false;
      if (this.pendingPlayback)
      {
        // Cleared before closePlayer, so a later event from the same playback does not close the
        // player a second time.
        this.pendingPlayback = false;
        closePlayer();
      }
    }
  }

  public void closePlayer()
  {
    // deallocate before close frees the media resources; the static player becomes null, so the
    // next prepareSound opens a new one.
    this.title = null;
    if (player != null)
    {
      player.deallocate();
      player.close();
      player = null;
    }
  }

  public void addItem(LoginTask item)
  {
    // Each add copies the array into one a slot longer, so building n items costs O(n²) copying.
    // The new item learns its parent and its index, which equals its position.
    item.setParent(this);
    LoginTask[] grown = new LoginTask[items != null ? items.length + 1 : 1];
    if (items != null)
      System.arraycopy(items, 0, grown, 0, items.length);
    grown[(grown.length - 1)] = item;
    item.setIndex(grown.length - 1);
    items = grown;
  }

  public void selectItem(LoginTask item)
  {
    // The item must belong to this screen, since its index becomes the new selection.
    if (this.selectedItem != -1)
      this.items[this.selectedItem].setFocused(false);
    item.setFocused(true);
    this.selectedItem = item.getIndex();
  }

  public LoginTask getSelectedItem()
  {
    return this.selectedItem != -1 ? this.items[this.selectedItem] : null;
  }

  public void setSelectedIndex(int index)
  {
    // index is not checked and must lie within items.
    if (this.selectedItem != -1)
      this.items[this.selectedItem].setFocused(false);
    this.items[index].setFocused(true);
    this.selectedItem = index;
  }

  /**
   * contentHeight becomes the sum of the item heights, raised to listHeight when shorter. With
   * listHeight 200, three 40 pixel items give 200 and six give 240.
   */
  private void updateContentHeight()
  {
    if ((this.items != null) && (this.items.length != 0))
    {
      int total = 0;
      for (int i = 0; i < this.items.length; i++)
      {
        int itemHeight = this.items[i].getHeight();
        total += itemHeight;
      }
      if (total < this.listHeight)
        this.contentHeight = this.listHeight;
      else
        this.contentHeight = total;
    }
    else
      this.contentHeight = this.listHeight;
    if (this.contentHeight <= this.listHeight)
      return;
  }

  public void clearItems()
  {
    // Only the array is dropped; the selection indexes are not reset, so callers follow with
    // resetSelection, as rebuild does.
    if ((this.items != null) && (this.items.length > 0))
    {
      for (int i = 0; i < this.items.length; i++)
        this.items[i] = null;
      this.items = null;
    }
  }

  /**
   * The thumb length is listHeight squared over contentHeight, at least 1: listHeight 200 and
   * contentHeight 400 give 100. A list that fits gives 0. The content height is recomputed first.
   */
  public int getThumbLength()
  {
    updateContentHeight();
    if ((getContentHeight() == 0) || (getContentHeight() <= this.listHeight))
      return 0;
    int size = this.listHeight * this.listHeight / getContentHeight();
    return size < 1 ? 1 : size;
  }

  /**
   * scrollOffset is zero or negative, so the thumb moves down as the list scrolls: topY 20,
   * scrollOffset -100, listHeight 200 and contentHeight 400 give 20 + 50 = 70. A thumb that would
   * reach the line above the bottom bar is lifted by one pixel.
   */
  public int getThumbY()
  {
    int y = this.topY - getScrollOffset() * this.listHeight / getContentHeight();
    return (y + this.scrollThumbHeight > this.height - this.bottomBarHeight - 1) ? y - 1 : y;
  }

  /**
   * The line runs from topY to just above the bottom bar, and is shortened by the type-ahead
   * bar's height while the bar is shown.
   */
  public void drawDivider(Graphics g, int x)
  {
    int top = this.topY;
    int bottom = this.height - this.bottomBarHeight - 1;
    if ((this.typeAheadBar != null) && (this.typeAheadBar.isShown()))
      bottom -= this.typeAheadBar.getHeight();
    g.drawLine(x, top, x, bottom);
  }

  /**
   * Asks each item to recompute its layout limits, clampLimit before computeLimit, for example
   * after setActive(true).
   */
  public void updateItems()
  {
    if (this.items != null)
      for (int i = 0; i < this.items.length; i++)
      {
        this.items[i].clampLimit();
        this.items[i].computeLimit();
      }
  }

  /**
   * Expects firstEnabled to be -1 on entry, as resetSelection leaves it. Records the first and
   * last focusable items and selects the first.
   */
  public void selectFirstEnabled()
  {
    // The heights are summed first, so the key handler's scrolling works from the current content
    // height.
    updateContentHeight();
    if (this.items != null)
      for (int i = 0; i < this.items.length; i++)
        if (this.items[i].isFocusable())
        {
          // Among the focusable items, the first one found sets both indexes, and each later one
          // moves lastEnabled.
          if (this.firstEnabled == -1)
          {
            this.firstEnabled = i;
            this.lastEnabled = i;
          }
          else
          {
            this.lastEnabled = i;
          }
        }
    if (this.firstEnabled != -1)
    {
      this.items[this.firstEnabled].setFocused(true);
      this.selectedItem = this.firstEnabled;
    }
  }

  /**
   * headerImage, width and height must be set before initLayout, which uses them to size the header
   * and list.
   */
  public ChatView()
  {
    // title starts as the localized menu label, and the selection indexes start at -1 (none).
    this.title = MainController.getText(ChatScreen.LABEL_MENU);
    this.scrollOffset = 0;
    this.contentHeight = 0;
    this.firstEnabled = -1;
    this.lastEnabled = -1;
    this.selectedItem = -1;
    this.scrollThumbHeight = -1;
    this.pendingPlayback = false;
    this.needsRefresh = false;
    this.showHint = false;
    this.inputEnabled = true;
    this.wasMenuOpen = false;
    this.app = MainController.getInstance();
    this.app.getCanvas();
    this.width = this.app.getScreenWidth();
    this.height = this.app.getScreenHeight();
    // headerImage has no initialiser, so it is null here and the "logo-title" image is always
    // requested.
    if (this.headerImage == null)
      this.headerImage = this.app.getUiHelper().loadImage("logo-title");
    initLayout();
    // The shared images are loaded by the first screen built and reused by every later one.
    if (backgroundTile == null)
      backgroundTile = this.app.getUiHelper().loadImage("opaque");
    if (hintImage == null)
      hintImage = this.app.getUiHelper().loadImage("midhint");
    // Ends with a one pixel thumb and a scrollBarWidth of 0, which resets the shared width for
    // every screen.
    this.scrollThumbHeight = 1;
    scrollBarWidth = 0;
  }

  /**
   * Layout depends on itemFont, so textSize must be 1, 2 or 3. Any other value yields null
   * fonts and fails at getHeight. After the first call fixedTextSize is true, so later calls reuse
   * the stored level instead of reading the settings again.
   */
  public void initLayout()
  {
    textSize = getTextSize();
    this.itemFont = getFontForSize(textSize);
    this.titleFont = getBoldFontForSize(textSize);
    fixedTextSize = true;
    // The header height follows the screen that is current at the time of the call: the header
    // image height + 3 under a ChatScreen, otherwise the item font height + 2. headerImage must
    // not be null in the first case.
    if ((this.app.getCurrentScreen() instanceof ChatScreen))
      this.topY = (this.headerImage.getHeight() + 3);
    else
      this.topY = (this.itemFont.getHeight() + 2);
    int iconHeight = 0;
    // The bottom bar is the font height + 2, or the notification icon height + 4 when that is
    // larger: a 16 pixel font gives 18, and a 20 pixel icon raises it to 24.
    this.bottomBarHeight = (this.itemFont.getHeight() + 2);
    Image notificationImage = this.app.getUiHelper().loadImage("notificationmessage");
    if (notificationImage != null)
    {
      iconHeight = notificationImage.getHeight();
      if (iconHeight + 4 > this.bottomBarHeight)
        this.bottomBarHeight = (iconHeight + 4);
    }
    // The list gets what remains between the header and the bottom bar. contentHeight starts equal
    // to it, so no scrolling is possible until the items add height.
    this.listHeight = (this.height - this.topY - this.bottomBarHeight);
    this.contentHeight = this.listHeight;
    this.titleBaseline = getBaselineFor(this.itemFont);
    this.textY = getBaselineFor(this.itemFont);
    // When the icon set the bar height, the captions move down by half the spare space: a 24 pixel
    // bar and a 16 pixel font add 4.
    if ((iconHeight > 0) && (this.bottomBarHeight == iconHeight + 4))
      this.textY += (this.bottomBarHeight - this.itemFont.getHeight()) / 2;
  }

  /**
   * Sets only static values: compactLayout, rowHeight and, on one platform, the baselines. No
   * instance field is initialised.
   */
  public ChatView(boolean compact)
  {
    compactLayout = compact;
    // Screens taller than 320 pixels get 32. Otherwise the row height is 20 when the height or the
    // width lies between 129 and 320, else 16: 240 by 320 gives 20, and 128 by 128 gives 16.
    if ((MainController.getInstance().getScreenHeight() <= 320) && (MainController.getInstance().getScreenHeight() <= 320))
    {
      if (((320 >= MainController.getInstance().getScreenHeight()) && (MainController.getInstance().getScreenHeight() > 128)) || ((320 >= MainController.getInstance().getScreenWidth()) && (MainController.getInstance().getScreenWidth() > 128)))
        rowHeight = 20;
      else
        rowHeight = 16;
    }
    else
      rowHeight = 32;
    // On platforms whose name starts with one fixed prefix, each baseline is replaced by three
    // quarters of the font height, one less for the small font: a 16 pixel font gets 12.
    if ((MainController.getInstance().getPlatform() != null) && (MainController.getInstance().getPlatform().toLowerCase().startsWith("nokia6230i")))
    {
      defaultBaseline = (defaultFont.getHeight() * 3 / 4);
      boldBaseline = (boldFont.getHeight() * 3 / 4);
      smallBaseline = (smallFont.getHeight() * 3 / 4 - 1);
      smallBoldBaseline = (smallBoldFont.getHeight() * 3 / 4);
      largeBaseline = (largeFont.getHeight() * 3 / 4);
      largeBoldBaseline = (largeBoldFont.getHeight() * 3 / 4);
    }
  }

  /**
   * Only "audio/midi" and "audio/amr" can succeed. MIDI must appear among all supported content
   * types; AMR is checked by hasAudioSupport, which may record "audio" as the audio type. The type
   * must then be playable over some protocol other than "capture". A RuntimeException from MMAPI
   * gives false.
   */
  public static boolean isMediaTypeSupported(String type)
  {
    try
    {
      String[] supported = null;
      boolean found = false;
      if (type.equals("audio/midi"))
      {
        supported = Manager.getSupportedContentTypes(null);
        found = false;
        if (supported != null)
          for (int i = 0; i < supported.length; i++)
            if (supported[i].equals("audio/midi"))
            {
              found = true;
              break;
            }
      }
      else if (type.equals("audio/amr"))
      {
        found = hasAudioSupport(null);
      }
      if (found)
      {
        supported = Manager.getSupportedProtocols(type);
        if ((supported != null) && (supported.length > 0))
        {
          for (int i = 0; i < supported.length; i++)
            if (!supported[i].equals("capture"))
              return true;
          return false;
        }
        return false;
      }
    }
    catch (RuntimeException e)
    {
    }
    return false;
  }

  /**
   * Scans the content types for protocol (null means any) and stops at the first "audio/amr".
   * Finding AMR gives true and, with the capture protocol, records "audio/amr" on the controller.
   * Without AMR but with a plain "audio" entry seen, "audio" is recorded and true returned. No
   * list at all gives false.
   */
  private static boolean hasAudioSupport(String protocol)
  {
    String[] supported = Manager.getSupportedContentTypes(protocol);
    boolean amrFound = false;
    boolean audioFound = false;
    if (supported != null)
    {
      for (int i = 0; i < supported.length; i++)
        if (supported[i].equals("audio"))
        {
          audioFound = true;
        }
        else if (supported[i].equals("audio/amr"))
        {
          amrFound = true;
          if ((protocol != null) && (protocol.equals("capture")))
            MainController.getInstance().setAudioType(supported[i]);
          break;
        }
      if ((!amrFound) && (audioFound))
      {
        MainController.getInstance().setAudioType("audio");
        return true;
      }
      return amrFound;
    }
    return false;
  }

  /**
   * Parses the three fields into a calendar taken from the current time, so the time of day is
   * kept and today's date is not after now. Future dates, years before 1900 and non-numbers give
   * false. month is 1-based in the text and 0-based in Calendar.
   */
  public static boolean isValidDate(String day, String month, String year)
  {
    try
    {
      int dayValue = Integer.parseInt(day);
      int monthValue = Integer.parseInt(month) - 1;
      int yearValue = Integer.parseInt(year);
      Calendar date = Calendar.getInstance();
      date.set(Calendar.DAY_OF_MONTH, dayValue);
      date.set(Calendar.MONTH, monthValue);
      date.set(Calendar.YEAR, yearValue);
      Calendar now = Calendar.getInstance();
      return (!date.after(now)) && (yearValue >= 1900);
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Compares by identity with the six shared fonts; any other font gets smallBoldBaseline, the
   * same as smallBoldFont.
   */
  public static int getBaselineFor(Font font)
  {
    if (font != defaultFont)
    {
      if (font != boldFont)
      {
        if (font != largeFont)
        {
          if (font != largeBoldFont)
          {
            if (font == smallFont)
              return smallBaseline;
            return smallBoldBaseline;
          }
          return largeBoldBaseline;
        }
        return largeBaseline;
      }
      return boldBaseline;
    }
    return defaultBaseline;
  }

  /**
   * Level 1 is the small font, 2 the default and 3 the large; any other level gives null.
   */
  public static Font getFontForSize(int size)
  {
    switch (size)
    {
    case 1:
      return smallFont;
    case 2:
      return defaultFont;
    case 3:
      return largeFont;
    }
    return null;
  }

  /**
   * The bold fonts for the same levels; any other level gives null.
   */
  public static Font getBoldFontForSize(int size)
  {
    switch (size)
    {
    case 1:
      return smallBoldFont;
    case 2:
      return boldFont;
    case 3:
      return largeBoldFont;
    }
    return null;
  }

  public static boolean isNonNavigationAction(int gameAction)
  {
    return (gameAction != Canvas.DOWN) && (gameAction != Canvas.UP) && (gameAction != Canvas.LEFT) && (gameAction != Canvas.RIGHT) && (gameAction != Canvas.FIRE);
  }

  /**
   * Matches a fixed list of key codes for each side, and only when the game action is not a
   * direction or FIRE. Code 21 is in both lists, so it counts as either soft key.
   */
  public static boolean isSoftKeyCode(int keyCode, int gameAction, boolean left)
  {
    return ((left) && ((keyCode == -6) || (keyCode == 21) || (keyCode == -21) || (keyCode == -202) || (keyCode == -1)) && (isNonNavigationAction(gameAction))) || ((!left) && ((keyCode == -7) || (keyCode == 21) || (keyCode == -22) || (keyCode == -203) || (keyCode == -4)) && (isNonNavigationAction(gameAction)));
  }

  /**
   * framed draws a top line in toColor with barHeight - 1 gradient rows below it; unframed draws
   * barHeight gradient rows, so both cover barHeight rows. interpolateColors needs a count of at
   * least 2, so barHeight must be at least 3 framed and 2 unframed.
   */
  public static void drawGradientBar(Graphics g, int x, int y, int barWidth, int barHeight, int fromColor, int toColor, boolean framed)
  {
    if (framed)
      drawGradientRows(g, x, y, barWidth, barHeight, toColor, interpolateColors(fromColor, toColor, barHeight - 1));
    else
      drawGradientRows(g, x, y, barWidth, barHeight, -1, interpolateColors(fromColor, toColor, barHeight));
  }

  public static void drawGreyBar(Graphics g, int x, int y, int barWidth, int barHeight)
  {
    // The cache is reused while the height stays the same, and the top line takes the gradient's
    // end color.
    if ((greyGradient == null) || (greyGradient.length != barHeight - 1))
    {
      if (greyGradient != null)
        greyGradient = null;
      greyGradient = interpolateColors(6724044, 3368601, barHeight - 1);
    }
    // The width is clamped to the screen width minus the shared scrollBarWidth.
    if (barWidth > MainController.getInstance().getScreenWidth() - getScrollBarWidth())
      barWidth = MainController.getInstance().getScreenWidth() - getScrollBarWidth();
    drawGradientRows(g, x, y, barWidth, barHeight, 3368601, greyGradient);
  }

  /**
   * Draws barHeight - 1 gradient rows and then one closing line of a fixed color at the bottom,
   * for barHeight rows in all. The gradient cache is shared with paintStatusBar.
   */
  public static void drawOrangeBar(Graphics g, int x, int y, int barWidth, int barHeight)
  {
    if ((orangeGradient == null) || (orangeGradient.length != barHeight - 1))
    {
      if (orangeGradient != null)
        orangeGradient = null;
      orangeGradient = interpolateColors(16750848, 16737792, barHeight - 1);
    }
    int i = 0;
    for (int[] colors = orangeGradient; i < colors.length; i++)
    {
      g.setColor(colors[i]);
      g.drawLine(x, y + i, x + barWidth - 1, y + i);
    }
    g.setColor(13448192);
    g.drawLine(x, y + i, x + barWidth - 1, y + i);
  }

  /**
   * borderColor -1 means no top line, and the rows start at y; with a border, the line is drawn at
   * y and the rows start one pixel lower.
   */
  public static void drawGradientRows(Graphics g, int x, int y, int barWidth, int barHeight, int borderColor, int[] colors)
  {
    if (borderColor != -1)
    {
      g.setColor(borderColor);
      g.drawLine(x, y, x + barWidth - 1, y);
    }
    for (int i = 0; i < colors.length; i++)
    {
      g.setColor(colors[i]);
      if (borderColor == -1)
        g.drawLine(x, y + i, x + barWidth - 1, y + i);
      else
        g.drawLine(x, y + i + 1, x + barWidth - 1, y + i + 1);
    }
  }

  /**
   * Each pixel's red, green and blue are replaced by their mean, and its alpha is kept: red 30,
   * green 60 and blue 90 give grey 60. The result keeps its alpha channel because processAlpha is
   * true.
   */
  public static Image toGrayscale(Image image)
  {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    int count = imageWidth * imageHeight;
    int[] pixels = new int[count];
    image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    for (int i = 0; i < count; i++)
    {
      int pixel = pixels[i];
      int gray = (((pixel & 0xFF0000) >> 16) + ((pixel & 0xFF00) >> 8) + (pixel & 0xFF)) / 3;
      pixels[i] = (pixel & ~0xFFFFFF) + (gray << 16) + (gray << 8) + gray;
    }
    return Image.createRGBImage(pixels, imageWidth, imageHeight, true);
  }

  /**
   * Returns count colors from fromColor towards toColor, each channel moving by a fixed step;
   * count must be at least 2. For blue 0 to 255 over 3 colors, the step is (255 << 8) / 2 = 32640,
   * giving blue 0, 127 and 255.
   */
  public static int[] interpolateColors(int fromColor, int toColor, int count)
  {
    int[] colors = new int[count];
    int length = colors.length;
    int steps = length - 1;
    int startAlpha = fromColor >>> 24;
    int alphaStep = ((toColor >>> 24) - startAlpha << 8) / steps;
    int alpha = startAlpha << 8;
    int startBlue = fromColor & 0xFF;
    int blueStep = ((toColor & 0xFF) - startBlue << 8) / steps;
    int blue = startBlue << 8;
    colors[0] = fromColor;
    int startGreen = fromColor >>> 8 & 0xFF;
    int green = startGreen << 8;
    int greenStep = ((toColor >>> 8 & 0xFF) - startGreen << 8) / steps;
    int startRed = fromColor >>> 16 & 0xFF;
    int redStep = ((toColor >>> 16 & 0xFF) - startRed << 8) / steps;
    int red = startRed << 8;
    // channels are kept in 8.8 fixed point
    for (int i = 1; i < length; i++)
    {
      red += redStep;
      alpha += alphaStep;
      blue += blueStep;
      green += greenStep;
      // The integer part of each channel (the high byte of its fixed-point value) is masked into
      // its place in the ARGB int.
      colors[i] = alpha << 16 & 0xFF000000 | red << 8 & 0xFF0000 | green & 0xFF00 | blue >>> 8;
    }
    return colors;
  }

  /**
   * Reads "yyyy-MM-dd?HH:mm" by fixed positions and shifts it by the default zone's raw offset,
   * plus one hour whenever the zone observes daylight time at all. It returns {"dd-MM-yyyy",
   * "HH:mm"} for the shifted time.
   */
  public static String[] parseDateTime(String text)
  {
    String[] result = new String[2];
    try
    {
      String year = text.substring(0, 4);
      String month = text.substring(5, 7);
      String day = text.substring(8, 10);
      String hours = text.substring(11, 13);
      String minutes = text.substring(14, 16);
      String[] fields = { day, month, year, hours, minutes };
      int dayValue = Integer.parseInt(fields[0]);
      int monthValue = Integer.parseInt(fields[1]) - 1;
      int yearValue = Integer.parseInt(fields[2]);
      int hourValue = Integer.parseInt(fields[3]);
      int minuteValue = Integer.parseInt(fields[4]);
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.DAY_OF_MONTH, dayValue);
      calendar.set(Calendar.MONTH, monthValue);
      calendar.set(Calendar.YEAR, yearValue);
      calendar.set(Calendar.HOUR_OF_DAY, hourValue);
      calendar.set(Calendar.MINUTE, minuteValue);
      long time = calendar.getTime().getTime() + TimeZone.getDefault().getRawOffset();
      if (TimeZone.getDefault().useDaylightTime())
        time += 3600000L;
      calendar.setTime(new Date(time));
      int localDay = calendar.get(Calendar.DAY_OF_MONTH);
      int localMonth = calendar.get(Calendar.MONTH) + 1;
      int localHour = calendar.get(Calendar.HOUR_OF_DAY);
      int localMinute = calendar.get(Calendar.MINUTE);
      String dayText = new StringBuffer().append("").append(localDay).toString();
      // Values below 10 get a leading zero.
      dayText = localDay >= 10 ? dayText : new StringBuffer().append("0").append(dayText).toString();
      String monthText = new StringBuffer().append("").append(localMonth).toString();
      monthText = localMonth >= 10 ? monthText : new StringBuffer().append("0").append(monthText).toString();
      String hourText = new StringBuffer().append("").append(localHour).toString();
      hourText = localHour >= 10 ? hourText : new StringBuffer().append("0").append(hourText).toString();
      String minuteText = new StringBuffer().append("").append(localMinute).toString();
      minuteText = localMinute >= 10 ? minuteText : new StringBuffer().append("0").append(minuteText).toString();
      result[0] = new StringBuffer().append(dayText).append("-").append(monthText).append("-").append(calendar.get(Calendar.YEAR)).toString();
      result[1] = new StringBuffer().append(hourText).append(":").append(minuteText).toString();
      return result;
    }
    catch (Exception e)
    {
    }
    // When parsing fails, the same fields are rearranged without any shift; text shorter than 16
    // characters throws here.
    String year = text.substring(0, 4);
    String month = text.substring(5, 7);
    String day = text.substring(8, 10);
    result[0] = new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
    String hours = text.substring(11, 13);
    String minutes = text.substring(14, 16);
    result[1] = new StringBuffer().append(hours).append(":").append(minutes).toString();
    return result;
  }

  /**
   * Formats as yyyyMMddTHH:mm in the default zone, the layout that formatDateIso and formatTimeIso
   * read back.
   */
  public static String formatCompactDateTime(long millis)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(millis));
    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    day = day.length() == 1 ? new StringBuffer().append("0").append(day).toString() : day;
    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
    month = month.length() == 1 ? new StringBuffer().append("0").append(month).toString() : month;
    String year = String.valueOf(calendar.get(Calendar.YEAR));
    String hours = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    hours = hours.length() == 1 ? new StringBuffer().append("0").append(hours).toString() : hours;
    String minutes = String.valueOf(calendar.get(Calendar.MINUTE));
    minutes = minutes.length() == 1 ? new StringBuffer().append("0").append(minutes).toString() : minutes;
    return new StringBuffer().append(year).append(month).append(day).append("T").append(hours).append(":").append(minutes).toString();
  }

  /**
   * HH:mm of the given instant in the default zone, zero padded.
   */
  public static String formatTimeOfDay(long millis)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(millis));
    String hours = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    hours = hours.length() == 1 ? new StringBuffer().append("0").append(hours).toString() : hours;
    String minutes = String.valueOf(calendar.get(Calendar.MINUTE));
    minutes = minutes.length() == 1 ? new StringBuffer().append("0").append(minutes).toString() : minutes;
    return new StringBuffer().append(hours).append(":").append(minutes).toString();
  }

  /**
   * dd-MM-yyyy of the given instant, the date order parseTimeRange reads.
   */
  public static String formatDate(long millis)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(millis));
    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    day = day.length() == 1 ? new StringBuffer().append("0").append(day).toString() : day;
    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
    month = month.length() == 1 ? new StringBuffer().append("0").append(month).toString() : month;
    String year = String.valueOf(calendar.get(Calendar.YEAR));
    return new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
  }

  /**
   * Text wider than maxWidth is wrapped at maxWidth less the width of "...", and only its first
   * line is kept, with "..." appended. text must not be null.
   */
  public static String truncateToWidth(Font font, int maxWidth, String text)
  {
    if (font.stringWidth(text) > maxWidth)
    {
      int ellipsisWidth = font.stringWidth("...");
      return new StringBuffer().append(wrapText(text, font, maxWidth - ellipsisWidth, maxWidth - ellipsisWidth, false)[0]).append("...").toString();
    }
    return text;
  }

  /**
   * Appends token with separator unless list already contains it anywhere as a substring: (",",
   * "a,b", "c") gives "a,b,c", an empty list gives "c", and "ab" is left as it is for token "a".
   */
  public static String joinWithDelimiter(String separator, String list, String token)
  {
    if (list.indexOf(token) == -1)
    {
      if (list.length() != 0)
        return new StringBuffer().append(list).append(separator).append(token).toString();
      return token;
    }
    return list;
  }

  /**
   * Removes the first occurrence of token together with one separator. From "a,b,c" with ",", "b"
   * gives "a,c", "a" gives "b,c" and "c" gives "a,b"; a list equal to token gives the empty
   * string.
   */
  public static String removeToken(String separator, String list, String token)
  {
    int index = list.indexOf(token);
    if (index != -1)
    {
      if (list.length() == token.length())
        return "";
      if (index == 0)
        return list.substring(token.length() + separator.length());
      if (index == list.length() - token.length())
        return list.substring(0, list.length() - token.length() - separator.length());
      return new StringBuffer().append(list.substring(0, index)).append(list.substring(index + token.length() + separator.length())).toString();
    }
    return list;
  }

  public static String unescapeXml(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      int index;
      // Each loop searches again from the start after every replacement.
      while ((index = text.indexOf("&lt;")) != -1)
        text = new StringBuffer().append(text.substring(0, index)).append("<").append(text.substring(index + "&lt;".length())).toString();
      while ((index = text.indexOf("&gt;")) != -1)
        text = new StringBuffer().append(text.substring(0, index)).append(">").append(text.substring(index + "&gt;".length())).toString();
      while ((index = text.indexOf("&apos;")) != -1)
        text = new StringBuffer().append(text.substring(0, index)).append("'").append(text.substring(index + "&apos;".length())).toString();
      while ((index = text.indexOf("&quot;")) != -1)
        text = new StringBuffer().append(text.substring(0, index)).append("\"").append(text.substring(index + "&quot;".length())).toString();
      // "&amp;" is decoded last, each once, so "&amp;lt;" ends as the literal "&lt;" and "&amp;amp;"
      // as "&amp;".
      for (index = text.indexOf("&amp;"); index != -1; index = text.indexOf("&amp;", index + 1))
        text = new StringBuffer().append(text.substring(0, index)).append("&").append(text.substring(index + "&amp;".length())).toString();
    }
    return text;
  }

  /**
   * After an entity is inserted, i skips past it, so the '&' it adds is not escaped again. For
   * example, "a<b" becomes "a&lt;b" and scanning resumes at 'b'.
   */
  public static String escapeXml(String text)
  {
    if ((text != null) && (text.length() > 0))
      for (int i = 0; i < text.length(); i++)
      {
        char c = text.charAt(i);
        boolean special = false;
        switch (c)
        {
        case '&':
        case '\'':
        case '"':
        case '<':
        case '>':
          special = true;
        }
        if (!special)
          continue;
        String entity = null;
        switch (c)
        {
        case '&':
          entity = "&amp;";
          break;
        case '\'':
          entity = "&apos;";
          break;
        case '"':
          entity = "&quot;";
          break;
        case '<':
          entity = "&lt;";
          break;
        case '>':
          entity = "&gt;";
          break;
        }
        // The text is rebuilt around the entity; a special last character has nothing after it to
        // append.
        String head = new StringBuffer().append(text.substring(0, i)).append(entity).toString();
        text = i < text.length() - 1 ? new StringBuffer().append(head).append(text.substring(i + 1)).toString() : head;
        i = i + entity.length() - 1;
      }
    return text;
  }

  /**
   * Keys are handled by the first layer that applies, in this order: a visible popup, then the
   * type-ahead bar, then opening the menu with the left soft key, then the dialog stack, then the
   * submenu stack, then the list, then the overlay shown while pendingPlayback is set, and last
   * the open menu. Each branch returns or repaints, so a key never reaches a lower layer.
   */
  private void handleKeyPress(int keyCode, int gameAction)
  {
    Popup popup = this.app.getPopup();
    if ((popup != null) && (popup.isVisible()))
    {
      // While a popup is visible it takes only the two soft keys, and any other key is swallowed.
      if ((keyCode == leftKeyCode) || ((!this.app.isReservedKey(keyCode)) && (isSoftKeyCode(keyCode, gameAction, true))))
      {
        popup.onLeftSoftKey();
        return;
      }
      if ((keyCode == rightKeyCode) || ((!this.app.isReservedKey(keyCode)) && (isSoftKeyCode(keyCode, gameAction, false))))
      {
        popup.onRightSoftKey();
        return;
      }
      return;
    }
    // The type-ahead bar gets the key only when no dialog, open menu, overlay or popup is up and
    // the bar is ready; a key it consumes stops here.
    if ((this.typeAheadBar != null) && ((this.dialogStack == null) || (this.dialogStack.empty())) && ((this.menu == null) || (!this.menuOpen)) && (!this.pendingPlayback) && ((popup == null) || (!popup.isVisible())) && (this.typeAheadBar.isReady()) && (this.typeAheadBar.handleBarKey(keyCode, gameAction)))
    {
      this.app.repaint();
      return;
    }
    // The left soft key opens the menu when one exists and nothing else is open.
    if ((this.menu != null) && ((keyCode == leftKeyCode) || ((!this.app.isReservedKey(keyCode)) && (isSoftKeyCode(keyCode, gameAction, true)))) && (!this.menuOpen) && (!this.pendingPlayback) && ((this.dialogStack == null) || (this.dialogStack.empty())))
    {
      this.menuOpen = true;
      this.menu.openMenu();
      this.app.repaint();
      return;
    }
    if ((this.dialogStack != null) && (!this.dialogStack.empty()))
    {
      if (this.dialogStack.size() > 0)
      {
        // LEFT closes only the top dialog; the stack becomes null once emptied, as the other
        // null-or-empty tests expect.
        if (gameAction == Canvas.LEFT)
        {
          if (this.dialogStack != null)
          {
            this.dialogStack.pop();
            if (this.dialogStack.size() == 0)
              this.dialogStack = null;
          }
          this.app.repaint();
          return;
        }
        // The right soft key closes every dialog at once.
        if ((keyCode == rightKeyCode) || ((!this.app.isReservedKey(keyCode)) && (isSoftKeyCode(keyCode, gameAction, false))))
        {
          clearDialogStack();
          this.app.repaint();
          return;
        }
      }
      // Any other key goes to the top dialog, and the screen is repainted if the dialog used it.
      if (((MenuCommand)this.dialogStack.peek()).handleKey(keyCode, gameAction))
        this.app.repaint();
    }
    else if ((this.menuStack != null) && (!this.menuStack.empty()))
    {
      if (this.menuStack.size() > 0)
      {
        if (gameAction == Canvas.LEFT)
        {
          if (this.menuStack != null)
          {
            this.menuStack.pop();
            if (this.menuStack.size() == 0)
              this.menuStack = null;
          }
          this.app.repaint();
          return;
        }
        // The right soft key closes all submenus and the menu itself, then runs any refresh put
        // off while it was open.
        if ((keyCode == rightKeyCode) || (isSoftKeyCode(keyCode, gameAction, false)))
        {
          clearMenuStack();
          this.menuOpen = false;
          this.app.repaint();
          applyPendingRefresh();
          return;
        }
      }
      if (((ScaledItem)this.menuStack.peek()).handleKey(keyCode, gameAction))
        this.app.repaint();
    }
    else if (!this.menuOpen)
    {
      if (!this.pendingPlayback)
      {
        if (this.items != null)
        {
          if (this.items.length > 0)
          {
            // By default, one press scrolls by the height of the default font.
            int step = defaultFont.getHeight();
            // Keys 8 and 2 keep their digit meaning even when the device maps them to DOWN and UP.
            if ((gameAction == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8))
            {
              // remaining is how far the content extends below the window: contentHeight 400,
              // listHeight 200 and scrollOffset -150 give 50.
              int remaining = this.contentHeight - (-this.scrollOffset + this.listHeight);
              // At the bottom, with the last item (or nothing) selected, the list wraps to the top
              // and the first enabled item, unless input is disabled.
              if ((remaining <= 0) && ((this.selectedItem == -1) || (this.selectedItem == this.lastEnabled)))
              {
                if (isInputEnabled())
                {
                  this.scrollOffset = 0;
                  if (this.firstEnabled != -1)
                    setSelectedIndex(this.firstEnabled);
                }
              }
              else
              {
                // A next focusable item that is already fully visible is selected without
                // scrolling. One that is hidden but closer than a list height is selected, and the
                // list scrolls by the distance between the two items' bottoms. Otherwise the
                // selection stays, and the list scrolls by the font height.
                if ((this.selectedItem != -1) && (isItemVisible(this.items[this.selectedItem])))
                {
                  int next = -1;
                  if ((this.items != null) && (this.items.length > 0))
                    for (int k = this.selectedItem + 1; k < this.items.length; k++)
                      if (this.items[k].isFocusable())
                      {
                        next = k;
                        break;
                      }
                  if (next != -1)
                  {
                    LoginTask nextItem = this.items[next];
                    if (!isItemVisible(nextItem))
                    {
                      LoginTask current = this.items[this.selectedItem];
                      int distance = nextItem.getY() + nextItem.getHeight() - (current.getY() + current.getHeight());
                      if (distance < this.listHeight)
                      {
                        step = distance;
                        setSelectedIndex(next);
                      }
                    }
                    else
                    {
                      step = 0;
                      setSelectedIndex(next);
                    }
                  }
                }
                // The shift never exceeds remaining, so the list stops with its end at the bottom
                // of the window.
                int shift = step > remaining ? remaining : step;
                this.scrollOffset -= shift;
              }
              this.app.repaint();
            }
            else if ((gameAction == Canvas.UP) && (keyCode != Canvas.KEY_NUM2))
            {
              // remaining is how far the list has scrolled, that is, the pixels above the window.
              int remaining = -this.scrollOffset;
              // At the top, with the first item (or nothing) selected, the list wraps to the
              // bottom and the last enabled item, unless input is disabled.
              if ((remaining <= 0) && ((this.selectedItem == -1) || (this.selectedItem == this.firstEnabled)))
              {
                if (isInputEnabled())
                {
                  this.scrollOffset = (this.listHeight - this.contentHeight);
                  if (this.lastEnabled != -1)
                    setSelectedIndex(this.lastEnabled);
                }
              }
              else
              {
                int previous = -1;
                if ((this.items != null) && (this.items.length > 0))
                  for (int k = this.selectedItem - 1; k >= 0; k--)
                    if (this.items[k].isFocusable())
                    {
                      previous = k;
                      break;
                    }
                if (previous != -1)
                {
                  LoginTask previousItem = this.items[previous];
                  if (!isItemVisible(previousItem))
                  {
                    // Here the distance is measured between the tops of the two items.
                    int distance = this.items[this.selectedItem].getY() - previousItem.getY();
                    if (distance < this.listHeight)
                    {
                      setSelectedIndex(previous);
                      step = distance;
                    }
                  }
                  else
                  {
                    step = 0;
                    setSelectedIndex(previous);
                  }
                }
                int shift = step <= remaining ? step : remaining;
                this.scrollOffset += shift;
              }
              this.app.repaint();
            }
          }
          // Keys other than the soft keys go to the selected item; with nothing selected, only a
          // one-item list passes the key to its item.
          if ((keyCode != leftKeyCode) && (!isSoftKeyCode(keyCode, gameAction, true)) && (keyCode != rightKeyCode) && (!isSoftKeyCode(keyCode, gameAction, false)))
          {
            if (this.selectedItem == -1)
            {
              if ((this.items.length == 1) && (this.items[0].onKey(keyCode, gameAction)))
                this.app.repaint();
            }
            else if (this.items[this.selectedItem].onKey(keyCode, gameAction))
            {
              this.app.repaint();
            }
          }
        }
        // After the list has had the key: the left soft key goes to onLeftSoftKey, the right soft
        // key to onRightSoftKey, FIRE (other than digit 5) to onFire, and anything else goes
        // to isKeyHandled. Key codes that the app treats as menu indexes are never taken as soft
        // keys here.
        if ((keyCode != leftKeyCode) && ((this.app.isReservedKey(keyCode)) || (!isSoftKeyCode(keyCode, gameAction, true))))
        {
          if ((keyCode != rightKeyCode) && ((this.app.isReservedKey(keyCode)) || (!isSoftKeyCode(keyCode, gameAction, false))))
          {
            if ((gameAction == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5))
            {
              onFire();
              return;
            }
            isKeyHandled(keyCode, gameAction);
            return;
          }
          onRightSoftKey();
          return;
        }
        onLeftSoftKey();
        return;
      }
      // While the overlay is up, the right soft key dismisses it by clearing pendingPlayback; the
      // sound is not stopped here.
      if ((keyCode == rightKeyCode) || ((!this.app.isReservedKey(keyCode)) && (isSoftKeyCode(keyCode, gameAction, false))))
      {
        this.pendingPlayback = false;
        this.app.repaint();
        return;
      }
      // Other keys go to overlayMenu, which must exist while pendingPlayback is set.
      if (this.overlayMenu.handleKey(keyCode, gameAction))
        this.app.repaint();
    }
    else
    {
      // With the menu open, the right soft key closes it and runs any deferred refresh; other keys
      // go to the menu.
      if ((keyCode == rightKeyCode) || ((!this.app.isReservedKey(keyCode)) && (isSoftKeyCode(keyCode, gameAction, false))))
      {
        this.menuOpen = false;
        this.app.repaint();
        applyPendingRefresh();
        return;
      }
      if (this.menu.handleKey(keyCode, gameAction))
        this.app.repaint();
    }
  }

  /**
   * Runs the refresh a chat screen put off while a menu was open (needsRefresh): its notification
   * is checked and its menu rebuilt. needsRefresh is always cleared.
   */
  public void applyPendingRefresh()
  {
    if (((this instanceof ChatScreen)) && (this.needsRefresh))
    {
      ((ChatScreen)this).hideNotification();
      buildMenu();
    }
    this.needsRefresh = false;
  }

  public void clearRightTextIfIdle()
  {
    // The right caption is dropped only while no menu is open.
    if (!this.menuOpen)
      this.rightText = null;
  }

  public void clearMenuStack()
  {
    // Setting the stack to null after emptying it matches the null-or-empty tests made everywhere
    // else.
    if (this.menuStack != null)
    {
      this.menuStack.removeAllElements();
      this.menuStack = null;
    }
  }

  public void clearDialogStack()
  {
    if (this.dialogStack != null)
    {
      this.dialogStack.removeAllElements();
      this.dialogStack = null;
    }
  }

  /**
   * The gradient cache is shared with drawOrangeBar and is rebuilt whenever the bar height
   * changes.
   */
  public void paintStatusBar(Graphics g)
  {
    int barY = this.height - this.bottomBarHeight;
    int barWidth = this.width;
    int barHeight = this.bottomBarHeight;
    if ((orangeGradient == null) || (orangeGradient.length != barHeight - 1))
    {
      if (orangeGradient != null)
        orangeGradient = null;
      orangeGradient = interpolateColors(16750848, 16737792, barHeight - 1);
    }
    // The bar is drawn framed: a top line, then the cached gradient rows below it.
    drawGradientRows(g, 0, barY, barWidth, barHeight, 13448192, orangeGradient);
    if ((this.app.getPopup() == null) && (this.showHint) && (hintImage != null))
    {
      int hintHeight = hintImage.getHeight();
      int hintX = this.width / 2;
      int hintY = this.height - this.bottomBarHeight + (this.bottomBarHeight - hintHeight) / 2;
      // The hint is placed at the horizontal centre of the bar.
      g.drawImage(hintImage, hintX, hintY, Graphics.TOP | Graphics.HCENTER);
    }
    g.setFont(this.itemFont);
    if ((this.leftText != null) && (false))
    {
      int gap = this.bottomBarHeight / 2 - 4;
      g.setColor(16737792);
      g.fillRect(0, this.height - this.bottomBarHeight + 1, this.width / 2 - gap - 5, this.bottomBarHeight - 2);
    }
    g.setColor(16777215);
    Popup popup = this.app.getPopup();
    // The title is shown bottom left only when idle: a menu exists, no left caption is set, and no
    // type-ahead bar, popup, dialog or overlay is showing.
    if (((popup == null) || (!popup.isVisible())) && ((this.typeAheadBar == null) || (!this.typeAheadBar.isShown())) && (this.menu != null) && (this.leftText == null) && (!this.menuOpen) && ((this.dialogStack == null) || (this.dialogStack.empty())) && (!this.pendingPlayback))
      g.drawString(this.title, 2, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.LEFT);
    // The captions come from one of three sources: the popup's labels while it is visible, else
    // the type-ahead bar's label on the right while that bar is shown, else the screen's own
    // captions.
    boolean barShown = false;
    boolean popupVisible = false;
    if ((this.app.getPopup() != null) && (this.app.getPopup().isVisible()))
      popupVisible = true;
    else if ((this.typeAheadBar != null) && (this.typeAheadBar.isShown()))
      barShown = true;
    if (!popupVisible)
    {
      if (barShown)
      {
        if ((this.rightText != null) && (false))
        {
          int gap = this.bottomBarHeight / 2 - 4;
          g.setColor(16737792);
          g.fillRect(this.width / 2 + gap + 5, this.height - this.bottomBarHeight + 1, this.width / 2 - gap - 5, this.bottomBarHeight - 2);
        }
        g.setColor(16777215);
        // Only the bar's label is drawn, and nothing on the left.
        g.drawString(this.typeAheadBar.getBarLabel(), this.width - 3, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.RIGHT);
        return;
      }
      // Each caption may use half the width left after a 4 pixel margin and the hint icon: width
      // 240 and a 20 pixel icon give (236 - 20) / 2 = 108.
      int textWidth = this.width - 4;
      if (hintImage != null)
        textWidth -= hintImage.getWidth();
      int halfWidth = textWidth / 2;
      // While a menu, a dialog or the overlay is open, the captions become the localized Select
      // and Back labels.
      if ((!this.menuOpen) && ((this.dialogStack == null) || (this.dialogStack.size() <= 0)) && (!this.pendingPlayback))
      {
        if (this.leftText != null)
          g.drawString(truncateToWidth(this.itemFont, halfWidth, this.leftText), 2, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.LEFT);
      }
      else
        g.drawString(MainController.getText(ChatScreen.LABEL_SELECT), 2, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.LEFT);
      if ((this.rightText != null) && (false))
      {
        int gap = this.bottomBarHeight / 2 - 4;
        g.setColor(16737792);
        g.fillRect(this.width / 2 + gap + 5, this.height - this.bottomBarHeight + 1, this.width / 2 - gap - 5, this.bottomBarHeight - 2);
      }
      g.setColor(16777215);
      if ((!this.menuOpen) && ((this.dialogStack == null) || (this.dialogStack.size() <= 0)) && (!this.pendingPlayback))
      {
        if (this.rightText != null)
          g.drawString(truncateToWidth(this.itemFont, halfWidth, this.rightText), this.width - 3, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.RIGHT);
      }
      else
        g.drawString(MainController.getText(ChatScreen.LABEL_BACK), this.width - 3, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.RIGHT);
    }
    else
    {
      int textWidth = this.width - 4;
      if (hintImage != null)
        textWidth -= hintImage.getWidth();
      int halfWidth = textWidth / 2;
      Popup shownPopup = this.app.getPopup();
      // A popup without soft key labels leaves the bar without captions.
      if (shownPopup.hasSoftKeyLabels())
      {
        String rightLabel = shownPopup.getRightLabel();
        String leftLabel = shownPopup.getLeftLabel();
        if (leftLabel != null)
          g.drawString(truncateToWidth(this.itemFont, halfWidth, leftLabel), 2, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.LEFT);
        if ((this.rightText != null) && (false))
        {
          int gap = this.bottomBarHeight / 2 - 4;
          g.setColor(16737792);
          g.fillRect(this.width / 2 + gap + 5, this.height - this.bottomBarHeight + 1, this.width / 2 - gap - 5, this.bottomBarHeight - 2);
        }
        g.setColor(16777215);
        if (rightLabel != null)
          g.drawString(truncateToWidth(this.itemFont, halfWidth, rightLabel), this.width - 3, this.height - this.bottomBarHeight + this.textY + 1, Graphics.BASELINE | Graphics.RIGHT);
      }
    }
  }

  public int getContentHeight()
  {
    return this.contentHeight;
  }

  public int getScrollOffset()
  {
    return this.scrollOffset;
  }

  public String getTitle()
  {
    return this.title;
  }

  public int getHeight()
  {
    return this.height;
  }

  public int getTopY()
  {
    return this.topY;
  }

  public int getWidth()
  {
    return this.width;
  }

  public boolean isInputEnabled()
  {
    return this.inputEnabled;
  }

  public synchronized int getListHeight()
  {
    return this.listHeight;
  }

  public int getBottomBarHeight()
  {
    return this.bottomBarHeight;
  }

  public synchronized int getScrollThumbHeight()
  {
    return this.scrollThumbHeight;
  }

  /**
   * Writes the shared scrollBarWidth, as setScrollBarWidth does.
   */
  public static synchronized void setActiveIndex(int index)
  {
    scrollBarWidth = index;
  }

  /**
   * Painting runs from the bottom layer up: list items, reconnect icon, header, status bar,
   * type-ahead bar, paintOverlay, scroll thumb and background tile, then the layers described
   * below.
   */
  public void paint(Graphics g)
  {
    try
    {
      if (false)
      {
        paintStatusBar(g);
        return;
      }
      g.setColor(16777215);
      // Clears the full screen before any layer is drawn.
      g.fillRect(0, 0, this.width, this.height);
      if ((this.items != null) && (this.items.length > 0))
      {
        // Item positions are assigned here on every paint from scrollOffset and the running sum of
        // heights, so the y values the key handler reads come from the last paint. An item is
        // painted when any part of it overlaps the list window.
        int y = this.scrollOffset + this.topY;
        for (int i = 0; i < this.items.length; i++)
        {
          this.items[i].setY(y);
          LoginTask item = this.items[i];
          boolean visible = (item.getY() + item.getHeight() > this.topY) && (item.getY() < this.topY + this.listHeight);
          if (visible)
            this.items[i].paint(g);
          y += this.items[i].getHeight();
        }
      }
      // The reconnect icon blinks: it is drawn only on the beats where MainController.blinkOn is
      // set.
      if (MainController.reconnecting)
      {
        if (connectionIcon == null)
          connectionIcon = this.app.getUiHelper().loadImage("connection");
        int iconX = this.width / 2;
        int iconY = this.topY;
        if ((MainController.blinkOn) && (connectionIcon != null))
          g.drawImage(connectionIcon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
      }
      // Screens other than a chat screen get an orange header of height topY, with the header
      // text, or the localized application title, centred on titleBaseline.
      if (!(this.app.getCurrentScreen() instanceof ChatScreen))
      {
        int headerWidth = this.width;
        int headerHeight = this.topY;
        int baseline = this.titleBaseline;
        String header = this.headerText;
        Font font = this.titleFont;
        Image icon = connectionIcon;
        Image loadedIcon = this.app.getUiHelper().loadImage("connection");
        drawOrangeBar(g, 0, 0, headerWidth, headerHeight);
        g.setColor(16777215);
        g.setFont(font);
        if (header == null)
          header = MainController.getText(ChatScreen.LABEL_APP_TITLE);
        g.drawString(header, headerWidth / 2, baseline + 1, Graphics.BASELINE | Graphics.HCENTER);
        font.stringWidth(header);
        if (MainController.reconnecting)
        {
          if (icon == null)
            icon = loadedIcon;
          int iconX = headerWidth / 2;
          if ((MainController.blinkOn) && (icon != null))
            g.drawImage(icon, iconX, headerHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      else
      {
        // For a chat screen the layout is recomputed on every paint. This also pins fixedTextSize to
        // true.
        initLayout();
        ((ChatScreen)this.app.getCurrentScreen()).paintBackground(g);
      }
      paintStatusBar(g);
      if ((this.typeAheadBar != null) && (this.typeAheadBar.isShown()))
        this.typeAheadBar.paintBar(g);
      paintOverlay(g);
      // scrollThumbHeight is used as the scroll thumb height. A value of 0 or less hides the thumb, and
      // the default constructor starts it at 1.
      if (this.scrollThumbHeight > 0)
      {
        // This overwrites the shared static scrollBarWidth with the thumb width. drawGreyBar,
        // getScrollBarSpace and getScrollBarWidth read the same field.
        scrollBarWidth = 5;
        // With the width of 5, the divider runs at width - 4 (236 on a 240 pixel screen), and the
        // thumb starts at width - 5 and is 3 pixels wide.
        int lineX = this.width - scrollBarWidth / 2 - 1 - 1;
        g.setColor(13448192);
        drawDivider(g, lineX);
        int thumbY = getThumbY();
        if (thumbY != 0)
          thumbY++;
        int thumbX = this.width - scrollBarWidth + 1 - 1;
        int thumbWidth = scrollBarWidth - 2;
        int thumbHeight = this.scrollThumbHeight - 2;
        int fromColor;
        int toColor;
        int[] gradient;
        if (true)
        {
          fromColor = 16737792;
          toColor = 16750848;
          gradient = redGradient;
        }
        else
        {
          gradient = scrollGradient;
          toColor = 10066329;
          fromColor = 7829367;
        }
        if ((gradient == null) || (gradient.length != thumbWidth - 1))
        {
          if (gradient != null)
          {
            if (true)
              redGradient = null;
            else
              scrollGradient = null;
          }
          // The thumb gradient has one color per thumb column. Each column is drawn as a vertical
          // line, and a frame is then drawn around the thumb.
          gradient = interpolateColors(fromColor, toColor, thumbWidth);
        }
        if (false)
          scrollGradient = gradient;
        else
          redGradient = gradient;
        for (int i = 0; i < gradient.length; i++)
        {
          g.setColor(gradient[i]);
          g.drawLine(thumbX + i, thumbY, thumbX + i, thumbY + thumbHeight - 1);
        }
        g.setColor(13448192);
        g.drawRect(this.width - scrollBarWidth - 1, thumbY, scrollBarWidth - 1, this.scrollThumbHeight - 2);
      }
      g.setColor(13448192);
      Popup popup = this.app.getPopup();
      // While any layer is open, the list area is covered with the tile. The clip limits the tiles
      // to the list and is then reset to the full screen for the layers.
      if ((((popup != null) && (popup.isVisible())) || ((this.dialogStack != null) && (!this.dialogStack.empty())) || ((this.menuOpen) && (this.menu != null)) || ((this.pendingPlayback) && (this.overlayMenu != null))) && (backgroundTile != null))
      {
        int tileHeight = backgroundTile.getHeight();
        int tileWidth = backgroundTile.getWidth();
        int tileY = this.topY;
        int bottom = this.height - this.bottomBarHeight;
        int right = this.width;
        g.setClip(0, this.topY, this.width, this.listHeight);
        for (; tileY < bottom; tileY += tileHeight)
          for (int tileX = 0; tileX < right; tileX += tileWidth)
            g.drawImage(backgroundTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.width, this.height);
      }
      // Layers are painted bottom to top: dialogs, or else the base menu, or else the playback
      // overlay; then any submenus; and the popup last, so it sits above everything.
      if ((this.dialogStack != null) && (!this.dialogStack.empty()))
      {
        for (int i = 0; i < this.dialogStack.size(); i++)
          ((MenuCommand)this.dialogStack.elementAt(i)).paint(g);
      }
      else if ((this.menuOpen) && (this.menu != null))
        this.menu.paint(g);
      else if ((this.pendingPlayback) && (this.overlayMenu != null))
        this.overlayMenu.paint(g);
      if ((this.menuStack != null) && (!this.menuStack.empty()))
        for (int i = 0; i < this.menuStack.size(); i++)
          ((ScaledItem)this.menuStack.elementAt(i)).paint(g);
      if ((popup != null) && (popup.isVisible()))
        popup.paint(g);
    }
    catch (Throwable t)
    {
      // Any failure while painting is swallowed and another repaint requested, so one bad frame
      // does not stop the canvas.
      this.app.repaint();
    }
  }

  /**
   * Returns the lines of the /device.txt resource, trimmed and without blank lines, with "LSK:-6"
   * and "RSK:-7" appended when the file gives no LSK or RSK line. With no file, an empty file, or
   * a read error before anything was read, the six built-in defaults are returned.
   */
  public String[] loadDeviceInfo()
  {
    Vector defaults = new Vector();
    defaults.addElement("Other");
    defaults.insertElementAt("Cldc11Midp2MediumMmapiPdaapi", defaults.size());
    defaults.insertElementAt("en_US", defaults.size());
    defaults.insertElementAt("LSK:-6", defaults.size());
    defaults.insertElementAt("RSK:-7", defaults.size());
    defaults.insertElementAt("PlatformRequestSupported:true", defaults.size());
    StringBuffer content = null;
    try
    {
      InputStream stream = Quabedor.openResource("/device.txt");
      if (stream == null)
        throw new Exception(new StringBuffer().append("/device.txt").append(" does Not Exist").toString());
      InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
      content = new StringBuffer();
      int read;
      // The reader is read one character at a time until it returns -1.
      while ((read = reader.read()) > -1)
        content.append((char)read);
      reader.close();
    }
    catch (Exception e)
    {
    }
    String text = content == null ? null : content.toString();
    Vector lines = new Vector();
    boolean hasLeftKey = false;
    boolean hasRightKey = false;
    if (text != null)
    {
      int start = 0;
      for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start))
      {
        String line = text.substring(start, end).trim();
        start = end + 1;
        if (!isBlank(line))
        {
          if (line.startsWith("LSK:"))
            hasLeftKey = true;
          else if (line.startsWith("RSK:"))
            hasRightKey = true;
          appendToVector(lines, line);
        }
      }
      // The text after the last newline is the last line when the file does not end with one.
      String lastLine = text.substring(start).trim();
      if (!isBlank(lastLine))
      {
        if (lastLine.startsWith("LSK:"))
          hasLeftKey = true;
        else if (lastLine.startsWith("RSK:"))
          hasRightKey = true;
        appendToVector(lines, lastLine);
      }
    }
    String[] result;
    if (lines.size() > 0)
    {
      if (!hasLeftKey)
        lines.insertElementAt("LSK:-6", lines.size());
      if (!hasRightKey)
        lines.insertElementAt("RSK:-7", lines.size());
      result = new String[lines.size()];
      lines.copyInto(result);
      return result;
    }
    result = new String[defaults.size()];
    defaults.copyInto(result);
    return result;
  }

  /**
   * Both branches add value at the end of the vector.
   */
  private void appendToVector(Vector vector, String value)
  {
    if (vector.size() != 0)
      vector.insertElementAt(value, vector.size());
    else
      vector.addElement(value);
  }

  /**
   * Builds the list of snapshot size choices. Sizes come first from the property (jpg or jpeg
   * entries, else entries of the format getSnapshotEncoding picks); when the property lists none,
   * the camera itself is measured. A null property or an exception while reading it gives null.
   */
  public static String[] probeSnapshotSizes(MainController controller)
  {
    String encodings = System.getProperty("video.snapshot.encodings");
    Vector sizes;
    String encoding;
    String[] result;
    try
    {
      if (encodings == null)
        return null;
      sizes = new Vector();
      if (encodings.indexOf("jpg") != -1)
        parseEncodings(encodings, sizes, "jpg");
      else if (encodings.indexOf("jpeg") != -1)
        parseEncodings(encodings, sizes, "jpeg");
      else
      {
        String preferred = getSnapshotEncoding();
        String format;
        if (preferred.indexOf("&") != -1)
          format = preferred.substring(0, preferred.indexOf("&"));
        else
          format = preferred.substring(0);
        parseEncodings(encodings, sizes, format);
      }
      // A single listed size yields {null} alone; several yield null followed by the sizes.
      if (sizes.size() == 1)
      {
        sizes.removeAllElements();
        sizes.insertElementAt(null, 0);
        result = new String[sizes.size()];
        sizes.copyInto(result);
        return result;
      }
      if (sizes.size() > 0)
      {
        sizes.insertElementAt(null, 0);
        result = new String[sizes.size()];
        sizes.copyInto(result);
        return result;
      }
      // No usable entry in the property, so the camera is opened to read its own size.
      encoding = getSnapshotEncoding();
    }
    catch (Exception e)
    {
      return null;
    }
    Player camera = null;
    try
    {
      try
      {
        camera = Manager.createPlayer("capture://image");
      }
      catch (Exception e)
      {
        camera = Manager.createPlayer("capture://video");
      }
      camera.realize();
      result = null;
      VideoControl control = (VideoControl)camera.getControl("VideoControl");
      if (control != null)
      {
        // Mode 1 is VideoControl.USE_DIRECT_VIDEO on the app's canvas; the view is hidden because
        // only the source size is read.
        control.initDisplayMode(1, controller.getCanvas());
        control.setVisible(false);
        int sourceWidth = control.getSourceWidth();
        int sourceHeight = control.getSourceHeight();
        // With a 320 by 240 source, the list gets 320x240, then the doubled 640x480 (640 is
        // allowed), then the halved 160x120 (160 is allowed). The result is {null, 320x240,
        // 640x480, 160x120}, each entry as an encoding string.
        int longest = sourceHeight > sourceWidth ? sourceHeight : sourceWidth;
        sizes.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(sourceWidth).append("&height=").append(sourceHeight).toString());
        int largerWidth = sourceWidth;
        int largerLongest = longest;
        int largerHeight = sourceHeight;
        // doubled sizes up to 640 pixels
        while (largerLongest <= 640)
        {
          largerWidth *= 2;
          largerLongest *= 2;
          largerHeight *= 2;
          if (largerLongest <= 640)
            sizes.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(largerWidth).append("&height=").append(largerHeight).toString());
        }
        // halved sizes down to 160 pixels
        while (longest >= 160)
        {
          longest /= 2;
          sourceWidth /= 2;
          sourceHeight /= 2;
          if (longest >= 160)
            sizes.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(sourceWidth).append("&height=").append(sourceHeight).toString());
        }
        if (sizes.size() > 0)
        {
          sizes.insertElementAt(null, 0);
          result = new String[sizes.size()];
          sizes.copyInto(result);
        }
      }
      try
      {
        camera.close();
      }
      catch (Exception e)
      {
        // If closing the camera fails, the result is discarded and null returned.
        return null;
      }
      return result;
    }
    catch (Exception e)
    {
      try
      {
        if (camera != null)
          camera.close();
      }
      catch (Exception closeError)
      {
      }
      return null;
    }
    catch (Error e)
    {
      try
      {
        if (camera != null)
          camera.close();
      }
      catch (Exception closeError)
      {
        return null;
      }
      // An Error is rethrown after the camera is closed, unless the close itself fails, in which
      // case null is returned.
      throw e;
    }
  }

  /**
   * Keeps contacts whose presenceType equals 2 when matchKind is true, and the others when it is
   * false. excludeSelf drops the user's own bare JID, compared without case. A non-null
   * capabilities array further keeps only contacts that have at least one of those capabilities.
   */
  public static Vector filterContacts(Vector contacts, boolean matchKind, String[] capabilities, boolean excludeSelf)
  {
    Vector filtered = new Vector();
    String self = RosterContact.stripResource(MainController.getInstance().getBareJid());
    int count = contacts.size();
    for (int i = 0; i < count; i++)
    {
      RosterContact contact = (RosterContact)contacts.elementAt(i);
      if (((!excludeSelf) || (!contact.jid.toLowerCase().equals(self.toLowerCase()))) && (((matchKind) && (contact.presenceType == 2)) || ((!matchKind) && (contact.presenceType != 2))))
      {
        if (capabilities != null)
        {
          for (int k = 0; k < capabilities.length; k++)
            if (contact.hasCapability(capabilities[k]))
            {
              filtered.addElement(contact);
              break;
            }
          continue;
        }
        filtered.addElement(contact);
      }
    }
    return filtered;
  }

  /**
   * Splits at each delimiter and keeps empty parts: "a,,b" gives {"a", "", "b"}, and "a," gives
   * {"a", ""}. Text without the delimiter comes back as a one-element array.
   */
  public static String[] splitString(String text, char delimiter)
  {
    char[] chars = text.toCharArray();
    ObjectList parts = null;
    int start = 0;
    for (int i = 0; i < chars.length; i++)
      if (chars[i] == delimiter)
      {
        if (parts == null)
          parts = new ObjectList();
        parts.add(new String(chars, start, i - start));
        start = i + 1;
      }
    if (parts != null)
    {
      parts.add(new String(chars, start, chars.length - start));
      return (String[])parts.toArray(new String[parts.size()]);
    }
    return new String[] { text };
  }

  /**
   * Returns the text as a single line when a width is not positive, when it fits firstWidth with
   * no newline, or when it has at most one character. Otherwise each newline-separated line is
   * wrapped on its own; only the first line may use firstWidth, and later ones use lineWidth.
   */
  public static String[] wrapText(String text, Font font, int firstWidth, int lineWidth, boolean breakOnSpace)
  {
    if ((firstWidth <= 0) || (lineWidth <= 0))
      return new String[] { text };
    boolean multiline = text.indexOf('\n') != -1;
    int textWidth = font.stringWidth(text);
    if (((textWidth <= firstWidth) && (!multiline)) || (text.length() <= 1))
      return new String[] { text };
    ObjectList lines = new ObjectList();
    if (multiline)
    {
      char[] chars = text.toCharArray();
      int start = 0;
      for (int i = 0; i < chars.length; i++)
      {
        if ((chars[i] != '\n') && (i != chars.length - 1))
          continue;
        String line;
        if (i != chars.length - 1)
          line = new String(chars, start, i - start);
        else
          line = new String(chars, start, i + 1 - start);
        int linePixels = font.stringWidth(line);
        if (linePixels > firstWidth)
          wrapLine(line, font, linePixels, firstWidth, lineWidth, lines, breakOnSpace);
        else
          lines.add(line);
        firstWidth = lineWidth;
        start = i + 1;
      }
    }
    else
    {
      wrapLine(text, font, textWidth, firstWidth, lineWidth, lines, breakOnSpace);
    }
    return (String[])lines.toArray(new String[lines.size()]);
  }

  /**
   * Adds up character widths and starts a new line once the sum reaches the width. If no space has
   * been seen, or breakOnSpace is false, the break falls before the current character. Otherwise
   * the line ends at the last space, the space is dropped, and the width of what follows it
   * carries over to the new line. A newline starts a new line, and the rest after the loop becomes
   * the last line.
   */
  public static void wrapLine(String text, Font font, int textWidth, int firstWidth, int lineWidth, ObjectList lines, boolean breakOnSpace)
  {
    int breakIndex = -1;
    int used = 0;
    int start = 0;
    int usedAtBreak = 0;
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char c = chars[i];
      used += font.charWidth(c);
      if (c == '\n')
      {
        firstWidth = lineWidth;
        breakIndex = -1;
        lines.add(new String(chars, start, i - start));
        i++;
        used = 0;
        start = i;
      }
      else if (used >= firstWidth)
        if (breakIndex == -1)
        {
          used = 0;
          lines.add(new String(chars, start, i - start));
          start = i;
          firstWidth = lineWidth;
        }
        else
        {
          lines.add(new String(chars, start, breakIndex - start));
          start = breakIndex + 1;
          used -= usedAtBreak;
          firstWidth = lineWidth;
          breakIndex = -1;
        }
      else if ((breakOnSpace) && ((c == ' ') || (c == '\t')))
      {
        usedAtBreak = used;
        breakIndex = i;
      }
    }
    lines.add(new String(chars, start, chars.length - start));
  }

  /**
   * The height follows targetWidth and the source's aspect ratio: a 100 by 50 image at width 50
   * becomes 50 by 25. Each target pixel is drawn through a 1 by 1 clip, with the source shifted so
   * that source pixel (x * sw / tw, y * sh / th) lands on it, which gives nearest-neighbour
   * scaling. The result is an immutable copy.
   */
  public static Image resizeImage(Image image, int targetWidth, int targetHeight, boolean keepAspect)
  {
    int scaledHeight = -1;
    int sourceWidth = image.getWidth();
    int sourceHeight = image.getHeight();
    if (scaledHeight == -1)
      scaledHeight = targetWidth * sourceHeight / sourceWidth;
    Image result = Image.createImage(targetWidth, scaledHeight);
    Graphics g = result.getGraphics();
    for (int y = 0; y < scaledHeight; y++)
      for (int x = 0; x < targetWidth; x++)
      {
        g.setClip(x, y, 1, 1);
        g.drawImage(image, x - x * sourceWidth / targetWidth, y - y * sourceHeight / scaledHeight, Graphics.TOP | Graphics.LEFT);
      }
    return Image.createImage(result);
  }

  /**
   * Scales the same way as resizeImage, with the height taken from the aspect ratio; any exception
   * is printed and gives null.
   */
  public static Image createThumbnail(Image image, int targetWidth)
  {
    try
    {
      int sourceWidth = image.getWidth();
      int scaledHeight = -1;
      int sourceHeight = image.getHeight();
      if (scaledHeight == -1)
        scaledHeight = targetWidth * sourceHeight / sourceWidth;
      Image result = Image.createImage(targetWidth, scaledHeight);
      Graphics g = result.getGraphics();
      for (int y = 0; y < scaledHeight; y++)
        for (int x = 0; x < targetWidth; x++)
        {
          g.setClip(x, y, 1, 1);
          g.drawImage(image, x - x * sourceWidth / targetWidth, y - y * sourceHeight / scaledHeight, Graphics.TOP | Graphics.LEFT);
        }
      return Image.createImage(result);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("Resources.createThumbnail() -> ").append(e.toString()).toString());
    }
    return null;
  }
}
