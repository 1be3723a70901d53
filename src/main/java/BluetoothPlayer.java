/*
 * Serves one opponent over a Bluetooth serial (btspp) link with a line-based text protocol whose
 * replies start with numeric codes. setPieces starts a thread whose run() advertises the service,
 * waits for one client, shows the board and then reads commands until QUIT, end of stream, an I/O
 * error or disconnect. The game reports moves to the client through onMove and grants the turn
 * through refreshTurn. A MOVE command is accepted only while myTurn is set, and accepting it
 * clears the flag again.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
    Represents a bluetooth peer-to-peer
    connected player.
    */
final class BluetoothPlayer extends Player implements Runnable {

    // Playing thread
    private Thread thread = new Thread(this);
    // Opponent's input stream
    private InputStream  input;
    // Opponent's output stream
    private PrintStream  output;
    // Connection with the oponent
    private StreamConnection connection;
    // Service the opponent connects to
    private StreamConnectionNotifier notifier;

    // Boolean to determine if it is my turn
    private boolean myTurn;
    // Boolean to determine if is currently being served
    private boolean running;

    // Constructor
    BluetoothPlayer(int team) {
        super(team);            // Parent
    }

    // The thread starts once initPlayers has given this player its board; run() blocks on the
    // connection, not the caller.
    final void setPieces(Vector pieces) {
        super.setPieces(pieces);
        // The thread starts only once the pieces are set, because run() later checks moves against
        // this player's board state.
        thread.start();         // Start
    }

