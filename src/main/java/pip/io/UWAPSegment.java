package pip.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.microedition.io.HttpConnection;

import com.tordetix.android.io.AndroidURLConnection;

/**
 * One message of the game protocol, built by the client (write*, then flush) or received (read*,
 * reset rewinds). Client segments take the next serial at construction; a response carries the
 * serial of the request it answers.
 *
 * Bytes on the wire (all numbers big-endian, as java.io.DataOutputStream writes them):
 *
 *   frame  = int length          number of bytes that follow (7 + body length)
 *            short type
 *            int serial          request serial; a response repeats it, a push from the server uses 0
 *            byte flags          bit 0: needResponse
 *            body                the fields in the order they were written
 *
 *   fields = byte, boolean (1 byte, 0 or 1), short, int: as DataOutputStream writes them
 *            String: writeUTF (unsigned short byte count + modified UTF-8); null is written as ""
 *            byte[], short[], int[]: int element count, then the elements; null is written as count 0
 *
 * The socket transport sends and receives frames back to back. The HTTP transport posts
 * int connectionId + the queued frames and reads frames from the answer until its end.
 */
public class UWAPSegment {

	public static final int HEADER_SIZE = 7;

	private static int nextSerial = 1;

	public short type;

	public int serial;

	public boolean needResponse = true;

	/** Set by a UI script that consumed the segment; not sent. */
	public boolean handled;

	private ByteArrayOutputStream bout;

	private DataOutputStream out;

	private byte[] body = new byte[0];

	private DataInputStream in;

	public UWAPSegment(short type) {
		this.type = type;
		synchronized (UWAPSegment.class) {
			serial = nextSerial++;
		}
		bout = new ByteArrayOutputStream();
		out = new DataOutputStream(bout);
		reset();
	}

	private UWAPSegment(short type, int serial, byte flags, byte[] body) {
		this.type = type;
		this.serial = serial;
		this.needResponse = (flags & 1) != 0;
		this.body = body;
		reset();
	}

	/** Reads one frame; EOFException when the stream ends before it. */
	public static UWAPSegment read(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		if (length < HEADER_SIZE) {
			throw new IOException("bad segment length " + length);
		}
		short type = dis.readShort();
		int serial = dis.readInt();
		byte flags = dis.readByte();
		byte[] body = new byte[length - HEADER_SIZE];
		dis.readFully(body);
		return new UWAPSegment(type, serial, flags, body);
	}

	/** Writes this segment as one frame. */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(HEADER_SIZE + body.length);
		dos.writeShort(type);
		dos.writeInt(serial);
		dos.writeByte(needResponse ? 1 : 0);
		dos.write(body);
	}

	/** Ends writing: what was written becomes the body, read from its start. */
	public void flush() {
		if (out != null) {
			body = bout.toByteArray();
		}
		reset();
	}

	/** Rewinds the read position to the first field. */
	public void reset() {
		in = new DataInputStream(new ByteArrayInputStream(body));
	}

	public void writeByte(byte v) throws IOException {
		out.writeByte(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeShort(short v) throws IOException {
		out.writeShort(v);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeString(String v) throws IOException {
		out.writeUTF(v == null ? "" : v);
	}

	public void writeBytes(byte[] v) throws IOException {
		int n = v == null ? 0 : v.length;
		out.writeInt(n);
		if (n > 0) {
			out.write(v);
		}
	}

	public void writeShorts(short[] v) throws IOException {
		int n = v == null ? 0 : v.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			out.writeShort(v[i]);
		}
	}

	// Reads past the end throw an unchecked exception: callers read optional trailing fields
	// inside catch (Exception) and the rest without a try.

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new IllegalStateException("segment " + type + ": " + e);
		}
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new IllegalStateException("segment " + type + ": " + e);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new IllegalStateException("segment " + type + ": " + e);
		}
	}

	public String readString() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw new IllegalStateException("segment " + type + ": " + e);
		}
	}

	public byte[] readBytes() {
		byte[] v = new byte[readCount()];
		try {
			in.readFully(v);
		} catch (IOException e) {
			throw new IllegalStateException("segment " + type + ": " + e);
		}
		return v;
	}

	public short[] readShorts() {
		short[] v = new short[readCount()];
		for (int i = 0; i < v.length; i++) {
			v[i] = readShort();
		}
		return v;
	}

	public int[] readInts() {
		int[] v = new int[readCount()];
		for (int i = 0; i < v.length; i++) {
			v[i] = readInt();
		}
		return v;
	}

	private int readCount() {
		int n = readInt();
		try {
			if (n < 0 || n > in.available()) {
				throw new IllegalStateException("segment " + type + ": bad count " + n);
			}
		} catch (IOException e) {
			throw new IllegalStateException("segment " + type + ": " + e);
		}
		return n;
	}

	/**
	 * Opens an HTTP connection for DownLoadPackage. viaProxy uses the system's proxy settings (the
	 * carrier's proxy); otherwise the connection goes direct.
	 */
	public static HttpConnection getConnection(String url, boolean viaProxy) throws IOException {
		if (viaProxy) {
			return new AndroidURLConnection(url);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		c.setConnectTimeout(60000);
		c.setReadTimeout(60000);
		return new AndroidURLConnection(c);
	}
}
