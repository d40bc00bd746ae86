/*
 * Checked exception with no message or members of its own; only the default no-argument
 * constructor exists.
 */
package unnamed;

public class DataException extends Exception {
    
}
