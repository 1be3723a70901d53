/*
 * Runs a networked game: a worker thread finds nearby Bluetooth devices, looks up the game service
 * on each one, lets the user pick one from a list and opens a stream connection to it. Discovery
 * callbacks and the list's select command wake the worker through wait and notify, on this object
 * and on the device list. Once connected, the worker reads a 220 greeting, asks for its team,
 * creates a local and a remote player, then loops reading status lines and applying the opponent's
 * moves to the shared board. Local moves go the other way through applyMove, which writes them to
 * the server before applying them, and the connection is closed whenever run ends.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * This class handles playing over a bluetooth connection.
 * After finding a suitable device, it opens a connection and
 * exchanges moves with the server.
 */
final class BluetoothBoard extends BoardCanvas implements Runnable, DiscoveryListener {

	/**
	 * devices holds each discovered device once; serviceUrls gets one URL per device offering the
	 * service, in the same order as the names appended to deviceList, so a list index picks its
	 * URL.
	 */
	private Vector devices = new Vector(), serviceUrls = new Vector();
	/**
	 * Set by servicesDiscovered and reset before each service search, so null afterwards means the
	 * device lacked the service.
	 */
	private ServiceRecord serviceRecord;
	private InputStream input;
	private PrintStream output;
	private StreamConnection connection;
	/**
	 * False until connectToServer succeeds; initPlayers and showNotify do nothing while it is
	 * false, and clearing it ends the read loop.
	 */
	private boolean connected;
	/**
	 * Runs run(); created with the object but only started by the constructor.
	 */
	private Thread worker =  new Thread(this);
	private List deviceList = new List(Localizer.lookup("Available devices"), List.IMPLICIT);
	private String selectedUrl;
	/**
	 * Local side, -1 black or 1 white as sent by the server; players[myTeam + 1] is the local
	 * player.
	 */
	private int myTeam;

	BluetoothBoard() {
		// Codes 3 and 3 match no player type in the base constructor, so both slots stay null and
		// the view is not flipped; the base constructor's initPlayers call reaches the override
		// below while connected is still false, which skips it.
		super(3, 3);
		// A board whose images failed to load has shown its error and has no players.
		if (players != null) worker.start();
	}

	final void initPlayers() {
		if(!connected) return;
		super.initPlayers();
	}

	protected final void showNotify() {
		if(!connected) return;
		super.showNotify();
	}

