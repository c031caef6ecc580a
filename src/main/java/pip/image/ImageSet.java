package pip.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image a UI script loaded; the UI keeps it in VMUI.imageList (VMUI.regesterImage) so it
 * lives as long as the UI. It is a PipImage read from the script's data.
 */
public class ImageSet extends PipImage {
	public ImageSet(InputStream in) throws IOException {
		super(in);
	}
}
