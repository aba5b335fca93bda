package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and timed animations read from a sprite file. Both kinds share one layout, big-endian:
 *
 * <pre>
 * byte  palettes                      (.aej: 1 or more, the variants; .ajo: 0)
 *       per palette: byte colours, then colours x int 0xRRGGBB
 * short frames
 *       per frame: short width, height, anchorX, anchorY, radius (pixels)
 *                  byte stored: 0 a blank frame, 1 the pixels follow:
 *                  .aej width x height bytes of palette indices, .ajo int length and a PNG
 * byte  animations
 *       per animation: byte steps, then steps x (short frame, short ms)
 * </pre>
 *
 * A frame is drawn with its anchor at the given point.
 */
public final class Sprite {
	/** Per frame: width, height, anchorX, anchorY, radius. */
	public short[][]  frames;

	private short[][] animations;
	private int[][]   palettes;
	private byte[][]  pixels;
	private Image[][] images;
	private int[]     buffer;
	private int       variant;

	/**
	 * Reads a .ajo sprite, whose frames are PNG images.
	 */
	public Sprite(byte[] data) {
		this(data, null, false, -1);
	}

	/**
	 * Reads a .aej sprite, whose frames are palette indices; colour index 0 is transparent.
	 *
	 * @param palette    null and opaque false: the file's palettes colour the frames
	 * @param pixelCount pixels of the largest frame, the size of the buffer the frames are
	 *                   coloured in; -1 sizes it from the file
	 */
	public Sprite(byte[] data, int[] palette, boolean opaque, int pixelCount) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// A signed byte: at most 127 palettes; 0 marks a .ajo file.
			palettes = new int[in.readByte()][];
			for (int p = 0; p < palettes.length; p++) {
				palettes[p] = new int[in.readUnsignedByte()];
				for (int c = 0; c < palettes[p].length; c++) {
					palettes[p][c] = in.readInt();
				}
			}
			frames = new short[in.readShort()][];
			pixels = new byte[frames.length][];
			// A .ajo file has one row of images, so variant is always 0 there.
			images = new Image[palettes.length > 0 ? palettes.length : 1][frames.length];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = new short[5];
				for (int k = 0; k < 5; k++) {
					frames[f][k] = in.readShort();
				}
				// A blank frame has no pixels and no image, and drawFrame draws nothing for it.
				if (in.readByte() == 0) {
					continue;
				}
				if (palettes.length > 0) {
					pixels[f] = new byte[frames[f][0] * frames[f][1]];
					in.readFully(pixels[f]);
					// The shared buffer must fit the largest frame; pixelCount below that grows to
					// it.
					if (pixels[f].length > pixelCount) {
						pixelCount = pixels[f].length;
					}
				} else {
					byte[] png = new byte[in.readInt()];
					in.readFully(png);
					images[0][f] = Image.createImage(png, 0, png.length);
				}
			}
			animations = new short[in.readByte()][];
			for (int a = 0; a < animations.length; a++) {
				// Each step is two shorts, frame then ms, so entries hold steps x 2.
				animations[a] = new short[in.readByte() * 2];
				for (int k = 0; k < animations[a].length; k++) {
					animations[a][k] = in.readShort();
				}
			}
			buffer = new int[pixelCount > 0 ? pixelCount : 0];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the palette the frames are coloured with.
	 */
	public void selectVariant(int variant) {
		// Wraps round the variants: with two palettes, variant 3 picks palette 1.
		this.variant = variant % images.length;
	}

	/**
	 * Draws the frame of the animation that shows time ms after it started. Once it has played
	 * out, a looping animation starts again and one that does not loop shows its last frame.
	 *
	 * @return the frame drawn, or -1 once time has passed one full play of the animation
	 */
	public int drawAnimation(Graphics g, int animation, long time, int x, int y, byte flip, boolean loop) {
		short[] steps = animations[animation];
		long total = 0;
		for (int k = 1; k < steps.length; k += 2) {
			total += steps[k];
		}
		if (!loop && time >= total) {
			drawFrame(g, steps[steps.length - 2], x, y, flip);
			return -1;
		}
		// Steps 100 ms and 50 ms make total 150; time 120 falls 20 ms into the second step. A zero
		// total shows the first step.
		long t = total > 0 ? time % total : 0;
		int k = 0;
		// The scan stops at the last step, so leftover time stays on it.
		while (k < steps.length - 2 && t >= steps[k + 1]) {
			t -= steps[k + 1];
			k += 2;
		}
		drawFrame(g, steps[k], x, y, flip);
		// A looping animation still reports -1 once past its first full play.
		return time >= total ? -1 : steps[k];
	}

	public void draw(Graphics g, int animation, long time, int x, int y, boolean loop) {
		drawAnimation(g, animation, time, x, y, (byte) 0, loop);
	}

	public void drawLastFrame(Graphics g, int animation, int x, int y, byte flip) {
		drawFrame(g, animations[animation][animations[animation].length - 2], x, y, flip);
	}

	/**
	 * @param flip 1 mirrors the frame left to right about its anchor
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
		Image image = image(frame);
		if (image == null) {
			return;
		}
		short[] f = frames[frame];
		if (flip == 0) {
			g.drawImage(image, x - f[2], y - f[3], Graphics.TOP | Graphics.LEFT);
		} else {
			// Mirrored, the anchor is measured from the right: width 20 and anchorX 5 draw the
			// left edge at x - 15.
			g.drawRegion(image, 0, 0, f[0], f[1], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - (f[0] - f[2]), y - f[3], Graphics.TOP | Graphics.LEFT);
		}
	}

	private Image image(int frame) {
		Image image = images[variant][frame];
		// Frames are coloured once per variant on first use and kept.
		if (image != null || pixels[frame] == null) {
			return image;
		}
		int[] colours = palettes[variant];
		byte[] indices = pixels[frame];
		for (int i = 0; i < indices.length; i++) {
			int c = indices[i] & 0xFF;
			// Index 0 stays fully transparent; every other colour is made opaque.
			buffer[i] = c == 0 ? 0 : 0xFF000000 | colours[c];
		}
		image = Image.createRGBImage(buffer, frames[frame][0], frames[frame][1], true);
		images[variant][frame] = image;
		return image;
	}

	public int getFrameWidth(int frame) {
		return frames[frame][0];
	}

	public int getFrameHeight(int frame) {
		return frames[frame][1];
	}

	/**
	 * @return the frame's radius in 24.8 fixed point, like the positions it is measured against
	 */
	public int getRadius(int frame) {
		return frames[frame][4] << 8;
	}
}
