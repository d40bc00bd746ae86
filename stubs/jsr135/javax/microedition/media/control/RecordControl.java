// Stand-in for the JSR-135 RecordControl interface, which no served package holds.
// Only the members the program's recorder calls. MicroEmulator has no audio capture, so the
// capture player is never created there and the recorder's own error branch answers.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Declares only five of the JSR-135 interface's methods; the public RecordControl also has
 * setRecordLocation, setRecordSizeLimit and getContentType.
 */
public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;

	void reset() throws IOException;
}
