/*
 * Hosts the game as a MIDlet and keeps static state that the rest of the game shares. That state
 * is a drawing target, an image table with a flag byte per slot, sound flags and two MIDI players.
 * startApp builds the RaceCanvas on its first call only, and the lifecycle methods pass pause and
 * destroy on to it. allocateImages must size the image table before diff-encoded image sets are
 * read into it. The draw helpers then look images up by index and draw into the static graphics
 * field, which must be set before any of them runs. playMusic, prepareMusic, resumeMusic and
 * stopMusic share introPlayer, musicPlayer and currentTrack.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/*
 * MIDlet class for the game.
 */
public final class GMIDlet extends MIDlet implements PlayerListener{
	/**
	 * canvas and display are set together in startApp, so a null display means the game has not
	 * been started yet.
	 */
	private static RaceCanvas canvas;
	public static GMIDlet midlet;
	private static Display display;

	public static boolean musicOn = false;
	public static Graphics graphics;
	public static Image[] images;
	/**
	 * Holds Integer.MAX_VALUE until allocateImages replaces it with the table's main size.
	 */
	public static int imageCount = Integer.MAX_VALUE;
	/**
	 * Each image set writes its frame count into the byte at its first slot, with the top bit also
	 * set when the set's header has bit 4.
	 */
	public static byte[] imageFlags;
	public static Image image;
	/*
	 * Constants
	 */
	public static final byte[] channelBytes = new byte[] {
			'!', 'B', 'd'
	};

	/**
	 * Bit mask read by isSoundFlagSet and changed by setSoundFlags; music needs at least one of
	 * the bits in mask 3.
	 */
	public static byte soundFlags = 63;
	/**
	 * -1 means no track is playing; stopMusic restores this value.
	 */
	public static int currentTrack = -1;
	/**
	 * Track 17 plays /2.mid once through this player.
	 */
	public static Player introPlayer;
	/**
	 * Loops /0.mid or /1.mid without end.
	 */
	public static Player musicPlayer;
	public static int frameCounter;
	public static boolean isReady;
	/**
	 * Set when creating or starting a player throws, and cleared again when a track starts.
	 */
	public static boolean musicFailed = false;
	public static byte[] packedData;

	public GMIDlet() {
	}

	/**
	 * A resume after pauseApp finds display already set, so only midlet is refreshed and the
	 * canvas is not rebuilt.
	 */
	public final void startApp() {
		midlet = this;
		if (display == null) {
			display = Display.getDisplay(this);
			canvas = new RaceCanvas(this);
			canvas.setFullScreenMode(true);
			canvas.startGame();
		}
	}

	public final void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	/**
	 * In demo mode the demo object's config is saved before reset stops music.
	 */
	public final void destroyApp(boolean b) {
		if (canvas != null) {
			if (canvas.demoMode)
				canvas.demo.saveConfig();
			reset();
		}
	}

	/* Ends the MIDlet the way the back key does */
	public final void quit() {
		// destroyApp runs first so that saving and stopping music happen while the MIDlet still
		// exists.
		destroyApp(true);
		notifyDestroyed();
	}

	public final void reset() {
		RaceCanvas.runState = -1;
		stopMusic();
	}

