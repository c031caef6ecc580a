package pip.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Segments built as GameState and PlayerSprite build them, sent as frames and read back. */
public class UWAPSegmentTest {

	private static UWAPSegment overTheWire(UWAPSegment s) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		s.write(new DataOutputStream(bout));
		return UWAPSegment.read(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
	}

	@Test
	public void fieldsReadBackInOrderAndReadingPastTheEndIsUnchecked() throws Exception {
		// Request 141 as GameState builds it (system options, no response wanted).
		UWAPSegment opt = new UWAPSegment((short) 141);
		opt.writeShorts(new short[] { 0, 1, 2 });
		opt.needResponse = false;
		opt.flush();
		// A login-like request: strings, a byte, a byte[] (request 9 / 55 payload kinds).
		UWAPSegment login = new UWAPSegment((short) 9);
		login.writeString("用户");
		login.writeByte((byte) -3);
		login.writeBoolean(true);
		login.writeInt(0x40000000);
		login.writeShort((short) -7);
		login.writeBytes(new byte[] { 5, 6 });
		login.flush();

		UWAPSegment r = overTheWire(opt);
		assertEquals(141, r.type);
		assertEquals(opt.serial, r.serial);
		assertFalse(r.needResponse);
		assertArrayEquals(new short[] { 0, 1, 2 }, r.readShorts());

		r = overTheWire(login);
		assertEquals(login.serial, r.serial);
		assertEquals("用户", r.readString());
		assertEquals(-3, r.readByte());
		assertEquals(true, r.readBoolean());
		assertEquals(0x40000000, r.readInt());
		assertEquals(-7, r.readShort());
		assertArrayEquals(new byte[] { 5, 6 }, r.readBytes());
		// An optional trailing field (GameState packet 72) is read inside catch (Exception).
		try {
			r.readString();
			fail();
		} catch (RuntimeException expected) {
		}
		r.reset();
		assertEquals("用户", r.readString());
	}
}
