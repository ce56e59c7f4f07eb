/*
 * Checks the first run: with stored data wiped the game asks whether to enable sound, and the
 * answer is saved in record store "A". The main menu then lists its items, and it adds "continue"
 * only once record store "C" exists.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    /**
     * Reads record 1 of store "A" as a boolean, one skipped byte and another boolean, and returns
     * the two booleans.
     */
    private static boolean[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("A", false);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        boolean sound = input.readBoolean();
        input.readByte();
        return new boolean[] {sound, input.readBoolean()};
    }

    @Test
    public void answersTheSoundQuestionAndReachesTheMainMenu() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start();
        String question = phone.screen();
        assertTrue(question, question.contains("enable sound?") && question.contains("yes") && question.contains("no"));
        // Answering no with SOFT_RIGHT stores both flags false, while toMenu with SOFT_LEFT stores
        // both true.
        phone.key(Phone.SOFT_RIGHT);
        assertFalse(settings()[0] || settings()[1]);

        phone = Phone.toMenu(Phone.SOFT_LEFT);
        assertTrue(settings()[0] && settings()[1]);
        String menu = phone.screen();
        assertTrue(menu, menu.contains("new game\ninstructions\noptions\nhigh scores\nexit"));
        assertFalse(menu, menu.contains("continue"));

        // Any record in store "C" puts "continue" above "new game".
        RecordStore save = RecordStore.openRecordStore("C", true);
        save.addRecord(new byte[1], 0, 1);
        save.closeRecordStore();
        phone = Phone.toMenu(Phone.SOFT_LEFT);
        assertTrue(phone.screen().contains("continue\nnew game"));
    }
}
