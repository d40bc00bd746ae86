package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image with an optional label 4 pixels to its right.
 */
public class ImageLabel
  extends ScreenItem
{
  private Image image;
  private String label;
  private Font labelFont;
  private int height;
  private int labelBaseline;
  
  public boolean isReady()
  {
    return false;
  }
  
  public boolean onKey(int paramInt1, int paramInt2)
  {
    return false;
  }
  
  public int getDefaultCode()
  {
    // widthValue is added to y when painting, so it counts as space above. heightValue counts as
    // space below.
    return this.height + this.widthValue + this.heightValue;
  }
  
  public void paint(Graphics paramGraphics)
  {
    int i = 0;
    // centred anchors shift the image left by half of the display index
    if (((this.timeout == 17) || (this.timeout == 65) || (this.timeout == 33) || (this.timeout == 3)) && (this.app != null) && (this.type == this.app.getScreenWidth() / 2))
    {
      // An odd index is rounded up before halving, so 5 gives 3. This applies only to HCENTER
      // anchors (17, 65, 33, 3) placed at half the app width.
      i = Screen.getDisplayIndex();
      if (i % 2 != 0) {
        i++;
      }
      i /= 2;
    }
    if (this.image != null)
    {
      paramGraphics.drawImage(this.image, this.type - i, this.statusCode + this.widthValue, this.timeout);
      if (this.label != null)
      {
        paramGraphics.setColor(0);
        paramGraphics.setFont(this.labelFont);
        // The label always uses LEFT|BASELINE (68), whatever anchor the image uses.
        paramGraphics.drawString(this.label, this.type + this.image.getWidth() + 4 - i, this.statusCode + this.widthValue + this.labelBaseline + 1, 68);
      }
    }
  }
  
  public ImageLabel(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, Screen paramChatView, Image paramImage, String paramString, Font paramFont)
  {
    this(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramChatView, paramImage);
    this.label = paramString;
    if (paramFont == null) {
      this.labelFont = Screen.defaultFont;
    } else {
      this.labelFont = paramFont;
    }
    this.labelBaseline = Screen.getBaselineFor(this.labelFont);
    // The height grows to the label font when that is taller than the image.
    if (this.labelFont.getHeight() > this.height) {
      this.height = this.labelFont.getHeight();
    }
  }
  
  /**
   * paramImage must not be null here, because its height is read at once.
   */
  public ImageLabel(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, Screen paramChatView, Image paramImage)
  {
    super(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramChatView);
    this.image = paramImage;
    this.height = this.image.getHeight();
  }
}
