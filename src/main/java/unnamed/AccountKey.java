package unnamed;

public class AccountKey
{
  public String name;
  public int weight;
  public int kind;
  
  /**
   * Equality uses name and kind only; weight is ignored.
   */
  public boolean equals(Object paramObject)
  {
    if ((paramObject instanceof AccountKey))
    {
      AccountKey localAccountKey = (AccountKey)paramObject;
      if ((localAccountKey.name.equals(this.name)) && (localAccountKey.kind == this.kind)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * weight is left at 0.
   */
  public AccountKey(Account paramAccount, int paramInt, String paramString)
  {
    this.kind = paramInt;
    this.name = paramString;
  }
}
