/**
  The board evaluator.
  <p> Stores information like the
      player's won pieces, the
      number of turns acumulated,
      the cell the AI has selected
      to move and other.
  */
final class BoardEvaluator {

    // Current state of the board
    int[][] grid;

    // Weights
    int ratio, ownWeight, oppWeight;

    // Current selected piece
    Position selected;
    // Player team
    int team;

    // AI owner of the evaluator
    private final AiPlayer owner;

    // Constructor
    BoardEvaluator(AiPlayer player) {
        // Starts from a private copy of the live board, counting weights from it.
        owner    = player;                          // Set owner
        team     = player.team;                     // Set team
        grid     = copyGrid(Position.board);        // Copy board
        selected = player.forcedPiece;              // Copy selected
        evaluate();                                 // Evaluate
    }

    /**
     * The copy constructor reuses the source weights instead of recounting them.
     */
    BoardEvaluator(AiPlayer player, BoardEvaluator source) {
        owner    = player;                          // Set owner
        team     = source.team;                     // Set team
        grid     = copyGrid(source.grid);           // Copy board
        selected = source.selected;                 // Copy selected
        ratio    = source.ratio;                    // Copy ratio
        ownWeight = source.ownWeight;               // Copy weight of player's pieces
        oppWeight = source.oppWeight;               // Copy weight of opponent's pieces
    }

    final void updateRatio() {
        // The ratio is fixed point with 16 fractional bits: own 6, opponent 4 gives (6<<16)/4 =
        // 98304, i.e. 1.5.
        if (oppWeight > 0)  ratio = (ownWeight<<16) / oppWeight;       // Calcule ratio
        else ratio = 100<<14;                                          // No opponent weight, fixed high ratio
    }

    private void evaluate() {
        for (int r = 0; r < 8; ++r) {                   // Each row
            // Starting at r&1 visits only playable cells: columns 0,2,4,6 on even rows and 1,3,5,7
            // on odd rows.
            for (int c = r&1; c < 8; c += 2) {          // Each column
                // Cell codes: team is a man, team<<1 a king, and their negatives the opponent's
                // pieces; men weigh 1 and kings 2.
                if ( grid[r][c] == owner.team )                 // Piece of the player, add one
                    ++ownWeight;
                else if ( grid[r][c] == owner.team << 1 )       // Player's piece in king
                    ownWeight += 2;                             // Add two
                else if ( grid[r][c] == -owner.team )           // Opponent's piece, add ones
                    ++oppWeight;
                else if ( grid[r][c] == owner.team*(-2) )       // Opponent's piece in king
                    oppWeight += 2;                             // Add two
            }
        }
        // Update the weight ratio
        updateRatio();
    }

    // Copies the board
    private static int[][] copyGrid(int[][] source) {
        // A deep copy, so changes to the evaluator grid never reach the source board.
        int[][] copy = new int[8][8];
        for (int i = 0; i < 8; ++i) System.arraycopy(source[i], 0, copy[i], 0, 8);
        return copy;
    }

}
