package pip.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import pip.GameState;

/**
 * The game link over one socket ("socket://host:port"): a writer thread sends the queued segments
 * as frames (see UWAPSegment) and a reader thread hands every frame received to
 * GameState.addSegment. The link is opened by the constructor, so a failure reaches tryConnect.
 */
public class UWAPSocketConnection implements UWAPConnection {

	private Connection conn;

	private DataInputStream in;

	private DataOutputStream out;

	private Vector queue = new Vector();

	private volatile boolean closed;

	/** Set when the link broke without close() being called; World then starts the relogin. */
	public volatile boolean lost;

	public UWAPSocketConnection(String url) throws IOException {
		conn = Connector.open(url);
		in = ((InputConnection) conn).openDataInputStream();
		out = ((OutputConnection) conn).openDataOutputStream();
	}

	public void start() {
		new Thread() {
			public void run() {
				readLoop();
			}
		}.start();
		new Thread() {
			public void run() {
				writeLoop();
			}
		}.start();
	}

	private void readLoop() {
		try {
			while (!closed) {
				GameState.addSegment(UWAPSegment.read(in));
			}
		} catch (IOException e) {
			if (!closed) {
				lost = true;
				System.out.println("UWAPSocketConnection lost: " + e);
			}
		}
		close();
	}

	private void writeLoop() {
		try {
			while (true) {
				UWAPSegment segment;
				synchronized (queue) {
					while (queue.isEmpty() && !closed) {
						queue.wait();
					}
					if (closed) {
						break;
					}
					segment = (UWAPSegment) queue.elementAt(0);
					queue.removeElementAt(0);
				}
				segment.write(out);
				out.flush();
			}
		} catch (Exception e) {
			if (!closed) {
				lost = true;
				System.out.println("UWAPSocketConnection write failed: " + e);
			}
		}
		close();
	}

	/** Queues the segment for the writer thread; returns its serial. */
	public int writeSegment(UWAPSegment segment) {
		synchronized (queue) {
			queue.addElement(segment);
			queue.notify();
		}
		return segment.serial;
	}

	public void close() {
		synchronized (queue) {
			if (closed) {
				return;
			}
			closed = true;
			queue.removeAllElements();
			queue.notify();
		}
		try {
			in.close();
		} catch (IOException e) {
		}
		try {
			out.close();
		} catch (IOException e) {
		}
		try {
			conn.close();
		} catch (IOException e) {
		}
	}

	/** No caller in the tree: drops the link like close(). */
	public void cut(boolean b) {
		close();
	}

	/** No caller in the tree: the writer thread drains the queue by itself. */
	public void cycleSegmentsDoingQueue() {
	}
}
