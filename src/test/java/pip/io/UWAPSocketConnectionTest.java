package pip.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.GameHost;
import pip.GameState;
import pip.LocalPeer;

/** A request goes out over the socket link and the peer's answer reaches GameState.addSegment. */
@RunWith(J2meTestRunner.class)
public class UWAPSocketConnectionTest {

	/** Sends request 258 as PlayerSprite builds it ({30, 12}); returns its serial. */
	static int sendRequest258() throws Exception {
		UWAPSegment seg = new UWAPSegment((short) 258);
		seg.writeShort((short) 30);
		seg.writeShort((short) 12);
		// The segment is flushed before sending, so it is complete.
		seg.flush();
		return GameState.sendRequest(seg);
	}

	/** The answer 90 carrying the sum 42 reaches GameState.addSegment with the request's serial. */
	static void assertAnswerArrives(int serial) throws Exception {
		// Waits up to 500*10 ms = 5 s. If nothing arrives, elementAt(0) throws.
		for (int i = 0; i < 500 && GameState.segments.isEmpty(); i++)
			Thread.sleep(10);
		UWAPSegment got = (UWAPSegment) GameState.segments.elementAt(0);
		assertEquals(90, got.type);
		assertEquals(serial, got.serial);
		assertEquals(42, got.readInt());
	}

	@Test
	public void answerArrivesInGameStateWithTheRequestSerial() throws Exception {
		GameHost.withoutGame();
		LocalPeer peer = new LocalPeer();
		try {
			int serial = sendRequest258();
			UWAPSegment req = peer.next(258);
			// Answers with 30 + 12 under the request's serial.
			peer.push(90, req.serial, req.readShort() + req.readShort());
			assertAnswerArrives(serial);
		} finally {
			GameHost.endGame();
		}
	}
}
