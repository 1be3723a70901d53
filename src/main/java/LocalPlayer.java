import java.util.Stack;

import javax.microedition.lcdui.Canvas;

/**
    Local player.
    */
final class LocalPlayer extends Player {

    // Whether a capture is available
    private boolean mustCapture;
    // Target
    private Position target;

    // Constructor
    LocalPlayer(int team) { super(team); }

    /**
        Handles a key pressed.

        @param keyCode
            The pressed key code
    
        */
    final void handleKey(int keyCode) {
        // The first key press starts the cursor on the hovered piece, or on the cell (4,4) if
        // none.
        if (board.selected == null) {
            if (board.hover == null) board.selected = new Position(4,4);
            else board.selected = new Position(board.hover);
        }

        // The old cursor cell is kept so it can be repainted once the cursor moves.
        board.lastSelected = board.selected;
        // The cursor is copied so moving it never alters lastSelected or hover.
        board.selected = new Position(board.selected);
        switch ( board.getGameAction(keyCode) ) {
            // direction flips the arrow keys to match the board's orientation for this player.
            case Canvas.UP:     board.selected.row -= board.direction;   break;
            case Canvas.DOWN:   board.selected.row += board.direction;   break;
            case Canvas.LEFT:   board.selected.col -= board.direction;   break;
            case Canvas.RIGHT:  board.selected.col += board.direction;   break;
            case Canvas.FIRE:
                // FIRE on a cell that is not ours does nothing while no piece is picked.
                if (board.hover == null && !board.selected.isSideOf(team)) return;
                // FIRE on another own piece moves the selection to it and clears the old one's
                // highlights.
                if ( board.selected.isSideOf(team) &&
                   ! board.selected.equals(board.hover) ) {
                    if (board.hover != null && board.hover.isSideOf(team)) selectPiece(board.hover, false);
                    selectPiece(board.selected, true);
                    return;
                }
                // Otherwise FIRE tries to move the hovered piece to the cursor cell, if it is
                // empty and the move is valid.
                Position from = board.hover;                    // Get from position
                selectPiece(from, false);                       // Deselect
                if ( Position.valueAt(Position.board,board.selected) == 0       // Cell is empty?
                     && isValidMove(from, board.selected) ) {
                    target = board.selected;
                    board.applyMove(new Position[]{from, board.selected});
                }
                return;
            default: return;
        }

        // Avoid positions out of the board size
        board.selected.row &= 7;                                // Force numbers to be between
        board.selected.col &= 7;                                // 0 and 7 (0111b)

        board.repaintCell(  board.lastSelected   );
        board.repaintCell(  board.selected  );
    }

    private void selectPiece(Position source, boolean select) {
        Stack path = new Stack();
        // A cell with value 8 gets no path search.
        if ( Position.valueAt(Position.board,source) == 8 ) return;
        // mustCapture holds whether a capture is available; then only two-cell jumps are searched.
        int step = (mustCapture?2:1);                                   // Go (one|two) cell
        // Search for diagonal path
        for (int rows = -step;rows <= step; rows += (step<<1))
            for (int cols = -step;cols <= step; cols += (step<<1))
                if (isValidMove(source, new Position(source.row+rows,source.col+cols)))
                    path.push(new Position(source.row+rows,source.col+cols));

        path.trimToSize();                                              // Avoid extra size
        board.targets = path;                                           // Set path
        board.setHighlight(source, select);                             // Highlight
        board.hover = select ? source : null;                           // Update hover
        for (int i=0; i<path.size(); ++i)                               // Find all in path
            board.repaintCell((Position) path.elementAt(i));            // Repaint cell
    }

    private boolean isValidMove(Position fromCell, Position toCell) {
        if (fromCell.canMoveTo(toCell)) {
            // While any capture is available, only two-row jumps count as valid.
            if (mustCapture && Position.rowDistance(fromCell, toCell) != 2 ) {
                return false;
            }
            // During a jump chain only forcedPiece may move, and only by jumping.
            return !canContinueJump() || Position.rowDistance(fromCell,toCell) == 2 && ( fromCell.equals(forcedPiece) );
        } else return false;
    }

    final void refreshTurn() {
        // The capture flag is refreshed at the start of every turn, before any validation.
        mustCapture = hasCapture();
        board.selected = target;
        // With neither a move nor a capture left, applyMove(null) ends the game.
        if (!hasMove() && !mustCapture)
            board.applyMove(null);
        // A pending jump chain reselects the forced piece so its jumps are highlighted.
        if (canContinueJump()) selectPiece(forcedPiece, true);
    }

}
