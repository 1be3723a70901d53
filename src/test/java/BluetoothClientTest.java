/*
 * The MIDlet is driven into client mode while the test thread, as a second emulated Bluetooth
 * device, makes itself discoverable, opens a service under the game's UUID and plays the server's
 * side of the line protocol. join walks the menus, accepts the MIDlet's connection, answers its
 * TEAM request and leaves the phone on its board. The test then swaps one move each way and ends
 * two games: one by End game and one by hanging up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The MIDlet joins a game that the test's side serves as a second device on the same emulated radio. */
public class BluetoothClientTest {

    /**
     * Set by each join from the newest connection, and read by the test after join returns.
     */
    private BufferedReader in;
    private PrintStream out;

    /** From the menu: MultiPlayer, Client, the one device listed; the test's side accepts and serves white. */
    private StreamConnection join(StreamConnectionNotifier service) throws Exception {
        // Four UP presses reach the top row from any of the five rows, so DOWN then lands on
        // MultiPlayer.
        for (int i = 0; i < 4; i++) Phone.press(Canvas.UP);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);                               // MultiPlayer
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);                               // Client
        Phone.waitFor("the device list", () -> Phone.current() instanceof List && ((List) Phone.current()).size() == 1);
        Phone.press(Canvas.FIRE);

        // Blocks until the MIDlet, once FIRE has picked the device, connects to the open service.
        StreamConnection connection = service.acceptAndOpen();
        in = new BufferedReader(new InputStreamReader(connection.openInputStream()));
        out = new PrintStream(connection.openOutputStream(), true);
        out.println("220 test side ready");
        assertEquals("TEAM", in.readLine());
        // Team 1 makes the phone white, as the alert below confirms.
        out.println("250 TEAM 1");
        Phone.waitFor("the colour alert", () -> Phone.current() instanceof Alert);
        assertEquals("You are the white player", ((Alert) Phone.current()).getString());
        Phone.dismiss();
        Phone.waitFor("the board", () -> Phone.showing("BluetoothBoard"));
        return connection;
    }

    @Test
    public void findsTheServerAndPlays() throws Throwable {
        Phone.startWithRadio();
        Phone.asSecondDevice(() -> {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            // The service is open before join presses FIRE, so the MIDlet's service search can
            // find its record.
            StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + Jeckers.serviceUuid);
            StreamConnection connection = join(service);
            Displayable board = Phone.current();

            // The server's own move is black man (5,1) to (4,0); on the board -1 marks a black man
            // and 0 an empty square.
            out.println("251 (5,1)->(4,0)");
            Phone.waitFor("the server's move", () -> Phone.at(4, 0) == -1 && Phone.at(5, 1) == 0);
            Phone.move(board, 2, 2, 3, 3);
            // The phone reports its move as from row, from column, to row, to column.
            assertEquals("MOVE 2,2,3,3", in.readLine());
            assertEquals(1, Phone.at(3, 3));

            Phone.command(board, "endGameCommand");
            assertEquals("QUIT", in.readLine());
            // readLine gives null once the MIDlet has closed its end.
            assertNull("End game closes the connection", in.readLine());
            Phone.hangUp(connection, in, out);

            // The server's side goes without a game-over line: the game ends in the Bluetooth error.
            Phone.waitFor("the menu", () -> Phone.showing("Screens"));
            // The second game is hung up as soon as join returns.
            Phone.hangUp(join(service), in, out);
            Phone.waitFor("the Bluetooth error", () -> Phone.current() instanceof Alert);
            assertEquals("Bluetooth error", ((Alert) Phone.current()).getTitle());
        });
    }
}
