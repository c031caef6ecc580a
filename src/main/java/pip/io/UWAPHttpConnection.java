package pip.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import pip.GameState;
import pip.ui.GlobalVar;

/**
 * The game link over HTTP: a worker thread POSTs int GameState.connectionId followed by the queued
 * segments as frames (see UWAPSegment) and hands every frame of the answer to GameState.addSegment.
 * With nothing to send it still polls every POLL_DELAY ms, so the segments the server pushes
 * arrive. A failed exchange ends the link.
 */
public class UWAPHttpConnection implements UWAPConnection {

	public static final int POLL_DELAY = 1000;

	private String url;

	private Vector queue = new Vector();

	private volatile boolean closed;

	public UWAPHttpConnection(String url) {
		this.url = url;
	}

	public void start() {
		new Thread() {
			public void run() {
				loop();
			}
		}.start();
	}

	private void loop() {
		try {
			while (true) {
				UWAPSegment[] batch;
				synchronized (queue) {
					if (queue.isEmpty() && !closed) {
						queue.wait(POLL_DELAY);
					}
					if (closed) {
						break;
					}
					batch = new UWAPSegment[queue.size()];
					queue.copyInto(batch);
					queue.removeAllElements();
				}
				exchange(batch);
			}
		} catch (Exception e) {
			if (!closed) {
				System.out.println("UWAPHttpConnection lost: " + e);
			}
		}
		close();
	}

	private void exchange(UWAPSegment[] batch) throws IOException {
		HttpConnection c = UWAPSegment.getConnection(url, GlobalVar.getGlobalInt("httpproxy") == 2);
		try {
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			DataOutputStream dos = c.openDataOutputStream();
			dos.writeInt(GameState.connectionId);
			for (int i = 0; i < batch.length; i++) {
				batch[i].write(dos);
			}
			dos.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream is = c.openInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bout.write(buf, 0, n);
			}
			is.close();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bout.toByteArray()));
			while (dis.available() > 0) {
				GameState.addSegment(UWAPSegment.read(dis));
			}
		} finally {
			c.close();
		}
	}

	/** Queues the segment for the next exchange; returns its serial. */
	public int writeSegment(UWAPSegment segment) {
		synchronized (queue) {
			queue.addElement(segment);
			queue.notify();
		}
		return segment.serial;
	}

	public void close() {
		synchronized (queue) {
			closed = true;
			queue.removeAllElements();
			queue.notify();
		}
	}

	/** No caller in the tree: drops the link like close(). */
	public void cut(boolean b) {
		close();
	}

	/** No caller in the tree: the worker thread sends the queue by itself. */
	public void cycleSegmentsDoingQueue() {
	}
}
