/**
 * Position is used to encode a position of a piece on the board.
 */
final class Position {

	int row, col;

	static int[][] board;


	/**
	 * Creates a new position object
	 * @param row Row index [0,7]
	 * @param col Column index [0,7]
	 */
	Position(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/** Clones a given position */
	Position(Position other) {
		this(other.row, other.col);
	}

	/** Returns (row,col) for this object */
	public final String toString() {
		return new StringBuffer().append("(").append(row).append(",").append(col).append(")").toString();
	}

	/**
	 * If obj is an instance of this class compares the coordinates
	 * to see if they represent the same board position.
	 * @param obj Position to be compared
	 * @return true if the same, false otherwise
	 */
	public final boolean equals(Object obj) {
		// Check object type
		if (obj instanceof Position)
		// if the coordinates are the same
			if (row == ((Position)obj).row && col == ((Position)obj).col)
				return true;
		return false;
	}

	/** Checks if the piece at this position can move to
	 * destination on the current board.
	 *
	 * @param destination Where we want the piece to move
	 * @return true if the move is allowed, false otherwise
	 */
	final boolean canMoveTo(Position destination) {
		return isValidMove(board, this, destination);
	}

	/**
	 * Legal single step or single jump from source to destination, checked on field. Captures are
	 * allowed only over a piece of the other side whose value is not larger in absolute terms, so
	 * a man cannot jump a king.
	 */
	static boolean isValidMove(int[][] field, Position source, Position destination) {
		// Get the sign of the step in each direction
		int rowStep = sign(destination.row - source.row);
		int colStep = sign(destination.col - source.col);

		/* Number of steps to destination */
		int steps = rowDistance(source, destination);


		// We can't move off the board,
		return ((((source.row | source.col | destination.row | destination.col) & ~7) == 0)
		// Source must not be empty,
			&& valueAt(field, source) != 0
		// Destination must be empty,
			&& valueAt(field, destination) == 0
		// The number of steps must determine a diagonal move
			&& steps == Math.abs(destination.col - source.col)
		// Regular pieces only move in their own direction
			&& (Math.abs(valueAt(field, source)) != 1 || sideAt(field, source) == rowStep)
		// Don't allow jumping more than 2 squares
			&& steps <= 2
		// A 2-step move must jump over a piece: the square jumped over can't be empty,
			&& (steps != 2 || (field[source.row + rowStep][source.col + colStep] != 0
		// the piece jumped over must belong to the other side
				&& !isSideAt(field, source, sign(field[source.row + rowStep][source.col + colStep]))
		// and can't be stronger than ours
				&& Math.abs(field[source.row + rowStep][source.col + colStep]) <= Math.abs(valueAt(field, source)))));
	}

	/** Returns the distance of those two coordinates (vertically) */
	static int rowDistance(Position source, Position destination) {
		return Math.abs(source.row - destination.row);
	}

	/**
	 * Returns the value of the piece at p, 0 is empty, 1: normal white,
	 * -1: normal black, 2: king white, -2: king black.
	 */
	static int valueAt(int[][] board, Position p) {
		return board[p.row][p.col];
	}

	/**
	 * Sets the value of the board at this position (see valueAt).
	 * If you're unsure why this method is used, you probably need
	 * to use the setValueAt method instead.
	 */
	final void setValue(int value) {
		setValueAt(board, this, value);
	}

	/**
	 * Sets the value of the board at p (see valueAt).
	 */
	static void setValueAt(int[][] board, Position p, int value) {
		board[p.row][p.col] = value;
	}

	/**
	 * Moves a piece from source to destination, source becomes empty
	 * and (guess what) destination won't but it will contain the same
	 * piece as source. No legality checks are done.
	 * @param source Source coordinates
	 * @param destination Destination coordinates, empty currently.
	 */
	static void movePiece(int[][] board, Position source, Position destination) {
		setValueAt(board, destination, valueAt(board, source));
		setValueAt(board, source, 0);
	}

	/**
	 * Checks whether the piece at these coordinates can in this
	 * board configuration make a jump.
	 * @param p Position to check
	 * @return True if a jump can be made, false otherwise.
	 */
	static boolean canCapture(int[][] board, Position p) {
		if (isValidMove(board, p, new Position(p.row + 2, p.col + 2)) ||
			isValidMove(board,p, new Position(p.row + 2, p.col - 2)) ||
			isValidMove(board,p, new Position(p.row - 2, p.col + 2)) ||
			isValidMove(board,p, new Position(p.row - 2, p.col - 2)))
			return true;
		else return false;
	}

	/**
	 * Returns a new Position object which represents the midpoint of
	 * source and destination. If the geometrical center doesn't lay on
	 * the board squares the integer part is returned.
	 * @param source Source position
	 * @param destination Destination position
	 * @return New position object, containing the calculated midpoint.
	 */
	static Position midpoint(Position source, Position destination) {
		// Integer division truncates toward zero; coordinates here are 0–7, so for a jump the
		// exact midpoint is returned.
		return new Position((source.row + destination.row) / 2, (source.col + destination.col) / 2);
	}

	/**
	 * Returns the sign of the piece at p (-1: black, 1: white, 0: empty)
	 */
	static int sideAt(int[][] board, Position p) {
		return sign(valueAt(board, p));
	}

	/** Returns true if this position contains a piece of the given side */
	final boolean isSideOf(int side) { // -1 or 1
		return isSideAt(board, this, side);
	}

	/**
	 * Returns true if the position p contains one of its side pieces
	 * (-1 black's, 1 white's)
	 */
	private static boolean isSideAt(int[][] board, Position p, int side) {
		if (sign(side) == sideAt(board, p))
			return true;

		return false;
	}

	/** Gets the sign of the argument. */
	private static int sign(int i) {
		if (i < 0)
			return -1;
		else if (i > 0)
			return 1;
		else
			return 0;
	}
}
