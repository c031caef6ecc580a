package javax.microedition.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A connection that can be written to. */
public interface OutputConnection extends Connection {

	OutputStream openOutputStream() throws IOException;

	/**
	 * The same stream as openOutputStream, written through DataOutputStream's typed methods.
	 */
	DataOutputStream openDataOutputStream() throws IOException;
}
