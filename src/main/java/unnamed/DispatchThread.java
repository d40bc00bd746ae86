/*
 * A background worker thread that takes XML elements off a shared queue in arrival order and hands
 * each one to the Account listener, then reports the element's byte size to it. enqueue and
 * shutdown both notify the queue's monitor to wake the loop when it is waiting on an empty queue.
 * failWith and reportError clear running before they forward the exception, while deliverResult
 * forwards without stopping. The thread starts itself in the constructor, so the listener may be
 * set only after dispatch has begun.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class DispatchThread extends Thread {
    private Vector queue;
    private Account listener;
    private boolean running;


    /**
     * Clears running before calling the listener, so the loop exits at its next check and elements
     * still queued are not dispatched.
     */
    public void failWith(Exception e)
    {
        this.shutdown();

        if (this.listener != null)
        {
            this.listener.onFailure(e);
        }
    }

    public void reportError(Exception e)
    {
        this.shutdown();

        if (this.listener != null)
        {
            this.listener.onError(e);
        }
    }

    /**
     * Unlike the two error paths, this leaves the dispatch loop running.
     */
    public void deliverResult(Hashtable result)
    {
        if (this.listener != null)
        {
            this.listener.onResult(result);
        }
    }

    public void run() {
        try {
            while (this.running) {
                XmlElement element;

                // The size check and the wait happen under the same lock that enqueue takes, so an
                // element added between them cannot go unnoticed.
                synchronized (queue) {
                    element = null;

                    if (this.queue.size() > 0) {
                        element = (XmlElement) this.queue.elementAt(0);
                        this.queue.removeElementAt(0);
                    } else {
                        try {
                            // A wakeup takes nothing from the queue; the outer loop re-checks
                            // running and then the queue.
                            this.queue.wait();
                        } catch (InterruptedException e) {
                            ;
                        }
                    }
                }

                // The listener runs outside the lock, so enqueue is not blocked while it works. An
                // element taken while no listener is set is dropped.
                if (element != null && this.listener != null) {
                    this.listener.processXml(element);
                    this.listener.addBytesReceived(element.toBytes().length);
                }
            }
        }
        catch(OutOfMemoryError e)
        {
            // An OutOfMemoryError ends the thread for good; later enqueued elements are never
            // processed.
            MainController.onOutOfMemory();
        }

        return;
    }

    public void enqueue(XmlElement element)
    {
        synchronized (this.queue)
        {
            this.queue.addElement(element);
            // Wakes the dispatch loop if it is waiting on an empty queue.
            this.queue.notify();
        }
    }

    public void shutdown() {
        this.running = false;

        synchronized (this.queue) {
            // Wakes a waiting loop so that it sees running as false and returns.
            this.queue.notify();
        }
    }

    public void setListener(Account listener) {
        this.listener = listener;
    }

    public DispatchThread() {
        this.listener = null;
        this.queue = new Vector();
        // Set before the thread starts, so a shutdown that comes before run is kept.
        this.running = true;
        this.start();
    }
}
