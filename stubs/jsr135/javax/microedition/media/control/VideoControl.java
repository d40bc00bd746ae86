// Stand-in for the JSR-135 VideoControl interface, which no served package holds.
// Only the members the program calls; a player that returns none leaves the camera path
// to its own unavailable branch.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly and has no USE_DIRECT_VIDEO, setDisplayFullScreen, getDisplayX or
 * getDisplayY, whereas the JSR-135 VideoControl extends GUIControl and has them.
 */
public interface VideoControl extends Control {

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplaySize(int width, int height) throws MediaException;

	int getDisplayWidth();

	int getDisplayHeight();

	void setDisplayLocation(int x, int y);

	byte[] getSnapshot(String imageType) throws MediaException;
}
