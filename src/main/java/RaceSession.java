import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/*
 * The race. The track is a closed loop of units seen from above: tileData holds the turn taken at
 * each unit (-1, 0 or 1 heading of 45 degrees) and maskData its obstacles (bit k blocks lane k).
 * Six racers drive it for results[1] laps; standings ranks them, leader first, racerId 0 being
 * the player. A finished race stays alive and hands over to the result screens itself.
 */
public final class RaceSession {
	// --- Track, as RaceCanvas.loadTrack leaves it ---
	public static int[] trackBounds = new int[4];
	public static int startDirection;
	public static int segmentCount;
	public static byte[] segments;
	public static byte[] tileData;
	public static byte[] maskData;
	public static int tileScale = 3;

	// --- Cars ---
	public static Car ghostCar;
	public static Car extraCar;
	public static Car[] trafficCars = new Car[4];
	public static Car[] racers;
	public static Car[] standings;
	public static Car playerRacer;
	public static int playerCar = -1;

	// --- Career ---
	public static boolean[] ownedParts = new boolean[6];
	/**
	 * This is the same array as ownedParts until something assigns another.
	 */
	public static boolean[] activeParts = ownedParts;
	public static int careerCar;
	public static int careerStage;
	public static byte[] profileBytes = new byte[2];
	public static int[] results = new int[3];     // place, laps, score
	public static int[] points = new int[6];
	public static final int[] placeBonus = {10, 8, 6, 4, 2, 1};

	// --- Geometry ---
	private static final int[] stepX = {1, 1, 0, -1, -1, -1, 0, 1};
	private static final int[] stepY = {0, 1, 1, 1, 0, -1, -1, -1};
	/**
	 * Distances count 256 steps a unit, so one unit is 48 pixels but 256 distance steps.
	 */
	private static final int UNIT = 48;          // pixels a track unit
	private static final int ROAD = 20;          // half the road's width
	private static final int LANE = 12;          // lanes lie at -12, 0 and 12
	private static final int FRAME_MS = 50;
	private static final int START_FRAMES = 60;  // the 3-2-1 countdown
	private static int viewW;
	private static int viewH;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathDir;

	// --- Instance ---
	private final RaceCanvas canvas;
	public boolean paused;
	public boolean running;     // the start countdown runs
	public boolean baseY;       // the race is under way
	public boolean consumesBack;
	public int minutes;
	public int seconds;
	public int centis;
	private int[] px;
	private int[] py;
	private int[] dirs;
	private int length;
	private int frame;
	private int time;
	private int steer;
	private boolean braking;
	private int boosts;
	private int boostTimer;
	private boolean finished;
	private boolean cheated;
	private Car[] others = new Car[0];
	private final int[] pos = new int[2];   // locate's answer, reused every frame

	public RaceSession(RaceCanvas canvas) {
		this.canvas = canvas;
	}

	public static void initScreen(int w, int h) {
		viewW = w;
		viewH = h;
	}

	/* Racers exist from the start, so the result screens always find standings. */
	public static void init(int w, int h) {
		initScreen(w, h);
		racers = new Car[6];
		standings = new Car[6];
		for (int i = 0; i < 6; i++) {
			// Car.cars must be loaded first; the six racers take templates modulo its length.
			racers[i] = new Car(Car.cars[i % Car.cars.length]);
			racers[i].racerId = i;
			standings[i] = racers[i];
		}
		playerRacer = racers[0];
	}

	/* Moves pos by step in one of the eight headings; 0 is east, 2 south. */
	public static void advance(int dir, int[] pos, int step) {
		pos[0] += stepX[dir] * step;
		pos[1] += stepY[dir] * step;
	}

