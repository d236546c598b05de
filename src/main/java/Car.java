import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * One car: its size and paint colours from "/spr", the showroom animation of the car screens
 * and, in a race, its place on the track.
 */
public final class Car {
	/**
	 * Racers and their templates are taken from here by index modulo its length.
	 */
	public static Car[] cars;
	/* Frames of animation 0 (driving in, endless), 1 (stopping) and 2 (standing) */
	private static final int[] animationFrames = {0, 6, 12};

	public int id;
	public int posX;
	public int posY;
	public int offsetX;
	public int speedX;
	public int state;
	public int animation;
	public int animTimer;
	public int skin;
	public int skinStep;
	public boolean active;
	public int width;
	public int height;
	public int baseline;
	public int[] skinColors;
	public int color;
	public Image image;

	/* Race state: racer id, distance along the track (256 a unit), lateral offset, speed */
	public int racerId;
	public int distance;
	public int lane;
	public int speed;
	public int topSpeed;
	public int accel;
	/**
	 * -1 means no unit has slowed this car yet; reset puts it back to -1.
	 */
	public int hitUnit = -1;

	public static void allocate(int count) {
		cars = new Car[count];
	}

	public Car() {
	}

	/**
	 * Takes size and colours only. skinColors is the template's own array, shared rather than
	 * copied, and there is no image until loadSkin.
	 */
	public Car(Car template) {
		id = template.id;
		width = template.width;
		height = template.height;
		baseline = template.baseline;
		skinColors = template.skinColors;
	}

	public void load(DataInputStream data) throws IOException {
		width = data.readUnsignedByte();
		height = data.readUnsignedByte();
		baseline = data.readUnsignedByte();
		// The colour count is one signed byte, so there can be at most 127 colours.
		skinColors = new int[data.readByte()];
		for (int i = 0; i < skinColors.length; i++) {
			skinColors[i] = data.readInt();
		}
	}

	public int getHeight() {
		return height;
	}

	public int getBaseline() {
		return baseline;
	}

	/* Skin -1 is the plain grey of the ghost and extra cars. */
	public void loadSkin(int index) {
		skin = index;
		// Skins wrap around the colour list: skin 4 with three colours takes colour 1.
		color = index < 0 ? 0x9a9a9a : skinColors[index % skinColors.length];
		image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x202020);
		g.fillRoundRect(width / 8, baseline - height / 5, width / 4, height / 3, 6, 6);
		g.fillRoundRect(width * 5 / 8, baseline - height / 5, width / 4, height / 3, 6, 6);
		g.setColor(color);
		g.fillRoundRect(0, height / 3, width, baseline - height / 3, 8, 8);
		g.fillRoundRect(width / 4, height / 8, width / 2, height / 3, 8, 8);
		g.setColor(0x9ad0ff);
		g.fillRect(width / 3, height / 5, width / 3, height / 6);
		// The white ground becomes transparent.
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			// Every pure white pixel is dropped, the car's own ones too, so the body must never be
			// painted 0xffffff.
			if ((rgb[i] & 0xffffff) == 0xffffff) {
				rgb[i] = 0;
			}
		}
		// With alpha processing on, a pixel value of 0 is fully transparent.
		image = Image.createRGBImage(rgb, width, height, true);
	}

	public void unload() {
		image = null;
	}

	public void reset() {
		state = 0;
		animation = 0;
		animTimer = 0;
		speedX = 0;
		offsetX = 0;
		distance = 0;
		lane = 0;
		speed = 0;
		hitUnit = -1;
	}

	/* x is an offset to posX, which only speedX moves. */
	public void setPosition(int x, int y) {
		offsetX = x;
		posY = y;
	}

	/* The state is the animation while it plays and -1 once a finite one has ended. */
	public void setAnimation(int index, boolean restart) {
		// Asking again for the animation already playing, without restart, keeps its timer
		// running.
		if (restart || animation != index) {
			animTimer = 0;
		}
		animation = index;
		state = index;
	}

	public void animate() {
		if (!active) {
			return;
		}
		posX += speedX;
		// A frame count of 0 never ends. Stopping ends after 6 ticks and standing after 12; the
		// timer then restarts while state stays -1.
		if (animationFrames[animation] > 0 && ++animTimer >= animationFrames[animation]) {
			animTimer = 0;
			state = -1;
		}
		// Stopping dips the nose for three frames; standing rocks by one pixel.
		int dip = animation == 1 && animTimer < 3 ? 2 : animation == 2 ? animTimer >> 2 & 1 : 0;
		// While standing, timer values 4 to 7 draw one pixel lower and 0 to 3 or 8 to 11 do not. A
		// missing image skips only the drawing.
		if (image != null) {
			// Anchor 17 is HCENTER|TOP, so posX plus offsetX is the car's centre.
			GMIDlet.drawImage(image, posX + offsetX, posY + dip, 17);
		}
	}
}
