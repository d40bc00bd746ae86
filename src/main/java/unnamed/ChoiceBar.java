package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a one-line bar showing the selected entry of items, with the entries before and after it
 * separated by arrows. Items may be RosterContact, ContactGroup or Contact; anything else gets no text.
 */
public class ChoiceBar
  extends LoginTask
{
  private Vector items;
  private Object selected;
  private Font font;
  private int height;
  private int baseline;
  private int highlightColor;
  
  public boolean onKey(int keyCode, int gameAction)
  {
    return false;
  }
  
  public boolean isFocusable()
  {
    return false;
  }
  
  /**
   * The bar height, as given to the constructor or to setHeight.
   */
  public int getHeight()
  {
    return this.height;
  }
  
  public void setHeight(int height)
  {
    this.height = height;
  }
  
  public void paint(Graphics g)
  {
    // x is the left edge, y the top and state the bar width.
    ChatView.drawGradientBar(g, this.x, this.y, this.x + this.state, this.height + 1, 16777215, 13553358, false);
    g.setColor(10066329);
    g.drawLine(this.x, this.y + this.height + 1, this.x + this.state - 1, this.y + this.height + 1);
    String selectedName = null;
    String leftText = "";
    String rightText = "";
    int textX = 5;
    int selectedPos = 0;
    int prevIndex;
    // 9999 means "no neighbour on this side". nextIndex is the index after the selection and
    // prevIndex the index before it.
    int nextIndex = prevIndex = 9999;
    // Arrow size follows the bar height. For example, a height of 20 gives 14-pixel arrows.
    int arrowSize = this.height - 6;
    if ((this.selected instanceof RosterContact)) {
      selectedName = ((RosterContact)this.selected).getDisplayName();
    }
    else if ((this.selected instanceof ContactGroup)) {
      selectedName = MainController.getText(TextIds.GROUP_PREFIX) + ": " + ((ContactGroup)this.selected).title;
    }
    else if ((this.selected instanceof Contact)) {
      selectedName = "[" + ((Contact)this.selected).id + "]";
    }
    // With more than one item, room for two arrows is taken off the width. The lookup below
    // matches the full name.
    String fullName = selectedName;
    selectedName = this.items.size() > 1 ? ChatView.truncateToWidth(this.font, this.state - arrowSize * 2, selectedName) : ChatView.truncateToWidth(this.font, this.state, selectedName);
    g.setFont(this.font);
    if (this.items.size() != 1)
    {
      // find the index of the selected item
      for (int index = 0; index < this.items.size(); index++)
      {
        Object item = this.items.elementAt(index);
        String itemName = null;
        if ((item instanceof RosterContact)) {
          itemName = ((RosterContact)item).getDisplayName();
        }
        else if ((item instanceof ContactGroup)) {
          itemName = MainController.getText(TextIds.GROUP_PREFIX) + ": " + ((ContactGroup)item).title;
        }
        else if ((item instanceof Contact)) {
          itemName = "[" + ((Contact)item).id + "]";
        }
        // The selection is found by a case-insensitive name match, so with duplicate names the
        // last match wins. If nothing matches, selectedPos stays 0.
        if ((itemName != null) && (itemName.toLowerCase().equals(fullName.toLowerCase()))) {
          selectedPos = index;
        }
      }
      // draw the items before the selection, the selection and the items after it, with arrows between
      for (int index = 0; index < this.items.size(); index++)
      {
        // nextIndex and prevIndex depend only on selectedPos, so every pass sets them to the same
        // values.
        if ((selectedPos < this.items.size() - 1) && (selectedPos > 0))
        {
          nextIndex = selectedPos + 1;
          prevIndex = selectedPos - 1;
        }
        else if ((selectedPos < this.items.size() - 1) && (selectedPos == 0))
        {
          nextIndex = selectedPos + 1;
        }
        if ((selectedPos == this.items.size() - 1) && (selectedPos > 0)) {
          prevIndex = selectedPos - 1;
        }
        String shownName = "";
        // The width left for the selection shrinks by arrowSize+12 per arrow side. With both arrows
        // it is 2*arrowSize+18; with arrowSize = 14 that is 46 pixels.
        if ((nextIndex == 9999) && (prevIndex == 9999)) {
          shownName = ChatView.truncateToWidth(this.font, this.state, selectedName);
        } else if (((nextIndex == 9999) && (prevIndex != 9999)) || ((nextIndex != 9999) && (prevIndex == 9999))) {
          shownName = ChatView.truncateToWidth(this.font, this.state - (arrowSize + 12), selectedName);
        } else if ((nextIndex != 9999) && (prevIndex != 9999)) {
          shownName = ChatView.truncateToWidth(this.font, this.state - (arrowSize + arrowSize + 18), selectedName);
        }
        Object item = this.items.elementAt(index);
        String itemName = null;
        if ((item instanceof RosterContact)) {
          itemName = ((RosterContact)item).getDisplayName();
        }
        else if ((item instanceof ContactGroup)) {
          itemName = MainController.getText(TextIds.GROUP_PREFIX) + ": " + ((ContactGroup)item).title;
        }
        else if ((item instanceof Contact)) {
          itemName = "[" + ((Contact)item).id + "]";
        }
        // leftText joins items 0..prevIndex and rightText joins items nextIndex..end, both with two
        // spaces between names.
        if (index <= prevIndex) {
          if (index != 0) {
            leftText = leftText + "  " + itemName;
          } else {
            leftText = itemName;
          }
        }
        if (index >= nextIndex) {
          if (index != nextIndex) {
            rightText = rightText + "  " + itemName;
          } else {
            rightText = itemName;
          }
        }
        // If the left text, selection and arrow overflow, textX goes negative so the left text is
        // clipped at the screen edge. Example: state 176, leftText width 120, shownName width 60,
        // arrowSize 14 gives 214 > 176, so textX = 5 - 38 = -33.
        if ((index == prevIndex) && (this.font.stringWidth(leftText) + this.font.stringWidth(shownName) + arrowSize + 20 > this.state) && (nextIndex == 9999)) {
          textX -= this.font.stringWidth(leftText) + this.font.stringWidth(shownName) + arrowSize + 20 - this.state;
        }
        if ((index == prevIndex) && (this.font.stringWidth(leftText) + this.font.stringWidth(shownName) + arrowSize + arrowSize + 25 > this.state) && (nextIndex != 9999)) {
          textX -= this.font.stringWidth(leftText) + this.font.stringWidth(shownName) + arrowSize + arrowSize + 25 - this.state;
        }
        if (index == prevIndex)
        {
          g.setColor(6710886);
          // Anchor 68 is LEFT|BASELINE.
          g.drawString(leftText, textX, this.y + this.baseline + 1, 68);
          int arrowX = textX + this.font.stringWidth(leftText) + 5;
          textX = arrowX + arrowSize + 5;
          g.setColor(16737792);
          // The left arrow points left, with its tip vertically centred on the bar.
          ChatView.drawTriangle(g, arrowX, this.y + this.height / 2 + 1, arrowX + arrowSize, this.y + 4, arrowX + arrowSize, this.y + 4 + arrowSize);
        }
        if (index == selectedPos)
        {
          g.setColor(this.highlightColor);
          g.drawString(shownName, textX, this.y + this.baseline + 1, 68);
        }
        if ((index == this.items.size() - 1) && (nextIndex != 9999))
        {
          int arrowX = textX + this.font.stringWidth(shownName) + 5;
          textX = arrowX + arrowSize + 5;
          g.setColor(16737792);
          // The right arrow mirrors the left one, with its tip at arrowX + arrowSize.
          ChatView.drawTriangle(g, arrowX + arrowSize, this.y + this.height / 2 + 1, arrowX, this.y + 4, arrowX, this.y + 4 + arrowSize);
          g.setColor(6710886);
          g.drawString(rightText, textX, this.y + this.baseline + 1, 68);
        }
      }
    }
    else
    {
      g.setColor(this.highlightColor);
      // A single item is centred on half the bar width (anchor 65 is HCENTER|BASELINE).
      g.drawString(selectedName, this.state / 2, this.y + this.baseline + 1, 65);
    }
  }
  
  /**
   * Stores the layout and paints immediately. The font and baseline are re-read on every call.
   */
  public void showItems(Graphics g, Vector items, Object selected, int x, int y, int highlightColor)
  {
    this.items = items;
    this.x = x;
    this.y = y;
    this.font = ChatView.getBoldFontForSize(ChatView.getTextSize());
    this.baseline = ChatView.getBaselineFor(this.font);
    this.selected = selected;
    this.highlightColor = highlightColor;
    paint(g);
  }
  
  public ChoiceBar(ChatView parent, int width, int height)
  {
    // The bar width is kept both in state and in progress.
    super(0, 20, 0, 0, 0, 0, parent);
    this.state = width;
    this.progress = this.state;
    this.height = height;
  }
}
