/*
 * Decodes queued image bytes on one background thread, started when the class is initialised.
 * addRequest appends to readData; run takes the oldest entry, builds a PipImage, attaches it and
 * appends the request to writeData for other code to collect.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import pip.image.ImageData;
import pip.image.PipImage;

/**
 * 图片解析，请求理解析机制逐步实态化
 * */
public class PipImageCreator extends Thread {
	public static Vector readData = new Vector();
	public static Vector writeData = new Vector();
	static
	{
		new PipImageCreator().start();
	}
	public static void addRequest(byte[] data, byte type, short index) {
		ImageData imgData = new ImageData(data, type, index);
		readData.addElement(imgData);
	}

	public void run() {
		while (true) {
			ImageData req = null;
			synchronized (readData) {
				if (readData.size() > 0) {
					req = (ImageData) readData.elementAt(0);
					readData.removeElementAt(0);
				}
			}
			if (req != null) {

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(req.getData()));
				try {
					PipImage imgtmp = new PipImage(dis);
					StaticUtils.registerTexture("pipImage", "imgtmp", imgtmp);
					if (imgtmp != null) {
						req.setImg(imgtmp);
						synchronized (writeData) {
							writeData.addElement(req);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// The sleep follows every pass, so at most about ten images are decoded per
				// second.
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}
}
