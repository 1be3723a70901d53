/*
 * Picking Italian from the language list renames the menu rows and stores "it" as record 1 of the
 * "language" record store. A restart of the MIDlet in the same emulator then opens in Italian, and
 * picking row 0 gives English again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class LanguageTest {

    private static String firstMenuRow() throws Exception {
        Phone.waitFor("the menu", () -> Phone.showing("Screens"));
        // Row 0 of menuItems holds the SinglePlayer label in the current language.
        return ((String[]) Phone.get(Phone.current(), "menuItems"))[0];
    }

    private static void pickLanguage(int row) throws Exception {
        for (int i = 0; i < 4; i++) Phone.press(Canvas.UP);
        Phone.press(Canvas.DOWN);
        // Two DOWN presses from the top row select the language row.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the language list", () -> Phone.current() instanceof List);
        for (int i = 0; i < row; i++) Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
    }

    @Test
    public void theChosenLanguageIsShownAndKeptForTheNextStart() throws Exception {
        Phone.start();
        assertEquals("SinglePlayer", firstMenuRow());
        pickLanguage(1);
        assertEquals("Giocatore singolo", firstMenuRow());
        // false means the store must already exist.
        RecordStore store = RecordStore.openRecordStore("language", false);
        assertEquals("it", new String(store.getRecord(1)));
        store.closeRecordStore();

        Object italianMenu = Phone.current();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor("the restarted MIDlet", () -> Phone.current() != italianMenu);
        assertEquals("Giocatore singolo", firstMenuRow());

        pickLanguage(0);
        assertEquals("SinglePlayer", firstMenuRow());
    }
}
