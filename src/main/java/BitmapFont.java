import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// draws text from two glyph sheets; each sheet is a grid of equal cells, 16 cells to a row, one char per cell in
// code order from the top left: the first sheet holds chars 32-126, the second the accented chars 192-255
// every char advances by the cell width, lines of text are the cell height plus the spacing apart
public final class BitmapFont
{
    private Image ascii = null;       // glyph sheet for chars 32-126
    private Image accents = null;     // glyph sheet for chars 192-255
    private int charWidth = 0;        // width of a glyph cell and advance of each char
    private int charHeight = 0;       // height of a glyph cell
    private int spacing = 0;          // gap between lines of text

    // loads the two glyph sheets and records the cell size
    public final boolean load( MIDletBase midlet, String asciiSheet, String accentSheet, int width, int height, int gap )
    {
        try
        {
            ascii = Image.createImage( asciiSheet );
            accents = Image.createImage( accentSheet );
        }
        catch( Exception exc )
        {
            return false;
        }
        
        charWidth = width;
        charHeight = height;
        spacing = gap;
        
        return true;
    }
    
    public final int getCharWidth()
    {
        return charWidth;
    }
    
    public final int getCharHeight()
    {
        return charHeight;
    }
    
    public final int getSpacing()
    {
        return spacing;
    }
    
    // draws one line of text with its top left corner at x, y
    public final void drawString( Graphics g, String str, int x, int y )
    {
        drawChars( g, str, 0, str.length(), x, y );
    }
    
    // draws part of a text word wrapped into a box, one line below the other until the box is full
    public final void drawText( Graphics g, String str, int x, int y, int width, int height, int start, int length )
    {
        final int columns = width / charWidth;
        final int end = start + length;
        int lineY = y;
        
        while( ( start < end ) && ( lineY + charHeight <= y + height ) )
        {
            // no line begins with a space
            if( str.charAt( start ) == ' ' )
            {
                start++;
                continue;
            }
            
            // take the chars that fit, then end the line at the last space unless the word fills the line alone
            int stop = Math.min( start + columns, end );
            
            if( stop < end )
            {
                final int space = str.lastIndexOf( ' ', stop );
                
                if( space > start )
                {
                    stop = space;
                }
            }
            
            drawChars( g, str, start, stop, x, lineY );
            
            start = stop;
            lineY += charHeight + spacing;
        }
    }
    
    // draws the chars from start up to stop in a row, skipping chars that have no glyph
    private void drawChars( Graphics g, String str, int start, int stop, int x, int y )
    {
        for( int i = start; i < stop; i++ )
        {
            final char c = str.charAt( i );
            Image sheet = ascii;
            int cell = c - 32;
            
            if( ( c >= 192 ) && ( c <= 255 ) )
            {
                sheet = accents;
                cell = c - 192;
            }
            else if( ( c <= 32 ) || ( c > 126 ) )
            {
                continue;
            }
            
            g.drawRegion( sheet, ( cell & 15 ) * charWidth, ( cell >> 4 ) * charHeight, charWidth, charHeight,
                    Sprite.TRANS_NONE, x + ( i - start ) * charWidth, y, Graphics.LEFT | Graphics.TOP );
        }
    }
}
