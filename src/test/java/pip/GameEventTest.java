/*
 * Checks that a team invitation arriving as packet 40 becomes a type 11 event, and that removing
 * the event unanswered makes the game send packet 41 with the invitation's first int (77) and a
 * byte 1. It runs without a game, keeps sent segments through recordSent, and ends in finally so
 * the queued event cannot reach later tests.
 */
package pip;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.io.UWAPSegment;

/** A team invitation (packet 40) dropped unanswered, as the relogin state clears the queue, is refused. */
@RunWith(J2meTestRunner.class)
public class GameEventTest {

	@Test
	public void droppedTeamInvitationSendsRefusal() throws Exception {
		GameHost.withoutGame();
		World.viewWidth = 240;
		Vector sent = GameHost.recordSent(null);
		try {
			UWAPSegment invite = new UWAPSegment((short) 40);
			invite.writeInt(77);
			invite.writeInt(5);
			invite.writeString("张三");
			invite.writeInt(0);
			invite.flush();
			// No World loop runs here, so this call dispatches the packet itself, and the event
			// must be at index 0 right after it.
			GameState.cycleSegment(invite);
			GameEvent e = (GameEvent) GameEvent.events.elementAt(0);
			assertEquals(11, e.getType());

			// With no real link under recordSent, the refusal is only kept in sent, never
			// transmitted.
			GameEvent.eventRemove(e);
			UWAPSegment refusal = (UWAPSegment) sent.elementAt(0);
			assertEquals(41, refusal.type);
			assertEquals(77, refusal.readInt());
			assertEquals(1, refusal.readByte());
		} finally {
			GameHost.endGame();
		}
	}
}
