/*
 * Drives the emulated MIDlet and a second XMPP user, an XmppPeer, after making the two each
 * other's contacts once in signIn. One test picks a PNG from a temporary phone file system through
 * the key menus, then checks that the peer receives the picture's MD5 and that the contact list
 * header draws it until it is removed. The other test has the peer publish, replace and clear its
 * own picture, and checks the peer's row in the list. Drawing is checked by counting pixels of a
 * test colour in a screen band computed from the RosterList's private geometry. Every screen
 * change is awaited by polling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 23 (J34): the own avatar, set by keys from a file, shows in the contact list's header; a
 * contact's shows in its row, is replaced by a new one and disappears once removed. The second
 * user (XmppPeer) and the MIDlet's user are each other's contacts.
 */
public class AvatarTest {

	/**
	 * The suffix is the current time in milliseconds modulo 100000. For example, a time ending in
	 * 12345 gives TAG ta12345, user ta12345me and peer ta12345peer, so the account names change
	 * from run to run.
	 */
	private static final String TAG = "ta" + System.currentTimeMillis() % 100000;
	private static final String USER = TAG + "me";
	/**
	 * This is the namespace of the avatar element that peerAvatar sends inside an iq set.
	 */
	private static final String NS = "http://quabedor.com/protocol/avatar";
	/**
	 * peer and app are shared by both tests: they are set up once in signIn, and the peer is
	 * closed in closePeer.
	 */
	private static XmppPeer peer;
	private static MainController app;

	@BeforeClass
	public static void signIn() throws Exception {
		// The peer adds USER to its own roster and goes online before the MIDlet signs in, so each
		// side's roster ends up holding the other.
		peer = new XmppPeer(TAG + "peer", "secret");
		peer.request("<iq type='set' id='%s'><query xmlns='jabber:iq:roster'><item jid='" + USER + "@localhost'/></query></iq>");
		peer.send("<presence/>");
		// The controller returned here is the one that every helper below inspects.
		app = Emulator.signIn(USER, "secret");
		// added as the add-contact dialog does: a roster item, then a subscription request
		MainController.getSession().updateRosterItem(peer.jid, "Peer", 0, null);
		MainController.getSession().sendSubscription(5, peer.jid, null, 0);
	}

	@AfterClass
	public static void closePeer() {
		peer.close();
	}

