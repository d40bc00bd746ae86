/*
 * Holds the access points of a network-info reply and chooses among them: filterAvailable keeps
 * those in range and not flagged, markMissing flags every point outside the first count of those,
 * and isBetter ranks two points by signal, then by quality.
 */
package unnamed;

import java.util.Vector;

/**
 * A network access point from the server's network-info reply: id, signal strength and link
 * quality. A signal of 0 or less means out of range; missing marks a point left out of the
 * selection. The parsed reply itself is also an AccessPoint whose accessPoints lists the points
 * (Account.parseNetworkInfo).
 */
public class AccessPoint {
	public String id;
	public int signal;
	public int quality;
	public boolean missing;
	public Vector accessPoints;

	public AccessPoint() {
	}

	public AccessPoint(String id, int signal, int quality) {
		this.id = id;
		this.signal = signal;
		this.quality = quality;
	}

	public boolean isAvailable() {
		// Both tests must pass: a point with signal 5 that markMissing flagged is unavailable, and
		// so is any point at signal 0 or below.
		return this.signal > 0 && !this.missing;
	}

	/**
	 * The available points, in list order; an empty vector when none is.
	 */
	public static Vector filterAvailable(Vector points) {
		Vector available = new Vector();
		for (int i = 0; i < points.size(); i++) {
			AccessPoint point = (AccessPoint) points.elementAt(i);
			if (point.isAvailable()) {
				available.addElement(point);
			}
		}
		return available;
	}

	/**
	 * Marks every point of all that is not among the first count of available as missing.
	 */
	public static void markMissing(Vector all, Vector available, int count) {
		for (int i = 0; i < all.size(); i++) {
			AccessPoint point = (AccessPoint) all.elementAt(i);
			int index = available.indexOf(point);
			// indexOf uses equals, which stays identity here. With count 2 and available A, B, C,
			// point C is flagged, and so is every point that is not in available.
			if (index == -1 || index >= count) {
				point.missing = true;
			}
		}
	}

	/**
	 * A stronger signal wins; on equal signal the better quality does.
	 */
	public static boolean isBetter(int signal, int quality, int bestSignal, int bestQuality) {
		return signal > bestSignal || signal == bestSignal && quality > bestQuality;
	}
}
