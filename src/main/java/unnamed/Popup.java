/*
 * Draws a notice box over the current chat screen and handles its two soft keys. MainController
 * builds it through create and paint draws it. ChatView sends the soft keys to onLeftSoftKey and
 * onRightSoftKey, which report back to MainController with the popup's type code. The visible flag
 * is set at construction and cleared only by the right key, so after that both keys are ignored.
 * isPersistent, isDismissible and isReconnectNotice read the type code.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MainController's overlay notification (MainController.showPopup): a box over the current screen
 * with an optional title bar, an optional icon and a text, and its own soft-key captions. While it
 * is visible ChatView gives it the soft keys: the left key calls onLeftSoftKey, which answers through
 * MainController.handlePopupOk(type), and the right key calls onRightSoftKey, which answers through
 * handlePopupCancel(type) and takes the popup down. A soft key without a caption does nothing.
 * Types: 1 unread summary (dismissible), 2 reconnecting notice, 3 question waiting for an answer
 * (persistent: showPopup keeps it over any later popup).
 */
public class Popup
{
  private int type;
  private String text;
  private MainController owner;
  private ChatView screen;
  private String title;
  private String leftLabel;
  private String rightLabel;
  private Image icon;
  /**
   * Starts true and only onRightSoftKey clears it; the left key never hides the popup by itself.
   */
  private boolean visible;

  private Popup(int type, String text, MainController owner, ChatView screen, String title, String leftLabel, String rightLabel, Image icon)
  {
    this.type = type;
    this.text = text;
    this.owner = owner;
    this.screen = screen;
    this.title = title;
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
    this.icon = icon;
    this.visible = true;
  }

  /**
   * title heads the box (null for none); leftLabel and rightLabel are the soft-key captions, and
   * a null caption leaves that key without an action. screen is the screen it first shows on;
   * later paints use whatever screen is current.
   */
  public static Popup create(int type, String text, MainController owner, ChatView screen, String title, String leftLabel, String rightLabel, Image icon)
  {
    return new Popup(type, text, owner, screen, title, leftLabel, rightLabel, icon);
  }

  public int getType()
  {
    return this.type;
  }

  public boolean isPersistent()
  {
    return this.type == 3;
  }

  public boolean isDismissible()
  {
    return this.type == 1;
  }

  public boolean isReconnectNotice()
  {
    return this.type == 2;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  /**
   * The left soft key: accepted through handlePopupOk, which decides whether the popup goes.
   */
  public void onLeftSoftKey()
  {
    // visible is left set here, so whether the popup goes away is up to handlePopupOk.
    if ((this.visible) && (this.leftLabel != null))
      this.owner.handlePopupOk(this.type);
  }

  /**
   * The right soft key: the popup is taken down and handlePopupCancel answers it.
   */
  public void onRightSoftKey()
  {
    if ((!this.visible) || (this.rightLabel == null))
      return;
    // Cleared before the callback, so a repeated press returns at the check above.
    this.visible = false;
    this.owner.handlePopupCancel(this.type);
    // The owner may hold a different popup after handlePopupCancel, so closePopup is called only
    // while this one is still current, and any newer popup stays up.
    if (this.owner.getPopup() == this)
      this.owner.closePopup();
  }

  /**
   * The popup's captions replace the screen's in the bottom bar whenever it has any.
   */
  public boolean hasSoftKeyLabels()
  {
    return (this.leftLabel != null) || (this.rightLabel != null);
  }

  /**
   * The right soft-key caption.
   */
  public String getRightLabel()
  {
    return this.rightLabel;
  }

  /**
   * The left soft-key caption.
   */
  public String getLeftLabel()
  {
    return this.leftLabel;
  }

  public String getText()
  {
    return this.text;
  }

  /**
   * A white box 20 pixels narrower than the screen, centred in the list area; the text is wrapped
   * at spaces and cut to the lines that fit.
   */
  public void paint(Graphics g)
  {
    // Sizes come from the screen shown now, falling back to the one the popup was created on; with
    // neither screen, nothing is drawn.
    ChatView view = this.owner.getCurrentScreen();
    if (view == null)
      view = this.screen;
    if (view == null)
      return;
    Font font = view.itemFont != null ? view.itemFont : ChatView.defaultFont;
    Font titleFont = view.titleFont != null ? view.titleFont : ChatView.boldFont;
    int boxWidth = view.getWidth() - 20;
    int boxX = 10;
    int areaTop = view.getTopY();
    int areaBottom = view.getHeight() - view.getBottomBarHeight();
    int titleHeight = this.title == null ? 0 : titleFont.getHeight() + 4;
    int iconWidth = this.icon == null ? 0 : this.icon.getWidth() + 4;
    int lineHeight = font.getHeight();
    // The wrap width leaves 4 pixels of padding on each side plus the icon column. A 240-pixel
    // screen gives a 220-pixel box, and a 16-pixel icon (20 with its gap) makes lines wrap at 220
    // - 8 - 20 = 192 pixels.
    String[] lines = this.text == null ? new String[0] : ChatView.wrapText(this.text, font, boxWidth - 8 - iconWidth, boxWidth - 8 - iconWidth, true);
    int bodyHeight = lines.length * lineHeight;
    // A tall icon sets the body height, so a short text does not cut the icon off.
    if ((this.icon != null) && (this.icon.getHeight() > bodyHeight))
      bodyHeight = this.icon.getHeight();
    int boxHeight = titleHeight + bodyHeight + 8;
    // Capped to the list area. Text beyond the cap is not re-wrapped; the setClip below cuts it
    // off.
    if (boxHeight > areaBottom - areaTop)
      boxHeight = areaBottom - areaTop;
    // Centred vertically: an area from 40 to 280 with a 100-pixel box gives boxY = 40 + (240 -
    // 100) / 2 = 110.
    int boxY = areaTop + (areaBottom - areaTop - boxHeight) / 2;
    g.setColor(16777215);
    g.fillRect(boxX, boxY, boxWidth, boxHeight);
    int y = boxY + 4;
    if (this.title != null)
    {
      ChatView.drawOrangeBar(g, boxX, boxY, boxWidth, titleHeight);
      g.setColor(16777215);
      g.setFont(titleFont);
      g.drawString(ChatView.truncateToWidth(titleFont, boxWidth - 6, this.title), boxX + boxWidth / 2, boxY + 2 + ChatView.getBaselineFor(titleFont), Graphics.BASELINE | Graphics.HCENTER);
      // With a title the body starts 4 pixels below the bar instead of 4 below the box top.
      y = boxY + titleHeight + 4;
    }
    g.setClip(boxX, boxY, boxWidth, boxHeight);
    if (this.icon != null)
      g.drawImage(this.icon, boxX + 4, y, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.setFont(font);
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], boxX + 4 + iconWidth, y + i * lineHeight + ChatView.getBaselineFor(font), Graphics.BASELINE | Graphics.LEFT);
    // The clip is reset to the full screen so later drawing is not confined to the box.
    g.setClip(0, 0, view.getWidth(), view.getHeight());
    g.setColor(13448192);
    // Width and height are reduced by one because drawRect covers one pixel more than its
    // arguments in each direction.
    g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
  }
}