	/**
	 * The stream holds a short count followed by that many UTF strings; any read error is thrown
	 * on unchecked through rethrow.
	 */
	public static final String[] readStrings(DataInputStream stream) {
		try {
			short count = stream.readShort();
			String[] strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = stream.readUTF();
			}
			return strings;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * images gets maxSize + extra slots and imageFlags matches it, but imageCount records only
	 * maxSize; for example (40, 5) gives 45 slots and imageCount 40.
	 */
	public static final void allocateImages(int maxSize, int extra) {
		imageCount = maxSize;
		images = new Image[imageCount + extra];
		imageFlags = new byte[images.length];
	}

	public static final int getImageWidth(int index) {
		return images[index].getWidth();
	}

	public static final int getImageHeight(int index) {
		return images[index].getHeight();
	}

	public static final void readImageSet(DataInputStream data, int idx,
			int frame, boolean isResource) {
		GMIDlet.readDiffImage(data, images, imageFlags, idx, frame, isResource);
	}

	/*
	 * Read a diff-encoded image set from the stream
	 */
	public static final void readDiffImage(DataInputStream data,
			Image[] images, byte[] imgFlags, int idx, int frame,
			boolean isResource) {
		try {
			int newFrameIdx, animFrame;
			byte[] array;
			short flag = 0, frameCount;
			Image loaded = null;
			// Stream layout: a header byte, a short size, the base image bytes, then a short frame
			// count if header bit 2 is set, then one patch list per later frame.
			int setFlags = data.readByte(), dataSize = data.readShort();
			// Without header bit 2 the set has a single frame and the frame argument is ignored.
			if ((setFlags & 2) == 0) {
				animFrame = 1;
				newFrameIdx = 0;
			} else {
				newFrameIdx = frame;
				animFrame = 0;
			}
			// An empty set returns before any flags are written.
			if (dataSize == 0) {
				return;
			}
			array = new byte[dataSize];
			data.readFully(array);
			frameCount = 1;
			if (animFrame == 0) {
				frameCount = data.readShort();
			}

			// A negative frame decodes every frame into consecutive slots idx, idx+1 and so on.
			if (newFrameIdx < 0) {
				int slot = idx;
				byte[] array2 = new byte[dataSize];
				for (int i = 0; i < frameCount; ++i) {
					flag = (short) (flag | 1 << 8 + i);
					// Each frame is patched from a fresh copy of the base bytes, so patches do not
					// build on the previous frame.
					SystemUtil.copyArray(array, 0, array2, 0, array.length);
					if (i > 0) {
						// The count byte covers 1 to 255 patches, and 0 means a short count
						// follows; each patch is a short offset plus a byte value.
						int patchCount = data.readByte() & 255;
						if (patchCount == 0) {
							patchCount = data.readShort();
						}
						for (int j = 0; j < patchCount; ++j) {
							array2[data.readShort()] = data.readByte();
						}
					}

					// A slot that already holds an image is kept, and the stream is still
					// consumed.
					if (images[slot] == null) {
						images[slot] = Image.createImage(array2, 0,
								array2.length);
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
						}

					}

					++slot;
				}
			} else {
				int frameNo = 0;
				if (newFrameIdx > 0) {
					/* Skip */
					while (++frameNo < newFrameIdx) {
						int skipCount = data.readByte() & 255;
						if (skipCount == 0) {
							skipCount = data.readShort();
						}

						data.skipBytes(skipCount * 3);
					}

					int patchCount = data.readByte() & 255;
					if (patchCount == 0) {
						patchCount = data.readShort();
					}

					for (int j = 0; j < patchCount; ++j) {
						array[data.readShort()] = data.readByte();
					}
				}
				/* Actual Scan */
				flag = (short) (flag | 1 << 8 + newFrameIdx);
				// A decoded set fills slot idx+frame, while a set that is not a resource loads
				// /l_idx.png into slot idx instead of using the decoded bytes.
				if ((!isResource || images[idx + newFrameIdx] == null)
						&& (isResource || images[idx] == null)) {
					if (isResource) {
						loaded = Image.createImage(array, 0, array.length);
					} else {
						try {
							loaded = Image.createImage("/l_" + idx + ".png");
						} catch (Exception e) {
							SystemUtil.out
									.println("Exception in Loading Image l_"
											+ idx
											+ ".png at GMIDlet->readDiffImage::"
											+ e);
						}
					}
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
					}

					if (isResource) {
						images[idx + newFrameIdx] = loaded;
					} else {
						images[idx] = loaded;
					}
				}

				// Skipping the remaining lists leaves the stream at the start of the next set.
				while (++frameNo < frameCount) {
					int skipCount = data.readByte() & 255;
					if (skipCount == 0) {
						skipCount = data.readShort();
					}

					data.skipBytes(skipCount * 3);
				}
			}

			// (byte) flag keeps only the low 8 bits of flag.
			imgFlags[idx] = ((byte) frameCount);
			imgFlags[idx] = (byte) (imgFlags[idx] | ((byte) flag));
			if ((setFlags & 4) == 0) {
				return;
			}

			imgFlags[idx] = (byte) (imgFlags[idx] | 255 & 128);
		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	/**
	 * Reads the same stream layout as readDiffImage, but images come from /font<slot>.png files
	 * and the decoded bytes only move the stream forward. With isResource true and a frame of zero
	 * or more, no image is assigned; only the flags are written.
	 */
	public static final void readDiffFontImage(DataInputStream data,
			Image[] images, byte[] imgFlags, int idx, int frame,
			boolean isResource) {
		try {
			int newFrameIdx, animFrame;
			byte[] array;
			short flag = 0, frameCount;
			Image loaded = null;
			int setFlags = data.readByte(), dataSize = data.readShort();
			if ((setFlags & 2) == 0) {
				animFrame = 1;
				newFrameIdx = 0;
			} else {
				newFrameIdx = frame;
				animFrame = 0;
			}
			if (dataSize == 0) {
				return;
			}
			array = new byte[dataSize];
			data.readFully(array);
			frameCount = 1;
			if (animFrame == 0) {
				frameCount = data.readShort();
			}

			if (newFrameIdx < 0) {
				int slot = idx;
				byte[] array2 = new byte[dataSize];
				for (int i = 0; i < frameCount; ++i) {
					flag = (short) (flag | 1 << 8 + i);
					SystemUtil.copyArray(array, 0, array2, 0, array.length);
					if (i > 0) {
						int patchCount = data.readByte() & 255;
						if (patchCount == 0) {
							patchCount = data.readShort();
						}
						for (int j = 0; j < patchCount; ++j) {
							array2[data.readShort()] = data.readByte();
						}
					}

					if (images[slot] == null) {
						try {
							loaded = Image.createImage("/font" + slot + ".png");
						} catch (Exception e) {
							SystemUtil.out
									.println("EXCEPTION:: in Loading Image font"
											+ slot
											+ ".png at GMIDlet->readDiffImageNew()::"
											+ e);
						}
						images[slot] = loaded;
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
						}

					}

					++slot;
				}
			} else {
				int frameNo = 0;
				if (newFrameIdx > 0) {
					/* Skip */
					while (++frameNo < newFrameIdx) {
						int skipCount = data.readByte() & 255;
						if (skipCount == 0) {
							skipCount = data.readShort();
						}

						data.skipBytes(skipCount * 3);
					}

					int patchCount = data.readByte() & 255;
					if (patchCount == 0) {
						patchCount = data.readShort();
					}

					for (int j = 0; j < patchCount; ++j) {
						array[data.readShort()] = data.readByte();
					}
				}
				/* Actual Scan */
				flag = (short) (flag | 1 << 8 + newFrameIdx);
				if ((!isResource || images[idx + newFrameIdx] == null)
						&& (isResource || images[idx] == null)) {
					if (!isResource) {
						try {
							loaded = Image.createImage("/font" + idx + ".png");
						} catch (Exception e) {
							SystemUtil.out
									.println("EXCEPTION:: in Loading Image font"
											+ idx
											+ ".png at GMIDlet->readDiffImageNew()::"
											+ e);
						}
					}
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
					}

					if (!isResource) {
						images[idx] = loaded;
					}
				}

				while (++frameNo < frameCount) {
					int skipCount = data.readByte() & 255;
					if (skipCount == 0) {
						skipCount = data.readShort();
					}

					data.skipBytes(skipCount * 3);
				}
			}

			imgFlags[idx] = ((byte) frameCount);
			imgFlags[idx] = (byte) (imgFlags[idx] | ((byte) flag));
			if ((setFlags & 4) == 0) {
				return;
			}

			imgFlags[idx] = (byte) (imgFlags[idx] | 255 & 128);
		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	/* Draw Image onto canvas */
	public static final void drawImage(Image image, int posX, int posY, int anchor) {
		graphics.drawImage(image, posX, posY, anchor);
	}

	/* Draw Image from storage */
	public static final void drawImageById(int imageId, int posX, int posY,
			int anchor) {
		graphics.drawImage(images[imageId], posX, posY, anchor);
	}

	public static final void drawImageTile(int imageId, int posX, int posY,
			int tileW, int tileH, int stepX, int stepY) {
		// The image is a tileW by tileH grid, and cell (stepX, stepY) is drawn with anchor 20,
		// TOP|LEFT. A 120-pixel image with tileW 12 gives 10-pixel cells, and stepX 3 starts at x
		// 30.
		Image image = images[imageId];
		int w = image.getWidth() / tileW;
		int h = image.getHeight() / tileH;
		graphics.drawRegion(image, stepX * w, stepY * h, w, h, 0, posX, posY,
				20);
	}

	/**
	 * The image is a strip of 12 cells, and cells 0 to 9 are digits.
	 */
	public static final void drawNumber(int imageId, int number, int digits,
			int posX, int posY, int trailing, boolean mandatory, boolean equal) {

		int digitFrame, numberOfDigits, posXRef;

		int w = getImageWidth(imageId) / 12;
		// Digits are drawn from right to left starting one cell left of posX, so posX is the right
		// edge of the number.
		posXRef = posX - w;

		// With equal set, number is used directly as the cell index and only that one cell is
		// drawn.
		if (equal) {
			drawImageTile(imageId, posXRef, posY, 12, 1, number, 0);
			return;
		}

		for (numberOfDigits = 0; numberOfDigits < digits; numberOfDigits++) {
			// Cell 10 means a blank position. Once number reaches 0, later positions stay blank
			// unless mandatory is set; the first position shows 0. A negative number draws
			// nothing.
			digitFrame = 10;
			if (number > 0) {
				digitFrame = number % 10;
			} else if (number == 0) {
				if (mandatory || numberOfDigits == 0) {
					digitFrame = 0;
				}
			}
			if (digitFrame != 10) {
				// For 205 with 4 digits and mandatory false, cells 5, 0 and 2 are drawn and the
				// fourth position stays blank.
				GMIDlet.drawImageTile(imageId, posXRef, posY, 12, 1,
						digitFrame, 0);
			}

			// After a 1, the next digit moves trailing extra pixels to the left.
			posXRef -= w + (digitFrame == 1 ? trailing : 0);
			number /= 10;
		}

	}

	public static final void drawImageRegion(int imageId, int posX, int posY,
			int regX, int regY, int regW, int regH, int transform) {
		graphics.drawRegion(images[imageId], regX, regY, regW, regH, transform, posX,
				posY, 20);
	}

	public static final void setSoundFlags(int flag, int mask) {
		// For any flag other than 3, a nonzero mask becomes -1, so the flag's bits are fully set;
		// a mask of 0 clears them.
		if (flag != 3 && mask != 0) {
			mask = -1;
		}
		// The bits in flag take the bits of mask; for example 63 with flag 3 and mask 1 gives 61.
		soundFlags = ((byte) (soundFlags & ~flag | flag & mask));
		// For flag 3, a mask of 0 stops the music; otherwise track 0 plays outside a race and
		// track 17 plays inside one.
		if (flag == 3) {
			if (mask == 0) {
				stopMusic();
			} else if (RaceCanvas.race == null) {
				playMusic(0);
			} else {
				playMusic(17);
			}
		}
	}

	public static final int isSoundFlagSet(int flag) {
		if ((flag & soundFlags) > 0) {
			return 1;
		}
		return 0;
	}

	/*
	 * Music Handling
	 */

	public static final void playMusic(int track) {
		// Nothing plays while the demo is running.
		if (GMIDlet.canvas.demoMode && GMIDlet.canvas.demo.running) {
			return;
		}
		try {
			// Track 17 plays even when the sound flags or musicOn are off.
			if (track == 17) {
				stopMusic();
				if (GMIDlet.introPlayer == null) {
					InputStream introStream = new Integer(0).getClass()
							.getResourceAsStream("/2.mid");
					GMIDlet.introPlayer = Manager.createPlayer(introStream,
							"audio/midi");
					GMIDlet.introPlayer.setLoopCount(1);
					GMIDlet.introPlayer.prefetch();
				}
				if (GMIDlet.introPlayer.getState() != Player.PREFETCHED) {
					GMIDlet.introPlayer.prefetch();
				}
				GMIDlet.introPlayer.start();
				return;
			}
			if (GMIDlet.introPlayer != null) {
				GMIDlet.introPlayer.deallocate();
				GMIDlet.introPlayer.close();
				GMIDlet.introPlayer = null;
			}
			if ((GMIDlet.soundFlags & 3) == 0 || track == -1
					|| !GMIDlet.musicOn) {
				return;
			} else {
				// Any track other than 1 plays /0.mid.
				if (track != 1) {
					track = 0;
				}
				// An existing player is reused only when it already holds the same track.
				if (GMIDlet.musicPlayer == null || currentTrack != track) {
					// The player of another track is released before it is replaced.
					if (GMIDlet.musicPlayer != null) {
						GMIDlet.musicPlayer.close();
					}
					InputStream trackStream = new Integer(0).getClass()
							.getResourceAsStream("/" + track + ".mid");
					GMIDlet.musicPlayer = Manager.createPlayer(trackStream,
							"audio/midi");
					GMIDlet.musicPlayer.setLoopCount(-1);
					GMIDlet.musicPlayer.realize();
					GMIDlet.musicPlayer.prefetch();
					// Registering the listener lets playerUpdate restart music when the device
					// becomes available again.
					GMIDlet.musicPlayer.addPlayerListener(GMIDlet.midlet);
				}
				GMIDlet.musicPlayer.start();
				GMIDlet.currentTrack = track;
				musicFailed = false;
			}
		} catch (Exception e) {
			// After a failure the player is dropped and musicFailed is set, so a later call builds
			// a new player.
			if (GMIDlet.musicPlayer != null) {
				GMIDlet.musicPlayer.close();
			}
			GMIDlet.musicPlayer = null;
			SystemUtil.runGc();
			musicFailed = true;
		}
	}

	public static final void stopMusic() {
		try {
			// The intro player is released too, so it cannot play on after the music is stopped.
			if (GMIDlet.introPlayer != null) {
				GMIDlet.introPlayer.deallocate();
				GMIDlet.introPlayer.close();
				GMIDlet.introPlayer = null;
			}
			if (GMIDlet.musicPlayer == null) {
				return;
			}
			// The music player is released only while currentTrack is 0 or more; exceptions during
			// the stop are ignored.
			if (GMIDlet.currentTrack >= 0 && GMIDlet.musicPlayer != null) {
				GMIDlet.musicPlayer.stop();
				GMIDlet.musicPlayer.deallocate();
				GMIDlet.musicPlayer.close();
				GMIDlet.musicPlayer = null;
				currentTrack = -1;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads a player the same way playMusic does but does not start it and leaves currentTrack
	 * unchanged; track 17 is ignored.
	 */
	public static void prepareMusic(int track) {
		if (GMIDlet.canvas.demoMode && GMIDlet.canvas.demo.running) {
			return;
		}
		try {
			if (track == 17) {
				return;
			}
			if (GMIDlet.introPlayer != null) {
				GMIDlet.introPlayer.deallocate();
				GMIDlet.introPlayer.close();
				GMIDlet.introPlayer = null;
			}
			if ((GMIDlet.soundFlags & 3) == 0 || track == -1
					|| !GMIDlet.musicOn) {
				return;
			} else {
				if (track != 1) {
					track = 0;
				}
				if (GMIDlet.musicPlayer == null || currentTrack != track) {
					// The player of another track is released before it is replaced.
					if (GMIDlet.musicPlayer != null) {
						GMIDlet.musicPlayer.close();
					}
					InputStream trackStream = new Integer(0).getClass()
							.getResourceAsStream("/" + track + ".mid");

					GMIDlet.musicPlayer = Manager.createPlayer(trackStream,
							"audio/midi");
					GMIDlet.musicPlayer.setLoopCount(-1);
					GMIDlet.musicPlayer.realize();
					GMIDlet.musicPlayer.prefetch();
					GMIDlet.musicPlayer.addPlayerListener(GMIDlet.midlet);
				}
			}
		} catch (Exception e) {
			if (GMIDlet.musicPlayer != null) {
				GMIDlet.musicPlayer.close();
			}
			GMIDlet.musicPlayer = null;
			SystemUtil.runGc();
			GMIDlet.musicFailed = true;
		}
	}

	/**
	 * Starts the loaded player only when currentTrack differs from track. Because prepareMusic
	 * leaves currentTrack unchanged, a call to it followed by this method can start the prepared
	 * player.
	 */
	public static void resumeMusic(int track) {
		if (GMIDlet.canvas.demoMode && GMIDlet.canvas.demo.running) {
			return;
		}
		try {
			if (GMIDlet.musicPlayer != null && currentTrack != track) {
				GMIDlet.musicPlayer.start();
				GMIDlet.currentTrack = track;
				GMIDlet.musicFailed = false;
			}
		} catch (Exception e) {
			GMIDlet.musicPlayer.close();
			GMIDlet.musicPlayer = null;
			SystemUtil.runGc();
			GMIDlet.musicFailed = true;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		boolean raceRunning = RaceCanvas.race != null && RaceCanvas.race.running;
		// When the device becomes available again, the current track is played again unless a race
		// is running.
		if (event == DEVICE_AVAILABLE && !raceRunning) {
			GMIDlet.playMusic(GMIDlet.currentTrack);
		}
	}

	public static void readPackedData(DataInputStream data) {
		try {
			int pIndex, size;
			// The first short n sizes the buffer to n 5-byte records; the second short is the
			// number of groups.
			packedData = new byte[(size = data.readShort()) * 5];
			for (pIndex = 0, size = data.readShort(); size > 0; size--) {
				int lines = data.readShort();
				// Each group has a short line count and a tag byte, with 43 added to the stored
				// tag. Each line's 4 bytes are copied and the tag is appended, so tag 5 gives
				// records ending in 48.
				byte tag = (byte) (data.readByte() + 43);
				for (int i = lines; i > 0; i--) {
					data.readFully(packedData, pIndex, 4);
					pIndex += 4;
					packedData[pIndex++] = tag;
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	/* Rethrows any throwable unchanged without declaring it */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets any throwable, checked ones included, pass through
		// unchanged. The method never returns, so callers write throw rethrow(e).
		throw (T) thrown;
	}

}
