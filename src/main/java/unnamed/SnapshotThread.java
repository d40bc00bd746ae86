package unnamed;

import javax.microedition.media.MediaException;

/**
 * Takes one camera snapshot off the caller's thread and reports its byte size. The player is
 * released whatever happens.
 */
public class SnapshotThread
  extends Thread
{
  private final FileTransferScreen player;
  private final FileTransferScreen owner;
  
  public SnapshotThread(FileTransferScreen paramFileTransferScreen1, FileTransferScreen paramFileTransferScreen2)
  {
    this.player = paramFileTransferScreen1;
    this.owner = paramFileTransferScreen2;
  }
  
  public void run()
  {
    String str = FileTransferScreen.getSnapshotParameters(this.player);
    // An empty URL falls back to an explicit encoding parameter.
    if (str.equals("")) {
      str = "encoding=" + Screen.getSnapshotEncoding();
    }
    try
    {
      String str1 = Screen.formatVersion(FileTransferScreen.getVideoControl(this.player).getSnapshot(str).length);
      FileTransferScreen.getApp(this.player).showMessage(MainController.getText(ContactOptionTexts.SNAPSHOT_SIZE, str1), false, false);
    }
    catch (MediaException localMediaException)
    {
      FileTransferScreen.getApp(this.player).showDialog(40, null, MainController.getText(ContactOptionTexts.CAMERA_ERROR), this.owner);
    }
    catch (SecurityException localSecurityException)
    {
      FileTransferScreen.getApp(this.player).showDialog(40, null, MainController.getText(ContactOptionTexts.CAMERA_DENIED), this.owner);
    }
    catch (OutOfMemoryError localOutOfMemoryError)
    {
      // Running out of memory only triggers a collection; no message is shown.
      MainController.onOutOfMemory();
    }
    finally
    {
      // Closing the player and clearing both references here frees the camera after success and
      // after every error.
      if (FileTransferScreen.getPlayer(this.player) != null) {
        FileTransferScreen.getPlayer(this.player).close();
      }
      FileTransferScreen.setPlayer(this.player, null);
      FileTransferScreen.setVideoControl(this.player, null);
    }
  }
}
