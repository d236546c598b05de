/*
 * Checks the time-limited demo build, the music players and the win screen's sharing link through
 * the Phone helper. The demo object on the canvas holds the remaining minutes and seconds, a
 * running flag that is true once the time has run out, and a text wrapper. Tests that need a full
 * demo delete the record stores first, because the remaining time is kept across starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class DemoTest {
    private Phone phone;

    private void startDemo() throws Exception {
        // Starts a new phone from the demo descriptor and waits for screen 46 before any key is
        // sent.
        phone = Phone.start("jad/race-demo.jad");
        phone.waitForScreen(46);
    }

    private Object demo() throws Exception {
        return phone.get(phone.canvas, "demo");
    }

    private int timeLeft() throws Exception {
        // Whole seconds left: 1 minute and 0 seconds gives 60, which a fresh demo shows.
        return phone.getInt(demo(), "minutes") * 60 + phone.getInt(demo(), "seconds");
    }

    @Test
    public void welcomeContinuesToTheMenusAndItsOtherKeyAsksToExit() throws Exception {
        Phone.deleteStores();
        startDemo();
        phone.key(-7);
        assertEquals(47, phone.screenType());
        phone.key(-7);
        assertEquals(46, phone.screenType());
        phone.key(-6);
        assertSame(phone.get(phone.canvas, "mainMenu"), phone.screen());

        startDemo();
        // From screen 47 the left key confirms the exit, and the MIDlet ends.
        phone.key(-7);
        phone.key(-6);
        assertTrue(phone.ended());
    }

    @Test
    public void demoTimeCountsDownOnlyWhileRacingAndIsKept() throws Exception {
        Phone.deleteStores();
        startDemo();
        phone.key(-6);
        Thread.sleep(2500);
        // Time spent in the menus is not counted, so the full 60 seconds remain.
        assertEquals(60, timeLeft());
        phone.raceFromGarage();
        Thread.sleep(2500);
        int raced = timeLeft();
        assertTrue(raced < 60);
        // The right soft key pauses the race on screen 9, and the count must stand still while
        // paused.
        phone.key(-7);
        phone.waitForScreen(9);
        int paused = timeLeft();
        Thread.sleep(2500);
        assertEquals(paused, timeLeft());

        phone.call(phone.midlet, "destroyApp", new Object[] {Boolean.TRUE});
        startDemo();
        // After destroyApp and a fresh start, the remaining time matches the paused value, so it
        // is kept in storage.
        assertEquals(paused, timeLeft());
    }

    @Test
    public void anExpiredDemoBlocksTheGameOffersBuyAndExitAndStaysBlocked() throws Exception {
        Phone.deleteStores();
        startDemo();
        phone.key(-6);
        phone.raceFromGarage();
        // With one second left, the time runs out during the race and the race is stopped.
        phone.set(demo(), "minutes", new Integer(0));
        phone.set(demo(), "seconds", new Integer(1));
        phone.waitFor("the race to stop", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.race() == null;
            }
        });
        assertEquals(Boolean.TRUE, phone.get(demo(), "running"));
        phone.key(-6);
        phone.key(53);
        // The left key and then key 53 on the expired screen open two links, the first of them the
        // buy page.
        assertEquals(2, phone.links.size());
        assertEquals("http://localhost/buy", phone.links.elementAt(0));
        phone.key(-2);
        assertNull(phone.race());

        startDemo();
        // The block holds across a restart: key -5 leaves the screen as it is and opens one more
        // link, and the right key ends the MIDlet.
        assertEquals(Boolean.TRUE, phone.get(demo(), "running"));
        Object screen = phone.screen();
        phone.key(-5);
        assertSame(screen, phone.screen());
        assertEquals(1, phone.links.size());
        phone.key(-7);
        assertTrue(phone.ended());

        // A word too long for its line, followed only by spaces, still wraps.
        String[] lines = (String[]) phone.call(demo(), "wrapText", new Object[] {"Unbreakable  ", new Integer(20)});
        // Trailing spaces must not push the word onto a later line or come back with it.
        assertEquals("Unbreakable", lines[0]);
    }

    @Test
    public void menuAndRaceMusicFollowTheSoundSetting() throws Exception {
        phone = Phone.startAtMainMenu();
        assertEquals(0, phone.getInt("GMIDlet", "currentTrack"));
        Player menuMusic = (Player) phone.get("GMIDlet", "musicPlayer");
        // 400 is the Player state STARTED, so the menu music plays from the first screen.
        assertEquals(400, menuMusic.getState());
        // A player asked for another track releases the one it replaces.
        phone.call("GMIDlet", "playMusic", new Object[] {new Integer(1)});
        assertEquals(Player.CLOSED, menuMusic.getState());
        Player raceMusic = (Player) phone.get("GMIDlet", "musicPlayer");
        phone.call("GMIDlet", "prepareMusic", new Object[] {new Integer(0)});
        // Preparing track 0 while track 1 is set also closes the race player.
        assertEquals(Player.CLOSED, raceMusic.getState());
        phone.raceFromGarage();
        assertEquals(1, phone.getInt("GMIDlet", "currentTrack"));

        phone.key(-7);
        phone.waitForScreen(9);
        phone.choose("settingsMenuItem");
        phone.choose("soundToggleItem");
        // Turning the sound off in the pause settings drops the music player entirely.
        assertNull(phone.get("GMIDlet", "musicPlayer"));
        phone.key(-5);
        Player intro = (Player) phone.get("GMIDlet", "introPlayer");
        assertEquals(400, intro.getState());
        phone.key(-5);
        assertEquals(Player.CLOSED, intro.getState());
        phone.key(-5);
        phone.key(-7);
        phone.waitForScreen(9);
        phone.choose("quitItem");
        assertSame(phone.get(phone.canvas, "mainMenu"), phone.screen());
        // Quitting to the main menu switches back to track 0, and no music failure has been
        // recorded.
        assertEquals(0, phone.getInt("GMIDlet", "currentTrack"));
        assertFalse(Boolean.TRUE.equals(phone.get("GMIDlet", "musicFailed")));
    }

    @Test
    public void theWinScreensLeftKeySharesOnce() throws Exception {
        phone = Phone.startAtMainMenu();
        phone.raceFromGarage();
        phone.winRace();
        phone.key(-6);
        phone.waitForScreen(35);
        // The first left key on the win screen opens the share link.
        assertEquals(1, phone.links.size());
        assertTrue(((String) phone.links.elementAt(0)).indexOf("dialog/feed") > 0);
        phone.key(-6);
        phone.waitForScreen(40);
        // The second press only moves on to screen 40, with no second link, and the game has been
        // saved by then.
        assertEquals(1, phone.links.size());
        assertNotNull(phone.get(phone.canvas, "savedGameData"));
    }
}
