package pip;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pip.io.UWAPConnection;
import pip.io.UWAPSegment;

/**
 * Sends the asynchronous resource requests (World.sendRequest with a sign from makeASyncSign,
 * handed over through addRequest) from its own thread. The sprites ask again every frame while
 * their placeholder shows, so a request whose sign is queued or waiting for its answer is dropped;
 * the sign is forgotten when a segment with the request's serial arrives (removeFromSendedList).
 */
public class ASyncRequestThread extends Thread {

	private static ASyncRequestThread thread;

	private static UWAPConnection connection;

	private static Vector queue = new Vector();

	/** Pending signs: Long sign -> Integer serial of its request. */
	private static Hashtable sendedList = new Hashtable();

	/** requestType, fileType and id packed into one value. */
	public static long makeASyncSign(short requestType, short fileType, short id) {
		// Example: 1, 2, 3 give 0x100020003. A negative requestType is sign-extended into the high
		// bits, while fileType and id keep 16 bits each.
		return ((long) requestType << 32) | ((fileType & 0xFFFFL) << 16) | (id & 0xFFFFL);
	}

	/** Binds the thread to a connection; a new connection starts with nothing pending. */
	public static synchronized void init(UWAPConnection conn) {
		// queue's monitor guards connection, queue and sendedList together.
		synchronized (queue) {
			if (conn != connection) {
				connection = conn;
				queue.removeAllElements();
				sendedList.clear();
			}
		}
		// A single thread is started, once. Being a daemon, it does not keep the process alive.
		if (thread == null) {
			thread = new ASyncRequestThread();
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Queues a flushed request once per sign; returns its serial, or -1 when the sign is pending. */
	public static int addRequest(long sign, UWAPSegment segment) {
		Long key = new Long(sign);
		synchronized (queue) {
			if (sendedList.containsKey(key)) {
				return -1;
			}
			// The sign is marked pending before it is queued, so a repeat call in between is
			// dropped.
			sendedList.put(key, new Integer(segment.serial));
			queue.addElement(segment);
			queue.notify();
		}
		return segment.serial;
	}

	/** Forgets the sign whose request has the serial of this received segment. */
	public static void removeFromSendedList(UWAPSegment received) {
		synchronized (queue) {
			Enumeration keys = sendedList.keys();
			// Every sign sharing this serial is forgotten.
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (((Integer) sendedList.get(key)).intValue() == received.serial) {
					sendedList.remove(key);
				}
			}
		}
	}

	public void run() {
		while (true) {
			UWAPSegment segment;
			UWAPConnection conn;
			synchronized (queue) {
				// The loop repeats the wait after any wake-up with an empty queue. Interrupts are
				// ignored.
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
					}
				}
				segment = (UWAPSegment) queue.elementAt(0);
				queue.removeElementAt(0);
				// The connection is taken under the lock, so the segment goes to the one current
				// when it was dequeued.
				conn = connection;
			}
			if (conn != null) {
				// The write runs outside the lock, so addRequest is not blocked during it.
				conn.writeSegment(segment);
			} else {
				// Not sent: the sign is dropped so the request can be made again.
				removeFromSendedList(segment);
			}
		}
	}
}
