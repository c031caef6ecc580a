package javax.microedition.rms;

import com.tordetix.android.GameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A named store of byte records kept in files: the directory "<name>.rms" under
 * GameActivity.baseDir holds one file per record id and the file "next" with the next id. Ids start
 * at 1 and are never reused. Every call opens and closes its own files.
 */
public class RecordStore {

	/**
	 * A single lock for all stores, so addRecord's read, increment and write of "next" never
	 * interleave.
	 */
	private static final Object lock = new Object();
	private File dir;

	private RecordStore(File dir) {
		this.dir = dir;
	}

	/** Throws FileNotFoundException when the store is missing and createIfNecessary is false. */
	public static RecordStore openRecordStore(String recordStoreName,
			boolean createIfNecessary) throws IOException {
		// The store name is used as the file name.
		File dir = new File(GameActivity.baseDir, recordStoreName + ".rms");
		synchronized (lock) {
			// An existing directory is taken as it is.
			if (!dir.isDirectory()) {
				if (!createIfNecessary) {
					throw new FileNotFoundException(recordStoreName);
				}
				if (!dir.mkdirs()) {
					throw new IOException("cannot create " + dir);
				}
				// A new store hands out id 1 first.
				write(new File(dir, "next"), "1".getBytes(), 0, 1);
			}
		}
		return new RecordStore(dir);
	}

	public static void deleteRecordStore(String recordStoreName) throws IOException {
		File dir = new File(GameActivity.baseDir, recordStoreName + ".rms");
		synchronized (lock) {
			// listFiles returns null when the directory is missing.
			File[] files = dir.listFiles();
			if (files == null) {
				throw new FileNotFoundException(recordStoreName);
			}
			for (int i = 0; i < files.length; i++) {
				// Failed deletes are ignored.
				files[i].delete();
			}
			dir.delete();
		}
	}

	/** Returns the new record's id. */
	public int addRecord(byte[] data, int offset, int numBytes) throws IOException {
		synchronized (lock) {
			File next = new File(dir, "next");
			// "next" holds decimal text. With "7", record 7 is written and "next" becomes "8".
			int id = Integer.parseInt(new String(read(next)));
			byte[] nextId = String.valueOf(id + 1).getBytes();
			// "next" is advanced before the record is written, so an id whose write fails is
			// skipped, not reused.
			write(next, nextId, 0, nextId.length);
			write(new File(dir, String.valueOf(id)), data, offset, numBytes);
			return id;
		}
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws IOException {
		synchronized (lock) {
			// The whole record is replaced. The record must already exist.
			write(record(recordId), newData, offset, numBytes);
		}
	}

	public byte[] getRecord(int recordId) throws IOException {
		synchronized (lock) {
			return read(record(recordId));
		}
	}

	public void deleteRecord(int recordId) throws IOException {
		synchronized (lock) {
			// "next" is not touched, so the deleted id is never handed out again.
			record(recordId).delete();
		}
	}

	/** Nothing stays open between calls, so there is nothing to release. */
	public void closeRecordStore() {
	}

	private File record(int recordId) throws FileNotFoundException {
		File file = new File(dir, String.valueOf(recordId));
		if (!file.isFile()) {
			throw new FileNotFoundException("no record " + recordId + " in " + dir);
		}
		return file;
	}

	private static byte[] read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The size is taken before reading. read may return fewer bytes than asked, hence the
			// loop.
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					throw new IOException("short read " + file);
				}
				n += r;
			}
			return data;
		} finally {
			in.close();
		}
	}

	private static void write(File file, byte[] data, int offset, int numBytes)
			throws IOException {
		// FileOutputStream truncates any earlier content.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data, offset, numBytes);
		} finally {
			out.close();
		}
	}
}
