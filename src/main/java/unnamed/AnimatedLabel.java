/*
 * Draws a one-line caption beside an optional animation frame, as an item laid out by a parent
 * ChatView. The frames are either passed in ready-made or cut from one strip image, and the
 * caption is truncated to the width left over after the frame. Static accessors expose the frame
 * array, frame index, delay and stopped flag to outside code. startLogin gives this label to a new
 * LoopRunner thread. finish sets both stopped and finished, so any later startLogin call returns
 * at once.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedLabel extends LoginTask
{
    private Image[] frames;
    private int delay;
    private String text;
    private Font font;
    private boolean stopped;
    private boolean centered;
    private boolean finished;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameIndex = 0;
    private int textOffset;
    private int textHeight;

    /**
     * Delegates with a null frame array so frameWidth and frameHeight stay 0, then derives them
     * from the strip. A null font falls back to the view's current text size.
     */
    public AnimatedLabel(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY,
                         ChatView parent, Image strip, int frameCount, boolean vertical,
                         int delay, String caption, Font font)
    {
        this(x, anchor, marginTop, marginBottom, marginX, marginY, parent, null, delay);
        if (font == null) {
            this.font = ChatView.getFontForSize(ChatView.getTextSize());
        } else {
            this.font = font;
        }
        this.textOffset = ChatView.getBaselineFor(this.font);
        // cut the strip into frames: side by side, or stacked when vertical
        if ((strip != null) && (frameCount > 0)) {
            if (!vertical) {
                this.frameHeight = strip.getHeight();
                // Integer division drops leftover pixels: a 100 px wide strip with 4 frames gives
                // 25 px frames. Drawing at -(n * frameWidth) puts only slice n inside the new
                // image.
                this.frameWidth = strip.getWidth() / frameCount;
                this.frames = new Image[frameCount];
                for (int n = 0; n < frameCount; n++) {
                    Image img = Image.createImage(frameWidth, frameHeight);
                    img.getGraphics().drawImage(strip, -(n * frameWidth), 0,
                            Graphics.TOP|Graphics.LEFT);
                    frames[n] = img;
                }
            } else {
                this.frameHeight = strip.getHeight() / frameCount;
                this.frameWidth = strip.getWidth();
                this.frames = new Image[frameCount];
                for (int n = 0; n < frameCount; n++) {
                    Image img = Image.createImage(frameWidth, frameHeight);
                    img.getGraphics().drawImage(strip, 0, -(n * frameHeight),
                            Graphics.TOP|Graphics.LEFT);
                    frames[n] = img;
                }
            }
        }
        // The extra 4 pixels are subtracted again in paint when the text is centred against the
        // frame.
        textHeight = this.font.getHeight() + 4;
        // Must come after the frame size is known, because the caption's width budget subtracts
        // frameWidth.
        this.fitCaption(caption);
    }

    /**
     * Frame size is the largest width and height across all frames; every element must be
     * non-null. A null array leaves both sizes at 0.
     */
    public AnimatedLabel(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY,
                         ChatView parent, Image[] frames, int delay)
    {
        super(x, anchor, marginTop, marginBottom, marginX, marginY, parent);
        stopped = true;
        centered = false;
        finished = false;
        this.frames = frames;
        this.delay = delay;
        if (frames != null) {
            for (int n = 0; n < frames.length; n++) {
                if (frames[n].getHeight() > frameHeight) {
                    frameHeight = frames[n].getHeight();
                }
                if (frames[n].getWidth() > frameWidth) {
                    frameWidth = frames[n].getWidth();
                }
            }
        }
        // Space to the right edge, for example a parent 240 px wide and x = 10 give a limit of
        // 224.
        limit = this.parent.getWidth() - 5 - 1 - this.x;
        // Bit 1 of the anchor is Graphics.HCENTER, so the label counts as centred only when
        // horizontally centred anchoring is used.
        centered = ((super.anchor & 1) == 1) ? (true) : (false);
    }

    /**
     * A null caption keeps the previous text. Otherwise the width budget is limit minus marginX,
     * marginY, the 4 px gap and the frame width, e.g. 224 - 2 - 2 - 4 - 25 = 191.
     */
    private void fitCaption(String caption)
    {
        if (caption != null) {
            caption = ChatView.truncateToWidth(this.font, limit - super.marginX - marginY -
                            4 - frameWidth, caption);
            this.text = caption;
        }
    }

    public static Image[] getFrames(AnimatedLabel label) {
        return label.frames;
    }

    /**
     * Post-increment: returns the index before it is advanced.
     */
    public static int increaseFrame(AnimatedLabel label) {
        return label.frameIndex++;
    }

    /**
     * Keeps the index below n, which must equal the frame count for paint to stay in bounds, and
     * returns the wrapped value.
     */
    public static int wrapFrame(AnimatedLabel label, int n) {
        return label.frameIndex %= n;
    }

    public static boolean isStopped(AnimatedLabel label) {
        return label.stopped;
    }

    public static void repaintLabel(AnimatedLabel label) {
        label.requestRepaint();
    }

    public static int getDelay(AnimatedLabel label) {
        return label.delay;
    }

    public boolean onKey(int keyCode, int gameAction) {
        return false;
    }

    public int getHeight() {
        // Only the frame height and the margins count, so a label without frames is only as tall
        // as its margins even when it shows text.
        return frameHeight + this.marginTop + super.marginBottom;
    }

    public void finish() {
        finished = true;
        stopped = true;
    }

    public void startLogin() {
        // stopped is cleared before the thread starts, so a repeated call cannot start a
        // second worker.
        if (!stopped || finished) {
            return;
        }
        stopped = false;
        Thread worker = new Thread(new LoopRunner(this));
        worker.start();
    }

    /**
     * A null string leaves the old caption in place but still requests a repaint.
     */
    public void setText(String s) {
        fitCaption(s);
        requestRepaint();
    }

    public boolean isFocusable() {
        return false;
    }

    public void paint(Graphics g) {
        boolean centredOnScreen = false;
        // The shift applies only when the label is centred and x sits exactly at half the screen
        // width.
        if (centered && (app != null) && (this.x == app.getScreenWidth() / 2)) {
            centredOnScreen = true;
        }
        int shift = 0;
        if (centredOnScreen) {
            int space = ChatView.getScrollBarSpace();
            if (space % 2 != 0) {
                space++;
            }
            // An odd space rounds up, e.g. 5 gives a shift of 3.
            shift = space / 2;
        }
        if (text != null) {
            g.setColor(0);
            g.setFont(font);
            int baseline = y + this.marginTop + textOffset;
            // the text is always centred vertically against the frame; for example, a 24 px
            // frame and a 16 px font move the baseline down by 4.
            baseline += (frameHeight - (textHeight - 4)) / 2;
            // Text starts frameWidth plus 4 px to the right of x, whatever the anchor.
            g.drawString(text, this.x + frameWidth + 4 - shift, baseline,
                    Graphics.BASELINE|Graphics.LEFT);
        }
        // frameIndex must be below frames.length here; with no frames only the text is drawn.
        Image frame = (frames != null) ? frames[frameIndex] : null;
        if (frame != null) {
            int frameY = y + this.marginTop;
            // vertical centring of the frame is switched off
            if (0 != 0) {
                frameY += (frameHeight - frame.getHeight()) / 2;
            }
            // The label's own anchor positions the frame, so with HCENTER the frame is centred on
            // x while the text still starts at x + frameWidth + 4.
            g.drawImage(frame, this.x - shift, frameY, super.anchor);
        }
        // the separator line is switched off
        if (0 != 0) {
            int sep = y + getHeight() - 1;
            g.setColor(0xCD3400);
            g.drawLine(0, sep, parent.getWidth(), sep);
        }
    }
}
