package unnamed;

public interface MessageListener
{
    /**
     * Single callback that is handed an Account.
     */
    public void handleMessage(Account account);
}
