/*
 * Checks an item description's round trip. requestDesc sends request 101 with DESCTYPE_ITEM and
 * the itemId (500, not the id 7). A packet 102 answer, matched by the request's serial, then fills
 * the item: an empty string becomes the no-info text, download_desc_state becomes 1, and the
 * serial leaves the request map.
 */
package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.io.UWAPSegment;

/** An item's description is asked for with request 101 and arrives by serial in packet 102. */
@RunWith(J2meTestRunner.class)
public class GameItemTest {

	@Test
	public void emptyDescriptionAnswerShowsTheNoInfoText() throws Exception {
		GameHost.withoutGame();
		Vector sent = GameHost.recordSent(null);
		try {
			GameItem item = new GameItem((byte) 3);
			item.itemId = 500;
			item.id = 7;
			item.requestDesc();
			UWAPSegment req = (UWAPSegment) sent.elementAt(0);
			assertEquals(101, req.type);
			assertEquals(GameState.DESCTYPE_ITEM, req.readByte());
			assertEquals(500, req.readInt());

			UWAPSegment answer = new UWAPSegment((short) 102);
			answer.writeByte(GameState.DESCTYPE_ITEM);
			answer.writeString("");
			answer.flush();
			// The answer reaches the item only through this serial, copied from the recorded
			// request.
			answer.serial = req.serial;
			GameState.cycleSegment(answer);
			assertEquals("暂无说明信息", item.desc);
			assertEquals(1, item.download_desc_state);
			assertNull(GameItem.getItemFromRequestMap(req.serial));
		} finally {
			GameHost.endGame();
		}
	}
}
