package unnamed;

/**
 * Single callback that receives an int type.
 */
public interface SelectListener {
    public void onSelect2(int type);
}
