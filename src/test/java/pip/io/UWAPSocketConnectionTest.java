package pip.io;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tordetix.android.J2meTestRunner;

import pip.GameState;
import pip.WuLin2MIDLet;

/** A request goes out over the socket link and the peer's answer reaches GameState.addSegment. */
@RunWith(J2meTestRunner.class)
public class UWAPSocketConnectionTest {

	@Test
	public void answerArrivesInGameStateWithTheRequestSerial() throws Exception {
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		WuLin2MIDLet.instance = new WuLin2MIDLet();
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					UWAPSegment req = UWAPSegment.read(new DataInputStream(s.getInputStream()));
					UWAPSegment answer = new UWAPSegment((short) 90);
					answer.serial = req.serial;
					answer.writeInt(req.readShort() + req.readShort());
					answer.flush();
					answer.write(new DataOutputStream(s.getOutputStream()));
				} catch (Exception e) {
				}
			}
		}.start();
		GameState.connection = new UWAPSocketConnection("socket://127.0.0.1:" + server.getLocalPort());
		GameState.connection.start();
		try {
			// Request 258 as PlayerSprite builds it.
			UWAPSegment seg = new UWAPSegment((short) 258);
			seg.writeShort((short) 30);
			seg.writeShort((short) 12);
			seg.flush();
			int serial = GameState.sendRequest(seg);
			for (int i = 0; i < 500 && GameState.segments.isEmpty(); i++) {
				Thread.sleep(10);
			}
			UWAPSegment got = (UWAPSegment) GameState.segments.elementAt(0);
			assertEquals(90, got.type);
			assertEquals(serial, got.serial);
			assertEquals(42, got.readInt());
		} finally {
			GameState.connection.close();
			GameState.connection = null;
			GameState.segments.removeAllElements();
			server.close();
		}
	}
}
