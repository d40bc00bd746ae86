package unnamed;

public interface TemplateListener
{
    /**
     * Told the template picked in the template list (TemplateListScreen, mode 2), or null when
     * none was picked.
     */
    public void onTemplatePicked(Account template);
}
