/*
 * Drives the game through the Phone harness: each test presses keys, sets or reads named fields,
 * and checks the state and the text on screen. The tests cover finishing a level, losing lives and
 * then the game, pick-ups and the shield, touch scoring, extra lives, and edges or blocks stopping
 * the player. Movement checks hold a key for a set time with Thread.sleep, and until(...) waits
 * for the play state to end or for a field to reach a value. Only the first test wipes stored
 * data; the others start from Phone.play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playsALevelThroughToTheNext() throws Exception {
        // Starts with no stored data, so toMenu answers the sound question with SOFT_LEFT.
        Phone.wipe();
        // sound on: the music and the hit sound find no sound device here, and the game carries on
        Phone phone = Phone.toMenu(Phone.SOFT_LEFT);
        phone.key(Phone.FIRE);
        assertEquals(Phone.LEVEL_READY, phone.state());
        assertTrue(phone.screen().contains("get ready"));
        phone.key(Phone.FIRE);
        assertEquals(Phone.PLAY, phone.state());

        // a diagonal key moves the player while it is held
        phone.clearTargets();
        // Clearing the targets and placing the player at (120, 160) lets the move be measured on
        // its own.
        phone.set("heroX", Integer.valueOf(120));
        phone.set("heroY", Integer.valueOf(160));
        phone.press(Phone.DOWN_LEFT);
        Thread.sleep(150);
        // After 150 ms held, x must be below 120 and y above 160; x must then stay put for another
        // 150 ms, so movement stops on release.
        phone.release(Phone.DOWN_LEFT);
        int x = phone.number("heroX");
        assertTrue(x < 120 && phone.number("heroY") > 160);
        Thread.sleep(150);
        assertEquals(x, phone.number("heroX"));

        // touch returns the points scored. It also uses one of the level's five hits (5 to 4) and
        // moves the ball, and targetX[99] must then differ from -1979.
        int ballX = phone.number("ballX");
        assertTrue(phone.touch() > 0);
        assertEquals(4, phone.number("hitsLeft"));
        assertTrue(phone.number("ballX") != ballX);
        assertTrue(((int[]) phone.get("targetX"))[99] != -1979);

        // With one hit left, bringing the ball to the player ends the level, and until waits while
        // the state is still PLAY.
        phone.set("hitsLeft", Integer.valueOf(1));
        phone.ballToPlayer();
        phone.until(Phone.PLAY);
        assertEquals(Phone.LEVEL_START, phone.state());
        assertTrue(phone.screen().contains("level complete"));
        // SOFT_RIGHT leaves the complete screen for level 1, with hitsLeft back at 5 and block 0
        // placed.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.LEVEL_READY, phone.state());
        assertEquals(1, phone.number("level"));
        assertEquals(5, phone.number("hitsLeft"));
        assertTrue(((int[]) phone.get("blockX"))[0] != -1979);
        phone.key(Phone.FIRE);
        assertEquals(Phone.PLAY, phone.state());
    }

    @Test
    public void losesALifeThenTheGame() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        phone.clearTargets();
        // Two hits left keeps the level from ending while the target reaches the player.
        phone.set("hitsLeft", Integer.valueOf(2));
        phone.screen();
        phone.targetToPlayer();
        phone.until(Phone.PLAY);
        assertEquals(Phone.LEVEL_LOST, phone.state());
        assertEquals(2, phone.number("lives"));
        // the top bar, painted once, is painted again to show the life gone
        assertEquals(Boolean.TRUE, phone.get("redrawTop"));
        assertTrue(phone.screen().contains("life lost"));
        phone.key(Phone.FIRE);
        assertEquals(Phone.PLAY, phone.state());
        assertEquals(5, phone.number("hitsLeft"));

        // A one-byte record in store "C" makes a saved game exist, and losing the last life must
        // delete that store.
        RecordStore save = RecordStore.openRecordStore("C", true);
        save.addRecord(new byte[1], 0, 1);
        save.closeRecordStore();
        phone.set("lives", Integer.valueOf(1));
        phone.clearTargets();
        phone.targetToPlayer();
        phone.until(Phone.PLAY);
        assertEquals(Phone.LOSE, phone.state());
        assertTrue(phone.screen().contains("game over"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("C"));

        // no score, no place in the table: straight back to the main menu
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, phone.state());
        // The current displayable is the class named Game once the menu is back.
        assertEquals("Game", phone.current().getClass().getName());
    }

    @Test
    public void aPickUpAppearsEveryFewTouchesAndItsShieldTakesTargets() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        phone.set("hitsLeft", Integer.valueOf(10));
        // pickupX holds -1979 before each of the first five touches and changes after the fifth.
        for (int i = 0; i < 5; ++i) {
            assertEquals(-1979, phone.number("pickupX"));
            phone.touch();
        }
        assertTrue(phone.number("pickupX") != -1979);

        phone.clearTargets();
        // Pick-up type 1 gives powerType 1 and 30 points once the player stands on it.
        phone.set("pickupType", Integer.valueOf(1));
        int score = phone.number("score");
        phone.set("heroX", phone.get("pickupX"));
        phone.set("heroY", phone.get("pickupY"));
        phone.until("pickupX", Integer.valueOf(-1979));
        assertEquals(score + 30, phone.number("score"));
        assertEquals(1, phone.number("powerType"));
        assertTrue(phone.screen().contains("shield"));
        // a touch that places the next pick-up changes neither the power shown nor the targets' look
        phone.key(Phone.SOFT_LEFT);
        phone.set("pickupType", Integer.valueOf(3));
        // Target 1 is put 120 to the side of the player, wrapped by % 240, while pick-up type 3
        // and powerTimer 200 are set.
        phone.set("powerTimer", Integer.valueOf(200));
        ((int[]) phone.get("targetX"))[1] = (phone.number("heroX") + 120) % 240;
        ((int[]) phone.get("targetY"))[1] = phone.number("heroY");
        Thread.sleep(100);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("shield") && !screen.contains("speed"));
        // The target sprite is found by its index in sprites, and its frame must stay 1.
        int target = Arrays.asList((Object[]) phone.get("sprites")).indexOf(phone.get("target"));
        assertEquals(1, ((int[]) phone.get("spriteFrame"))[target]);
        phone.clearTargets();
        phone.key(Phone.FIRE);

        // Under the shield a target reaching the player costs no life: score goes from score+30 to
        // score+70, lives stay 3 and targetX[0] becomes -1979.
        phone.targetToPlayer();
        phone.until("score", Integer.valueOf(score + 70));
        assertEquals(Phone.PLAY, phone.state());
        assertEquals(3, phone.number("lives"));
        assertEquals(-1979, ((int[]) phone.get("targetX"))[0]);
    }

    @Test
    public void aQuickTouchScoresMore() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        // With frameTime at 7000 the first touch scores 5 and the next, straight after, scores 40.
        phone.set("frameTime", Long.valueOf(7000));
        assertEquals(5, phone.touch());
        assertEquals(40, phone.touch());
    }

    @Test
    public void anExtraLifeComesEveryThirdLevelUpToThree() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        // Each case is {level, lives before, lives after}: level 0 keeps 2, level 1 goes from 2 to
        // 3, and level 4 stays at 3.
        int[][] cases = {{0, 2, 2}, {1, 2, 3}, {4, 3, 3}};
        for (int i = 0; i < cases.length; ++i) {
            phone.set("level", Integer.valueOf(cases[i][0]));
            phone.set("lives", Integer.valueOf(cases[i][1]));
            phone.set("hitsLeft", Integer.valueOf(1));
            phone.ballToPlayer();
            phone.until(Phone.PLAY);
            assertEquals(cases[i][2], phone.number("lives"));
            assertEquals(cases[i][1] < cases[i][2], phone.screen().contains("extra life"));
            // One FIRE leaves the result screen and the next starts play for the next case.
            phone.key(Phone.FIRE);
            phone.key(Phone.FIRE);
        }
    }

    @Test
    public void blocksAndTheEdgesStopThePlayer() throws Exception {
        Phone phone = Phone.play(Phone.SOFT_RIGHT);
        phone.clearTargets();
        int y = phone.number("heroY");
        // Starting at x 230, holding RIGHT for 150 ms stops at 239.
        phone.set("heroX", Integer.valueOf(230));
        phone.press(Phone.RIGHT);
        Thread.sleep(150);
        phone.release(Phone.RIGHT);
        assertEquals(239, phone.number("heroX"));

        ((int[]) phone.get("blockX"))[0] = 200;
        ((int[]) phone.get("blockY"))[0] = y - 5;
        phone.press(Phone.LEFT);
        Thread.sleep(400);
        phone.release(Phone.LEFT);
        assertEquals(218, phone.number("heroX"));
    }
}
