package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

	public MainController app;
	
	/**
	 * These key codes are resolved while the fields initialise, before the constructor body runs,
	 * by mapping the UP, DOWN, LEFT and RIGHT game actions to this device's key codes.
	 */
	public int gameKeyUp = getKeyCode(UP);
	public int gameKeyDown = getKeyCode(DOWN);
	public int gameKeyLeft = getKeyCode(LEFT);
	public int gameKeyRight = getKeyCode(RIGHT);
    /** The current screen width. */
    private static int screenWidth;
    /** The current screen height. */
    private static int screenHeight;
    
    /** The offscreen image. Only created if this canvas is not double-buffered. */
    private Image offscreenImage;
    /** The graphics of the offscreen image. Only created if this canvas is not double-buffered. */
    private Graphics offscreenGraphics;
    
    /**
     * Returns the height of the visible area on the screen.
     *
     * @return  the screen height
     */
    public int getScreenHeight() {
        return screenHeight;
    }
    
    /**
     * Returns the width of the visible area on the screen.
     *
     * @return  the screen width
     */
    public int getScreenWidth() {
        return screenWidth;
    }
    
    public void keyReleased(int keyCode) {
    }
    
    /**
     * Each press goes to the controller twice: first to clearConflictingSoftKeys, then as a key
     * press. Keys pressed before a controller is attached are dropped.
     */
    public void keyPressed(int keyCode) {
        if (app != null) {
        	app.clearConflictingSoftKeys(keyCode);
        	app.keyPressed(keyCode);
        }
    }
    
    public void keyRepeated(int keyCode) {
        if (app != null) {
        	app.keyReleased(keyCode);
        }
    }
    
    /**
     * Called by the j2me platform when the size of the canvas has changed.
     *
     * @param width   the new canvas width
     * @param height  the new canvas height
     */
    public void sizeChanged(int width, int height) {
        // A change that only reduces the height is ignored.
        if ((screenWidth == width) && (height < screenHeight)) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        repaint();
    }
    
    
    public GameCanvas( MainController app ) {
        super();
        // Full-screen mode is switched on before the size is read, so the width and height below
        // are taken after the switch.
        setFullScreenMode(true);
        this.app = app;
        
        // The size fields are static, so the last canvas constructed or resized sets the size
        // every instance reports.
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        // The offscreen image keeps the size read here. sizeChanged updates the size fields but
        // does not recreate this image.
        if (!isDoubleBuffered()) {
            // create image and graphics for offscreen painting
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }
    
    
    /**
     * Called by the j2me platform when the canvas should be repainted.
     *
     * @param   g  the canvas graphics
     */
    public void paint(Graphics g) {
        setFullScreenMode(true);
            if (app != null) {
                // paint to offscreen image, then draw it on screen (unless the canvas is double-buffered)
                if (isDoubleBuffered()) {
                    app.paint(g);
                } else {
                    app.paint(offscreenGraphics);
                    g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
    }
    
    
}
