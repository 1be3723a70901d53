/*
 * Holds a player's team, board canvas, piece list and the piece that must keep jumping. hasCapture
 * and hasMove scan the piece list against the shared Position.board, and canContinueJump checks
 * whether forcedPiece can still capture. Subclasses override onMove, refreshTurn and disconnect.
 */
import java.util.Vector;

class Player {

    int      team;
    BoardCanvas board;
    Vector   pieces;
    Position forcedPiece;

    public Player(int team) {
        this.team = team;
    }

    final boolean hasCapture() {
        for (int i=0; i<pieces.size(); ++i) {
            Position pos = (Position) pieces.elementAt(i);
            if (Position.canCapture(Position.board, pos))
                return true;
        }
        return false;
    }

    final boolean hasMove() {
        for (int i=0; i<pieces.size(); ++i) {
            Position pos = (Position) pieces.elementAt(i);
            if ( pos.canMoveTo( new Position(pos.row+1,pos.col+1) ) ||
                 pos.canMoveTo( new Position(pos.row+1,pos.col-1) ) ||
                 pos.canMoveTo( new Position(pos.row-1,pos.col+1) ) ||
                 pos.canMoveTo( new Position(pos.row-1,pos.col-1) ) ||
                 Position.canCapture(Position.board, pos)
               )
               return true;
        }
        return false;
    }

    void setPieces(Vector pieces) { this.pieces = pieces; }

    final boolean canContinueJump() {
        // False when forcedPiece is null or can no longer capture, so a finished jump chain no
        // longer restricts moves.
        return !( forcedPiece == null || ! Position.canCapture(Position.board, forcedPiece) );
    }

    void onMove(Position[] move) { }

    void refreshTurn() {
        if (!hasCapture() && !hasMove()) {
            board.applyMove(null);
        }
    }

    void disconnect() { }

}
