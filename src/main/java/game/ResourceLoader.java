package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the jar. A batch named with load is kept in memory until it
 * is released file by file or ended with finishLoading; a file outside the batch is read when
 * it is asked for.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;
	/**
	 * Holds only the current batch; reads outside it are not kept.
	 */
	private final Hashtable       batch = new Hashtable();

	public static synchronized ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/**
	 * Reads every named file into the batch; a name the jar does not hold is passed over.
	 */
	public void load(String[] names) {
		for (int i = 0; i < names.length; i++) {
			byte[] data = read(names[i]);
			if (data != null) {
				batch.put(names[i], data);
			}
		}
	}

	/**
	 * A file outside the batch is read from the jar again on every call.
	 */
	public byte[] loadBytes(String name) {
		byte[] data = (byte[]) batch.get(name);
		return data != null ? data : read(name);
	}

	/**
	 * @return the image, or null when the file is missing or not an image
	 */
	public Image loadImage(String name) {
		byte[] data = loadBytes(name);
		if (data == null) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void release(String name) {
		batch.remove(name);
	}

	public void finishLoading() {
		batch.clear();
	}

	private byte[] read(String name) {
		// The leading slash makes the name absolute within the jar.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Stops at end of stream and also on a zero-length read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
