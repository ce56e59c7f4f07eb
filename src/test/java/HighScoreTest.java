/*
 * Checks the high-score table in two ways. Whole runs of the game in the emulator go from a game's
 * end, through typing a name, to the table shown after a restart. A Menu built directly with a
 * stub host shows ordering, ties and the pushing out of the last place through its fields and
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HighScoreTest {
    /** A game that ends with the score given, and the right soft key on "game over". */
    private static Phone gameOver(int score) throws Exception {
        Phone phone = Phone.toMenu(Phone.SOFT_RIGHT);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // Clears the targets, leaves one life and puts the first target on the player, then waits
        // for the state to leave PLAY; the tests then expect the name prompt.
        phone.clearTargets();
        phone.set("score", Integer.valueOf(score));
        phone.set("lives", Integer.valueOf(1));
        phone.targetToPlayer();
        phone.until(Phone.PLAY);
        phone.key(Phone.SOFT_RIGHT);
        return phone;
    }

    @Test
    public void opensFromTheMainMenuAndGoesBack() throws Exception {
        Phone.wipe();
        Phone phone = Phone.toMenu(Phone.SOFT_RIGHT);
        // Three DOWNs and FIRE open the table, which with wiped stores shows the empty-table text.
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertEquals("Menu", phone.current().getClass().getName());
        String table = phone.screen();
        assertTrue(table, table.contains("HIGH SCORES") && table.contains("no scores yet") && table.contains("back"));
        // a call pauses the MIDlet; when it resumes, the table is still there
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals("Menu", phone.current().getClass().getName());
        // The left soft key leaves the table for the game's main menu, with its index on 4.
        phone.key(Phone.SOFT_LEFT);
        assertEquals("Game", phone.current().getClass().getName());
        assertEquals(Phone.MENU, phone.state());
        assertEquals(4, phone.number("menuIndex"));
    }

    @Test
    public void keepsANewScoreWithTheNameTypedInItsPlace() throws Exception {
        Phone.wipe();
        Phone phone = gameOver(50);
        assertTrue(phone.screen().contains("enter your name"));
        // UP sets an A, RIGHT moves the caret past it, and two DOWNs add a Z and turn it into a Y.
        // screen lists place, score and name in drawing order.
        phone.key(Phone.UP);
        phone.key(Phone.RIGHT);
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(phone.screen().contains("1\n50\nAY\n"));

        phone = gameOver(120);
        // Two UPs spell B; the first FIRE saves the name and the second leaves the table.
        phone.keys(Phone.UP, 2);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals("Game", phone.current().getClass().getName());

        // A new run over the same record stores shows 120 above 50, and place 3 is numbered though
        // empty.
        phone = Phone.toMenu(Phone.SOFT_RIGHT);
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertTrue(phone.screen().contains("1\n120\nB\n2\n50\nAY\n3\n"));
    }

    @Test
    public void refusesAnEmptyName() throws Exception {
        Phone.wipe();
        Phone phone = gameOver(50);
        // Neither the right soft key nor fire accepts a name with no letters, and nothing is
        // written to the store.
        phone.key(Phone.SOFT_RIGHT);
        phone.key(Phone.FIRE);
        assertTrue(phone.screen().contains("enter your name"));
        assertEquals(0, RecordStore.openRecordStore("Footballz", true).getNumRecords());
    }

    @Test
    public void ordersTheBestScoresAndPushesOutTheLast() throws Exception {
        // boot sets up the emulator, which Font and RecordStore need here with no MIDlet started.
        Phone.boot();
        Phone.wipe();
        MenuHost host = new MenuHost() {
            public void paintBackground(Graphics g) {
            }

            public void paintBox(Graphics g, int x, int y, int width, int height) {
            }

            public void paintLeftTab(Graphics g, String label) {
            }

            public void paintRightTab(Graphics g, String label) {
            }

            public void paintRow(Graphics g, int x, int y, int width, int height, boolean even, boolean current) {
            }

            public String itemName(int index) {
                return "";
            }

            public void show() {
            }
        };
        // One category of three places in store T, with soft key codes matching Phone's.
        Menu table = new Menu("T", host, Font.getDefaultFont(), -6, -7, 1, 3, 0, 230, 200);
        assertFalse(table.qualifies(0));
        // The -1 ids are replaced by real ones as each entry is saved, which lets the pushed-out
        // entry's record be deleted later.
        table.addEntry(-1, 0, "A", 10, false, true);
        table.addEntry(-1, 0, "B", 30, false, true);
        // C ties with A but comes later, so it ranks below it: 30, 10, 10, with C selected at row
        // 2.
        table.addEntry(-1, 0, "C", 10, true, true);
        assertEquals(2, table.row);
        assertFalse(table.qualifies(10));
        assertTrue(table.qualifies(11));
        // D goes in at row 1 and pushes C out, deleting its record, so three records remain.
        table.addEntry(-1, 0, "D", 20, false, true);

        RecordStore store = RecordStore.openRecordStore("T", false);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
        // A second table over the same store reads the entries back in order, with their times.
        table = new Menu("T", host, Font.getDefaultFont(), -6, -7, 1, 3, 0, 230, 200);
        assertEquals(30, table.scores[0][0]);
        assertEquals(20, table.scores[0][1]);
        assertEquals(10, table.scores[0][2]);
        assertTrue(table.times[0][2] > 0);
    }
}
