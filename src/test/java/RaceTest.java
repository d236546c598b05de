/*
 * Checks the race itself through the Phone helper. Each test starts a fresh game, goes Garage then
 * Race and waits for the countdown, keeping the race and the session's player racer. One test
 * watches the race run on the game thread; the others freeze it, set racer fields to build an
 * exact case and call the race's update themselves, then read RaceSession statics and the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /**
     * Objects of the game's class loader, filled by startRace and reached only by reflection.
     */
    private Phone phone;
    private Object race;
    private Object player;

    /* Garage -> Race, then waits for the start countdown to end. */
    private void startRace() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        race = phone.race();
        player = phone.get("RaceSession", "playerRacer");
    }

    /* Takes the race loop off the game thread, so that the test steps the race itself. */
    private void freeze() throws Exception {
        // runState 3 takes the loop off the game thread; the sleep lets the loop see it first, so
        // the test's own update calls never run alongside the game's.
        phone.set("RaceCanvas", "runState", new Integer(3));
        Thread.sleep(300);
    }

    private void update() throws Exception {
        phone.call(race, "update", new Object[0]);
    }

    private int value(Object owner, String field) throws Exception {
        return phone.getInt(owner, field);
    }

    private void set(Object owner, String field, int value) throws Exception {
        phone.set(owner, field, new Integer(value));
    }

    private int length() throws Exception {
        return value(race, "length");
    }

    @Test
    public void careerRaceIsDrivenWithSteeringBoostAndPause() throws Exception {
        startRace();
        assertEquals(1, phone.getInt("RaceCanvas", "gameState"));
        assertEquals(5, phone.getInt("RaceCanvas", "runState"));
        assertFalse(Boolean.TRUE.equals(phone.get(race, "running")));
        int distance = value(player, "distance");
        Object[] standings = (Object[]) phone.get("RaceSession", "standings");
        // The first standings entry that is not the player, so an opponent's progress over 500 ms
        // is checked as well.
        int opponent = value(standings[0] == player ? standings[1] : standings[0], "distance");
        Thread.sleep(500);
        assertTrue(value(player, "distance") > distance);
        Object leader = standings[0] == player ? standings[1] : standings[0];
        assertTrue(value(leader, "distance") > opponent);

        int lane = value(player, "lane");
        phone.call(phone.canvas, "keyPressed", new Object[] {new Integer(-4)});
        Thread.sleep(300);
        phone.call(phone.canvas, "keyReleased", new Object[] {new Integer(-4)});
        assertTrue(value(player, "lane") > lane);

        // The race starts with three boosts: one press of -1 leaves 2.
        phone.key(-1);
        assertEquals(2, value(race, "boosts"));

        // -7 pauses on screen 9 with time frozen; after -5 resumes, 400 ms adds less than 1000 to
        // time, so the paused span is not counted.
        phone.key(-7);
        phone.waitForScreen(9);
        int time = value(race, "time");
        Thread.sleep(400);
        assertEquals(time, value(race, "time"));
        phone.key(-5);
        assertEquals(1, phone.getInt("RaceCanvas", "gameState"));
        Thread.sleep(400);
        assertTrue(value(race, "time") > time);
        assertTrue(value(race, "time") < time + 1000);
    }

    @Test
    public void lastLapEndsTheRaceWithFinalStandingsAndTheWinScreen() throws Exception {
        startRace();
        freeze();
        set(player, "distance", 3 * length() - 1);
        set(player, "speed", 60);
        // The player sits one unit short of three laps at speed 60, so two steps carry it over the
        // finish.
        update();
        update();
        assertEquals(45, phone.screenType());
        assertEquals(3, phone.getInt("RaceCanvas", "runState"));
        assertSame(race, phone.race());
        Object[] standings = (Object[]) phone.get("RaceSession", "standings");
        // The standings end sorted by distance, farthest first.
        for (int i = 1; i < standings.length; i++) {
            assertTrue(value(standings[i - 1], "distance") >= value(standings[i], "distance"));
        }
        int[] results = (int[]) phone.get("RaceSession", "results");
        // results[0] is the player's place counted from 1, hence the minus one.
        assertSame(standings[results[0] - 1], player);
        assertTrue(results[2] > 0);
        // time counts thousandths of a second: a time of 61234 gives 6123, which must equal 61
        // seconds and 23 hundredths.
        assertEquals(value(race, "time") / 10, value(race, "seconds") * 100 + value(race, "centis"));
        assertEquals(standings[0] == player, phone.get(phone.canvas, "won"));
    }

    @Test
    public void obstaclesAndTrafficSlowTheCarOnce() throws Exception {
        startRace();
        freeze();
        byte[] mask = (byte[]) phone.get("RaceSession", "maskData");
        int unit = 0;
        // Finds the first unit with a nonzero mask and its lowest set bit, the lane blocked there;
        // the loops assume the track has some obstacle.
        while (mask[unit] == 0) {
            unit++;
        }
        int bit = 0;
        while ((mask[unit] & 1 << bit) == 0) {
            bit++;
        }
        // Puts the player just before the obstacle, in its lane.
        set(player, "distance", unit * 256 + 90);
        set(player, "lane", (bit - 1) * 12);
        set(player, "speed", 60);
        set(player, "hitUnit", -1);
        // Lanes lie 12 apart, so bit 0 gives lane -12, bit 1 gives 0 and bit 2 gives 12, and
        // hitUnit -1 clears any earlier hit; this step slows the car to 21 or less, and the next
        // step from speed 60 does not, so one obstacle slows only once.
        update();
        assertTrue(value(player, "speed") <= 21);
        set(player, "speed", 60);
        update();
        assertTrue(value(player, "speed") > 21);

        Object car = ((Object[]) phone.get("RaceSession", "trafficCars"))[0];
        phone.set(car, "active", Boolean.TRUE);
        set(car, "speed", 40);
        set(car, "topSpeed", 40);
        set(car, "lane", 0);
        set(car, "distance", 40);
        set(player, "distance", 0);
        set(player, "lane", 0);
        set(player, "speed", 80);
        // A slower traffic car 40 ahead in the same lane stops the player at 80: its speed drops
        // to 21 or less and it ends at least 48 behind the car.
        update();
        assertTrue(value(player, "speed") <= 21);
        assertTrue(value(player, "distance") <= value(car, "distance") - 48);
    }

    @Test
    public void boostsAreSpentOneAtATimeAndRaiseTheTopSpeed() throws Exception {
        startRace();
        freeze();
        int top = value(player, "topSpeed");
        set(player, "speed", top);
        phone.call(race, "keyPressed", new Object[] {new Integer(50)});
        // The second press comes while boostTimer still runs, so only one boost is spent, 3 down
        // to 2.
        phone.call(race, "keyPressed", new Object[] {new Integer(50)});
        assertEquals(2, value(race, "boosts"));
        for (int i = 0; i < 10; i++) {
            update();
        }
        assertTrue(value(player, "speed") > top);
        set(race, "boostTimer", 0);
        // Clearing boostTimer before each press lets each one spend a boost; the third finds none
        // left and boosts stays at 0.
        phone.call(race, "keyPressed", new Object[] {new Integer(-1)});
        set(race, "boostTimer", 0);
        phone.call(race, "keyPressed", new Object[] {new Integer(-1)});
        set(race, "boostTimer", 0);
        phone.call(race, "keyPressed", new Object[] {new Integer(-1)});
        assertEquals(0, value(race, "boosts"));
    }

    @Test
    public void cheatEndsTheRaceWithThePlayerFirst() throws Exception {
        startRace();
        // The cheat keys go straight to the canvas with no pause between them; afterwards the
        // player leads and is the only racer with racerId 0.
        int[] keys = {-3, -1, -1, -2, -2, -3, -4, -3, -4, 42};
        for (int i = 0; i < keys.length; i++) {
            phone.call(phone.canvas, "keyPressed", new Object[] {new Integer(keys[i])});
        }
        phone.waitForScreen(45);
        Object[] standings = (Object[]) phone.get("RaceSession", "standings");
        assertSame(player, standings[0]);
        for (int i = 0; i < standings.length; i++) {
            assertEquals(i == 0, value(standings[i], "racerId") == 0);
        }
        assertEquals(Boolean.TRUE, phone.get(phone.canvas, "won"));
        assertNotNull(phone.get(phone.canvas, "winItem"));
    }

    @Test
    public void difficultyAndWetTrackSetTheSpeeds() throws Exception {
        startRace();
        freeze();
        Object[] racers = (Object[]) phone.get("RaceSession", "racers");
        int easy = value(racers[1], "topSpeed");
        int dry = value(player, "topSpeed");
        phone.set("RaceCanvas", "hardMode", Boolean.TRUE);
        phone.set("RaceCanvas", "trackWet", Boolean.TRUE);
        // begin rebuilds the racers with hard mode and a wet track, so both are read again: the
        // first opponent is faster than before, the player slower, and the second opponent faster
        // than the first.
        phone.call(race, "begin", new Object[0]);
        racers = (Object[]) phone.get("RaceSession", "racers");
        player = phone.get("RaceSession", "playerRacer");
        assertTrue(value(racers[1], "topSpeed") > easy);
        assertTrue(value(player, "topSpeed") < dry);
        assertTrue(value(racers[2], "topSpeed") > value(racers[1], "topSpeed"));
    }
}