    /**
        Runs the Player to
        play with the opponent.
    
        */
    public final void run() {
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();

            // General discoverability lets the remote device find this one by an ordinary inquiry.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            // The server is registered under the shared service UUID so the client can look it up,
            // and authorize=false skips per-connection authorization.
            notifier = (StreamConnectionNotifier)
                    Connector.open("btspp://localhost:" +
                                   Jeckers.serviceUuid +
                                   ";name=Jeckers Server" +
                                   ";authorize=false");

            ServiceRecord record = localDevice.getRecord(notifier);

            DataElement base = new DataElement(DataElement.DATSEQ);

            DataElement felement = new DataElement(DataElement.STRING, "btplayer");
            base.addElement(felement);

            // A sequence holding one string is stored under a custom attribute id in the service
            // record, and updateRecord publishes the change.
            record.setAttributeValue(0x1985, base);
            localDevice.updateRecord(record);

            // Blocks this thread until a client connects. Only this one connection is ever
            // accepted.
            connection = notifier.acceptAndOpen();

            input = connection.openInputStream();
            output = new PrintStream(connection.openOutputStream());
            byte[] buffer;

            // The greeting is sent before the board is shown, so the client knows the server is
            // ready for commands.
            output.println("220 Jeckers server 1.0 ready");
            output.flush();
            // Can be disconnected
            running = true;

            // The board appears only after a client has connected.
            Jeckers.getDisplay().setCurrent(board);

            while (running) {
                // Each command is read byte by byte into a fresh 80-byte buffer and stops at a
                // newline or end of stream; the newline is not stored. A longer line is split,
                // with the first 80 bytes handled as one command.
                buffer = new byte[80];
                int count = 0;
                int charRead = 0;
                while (count < 80 && (charRead=input.read()) != '\n' && charRead != -1) buffer[count++] = (byte)charRead;
                // End of stream with nothing read: the client has gone without QUIT. After
                // disconnect, running is false and the loop just ends.
                if (charRead == -1 && count == 0 && running) throw new EOFException();
                // read string
                String line = new String(buffer,0,count);
                // Empty lines get no reply. This also covers end of stream after disconnect, which
                // loops back so the running check can end the loop.
                if (count == 0) continue;
                if (line.length() == 4 && line.equals("TEAM"))
                    output.println("250 TEAM "+team);
                else if (line.length() == 5 && line.equals("BOARD")) {
                    // Eight rows are printed, one character per cell and framed by '|': w and b
                    // for plain pieces, W and B for kings, space otherwise.
                    output.println("256 board is:");
                    for (int i=0; i<8; ++i) {
                        output.print("256 |");
                        for (int j=0; j<8; ++j) {
                            switch (Position.board[i][j]) {
                                case 1:  output.print('w');  break;
                                case -1: output.print('b');  break;
                                case -2: output.print('B');  break;
                                case 2:  output.print('W');  break;
                                default: output.print(' ');  break;
                            }
                        }
                        output.println('|');
                    }
                } else if (line.length() == 12 && line.substring(0,4).equals("MOVE")) {
                    // A MOVE line is exactly 12 characters, "MOVE r,c,r,c", with each digit from 0
                    // to 7. For example, "MOVE 5,2,4,3" asks to move row 5, column 2 to row 4,
                    // column 3.
                    if (!myTurn) output.println("500 not your turn");
                    else if (  buffer[4]  == ' '
                            && buffer[5]  >= '0' && buffer[5]  <  '8'
                            && buffer[6]  ==  ','
                            && buffer[7]  >= '0' && buffer[7]  <  '8'
                            && buffer[8]  ==  ','
                            && buffer[9]  >= '0' && buffer[9]  <  '8'
                            && buffer[10] ==  ','
                            && buffer[11] >= '0' && buffer[11] <  '8') {
                        // Each digit becomes its number by subtracting '0', so '5' gives 5.
                        Position[] move = new Position[]{new Position( buffer[5]-'0', buffer[7]-'0' ),
                                             new Position( buffer[9]-'0', buffer[11]-'0')};
                        Position from = move[0];
                        Position to   = move[1];
                        boolean valid;
                        // The piece must be ours and, while a jump is pending, only that piece may jump
                        if (from.canMoveTo(to) && Position.sideAt(Position.board, from) == team) {
                            // With no jump pending, any legal move of our own piece is accepted.
                            // Otherwise only a two-row jump by forcedPiece is accepted.
                            valid = !canContinueJump()
                                 || Position.rowDistance(from, to) == 2 && from.equals(forcedPiece);
                        } else valid = false;
                        if (valid) {
                            // The turn is taken away before the move is applied, so later MOVE
                            // commands are refused until refreshTurn grants the turn again.
                            myTurn = false;
                            output.println(new StringBuffer()
                                             .append("253 ")
                                             .append(move[0])
                                             .append(" to ")
                                             .append(move[1])
                                             .append(" moved ok").toString());
                            // The origin is highlighted and the destination shown as selected. The
                            // one-second pause lets the local player see the move before applyMove
                            // changes the board.
                            board.setHighlight(move[0], true);
                            board.selected = move[1];
                            board.repaintCell(board.selected);
                            // Interruption only shortens the pause.
                            try { Thread.sleep(1000L); } catch (InterruptedException e) {   }
                            board.applyMove(move);
                        } else output.println("500 invalid move");
                    } else output.println("500 invalid move");
                } else if (line.length() == 4 && line.equals("QUIT")) {
                    output.println("221 See you");
                    // A null move is the same signal refreshTurn sends when this player has no
                    // move left.
                    board.applyMove(null);
                    break;
                } else if (line.length() == 4 && line.equals("HELP")) {
                    output.println("255 Commands available:");
                    output.println("255 - TEAM Get the player\'s team");
                    output.println("255 - BOARD Prints the board");
                    output.println("255 - MOVE x1,y1,x2,y2 Moves (x1,y1) to (x2,y2)");
                    output.println("255 - QUIT disconnect from the server");
                    output.println("255 - HELP this help");
                } else output.println(new StringBuffer()
                                       .append("500 ")
                                       .append(line)
                                       .append(": command not understood")
                                       .toString());
                // Replies are flushed after every command, so the client sees each answer before
                // sending the next one.
                output.flush();
            }

        } catch (InterruptedIOException error) {
            // This catch comes before the IOException catch because InterruptedIOException is a
            // subclass of it. A timeout returns to the menu instead of showing an error.
            error.printStackTrace();
            running = false;
            board.quitToMenu();
        } catch (BluetoothStateException error) {
            // BluetoothStateException is also an IOException, so it must be caught first to get
            // its own message.
            error.printStackTrace();
            running = false;
            board.showError( Localizer.lookup("Bluetooth error"),
                             Localizer.lookup("Can't use bluetooth"));
        } catch (IOException error) {
            error.printStackTrace();
            running = false;
            board.showError( Localizer.lookup("Bluetooth error"),
                             Localizer.lookup("Got an error: ")+error );
        }
    }

    /**
        Handles the move.

        @param move
            An array with two elements.
            | The first contains the piece, the second the destination.
    
        */
    final void onMove(Position[] move) {
        // The move is sent to the client as "251 from->to", using the text form of each Position.
        output.println("251 "+move[0]+"->"+move[1]);
        output.flush();
    }

    final void refreshTurn() {
        // If neither a plain move nor a capture remains, the game gets a null move and the turn is
        // not granted.
        if (!hasMove() && !hasCapture()) {
            board.applyMove(null);
            return;
        }
        myTurn = true;
    }

    /**
        Disconnects the
        player from the bluetooth
        connection.
    
        */
    final void disconnect() {
        // running is cleared before the streams close, so an end of stream seen by run()
        // afterwards is not taken as the client leaving.
        running = false;

        if (output != null) {
            // The "222" farewell tells the client the server closed the link, unlike the "221"
            // reply to QUIT.
            output.println("222 See you");
            output.flush();
            output.close();
        }
        if (input != null) {
            try { input.close(); } catch (IOException error) { error.printStackTrace(); }
        }
        if (connection != null) {
            try { connection.close(); } catch (IOException error) { error.printStackTrace(); }
        }
        if (notifier != null) {
            // The notifier is closed last, after the client connection it produced.
            try { notifier.close(); } catch (IOException error) { error.printStackTrace(); }
        }
    }

}
