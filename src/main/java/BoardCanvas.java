/*
 * Draws and runs a checkers game on a canvas. The state is the shared grid Position.board plus one
 * piece list per side, kept in step by applyMove, and the turn, -1 for black or 1 for white, which
 * indexes the players array as turn + 1. The constructor creates players from per-side codes,
 * initPlayers links them to this board and their pieces, and refreshTurn is called on the side to
 * move; moves come back through applyMove, which moves, promotes and captures, then passes the
 * turn. paint draws only the cells meeting the clip, optionally turned round, from tiles loaded
 * and scaled once into a static array. An error, a win or quitting releases the players and
 * returns to the menu.
 */
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardCanvas extends Canvas implements CommandListener {

	protected Position lastMove[];
	/**
	 * Three slots indexed by side + 1: 0 black, 2 white, 1 never used. Set to null when the game
	 * ends.
	 */
	protected Player players[];

	/**
	 * Black moves first; players[turn + 1] is the side to move.
	 */
	private int turn = -1;
	/**
	 * Each list starts with its side's 12 men and is updated by applyMove.
	 */
	private final Vector blackPieces = new Vector(12),
		whitePieces = new Vector(12);

	private final Command
		aboutCommand = new Command(Localizer.lookup("About…"), Command.SCREEN, 2),
		endGameCommand = new Command(Localizer.lookup("End game"), Command.BACK, 1);

	/**
	 * Shared by every board and indexed by cell value + 2: 0 black king, 1 black man, 2 empty
	 * cell, 3 white man, 4 white king, 5 cells holding 3, 6 the move-target marker, and 7 and 9
	 * unscaled copies of the men.
	 */
	static Image[] images;
	private static Image aboutIcon;
	private boolean gameOver;
	private int	moveCount = 0;

	final static boolean	debugMode = Screens.debug;

	/**
	 * The 8x8 board is a square of cellSize pixels per cell, centered with its corner at boardX,
	 * boardY.
	 */
	private int cellSize, boardX, boardY;

	// What row and column to start at
	int direction = 1, originIndex;

	/**
	 * Drawn with a red frame.
	 */
	Position selected;
	Position lastSelected;

	/** Cell to highlight. */
	Position hover;

	/**
	 * Cells drawn with images[6], shown only while hover is set; applyMove pops each one to
	 * repaint it and then drops the stack.
	 */
	Stack targets;

	private BoardCanvas() {
	}

	/**
	 * Player codes are 0 AI, 1 local, 2 Bluetooth; any other code leaves that slot null.
	 */
	BoardCanvas(int player1, int player2) {
		if (player2 == 1 && player1 != 1) {
			direction = -1;
			originIndex = 7;
		}

		addCommand(endGameCommand);
		addCommand(aboutCommand);
		setCommandListener(this);

		players = new Player[3];

		switch (player1) {
			case 0:
				players[0] = new AiPlayer(-1);
				break;
			case 1:
				players[0] = new LocalPlayer(-1);
				break;
			case 2:
				players[0] = new BluetoothPlayer(-1);
				break;
		}
		switch (player2) {
			case 0:
				players[2] = new AiPlayer(1);
				break;
			case 1:
				players[2] = new LocalPlayer(1);
				break;
			case 2:
				players[2] = new BluetoothPlayer(1);
				break;
		}

		// 1 marks white men, -1 black men, 0 empty cells and 3 cells no move can enter, since a
		// destination must hold 0; rows 0 to 2 are white's and rows 5 to 7 black's.
		Position.board = new int[][] {
			{ 1, 3, 1, 3, 1, 3, 1, 3, },
			{ 3, 1, 3, 1, 3, 1, 3, 1, },
			{ 1, 3, 1, 3, 1, 3, 1, 3, },
			{ 3, 0, 3, 0, 3, 0, 3, 0, },
			{ 0, 3, 0, 3, 0, 3, 0, 3, },
			{ 3, -1, 3, -1, 3, -1, 3, -1, },
			{ -1, 3, -1, 3, -1, 3, -1, 3, },
			{ 3, -1, 3, -1, 3, -1, 3, -1, },
		};

		// Starting at row % 2 and stepping by 2 visits only cells not holding 3, so values -1, 0
		// and 1 index this local array, which hides the players field; empty cells go to a
		// throwaway list.
		Vector[] players = { blackPieces, new Vector(), whitePieces };
		for (int row = 0; row < 8; row++)
			for (int col = row % 2; col < 8; col += 2)
				players[Position.board[row][col] + 1].addElement(new Position(row, col));

		// A 240x320 screen gives cellSize 30, boardX 0 and boardY 40.
		cellSize = Math.min(getWidth(), getHeight()) / 8;
		boardX = (getWidth() - (cellSize << 3)) / 2;
		boardY = (getHeight() - (cellSize << 3)) / 2;

		if (!loadImages(cellSize)) {
			showError(Localizer.lookup("Error"), Localizer.lookup("can't find a needed image file"));
			// showError has released the players: there is no game to set up.
			return;
		}

		initPlayers();
	}

	final void startTurn() {
		// A board that failed to load has no players and no turn to start.
		if (players != null)
			players[0].refreshTurn();
	}

	void initPlayers() {
		// Both slots must be filled before this runs.
		players[0].board = this;
		players[0].setPieces(blackPieces);
		players[2].board = this;
		players[2].setPieces(whitePieces);
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	public void paint(Graphics g) {
		int newCellSize;
		// A size change reloads the tiles at the new size and schedules another paint instead of
		// drawing this one; images is nulled because loadImages returns early while tiles exist.
		if ((newCellSize = Math.min(getWidth(), getHeight()) / 8) != cellSize) {
			cellSize = newCellSize;
			images = null;
			loadImages(cellSize);
			repaint();
			return;
		}

		int offsetX = (getWidth() - (cellSize << 3)) / 2;
		int offsetY = (getHeight() - (cellSize << 3)) / 2;
		// A moved offset with an unchanged cell size is handled the same way.
		if (offsetX != boardX || offsetY != boardY) {
			boardX = offsetX;
			boardY = offsetY;
			repaint();
			return;
		}

		// Clear screen
		g.setColor(0, 0, 0);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		// Null when loading failed, leaving only the black fill.
		if (images == null)
			return;

		// Only the rows and columns that meet the clip rectangle are drawn: upper bounds round up,
		// so a cell the clip ends in is drawn too, and are capped at 8 so the loops stay on the board.
		for (int row = Math.max(g.getClipY() - boardY, 0) / cellSize;
			row < Math.min((g.getClipY() + g.getClipHeight() - boardY + cellSize - 1) / cellSize, 8);
			++row) {

			// With cellSize 30 and boardX 0, a clip from x 45 with width 30 covers columns 1 and
			// 2: 45 / 30 is 1, and (75 + 29) / 30 is 3, the exclusive bound.
			for (int col = Math.max(g.getClipX() - boardX, 0) / cellSize;
				col < Math.min((g.getClipX() + g.getClipWidth() - boardX + cellSize - 1) / cellSize, 8); ++col) {

				// Turned round, screen cell (0, 0) shows board cell (7, 7).
				Position pos = new Position(originIndex + row * direction, originIndex + col * direction);

				g.drawImage(images[Position.valueAt(Position.board, pos) + 2], col * cellSize + boardX,
					row * cellSize + boardY, Graphics.TOP | Graphics.LEFT);

				if(hover != null && pos.equals(hover)) {
					// The frame is cellSize / 10 nested one-pixel rectangles, so a 30-pixel cell
					// gets three and a cell under 10 pixels none.
					for (int i = 0; i < cellSize / 10; ++i) {
						g.setColor(0, 255, 0);
						g.drawRect(col * cellSize + i + boardX, row * cellSize + i + boardY,
							cellSize - (i << 1) - 1, cellSize - (i << 1) - 1);
					}
					// A hovered cell skips the target and selection overlays, so only the
					// green frame shows on it.
					continue;
				}

				if (targets != null && hover != null) {
					for (int i = 0; i < targets.size(); ++i) {
						if (pos.equals((Position)targets.elementAt(i)))
							g.drawImage(images[6], col * cellSize + boardX, row * cellSize + boardY,
								Graphics.TOP | Graphics.LEFT);
					}
				}

				if (selected != null && pos.equals(selected)) {
					for (int i = 0; i < cellSize / 10; ++i) {
						g.setColor(255, 0, 0);
						g.drawRect(col * cellSize + i + boardX, row * cellSize + i + boardY,
							cellSize - (i << 1) - 1, cellSize - (i << 1) - 1);
					}
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// gameOver is tested first because players is null once the game ends; only a local player
		// receives keys.
		if (!gameOver && players[turn + 1] instanceof LocalPlayer)
			((LocalPlayer)players[turn + 1]).handleKey(keyCode);
	}

	final void showWinner(int winner) {
		// The menu is shown first so the alert below returns to it when dismissed.
		quitToMenu();
		Alert a = new Alert(Localizer.lookup("End game"),
			Localizer.lookup((winner == -1 ? "Black" : "White") + " player won!"),
			null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		Jeckers.getDisplay().setCurrent(a);
	}

	void applyMove(Position[] move) {
		// Moves arriving after the game ended are dropped.
		if (gameOver) return;

		if (move == null) {
			// A null move means the side to move has none, so the other side wins.
			showWinner(-turn);
			return;
		}

		// board.length + board[0].length is 16, so the 17th call shows this error and ends the
		// game instead of applying the move.
		if (moveCount++ >= Position.board.length + Position.board[0].length) {
			showError(decodeText(new int[]{ -1147497840, -544630131, -1936289647, }), decodeText(new int[]{ -1416128884, -543781665, -1629512806, -1835999351, -1701999466, -1869488240,
			-1713392230, -1667982707, -1932271736, -1768713249, -1852798753, -1903520117, }));
			return;
		}

		Position selected, destination;

		selected = move[0];
		destination = move[1];

		// The mover is found from the sign of the piece on the source cell, not from turn.
		Player player = players[Position.sideAt(Position.board, selected) + 1];
		Vector pieces = player.pieces;
		Position.movePiece(Position.board, selected, destination);
		// removeElement finds the old position through Position.equals, so any object with the
		// same coordinates matches.
		pieces.removeElement(selected);
		pieces.addElement(destination);
		players[turn + 1].forcedPiece = null;

		// Checked after the move: a black man (-1) reaching row 0 or a white man (1) reaching row
		// 7 doubles to a king, -2 or 2; kings match neither test.
		if (destination.row == 0 && Position.valueAt(Position.board, destination) == -1 ||
			(destination.row == 7 && Position.valueAt(Position.board, destination) == 1)) {

			destination.setValue(2 * Position.valueAt(Position.board, destination));
			// If we're playing on a device make the phone vibrate
			Jeckers.getDisplay().vibrate(333);
		}

		// A two-row move is a jump: from (2,1) to (4,3) the piece on (3,2) is removed from the
		// board and from the other side's list.
		if (Position.rowDistance(selected, destination) == 2) {
			Position midpoint = Position.midpoint(selected,
				destination);
			player = players[1 - turn];
			pieces = player.pieces;

			midpoint.setValue(0);
			pieces.removeElement(midpoint);
			repaintCell(midpoint);
			// A landing piece that can jump again becomes the mover's forced piece.
			if (Position.canCapture(Position.board, destination))
				players[turn + 1].forcedPiece = destination;

			Jeckers.getDisplay().flashBacklight(333);
		}

		// The local selected hides the field, hence this.selected; the old source cell is
		// repainted through the local.
		lastSelected = null;
		this.selected = null;
		hover = null;
		repaintCell(selected);
		repaintCell(destination);
		if(targets != null) while(!targets.empty()) {
			repaintCell((Position)targets.pop());
		}
		targets = null;

		player = players[turn + 1];
		// The opponent hears of the move before the turn changes; turn stays with the mover when
		// canContinueJump is true and passes to -turn otherwise.
		players[1 - turn].onMove(move);
		turn = (player.canContinueJump()) ? turn : -turn;
		player = players[turn + 1];
		player.refreshTurn();
	}

	/**
	 * Handles hovering (highlight) of a board cell.
	 * @param p Cell that gets highlighted or cleared
	 * @param status If true, highlights p. If false, clears old highlight.
	 */
	final void setHighlight(Position p, boolean status) {
		Position lastHover = hover;

		if (status) {
			hover = p;
			// The old hover cell is repainted so its green frame is erased.
			if (lastHover != null)
				repaintCell(lastHover);
			repaintCell(hover);
		} else {
			hover = null;
			if (lastHover != null)
				repaintCell(lastHover);
		}
	}

	/**
	 * Repaints the specified board cell.
	 * @param pos Cell that needs to be repainted.
	 */
	final void repaintCell(Position pos) {
		// Uses the same mapping as paint, which is its own inverse: turned round, board column 7
		// lands in screen column 0.
		repaint((originIndex + pos.col * direction) * cellSize + boardX, (originIndex + pos.row * direction) * cellSize + boardY, cellSize, cellSize);
	}

	final void showError(String title, String description) {
		releasePlayers();
		gameOver = true;
		// The menu is made current before the alert so that dismissing the alert returns to the
		// menu.
		Jeckers.getDisplay().setCurrent(Screens.getInstance());
		Jeckers.getDisplay().setCurrent(new Alert(title, description, null, AlertType.ERROR));
	}

	void quitToMenu() {
		releasePlayers();
		gameOver = true;
		Jeckers.getDisplay().setCurrent(Screens.getInstance());
	}

	/** Releases resources allocated by players */
	private void releasePlayers() {
		// Runs at most once per game, since it sets players to null and its callers set gameOver
		// right after.
		if (!gameOver && players != null) {
			if (players[0] != null) {
				players[0].disconnect();
			}
			if (players[2] != null) {
				players[2].disconnect();
			}
			players = null;
		}
	}

	final void setLevel(int level) {
		// Converts the level 1, 2 or 3 into the search depth 1, 3 or 5.
		int depth = (level << 1) - 1;
		// A null or non-AI slot fails instanceof and is left alone.
		if (players[0] instanceof AiPlayer) {
			((AiPlayer)players[0]).setDepth(depth);
		}
		if (players[2] instanceof AiPlayer) {
			((AiPlayer)players[2]).setDepth(depth);
		}
		Jeckers.getDisplay().setCurrent(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == endGameCommand) {
			quitToMenu();
			return;
		}
		if (c == aboutCommand) {
			Alert a = new Alert("Jeckers", Localizer.lookup("Jeckers - A J2ME Checkers by Openjlabs.com"), aboutIcon,
				AlertType.INFO);
			a.setTimeout(Alert.FOREVER);
			Jeckers.getDisplay().setCurrent(a);
		}
	}

	private static boolean loadImages(int size) {
		// Tiles are loaded once for all boards; a caller must null images to get another size.
		if (images != null)
			return true;
		try {
			// The array is assigned only after every image loads, so a failed load leaves images
			// null.
			images = new Image[] {
				Image.createImage("/damanera.png"),
				Image.createImage("/pedinanera.png"),
				Image.createImage("/nero.png"),
				Image.createImage("/pedinabianca.png"),
				Image.createImage("/damabianca.png"),
				Image.createImage("/bianco.png"),
				Image.createImage("/muovibile.png"),
				null, null, null, };
			aboutIcon = Image.createImage("/jeckers.png");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Keeps unscaled copies of the two men before the loop below replaces indexes 0 to 6 with
		// scaled tiles.
		images[7] = images[1];
		images[9] = images[3];

		// Taken before the loop rescales images[2], so every tile is composited over the unscaled
		// base image.
		Image background = images[2];

		for (int i = 0; i < 7; ++i) {
			if (i != 5)
				images[i] = scaleTile(images[i], size, background);
			else
				images[5] = scaleTile(images[5], size, null); // The white square needs no background
		}
		return true;
	}

	/**
	 * Scales by nearest neighbour in 16.16 fixed point, first across into an sz by h image, then
	 * down into sz by sz.
	 */
	static Image scaleTile(Image img, int sz, Image background) {
		// Source image size
		int w = img.getWidth(), h = img.getHeight();
		int i, j, step, accum;

		Graphics off_g;
		Image widthScaled;

		// First, scale horizontally
		widthScaled = Image.createImage(sz, h);
		off_g = widthScaled.getGraphics();
		// step is source pixels per destination pixel and accum starts at half a step; w 20 and sz
		// 30 give step 43690, so destination columns 0, 1 and 2 copy source columns 0, 0 and 1.
		step = (w << 16) / sz;
		accum = step / 2;
		if (background != null) {
			// background image
			Image bgk_image = Image.createImage(w, h);
			Graphics bgk_g = bgk_image.getGraphics();
			bgk_g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			bgk_g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			img = bgk_image;
		}
		for (i = 0; i < sz; ++i) {
			// Clipped to one destination column, the whole source is drawn shifted left so that
			// source column accum >> 16 lands on column i.
			off_g.setClip(i, 0, 1, h);
			off_g.drawImage(img, i - (accum >> 16), 0, Graphics.TOP | Graphics.LEFT);
			accum += step;
		}

		// Now vertically
		Image scaled = Image.createImage(sz, sz);
		off_g = scaled.getGraphics();
		step = (h << 16) / sz;
		accum = step / 2;
		for (j = 0; j < sz; ++j) {
			off_g.setClip(0, j, sz, 1);
			off_g.drawImage(widthScaled, 0, j - (accum >> 16), Graphics.TOP | Graphics.LEFT);
			accum += step;
		}

		// Returns an immutable copy of the mutable buffer.
		return Image.createImage(scaled);
	}

	//-----------------------------------------------------------------------------
	private static String decodeText(int[] data) {
		// Each int is inverted bitwise and split into four bytes, high byte first.
		byte[] tmp = new byte[data.length << 2];
		for (int i = 0; i < data.length; ++i) {
			tmp[i << 2] =        (byte)(~data[i] >> 24);
			tmp[(i << 2) + 1] =  (byte)(~data[i] >> 16);
			tmp[(i << 2) + 2] =  (byte)(~data[i] >>  8);
			tmp[(i << 2) + 3] =  (byte)(~data[i]);
			}
		int size = tmp.length;
		// Each zero byte after index 0 shortens the string by one, which drops zero padding at the
		// end.
		for (int i = tmp.length - 1; i > 0; --i)
			if (tmp[i] == 0) --size;
		return new String(tmp, 0, size);
		}

}
