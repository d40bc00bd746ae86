/*
 * Wraps one MenuCommand, passing keys, painting and position straight to it, and records in static
 * fields the menu text size shared by all menus. Every construction reads
 * ChatView.getPreferredSize again, stores it and sets ready; reset only clears the flag and leaves
 * savedSize as it was.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key menu of a screen over MenuCommand[]: the base menu that the left soft key opens
 * (ChatView.setMenuEntries), the submenus stacked beside it (ChatView.pushDialog) and the overlay list
 * shown while a screen's pendingPlayback is set. It wraps a MenuCommand list sized to its entries;
 * style 2 rises from the bottom bar (x 2 for the base menu), style 3 with x -1 is centred.
 * The menu text size is read from the settings once, by the first menu built, and kept for the
 * rest of the run, the same way ChatView keeps its textSize; ChatView.getPreferredSize reads it
 * back through isReady and getSavedSize.
 */
public class ScaledItem
{
  private static boolean ready;
  private static int savedSize;

  private MenuCommand list;

  public ScaledItem(MenuCommand[] entries, int x, ChatView listener, ChatView parent, boolean submenu, int rowY, int style)
  {
    // The MenuCommand is built before the size is read, and its font is set afterwards from the
    // stored size.
    this.list = new MenuCommand(entries, listener, parent, x, 0, null, submenu, rowY, style);
    int size = ChatView.getPreferredSize();
    // A size with no matching font falls back to 2, so the font assigned below comes from a known
    // size.
    if (ChatView.getFontForSize(size) == null)
      size = 2;
    savedSize = size;
    // These are statics, so the size stored here holds for every menu until reset.
    ready = true;
    this.list.font = ChatView.getFontForSize(savedSize);
  }

  /**
   * After the menu size setting changes (MainController.applySettings): the next menu built reads
   * it again.
   */
  public static void reset()
  {
    ready = false;
  }

  /**
   * True once a menu has fixed the menu text size.
   */
  public static boolean isReady()
  {
    return ready;
  }

  /**
   * The menu text size fixed by the first menu: 1 small, 2 medium, 3 large.
   */
  public static int getSavedSize()
  {
    return savedSize;
  }

  /**
   * Called when the left soft key opens the menu: the selection starts again on the first entry.
   */
  public void openMenu()
  {
    this.list.resetSelection();
  }

  public int getX()
  {
    return this.list.getX();
  }

  public int getWidth()
  {
    return this.list.getWidth();
  }

  /**
   * UP and DOWN move, FIRE, the left soft key or RIGHT on a submenu entry choose (MenuCommand.handleKey).
   */
  public boolean handleKey(int keyCode, int gameAction)
  {
    return this.list.handleKey(keyCode, gameAction);
  }

  public void paint(Graphics g)
  {
    this.list.paint(g);
  }
}
