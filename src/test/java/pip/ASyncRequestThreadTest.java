package pip;

import static org.junit.Assert.assertEquals;

import java.util.Properties;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.io.UWAPConnection;
import pip.io.UWAPSegment;

/** NpcSprite's image request, made every frame, goes out once until its answer arrives. */
@RunWith(J2meTestRunner.class)
public class ASyncRequestThreadTest {

	private final Vector sent = new Vector();

	private void waitForSent(int n) throws InterruptedException {
		for (int i = 0; i < 300 && sent.size() < n; i++) {
			Thread.sleep(10);
		}
	}

	private void requestNpcImage() {
		World.sendRequest((short) 11, new Object[] { GameState.getModel(), new Short((short) -1),
				new Short((short) 4), new Short((short) 7), new Byte((byte) 1) }, true,
				ASyncRequestThread.makeASyncSign((short) 11, (short) 4, (short) 7), false);
	}

	@Test
	public void pendingRequestIsNotSentAgain() throws Exception {
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		WuLin2MIDLet.instance = new WuLin2MIDLet();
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
		ASyncRequestThread.init(GameState.connection);
		try {
			requestNpcImage();
			requestNpcImage();
			waitForSent(1);
			Thread.sleep(100);
			assertEquals(1, sent.size());

			UWAPSegment answer = new UWAPSegment((short) 11);
			answer.serial = ((UWAPSegment) sent.elementAt(0)).serial;
			ASyncRequestThread.removeFromSendedList(answer);
			requestNpcImage();
			waitForSent(2);
			assertEquals(2, sent.size());
		} finally {
			GameState.connection = null;
			ASyncRequestThread.init(null);
		}
	}
}
