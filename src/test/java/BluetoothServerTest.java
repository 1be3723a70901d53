/*
 * The MIDlet serves a game as black while the test thread, as a second device on the same radio,
 * finds its service record by UUID and plays white over the line protocol. It checks the greeting
 * and the TEAM and BOARD replies. It checks refusals for a move out of turn, an illegal move and a
 * short MOVE line, the 251 line that relays the phone's own move, an accepted move and QUIT. A
 * second game then ends in the Bluetooth error when the client hangs up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The MIDlet serves the game; the test's side is a second device on the same emulated radio. */
public class BluetoothServerTest {

    /**
     * Replaced by each call to connect.
     */
    private BufferedReader in;
    private PrintStream out;

    /** From the menu: MultiPlayer, Server, black. */
    private static void serve() {
        // Four UP presses reach the top row from anywhere, so DOWN lands on MultiPlayer.
        for (int i = 0; i < 4; i++) Phone.press(Canvas.UP);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);                               // MultiPlayer
        Phone.press(Canvas.FIRE);                               // Server
        Phone.press(Canvas.FIRE);                               // black: the test's side plays white
    }

    /** Connects once the phone has published its service. */
    private StreamConnection connect() throws Exception {
        // A one-element array lets the polling lambda hand out the URL it finds.
        String[] url = new String[1];
        // selectService gives null until the phone has published its record, so waitFor keeps
        // polling it.
        Phone.waitFor("the phone's service", () -> (url[0] = LocalDevice.getLocalDevice().getDiscoveryAgent()
                .selectService(Jeckers.serviceUuid, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)) != null);
        StreamConnection connection = (StreamConnection) Connector.open(url[0]);
        in = new BufferedReader(new InputStreamReader(connection.openInputStream()));
        out = new PrintStream(connection.openOutputStream(), true);
        return connection;
    }

    @Test
    public void servesTheProtocol() throws Throwable {
        Phone.startWithRadio();
        serve();
        Phone.asSecondDevice(() -> {
            StreamConnection connection = connect();
            assertTrue(in.readLine().startsWith("220 "));
            out.println("TEAM");
            // The client is given team 1, white.
            assertEquals("250 TEAM 1", in.readLine());
            out.println("BOARD");
            assertEquals("256 board is:", in.readLine());
            assertEquals("256 |w w w w |", in.readLine());
            // The six middle rows are read past unchecked; rows 0 and 7 start with white on
            // columns 0, 2, 4, 6 and black on 1, 3, 5, 7.
            for (int i = 1; i < 7; i++) in.readLine();
            assertEquals("256 | b b b b|", in.readLine());
            out.println("MOVE 2,2,3,3");
            // Black moves first, so white's move is refused here.
            assertEquals("500 not your turn", in.readLine());

            Phone.waitFor("the board", () -> Phone.showing("BoardCanvas"));
            Phone.move(Phone.current(), 5, 1, 4, 0);
            assertEquals("251 (5,1)->(4,0)", in.readLine());

            out.println("MOVE 5,3,4,2");
            // (5,3) holds a black man, which white may not move.
            assertEquals("500 invalid move", in.readLine());
            out.println("MOVE 2,2");
            // Two numbers are too few, and the reply echoes the whole line.
            assertEquals("500 MOVE 2,2: command not understood", in.readLine());
            out.println("MOVE 2,2,3,3");
            assertEquals("253 (2,2) to (3,3) moved ok", in.readLine());
            Phone.waitFor("the move on the board", () -> Phone.at(3, 3) == 1 && Phone.at(2, 2) == 0);
            out.println("QUIT");
            assertEquals("221 See you", in.readLine());
            Phone.waitFor("the winner alert", () -> Phone.current() instanceof Alert);
            Phone.hangUp(connection, in, out);

            // The client goes without QUIT: the game ends in the Bluetooth error.
            Phone.dismiss();
            Phone.waitFor("the menu", () -> Phone.showing("Screens"));
            // The same menu path serves a fresh game for a new connection.
            serve();
            connection = connect();
            assertTrue(in.readLine().startsWith("220 "));
            Phone.waitFor("the board", () -> Phone.showing("BoardCanvas"));
            Phone.hangUp(connection, in, out);
            Phone.waitFor("the Bluetooth error", () -> Phone.current() instanceof Alert);
            assertEquals("Bluetooth error", ((Alert) Phone.current()).getTitle());
        });
    }
}
