/*
 * Runs a wait loop on its own monitor. Each early wake counts one chunk through
 * FileTransferScreen's static accessors, turns the count into bytes and redraws the bar, while
 * timeouts only recheck whether this worker is still current. The count lives on the screen and is
 * reset to zero when the worker starts.
 */
package unnamed;

/**
 * The worker that follows a file download for FileTransferScreen. The screen starts it on the
 * open request and notifies it after every accepted data chunk; the worker counts the chunks and
 * moves the bar of the download progress dialog (67). It ends when the download ends (the
 * screen's receiver is cleared or its downloading flag is cleared).
 */
public class ChunkReceiver extends Thread
{
  /** Decoded bytes per chunk: the XEP-0047 default block size. */
  public static final int BLOCK_SIZE = 4096;
  /**
   * Wait limit of each loop pass, and also the threshold that tells a notify from a timeout, so an
   * ended download is noticed within about 5 s.
   */
  private static final long WAKE_MS = 5000L;

  private final FileTransferScreen screen;

  public ChunkReceiver(FileTransferScreen screen)
  {
    this.screen = screen;
  }

  public void run()
  {
    // Resets the screen's shared chunk count before the first wait, so bytes are counted from this
    // worker's start.
    FileTransferScreen.setChunkCount(screen, 0);
    while (isCurrent())
    {
      boolean notified;
      synchronized (this)
      {
        long start = System.currentTimeMillis();
        try
        {
          wait(WAKE_MS);
        }
        catch (InterruptedException e)
        {
          // An interrupt ends the worker at once, leaving the bar as it is.
          return;
        }
        // A wake before the timeout is the screen's notify for a chunk; a timeout only checks
        // whether the download is still running, since its end sends no notify.
        notified = System.currentTimeMillis() - start < WAKE_MS;
      }
      // Rechecked after waking, because the download may have ended or another receiver may have
      // taken over during the wait.
      if (!isCurrent())
      {
        return;
      }
      if (!notified)
      {
        continue;
      }
      // count is incrementChunkCount's result plus one, and the bytes are estimated as count times
      // BLOCK_SIZE, e.g. 5 chunks give 20480.
      int count = FileTransferScreen.incrementChunkCount(screen) + 1;
      long expected = FileTransferScreen.getExpectedSize(screen);
      // The long cast keeps count * 4096 from overflowing int once count passes 524287.
      long received = (long) count * BLOCK_SIZE;
      // The last chunk is usually short, so the estimate is capped at the expected size: 7 chunks
      // for an expected 26000 give 28672, shown as 26000. An unknown size of 0 or less is not
      // capped.
      if (expected > 0 && received > expected)
      {
        received = expected;
      }
      showProgress(received, expected);
    }
  }

  private boolean isCurrent()
  {
    // Both checks must hold; either failing stops the loop.
    return FileTransferScreen.isDownloading() && FileTransferScreen.getChunkReceiver(screen) == this;
  }

  /**
   * Fills the progress dialog's bar in proportion to the bytes received. Example: 3 chunks of
   * 4096 bytes of an expected 24576 on a bar 100 wide give 50.
   */
  private void showProgress(long received, long expected)
  {
    AlertScreen dialog = MainController.dialog;
    // Nothing is drawn with no dialog, another dialog mode or an unknown size, which also keeps
    // the division below from dividing by zero.
    if (dialog == null || AlertScreen.getMode(dialog) != 67 || expected <= 0)
    {
      return;
    }
    ScrollMenu menu = AlertScreen.getBody(dialog);
    if (menu != null)
    {
      // Multiplying before dividing, in long, keeps the bar exact for small fractions.
      menu.setBarValue((int) (received * dialog.getIndicatorWidth() / expected));
      MainController.getInstance().repaint();
    }
  }
}
