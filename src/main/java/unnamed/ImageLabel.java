package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image with an optional label 4 pixels to its right.
 */
public class ImageLabel
  extends LoginTask
{
  private Image image;
  private String label;
  private Font labelFont;
  private int height;
  private int labelBaseline;
  
  public boolean isFocusable()
  {
    return false;
  }
  
  public boolean onKey(int keyCode, int gameAction)
  {
    return false;
  }
  
  public int getHeight()
  {
    // marginTop is added to y when painting, so it counts as space above. marginBottom counts as
    // space below.
    return this.height + this.marginTop + this.marginBottom;
  }
  
  public void paint(Graphics g)
  {
    int shift = 0;
    // centred anchors shift the image left by half of the scroll bar space
    if (((this.anchor == 17) || (this.anchor == 65) || (this.anchor == 33) || (this.anchor == 3)) && (this.app != null) && (this.x == this.app.getScreenWidth() / 2))
    {
      // An odd space is rounded up before halving, so 5 gives 3. This applies only to HCENTER
      // anchors (17, 65, 33, 3) placed at half the app width.
      shift = ChatView.getScrollBarSpace();
      if (shift % 2 != 0) {
        shift++;
      }
      shift /= 2;
    }
    if (this.image != null)
    {
      g.drawImage(this.image, this.x - shift, this.y + this.marginTop, this.anchor);
      if (this.label != null)
      {
        g.setColor(0);
        g.setFont(this.labelFont);
        // The label always uses LEFT|BASELINE (68), whatever anchor the image uses.
        g.drawString(this.label, this.x + this.image.getWidth() + 4 - shift, this.y + this.marginTop + this.labelBaseline + 1, 68);
      }
    }
  }
  
  public ImageLabel(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Image image, String label, Font font)
  {
    this(x, anchor, marginTop, marginBottom, marginX, marginY, parent, image);
    this.label = label;
    if (font == null) {
      this.labelFont = ChatView.defaultFont;
    } else {
      this.labelFont = font;
    }
    this.labelBaseline = ChatView.getBaselineFor(this.labelFont);
    // The height grows to the label font when that is taller than the image.
    if (this.labelFont.getHeight() > this.height) {
      this.height = this.labelFont.getHeight();
    }
  }
  
  /**
   * image must not be null here, because its height is read at once.
   */
  public ImageLabel(int x, int anchor, int marginTop, int marginBottom, int marginX, int marginY, ChatView parent, Image image)
  {
    super(x, anchor, marginTop, marginBottom, marginX, marginY, parent);
    this.image = image;
    this.height = this.image.getHeight();
  }
}
