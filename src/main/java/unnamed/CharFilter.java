/*
 * Declares the one test a token reader applies to each char, with the char passed as an int.
 */
package unnamed;

/**
 * Decides where BoshSession.readToken stops reading: matches returns true for the char that ends
 * the token. SendWorker (BoshSession.textFilter) stops text at '<'; new Account(session)
 * (BoshSession.tagFilter) stops a tag piece at a space or '>' outside quoted attribute values.
 */
public interface CharFilter
{
    public boolean matches(int c);
}
