import java.util.Random;
import java.util.Vector;

/**
 * Computer opponent. Each turn it searches on its own thread and then hands the chosen move to the
 * board.
 */
public final class AiPlayer extends Player implements Runnable {
    private int depth;
    private static final Random random = new Random();

    AiPlayer(int team) {
	super(team);
	depth = 3;
    }

    final void setPieces(Vector pieces) {
	super.setPieces(pieces);
    }

    /**
     * Starts a new thread per turn so the search does not block the UI thread.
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
	BoardEvaluator baseEvaluator = new BoardEvaluator(this);
	// captures are mandatory: if the side to move can capture, only captures are considered
	if (canCapture(baseEvaluator)) {
	    for (int z1 = 0; z1 < 8; z1++) {
		for (int z2 = (z1 & 1); z2 < 8; z2 += 2) {
		    Position selectedPos = new Position(z1, z2);
		    // Skips squares without a piece of the side to move. During a multi-jump, selected
		    // restricts the move to the jumping piece.
		    if (signum(baseEvaluator.grid[z1][z2]) != baseEvaluator.team
			|| (baseEvaluator.selected != null
			    && !selectedPos.equals(baseEvaluator.selected))) {
			continue;
		    }
		    // Jumps land two rows and two columns away. Position.isValidMove decides whether each
		    // one is legal.
		    for (int wRow = -2; wRow <= 2; wRow += 4) {
			for (int wCol = -2; wCol <= 2; wCol += 4) {
			    Position whi = new Position(z1 + wRow, z2 + wCol);
			    if (Position.isValidMove(baseEvaluator.grid, selectedPos, whi)) {
				Position[] whichIsNotChecking = {selectedPos, whi};
				possibleMoves.addElement(whichIsNotChecking);
			    }
			}
		    }
		} // end for z2
	    } // end for z1
	} else { // try to move without capturing
	    for (int z1 = 0; z1 < 8; z1++) {
		for (int z2 = (z1 & 1); z2 < 8; z2 += 2) {
		    Position selectedPos = new Position(z1, z2);
		    if (signum(baseEvaluator.grid[z1][z2]) != baseEvaluator.team
			|| (baseEvaluator.selected != null
			    && !selectedPos.equals(baseEvaluator.selected))) {
			continue;
		    }
		    for (int wRow = -1; wRow <= 1; wRow += 2) {
			for (int wCol = -1; wCol <= 1; wCol += 2) {
			    Position whi = new Position(z1 + wRow, z2 + wCol);
			    if (Position.isValidMove(baseEvaluator.grid, selectedPos, whi)) {
				Position[] whichIsNotChecking = {selectedPos, whi};
				possibleMoves.addElement(whichIsNotChecking);
			    }
			}
		    }
		} // end for z2
	    } // end for z1
	}
	if (possibleMoves.isEmpty()) {
	    move = null; // no legal move left
	} else {
	    Position[] bestMove = null;
	    if (possibleMoves.size() == 1) {
		bestMove = (Position[]) possibleMoves.firstElement();
	    } else {
		Vector bestMoves = new Vector();
		// Moves that tie the best score are all kept, so the final pick varies among equally
		// scored moves.
		int bestRatio = 0;
		for (int i = 0; i < possibleMoves.size(); i++) {
		    BoardEvaluator possibleEvaluation = new BoardEvaluator(this, baseEvaluator);
		    Position[] checkingMove = (Position[]) possibleMoves.elementAt(i);
		    makeMove(possibleEvaluation, checkingMove[0], checkingMove[1]);
		    int secondBest = search(possibleEvaluation, depth);
		    if (secondBest >= bestRatio) {
			if (secondBest > bestRatio) {
			    bestRatio = secondBest;
			    bestMoves = new Vector();
			}
			bestMoves.addElement(checkingMove);
		    }
		}
		bestMove = (Position[]) bestMoves.elementAt(Math.abs(random.nextInt()) % bestMoves.size());
	    }
	    move = bestMove;
	}
	if (move != null) {
	    // The move is shown first, and the one-second pause lets the player see it. move is null
	    // when no legal move exists.
	    board.setHighlight(move[0], true);
	    board.selected = move[1];
	    board.repaintCell(board.selected);
	}
	try {
	    Thread.sleep(1000);
	} catch (InterruptedException ie) {}
	board.applyMove(move);
    }

    /**
     * Minimax: the AI's team maximizes and the opponent minimizes. 0 and 1638400 are the extremes.
     * A node with no legal moves returns its start value, 0 for the AI or 1638400 for the
     * opponent.
     */
    private int search(BoardEvaluator baseEvaluator, int level) {
	int ratio;
	if (baseEvaluator.team == team) {
	    ratio = 0;
	} else {
	    ratio = 1638400;
	}
	// Stops at the depth limit or once the position scores at an extreme.
	if (level == 0 || baseEvaluator.ratio == 0 || baseEvaluator.ratio == 1638400) {
	    return baseEvaluator.ratio;
	}
	if (canCapture(baseEvaluator)) {
	    for (int z1 = 0; z1 < 8; z1++) {
		for (int z2 = (z1 & 1); z2 < 8; z2 += 2) {
		    Position selectedPos = new Position(z1, z2);
		    if (signum(baseEvaluator.grid[z1][z2]) != baseEvaluator.team
			|| (baseEvaluator.selected != null
			    && !selectedPos.equals(baseEvaluator.selected))) {
			continue;
		    }
		    for (int wRow = -2; wRow <= 2; wRow += 4) {
			for (int wCol = -2; wCol <= 2; wCol += 4) {
			    Position whi = new Position(z1 + wRow, z2 + wCol);
			    if (Position.isValidMove(baseEvaluator.grid, selectedPos, whi)) {
				BoardEvaluator nextEvaluator = new BoardEvaluator(this, baseEvaluator);
				makeMove(nextEvaluator, selectedPos, whi);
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
	    // selected is only set when the same piece can capture again, and then the capture branch
	    // runs, so no selected check is needed here.
	    for (int z1 = 0; z1 < 8; z1++) {
		for (int z2 = (z1 & 1); z2 < 8; z2 += 2) {
		    Position chosenPiecePos = new Position(z1, z2);
		    if (signum(baseEvaluator.grid[z1][z2]) != baseEvaluator.team) {
			continue;
		    }
		    for (int wRow = -1; wRow <= 1; wRow += 2) {
			for (int wCol = -1; wCol <= 1; wCol += 2) {
			    Position whi = new Position(z1 + wRow, z2 + wCol);
			    if (Position.isValidMove(baseEvaluator.grid, chosenPiecePos, whi)) {
				BoardEvaluator nextEvaluator = new BoardEvaluator(this, baseEvaluator);
				makeMove(nextEvaluator, chosenPiecePos, whi);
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
    private void makeMove(BoardEvaluator evaluator, Position whi, Position chosenPiecePos) {
	Position.movePiece(evaluator.grid, whi, chosenPiecePos);
	evaluator.selected = null;
	// a plain piece reaching the far row is promoted
	if (((chosenPiecePos.row == 0 && evaluator.team == -1)
	     || (chosenPiecePos.row == 7 && evaluator.team == 1))
	    && Math.abs(Position.valueAt(evaluator.grid, chosenPiecePos)) == 1) {
	    // Doubling turns 1 into 2 or -1 into -2. The weight rises by 1, the difference between the
	    // two values.
	    evaluator.grid[chosenPiecePos.row][chosenPiecePos.col] <<= 1;
	    if (evaluator.team == team) {
		evaluator.ownWeight++;
	    } else {
		evaluator.oppWeight++;
	    }
	    evaluator.updateRatio();
	}
	if (Position.rowDistance(whi, chosenPiecePos) == 2) { // capturing
	    Position midPos = Position.midpoint(whi, chosenPiecePos);
	    // Removed weight is 1 for a plain piece and 2 for a doubled one.
	    int removed = Math.abs(Position.valueAt(evaluator.grid, midPos));
	    Position.setValueAt(evaluator.grid, midPos, 0);
	    if (evaluator.team == team) {
		evaluator.oppWeight -= removed;
	    } else {
		evaluator.ownWeight -= removed;
	    }
	    evaluator.updateRatio();
	    // If the jumping piece can capture again, the turn does not pass. selected forces that
	    // piece to continue.
	    if (Position.canCapture(evaluator.grid, chosenPiecePos)) {
		evaluator.selected = chosenPiecePos;
		return;
	    }
	}
	evaluator.team = -(evaluator.team);
    }

    private boolean canCapture(BoardEvaluator evaluator) {
	for (int z1 = 0; z1 < 8; z1++) {
	    for (int z2 = (z1 & 1); z2 < 8; z2 += 2) {
		if (signum(evaluator.grid[z1][z2]) == evaluator.team
		    && Position.canCapture(evaluator.grid, new Position(z1, z2))) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Maps a grid value to its team, 1 or -1, and an empty square to 0.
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
