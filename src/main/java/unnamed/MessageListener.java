package unnamed;

public interface MessageListener
{
    /**
     * Told the template picked in the template list (AccountSelectScreen, mode 2), or null when
     * none was picked.
     */
    public void onTemplatePicked(Account template);
}
