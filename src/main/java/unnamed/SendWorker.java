/*
 * Drains a BOSH session's outbox on its own thread, posting the queued bodies in order while the
 * session is online; it also serves as a parser character filter that matches only '<'. All outbox
 * access and waiting happen while holding the outbox's lock, so a notify on it ends a wait early.
 * When the outbox is empty and less than 10 s have passed since the last flush, it waits out the
 * rest; otherwise it records a flush and queues a poll body once a sid exists and the polling
 * interval has elapsed. An OutOfMemoryError ends the loop and is passed to MainController.
 */
package unnamed;

public class SendWorker implements Runnable, CharFilter
{
    private BoshSession session;
    private String lastBody;
    private long lastFlushTime;

    /**
     * As the parser's text filter: the text before a tag ends at '<'.
     */
    public boolean matches(int c)
    {
        if(c != '<')
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public void run()
    {
        try
        {
            long lastPollTime = 0L;
            lastFlushTime = System.currentTimeMillis();

            while(BoshSession.isOnline(session))
            {
                synchronized(BoshSession.outboxOf(session))
                {
                    if(BoshSession.outboxOf(session).size() > 0)
                    {
                        // Posts the queued bodies first-in first-out, each removed before it is
                        // sent.
                        while(BoshSession.outboxOf(session).size() > 0)
                        {
                            lastBody = (String)BoshSession.outboxOf(session).elementAt(0);
                            BoshSession.outboxOf(session).removeElementAt(0);
                            BoshSession.postRequest(session, lastBody);

                            // A terminate body marks the session offline and reports an error
                            // with no exception. Bodies still queued stay unsent.
                            if(BoshSession.isTerminate(session, lastBody))
                            {
                                session.goOffline();
                                BoshSession.responseHandlerOf(session).reportError(null);
                                break;
                            }
                        }

                        // After a terminate body the loop condition is false, so continue ends the
                        // thread.
                        if(!BoshSession.isOnline(session))
                        {
                            continue;
                        }

                        // The poll body is only queued here; it is posted on the next pass through
                        // the loop.
                        if(BoshSession.sidOf(session) != null && System.currentTimeMillis() - lastPollTime > BoshSession.pollingIntervalOf(session))
                        {
                            BoshSession.enqueueTo(session, BoshSession.pollBodyOf(session));
                            lastPollTime = System.currentTimeMillis();
                        }
                    }

                    long now = System.currentTimeMillis();
                    long idle = now - lastFlushTime;
                    // Example: last flush 4000 ms ago with an empty outbox waits up to 6000 ms; at
                    // 10 s or more, or with bodies queued, the flush time is renewed instead.
                    if(idle < 10000L && BoshSession.outboxOf(session).size() == 0)
                    {
                        try
                        {
                            BoshSession.outboxOf(session).wait(10000L - idle);
                        }
                        catch(InterruptedException inter)
                        {
                            ;
                        }
                    }
                    else
                    {
                        lastFlushTime = System.currentTimeMillis();


                        if(BoshSession.sidOf(session) != null && System.currentTimeMillis() - lastPollTime > BoshSession.pollingIntervalOf(session))
                        {
                            BoshSession.enqueueTo(session, BoshSession.pollBodyOf(session));
                            lastPollTime = System.currentTimeMillis();
                        }
                    }
                }
                
            }
        }
        catch(OutOfMemoryError error)
        {
            MainController.onOutOfMemory();
        }
    }

    public SendWorker(BoshSession session)
    {

    }

    /**
     * Stores the session and starts the worker thread at once, so the session must already be set
     * up for isOnline and outboxOf.
     */
    public SendWorker(BoshSession session, boolean autoStart)
    {
        this.session = session;
        (new Thread(this)).start();
    }
}
