package unnamed;

import javax.microedition.media.MediaException;

/**
 * Takes one camera snapshot off the caller's thread and reports its byte size. The player is
 * released whatever happens.
 */
public class SnapshotThread
  extends Thread
{
  private final SettingsScreen player;
  private final SettingsScreen owner;
  
  public SnapshotThread(SettingsScreen paramSettingsScreen1, SettingsScreen paramSettingsScreen2)
  {
    this.player = paramSettingsScreen1;
    this.owner = paramSettingsScreen2;
  }
  
  public void run()
  {
    String str = SettingsScreen.getSelectedUrl(this.player);
    // An empty URL falls back to an explicit encoding parameter.
    if (str.equals("")) {
      str = "encoding=" + ChatView.getSnapshotEncoding();
    }
    try
    {
      String str1 = ChatView.formatVersion(SettingsScreen.getVideoControl(this.player).getSnapshot(str).length);
      SettingsScreen.getApp(this.player).showError(MainController.formatText(TextIds.SNAPSHOT_SIZE, str1), false, false);
    }
    catch (MediaException localMediaException)
    {
      SettingsScreen.getAppRef(this.player).showMessage(40, null, MainController.getText(TextIds.CAMERA_ERROR), this.owner);
    }
    catch (SecurityException localSecurityException)
    {
      SettingsScreen.getAppContext(this.player).showMessage(40, null, MainController.getText(TextIds.CAMERA_DENIED), this.owner);
    }
    catch (OutOfMemoryError localOutOfMemoryError)
    {
      // Running out of memory only triggers a collection; no message is shown.
      MainController.runGarbageCollection();
    }
    finally
    {
      // Closing the player and clearing both references here frees the camera after success and
      // after every error.
      if (SettingsScreen.getPlayer(this.player) != null) {
        SettingsScreen.getPlayer(this.player).close();
      }
      SettingsScreen.setPlayer(this.player, null);
      SettingsScreen.setVideoControl(this.player, null);
    }
  }
}
