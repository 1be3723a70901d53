/*
 * Started plainly, with no emulated radio, both the Server row and the Client row of MultiPlayer
 * raise an alert titled "Bluetooth error", and dismissing it returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BluetoothWithoutRadioTest {

    /**
     * Shared by both rows: checks the alert title, then presses OK and waits for the menu again.
     */
    private static void bluetoothErrorThenMenu() {
        Phone.waitFor("the Bluetooth error alert", () -> Phone.current() instanceof Alert);
        assertEquals("Bluetooth error", ((Alert) Phone.current()).getTitle());
        Phone.dismiss();
        Phone.waitFor("the menu", () -> Phone.showing("Screens"));
    }

    @Test
    public void serverAndClientRowsEndInTheBluetoothError() {
        Phone.start();
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);                               // MultiPlayer
        Phone.press(Canvas.FIRE);                               // Server
        Phone.press(Canvas.FIRE);                               // black
        bluetoothErrorThenMenu();

        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);                               // MultiPlayer
        // RIGHT moves from Server to Client before FIRE.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);                               // Client
        bluetoothErrorThenMenu();
    }
}
