import javax.bluetooth.UUID;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
    Checkers MIDlet
    */
public final class Jeckers extends MIDlet {

    // UUID set in the server
    static final UUID serviceUuid = new UUID("5261766549734E6F74414372696D6521", false);

    // Single instance for each member variable
    private static Jeckers instance;
    private static Display display;

    /**
        The default constructor.
        */
    public Jeckers() {
        // The static instance and display let getInstance() and getDisplay() serve every other
        // class once the MIDlet exists.
        instance = this;                                        // Set instance
        display = Display.getDisplay(this);                     // Get Display reference
        try {
            // Passing false means a missing "language" store throws RecordStoreException, so the
            // default English strings stay in use.
            RecordStore recordStore
                = RecordStore.openRecordStore("language", false);
            if (recordStore.getNumRecords() > 0) {
                byte[] data = recordStore.getRecord(1);         // Get data
                // Only a two-character language code is accepted; any other record length is
                // ignored.
                if (data.length == 2)                           // Verify length
                    Localizer.load(new String(data));           // Create string
            }
            recordStore.closeRecordStore();                     // Close record store
        } catch (RecordStoreException error) { error.printStackTrace(); }
        
    }

    /**
        Starts the MIDlet.
        */
    public final void startApp() {
        Displayable current = display.getCurrent();             // Get current Displayable
        if (current == null) {                                  // Nobody active?
            // Only the first start shows a screen; on resume after pauseApp the current
            // Displayable is kept.
            display.setCurrent( Screens.getInstance() );        // Show the first screen
        }
    }

    /**
        Pauses the MIDlet.
        */
    public final void pauseApp() { }

    /**
        Destroys the MIDlet.
        */
    public final void destroyApp(boolean unconditional) { }

    /**
        Gets the MIDlet instance.

        @return
            The MIDlet instance
    
        */
    static Jeckers getInstance() { return instance; }

    /**
        Gets the {@link Display} object assigned
        to the MIDlet.

        @return The {@link Display} reference
    
        */
    static Display getDisplay() { return display; }

}
