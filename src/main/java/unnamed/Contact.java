package unnamed;

public class Contact
{
    public String id;
    
    public String status = "none";
    
    public boolean joined;
    
    public boolean hidden;
    
    public String group = "none";
    
    /**
     * The user's own MUC affiliation (owner, admin, member, outcast, none) and role (moderator,
     * participant, visitor, none) in this room, taken from the presence of the own nickname.
     */
    public String affiliation = "none";
    
    public String role = "none";
    
    private Account handler;
    
    /**
     * Identity is the id alone. id must be non-null.
     */
    public boolean isSameAs(Contact other)
    {
    	return this.id.equals(other.id);
    }
    
    public void initHandler(){
        // getHandler returns null until this is called.
        handler = new Account(this);
    }
    
    public Account getHandler(){
        return handler;
    }
    
    public Contact(String id){
        this.id = id;
    }
}
