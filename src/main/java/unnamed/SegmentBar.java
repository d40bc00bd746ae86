/*
 * A focusable widget that draws a text label above a row of segmentCount boxes and fills the first
 * value boxes. In single mode, made by the shorter constructor, there is one box, and value is a
 * pixel width of fill inside it. The constructor works out the segment widths once, from the
 * parent's limit and the margins. setValue, reset, startLogin and LEFT/RIGHT key presses all go
 * through updateValue, which clamps the value and may request a repaint. In vertical mode each
 * segment is taller than the one before it, with all bottoms aligned.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SegmentBar extends LoginTask {
        /**
         * When set, onKey ignores every key and isFocusable returns false.
         */
        private boolean disabled;
        /**
         * Set only by the shorter constructor; it switches value from a segment count to a pixel
         * width.
         */
        private boolean singleMode;
        private boolean repaintOnChange;
        private boolean allowZero;
        private boolean vertical; // segments grow in height from left to right
        private String text;
        private Font font;
        private int barHeight;
        private int value;
        /**
         * Label height plus a 2-pixel gap plus barHeight, without margins; getHeight adds the
         * margins.
         */
        private int contentHeight;
        private int trackWidth;
        private int segmentWidth;
        private int segmentCount;
        private int highlightX = 0;
        /**
         * Height added per segment in vertical mode; it stays 0 otherwise.
         */
        private int segmentSpacing;


      public SegmentBar(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Font font, String text, int barHeight, int segmentCount, boolean vertical)
      {
        super(x, anchor, marginTop, marginBottom, marginX, marginY, parent);
        this.allowZero = true;
        this.disabled = false;
        this.singleMode = false;
        this.repaintOnChange = true;
        this.value = 0;

        if(font == null)
        {
          this.font = ChatView.smallFont;
        }
        else
        {
          this.font = font;
        }

        this.text = text;
        this.barHeight = barHeight;
        this.segmentCount = segmentCount;
        this.vertical = vertical;
        // The track runs from x + marginX to limit - marginY; for example limit 176, x 0 and
        // margins 4 and 4 give 168.
        this.trackWidth = super.limit - this.x - super.marginX - super.marginY;
        // Each segment is followed by a 2-pixel gap: a 168-pixel track with 5 segments gives (168
        // - 10) / 5 = 31. segmentCount must be at least 1, because it is the divisor.
        this.segmentWidth = (this.trackWidth - 2 * this.segmentCount) / this.segmentCount;
        this.contentHeight = this.font.getHeight() + 2 + this.barHeight;

        if(this.vertical)
        {
          // For example barHeight 20 with 5 segments gives a step of 4 pixels; integer division
          // drops the remainder.
          this.segmentSpacing = this.barHeight / this.segmentCount;
        }

      }

      public SegmentBar(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Font font, String text, int barHeight)
      {
        // A single segment spanning the track, with the maximum value equal to its width in
        // pixels.
        this(x, anchor, marginTop, marginBottom, marginX, marginY, parent, font, text, barHeight, 1, false);
        this.singleMode = true;
      }

      public void onModeChanged(int x)
      {
        // Only x moves; trackWidth and segmentWidth keep the values computed in the constructor.
        this.x = x;
      }

      public void setDisabled(boolean disabled)
      {
        this.disabled = disabled;
      }

      public void setRepaintOnChange(boolean repaintOnChange)
      {
        this.repaintOnChange = repaintOnChange;
      }

      /**
       * Fills the bar to its maximum.
       */
      public void startLogin()
      {
        if(this.singleMode)
        {
          this.updateValue(this.segmentWidth);
        }
        else
        {
          this.updateValue(this.segmentCount);
        }
      }

      public int getTotalWidth()
      {
        // Includes the 2-pixel gap after every segment, the last one as well.
        return this.segmentCount * (this.segmentWidth + 2);
      }

      public int getHeight()
      {
        return this.contentHeight + this.marginTop + super.marginBottom;
      }

      public int getX()
      {
        return this.x;
      }

      public int getBarHeight()
      {
        return this.barHeight;
      }

      /**
       * marginY acts as the right-hand margin, the same way trackWidth subtracts it.
       */
      public int getPaddingRight()
      {
        return super.marginY;
      }

      public int getPaddingLeft()
      {
        return super.marginX;
      }

      public int getValue()
      {
        return this.value;
      }

      /**
       * The largest value: the segment count, or in single mode the segment width in pixels.
       */
      public int getMaxValue()
      {
        return this.singleMode ? this.segmentWidth : this.segmentCount;
      }

      public void setValue(int value)
      {
        this.updateValue(value);
      }

      /**
       * Empties the bar.
       */
      public void reset()
      {
        this.updateValue(0);
      }

      public boolean isFocusable()
      {
        if(!this.disabled)
        {
          return true;
        }

        return false;
      }

      /**
       * LEFT and RIGHT move the value. The digit keys 4 and 6 are excluded, so those digits never
       * move the value.
       */
      public boolean onKey(int keyCode, int action)
      {
        if(!this.disabled)
        {
          if(action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
          {
            this.updateValue(this.value - 1);
            return true;
          }

          if(action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
          {
            this.updateValue(this.value + 1);
            return true;
          }
        }

        return false;
      }

      /**
       * Values above the maximum become the maximum and negative values become 0; with 5 segments,
       * 7 gives 5 and -1 gives 0. When allowZero is false, a request for 0 leaves the old value. A
       * repaint is requested whenever repaintOnChange is set, even if the value did not change.
       */
      public void updateValue(int value)
      {
        int absMax = this.segmentCount;

        if(this.singleMode)
        {
          absMax = this.segmentWidth;
        }

        if(value <= absMax)
        {
          if(value >= 0)
          {
            if(!this.allowZero)
            {
              if(value != 0)
              {
                this.value = value;
              }
            }
            else
            {
              this.value = value;
            }
          }
          else
          {
            this.value = 0;
          }
        }
        else
        {
          this.value = absMax;
        }

        if(this.repaintOnChange)
        {
          this.requestRepaint();
        }

      }

      public void paint(Graphics g)
      {
        int y = this.y;
        int fillWidth;

        if(this.focused)
        {
          // The focus box extends 1 pixel past the track on each side and is 4 pixels taller than
          // the content.
          ChatView.drawGreyBar(g, this.x + super.marginX - 1, y + this.marginTop - 1, super.limit - this.x - super.marginX - super.marginY + 2, this.contentHeight + 4);
        }

        if(this.text != null && this.text.length() > 0)
        {
          if(!this.focused)
          {
            g.setColor(0);
          }
          else
          {
            // The label is white on the focus box and black otherwise.
            g.setColor(16777215);
          }

          g.setFont(this.font);
          // Anchor 20 is TOP | LEFT.
          g.drawString(this.text, this.x + super.marginX, y + this.marginTop, 20);
        }

        g.setColor(0);

        // Moves y past the label and its 2-pixel gap, to the top of the bar.
        y += this.marginTop + this.font.getHeight() + 2;
        int x = this.x + super.marginX;
        int segmentHeight;

        if(!this.vertical)
        {
          segmentHeight = this.barHeight;
        }
        else
        {
          // first segment is the shortest; each following one grows by segmentSpacing
          segmentHeight = this.barHeight - this.segmentSpacing * (this.segmentCount - 1);
          // Pushes the first segment down so all bottoms line up; with barHeight 20, a step of 4
          // and 5 segments, it is 4 pixels tall and starts 16 pixels lower.
          y += this.barHeight - segmentHeight;
        }

        this.highlightX = 0;
        fillWidth = this.segmentWidth;

        for(int i = 0; i < this.segmentCount; ++i)
        {
          if(!this.singleMode)
          {
            // Segment i is filled when i + 1 <= value, so a value of 3 fills the first three
            // segments.
            if(1 + i <= this.value)
            {
              g.setColor(16737792);
              this.highlightX = x;
            }
            else
            {
              g.setColor(16777215);
            }
          }
          else
          {
            g.setColor(16737792);
            // In single mode the fill is value pixels wide.
            fillWidth = this.value;
            this.highlightX += x;
          }

          if(this.singleMode)
            {
              g.setColor(13553358);
              // A grey full-size background, then an orange fill inset by 2 pixels from the
              // top-left.
              g.fillRect(x, y, this.segmentWidth, segmentHeight);
              g.setColor(16750848);
              g.fillRect(x + 2, y + 2, fillWidth - 3, segmentHeight - 3);
            }
          else
          {
            g.fillRect(x, y, fillWidth, segmentHeight);
          }

          g.setColor(0);

          // Each segment gets a black outline at its full width, whatever its fill.
          g.drawRect(x, y, this.segmentWidth, segmentHeight);
          x += this.segmentWidth + 2;

          if(this.vertical)
          {
            // The next segment is one step taller and starts one step higher, so its bottom edge
            // stays at the same y.
            segmentHeight += this.segmentSpacing;
            y -= this.segmentSpacing;
          }
        }

      }
}
