package unnamed;

/**
 * Empty marker type. A constructor taking an AccessTag argument is told apart from an overload
 * with the same other parameters; its caller passes null.
 */
public class AccessTag {
}