	/** A square PNG of one colour. */
	private static byte[] png(int rgb) throws Exception {
		// The image is filled pixel by pixel with one colour, and PNG is lossless, so drawn can
		// count exact RGB matches.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(24, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 24; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * How many pixels of the colour the contact list draws now in its header (row -1) or in a row.
	 */
	private static int drawn(int rgb, int row) throws Exception {
		// These private fields are read reflectively, so renaming them in RosterList breaks these
		// helpers.
		RosterList list = (RosterList) Emulator.field(app.getRosterScreen(), "rosterList");
		int header = (Integer) Emulator.field(list, "headerHeight");
		int height = row < 0 ? header : (Integer) Emulator.field(list, "rowHeight");
		// top is y + scrollOffset, plus header + row × rowHeight for a row. For example, y 20,
		// scrollOffset 0, header 30, rowHeight 16 and row 2 give top 82 and a band 16 pixels high.
		int top = (Integer) Emulator.field(list, "y") + (Integer) Emulator.field(list, "scrollOffset")
				+ (row < 0 ? 0 : header + row * height);
		Image screen = Emulator.screenImage();
		int[] pixels = new int[screen.getWidth() * height];
		// The band spans the whole screen width, so pixels anywhere along the row are counted.
		screen.getRGB(pixels, 0, screen.getWidth(), 0, top, screen.getWidth(), height);
		int n = 0;
		for (int p : pixels) {
			// The mask drops the alpha byte, so a pixel of 0xFFFF0000 counts as red 0xFF0000.
			n += (p & 0xFFFFFF) == rgb ? 1 : 0;
		}
		return n;
	}

	/** Polls the session until the list draws the colour (or, with shown false, no longer). */
	private static void awaitDrawn(final int rgb, final int row, final boolean shown) throws Exception {
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				try {
					// Pixels are counted only while the contact list is the current screen. A
					// checked exception is rethrown as AssertionError because holds() cannot throw
					// it.
					return app.getCurrentScreen() == app.getRosterScreen() && (drawn(rgb, row) > 0) == shown;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
	}

	private static XmppPeer.Node avatarNotice() throws Exception {
		return peer.await(new XmppPeer.Match() {
			public boolean matches(XmppPeer.Node n) {
				// Only notices about USER's own avatar match, meaning those whose avatar child has
				// jid USER@localhost. The method returns that child, waiting at most 10000.
				return n.child("avatar") != null && (USER + "@localhost").equals(n.child("avatar").attr("jid"));
			}
		}, 10000).child("avatar");
	}

	/** The soft-key menu: My status, then its Profile picture submenu (the fifth entry). */
	private static void profilePictureMenu() throws Exception {
		Emulator.leftSoft();
		// Adding an entry above Profile picture in My status would change the count of four DOWN
		// presses below.
		Emulator.key(Canvas.RIGHT);
		for (int i = 0; i < 4; i++) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.key(Canvas.RIGHT);
	}

	/** DOWN in the file browser until row is selected (once it shows that many items), then FIRE. */
	private static void fireRow(final int items, int row) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				ChatView s = app.getCurrentScreen();
				return s instanceof FileTransferScreen && s.getItemCount() == items;
			}
		}, 10000);
		ChatView s = app.getCurrentScreen();
		// At most items + 1 DOWN presses are made, so a row that is never reached still ends the
		// loop and FIRE acts on the last selection. selectedItem is compared, as an Object,
		// against the boxed row.
		for (int i = 0; i < items + 1 && !Emulator.field(s, "selectedItem").equals(row); i++) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.fire();
	}

	@Test
	public void ownAvatarSetFromAFileShowsInTheHeaderUntilRemoved() throws Exception {
		File card = new File("/tmp/" + TAG + "fs/card");
		// mkdirs returns false if the folder already exists, so a folder left from an earlier run
		// with the same TAG stops the test here.
		assertTrue(card.mkdirs());
		byte[] red = png(0xFF0000);
		Files.write(new File(card, "face.png").toPath(), red);
		// the phone's file system: the folders under fsRoot are its roots (FileTest does the same)
		new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", card.getParent()));
		// Before any picture is set, no red may appear in the header band.
		assertEquals(0, drawn(0xFF0000, -1));

		profilePictureMenu();
		Emulator.fire(); // from a file
		fireRow(1, 0); // the root card/
		fireRow(2, 1); // "..", face.png
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					return app.getCurrentScreen() instanceof FileTransferScreen && Emulator.field(app.getCurrentScreen(), "state").equals(3);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}, 10000); // the picked file's details
		Emulator.leftSoft(); // Set as picture
		// toString(16) of a positive BigInteger drops leading zeros. For example, a digest
		// starting 0x0a gives hex starting with a, so the notice's md5 has its leading zeros
		// stripped too before the comparison.
		String md5 = new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(red)).toString(16);
		assertEquals(md5, avatarNotice().attr("md5").replaceFirst("^0+", ""));
		awaitDrawn(0xFF0000, -1, true);

		profilePictureMenu();
		// The Remove entry is one row further down when extendedMenu is set.
		for (int i = app.extendedMenu ? 2 : 1; i > 0; i--) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.fire(); // Remove picture
		// An empty md5 attribute marks the notice of a removed picture.
		assertEquals("", avatarNotice().attr("md5"));
		awaitDrawn(0xFF0000, -1, false);
	}

	private static void peerAvatar(byte[] image) throws Exception {
		// A null image sends an empty avatar element, which the second test uses to clear the
		// picture.
		String data = image == null ? "" : java.util.Base64.getEncoder().encodeToString(image);
		peer.request("<iq type='set' id='%s'><avatar xmlns='" + NS + "' type='image/png'>" + data + "</avatar></iq>");
	}

	@Test
	public void contactAvatarShowsInItsRowIsReplacedAndDisappearsWhenRemoved() throws Exception {
		final RosterList list = (RosterList) Emulator.field(app.getRosterScreen(), "rosterList");
		// The test waits until the peer's contact exists before moving the cursor.
		Emulator.poll(new Emulator.Condition() {
			public boolean holds() {
				return app.findContact(peer.jid) != null;
			}
		});
		// the cursor to the peer's group, RIGHT expands it
		for (int i = 0; i < 10 && !(list.getCurrentObject() instanceof ContactGroup
				&& ((ContactGroup) list.getCurrentObject()).getItems().contains(app.findContact(peer.jid))); i++) {
			Emulator.key(Canvas.DOWN);
		}
		Emulator.key(Canvas.RIGHT);
		// The rows of an expanded group follow the group's own row. For example, a group at index
		// 3 with the peer first in it gives row 3 + 0 + 1 = 4.
		int row = list.getCurrentIndex() + ((ContactGroup) list.getCurrentObject()).getItems().indexOf(app.findContact(peer.jid)) + 1;
		assertEquals(app.findContact(peer.jid), list.getItemAt(row));

		peerAvatar(png(0x0000FF));
		awaitDrawn(0x0000FF, row, true);
		assertEquals("not as the own picture", 0, drawn(0x0000FF, -1));
		peerAvatar(png(0x00FF00)); // a new one replaces it
		awaitDrawn(0x00FF00, row, true);
		// The check is that blue has left the row, not only that green is now present.
		assertEquals(0, drawn(0x0000FF, row));
		peerAvatar(null); // removed
		awaitDrawn(0x00FF00, row, false);
	}
}
