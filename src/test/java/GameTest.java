/*
 * Single-player games are started through the menu keys, then checked or set up by reading and
 * writing the MIDlet's fields through reflection. Squares of Position's static board hold -2 and
 * -1 for black kings and men, 0 for empty, 1 and 2 for white men and kings, and 3 for light
 * squares. layOut rewrites that board and both piece lists so that black's turn can start on any
 * position. The tests share one running MIDlet, so each begins at the menu, and backToMenu clears
 * what a test leaves on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Single player against the computer, in one MIDlet: each test starts its game from the menu. */
public class GameTest {

    /**
     * Static, because JUnit makes a new instance for each test while the MIDlet must start only
     * once.
     */
    private static boolean started;

    @Before
    public void menu() {
        if (!started) Phone.start();
        started = true;
        Phone.waitFor("the menu", () -> Phone.showing("Screens"));
    }

    @After
    public void backToMenu() throws Exception {
        Displayable current = Phone.current();
        // Clears an alert a test leaves up, such as a winner or error alert.
        if (current instanceof Alert) Phone.dismiss();
        if (Phone.showing("BoardCanvas")) Phone.command(current, "endGameCommand");
    }

    /**
     * RIGHT sets white and LEFT sets black; two LEFT presses and then level - 1 RIGHT presses set
     * the level, so level 3 gives LEFT, LEFT, RIGHT, RIGHT.
     */
    private static Object newGame(boolean white, int level) throws Exception {
        for (int i = 0; i < 4; i++) Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);                               // SinglePlayer
        Phone.press(Canvas.UP);                                 // the colour row
        Phone.press(white ? Canvas.RIGHT : Canvas.LEFT);
        Phone.press(Canvas.DOWN);                               // the level row
        for (int i = 1; i < 3; i++) Phone.press(Canvas.LEFT);
        for (int i = 1; i < level; i++) Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the board", () -> Phone.showing("BoardCanvas"));
        return Phone.current();
    }

    private static int turn(Object board) throws Exception {
        // -1 while black is to move, 1 while white is.
        return (Integer) Phone.get(board, "turn");
    }

    /** b and w are men, B and W kings, . is empty; the light squares are filled in. */
    private static int[][] grid(String... rows) {
        int[][] grid = new int[8][8];
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                grid[r][c] = (r + c) % 2 == 1 ? 3 : "Bb.wW".indexOf(rows[r].charAt(c)) - 2;
        return grid;
    }

    /** Puts the game in play (black local, on turn) on the given board, then starts black's turn again. */
    private static Object layOut(String... rows) throws Exception {
        // Black against level 1, so black, moving first, is on turn.
        Object board = newGame(false, 1);
        Object[] players = (Object[]) Phone.get(board, "players");
        Vector black = (Vector) Phone.get(players[0], "pieces"), white = (Vector) Phone.get(players[2], "pieces");
        // The piece lists are emptied and refilled from the grid so that they agree with the new
        // board.
        black.removeAllElements();
        white.removeAllElements();
        Class<?> position = Phone.midletClass("Position");
        Constructor<?> square = position.getDeclaredConstructor(int.class, int.class);
        square.setAccessible(true);
        int[][] grid = grid(rows);
        for (int r = 0; r < 8; r++)
            for (int c = r % 2; c < 8; c += 2)
                if (grid[r][c] != 0) (grid[r][c] < 0 ? black : white).addElement(square.newInstance(r, c));
        Field field = position.getDeclaredField("board");
        field.setAccessible(true);
        field.set(null, grid);
        Method refreshTurn = players[0].getClass().getDeclaredMethod("refreshTurn");
        refreshTurn.setAccessible(true);
        // Run last, once the grid and both piece lists agree.
        refreshTurn.invoke(players[0]);
        return board;
    }

    @Test
    public void playsAgainstTheComputer() throws Exception {
        Object board = newGame(true, 1);
        // The computer plays black and moves first; turn becomes 1 once it has.
        Phone.waitFor("the computer's move", () -> turn(board) == 1);
        int moved = 0;
        // A single step puts -1 on one row-4 square and leaves 0 on one row-5 square, so the count
        // is 1 + 1 = 2.
        for (int c = 0; c < 8; c++) moved += (Phone.at(4, c) == -1 ? 1 : 0) + (Phone.at(5, c) == 0 ? 1 : 0);
        assertEquals("one black man stepped from row 5 to row 4", 2, moved);

        Phone.move(board, 2, 4, 3, 5);
        assertEquals(0, Phone.at(2, 4));
        assertEquals(1, Phone.at(3, 5));

        Phone.command(board, "aboutCommand");
        Phone.waitFor("the About alert", () -> Phone.current() instanceof Alert);
        assertEquals(AlertType.INFO, ((Alert) Phone.current()).getType());
        Phone.dismiss();
        Phone.waitFor("the board", () -> Phone.current() == board);
        Phone.command(board, "endGameCommand");
        Phone.waitFor("the menu", () -> Phone.showing("Screens"));
    }

    @Test
    public void stepsAndJumps() {
        // Black king on (3,5), white king on (4,2), white man on (4,4), black men on (5,1), (5,5)
        // and (6,4); black men move toward row 0.
        int[][] grid = grid("........", "........", "........", ".....B..", "..W.w...", ".b...b..", "....b...", "........");
        // isValidMove takes the grid as an argument, so these checks don't touch the game in play.
        assertTrue(Position.isValidMove(grid, new Position(5, 1), new Position(4, 0)));
        assertFalse("a man steps forward only", Position.isValidMove(grid, new Position(5, 1), new Position(6, 0)));
        assertFalse("not off the board", Position.isValidMove(grid, new Position(5, 1), new Position(4, -1)));
        assertTrue("a king steps back", Position.isValidMove(grid, new Position(3, 5), new Position(4, 6)));
        assertTrue("a king steps forward", Position.isValidMove(grid, new Position(3, 5), new Position(2, 4)));
        // The jump from (5,1) to (3,3) would pass over the white king on (4,2).
        assertFalse("a man may not jump a king", Position.isValidMove(grid, new Position(5, 1), new Position(3, 3)));
        assertTrue("a man jumps a man", Position.isValidMove(grid, new Position(5, 5), new Position(3, 3)));
        assertFalse("nor its own side", Position.isValidMove(grid, new Position(6, 4), new Position(4, 6)));
        assertFalse("a jump needs a piece between", Position.isValidMove(grid, new Position(5, 5), new Position(3, 7)));
    }

    @Test
    public void capturesAreMandatoryForBothSides() throws Exception {
        // Black men stand on (5,1) and (5,5) and a white man on (4,2); only (5,1) can jump, so
        // (5,5) is offered nothing.
        Object board = layOut("........", "........", "........", "........", "..w.....", ".b...b..", "........", "........");
        Phone.fireAt(board, 5, 5);
        assertEquals("no step is offered while a jump exists", "[]", Phone.get(board, "targets").toString());
        // FIRE on a plain step square leaves the man on (5,5).
        Phone.fireAt(board, 4, 4);
        assertEquals(-1, Phone.at(5, 5));
        Phone.fireAt(board, 5, 1);
        assertEquals("[(3,3)]", Phone.get(board, "targets").toString());
        backToMenu();

        // After black steps to (4,4), the white man on (3,5) can jump it to (5,3), and the
        // computer takes that jump rather than moving the man on (1,1).
        Object second = layOut("........", ".w......", "........", ".....w..", "........", "...b....", "........", ".b......");
        Phone.move(second, 5, 3, 4, 4);
        Phone.waitFor("the computer's move", () -> turn(second) == -1);
        assertEquals("the computer jumped", 1, Phone.at(5, 3));
        assertEquals(0, Phone.at(4, 4));
        assertEquals(1, Phone.at(1, 1));
    }

    @Test
    public void aPieceThatCanJumpAgainKeepsTheTurn() throws Exception {
        // Black jumps from (5,1) over (4,2) to (3,3) and can then jump (2,4) to (1,5); meanwhile
        // the man on (5,5) may not jump (4,6).
        Object board = layOut("........", "........", "....w...", "........", "..w...w.", ".b...b..", "........", "........");
        Phone.move(board, 5, 1, 3, 3);
        assertEquals(-1, turn(board));
        Phone.fireAt(board, 5, 5);
        assertEquals("only the jumping piece may move", "[]", Phone.get(board, "targets").toString());
        // (3,7) is where the (5,5) man would land after jumping (4,6).
        Phone.fireAt(board, 3, 7);
        assertEquals(-1, Phone.at(5, 5));
        Phone.move(board, 3, 3, 1, 5);
        assertEquals(0, Phone.at(2, 4));
        // The second jump empties (2,4) and hands the turn to white.
        assertEquals(1, turn(board));
    }

    @Test
    public void aManOnTheFarRowIsCrowned() throws Exception {
        // The black man on (1,1) steps onto row 0.
        Object board = layOut("........", ".b......", "......w.", "........", "........", "........", "........", "........");
        Phone.move(board, 1, 1, 0, 2);
        assertEquals(-2, Phone.at(0, 2));
    }

    @Test
    public void aSideWithNoMoveLoses() throws Exception {
        // Black's jump removes the only white piece, which leaves white with no move.
        Object board = layOut("........", "........", "........", "........", "..w.....", ".b......", "........", "........");
        Phone.move(board, 5, 1, 3, 3);
        Phone.waitFor("the winner alert", () -> Phone.current() instanceof Alert);
        assertEquals("Black player won!", ((Alert) Phone.current()).getString());
        Phone.dismiss();
        Phone.waitFor("the menu", () -> Phone.showing("Screens"));
    }

    @Test
    public void aMissingImageShowsTheErrorOverTheMenu() throws Exception {
        File image = new File("target/classes/muovibile.png"), aside = new File("target/muovibile.png");
        Field images = Phone.midletClass("BoardCanvas").getDeclaredField("images");
        images.setAccessible(true);
        // Clearing the static images cache makes the next game load the picture anew; it is
        // cleared again in finally so later games reload it once the file is back.
        images.set(null, null);
        assertTrue(image.renameTo(aside));
        try {
            for (int i = 0; i < 4; i++) Phone.press(Canvas.UP);
            Phone.press(Canvas.FIRE);                           // SinglePlayer
            // The second FIRE starts the game from the settings screen as it stands.
            Phone.press(Canvas.FIRE);
            Phone.waitFor("the error alert", () -> Phone.current() instanceof Alert);
            assertEquals(AlertType.ERROR, ((Alert) Phone.current()).getType());
            Phone.dismiss();
            Phone.waitFor("the menu", () -> Phone.showing("Screens"));
        } finally {
            // Put back in finally, so the file returns even when an assertion fails.
            aside.renameTo(image);
            images.set(null, null);
        }
    }

    @Test
    public void theMoveLimitEndsTheGameAndTheKeysStillWork() throws Exception {
        Object board = newGame(false, 1);
        Field moveCount = board.getClass().getDeclaredField("moveCount");
        moveCount.setAccessible(true);
        // Set so that the single move below ends the game with an ERROR alert.
        moveCount.setInt(board, 16);
        Phone.move(board, 5, 1, 4, 0);
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertEquals(AlertType.ERROR, ((Alert) Phone.current()).getType());
        Phone.dismiss();
        Phone.waitFor("the menu", () -> Phone.showing("Screens"));
        Object menu = Phone.current();
        Phone.press(Canvas.DOWN);
        // The menu still answers keys: DOWN moves the selection from 0 to 1.
        assertEquals(1, Phone.get(menu, "selectedIndex"));
    }
}
