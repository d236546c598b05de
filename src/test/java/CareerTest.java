/*
 * Drives the game through the Phone helper to check the career: a win moves on to the next track,
 * a win past the last track leads to a new career, a loss retries the same track, wins at certain
 * stages unlock difficulties, and the saved game and high scores survive a restart. Each test
 * starts its own Phone and reads or sets game fields by class and field name, so these strings
 * must follow any renaming in the game code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CareerTest {
    /**
     * Each test assigns this first; the helper methods below rely on it.
     */
    private Phone phone;

    /* Wins with the cheat's finish, then takes the right soft key to the result screen. */
    private void winToResultScreen() throws Exception {
        phone.winRace();
        phone.key(-7);
        phone.waitForScreen(35);
    }

    /**
     * This is the static level that RaceSession.begin loads the track and race settings for.
     */
    private int level() throws Exception {
        return phone.getInt("RaceCanvas", "level");
    }

    @Test
    public void winningLeadsThroughTheResultScreenToTheNextTrack() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        int first = level();
        winToResultScreen();
        // 1000 equals placeBonus[0] * 100, the place part of a first-place score.
        assertEquals(1000, phone.getInt(phone.canvas, "bonus"));
        assertNotNull(phone.get(phone.screen(), "leftCommand"));
        phone.key(-6);
        phone.waitForScreen(40);
        // The level rises once, when the result screen is left, and not again when the next race
        // starts.
        assertEquals(first + 1, level());
        phone.key(-6);
        phone.waitForRace();
        assertEquals(first + 1, level());
        byte[] segments = (byte[]) phone.get("RaceSession", "segments");
        assertEquals(8, segments[0]);
    }

    @Test
    public void losingOffersARetryOfTheSameTrack() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        int first = level();
        // runState 3 is the value handOver sets on finishing; the sleep gives the game's threads
        // time before the race is driven by hand below.
        phone.set("RaceCanvas", "runState", new Integer(3));
        Thread.sleep(300);
        Object race = phone.race();
        int length = phone.getInt(race, "length");
        Object[] racers = (Object[]) phone.get("RaceSession", "racers");
        for (int i = 0; i < racers.length; i++) {
            // The player stands one step short of 3 * length and every opponent a full lap ahead.
            // Once the player passes results[1] * length, finish(false) marks the race over, and
            // the next update runs handOver, which ranks the player last.
            phone.set(racers[i], "distance", new Integer(i == 0 ? 3 * length - 1 : 4 * length));
        }
        // A set speed means the crossing does not wait for the player to accelerate from zero.
        phone.set(racers[0], "speed", new Integer(40));
        phone.call(race, "update", new Object[0]);
        phone.call(race, "update", new Object[0]);
        assertEquals(45, phone.screenType());
        assertEquals(Boolean.FALSE, phone.get(phone.canvas, "won"));
        phone.key(-6);
        assertEquals(28, phone.screenType());
        Object back = phone.get(phone.screen(), "rightCommand");
        // A command's data is the panel it switches to, so the retry screen's back command must
        // lead to the main menu.
        assertSame(phone.get(phone.canvas, "mainMenu"), phone.get(back, "data"));
        phone.key(-6);
        phone.waitForRace();
        assertEquals(first, level());
        // A retry needs a new RaceSession, because a finished one keeps its finished flag and
        // would hand over again at once.
        assertTrue(phone.race() != race);
    }

    @Test
    public void pastTheLastTrackANewGameStartsANewCareer() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        // Level 11 makes this win the last one, so unlockedLevel reaches 12 and the result screens
        // offer a new career.
        phone.set("RaceCanvas", "level", new Integer(11));
        winToResultScreen();
        phone.key(-6);
        phone.waitForScreen(40);
        assertEquals(12, phone.getInt(phone.canvas, "unlockedLevel"));
        phone.key(-6);
        phone.waitForScreen(29);
        phone.key(-6);
        phone.waitForRace();
        assertNull(phone.get(phone.canvas, "savedGameData"));
        // A new career drops the saved game, clears the points of all six racers and starts again
        // below level 12.
        assertArrayEquals(new int[6], (int[]) phone.get("RaceSession", "points"));
        assertTrue(level() < 12);
    }

    @Test
    public void winsAtTheNamedStagesUnlockMediumAndHard() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        phone.winRace();
        // careerStage is normally read from the level stream in begin; setting it between the win
        // and the result screen makes that screen act on stage 4.
        phone.set("RaceSession", "careerStage", new Integer(4));
        phone.key(-7);
        phone.waitForScreen(35);
        assertEquals(Boolean.TRUE, phone.get("RaceCanvas", "unlockedHard"));
        assertEquals(Boolean.FALSE, phone.get("RaceCanvas", "unlockedMedium"));
        phone.set("RaceSession", "careerStage", new Integer(3));
        // Building screen 35 again reruns the unlock check for stage 3 without another race.
        phone.call(phone.canvas, "buildScreen", new Object[] {new Integer(35), null});
        assertEquals(Boolean.TRUE, phone.get("RaceCanvas", "unlockedMedium"));
        Object difficulty = phone.call(phone.canvas, "buildScreen",
                new Object[] {new Integer(24), phone.get(phone.canvas, "mainMenu")});
        Vector items = (Vector) phone.get(difficulty, "items");
        assertTrue(items.contains(phone.get(phone.canvas, "mediumItem")));
        assertTrue(items.contains(phone.get(phone.canvas, "hardItem")));
        phone.key(-7);
        assertEquals(0, phone.screenType());
    }

    @Test
    public void theSavedGameSurvivesARestartAndADamagedStoreStartsFresh() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        int next = level() + 1;
        winToResultScreen();
        // The score is placeBonus[place] * 100 plus 3000 less the time in tenths of a second; for
        // example, first place in 50 seconds gives 1000 + 3000 - 500 = 3500.
        int score = ((int[]) phone.get("RaceSession", "results"))[2];
        phone.key(-6);
        phone.waitForScreen(40);

        phone = Phone.restart();
        assertEquals(next, level());
        assertNotNull(phone.get(phone.canvas, "savedGameData"));
        int[] scores = (int[]) phone.get(phone.canvas, "highScores");
        // Against the default table of 8000, 5000, 3000, 2000 and 1000, a score of 3500 would take
        // index 2.
        assertTrue(scores[0] == score || scores[1] == score || scores[2] == score);
        phone.raceFromGarage();
        assertEquals(next, level());

        phone.stop();
        // Record 1 is overwritten with only three bytes while the phone is stopped, so the next
        // start meets a damaged store and must fall back to level 1, the default scores and no
        // saved game.
        RecordStore store = RecordStore.openRecordStore("Cars2_op", false);
        store.setRecord(1, new byte[] {1, 0, 7}, 0, 3);
        store.closeRecordStore();
        phone = Phone.restart();
        assertEquals(1, phone.getInt(phone.canvas, "unlockedLevel"));
        assertArrayEquals(new int[] {8000, 5000, 3000, 2000, 1000}, (int[]) phone.get(phone.canvas, "highScores"));
        assertNull(phone.get(phone.canvas, "savedGameData"));
    }

    @Test
    public void aHighScoreEntersInOrderAndALowOneDoesNot() throws Exception {
        phone = Phone.startAtMainMenu();
        // 4000 beats 3000, so it takes index 2, 3000 and 2000 move down and 1000 drops out; its
        // name starts empty.
        phone.call(phone.canvas, "addHighScore", new Object[] {new Integer(4000)});
        assertArrayEquals(new int[] {8000, 5000, 4000, 3000, 2000}, (int[]) phone.get(phone.canvas, "highScores"));
        assertEquals("", ((String[]) phone.get(phone.canvas, "highScoreNames"))[2]);
        // 1500 is below the new lowest score, 2000, so the table stays as it was.
        phone.call(phone.canvas, "addHighScore", new Object[] {new Integer(1500)});
        assertArrayEquals(new int[] {8000, 5000, 4000, 3000, 2000}, (int[]) phone.get(phone.canvas, "highScores"));
    }
}
