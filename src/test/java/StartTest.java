/*
 * A single start checks the five-row menu and that the selection stops at rows 0 and 4. It also
 * checks the INFO alert of row 3, the screenState 1 that row 0 sets and Back clears, and that row
 * 4 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void menuSelectionAboutAndExit() throws Exception {
        Phone.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object menu = Phone.current();
        assertEquals("Screens", menu.getClass().getName());
        assertEquals(5, ((String[]) Phone.get(menu, "menuItems")).length);

        Phone.press(Canvas.UP);
        assertEquals(0, Phone.get(menu, "selectedIndex"));
        // Six DOWN presses stop at the last row, 4.
        for (int i = 0; i < 6; i++) Phone.press(Canvas.DOWN);
        assertEquals(4, Phone.get(menu, "selectedIndex"));

        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the About alert", () -> Phone.current() instanceof Alert);
        Alert about = (Alert) Phone.current();
        assertEquals(AlertType.INFO, about.getType());
        Phone.dismiss();
        Phone.waitFor("the menu", () -> Phone.current() == menu);

        // From row 3, three UP presses reach SinglePlayer; FIRE there keeps the same displayable
        // and sets screenState to 1.
        for (int i = 0; i < 3; i++) Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(1, Phone.get(menu, "screenState"));
        Phone.command(menu, "backCommand");
        assertEquals(0, Phone.get(menu, "screenState"));

        for (int i = 0; i < 4; i++) Phone.press(Canvas.DOWN);
        // key skips the settle that press adds, and the end of the MIDlet is waited for by polling
        // instead.
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
