/*
 * The startup screen: an orange background, a centred splash image, a title next to an animated
 * throbber, a wrapped subtitle in the lower third, and soft-key labels along the bottom. setState
 * picks the title, subtitle and key labels for each numbered state; state 3 stops the animation
 * and lets the left soft key retry the login. While running is true, paint starts an
 * AnimatorThread on demand, and setRunning(false) stops it and discards it. The constructor
 * measures the font, sizes the bottom bar and loads the throbber frames and the splash image,
 * ignoring any load failure. Static accessors let other classes read app and read or set
 * frameIndex.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends GameCanvas
{
  private boolean running;
  private AnimatorThread animator;
  private String title;
  private String subtitle;
  private Image splashImage;
  private Font font;
  private String[] wrappedLines;
  private String softKeyRight;
  private String softKeyLeft;
  /**
   * Values 1 to 5 get their own texts in setState; only state 3 responds to the left soft key.
   */
  private int state;
  /**
   * Used directly as an index into the six-element throbberFrames in paint, so it must stay
   * between 0 and 5.
   */
  private int frameIndex;  
  private int fontSize;
  /**
   * The height of the soft-key strip: font height + 2, or the notification image height + 4 if
   * that is larger.
   */
  private int bottomBarHeight;
  /**
   * Baseline offset of the soft-key labels within the bottom bar.
   */
  private int textBaseline;  
  private int throbberHeight;
  /**
   * throbberY and throbberTextY are the top offsets that centre the throbber and the title against
   * each other.
   */
  private int throbberY;
  private int throbberTextY;
  private Image[] throbberFrames;


  public static MainController getApp(SplashScreen screen)
  {
    return screen.app;
  }

  public int getState()
  {
    return this.state;
  }

  public static int getFrameIndex(SplashScreen screen)
  {
    return screen.frameIndex;
  }

  public static int setFrameIndex(SplashScreen screen, int frameIndex)
  {
    screen.frameIndex = frameIndex;
    return frameIndex;
  }

  /**
   * Dropping the animator means the next paint made while running is true creates a fresh one.
   */
  public void setRunning(boolean running)
  {
    this.running = running;

    if (!running && this.animator != null)
    {
      this.animator.stopAnimation();
      this.animator = null;
    }
  }

  public void dismiss()
  {
    this.setRunning(false);
  }

  public void keyPressed(int keyCode)
  {
    super.app.clearConflictingSoftKeys(keyCode);
    int gameAction;

    try
    {
      // An invalid key code makes getGameAction throw; it is then treated as no game action (0).
      gameAction = this.getGameAction(keyCode);
    }
    catch(IllegalArgumentException e)
    {
      gameAction = 0;
    }

    // Left soft key: either the configured left key code, or a key that is not reserved and that
    // ChatView classifies as a left soft key.
    if (keyCode == ChatView.leftKeyCode || !super.app.isReservedKey(keyCode) && ChatView.isSoftKeyCode(keyCode, gameAction, true))
    {
      switch (this.state)
      {
        // In these states the left soft key does nothing.
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
          return;
        case 3:
          // restart the throbber and try again
          this.setRunning(false);
          // running is set back to true directly, after setRunning(false) has removed the old
          // animator, so the next paint starts a new animator from frame 0.
          this.running = true;
          this.frameIndex = 0;
          super.app.setSplashState(2, true);
          super.app.startLogin();
          return;
      }
    }
    else if (keyCode == ChatView.rightKeyCode || !super.app.isReservedKey(keyCode) && ChatView.isSoftKeyCode(keyCode, gameAction, false))
    {
      // The right soft key exits the app in every state.
      Quabedor.exitApp();
    }
  }
     
  public SplashScreen(MainController app)
  {
    super(app);
    this.wrappedLines = null;
    this.softKeyRight = MainController.getText(Strings.DEFAULT_RIGHT_KEY);
    this.softKeyLeft = null;
    this.title = null;
    this.subtitle = null;
    this.font = null;
    this.fontSize = 0;
    this.bottomBarHeight = 0;
    this.textBaseline = 0;
    this.splashImage = null;
    this.throbberFrames = new Image[6];
    this.frameIndex = 0;
    this.throbberHeight = 0;
    this.running = true;
    this.throbberY = 0;
    this.throbberTextY = 0;                
    this.state = 0;
    // setState(2) runs while this bold font is set, so any subtitle it wraps is measured with that
    // font; the regular font replaces it just below.
    this.font = ChatView.getBoldFontForSize(ChatView.getTextSize());
    this.setState(2);

    this.fontSize = ChatView.getTextSize();
    this.font = ChatView.getFontForSize(this.fontSize);
    // For example a 14-pixel font gives a 16-pixel bar; a 16-pixel notification image raises it to
    // 20.
    this.bottomBarHeight = this.font.getHeight() + 2;
    Image notificationImage = super.app.getUiHelper().loadImage("notificationmessage");
    int notificationHeight = 0;

    if (notificationImage != null)
    {
      notificationHeight = notificationImage.getHeight();

      if (notificationHeight + 4 > this.bottomBarHeight)
      {
        this.bottomBarHeight = notificationHeight + 4;
      }
    }

    this.textBaseline = ChatView.getBaselineFor(this.font);

    // When the image sets the bar height, the labels are centred in the bar: a 20-pixel bar and a
    // 14-pixel font move the baseline down 3.
    if (notificationHeight > 0 && this.bottomBarHeight == notificationHeight + 4)
    {
      this.textBaseline += (this.bottomBarHeight - this.font.getHeight()) / 2;
    }


      try
      {
      // Frames missing from the resources stay null; paint then draws the title without a
      // throbber.
      if (this.throbberFrames != null)
      {
        this.throbberFrames[0] = super.app.getUiHelper().loadImage("throbber-1");
        this.throbberFrames[1] = super.app.getUiHelper().loadImage("throbber-2");
        this.throbberFrames[2] = super.app.getUiHelper().loadImage("throbber-3");
        this.throbberFrames[3] = super.app.getUiHelper().loadImage("throbber-4");
        this.throbberFrames[4] = super.app.getUiHelper().loadImage("throbber-5");
        this.throbberFrames[5] = super.app.getUiHelper().loadImage("throbber-6");
      }

      if (this.throbberFrames != null && this.throbberFrames[0] != null)
      {
        this.throbberHeight = this.throbberFrames[0].getHeight();
        this.throbberTextY = 2;
        this.throbberY = 2;

        // vertically center the smaller of throbber and title text against the other
        if (this.font.getHeight() > this.throbberHeight)
        {
          // For example a 14-pixel font and a 10-pixel throbber put the throbber at 2 + 2 = 4.
          this.throbberY += (this.font.getHeight() - this.throbberHeight) / 2;
        }
        else
        {
          this.throbberTextY += (this.throbberHeight - this.font.getHeight()) / 2;
        }
      }
    }
    catch (Exception e)
    {
      // A failure here keeps any frames already loaded; the throbber offsets and height stay 0.
      ;
    }

    try
    {
      this.splashImage = super.app.getUiHelper().loadImage("splash");
    }
    catch (Exception e)
    {
      // On failure splashImage stays null and paint skips it.
      ;
    }
  }

  /**
   * States 1 and 2 show a subtitle only if there is a first message, while 4 and 5 fall back to
   * fixed text. Any other value keeps the previous texts. wrappedLines is rebuilt only when there
   * is a subtitle.
   */
  public void setState(int newState)
  {
    this.state = newState;
    Vector messages = Account.getMessages();

    switch (newState)
    {
      case 1:
        this.title = MainController.getText(Strings.LOGIN_TITLE);
        this.subtitle = null;
        messages = Account.getMessages();

        if (messages != null && messages.size() > 0)
        {
          this.subtitle = ((ChatMessage)messages.firstElement()).text;
        }

        this.softKeyLeft = null;
        this.softKeyRight = MainController.getText(Strings.DEFAULT_RIGHT_KEY);
        break;
      case 2:
        this.title = MainController.getText(Strings.WELCOME_TITLE);
        this.subtitle = null;
        messages = Account.getMessages();

        if (messages != null && messages.size() > 0)
        {
          this.subtitle = ((ChatMessage)messages.firstElement()).text;
        }

        this.softKeyLeft = null;
        this.softKeyRight = MainController.getText(Strings.DEFAULT_RIGHT_KEY);
        break;
      case 3:
        this.title = MainController.getText(Strings.CONNECTION_ERROR_TITLE);
        this.subtitle = MainController.getText(Strings.CONNECTION_ERROR_TEXT);
        this.setRunning(false);
        this.softKeyLeft = MainController.getText(Strings.ERROR_LEFT_KEY);
        this.softKeyRight = MainController.getText(Strings.ERROR_RIGHT_KEY);
        break;
      case 4:
        this.title = MainController.getText(Strings.CONNECTING_TITLE);
        messages = Account.getMessages();

        if (messages != null && messages.size() > 0)
        {
          this.subtitle = ((ChatMessage)messages.firstElement()).text;
        }
        else
        {
          this.subtitle = MainController.getText(Strings.LOADING_CONTACTS);
        }

        this.softKeyLeft = null;
        this.softKeyRight = MainController.getText(Strings.DEFAULT_RIGHT_KEY);
        break;
      case 5:
        this.title = MainController.getText(Strings.SETUP_TITLE);
        messages = Account.getMessages();

        if (messages != null && messages.size() > 0)
        {
          this.subtitle = ((ChatMessage)messages.firstElement()).text;
        }
        else
        {
          this.subtitle = MainController.getText(Strings.SETUP_TEXT);
        }

        this.softKeyLeft = null;
        this.softKeyRight = MainController.getText(Strings.DEFAULT_RIGHT_KEY);
        break;
      default:
        break;
    }

    if(this.subtitle != null)
    {
      // Both the first line and the following lines wrap at screen width minus 12; a 176-pixel
      // screen gives 164.
      int wrapWidth = this.getScreenWidth() - 5 - 1;
      this.wrappedLines = ChatView.wrapText(this.subtitle, this.font, wrapWidth - 6, wrapWidth - 6, true);
    }
  }

  public void paint(Graphics graphics)
  {
    int textWidth;
    int textX;

    // The animator is started on demand by the first paint after running is set.
    if (this.running && this.animator == null)
    {
      this.animator = new AnimatorThread(this);
      this.animator.start();
    }

    graphics.setColor(16737792);
    graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());

    if (this.splashImage != null)
    {
      // The image is centred on the display midpoint.
      graphics.drawImage(this.splashImage, super.app.getScreenWidth() / 2, super.app.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    if (this.title != null)
    {
      String shownTitle = ChatView.truncateToWidth( this.font, super.app.getScreenWidth(), this.title);
      textWidth = this.font.stringWidth(shownTitle);

      if (this.throbberFrames[this.frameIndex] != null && this.running)
      {
        // Throbber and title are centred together, with a throbber slot rowHeight + 1 wide; screen
        // 176, text 80 and rowHeight 16 give (176 - 97) / 2 = 39, with the text at 56.
        textX = (super.app.getScreenWidth() - (textWidth + ChatView.rowHeight + 1)) / 2;
        graphics.drawImage(this.throbberFrames[this.frameIndex], textX, this.throbberY, Graphics.TOP | Graphics.LEFT);
        textX += ChatView.rowHeight + 1;
      }
      else
      {
        textX = (super.app.getScreenWidth() - textWidth) / 2;
      }

      graphics.setColor(16777215);
      graphics.setFont(this.font);
      graphics.drawString(shownTitle, textX, this.throbberTextY, Graphics.TOP | Graphics.LEFT);
    }

    String line;

    if (this.subtitle != null && this.wrappedLines != null)
    {
      int bottomLimit = super.app.getScreenHeight() - this.bottomBarHeight;
      // The subtitle starts two-thirds of the way down the screen.
      int lineY = super.app.getScreenHeight() / 3 * 2;
      int centerX = super.app.getScreenWidth() / 2;
      int lineHeight = this.font.getHeight();

      for (int i = 0; i < this.wrappedLines.length; ++i)
      {
        line = this.wrappedLines[i];

        // last line that fits above the soft key bar; mark the cut with an ellipsis
        if (lineY + 2 * lineHeight > bottomLimit)
        {
          // The ellipsis is added only when more lines were left out.
          if (i < this.wrappedLines.length - 1)
          {
            line = ChatView.truncateToWidth( this.font, super.app.getScreenWidth() - 4, this.wrappedLines[i] + "...");
          }

          // Setting i past the end stops the loop once this line is drawn.
          i = this.wrappedLines.length;
        }

          // Each line is centred on centerX.
          graphics.drawString(line, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
          lineY += lineHeight;
      }
    }

    if (this.softKeyRight != null)
    {
      // The label sits 3 pixels in from the right edge on the bar's baseline.
      graphics.drawString(this.softKeyRight, super.app.getScreenWidth() - 3, super.app.getScreenHeight() - this.bottomBarHeight + this.textBaseline + 1, Graphics.BASELINE | Graphics.RIGHT);
    }

    if (this.softKeyLeft != null)
    {
      // The left label sits 3 pixels from the left edge, on the same baseline as the right label.
      graphics.drawString(this.softKeyLeft, 3,super.app.getScreenHeight() - this.bottomBarHeight + this.textBaseline + 1, Graphics.BASELINE | Graphics.LEFT);
    }
  }
}
