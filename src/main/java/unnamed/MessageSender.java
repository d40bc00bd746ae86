/*
 * Sends a queued upload as numbered chunks on its own thread. The queue Vector also serves as the
 * monitor: the worker takes the head block under it and sends outside it, so the producer can keep
 * appending while a send is under way. Cancellation is a volatile flag that is checked before each
 * take and again after it.
 */
package unnamed;

import java.util.Vector;

/**
 * The worker that drains MainController's upload queue (startUpload) for an upload. The
 * file browser appends the file as base64 blocks and marks the queue complete
 * (isUploadComplete); each block goes out as the next numbered chunk of the transfer named by
 * the queue id, and the transfer is closed once the queue is complete and empty. The worker
 * waits on the queue's monitor (MainController.wakeQueue, or the producer's notifyAll) while the
 * queue is empty, and ends when cancelled (stopUpload) or when the queue is dropped.
 */
public class MessageSender extends Thread
{
  private final MainController controller;
  private volatile boolean cancelled;

  public MessageSender(MainController controller)
  {
    this.controller = controller;
  }

  /**
   * Stops the worker; a wait on the queue is woken so the thread ends at once.
   */
  public void cancel()
  {
    // The flag is set before the notify, so a woken worker sees it when the loop condition is
    // checked again.
    cancelled = true;
    Vector queue = MainController.getUploadQueue(controller);
    if (queue != null)
    {
      synchronized (queue)
      {
        queue.notify();
      }
    }
  }

  public void run()
  {
    while (!cancelled)
    {
      // The queue is read again on every pass; once the controller drops it, the worker ends
      // without closing the transfer.
      Vector queue = MainController.getUploadQueue(controller);
      if (queue == null)
      {
        return;
      }
      String text;
      synchronized (queue)
      {
        if (queue.isEmpty())
        {
          if (MainController.isUploadComplete(controller))
          {
            // Everything was queued and sent: the transfer and the queue are closed.
            MainController.setUploadQueue(controller, null);
            BoshSession session = MainController.getSession();
            if (session != null)
            {
              session.sendFileClose(MainController.getQueueId(controller));
            }
            return;
          }
          try
          {
            // The producer notifies on every block; the timeout also catches the complete mark
            // set after the last one.
            queue.wait(1000L);
          }
          catch (InterruptedException e)
          {
            return;
          }
          continue;
        }
        text = (String) queue.elementAt(0);
        queue.removeElementAt(0);
      }
      // A cancel that arrives during the take discards the block just removed.
      if (cancelled)
      {
        return;
      }
      try
      {
        send(text);
      }
      catch (OutOfMemoryError e)
      {
        // Running out of memory while sending is reported to the controller and ends the worker,
        // and the rest of the queue stays unsent.
        MainController.onOutOfMemory();
        return;
      }
    }
  }

  private void send(String chunk)
  {
    BoshSession session = MainController.getSession();
    if (session != null)
    {
      // Each chunk takes the controller's next counter value, so chunk numbers follow queue order.
      // Without a session the block is dropped and the counter is not advanced.
      session.sendFileChunk(MainController.getQueueId(controller), MainController.incrementQueueCounter(controller), chunk);
    }
  }
}
