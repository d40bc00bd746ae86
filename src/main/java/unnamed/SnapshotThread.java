/*
 * Takes one camera snapshot on its own thread for a FileTransferScreen and reports its size in
 * kilobytes as a message. A media or permission failure instead shows a camera error dialog with
 * code 40 to callback. Whatever happens, the finally block closes the screen's player and clears
 * its player and video control, so a later snapshot needs them set again.
 */
package unnamed;

import javax.microedition.media.MediaException;

public class SnapshotThread
  extends Thread
{
  private final FileTransferScreen screen;
  private final FileTransferScreen callback;
  
  public SnapshotThread(FileTransferScreen screen, FileTransferScreen callback)
  {
    this.screen = screen;
    this.callback = callback;
  }
  
  public void run()
  {
    String params = FileTransferScreen.getSnapshotParameters(this.screen);
    // Empty parameters fall back to an explicit encoding parameter.
    if (params.equals("")) {
      params = "encoding=" + ChatView.getSnapshotEncoding();
    }
    try
    {
      // Only the byte count of the snapshot is used, formatted as kilobytes.
      String size = ChatView.formatKilobytes(FileTransferScreen.getVideoControl(this.screen).getSnapshot(params).length);
      FileTransferScreen.getApp(this.screen).showMessage(MainController.getText(TextIds.SNAPSHOT_SIZE, size), false, false);
    }
    catch (MediaException e)
    {
      FileTransferScreen.getApp(this.screen).showDialog(40, null, MainController.getText(TextIds.CAMERA_ERROR), this.callback);
    }
    catch (SecurityException e)
    {
      FileTransferScreen.getApp(this.screen).showDialog(40, null, MainController.getText(TextIds.CAMERA_DENIED), this.callback);
    }
    catch (OutOfMemoryError e)
    {
      // Running out of memory is passed to MainController instead of ending the thread with an
      // error.
      MainController.onOutOfMemory();
    }
    finally
    {
      if (FileTransferScreen.getPlayer(this.screen) != null) {
        FileTransferScreen.getPlayer(this.screen).close();
      }
      FileTransferScreen.setPlayer(this.screen, null);
      FileTransferScreen.setVideoControl(this.screen, null);
    }
  }
}
