/*
 * Non-focusable list item that shows text word-wrapped to the parent's width. The constructor
 * wraps the text once and stores the total line height, so the lines are not wrapped again later.
 * getHeight adds the top and bottom margins to that height. paint draws each line one lineHeight
 * below the previous, starting at y plus marginTop and using the color from setColor. Key presses
 * are never consumed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedTextItem extends LoginTask {
    private String text;
    private int lineHeight;
    private int textHeight;
    private int color = 0;
    private String[] lines;
    private Font font;

    public WrappedTextItem(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent,
            String text, Font font) {
        super(x, anchor, marginTop, marginBottom, marginX, marginY, parent);
        this.text = text;

        if (font == null) {
            this.font = Font.getDefaultFont();
        } else {
            this.font = font;
        }

        this.lineHeight = this.font.getHeight();
        int max = this.parent.getWidth();
        // Leaves 6 pixels off the parent width; for a width of 176 the limit is 170.
        this.limit = max - 5 - 1;
        // Continuing the example, marginX 2 and marginY 2 give lines wrapped to 166 pixels.
        int calcWidth = this.limit - this.marginX - this.marginY;
        this.lines = ChatView.wrapText(this.text, this.font, calcWidth, calcWidth, true);
        // getHeight builds the item height from this value.
        this.textHeight = this.lines.length * this.lineHeight;
    }

    public void paint(Graphics g) {
        // Null or empty text paints nothing.
        if (this.text != null && this.text.length() > 0) {
            int initY = this.y + this.marginTop;
            g.setFont(this.font);
            g.setColor(this.color);
            int xOffset = this.marginX;
            int shift = 0;

            // Centered anchors: shift lines left by half the (even-rounded) scroll bar space
            if (this.anchor == 17 || this.anchor == 65 || this.anchor == 33 || this.anchor == 3) {
                int space;

                // An odd space rounds up, so a space of 5 gives a shift of 3 and a space of 4
                // gives 2. In both cases marginX is dropped.
                if ((space = ChatView.getScrollBarSpace()) % 2 == 0) {
                    shift = space / 2;
                    xOffset = 0;
                } else {
                    shift = (space + 1) / 2;
                    xOffset = 0;
                }
            }

            for (int i = 0; i < this.lines.length; ++i) {
                g.drawString(this.lines[i], this.x + xOffset - shift, initY, this.anchor);
                initY += this.lineHeight;
            }

            // Resets the color to black so later drawing on the same Graphics is not tinted by
            // this item.
            g.setColor(0);
        }
    }

    public boolean isFocusable() {
        return false;
    }

    public int getHeight() {
        return this.textHeight + this.marginTop + this.marginBottom;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean onKey(int key, int gameKey) {
        return false;
    }
}
