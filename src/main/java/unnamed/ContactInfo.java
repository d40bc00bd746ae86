/*
 * Holds one contact's first and last name, phone numbers and flag values, and can create an
 * Account that wraps it. getFullName joins the two names with a space, or returns whichever one is
 * present. isSameName compares two such full names, ignoring case.
 */
package unnamed;

public class ContactInfo
{
  private String lastName;
  private String firstName;
  private String[] phones;
  public int rank;
  private int[] flags;
  private Account owner;
  
  public String[] getPhones()
  {
    return this.phones;
  }
  
  public Account getOwner()
  {
    return this.owner;
  }
  
  public int[] getFlags()
  {
    return this.flags;
  }
  
  public String getLastName()
  {
    return this.lastName;
  }
  
  public String getFirstName()
  {
    return this.firstName;
  }
  
  public String getFullName()
  {
    // Example: first "Ann" with last "" gives "Ann"; first "" with last "Lee" gives "Lee"; both
    // present gives "Ann Lee".
    if ((this.lastName == null) || (this.lastName.length() == 0)) {
      return this.firstName;
    }
    if ((this.firstName == null) || (this.firstName.length() == 0)) {
      return this.lastName;
    }
    return this.firstName + " " + this.lastName;
  }
  
  public ContactInfo(String firstName, String lastName, String[] phones, int[] flags)
  {
    this.firstName = firstName;
    this.lastName = lastName;
    this.phones = phones;
    this.flags = flags;
  }
  
  public void createOwner()
  {
    this.owner = new Account(this);
  }
  
  public boolean isSameName(ContactInfo other)
  {
    return getFullName().toLowerCase().equals(other.getFullName().toLowerCase());
  }
}
