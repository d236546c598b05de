/*
 * Drives the game's menus end to end through the Phone helper, which runs the MIDlet in an
 * emulator and reaches its fields and methods by reflection. Most tests start at a fresh main menu
 * with saved stores deleted, press key codes into the canvas, then check static game state, the
 * current screen's fields or the saved record store; waitFor polls for states the game thread
 * reaches on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    @Test
    public void loadingThenSplashThenMainMenu() throws Exception {
        // Clears stores that an earlier test saved, since start on its own keeps them.
        Phone.deleteStores();
        Phone phone = Phone.start("jad/race.jad");
        // The three waits must come in this order: gameState is -3 while loading and 0 at the
        // splash, and each state must last long enough for a 50 ms poll to see it.
        phone.waitFor("loading", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("RaceCanvas", "gameState") == -3;
            }
        });
        phone.waitFor("splash", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("RaceCanvas", "gameState") == 0;
            }
        });
        phone.waitFor("menu", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.screen() == p.get(p.canvas, "mainMenu");
            }
        });
        // Once the menu shows, gameState has moved on to 2 and loadProgress has stopped at 98.
        assertEquals(2, phone.getInt("RaceCanvas", "gameState"));
        assertEquals(98, phone.getInt("RaceCanvas", "loadProgress"));
        Vector items = (Vector) phone.get(phone.screen(), "items");
        assertEquals("Garage", phone.call(items.elementAt(0), "getText", new Object[0]));
    }

    @Test
    public void highlightMovesWrapsAndSelects() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        Object menu = phone.screen();
        assertEquals(0, phone.getInt(menu, "selectedIndex"));
        // From index 0, key -1 wraps to index 4 and -2 wraps back to 0, so the menu has five
        // items; 56 and 50 step down and up the same way, and 53 selects the highlighted item.
        phone.key(-1);
        assertEquals(4, phone.getInt(menu, "selectedIndex"));
        phone.key(-2);
        assertEquals(0, phone.getInt(menu, "selectedIndex"));
        phone.key(56);
        assertEquals(1, phone.getInt(menu, "selectedIndex"));
        phone.key(50);
        assertEquals(0, phone.getInt(menu, "selectedIndex"));
        phone.key(53);
        assertEquals(0, phone.screenType());
    }

    @Test
    public void aboutAndHelpShowTextsAndBackReturns() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        // choose presses -2 up to 20 times until the wanted item is highlighted, then presses -5
        // to select it.
        phone.choose("aboutItem");
        assertEquals(5, phone.screenType());
        Vector items = (Vector) phone.get(phone.screen(), "items");
        assertEquals("Version: 1.0.0", phone.get(items.elementAt(2), "data"));
        // Back (-7) returns to the very same main menu object, not a newly built one.
        phone.key(-7);
        assertSame(phone.get(phone.canvas, "mainMenu"), phone.screen());

        phone.choose("settingsMenuItem");
        assertEquals(3, phone.screenType());
        // Help is reached from inside settings, and back from it returns to settings (type 3), not
        // to the main menu.
        phone.choose("gameHelpItem");
        assertEquals(36, phone.screenType());
        items = (Vector) phone.get(phone.screen(), "items");
        assertTrue(items.size() > 3);
        phone.key(-7);
        assertEquals(3, phone.screenType());
    }

    @Test
    public void soundToggleStopsAndStartsMusicAndBackSaves() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        assertNotNull(phone.get("GMIDlet", "musicPlayer"));
        phone.choose("settingsMenuItem");
        phone.choose("soundToggleItem");
        // Toggling sound off clears the low two bits of soundFlags and drops the music player; -5
        // on the still highlighted toggle sets them to 1 and makes a new player.
        assertEquals(0, ((Number) phone.get("GMIDlet", "soundFlags")).intValue() & 3);
        assertNull(phone.get("GMIDlet", "musicPlayer"));
        phone.key(-5);
        assertEquals(1, ((Number) phone.get("GMIDlet", "soundFlags")).intValue() & 3);
        assertNotNull(phone.get("GMIDlet", "musicPlayer"));
        // A third toggle turns sound off again, so once back leaves settings, record 1 of Cars2_op
        // must hold the flags with the low two bits clear.
        phone.key(-5);
        phone.key(-7);
        RecordStore store = RecordStore.openRecordStore("Cars2_op", false);
        assertEquals(0, store.getRecord(1)[0] & 3);
        store.closeRecordStore();
    }

    @Test
    public void exitAsksFirstThenOkEnds() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose("exitItem");
        assertEquals(14, phone.screenType());
        assertFalse(phone.ended());
        // Exit waits on question screen 14 with the game still running; only -6 there makes
        // runState -1, which ended reads.
        phone.key(-6);
        assertTrue(phone.ended());
    }

    @Test
    public void backSpaceWhileLoadingEnds() throws Exception {
        final Phone phone = Phone.start("jad/race.jad");
        phone.waitFor("loading", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("RaceCanvas", "gameState") == -3;
            }
        });
        // Key -8 while loading ends the game at once, with no question screen.
        phone.key(-8);
        assertTrue(phone.ended());
    }

    @Test
    public void optionsSetTrackAndShowDifficulty() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        phone.choose("optionsItem");
        assertEquals(23, phone.screenType());
        phone.choose("trackItem");
        assertEquals(25, phone.screenType());
        phone.choose("wetTrackItem");
        assertEquals(Boolean.TRUE, phone.get("RaceCanvas", "trackWet"));
        phone.key(-7);
        phone.choose("difficultyItem");
        assertEquals(24, phone.screenType());
        Vector items = (Vector) phone.get(phone.screen(), "items");
        // On a fresh start the difficulty list holds easyItem but not mediumItem, and its third
        // item shows MEDIUM.
        assertTrue(items.contains(phone.get(phone.canvas, "easyItem")));
        assertFalse(items.contains(phone.get(phone.canvas, "mediumItem")));
        assertEquals("MEDIUM", phone.get(items.elementAt(2), "data"));
        phone.key(-7);
        phone.key(-7);
        phone.choose("garageItem");
        Object race = phone.get(phone.canvas, "raceItem");
        // After two backs to the main menu, the garage labels its race item "Race (Wet)" once the
        // wet track has been chosen.
        assertEquals("Race (Wet)", phone.call(race, "getText", new Object[0]));
    }
}
