/*
 * Single callback, told a numeric type when the session changes.
 */
package unnamed;

public interface SelectListener {
    public void onSessionChange(int type);
}
