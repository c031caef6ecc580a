package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.io.UWAPConnection;
import pip.io.UWAPSegment;

/** An item's description is asked for with request 101 and arrives by serial in packet 102. */
@RunWith(J2meTestRunner.class)
public class GameItemTest {

	@Test
	public void emptyDescriptionAnswerShowsTheNoInfoText() throws Exception {
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		WuLin2MIDLet.instance = new WuLin2MIDLet();
		final Vector sent = new Vector();
		GameState.connection = new UWAPConnection() {
			public void close() {
			}

			public void cut(boolean b) {
			}

			public void start() {
			}

			public int writeSegment(UWAPSegment s) {
				sent.addElement(s);
				return s.serial;
			}

			public void cycleSegmentsDoingQueue() {
			}
		};
		try {
			GameItem item = new GameItem((byte) 3);
			item.itemId = 500;
			item.id = 7;
			item.requestDesc();
			UWAPSegment req = (UWAPSegment) sent.elementAt(0);
			assertEquals(101, req.type);
			assertEquals(1, req.readByte());
			assertEquals(500, req.readInt());

			UWAPSegment answer = new UWAPSegment((short) 102);
			answer.writeByte((byte) 1);
			answer.writeString("");
			answer.flush();
			answer.serial = req.serial;
			GameState.cycleSegment(answer);
			assertEquals("暂无说明信息", item.desc);
			assertEquals(1, item.download_desc_state);
			assertNull(GameItem.getItemFromRequestMap(req.serial));
		} finally {
			GameState.connection = null;
		}
	}
}
