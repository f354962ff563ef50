// holds the text lines of the current language, read from a language's text file
public final class TextBundle
{
    // lines 0-69 of the text file; refilled in place when the language changes, as the canvas keeps this array
    public static String[] strings = new String[ 70 ];
    
    // reads the lines after the header "TEXT" up to END_TEXT; false when the file is missing or incomplete
    public static final boolean load( ConfigReader keys, String fileName )
    {
        return keys.readList( fileName, "TEXT", strings );
    }
}