	public final void run() {
		// InterruptedIOException and BluetoothStateException are both subclasses of IOException,
		// so their catch clauses must stay ahead of the IOException one.
		try {
			// connectToServer blocks through discovery and the user's pick; false covers no device
			// found, no device with the service, or no pick.
			if (!(connected = connectToServer())) {
				showError("Jeckers", Localizer.lookup("Can't connect"));
				return;
			}

			// Once connected the board replaces the device list and the discovery state is
			// dropped.
			Jeckers.getDisplay().setCurrent(this);
			deviceList = null;
			selectedUrl = null;
			serviceUrls = null;
			devices  = null;
			serviceRecord  = null;

			String line;
			byte buffer[] = new byte[80];
			int length;
			int b = 0;

			// Reads one line: bytes up to a newline, end of stream or 80 bytes, whichever comes
			// first; the newline is not stored. The greeting must start with 220.
			for (length = 0; length < buffer.length && (b = input.read()) != '\n' && b != -1; ++length)
				buffer[length] = (byte)b;
			line = new String(buffer, 0, length);
			if (line.length() < 3 || !line.substring(0, 3).equals("220"))
				throw new IOException(Localizer.lookup("Bad response from server: ") + line);

			// Asks for a team; the reply must start with 250.
			output.println("TEAM");
			output.flush();

			for (length = 0; length < buffer.length && (b = input.read()) != '\n' && b != -1; ++length)
				buffer[length] = (byte)b;
			line = new String(buffer, 0, length);
			if (line.length() < 3 || !line.substring(0, 3).equals("250")) 
			{
				throw new IOException(Localizer.lookup("Bad response from server: ") + line);
			}

			// The team is parsed from the tenth character on; with -1 the local player takes slot
			// 0 and the remote Player slot 2, with 1 the reverse.
			myTeam = Integer.parseInt(line.substring(9));
			players[myTeam + 1] = new LocalPlayer(myTeam);
			players[1 - myTeam] = new Player(-myTeam);
			// White sees the board turned round, as the base constructor does when white is the
			// only local player.
			if (myTeam == 1) {
				direction = -1;
				originIndex = 7;
			}

			// images[myTeam + 8] is index 7 for black and 9 for white, the unscaled men kept by
			// loadImages.
			Jeckers.getDisplay().setCurrent(new Alert(Localizer.lookup("Game start"), Localizer.lookup("You are the " + (myTeam == -1 ? "black" : "white") + " player"), images[myTeam + 8], AlertType.INFO));
			initPlayers();
			// Black, in slot 0, gets the first turn.
			startTurn();

			while (connected) {
				for (length = 0; length < buffer.length && (b = input.read()) != '\n' && b != -1; ++length)
					buffer[length] = (byte)b;
				// End of stream with nothing read: the server closed the connection without a
				// game-over line. After quitToMenu, connected is false and the loop just ends.
				if (b == -1 && length == 0 && connected)
					throw new EOFException(Localizer.lookup("Bad response from server: "));
				line = new String(buffer, 0, length);

				// Only lines longer than three characters are examined; their first three
				// characters are the status code.
				if (line.length() > 3) {
					switch (Integer.parseInt(line.substring(0, 3))) {
						case 251:
						case 252:
							// A move line must be exactly 16 characters; the digits at indexes 5,
							// 7, 12 and 14 give source row, source column, destination row and
							// destination column, so '3' - '0' yields 3.
							if (line.length() != 16) break;

							Position moveFrom = new Position(line.charAt(5) - '0', line.charAt(7) - '0'),
								moveTo = new Position(line.charAt(12) - '0', line.charAt(14) - '0');

							// A move the shared board rejects is ignored.
							if (!Position.isValidMove(Position.board, moveFrom, moveTo))
								break;

							lastMove = new Position[] {
								moveFrom,
									moveTo
							};

							// The opponent's move stays on screen for a second, source highlighted
							// and destination selected, before it is applied.
							setHighlight(lastMove[0], true);
							selected = lastMove[1];
							repaintCell(selected);

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}

							// Calls the base applyMove directly so the received move is not
							// written back to the server, as this class's override would do.
							super.applyMove(lastMove);
							break;
						case 253:
						case 254:
						case 255:
						case 256:
							break;
						// Game over
						case 221:
						case 222:
							// The finally block still closes the connection after this return.
							showWinner(myTeam);
							return;
						default:
							break;
					}
				}
			}

		}
		catch (InterruptedIOException e) {
			connected = false;
			e.printStackTrace();
			// A timed-out or interrupted read is counted as a win for the opponent, -myTeam.
			showWinner(-myTeam);
			return;
		}
		catch (BluetoothStateException e) {
			connected = false;
			e.printStackTrace();
			showError(Localizer.lookup("Bluetooth error"), Localizer.lookup("Can't use bluetooth"));
			return;
		}
		catch (IOException e) {
			connected = false;
			e.printStackTrace();
			showError(Localizer.lookup("Bluetooth error"), Localizer.lookup("Got an error: ") + e.getMessage());
			return;
		}
		finally {
			closeConnection();
		}
	}

	final void applyMove(Position move[]) {
		// Moves go out as MOVE followed by four comma-separated numbers; nothing is sent before
		// connecting or after quitToMenu clears output. A null move still reaches the base, which
		// ends the game.
		if (move != null && output != null) {
			output.println("MOVE " + move[0].row + "," + move[0].col + "," + move[1].row + "," + move[1].col);
			output.flush();
		}
		super.applyMove(move);
	}

	private boolean connectToServer() throws IOException {
		// The list's select command reaches commandAction below, which records the chosen URL.
		deviceList.setCommandListener(this);
		deviceList.setTicker(new Ticker(Localizer.lookup("Searching other devices")));
		Jeckers.getDisplay().setCurrent(deviceList);

		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		try {
			// The search starts while this thread holds the monitor, so its completion can only
			// notify once wait() has released it.
			synchronized (this) {
				agent.startInquiry(DiscoveryAgent.GIAC, this);
				wait();
			}
		} catch (InterruptedException e) {}

		deviceList.setTicker(new Ticker(Localizer.lookup("Search completed")));

		// No device answered the inquiry.
		int size = devices.size();
		if (size <= 0) {
			return false;
		}
		for (int i = 0; i < size; ++i) {
			RemoteDevice rd = (RemoteDevice)devices.elementAt(i);
			// Passing true asks the remote device for its name over the air instead of using a
			// cached one.
			String name = rd.getFriendlyName(true);

			serviceRecord = null;
			try {
				synchronized (this) {
					// Searches one device at a time for the game's service UUID;
					// serviceSearchCompleted wakes this thread when the search ends.
					agent.searchServices(new int[] {
							0x1985
						}, new UUID[] {
							Jeckers.serviceUuid
						}, rd, this);
					wait();
				}
			} catch (InterruptedException e) {}

			if (serviceRecord == null)
				continue;

			deviceList.append(name, null);
			// The URL asks for neither authentication nor encryption and does not demand the
			// master role.
			serviceUrls.addElement(serviceRecord.getConnectionURL(0, false));
		}

		if (serviceUrls.isEmpty()) {
			return false;
		} else {
			try {
				synchronized (deviceList) {
					// A device picked while the search was still going has already notified.
					if (selectedUrl == null)
						deviceList.wait();
				}
			} catch (InterruptedException e) {}

			// Still null only if the wait was interrupted before a pick.
			if (selectedUrl == null)
				return false;

			// The connection and its streams are kept for run and closed by closeConnection.
			connection = (StreamConnection)Connector.open(selectedUrl);
			input = connection.openInputStream();
			output = new PrintStream(connection.openOutputStream());
			return true;
		}
	}

	public final void deviceDiscovered(RemoteDevice rd, DeviceClass cod) {
		if (!devices.contains(rd))
			devices.addElement(rd);
	}

	public final void servicesDiscovered(int tID, ServiceRecord[] sr) {
		// Only a device's first matching record is kept.
		serviceRecord = sr[0];
	}

	public final void serviceSearchCompleted(int tID, int r) {
		synchronized (this) {
			notify();
		}
	}

	public final void inquiryCompleted(int i) {
		synchronized (this) {
			notify();
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == List.SELECT_COMMAND) {
			// The list index equals the serviceUrls index because both are appended together in
			// connectToServer.
			selectedUrl = (String)serviceUrls.elementAt(deviceList.getSelectedIndex());
			synchronized (deviceList) {
				deviceList.notify();
			}
		}
		else {
			// End game and About go to the base handler.
			super.commandAction(c, s);
		}
	}

	/**
	 * Tells the server the game is quitting and closes the connection, which ends the worker's
	 * read, before the shared cleanup runs.
	 */
	final void quitToMenu() {
		// Cleared before the connection closes so the worker's loop stops instead of reporting an
		// error.
		connected = false;
		if (output != null) {
			output.println("QUIT");
			closeConnection();
			// With the streams nulled, later applyMove calls send nothing and the worker's final
			// closeConnection skips them.
			output = null;
		}
		input = null;
		worker = null;
		super.quitToMenu();
	}

	/** Closes the streams and the connection, those that were opened. */
	private void closeConnection() {
		try {
			// Streams close before the connection that owns them; an IOException skips the
			// remaining closes and is only printed.
			if (output != null) output.close();
			if (input != null) input.close();
			if (connection != null) connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
