/*
 * Computer checkers player that picks its move on a background thread, using a fixed-depth minimax
 * search over copied boards. refreshTurn starts run, which lists the legal moves for the current
 * position, offering only jumps when any jump exists. run scores each move by applying it to a
 * BoardEvaluator copy through makeMove and recursing with search, then picks at random among the
 * top scores. makeMove handles promotion, captured-piece weights and continuing jumps, and hands
 * the turn to the other side only when the turn really ends. The chosen move is highlighted, shown
 * for a second, then handed to the board's applyMove.
 */
import java.util.Random;
import java.util.Vector;

public final class AiPlayer extends Player implements Runnable {
    /**
     * Number of plies search looks below each root candidate; starts at 3 and setDepth overwrites
     * it.
     */
    private int depth;
    /**
     * Shared by all AI players; it breaks ties between equally scored moves.
     */
    private static final Random random = new Random();

    AiPlayer(int team) {
	super(team);
	depth = 3;
    }

    final void setPieces(Vector pieces) {
	super.setPieces(pieces);
    }

    /**
     * Each call starts a new thread, so the search and the one-second pause in run never block the
     * caller; the result reaches the game only through board.applyMove at the end of run.
     */
    final void refreshTurn() {
	new Thread(this).start();
    }

    final void setDepth(int depth) {
	this.depth = depth;
    }

    public final void run() {
	Position[] move = null;
	Vector possibleMoves = new Vector();
	// Snapshot of the current position; every candidate is tried on its own copy, so this one
	// stays untouched.
	BoardEvaluator baseEvaluator = new BoardEvaluator(this);
	// captures are mandatory: if the side to move can capture, only captures are considered
	if (canCapture(baseEvaluator)) {
	    for (int row = 0; row < 8; row++) {
		// Starting the column at row & 1 and stepping by 2 visits only squares where row + col is
		// even, 4 per row and 32 in all: row 0 gives columns 0, 2, 4, 6 and row 1 gives 1, 3, 5,
		// 7.
		for (int col = (row & 1); col < 8; col += 2) {
		    Position from = new Position(row, col);
		    // Skips squares that do not hold a piece of the side to move; while selected is set
		    // during a jump sequence, only that piece may move.
		    if (signum(baseEvaluator.grid[row][col]) != baseEvaluator.team
			|| (baseEvaluator.selected != null
			    && !from.equals(baseEvaluator.selected))) {
			continue;
		    }
		    // Steps of -2 and +2 in both directions give the four diagonal jump targets;
		    // isValidMove drops off-board or illegal ones.
		    for (int rowStep = -2; rowStep <= 2; rowStep += 4) {
			for (int colStep = -2; colStep <= 2; colStep += 4) {
			    Position to = new Position(row + rowStep, col + colStep);
			    if (Position.isValidMove(baseEvaluator.grid, from, to)) {
				Position[] candidate = {from, to};
				possibleMoves.addElement(candidate);
			    }
			}
		    }
		} // end for col
	    } // end for row
	} else { // try to move without capturing
	    for (int row = 0; row < 8; row++) {
		for (int col = (row & 1); col < 8; col += 2) {
		    Position from = new Position(row, col);
		    if (signum(baseEvaluator.grid[row][col]) != baseEvaluator.team
			|| (baseEvaluator.selected != null
			    && !from.equals(baseEvaluator.selected))) {
			continue;
		    }
		    // Steps of -1 and +1 give the four diagonal neighbours.
		    for (int rowStep = -1; rowStep <= 1; rowStep += 2) {
			for (int colStep = -1; colStep <= 1; colStep += 2) {
			    Position to = new Position(row + rowStep, col + colStep);
			    if (Position.isValidMove(baseEvaluator.grid, from, to)) {
				Position[] candidate = {from, to};
				possibleMoves.addElement(candidate);
			    }
			}
		    }
		} // end for col
	    } // end for row
	}
	if (possibleMoves.isEmpty()) {
	    move = null; // no legal move left
	} else {
	    Position[] bestMove = null;
	    // A single legal move is played without searching.
	    if (possibleMoves.size() == 1) {
		bestMove = (Position[]) possibleMoves.firstElement();
	    } else {
		Vector bestMoves = new Vector();
		// A higher score restarts bestMoves and an equal one is appended, so every top-scoring
		// candidate ends up in the list; scores 5, 7, 7 keep the second and third.
		int bestRatio = 0;
		for (int i = 0; i < possibleMoves.size(); i++) {
		    BoardEvaluator evaluation = new BoardEvaluator(this, baseEvaluator);
		    Position[] candidate = (Position[]) possibleMoves.elementAt(i);
		    makeMove(evaluation, candidate[0], candidate[1]);
		    // search starts from the position after the candidate, so depth counts the plies below
		    // it.
		    int score = search(evaluation, depth);
		    if (score >= bestRatio) {
			if (score > bestRatio) {
			    bestRatio = score;
			    bestMoves = new Vector();
			}
			bestMoves.addElement(candidate);
		    }
		}
		bestMove = (Position[]) bestMoves.elementAt(Math.abs(random.nextInt()) % bestMoves.size());
	    }
	    move = bestMove;
	}
	// move is null when no legal move exists; then nothing is highlighted, and null is still
	// passed to applyMove after the pause.
	if (move != null) {
	    board.setHighlight(move[0], true);
	    board.selected = move[1];
	    board.repaintCell(board.selected);
	}
	// Keeps the highlighted source and target on screen for one second before the move is applied;
	// an interrupt only shortens the wait.
	try {
	    Thread.sleep(1000);
	} catch (InterruptedException ie) {}
	board.applyMove(move);
    }

