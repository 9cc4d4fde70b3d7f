/*
 * Builds PNG images in memory from palette and compressed pixel data read from resource streams,
 * and loads sets of frames with anchors, collision boxes and optional mirror images. parseSprites
 * reads a sprite stream frame by frame and passes each embedded image to createPng. createPng
 * writes the signature and the IHDR, PLTE, optional tRNS, IDAT and IEND chunks into the shared
 * pngBuffer, and writeChunk closes each chunk with a CRC-32 taken from the static table. Frames
 * that reference another frame are resolved only after the whole stream is read. drawFrame draws a
 * frame by array index, and transformBox moves collision boxes into absolute coordinates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

	/**
	 * Lookup table for the byte-wise CRC-32 that PNG requires on every chunk, filled once when the
	 * class loads.
	 */
	private static int[] CRC_TABLE = new int[256];
	static { // Compute the polynomial division table for CRC-32 computation
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 8; --k >= 0;) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			CRC_TABLE[i] = c;
		}
	}

	/**
	 * Scratch buffer where a whole PNG file is assembled; parseSprites keeps one buffer for all
	 * frames, and createPng allocates its own only when none exists.
	 */
	private byte[] pngBuffer;

	private int writePos;

	public Frame[] frames;

	/**
	 * Runs CRC-32 over length bytes of pngBuffer starting at i, with initial value all ones and
	 * the result inverted, as PNG specifies.
	 */
	private final int computeCrc(int i, int length) {
		int crc = 0xffffffff;
		while (--length >= 0) {
			crc = CRC_TABLE[(crc ^ pngBuffer[i++]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Stores value big-endian at i, the byte order PNG uses for lengths, dimensions and CRCs.
	 */
	private final void writeInt(int i, int value) {
		pngBuffer[i] = (byte) (value >>> 24);
		pngBuffer[i + 1] = (byte) (value >>> 16);
		pngBuffer[i + 2] = (byte) (value >>> 8);
		pngBuffer[i + 3] = (byte) (value);
	}

	/**
	 * Expects the chunk data to be written already at writePos + 8. For IHDR at writePos 8 with
	 * length 13, the length goes to 8..11, the type to 12..15 and the data sits at 16..28. The CRC
	 * over type plus data (17 bytes from 12) goes to 29, and writePos becomes 33.
	 */
	private void writeChunk(String type, int length) {
		writeInt(writePos, length); // Chunk length
		System.arraycopy(type.getBytes(), 0, pngBuffer, writePos + 4, 4); // Chunk type
		// The CRC covers the 4 type bytes as well as the data, hence length + 4.
		writeInt(writePos + length + 8, computeCrc(writePos + 4, length + 4)); // Chunk CRC
		writePos += length + 12;
	}

	// Doesn't free the pngBuffer which has been allocated by the caller method
	private Image createPng(int width, int height, byte[] palette, int transparent, DataInputStream in, int dataLength) {
		boolean allocatedPngBuffer = false;
		// A null buffer means the caller is standalone (loadPalettedImage), so the buffer is
		// allocated here and dropped again before returning.
		if (pngBuffer == null) {
			pngBuffer = new byte[5120];
			writePos = 0;
			allocatedPngBuffer = true;
		}
		// PNG signature
		writeInt(0, 0x89504e47);
		writeInt(4, 0x0d0a1a0a);
		writePos = 8;
		// PNG image header
		writeInt(writePos + 8, width);
		writeInt(writePos + 12, height);
		pngBuffer[writePos + 16] = 8; // Bit depth
		pngBuffer[writePos + 17] = 3; // Color type: indexed color (palette)
		pngBuffer[writePos + 18] = 0; // Compression method: DEFLATE
		pngBuffer[writePos + 19] = 0; // Filter method
		pngBuffer[writePos + 20] = 0; // Interlace method: no interlace
		writeChunk("IHDR", 13);
		// Palette
		System.arraycopy(palette, 0, pngBuffer, writePos + 8, palette.length);
		writeChunk("PLTE", palette.length);
		// Transparent color(s)
		if (transparent != -1) {
			int k = 0;
			for (k = 0; k < transparent; k++) {
				pngBuffer[writePos + 8 + k] = (byte) 255;
			}
			pngBuffer[writePos + 8 + k] = 0;
			writeChunk("tRNS", transparent + 1);
		}
		// Compressed data
		if (writePos + dataLength + 24 > pngBuffer.length) {
			byte[] oldPngBuffer = pngBuffer;
			pngBuffer = new byte[writePos + dataLength + 24];
			System.arraycopy(oldPngBuffer, 0, pngBuffer, 0, writePos);
			System.gc();
		}
		try {
			// The compressed bytes go straight into the IDAT data area, after its 8-byte length
			// and type header.
			GameCanvas.readFully(in, pngBuffer, writePos + 8, dataLength);
		} catch (IOException ioe) {
		}
		writeChunk("IDAT", dataLength);
		// PNG end chunk
		writeChunk("IEND", 0);
		// writePos now equals the total file size after IEND.
		Image image = Image.createImage(pngBuffer, 0, writePos);
		if (allocatedPngBuffer) {
			pngBuffer = null;
			System.gc();
		}
		return image;
	}

	/**
	* Charge une image au format paletted.
	**/
	public final Image loadPalettedImage(String imagePath, String palettePath) throws IOException {
		// Returns null when either resource is missing. The palette file holds a transparent index
		// short, a colour count byte and RGB triples; the image file holds width, height, data
		// length and the compressed data.
		Image image = null;
		if (imagePath.charAt(0) != '/') {
			imagePath = "/" + imagePath;
		}
		if (palettePath.charAt(0) != '/') {
			palettePath = "/" + palettePath;
		}
		InputStream in;
		if ((in = getClass().getResourceAsStream(palettePath)) != null) {
			DataInputStream sprStream = new DataInputStream(in);
			short transparent = sprStream.readShort();
			int paletteColors = sprStream.readByte() & 0xff;
			// A count byte of 0 stands for 256 colours, since one byte cannot hold 256.
			if (paletteColors == 0) {
				paletteColors = 256;
			}
			byte[] palette = new byte[paletteColors * 3];
			GameCanvas.readFully(sprStream, palette, 0, palette.length);
			sprStream.close();
			if ((in = getClass().getResourceAsStream(imagePath)) != null) {
				sprStream = new DataInputStream(in);
				short w = sprStream.readShort();
				short h = sprStream.readShort();
				int dataLength = sprStream.readInt();
				// Crée l'image
				image = createPng(w, h, palette, transparent, sprStream, dataLength);
				sprStream.close();
			}
		}
		return (image);
	}

	/**
	 * -1 for both bounds means every frame is loaded.
	 */
	public final SpriteSet load(String sprFrm) throws IOException {
		return (parseSprites(sprFrm, null, -1, -1));
	}

	public final SpriteSet loadRange(String sprFrm, int firstFrameNo, int lastFrameNo) throws IOException {
		/* Si "firstFrameNo" et "lastFrameNo" sont renseignés, seules les frames de n°
		firstFrameNo à lastFrameNo sont chargées. */
		return (parseSprites(sprFrm, null, firstFrameNo, lastFrameNo));
	}

	private SpriteSet parseSprites(String spr, String frm, int firstFrameNo, int lastFrameNo) throws IOException {
		// One 10 KB buffer is reused by createPng for every frame here, then released at the end.
		writePos = 0;
		pngBuffer = new byte[1024 * 10];
		InputStream in = null;
		if ((in = getClass().getResourceAsStream(spr)) != null) {
			DataInputStream sprStream = new DataInputStream(in);
			int
			    headerSize=sprStream.readByte();
			int
			    paletteSets=sprStream.readByte();
			int
			    paletteColors;
			int
			    frameCount=sprStream.readShort();
			int
			    collisionBoxSets=sprStream.readByte();
			int
			    frameNo, frameCacheAddress, paletteNo;
			// Header bytes beyond the fields read above are skipped so later readers can extend
			// the header.
			if (headerSize > 4) {
				// Spares pour l'instant
				sprStream.skipBytes(headerSize - 4);
			}
			byte[][] palette;
			short[] transparent;
			frames = new Frame[frameCount];
			short[] xRef = new short[frameCount];
			int k, index, collisionBoxCount;
			short[] collisionBoxXY;
			if (frm != null) {
				DataInputStream palStream;
				// Saute les palettes du fichier, la palette externe les remplace
				for (frameCacheAddress = 0; frameCacheAddress < paletteSets; frameCacheAddress++) {
					// Each embedded palette is a count byte holding colours minus one, then 3
					// bytes per colour, then a 2-byte transparent index. So a count byte of 15
					// skips 16 * 3 + 2 = 50 bytes.
					sprStream.skipBytes(((sprStream.readByte() & 0xff) + 1) * 3 + 2);
				}
				palette = new byte[1][];
				transparent = new short[1];
				if ((in = getClass().getResourceAsStream(frm)) != null) {
					palStream = new DataInputStream(in);
					transparent[0] = palStream.readShort();
					paletteColors = palStream.readByte() & 0xff;
					if (paletteColors == 0) {
						paletteColors = 256;
					}
					palette[0] = new byte[paletteColors * 3];
					GameCanvas.readFully(palStream, palette[0], 0, palette[0].length);
					palStream.close();
				}
			} else {
				// Chargement des palettes
				palette = new byte[paletteSets][];
				transparent = new short[paletteSets];
				for (k = 0; k < paletteSets; k++) {
					// Here the count byte holds colours minus one, unlike the standalone palette
					// file where 0 means 256.
					palette[k] = new byte[((sprStream.readByte() & 0xff) + 1) * 3];
					GameCanvas.readFully(sprStream, palette[k], 0, palette[k].length);
					transparent[k] = sprStream.readShort(); // Couleur transparente
				}
			}
			index = 0;
			for (frameNo = 0; frameNo < frameCount; frameNo++) {
				Frame frame = new Frame();
				// Header
				frame.number = sprStream.readShort();
				frame.anchorX = sprStream.readShort();
				frame.anchorY = sprStream.readShort();
				// xRef is indexed by index, which only advances for kept frames. An out-of-range
				// frame's entry is overwritten by the next frame, so entries line up with the
				// compacted frames array.
				xRef[index] = sprStream.readShort();
				// Numéro de palette
				paletteNo = sprStream.readByte();
				if (frm != null) {
					paletteNo = 0;
				}
				boolean frameInRange = firstFrameNo == -1 || (frame.number >= firstFrameNo && frame.number <= lastFrameNo);
				// Refcache image & sous-images
				frame.isReference = xRef[index] != -1;
				if (!frame.isReference) {
					frame.srcY = 0;
					frame.srcX = 0;
					frame.width = sprStream.readShort();
					frame.height = sprStream.readShort();
					// Image principale
					frameCacheAddress = sprStream.readInt();
					if (frameInRange) {
						frame.image = createPng(frame.width, frame.height, palette[paletteNo], transparent[paletteNo], sprStream,
						    frameCacheAddress);
					} else {
						// The stream is sequential, so skipped frames must still consume their
						// bytes to keep the next frame aligned.
						sprStream.skipBytes(frameCacheAddress);
					}
				} else {
					frame.srcX = sprStream.readShort();
					frame.srcY = sprStream.readShort();
					frame.width = sprStream.readShort();
					frame.height = sprStream.readShort();
				}
				if (frameInRange) {
					// Boîtes de collisions
					frame.collisionBoxes = new short[collisionBoxSets][];
					for (k = 0; k < collisionBoxSets; k++) {
						if ((collisionBoxCount = sprStream.readByte()) > 0) {
							collisionBoxXY = new short[collisionBoxCount * 4];
							for (frameCacheAddress = 0; frameCacheAddress < collisionBoxXY.length; frameCacheAddress += 4) {
								collisionBoxXY[frameCacheAddress] = sprStream.readShort();
								collisionBoxXY[frameCacheAddress + 1] = sprStream.readShort();
								collisionBoxXY[frameCacheAddress + 2] = sprStream.readShort();
								collisionBoxXY[frameCacheAddress + 3] = sprStream.readShort();
							}
							frame.collisionBoxes[k] = collisionBoxXY;
						}
					}
				} else {
					for (k = 0; k < collisionBoxSets; k++) {
						// Saute boîtes de collisions
						sprStream.skipBytes(sprStream.readByte() << 3);
					}
				}
				// Refcache image horizontalement symétrique
				frame.flags = sprStream.readByte();
				if ((frame.flags & 1) != 0) {
					// Image miroir verticale
					frameCacheAddress = sprStream.readInt();
					if (frameInRange) {
						frame.mirrorImage = createPng(frame.width, frame.height, palette[paletteNo], transparent[paletteNo], sprStream,
						    frameCacheAddress);
					} else {
						sprStream.skipBytes(frameCacheAddress);
					}
				}
				// Données supplémentaires ignorées
				sprStream.skipBytes(sprStream.readByte());
				if (frameInRange) {
					frames[index++] = frame;
				}
			}
			// Rajuste la longueur du tableau des images
			if (firstFrameNo != -1) {
				Frame[] newframes = new Frame[index];
				System.arraycopy(frames, 0, newframes, 0, index);
				frames = newframes;
			}
			// Redirection des refs images
			for (k = frames.length - 1; k >= 0; k--) {
				if (frames[k] != null) {
					if (xRef[k] != -1) {
						Frame frameRef = frames[indexOfFrame(xRef[k])];
						frames[k].image = frameRef.image;
						frames[k].flags = frameRef.flags;
						frames[k].mirrorImage = frameRef.mirrorImage;
					}
				}
			}
			for (frameNo = 0; frameNo < palette.length; frameNo++) {
				palette[frameNo] = null;
			}
			sprStream.close();
		}
		pngBuffer = null;
		System.gc();
		return (this);
	}

	public final void release() {
		if (frames != null) {
			for (int k = frames.length - 1; k >= 0; k--) {
				// Only image and collision box references are cleared here.
				frames[k].image = null;
				if (frames[k].collisionBoxes != null) {
					for (int i = frames[k].collisionBoxes.length - 1; i >= 0; i--) {
						frames[k].collisionBoxes[i] = null;
					}
					frames[k].collisionBoxes = null;
				}
				frames[k] = null;
			}
			frames = null;
		}
	}

	/**
	 * Linear search from the end, so a duplicated number returns the last match, and -1 is
	 * returned when none matches.
	 */
	public final int indexOfFrame(int frameNo) {
		// Retourne l'index de la frame dont le numéro immédiat est frameNo
		int k = frames.length - 1;
		while (k >= 0 && frames[k].number != frameNo) {
			k--;
		}
		return k;
	}

	public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flags) {
		// frameIndex is an array index, not the stored frame number; indexOfFrame converts
		// between them.
		if (frameIndex >= 0 && frameIndex < frames.length) {
			Frame frame = frames[frameIndex];
			// Affiche l'image
			Image img;
			// The mirror image is used only when it is both requested (bit 0 of flags) and stored
			// (bit 0 of frame.flags).
			if ((flags & 1) != 0 && (frame.flags & 1) != 0) {
				// Image miroir verticale
				img = frame.mirrorImage;
			} else {
				img = frame.image;
			}
			int x1;
			if ((flags & 1) == 0) {
				x1 = x - frame.anchorX;
			} else {
				// Mirroring moves the anchor column: for width 20 and anchorX 5, x1 is x - 14
				// instead of x - 5.
				x1 = x - (frame.width - frame.anchorX - 1);
			}
			int y1;
			if ((flags & 2) == 0) {
				y1 = y - frame.anchorY;
			} else {
				y1 = y - (frame.height - frame.anchorY - 1);
			}
			if (frame.isReference) {
				// Refcache image
				int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
				g.clipRect(x1, y1, frame.width, frame.height);
				if ((flags & 1) != 0 && (frame.flags & 1) != 0) {
					// Image miroir verticale
					x1 -= img.getWidth() - (frame.srcX + frame.width);
				} else {
					x1 -= frame.srcX;
				}
				g.drawImage(img, x1, y1 - frame.srcY, 0);
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			} else {
				g.drawImage(img, x1, y1, 0);
			}
		}
	}

	/**
	 * boxXY holds x1, y1, x2, y2 from boxOffset. When bit 0 of anchor is set, the x extents are
	 * negated and swapped so that x1 stays the smaller value.
	 */
	public static void transformBox (short[] boxXY, int boxOffset, int x, int y, int anchor, short[] newBoxXY) {
		// Calcule position absolue en tenant compte du reflet éventuel
		newBoxXY[0] = newBoxXY[2] = (short) x;
		newBoxXY[1] = (short) (y + boxXY[boxOffset + 1]);
		newBoxXY[3] = (short) (y + boxXY[boxOffset + 3]);
		if ((anchor & 1) == 0) {
			newBoxXY[0] += boxXY[boxOffset];
			newBoxXY[2] += boxXY[boxOffset + 2];
		} else {
			newBoxXY[0] -= boxXY[boxOffset + 2];
			newBoxXY[2] -= boxXY[boxOffset];
		}
	}

}
