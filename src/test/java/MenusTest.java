/*
 * Drives the game's menus end to end through Phone, each test with wiped record stores. It covers
 * pausing, continuing and restarting a game, keeping or dropping option changes, and paging the
 * instructions. It also covers saving a game and continuing it in a new run, and leaving from the
 * main menu. Keys go through the emulator's display, and the game's fields are read and set by
 * reflection to check where each key leads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class MenusTest {
    @Test
    public void pausesAndRestarts() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        // The left soft key pauses a game in play; fire on the first item, continue, resumes it.
        phone.key(Phone.SOFT_LEFT);
        assertEquals(Phone.PAUSE, phone.state());
        String pause = phone.screen();
        assertTrue(pause, pause.contains("PAUSE") && pause.contains("continue\nrestart\noptions\nsave and quit"));
        phone.key(Phone.FIRE);
        assertEquals(Phone.PLAY, phone.state());

        // the game loses the screen, as to a call
        Displayable game = phone.current();
        // Taking the display away and giving it back leaves the game paused.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        Display.getDisplay(phone.midlet).setCurrent(game);
        assertEquals(Phone.PAUSE, phone.state());

        // Sets values a restart must reset: the second item, restart, starts over at LEVEL_READY
        // with score 0, three lives and level 0.
        phone.set("score", Integer.valueOf(99));
        phone.set("lives", Integer.valueOf(1));
        phone.set("level", Integer.valueOf(3));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(Phone.LEVEL_READY, phone.state());
        assertEquals(0, phone.number("score"));
        assertEquals(3, phone.number("lives"));
        assertEquals(0, phone.number("level"));
    }

    @Test
    public void keepsOptionsWithTheRightSoftKeyAndDropsThemWithTheLeft() throws Exception {
        Phone.wipe();
        Phone phone = Phone.toMenu(Phone.SOFT_RIGHT);
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        assertEquals(Phone.OPTIONS, phone.state());
        String options = phone.screen();
        // With fresh stores, the options show their defaults.
        assertTrue(options, options.contains("vibration\non\nmusic\noff\nmusic volume\n50%\nsound\noff\nsound volume\n25%"));
        // RIGHT turns vibration off; two DOWNs reach music volume, which RIGHT raises so the field
        // reads 55. The right soft key keeps the changes and returns to the menu.
        phone.key(Phone.RIGHT);
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.RIGHT);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(3, phone.number("menuIndex"));

        // A new run reads the kept options back.
        phone = Phone.toMenu(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, phone.get("vibrateOn"));
        assertEquals(Byte.valueOf((byte) 55), phone.get("musicVolume"));
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        // UP moves to the row that two LEFTs lower, taking sfxVolume from 25 to 15 while the
        // screen is open. The left soft key puts 25 back, and a new run still has 25.
        phone.key(Phone.UP);
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        assertEquals(Byte.valueOf((byte) 15), phone.get("sfxVolume"));
        phone.key(Phone.SOFT_LEFT);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(Byte.valueOf((byte) 25), phone.get("sfxVolume"));

        phone = Phone.toMenu(Phone.SOFT_RIGHT);
        assertEquals(Byte.valueOf((byte) 25), phone.get("sfxVolume"));
    }

    @Test
    public void pagesThroughTheInstructions() throws Exception {
        Phone.wipe();
        Phone phone = Phone.toMenu(Phone.SOFT_RIGHT);
        // The second item opens the instructions on page 1 of 2; DOWN turns the page, and FIRE
        // returns to the menu with its index on 2.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(Phone.INSTRUCTIONS, phone.state());
        String page = phone.screen();
        assertTrue(page, page.contains("INSTRUCTIONS") && page.contains("Touch the ball") && page.contains("1/2"));
        phone.key(Phone.DOWN);
        page = phone.screen();
        assertTrue(page, page.contains("2/2") && !page.contains("Touch the ball"));
        phone.key(Phone.FIRE);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(2, phone.number("menuIndex"));
    }

    /**
     * Lists each target as x,y, skipping those whose x holds the value clearTargets writes, so two
     * layouts compare as strings.
     */
    private static String targets(Phone phone) {
        StringBuffer targets = new StringBuffer();
        int[] x = (int[]) phone.get("targetX");
        for (int i = 0; i < x.length; ++i) {
            if (x[i] != -1979) {
                targets.append(x[i]).append(',').append(((int[]) phone.get("targetY"))[i]).append(' ');
            }
        }
        return targets.toString();
    }

    @Test
    public void savesAndContinuesTheGame() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        // The touch changes the score and the pickup is put at a known spot, so the saved game
        // differs from a new one.
        phone.touch();
        phone.set("pickupX", Integer.valueOf(50));
        phone.set("pickupY", Integer.valueOf(60));
        String[] fields = {"level", "score", "lives", "hitsLeft", "heroX", "heroY", "ballX", "ballY", "pickupX", "pickupY", "pickupType"};
        // Fields and targets are read after the right soft key, just before save and quit.
        phone.key(Phone.SOFT_RIGHT);
        Object[] saved = new Object[fields.length];
        for (int i = 0; i < fields.length; ++i) {
            saved[i] = phone.get(fields[i]);
        }
        String targets = targets(phone);
        // The fourth item saves and quits: back to the menu with index 0 and one record in store
        // C.
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertEquals(Phone.MENU, phone.state());
        assertEquals(0, phone.number("menuIndex"));
        assertEquals(1, RecordStore.openRecordStore("C", false).getNumRecords());

        // In a new run, UP then FIRE continues the saved game, and every field and target comes
        // back as saved.
        phone = Phone.toMenu(Phone.SOFT_RIGHT);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals(Phone.LEVEL_READY, phone.state());
        for (int i = 0; i < fields.length; ++i) {
            assertEquals(fields[i], saved[i], phone.get(fields[i]));
        }
        assertEquals(targets, targets(phone));
    }

    @Test
    public void exitsFromTheMainMenu() throws Exception {
        Phone.wipe();
        Phone phone = Phone.toMenu(Phone.SOFT_RIGHT);
        // After only the press, the emulator holds no context for the MIDlet, so it has been
        // destroyed.
        phone.key(Phone.UP);
        phone.press(Phone.FIRE);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