    /**
     * Minimax value of a position: it maximises when the evaluator's side to move is this player's
     * team and minimises otherwise, checked at every level, so a multi-jump that keeps the same
     * side to move is handled. At depth 0, or when ratio already equals 0 or 1638400, the ratio is
     * returned as is. These two values are also the starting max and min, so a side with no legal
     * move returns 0 for this player and 1638400 for the opponent.
     */
    private int search(BoardEvaluator baseEvaluator, int level) {
	int ratio;
	if (baseEvaluator.team == team) {
	    ratio = 0;
	} else {
	    ratio = 1638400;
	}
	if (level == 0 || baseEvaluator.ratio == 0 || baseEvaluator.ratio == 1638400) {
	    return baseEvaluator.ratio;
	}
	if (canCapture(baseEvaluator)) {
	    for (int row = 0; row < 8; row++) {
		for (int col = (row & 1); col < 8; col += 2) {
		    Position from = new Position(row, col);
		    if (signum(baseEvaluator.grid[row][col]) != baseEvaluator.team
			|| (baseEvaluator.selected != null
			    && !from.equals(baseEvaluator.selected))) {
			continue;
		    }
		    for (int rowStep = -2; rowStep <= 2; rowStep += 4) {
			for (int colStep = -2; colStep <= 2; colStep += 4) {
			    Position to = new Position(row + rowStep, col + colStep);
			    if (Position.isValidMove(baseEvaluator.grid, from, to)) {
				BoardEvaluator nextEvaluator = new BoardEvaluator(this, baseEvaluator);
				makeMove(nextEvaluator, from, to);
				if (baseEvaluator.team == team) {
				    ratio = Math.max(search(nextEvaluator, level-1), ratio);
				} else {
				    ratio = Math.min(search(nextEvaluator, level-1), ratio);
				}
			    }
			}
		    }
		}
	    }
	} else {
	    for (int row = 0; row < 8; row++) {
		for (int col = (row & 1); col < 8; col += 2) {
		    Position from = new Position(row, col);
		    if (signum(baseEvaluator.grid[row][col]) != baseEvaluator.team) {
			continue;
		    }
		    for (int rowStep = -1; rowStep <= 1; rowStep += 2) {
			for (int colStep = -1; colStep <= 1; colStep += 2) {
			    Position to = new Position(row + rowStep, col + colStep);
			    if (Position.isValidMove(baseEvaluator.grid, from, to)) {
				BoardEvaluator nextEvaluator = new BoardEvaluator(this, baseEvaluator);
				makeMove(nextEvaluator, from, to);
				if (baseEvaluator.team == team) {
				    ratio = Math.max(search(nextEvaluator, level-1), ratio);
				} else {
				    ratio = Math.min(search(nextEvaluator, level-1), ratio);
				}
			    }
			}
		    }
		}
	    }
	}
	return ratio;
    }

    /**
     * Moves the piece from the second argument's square to the third argument's square.
     */
    private void makeMove(BoardEvaluator evaluator, Position from, Position to) {
	Position.movePiece(evaluator.grid, from, to);
	// Cleared first; it is set again below only when the moving piece can keep jumping.
	evaluator.selected = null;
	// a plain piece reaching the far row is promoted
	if (((to.row == 0 && evaluator.team == -1)
	     || (to.row == 7 && evaluator.team == 1))
	    && Math.abs(Position.valueAt(evaluator.grid, to)) == 1) {
	    // Doubling marks the piece as promoted: a value of 1 or -1 becomes 2 or -2, and the
	    // mover's weight grows by the difference of 1.
	    evaluator.grid[to.row][to.col] <<= 1;
	    if (evaluator.team == team) {
		evaluator.ownWeight++;
	    } else {
		evaluator.oppWeight++;
	    }
	    evaluator.updateRatio();
	}
	// A move of two rows is a jump, and the jumped piece sits at the midpoint of from and to.
	if (Position.rowDistance(from, to) == 2) { // capturing
	    Position midPos = Position.midpoint(from, to);
	    int removed = Math.abs(Position.valueAt(evaluator.grid, midPos));
	    Position.setValueAt(evaluator.grid, midPos, 0);
	    if (evaluator.team == team) {
		// The captured piece's absolute value is taken from the other side's weight.
		evaluator.oppWeight -= removed;
	    } else {
		evaluator.ownWeight -= removed;
	    }
	    evaluator.updateRatio();
	    // If the same piece can jump again from its landing square, the turn stays with this side
	    // and only that piece may move next, so the team is not flipped.
	    if (Position.canCapture(evaluator.grid, to)) {
		evaluator.selected = to;
		return;
	    }
	}
	// Teams are 1 and -1, so negation passes the turn to the other side.
	evaluator.team = -(evaluator.team);
    }

    /**
     * True when any piece of the side to move has a jump available; run and search use it to make
     * jumps mandatory.
     */
    private boolean canCapture(BoardEvaluator evaluator) {
	for (int row = 0; row < 8; row++) {
	    for (int col = (row & 1); col < 8; col += 2) {
		if (signum(evaluator.grid[row][col]) == evaluator.team
		    && Position.canCapture(evaluator.grid, new Position(row, col))) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Reduces a cell value to its owner's team (positive 1, negative -1, empty 0), so plain and
     * promoted pieces compare equally against team.
     */
    private static int signum(int value) {
	if (value > 0) {
	    return 1;
	} else if (value < 0) {
	    return -1;
	}
	return 0;
    }
}
