/*
 * Menu canvas that draws and drives the screens shown before a game starts; one instance is shared
 * through getInstance. screenState chooses both what paint draws and how keyPressed reacts: 0 is
 * the main menu, 1 the colour and difficulty for a single-player game, 2 the server or client
 * choice, 3 the colour choice after choosing server, and 4 a waiting screen. FIRE moves between
 * states or starts a BoardCanvas, and the Back command returns to the main menu. Picking from the
 * language list loads that language, stores its code in a record store and rebuilds the instance
 * so every label is looked up again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Screens extends Canvas implements CommandListener {
    /**
     * Meaning depends on screenState: menu row 0 to 4 in state 0, 0 for black and 1 for white in
     * states 1 and 3, and 0 for server and 1 for client in state 2.
     */
    private int selectedIndex;
    private Image logoImage;
    private Image backgroundImage;
    private Image whitePawnImage;
    private Image blackPawnImage;
    private Image searchImage;
    private Image waitImage;
    /**
     * Single shared instance; commandAction sets it to null to force a rebuild with fresh
     * translations.
     */
    private static Screens instance;
    /**
     * Its label is looked up once at construction, which is why a language change needs a new
     * instance.
     */
    private final Command backCommand =
		new Command(Localizer.lookup("Back"), Command.BACK, 1);
    /**
     * On screen 1, true focuses the player row and false the level row; UP and DOWN switch it, and
     * LEFT and RIGHT act on the focused row.
     */
    private boolean playerFocus = true;
    /**
     * Difficulty from 1 to 3, kept in range by the LEFT and RIGHT handlers and passed to
     * BoardCanvas.setLevel.
     */
    private int level = 2;
    private int screenState = 0;
    /**
     * Order matches the selectedIndex cases handled for FIRE on screen 0, and the icons in
     * menuIcons.
     */
    private String[] menuItems;
    private Image[] menuIcons;
    static final boolean firstTurnFlag = BoardCanvas.debugMode;
    static final boolean debug = false;

    private Screens() {
	selectedIndex = 0;
	menuItems = new String[]{ Localizer.lookup("SinglePlayer"),
				  Localizer.lookup("MultiPlayer"),
				  Localizer.lookup("Change language"),
				  Localizer.lookup("About\u2026"),
				  Localizer.lookup("Exit")
	};

	try {
	    backgroundImage = Image.createImage("/bianco.png");
	    whitePawnImage = Image.createImage("/pedinabianca.png");
	    blackPawnImage = Image.createImage("/pedinanera.png");
	    logoImage = Image.createImage("/logo.png");
	    waitImage = Image.createImage("/wait.png");
	    searchImage = Image.createImage("/search.png");
	    // The first two icons come from BoardCanvas.scaleTile at size 16 over the background
	    // image; the rest load directly.
	    menuIcons = new Image[]{
		BoardCanvas.scaleTile(whitePawnImage, 16, backgroundImage),
		BoardCanvas.scaleTile(waitImage, 16, backgroundImage),
		Image.createImage("/lang.png"),
		Image.createImage("/info.png"),
		Image.createImage("/exit.png")
	    };
	} catch (IOException ioe) {
	    // Fields assigned after the failing image stay null, and an error alert replaces the
	    // current screen.
	    ioe.printStackTrace();
	    Jeckers.getDisplay().setCurrent(
					    new Alert(Localizer.lookup("Error"),
						      Localizer.lookup("can't find a needed image file"),
						      null,
						      AlertType.ERROR)
					    );
	}
	addCommand(backCommand);
	setCommandListener(this);
    }

    public final void paint(Graphics g) {
	int screenWidth = getWidth();
	int screenHeight = getHeight();
	// Tiles the background only over the clip rectangle, stepping by the image size, so a partial
	// repaint redraws just the dirty area.
	for (int x = g.getClipX(); x < g.getClipX() + g.getClipWidth(); x += backgroundImage.getWidth()) {
	    for (int y = g.getClipY(); y < g.getClipY() + g.getClipHeight(); y += backgroundImage.getHeight()) {
		g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	}
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	switch (screenState) {
	case 0: {
	    // Rows are a tenth of the height apart and start at mid-screen: on a 200-pixel canvas row
	    // i sits at y = 100 + 20i, so the five rows span 100 to 180.
	    int itemSpacing = screenHeight / 10;
	    int iconOffset = selectedIndex * itemSpacing;
	    g.drawImage(whitePawnImage, getWidth()/2 - 21, 5,
			Graphics.TOP|Graphics.HCENTER);
	    g.drawImage(logoImage, getWidth()/2, 0,
			Graphics.TOP|Graphics.HCENTER);
	    // This left-edge icon follows the selected row; the selected row's own icon is drawn
	    // against the right edge in the loop below.
	    g.drawImage(menuIcons[0], 0, screenHeight/2+iconOffset, Graphics.TOP | Graphics.LEFT);
	    g.setColor(0, 255, 0);
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
	    g.drawString("DEMO", screenWidth/2, 48, Graphics.TOP|Graphics.HCENTER);
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	    g.setColor(0, 0, 0);
	    for (int i = 0; i < menuItems.length; i++) {
		if (i == selectedIndex) {
		    g.setColor(255, 255, 0);
		    g.drawImage(menuIcons[i], screenWidth, screenHeight/2+itemSpacing*i,
				Graphics.TOP|Graphics.RIGHT);
		} else {
		    g.setColor(0, 0, 0);
		}
		g.drawString(menuItems[i], screenWidth/2, screenHeight/2+itemSpacing*i,
			     Graphics.TOP|Graphics.HCENTER);
	    }
	    break;
	}
	case 1: {
	    if (!playerFocus) {
		g.setColor(255, 255, 0);
	    } else {
		g.setColor(0, 0, 0);
	    }
	    g.drawString(Localizer.lookup("Select level:"), screenWidth/2,
			 screenHeight/2, Graphics.TOP|Graphics.HCENTER);
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
	    if (level == 1) {
		g.drawString(Localizer.lookup("Easy\u00bb"), screenWidth/2, screenHeight/2 + 20,
			     Graphics.TOP|Graphics.HCENTER);
	    } else if (level == 2) {
		g.drawString(Localizer.lookup("\u00abMedium\u00bb"), screenWidth/2,
			     screenHeight/2 + 20,
			     Graphics.TOP|Graphics.HCENTER);
	    } else {
		g.drawString(Localizer.lookup("\u00abDifficult"), screenWidth/2, screenHeight/2 + 20,
			     Graphics.TOP|Graphics.HCENTER);
	    }
	    Image img = whitePawnImage;
	    if (selectedIndex == 0) {
		img = blackPawnImage;
	    }
	    // One pawn per difficulty level at quarter-width steps: level 3 on a 240-pixel width puts
	    // them at x = 60, 120 and 180, drawn black when black is chosen.
	    for (int i = 1; i <= level; i++) {
		g.drawImage(img, screenWidth/4 * i,
			    screenHeight/4 * 3,
			    Graphics.TOP|Graphics.HCENTER);
	    }
	    // falls through: the level screen also shows the player choice
	}
	case 3: {
	    if (playerFocus) {
		g.setColor(255, 255, 0);
	    } else {
		g.setColor(0, 0, 0);
	    }
	    g.drawString(Localizer.lookup("Select player:"), screenWidth/2, 0, Graphics.TOP|Graphics.HCENTER);
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
	    if (selectedIndex == 0) {
		g.drawString(Localizer.lookup("Current: Black"), screenWidth/2, screenHeight/4,
			     Graphics.TOP|Graphics.HCENTER);
		// The 48-pixel frame marks the chosen side: black's pawn is drawn at the left edge and
		// white's at the right.
		g.drawRect(1, screenHeight/4+10, 48, 48);
	    } else {
		g.drawRect(screenWidth-49, screenHeight/4+10, 48, 48);
		g.drawString(Localizer.lookup("Current: White"), screenWidth/2, screenHeight/4,
			     Graphics.TOP|Graphics.HCENTER);
	    }
	    g.drawImage(blackPawnImage,
			0, screenHeight/4 + 10, Graphics.TOP|Graphics.LEFT);
	    g.drawImage(whitePawnImage,
			screenWidth, screenHeight/4 + 10, Graphics.TOP|Graphics.RIGHT);
	    g.setColor(255, 255, 0);
	    break;
	}
	case 2: {
	    g.drawString(Localizer.lookup("Select mode:"), screenWidth/2, 0,
			 Graphics.TOP|Graphics.HCENTER);
	    g.drawImage(waitImage, 0, screenHeight/2, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(searchImage, screenWidth, screenHeight/2, Graphics.TOP|Graphics.RIGHT);
	    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
	    if (selectedIndex == 0) {
		g.drawString(Localizer.lookup("Current: Server"), screenWidth/2, 20, Graphics.TOP|Graphics.HCENTER);
		g.setColor(255, 255, 0);
		g.drawRect(1, screenHeight/2, 48, 48);
	    } else {
		g.drawString(Localizer.lookup("Current: Client"), screenWidth/2, 20, Graphics.TOP|Graphics.HCENTER);
		g.setColor(255, 255, 0);
		g.drawRect(screenWidth-49, screenHeight/2, 48, 48);
	    }
	    break;
	}
	case 4: {
	    g.drawString(Localizer.lookup("Waiting\u2026"), screenWidth/2, 20,
			 Graphics.TOP|Graphics.HCENTER);
	    g.drawImage(waitImage, screenWidth/2, screenHeight/2, Graphics.TOP | Graphics.HCENTER);
	}
	}
    }

    /**
     * Keys are mapped through getGameAction, so they follow the device's own direction and fire
     * layout. Keys that a screen does not handle return early and skip the repaint at the end.
     */
    protected final void keyPressed(int keyCode) {
	switch (getGameAction(keyCode)) {
	case UP: {
	    switch (screenState) {
	    case 1:
		if (playerFocus == false) {
		    playerFocus = true;
		}
		break;
	    case 0:
		// Clamped to the first row; DOWN likewise stops at the last of the five rows, index 4.
		selectedIndex = Math.max(--selectedIndex, 0);
		break;
	    default:
		return;
	    }
	    break;
	}
	case DOWN: {
	    switch (screenState) {
	    case 1:
		if (playerFocus == true) {
		    playerFocus = false;
		}
		break;
	    case 0:
		selectedIndex = Math.min(++selectedIndex, menuItems.length-1);
		break;
	    default:
		return;
	    }
	    break;
	}
	case LEFT: {
	    switch (screenState) {
	    case 1:
		if (playerFocus == false) {
		    // With the level row focused, this lowers the level, never below 1; RIGHT raises it,
		    // never above 3.
		    level = Math.max(--level, 1);
		    break;
		}
		// falls through: with the player row focused, left picks black
	    case 3:
	    case 2:
		selectedIndex = 0;
		break;
	    default:
		return;
	    }
	    break;
	}
	case RIGHT: {
	    switch (screenState) {
	    case 1:
		if (playerFocus == false) {
		    level = Math.min(++level, 3);
		    break;
		}
		// falls through: with the player row focused, right picks white
	    case 3:
	    case 2:
		selectedIndex = 1;
		break;
	    default:
		return;
	    }
	    break;
	}
	case FIRE: {
	    switch (screenState) {
	    case 0:
		// Row 4 ends the application, 3 shows an about alert that stays until dismissed, 2 opens
		// the language list, and 0 and 1 enter their setup screens with the first option
		// preselected.
		switch (selectedIndex) {
		case 4:
		    Jeckers.getInstance().notifyDestroyed();
		    break;
		case 3:
		    Alert alert = new Alert("Jeckers", Localizer.lookup("Jeckers - A J2ME Checkers by Openjlabs.com"),
					    whitePawnImage, AlertType.INFO);
		    alert.setTimeout(Alert.FOREVER);
		    Jeckers.getDisplay().setCurrent(alert);
		    break;
		case 2:
		    try {
			String[] langLabels = {
			    "English",
			    "Italiano",
			    "Fran\u00e7ais",
			    "Espa\u00f1ol",
			    "Deutsch"
			};
			// Flag images are in the same order as the labels and as the codes in commandAction's
			// switch.
			Image[] langImages = {
			    Image.createImage("/en.png"),
			    Image.createImage("/it.png"),
			    Image.createImage("/fr.png"),
			    Image.createImage("/es.png"),
			    Image.createImage("/de.png")
			};
			List lang = new List(Localizer.lookup("Select Language"), List.IMPLICIT, langLabels, langImages);
			// Choosing a row sends List.SELECT_COMMAND to commandAction on this instance.
			lang.setCommandListener(this);
			Jeckers.getDisplay().setCurrent(lang);
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		    break;
		case 0:
		    screenState = 1;
		    selectedIndex = 0;
		    break;
		case 1:
		    screenState = 2;
		    selectedIndex = 0;
		}
		break;
	    case 1: {
		// selectedIndex 0 is black here. The chosen level is what gets passed to setLevel.
		BoardCanvas board;
		if (selectedIndex == 0) {
		    board = new BoardCanvas(1, 0);
		} else {
		    board = new BoardCanvas(0, 1);
		}
		// A board whose images failed to load has shown its error over the menu.
		if (board.players == null)
		    break;
		// The level is set before the board is shown and its first turn started.
		board.setLevel(level);
		Jeckers.getDisplay().setCurrent(board);
		board.startTurn();
		break;
	    }
	    case 2:
		if (selectedIndex == 0) {
		    // Server goes on to the colour choice on screen 3.
		    screenState = 3;
		    selectedIndex = 0;
		    break;
		} else {
		    // For client, creating a BluetoothBoard is the whole action, and this canvas stays in
		    // state 2.
		    new BluetoothBoard();
		}
		break;
	    case 3: {
		// The waiting screen is set before the board is built and started; nothing here makes that
		// board the current display.
		screenState = 4;
		if (selectedIndex == 0) {
		    BoardCanvas btBoard = new BoardCanvas(1, 2);
		    btBoard.startTurn();
		} else {
		    BoardCanvas btBoard = new BoardCanvas(2, 1);
		    btBoard.startTurn();
		}
		break;
	    }
	    default:
		return;
	    }
	    break;
	}
	default:
	    return;
	}
	repaint();
    }

    /**
     * Creates the instance on first use; later calls return to the main menu but keep
     * selectedIndex as the previous screen left it.
     */
    static Screens getInstance() {
	if (instance == null) {
	    instance = new Screens();
	} else {
	    instance.screenState = 0;
	}
	return instance;
    }

    public final void commandAction(Command command, Displayable displayable) {
	// Back returns to the main menu from any screen without resetting selectedIndex.
	if (command == backCommand) {
	    screenState = 0;
	    repaint();
	} else if (command == List.SELECT_COMMAND) {
	    String code = "en";
	    // List order is English, Italiano, Français, Español, Deutsch, so index 0 and any other
	    // index keep en.
	    switch (((List) displayable).getSelectedIndex()) {
	    case 1:
		code = "it";
		break;
	    case 2:
		code = "fr";
		break;
	    case 3:
		code = "es";
		break;
	    case 4:
		code = "de";
	    }
	    Localizer.load(code);
	    RecordStore rs = null;
	    try {
		rs = RecordStore.openRecordStore("language", true);
		// One record holds the code: the first save adds it and later saves overwrite record 1.
		// Two bytes are written, the length of every code here.
		if (rs.getNumRecords() > 0) {
		    rs.setRecord(1, code.getBytes(), 0, 2);
		} else {
		    rs.addRecord(code.getBytes(), 0, 2);
		}
	    } catch (RecordStoreException rse) {
		rse.printStackTrace();
	    } finally {
		// Closed also when writing failed, so the store is not left open.
		try {
		    if (rs != null) rs.closeRecordStore();
		} catch (RecordStoreException rse) {
		    rse.printStackTrace();
		}
	    }
	    // Dropping the instance makes getInstance build a new Screens, whose constructor looks up
	    // every label again in the newly loaded language.
	    instance = null;
	    Jeckers.getDisplay().setCurrent(getInstance());
	}
    }
}
