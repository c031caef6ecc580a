package javax.microedition.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A connection that can be read from. */
public interface InputConnection extends Connection {

	InputStream openInputStream() throws IOException;

	/**
	 * The same data as openInputStream, read through DataInputStream's typed methods.
	 */
	DataInputStream openDataInputStream() throws IOException;
}