	/* Skips index records of a stream of length-prefixed records. */
	public static void seekTrack(DataInputStream stream, int index) {
		try {
			for (int i = 0; i < index; i++) {
				// Each record begins with its own length as a signed short.
				stream.skipBytes(stream.readShort());
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/* Follows the units from the start, one scale step each, into pathX, pathY and pathDir. */
	private static void tracePath(int scale) {
		// Point u+1 is the end of unit u, so there is one more point than there are units.
		pathX = new int[segmentCount + 1];
		pathY = new int[segmentCount + 1];
		pathDir = new int[segmentCount];
		int[] pos = new int[2];
		int dir = startDirection;
		for (int u = 0; u < segmentCount; u++) {
			// Addition binds before &, so this is (dir + turn) & 7: turning -1 from heading 0
			// gives 7.
			dir = dir + tileData[u] & 7;
			pathDir[u] = dir;
			advance(dir, pos, scale);
			pathX[u + 1] = pos[0];
			pathY[u + 1] = pos[1];
		}
	}

	/* Draws the loop at tileScale; the first of several calls traces it anew. */
	public static void drawMap(int x, int y, int color, boolean first) {
		if (first) {
			tracePath(tileScale);
		}
		Graphics g = GMIDlet.graphics;
		g.setColor(color);
		for (int u = 0; u < segmentCount; u++) {
			g.drawLine(x + pathX[u], y + pathY[u], x + pathX[u + 1], y + pathY[u + 1]);
		}
	}

	/* Kind 0 is top speed, kind 1 acceleration time in tenths; each owned part adds 4 to speed. */
	public static int getStat(int kind, int car, boolean withParts) {
		// Stats are signed bytes, so values over 127 read as negative.
		int stat = kind == 0 ? CarData.extraStatsA[car] : CarData.extraStatsB[car];
		for (int i = 0; withParts && kind == 0 && i < 6; i++) {
			if (activeParts[i]) {
				stat += 4;
			}
		}
		return stat;
	}

	public static void writeState(DataOutputStream out) throws IOException {
		// readState reads exactly this order: one byte, then six ints, 25 bytes in all.
		out.writeByte(RaceCanvas.level);
		for (int i = 0; i < 6; i++) {
			out.writeInt(points[i]);
		}
	}

	/* A career with no stored state keeps its level. */
	public static void readState(DataInputStream in) throws IOException {
		// No stream leaves level and points as they are.
		if (in == null) {
			return;
		}
		RaceCanvas.level = in.readByte();
		for (int i = 0; i < 6; i++) {
			points[i] = in.readInt();
		}
	}

	/* Loads the level's track and record and puts the racers on the grid; run state 4. */
	public void begin() {
		int level = RaceCanvas.level;
		int base;
		int step;
		int traffic;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/trx"));
			seekTrack(stream, level);
			RaceCanvas.loadTrack(RaceCanvas.trackTable[level], stream);
			stream.close();
			canvas.tick(30);
			stream = RaceCanvas.openLevelStream(level);
			stream.readShort();
			careerStage = stream.readByte();
			base = stream.readByte();
			step = stream.readByte();
			traffic = stream.readByte();
			stream.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		tracePath(UNIT);
		px = pathX;
		py = pathY;
		dirs = pathDir;
		// For example, 10 units give a lap of 2560.
		length = segmentCount << 8;
		// The percentages stack: hard mode on a wet track drives opponents at 105.
		int percent = RaceCanvas.hardMode ? 115 : RaceCanvas.mediumMode ? 105 : RaceCanvas.easyMode ? 95 : 100;
		if (RaceCanvas.trackWet) {
			percent -= 10;
		}
		playerCar = RaceCanvas.selectedCarIndex;
		for (int i = 0; i < 6; i++) {
			// Each opponent drives a car of its own; slots 0-2 start ahead of the player.
			Car racer = racers[i] = standings[i] = new Car(Car.cars[(playerCar + i) % Car.cars.length]);
			racer.loadSkin(0);
			racer.racerId = i;
			// The player gets slot 3, racers 1 to 3 get slots 0 to 2, and racers 4 and 5 keep
			// their own number. Slot 3 starts at -288; even slots go left and odd slots right.
			int slot = i == 0 ? 3 : i <= 3 ? i - 1 : i;
			racer.distance = -slot * 96;
			racer.lane = (slot & 1) == 0 ? -LANE : LANE;
			// Example: base 60, step 4 and 95 percent give racer 5 (60 + 20) * 95 / 100 = 76.
			racer.topSpeed = (base + i * step) * percent / 100;
			racer.accel = 2;
		}
		playerRacer = racers[0];
		sortStandings();
		// speedFactors counts tenths: a stat of 80 with factor 12 gives 96.
		playerRacer.topSpeed = getStat(0, playerCar, true) * CarData.speedFactors[playerCar] / 10;
		if (RaceCanvas.trackWet) {
			playerRacer.topSpeed = playerRacer.topSpeed * 9 / 10;
		}
		// Acceleration is top speed over the acceleration time, at least 1: 96 / 40 = 2.
		playerRacer.accel = Math.max(1, playerRacer.topSpeed / getStat(1, playerCar, true));
		// Traffic comes first, then the extra car, with the ghost car last.
		others = new Car[trafficCars.length + 2];
		for (int i = 0; i < trafficCars.length; i++) {
			Car car = others[i] = trafficCars[i];
			car.reset();
			car.loadSkin(i);
			car.active = i < traffic;
			// Traffic spreads evenly: three cars on a lap of 2560 sit at 640, 1280 and 1920, and
			// an inactive fourth still gets a place.
			car.distance = length * (i + 1) / (traffic + 1);
			// Lanes cycle left, middle, right, left.
			car.lane = (i % 3 - 1) * LANE;
			car.topSpeed = 40;
		}
		// The extra car joins the traffic once unlocked; the ghost car paces the grid.
		others[trafficCars.length] = extraCar;
		extraCar.reset();
		extraCar.active = RaceCanvas.extraMode;
		extraCar.distance = length / 2 + 128;
		extraCar.topSpeed = 60;
		others[trafficCars.length + 1] = ghostCar;
		ghostCar.reset();
		ghostCar.loadSkin(-1);
		ghostCar.active = true;
		ghostCar.distance = 192;
		boosts = 3;
		canvas.tick(30);
		canvas.setScreen(null);
	}

	/* One frame: 50 ms of race, a repaint and the frame's sleep. True ends the session. */
	public boolean update() {
		// While paused nothing moves and no time passes, and this frame neither repaints nor
		// sleeps.
		if (paused) {
			return true;
		}
		if (finished) {
			// finish only sets the flag; the hand-over happens here on the following frame.
			handOver();
			return false;
		}
		// Frames 1 to 59 are the countdown; racing starts on frame 60.
		running = ++frame < START_FRAMES;
		baseY = !running;
		if (baseY) {
			time += FRAME_MS;
			if (boostTimer > 0) {
				boostTimer--;
			}
			for (int i = 0; i < racers.length; i++) {
				drive(racers[i]);
			}
			for (int i = 0; i < others.length; i++) {
				Car car = others[i];
				if (car.speed < car.topSpeed) {
					car.speed += 2;
				}
				// Speed counts quarter distance steps: at 64 a car covers one unit every 16
				// frames.
				car.distance += car.speed >> 2;
			}
			// The pace car leaves the track once the field is under way.
			if (frame == START_FRAMES) {
				// The pace car is released at frame 60 with a top speed of 160 and goes inactive
				// after frame 100.
				ghostCar.topSpeed = 160;
			} else if (frame > START_FRAMES + 40) {
				ghostCar.active = false;
			}
			sortStandings();
			// Laps count from distance 0, so grid slots behind the line drive that little extra.
			if (playerRacer.distance >= results[1] * length) {
				finish(false);
			}
		}
		// Example: 125340 ms gives 2:05 with centis 34.
		minutes = time / 60000;
		seconds = time / 1000 % 60;
		centis = time / 10 % 100;
		canvas.repaintNow();
		try {
			Thread.sleep(FRAME_MS);
		} catch (InterruptedException e) {
		}
		return false;
	}

	private void drive(Car car) {
		boolean player = car == playerRacer;
		// A boost adds 30 to top speed and triples acceleration for 40 frames, which is two
		// seconds.
		int top = car.topSpeed + (player && boostTimer > 0 ? 30 : 0);
		if (player && braking) {
			// Braking sheds three times the acceleration each frame, never going below 0.
			car.speed = Math.max(0, car.speed - 3 * car.accel);
		} else if (car.speed < top) {
			car.speed = Math.min(top, car.speed + car.accel * (player && boostTimer > 0 ? 3 : 1));
		} else {
			// Above top speed, as when a boost ends, speed drops to top at once.
			car.speed = top;
		}
		int grip = RaceCanvas.trackWet ? 1 : 2;
		// The unit before the move decides the wet push.
		int unit = unitAt(car.distance);
		if (player) {
			car.lane += steer * grip;
		} else if (blocked(car, car.lane)) {
			// Opponents steer for the nearest free lane.
			int best = car.lane;
			for (int k = -LANE; k <= LANE; k += LANE) {
				if (!blocked(car, k) && (best == car.lane || Math.abs(k - car.lane) < Math.abs(best - car.lane))) {
					best = k;
				}
			}
			// The car moves toward the chosen lane by grip each frame. With no lane free, best
			// stays put and so does the car.
			car.lane += best > car.lane ? grip : best < car.lane ? -grip : 0;
		}
		// On a wet track a turn pushes the car outwards.
		if (RaceCanvas.trackWet && tileData[unit] != 0) {
			// Example: a turn of 1 at speed 100 shifts the lane by -2 each frame.
			car.lane -= tileData[unit] * car.speed / 50;
		}
		// Lanes stay within 16 of the centre, 4 short of the road's edge.
		car.lane = Math.max(-ROAD + 4, Math.min(ROAD - 4, car.lane));
		car.distance += car.speed >> 2;

		// An obstacle in the middle of a unit cuts the speed to a third, once.
		int at = wrap(car.distance);
		unit = at >> 8;
		// The middle of a unit is fractions 97 to 159 of 256. hitUnit stops one unit slowing a car
		// twice in a row.
		if (car.hitUnit != unit && Math.abs((at & 255) - 128) < 32 && obstacle(unit, car.lane)) {
			car.hitUnit = unit;
			car.speed /= 3;
		}
		// Running into a slower car ahead halves the speed behind it.
		for (int i = 0; i < others.length; i++) {
			Car other = others[i];
			// Only traffic, extra and ghost cars are checked, so racers drive through one another.
			// The gap wraps, so cars behind give a gap near the lap length.
			int gap = wrap(other.distance - car.distance);
			if (other.active && gap < 48 && Math.abs(other.lane - car.lane) < 8 && car.speed > other.speed) {
				car.speed = other.speed / 2;
				// Puts the car back to 48 steps behind the one it hit.
				car.distance += gap - 48;
			}
		}
	}

	private static boolean obstacle(int unit, int lane) {
		for (int k = 0; k < 3; k++) {
			// Bit 0 is the left lane (-12), bit 1 the middle and bit 2 the right; a lane within 8
			// of it counts as a hit.
			if ((maskData[unit] & 1 << k) != 0 && Math.abs((k - 1) * LANE - lane) < 8) {
				return true;
			}
		}
		return false;
	}

	/* An obstacle in the next two units or an active car just ahead in that lane. */
	private boolean blocked(Car car, int lane) {
		int unit = unitAt(car.distance);
		if (obstacle(unit, lane) || obstacle((unit + 1) % segmentCount, lane)) {
			return true;
		}
		// 300 steps is just over one unit ahead.
		for (int i = 0; i < others.length; i++) {
			if (others[i].active && wrap(others[i].distance - car.distance) < 300
					&& Math.abs(others[i].lane - lane) < 8) {
				return true;
			}
		}
		return false;
	}

	private int wrap(int distance) {
		// The result stays in 0 to length - 1 even for negative distances: -288 on a lap of 2560
		// wraps to 2272.
		return (distance % length + length) % length;
	}

	private int unitAt(int distance) {
		return wrap(distance) >> 8;
	}

	private void sortStandings() {
		for (int i = 1; i < standings.length; i++) {
			Car car = standings[i];
			int j = i;
			// This is an insertion sort by distance, leader first; equal distances keep their
			// order.
			while (j > 0 && standings[j - 1].distance < car.distance) {
				standings[j] = standings[j - 1];
				j--;
			}
			standings[j] = car;
		}
	}

	private static int playerPlace() {
		int place = 0;
		// playerRacer must be in standings, or this runs off the end of the array.
		while (standings[place] != playerRacer) {
			place++;
		}
		return place;
	}

	/* Ends the race; with playerFirst (the cheat) the player takes first place. */
	public void finish(boolean playerFirst) {
		cheated |= playerFirst;
		finished = true;
	}

	/* Final standings, results and the win/lose screen, on the game thread. */
	private void handOver() {
		running = false;
		baseY = false;
		sortStandings();
		// racerId follows the racers array, not the standings.
		for (int i = 0; i < racers.length; i++) {
			racers[i].racerId = i;
		}
		int place = playerPlace();
		if (cheated) {
			// The cheat lifts the player to the front and shifts those ahead down one place.
			for (; place > 0; place--) {
				standings[place] = standings[place - 1];
			}
			standings[0] = playerRacer;
		}
		results[0] = place + 1;
		// Example: first place in 90 seconds scores 1000 + 3000 - 900 = 3100.
		results[2] = placeBonus[place] * 100 + Math.max(0, 3000 - time / 100);
		GMIDlet.stopMusic();
		RaceCanvas.runState = 3;
		canvas.setScreen(canvas.buildScreen(45, null));
		GMIDlet.playMusic(0);
	}

	public void render() {
		Graphics g = GMIDlet.graphics;
		g.setColor(RaceCanvas.trackWet ? 0x2e5a34 : 0x3f8f3f);
		g.fillRect(0, 0, viewW, viewH);
		locate(playerRacer, pos);
		int camX = pos[0] - viewW / 2;
		// The player sits centred across the screen and three fifths of the way down.
		int camY = pos[1] - viewH * 3 / 5;
		for (int u = 0; u < segmentCount; u++) {
			int x = px[u] - camX;
			int y = py[u] - camY;
			// Units starting more than two units off screen are skipped.
			if (x < -UNIT * 2 || y < -UNIT * 2 || x > viewW + UNIT * 2 || y > viewH + UNIT * 2) {
				continue;
			}
			// The road's half-width across the heading is 20 on a straight, and 14 on each axis on
			// a diagonal, since 20 * 181 >> 8 = 14.
			int nx = -stepY[dirs[u]] * ROAD * scale(dirs[u]) >> 8;
			int ny = stepX[dirs[u]] * ROAD * scale(dirs[u]) >> 8;
			int x2 = px[u + 1] - camX;
			int y2 = py[u + 1] - camY;
			g.setColor(RaceCanvas.trackWet ? 0x4a5660 : 0x606060);
			// A disc at the start of each unit fills the gaps where units turn.
			g.fillArc(x - ROAD, y - ROAD, 2 * ROAD, 2 * ROAD, 0, 360);
			g.fillTriangle(x + nx, y + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny);
			g.fillTriangle(x + nx, y + ny, x2 - nx, y2 - ny, x - nx, y - ny);
			if (u == 0) {
				g.setColor(0xffffff);
				g.drawLine(x + nx, y + ny, x - nx, y - ny);
			}
			for (int k = 0; k < 3; k++) {
				if ((maskData[u] & 1 << k) != 0) {
					// Obstacles sit mid-unit, moved sideways to their lane by 12 of the road's 20.
					int ox = (x + x2) / 2 + nx * (k - 1) * LANE / ROAD;
					int oy = (y + y2) / 2 + ny * (k - 1) * LANE / ROAD;
					g.setColor(0x8b5a2b);
					g.fillRect(ox - 4, oy - 4, 8, 8);
				}
			}
		}
		for (int i = 0; i < others.length; i++) {
			if (others[i].active) {
				drawCar(g, others[i], camX, camY);
			}
		}
		// Drawn backwards, so racer 0, the player, ends up on top.
		for (int i = racers.length - 1; i >= 0; i--) {
			drawCar(g, racers[i], camX, camY);
		}

		// HUD: place, lap, time and boosts
		int place = playerPlace() + 1;
		// The lap is clamped to 1..laps: on the grid -288 / 2560 is 0, which gives lap 1.
		int lap = Math.max(1, Math.min(results[1], playerRacer.distance / length + 1));
		g.setColor(0);
		g.fillRect(0, 0, viewW, 16);
		TextDraw.drawText(2, "POS " + place + "/6", 2, 2, 20);
		TextDraw.drawText(2, "LAP " + lap + "/" + results[1], viewW / 2, 2, 17);
		TextDraw.drawText(2, minutes + ":" + (seconds < 10 ? "0" : "") + seconds + "." + centis / 10, viewW - 2, 2, 24);
		TextDraw.drawText(2, "BOOST " + boosts, 2, viewH - 2, 36);
		if (running) {
			// Frames 1-19 show 3, frames 20-39 show 2 and frames 40-59 show 1; GO then stays for
			// 20 frames.
			TextDraw.drawText(1, Integer.toString(3 - frame * 3 / START_FRAMES), viewW / 2, viewH / 3, 17);
		} else if (frame < START_FRAMES + 20) {
			TextDraw.drawText(1, "GO", viewW / 2, viewH / 3, 17);
		}
	}

	private static int scale(int dir) {
		// 181 / 256 is about 1 / sqrt 2, so a sideways step on a diagonal keeps its length: lane
		// 12 becomes 8 on each axis.
		return (dir & 1) == 0 ? 256 : 181;
	}

	/* World position of a car: along its unit, then sideways by its lane. */
	private void locate(Car car, int[] pos) {
		int at = wrap(car.distance);
		int u = at >> 8;
		int f = at & 255;
		int s = scale(dirs[u]);
		// The lane offset lies along (-stepY, stepX), which is to the right of the heading on
		// screen.
		pos[0] = px[u] + ((px[u + 1] - px[u]) * f >> 8) - (stepY[dirs[u]] * car.lane * s >> 8);
		pos[1] = py[u] + ((py[u + 1] - py[u]) * f >> 8) + (stepX[dirs[u]] * car.lane * s >> 8);
	}

	/* A car from above: a rectangle 18 by 10 turned to its unit's heading. */
	private void drawCar(Graphics g, Car car, int camX, int camY) {
		locate(car, pos);
		int x = pos[0] - camX;
		int y = pos[1] - camY;
		int dir = dirs[unitAt(car.distance)];
		int s = scale(dir);
		// A half length of 9 and a half width of 5 make the 18 by 10 body.
		int fx = stepX[dir] * 9 * s >> 8;
		int fy = stepY[dir] * 9 * s >> 8;
		int sx = -stepY[dir] * 5 * s >> 8;
		int sy = stepX[dir] * 5 * s >> 8;
		g.setColor(car.color);
		g.fillTriangle(x + fx + sx, y + fy + sy, x + fx - sx, y + fy - sy, x - fx - sx, y - fy - sy);
		g.fillTriangle(x + fx + sx, y + fy + sy, x - fx - sx, y - fy - sy, x - fx + sx, y - fy + sy);
		g.setColor(car == playerRacer ? 0xffffff : 0x202020);
		// A cross stripe a third of the way forward marks the nose, white for the player.
		g.drawLine(x + fx / 3 + sx, y + fy / 3 + sy, x + fx / 3 - sx, y + fy / 3 - sy);
	}

	public void pause() {
		paused = true;
		// Held keys are cleared, so a release missed while paused cannot leave the car steering or
		// braking.
		steer = 0;
		braking = false;
	}

	public void resume() {
		paused = false;
	}

	/* Left/Right (4/6) steer while held, Down (8) brakes, Up (2) spends a speed boost. */
	public void keyPressed(int key) {
		// Negative codes are the device's arrow keys; 52, 54, 56 and 50 are the characters 4, 6, 8
		// and 2. A boost needs the race under way and the previous boost spent.
		if (key == -3 || key == 52) {
			steer = -1;
		} else if (key == -4 || key == 54) {
			steer = 1;
		} else if (key == -2 || key == 56) {
			braking = true;
		} else if ((key == -1 || key == 50) && baseY && boosts > 0 && boostTimer == 0) {
			boosts--;
			boostTimer = 40;
		}
	}

	public void keyReleased(int key) {
		// Releasing one side clears steering only if that side is steering, so right stays held
		// after left is let go.
		if ((key == -3 || key == 52) && steer < 0 || (key == -4 || key == 54) && steer > 0) {
			steer = 0;
		} else if (key == -2 || key == 56) {
			braking = false;
		}
	}

	public void dispose() {
		running = false;
		baseY = false;
		// Images are dropped here; loadSkin must run again before these cars can be drawn.
		for (int i = 0; i < racers.length; i++) {
			racers[i].unload();
		}
		for (int i = 0; i < others.length; i++) {
			others[i].unload();
		}
	}
}
