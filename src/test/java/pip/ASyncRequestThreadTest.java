package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.io.UWAPSegment;

/** NpcSprite's image request, made every frame, goes out once until its answer arrives. */
@RunWith(J2meTestRunner.class)
public class ASyncRequestThreadTest {

	private void requestNpcImage() {
		// The sign is built from the request type and the same two shorts sent in the arguments (4
		// and 7), so every call carries the same sign.
		World.sendRequest((short) 11, new Object[] { GameState.getModel(), new Short((short) -1),
				new Short((short) 4), new Short((short) 7), new Byte((byte) 1) }, true,
				ASyncRequestThread.makeASyncSign((short) 11, (short) 4, (short) 7), false);
	}

	/**
	 * Polls at most 500 times 10 ms, about 5 seconds. It returns even if fewer than n segments
	 * went out; the assertions after it catch that.
	 */
	private static void waitForSent(Vector sent, int n) throws InterruptedException {
		for (int i = 0; i < 500 && sent.size() < n; i++)
			Thread.sleep(10);
	}

	@Test
	public void pendingRequestIsNotSentAgain() throws Exception {
		GameHost.withoutGame();
		Vector sent = GameHost.recordSent(null);
		ASyncRequestThread.init(GameState.connection);
		try {
			requestNpcImage();
			requestNpcImage();
			waitForSent(sent, 1);
			UWAPSegment answer = new UWAPSegment((short) 11);
			// The answer is matched to the first sent request by copying its serial.
			answer.serial = ((UWAPSegment) sent.elementAt(0)).serial;
			ASyncRequestThread.removeFromSendedList(answer);
			// serials grow with each segment made: the next request sent is the one made after the answer,
			// so the second was never queued (the queue is sent in order)
			int answered = new UWAPSegment((short) 0).serial;
			requestNpcImage();
			waitForSent(sent, 2);
			assertTrue(((UWAPSegment) sent.elementAt(1)).serial > answered);
			// Exactly two sends: the first request and the one made after the answer.
			assertEquals(2, sent.size());
		} finally {
			GameHost.endGame();
		}
	}
}
