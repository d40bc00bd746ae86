// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator 2.0.4 does not
// have. It holds only the members the program's phonebook reader calls, and it serves one
// read-only contact list taken from a plain text file on the host.
//
// Setting: the system property "quabedor.phonebook" names the file, e.g.
//     java -Dquabedor.phonebook=/path/phonebook.txt -jar microemulator.jar ...
// Without the property (or with a file that cannot be read) openPIMList throws PIMException, which
// the program takes as "this phone has no phonebook".
//
// File format (UTF-8), one contact per line, '#' starts a comment line:
//     given;family;kind=number,kind=number
// kind is mobile, home, work or empty for a plain number. Example:
//     Anna;Berg;mobile=+4915112345,home=0301234
package javax.microedition.pim;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	public static final String FILE_PROPERTY = "quabedor.phonebook";

	private static PIM instance;

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new FilePIM();
		}
		return instance;
	}

	public abstract PIMList openPIMList(int listType, int mode) throws PIMException;

	/** The file-backed implementation; each open reads the file again. */
	private static class FilePIM extends PIM {

		public PIMList openPIMList(int listType, int mode) throws PIMException {
			// The mode argument is ignored, and any type but CONTACT_LIST gives PIMException,
			// where JSR-75 throws IllegalArgumentException for an invalid type or mode.
			if (listType != CONTACT_LIST) {
				throw new PIMException("Only the contact list is available");
			}
			String path = System.getProperty(FILE_PROPERTY);
			if (path == null || path.length() == 0) {
				throw new PIMException("No phonebook file: set " + FILE_PROPERTY);
			}
			Vector items = new Vector();
			try {
				InputStream in = new java.io.FileInputStream(path);
				try {
					Reader reader = new InputStreamReader(in, "UTF-8");
					StringBuffer line = new StringBuffer();
					int c;
					while ((c = reader.read()) != -1) {
						if (c == '\n') {
							addLine(items, line.toString());
							line.setLength(0);
						} else if (c != '\r') {
							line.append((char) c);
						}
					}
					addLine(items, line.toString());
				} finally {
					in.close();
				}
			} catch (java.io.IOException e) {
				throw new PIMException("Cannot read " + path + ": " + e.getMessage());
			}
			return new FileContactList(items);
		}

		private static void addLine(Vector items, String line) {
			line = line.trim();
			if (line.length() == 0 || line.charAt(0) == '#') {
				return;
			}
			String[] fields = cut(line, ';');
			String given = fields.length > 0 ? fields[0].trim() : "";
			String family = fields.length > 1 ? fields[1].trim() : "";
			Vector numbers = new Vector();
			Vector attributes = new Vector();
			if (fields.length > 2) {
				String[] phones = cut(fields[2], ',');
				for (int i = 0; i < phones.length; i++) {
					String phone = phones[i].trim();
					int attr = 0;
					int eq = phone.indexOf('=');
					if (eq != -1) {
						String kind = phone.substring(0, eq).trim().toLowerCase();
						phone = phone.substring(eq + 1).trim();
						if (kind.equals("mobile")) {
							attr = Contact.ATTR_MOBILE;
						} else if (kind.equals("home")) {
							attr = Contact.ATTR_HOME;
						} else if (kind.equals("work")) {
							attr = Contact.ATTR_WORK;
						}
					}
					if (phone.length() > 0) {
						numbers.addElement(phone);
						attributes.addElement(new Integer(attr));
					}
				}
			}
			items.addElement(new FileContact(given, family, numbers, attributes));
		}

		private static String[] cut(String text, char separator) {
			Vector parts = new Vector();
			int start = 0;
			int end;
			while ((end = text.indexOf(separator, start)) != -1) {
				parts.addElement(text.substring(start, end));
				start = end + 1;
			}
			parts.addElement(text.substring(start));
			String[] result = new String[parts.size()];
			parts.copyInto(result);
			return result;
		}
	}

	private static class FileContactList implements ContactList {
		private final Vector items;

		FileContactList(Vector items) {
			this.items = items;
		}

		public Enumeration items() {
			return items.elements();
		}

		/**
		 * Does nothing, so items() still works after close, unlike JSR-75, where a closed list
		 * throws PIMException.
		 */
		public void close() {
		}
	}

	private static class FileContact implements Contact {
		private final String given;
		private final String family;
		private final Vector numbers;
		private final Vector attributes;

		FileContact(String given, String family, Vector numbers, Vector attributes) {
			this.given = given;
			this.family = family;
			this.numbers = numbers;
			this.attributes = attributes;
		}

		public int countValues(int field) {
			if (field == TEL) {
				return numbers.size();
			}
			// NAME and FORMATTED_NAME count 1 even when both names on the line are empty, unlike
			// JSR-75, which counts only stored values.
			if (field == NAME) {
				return 1;
			}
			if (field == FORMATTED_NAME) {
				return 1;
			}
			return 0;
		}

		public String getString(int field, int index) {
			if (field == TEL) {
				return (String) numbers.elementAt(index);
			}
			if (field == FORMATTED_NAME) {
				return family.length() == 0 ? given : given + " " + family;
			}
			throw new IllegalArgumentException("Field " + field + " is not a string field");
		}

		public String[] getStringArray(int field, int index) {
			// Any other field gives IndexOutOfBoundsException, where JSR-75 throws
			// IllegalArgumentException for a field that is not a string array.
			if (field != NAME || index != 0) {
				throw new IndexOutOfBoundsException();
			}
			String[] name = new String[2];
			name[NAME_FAMILY] = family;
			name[NAME_GIVEN] = given;
			return name;
		}

		public int getAttributes(int field, int index) {
			if (field == TEL) {
				return ((Integer) attributes.elementAt(index)).intValue();
			}
			return 0;
		}
	}
}
