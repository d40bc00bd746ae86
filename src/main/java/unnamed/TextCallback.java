/*
 * Callback that receives a single String through accept.
 */
package unnamed;

public interface TextCallback {
    void accept(String value);
}
