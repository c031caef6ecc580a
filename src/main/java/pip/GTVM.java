package pip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The task side of the client: the end-task requests waiting for their server result and the
 * tasks ended, which save() hands to the logout request 55.
 */
public class GTVM {

	/** Short taskId -> Integer serial of its end-task request. */
	private static Hashtable endTaskWaiting = new Hashtable();

	private Vector endedTasks = new Vector();

	public GTVM() {
	}

	public static boolean inEndTaskWaitingTable(short taskId) {
		return endTaskWaiting.containsKey(new Short(taskId));
	}

	/**
	 * The server's result for the request with this serial; taskId -1 is an error that ends every
	 * flow waiting on that serial. allEnd marks the task as ended.
	 */
	public void endTaskResult(int taskId, int serial, boolean allEnd) {
		Enumeration keys = endTaskWaiting.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (((Integer) endTaskWaiting.get(key)).intValue() == serial)
				endTaskWaiting.remove(key);
		}
		if (taskId != -1) {
			endTaskWaiting.remove(new Short((short) taskId));
			Short id = new Short((short) taskId);
			if (allEnd && !endedTasks.contains(id))
				endedTasks.addElement(id);
		}
	}

	/** short count, then the ended task ids. */
	public byte[] save() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeShort(endedTasks.size());
			for (int i = 0; i < endedTasks.size(); i++)
				out.writeShort(((Short) endedTasks.elementAt(i)).shortValue());
		} catch (IOException e) {
		}
		return bout.toByteArray();
	}
}
