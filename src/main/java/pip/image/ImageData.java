package pip.image;

/**
 * A work item of PipImageCreator: the encoded .pip bytes of image (type, index), and the decoded
 * PipImage once the worker has built it.
 */
public class ImageData {
	private byte[] data;
	private byte type;
	private short index;
	private PipImage img;

	public ImageData(byte[] data, byte type, short index) {
		this.data = data;
		this.type = type;
		this.index = index;
	}

	public byte[] getData() {
		return data;
	}

	public byte getType() {
		return type;
	}

	public short getIndex() {
		return index;
	}

	public PipImage getImg() {
		return img;
	}

	public void setImg(PipImage img) {
		this.img = img;
	}
}
