/*
 * Identifies an entry by its kind code and name. Two keys are equal only when both fields match,
 * with the names compared case-sensitively; weight plays no part.
 */
package unnamed;

public class AccountKey
{
  public String name;
  public int weight;
  public int kind;
  
  public boolean equals(Object other)
  {
    if ((other instanceof AccountKey))
    {
      AccountKey key = (AccountKey)other;
      if ((key.name.equals(this.name)) && (key.kind == this.kind)) {
        return true;
      }
    }
    return false;
  }
  
  public AccountKey(Account account, int kind, String name)
  {
    this.kind = kind;
    this.name = name;
  }
}
