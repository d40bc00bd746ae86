package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a one-line bar showing the selected entry of items, with the entries before and after it
 * separated by arrows. Items may be Contact, ContactGroup or ChatRoom; anything else gets no text.
 */
public class ChoiceBar
  extends ScreenItem
{
  private Vector items;
  private Object selected;
  private Font font;
  private int height;
  private int baseline;
  private int highlightColor;
  
  public boolean onKey(int paramInt1, int paramInt2)
  {
    return false;
  }
  
  public boolean isReady()
  {
    return false;
  }
  
  /**
   * Exposes the bar height through the generic code accessor. onCodeReceived sets the same value.
   */
  public int getDefaultCode()
  {
    return this.height;
  }
  
  public void onCodeReceived(int paramInt)
  {
    this.height = paramInt;
  }
  
  public void paint(Graphics paramGraphics)
  {
    // type is the left x, statusCode the top y and state the bar width.
    int i = this.type;
    Screen.drawGradientBar(paramGraphics, i, this.statusCode, i + this.state, this.height + 1, 16777215, 13553358, false);
    paramGraphics.setColor(10066329);
    paramGraphics.drawLine(this.type, this.statusCode + this.height + 1, this.type + this.state - 1, this.statusCode + this.height + 1);
    String str1 = null;
    String str2 = "";
    String str3 = "";
    int j = 5;
    int k = 0;
    int n;
    // 9999 means "no neighbour on this side". m is the index after the selection and n the index
    // before it.
    int m = n = 9999;
    // Arrow size follows the bar height. For example, a height of 20 gives 14-pixel arrows.
    int i1 = this.height - 6;
    if ((this.selected instanceof Contact)) {
      str1 = ((Contact)this.selected).getDisplayName();
    }
    else if ((this.selected instanceof ContactGroup)) {
      str1 = MainController.getText(ContactOptionTexts.GROUP_PREFIX) + ": " + ((ContactGroup)this.selected).title;
    }
    else if ((this.selected instanceof ChatRoom)) {
      str1 = "[" + ((ChatRoom)this.selected).id + "]";
    }
    // With more than one item, room for two arrows is taken off the width. The lookup below
    // matches the full name.
    String name = str1;
    str1 = this.items.size() > 1 ? Screen.truncateToWidth(this.font, this.state - i1 * 2, str1) : Screen.truncateToWidth(this.font, this.state, str1);
    paramGraphics.setFont(this.font);
    if (this.items.size() != 1)
    {
      // find the index of the selected item
      for (int i2 = 0; i2 < this.items.size(); i2++)
      {
        Object localObject = this.items.elementAt(i2);
        String str5 = null;
        if ((localObject instanceof Contact)) {
          str5 = ((Contact)localObject).getDisplayName();
        }
        else if ((localObject instanceof ContactGroup)) {
          str5 = MainController.getText(ContactOptionTexts.GROUP_PREFIX) + ": " + ((ContactGroup)localObject).title;
        }
        else if ((localObject instanceof ChatRoom)) {
          str5 = "[" + ((ChatRoom)localObject).id + "]";
        }
        // The selection is found by a case-insensitive name match, so with duplicate names the
        // last match wins. If nothing matches, k stays 0.
        if ((str5 != null) && (str5.toLowerCase().equals(name.toLowerCase()))) {
          k = i2;
        }
      }
      // draw the items before the selection, the selection and the items after it, with arrows between
      for (int i3 = 0; i3 < this.items.size(); i3++)
      {
        // m and n depend only on k, so every pass sets them to the same values.
        if ((k < this.items.size() - 1) && (k > 0))
        {
          m = k + 1;
          n = k - 1;
        }
        else if ((k < this.items.size() - 1) && (k == 0))
        {
          m = k + 1;
        }
        if ((k == this.items.size() - 1) && (k > 0)) {
          n = k - 1;
        }
        String str4 = "";
        // The width left for the selection shrinks by i1+12 per arrow side. With both arrows it is
        // 2*i1+18; with i1 = 14 that is 46 pixels.
        if ((m == 9999) && (n == 9999)) {
          str4 = Screen.truncateToWidth(this.font, this.state, str1);
        } else if (((m == 9999) && (n != 9999)) || ((m != 9999) && (n == 9999))) {
          str4 = Screen.truncateToWidth(this.font, this.state - (i1 + 12), str1);
        } else if ((m != 9999) && (n != 9999)) {
          str4 = Screen.truncateToWidth(this.font, this.state - (i1 + i1 + 18), str1);
        }
        Object localObject = this.items.elementAt(i3);
        String str6 = null;
        if ((localObject instanceof Contact)) {
          str6 = ((Contact)localObject).getDisplayName();
        }
        else if ((localObject instanceof ContactGroup)) {
          str6 = MainController.getText(ContactOptionTexts.GROUP_PREFIX) + ": " + ((ContactGroup)localObject).title;
        }
        else if ((localObject instanceof ChatRoom)) {
          str6 = "[" + ((ChatRoom)localObject).id + "]";
        }
        // str2 joins items 0..n and str3 joins items m..end, both with two spaces between names.
        if (i3 <= n) {
          if (i3 != 0) {
            str2 = str2 + "  " + str6;
          } else {
            str2 = str6;
          }
        }
        if (i3 >= m) {
          if (i3 != m) {
            str3 = str3 + "  " + str6;
          } else {
            str3 = str6;
          }
        }
        // If the left text, selection and arrow overflow, j goes negative so the left text is
        // clipped at the screen edge. Example: state 176, str2 width 120, str4 width 60, i1 14
        // gives 214 > 176, so j = 5 - 38 = -33.
        if ((i3 == n) && (this.font.stringWidth(str2) + this.font.stringWidth(str4) + i1 + 20 > this.state) && (m == 9999)) {
          j -= this.font.stringWidth(str2) + this.font.stringWidth(str4) + i1 + 20 - this.state;
        }
        if ((i3 == n) && (this.font.stringWidth(str2) + this.font.stringWidth(str4) + i1 + i1 + 25 > this.state) && (m != 9999)) {
          j -= this.font.stringWidth(str2) + this.font.stringWidth(str4) + i1 + i1 + 25 - this.state;
        }
        if (i3 == n)
        {
          paramGraphics.setColor(6710886);
          // Anchor 68 is LEFT|BASELINE.
          paramGraphics.drawString(str2, j, this.statusCode + this.baseline + 1, 68);
          int i4 = j + this.font.stringWidth(str2) + 5;
          j = i4 + i1 + 5;
          paramGraphics.setColor(16737792);
          // The left arrow points left, with its tip vertically centred on the bar.
          Screen.drawTriangle(paramGraphics, i4, this.statusCode + this.height / 2 + 1, i4 + i1, this.statusCode + 4, i4 + i1, this.statusCode + 4 + i1);
        }
        if (i3 == k)
        {
          paramGraphics.setColor(this.highlightColor);
          paramGraphics.drawString(str4, j, this.statusCode + this.baseline + 1, 68);
        }
        if ((i3 == this.items.size() - 1) && (m != 9999))
        {
          int i4 = j + this.font.stringWidth(str4) + 5;
          j = i4 + i1 + 5;
          int i5 = i4;
          paramGraphics.setColor(16737792);
          // The right arrow mirrors the left one, with its tip at i5 + i1.
          Screen.drawTriangle(paramGraphics, i5 + i1, this.statusCode + this.height / 2 + 1, i5, this.statusCode + 4, i5, this.statusCode + 4 + i1);
          paramGraphics.setColor(6710886);
          paramGraphics.drawString(str3, j, this.statusCode + this.baseline + 1, 68);
        }
      }
    }
    else
    {
      paramGraphics.setColor(this.highlightColor);
      // A single item is centred on half the bar width (anchor 65 is HCENTER|BASELINE).
      paramGraphics.drawString(str1, this.state / 2, this.statusCode + this.baseline + 1, 65);
    }
  }
  
  /**
   * Stores the layout and paints immediately. The font and baseline are re-read on every call.
   */
  public void showItems(Graphics paramGraphics, Vector paramVector, Object paramObject, int paramInt1, int paramInt2, int paramInt3)
  {
    this.items = paramVector;
    this.type = paramInt1;
    this.statusCode = paramInt2;
    this.font = Screen.getBoldFontForSize(Screen.getVolumeLevel());
    this.baseline = Screen.getBaselineFor(this.font);
    this.selected = paramObject;
    this.highlightColor = paramInt3;
    paint(paramGraphics);
  }
  
  public ChoiceBar(Screen paramChatView, int paramInt1, int paramInt2)
  {
    // The bar width is kept both in state and in progress.
    super(0, 20, 0, 0, 0, 0, paramChatView);
    this.state = paramInt1;
    this.progress = this.state;
    this.height = paramInt2;
  }
}
