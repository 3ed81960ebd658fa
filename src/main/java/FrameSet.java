/*
 * Loads a packed sprite description and draws frames by clipping pieces out of one shared
 * sprite-sheet image. load fills partRects with four values (x, y, width, height) per source
 * rectangle and partData with four bytes per placed piece. drawFrame and getBounds walk those
 * piece records and look up their rectangles. load does not set spriteSheet, imageWidth or
 * imageHeight, so they must be assigned before drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
	public int count;
	public byte[][] indexData;
	public byte[] lengths;
	public short[] rects;
	public byte[] flags;
	public byte[][] partData;
	public short[] partRects;
	public Image spriteSheet;
	public int imageWidth;
	public int imageHeight;

	public final void load(DataInputStream stream) throws Exception {
		stream.readUnsignedShort();
		this.count = stream.readUnsignedShort();
		int rectCount = stream.readUnsignedShort();
		this.partRects = new short[rectCount * 4];
		for (int r = 0; r < rectCount; ++r) {
			// Each field is masked to 0..255, so every value of a source rectangle stays in that
			// range.
			this.partRects[4 * r] = (short)(stream.readByte() & 0xFF);
			this.partRects[4 * r + 1] = (short)(stream.readByte() & 0xFF);
			this.partRects[4 * r + 2] = (short)(stream.readByte() & 0xFF);
			this.partRects[4 * r + 3] = (short)(stream.readByte() & 0xFF);
		}
		int partCount = stream.readUnsignedShort();
		this.partData = new byte[partCount][];
		for (int p = 0; p < partCount; ++p) {
			// Each part is an ignored byte, a piece count, four bytes per piece, then eight bytes
			// that are read and dropped.
			stream.readUnsignedByte();
			int partLength = stream.readUnsignedByte();
			this.partData[p] = GameCanvas.readFullBytes(stream, partLength * 4);
			GameCanvas.readFullBytes(stream, 4);
			GameCanvas.readFullBytes(stream, 4);
		}
		int frameCount = stream.readUnsignedShort();
		this.lengths = new byte[frameCount];
		this.indexData = new byte[frameCount][];
		this.flags = new byte[frameCount];
		this.rects = new short[frameCount * 4];
		for (int f = 0; f < frameCount; ++f) {
			int total = stream.readUnsignedByte();
			int tiles = stream.readUnsignedByte();
			this.lengths[f] = (byte)tiles;
			this.indexData[f] = GameCanvas.readFullBytes(stream, tiles * 2);
			this.flags[f] = (byte)stream.readUnsignedByte();
			// extra is the number of shorts left after the count, tile and flag bytes; e.g. total
			// 9 with 2 tiles gives (9 - 1 - 4 - 1) / 2 = 1. rects reserves four slots per frame.
			int extra = (total - 1 - tiles * 2 - 1) / 2;
			for (int k = 0; k < extra; ++k) {
				this.rects[f * 4 + k] = stream.readShort();
			}
		}
	}

	/**
	 * Returns the first byte of the frame's two-byte tile entry, read unsigned; an out-of-range
	 * frame or index gives -1.
	 */
	public final int getFrameTile(int frame, int index) {
		if (frame < 0 || frame >= this.lengths.length) {
			return -1;
		}
		if (index < 0 || index >= this.lengths[frame]) {
			return -1;
		}
		return this.indexData[frame][index << 1] & 0xFF;
	}

	/**
	 * frame selects a partData entry, and the result is {min, max} over its pieces of |x offset|
	 * and |x offset| + width. E.g. offsets -5 (width 10) and 3 (width 4) give {3, 15}; a part with
	 * no pieces gives {0, 0}.
	 */
	public final int[] getBounds(int frame) {
		int[] result = new int[2];
		byte[] data = this.partData[frame];
		int min = 0;
		int max = 0;
		for (int p = 0; p < data.length; p += 4) {
			int rectIndex = (data[p] & 0xFF) << 2;
			short extent = this.partRects[rectIndex + 2];
			int offset = Math.abs(data[p + 2]);
			if (p == 0) {
				min = offset;
				max = offset + extent;
			} else {
				if (min > offset) {
					min = offset;
				}
				if (max < offset + extent) {
					max = offset + extent;
				}
			}
		}
		result[0] = min;
		result[1] = max;
		return result;
	}

	public final void drawFrame(Graphics graphics, int x, int y, boolean hFlip, boolean vFlip, int frame) {
		byte[] data = this.partData[frame];
		for (int p = 0; p < data.length; p += 4) {
			int rectIndex = (data[p] & 0xFF) << 2;
			int partFlags = data[p + 1] & 0xFF;
			short rx = this.partRects[rectIndex];
			short ry = this.partRects[rectIndex + 1];
			short rw = this.partRects[rectIndex + 2];
			short rh = this.partRects[rectIndex + 3];
			// Whole-sprite flips are XORed with each piece's own bits 0x1 (horizontal) and 0x2
			// (vertical), while piece offsets are mirrored only by the whole-sprite flip.
			boolean effH = hFlip ^ ((partFlags & 0x1) != 0);
			boolean effV = vFlip ^ ((partFlags & 0x2) != 0);
			int originX;
			if (hFlip) {
				originX = x - data[p + 2];
			} else {
				originX = x + data[p + 2];
			}
			int originY;
			if (vFlip) {
				originY = y - data[p + 3];
			} else {
				originY = y + data[p + 3];
			}
			// A mirrored piece extends left or up from its origin, so its size is subtracted to
			// find the top-left corner.
			int screenX = originX - (effH ? rw : 0);
			int screenY = originY - (effV ? rh : 0);
			int mode = getFlipMode(effH, effV);
			// Pieces wholly outside x 0..240 and y 0..320 are skipped; the test is inclusive at
			// the edges.
			if (screenY <= 320 && screenY + rh >= 0 && screenX <= 240 && screenX + rw >= 0) {
				drawPiece(graphics, rx, ry, rw, rh, mode, screenX, screenY);
			}
		}
	}

	/**
	 * Modes: 0 none, 1 vertical, 2 horizontal, 3 both.
	 */
	private static int getFlipMode(boolean hFlip, boolean vFlip) {
		if (!hFlip && !vFlip) {
			return 0;
		}
		if (hFlip && !vFlip) {
			return 2;
		}
		if (!hFlip && vFlip) {
			return 1;
		}
		return 3;
	}

	private void drawPiece(Graphics graphics, int srcX, int srcY, int width, int height, int mode, int dstX, int dstY) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Narrowing the clip to the destination lets the whole sheet be drawn, offset by the
		// source position, so that only this piece shows; the caller's clip is restored
		// afterwards.
		graphics.setClip(dstX, dstY, width, height);
		int fullW = 0;
		int fullH = 0;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (mode != 0) {
			fullW = this.imageWidth;
			fullH = this.imageHeight;
		}
		switch (mode) {
			case 0: {
				graphics.drawImage(this.spriteSheet, dstX - srcX, dstY - srcY, 0);
				break;
			}
			case 1: {
				directGraphics.drawImage(this.spriteSheet, dstX - srcX, dstY - (fullH - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
				break;
			}
			case 2: {
				// Mirroring moves source column srcX to fullW - srcX - width; e.g. a 100-wide
				// sheet with srcX 10 and width 20 puts the piece at sheet offset 70.
				directGraphics.drawImage(this.spriteSheet, dstX - (fullW - srcX - width), dstY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			case 3: {
				// Flipping both axes is drawn as a 180-degree rotation.
				directGraphics.drawImage(this.spriteSheet, dstX - (fullW - srcX - width), dstY - (fullH - srcY - height), 0, DirectGraphics.ROTATE_180);
				break;
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
