import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
    A simplistic static class to handle the localization.
    */
final class Localizer {

    // Hash table
    private static Hashtable table;

    /**
        Loads a language.

        @param language
            The language code (two chars)
    
        */
    static void load(String language) {
        Reader reader = null;
        try {
            // Default
            if ( language.equals("en") ) { table = null; return; }

            // Prepare others
            // Translations come from the "/strings.<code>" resource, one "key|value" pair per
            // line, decoded as UTF-8.
            reader = new InputStreamReader(                                 // Create InputStreamReader
                                new Object().getClass().getResourceAsStream( // Get resource as stream
                                    "/strings."+language                    // Locale file
                                    ),
                                "UTF-8"                                     // Use UTF-8 as base
                                );
            boolean eof = false;                                            // Mark EOF
            table = new Hashtable();                                        // Create hash table
            lines:
            while (!eof) {                                                  // Start reading
                StringBuffer key   = new StringBuffer();                    // Create value key
                StringBuffer value = new StringBuffer();                    // Create value for key
                // Get key
                for (int c = 0; c < 80; ++c) {                              // Maximum of 80 chars
                    int ch = reader.read();                                 // Read one char
                    if (ch == '|')   break;                                 // Char is |, end of key
                    // A line ending before '|' is dropped, so blank lines and lines without a
                    // separator add nothing.
                    if (ch == '\n')  continue lines;                        // End of line, jump to next line
                    // End of stream inside a key stops loading but keeps every pair read so far.
                    if (ch == -1) return;                                   // EOF
                    key.append((char)ch);                                   // Put char in value
                }
                // Get value
                for (int c = 0; c < 80; ++c) {                              // Maximum of 80 chars
                    int ch = reader.read();                                 // Read one char
                    // A value ends at newline, end of stream or 80 chars; longer text carries over
                    // into the next key.
                    if (ch == '\n')    break;                               // End of line, go to next
                    else if (ch == -1) { eof = true; break; }               // End of stream
                    value.append( (char) ch );                              // Put char in value
                }
                // Put in Hashtable
                table.put(key.toString(), value.toString());                // Put key/value into Hashtable
            }
        } catch (IOException error) {
            error.printStackTrace();                                        // Show stack trace
            // On a read error the table is discarded so all lookups fall back to English.
            table = null;                                                   // Set to default
        } finally {
            // The reader, and the resource stream under it, is closed however reading ended.
            try { if (reader != null) reader.close(); } catch (IOException error) { error.printStackTrace(); }
        }
    }

    /**
        Gets the loaded localized string from
        the english one.

        @param string
            The english string to return.
        <p> If the return value is
            equal to <code>string</code>,
            there is no loaded language
            or no translation for it.

        @return The loaded language string
    
        */
    static String lookup(String string) {
        // Without a table, or for an untranslated key, the English string itself is returned.
        if (table != null) {                                            // There is a table?
            String found = (String) table.get(string);                  // Gets from table
            if (found != null) return found;                            // Gets found value
        }
        return string;                                                  // Returns 'string'
    }

}
