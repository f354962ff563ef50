import javax.microedition.lcdui.Graphics;

// menus of the application: language selection, title menu and pause menu
// a menu is a set of pages of items; each item hands out an id to the canvas or opens another page
public final class Menu
{
    // style
    private BitmapFont font = null;       // reference to character sprite set used for the item words
    private int backColour = 0;           // translucent ARGB colour of the box behind the items
    private int selectColour = 0;         // colour of the bar behind the selected item
    private int lineSpacing = 0;          // space between the rows of items
    private int[] boxLine = null;         // one line of the translucent box behind the items
    // layout
    private int areaX, areaY;             // top left of the area the menu is centred in
    private int areaWidth, areaHeight;    // size of the area the menu is centred in
    // items
    private int[][] ids = null;           // item ids per page; a negative id opens page -1 - id, so -1 goes back to the first page
    private int[][] words = null;         // text index of the word of each item per page
    // menu state
    private int page = 0;                 // current page of items
    private int row = 0;                  // selected item on the current page
    private int parentRow = 0;            // item of the first page that opened the current page
    private int chosen = -1;              // id of the item just chosen, until the canvas takes it
    private boolean active = false;       // flag determining whether the menu accepts keys
    
    // sets the font, colours and spacing used to draw the menu
    public final boolean setStyle( BitmapFont font, int backColour, int selectColour, int lineSpacing )
    {
        this.font = font;
        this.backColour = backColour;
        this.selectColour = selectColour;
        this.lineSpacing = lineSpacing;
        
        return true;
    }
    
    // sets up the items of the language menu, the pause menu (backPaint) or the title menu within the given area
    public final boolean init( GameScreen canvas, int x, int y, int width, int height, boolean backPaint, boolean resume, boolean language, boolean loadLang )
    {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        
        // the box is one char narrower than the area on each side, kept as one ARGB line drawn line by line
        boxLine = new int[ width - ( font.getCharWidth() << 1 ) ];
        
        for( int i = 0; i < boxLine.length; i++ )
        {
            boxLine[ i ] = backColour;
        }
        
        if( language )
        {
            // english, french, italian, german, spanish
            ids = new int[][] { { 11, 12, 13, 14, 15 } };
            words = new int[][] { { 15, 16, 18, 19, 21 } };
        }
        else if( backPaint )
        {
            // resume, music, sound and quit, with the music and sound pages
            ids = new int[][] { { 1, -2, -3, 10 }, { 2, 3, 4, -1 }, { 17, 16, -1 } };
            words = new int[][] { { 2, 3, 11, 25 }, { 4, 5, 10, 26 }, { 12, 13, 26 } };
        }
        else
        {
            // new game, continue, music, difficulty, sound, language, save and exit, with the music, difficulty, sound and language pages
            ids = new int[][] { { 0, 1, -2, -3, -4, -5, 18, 10 }, { 2, 3, 4, -1 }, { 7, 8, 9, -1 }, { 17, 16, -1 }, { 11, 12, 13, 14, 15, -1 } };
            words = new int[][] { { 0, 1, 3, 28, 11, 14, 22, 24 }, { 4, 5, 10, 26 }, { 29, 30, 31, 26 }, { 12, 13, 26 }, { 15, 16, 18, 19, 21, 26 } };
            
            // continue only once a level was started, languages only where the configuration allows
            if( !resume )
            {
                removeItem( 1 );
            }
            
            if( !loadLang )
            {
                removeItem( -5 );
            }
        }
        
        page = 0;
        row = 0;
        chosen = -1;
        active = true;
        
        return true;
    }
    
    // removes the item with the given id from the first page
    private void removeItem( int id )
    {
        final int count = ids[ 0 ].length - 1;
        int[] keptIds = new int[ count ];
        int[] keptWords = new int[ count ];
        int k = 0;
        
        for( int i = 0; i <= count; i++ )
        {
            if( ids[ 0 ][ i ] != id )
            {
                keptIds[ k ] = ids[ 0 ][ i ];
                keptWords[ k ] = words[ 0 ][ i ];
                k++;
            }
        }
        
        ids[ 0 ] = keptIds;
        words[ 0 ] = keptWords;
    }
    
    // lets the menu accept keys again
    public final boolean activate( GameScreen canvas )
    {
        active = true;
        
        return true;
    }
    
    // moves the selection or chooses the selected item
    public final void handleKey( int keyCode )
    {
        if( !active )
        {
            return;
        }
        
        final int count = ids[ page ].length;
        
        if( ( keyCode == ConfigReader.getKeyU() ) || ( keyCode == ConfigReader.getKey2() ) )
        {
            row = ( row + count - 1 ) % count;
        }
        else if( ( keyCode == ConfigReader.getKeyD() ) || ( keyCode == ConfigReader.getKey8() ) )
        {
            row = ( row + 1 ) % count;
        }
        else if( ( keyCode == ConfigReader.getKeyCentre() ) || ( keyCode == ConfigReader.getKey5() ) || ( keyCode == ConfigReader.getSoftLeft() ) )
        {
            final int id = ids[ page ][ row ];
            
            if( id < -1 )
            {
                // open the page of the item
                parentRow = row;
                page = -1 - id;
                row = 0;
            }
            else
            {
                // hand out the id and go back to the first page
                if( id >= 0 )
                {
                    chosen = id;
                }
                
                if( page > 0 )
                {
                    page = 0;
                    row = parentRow;
                }
            }
        }
    }
    
    // keys act at once, so nothing changes from frame to frame
    public final void update()
    {
    }
    
    // draws the items of the current page in a translucent box centred in the menu area
    public final void draw( Graphics g, int width, int height )
    {
        final String[] strings = TextBundle.strings;
        final int[] pageWords = words[ page ];
        final int count = pageWords.length;
        final int charWidth = font.getCharWidth();
        final int pitch = Math.min( font.getCharHeight() + lineSpacing, areaHeight / count );
        
        final int boxWidth = boxLine.length;
        final int boxHeight = count * pitch;
        final int boxX = areaX + ( ( areaWidth - boxWidth ) >> 1 );
        final int boxY = areaY + ( ( areaHeight - boxHeight ) >> 1 );
        
        // translucent box
        for( int line = 0; line < boxHeight; line++ )
        {
            g.drawRGB( boxLine, 0, boxWidth, boxX, boxY + line, boxWidth, 1, true );
        }
        
        // bar behind the selected item
        g.setColor( selectColour );
        g.fillRect( boxX, boxY + row * pitch, boxWidth, pitch );
        
        // item words centred on their rows
        for( int i = 0; i < count; i++ )
        {
            final String str = strings[ pageWords[ i ] ];
            final int textX = areaX + ( ( areaWidth - str.length() * charWidth ) >> 1 );
            final int textY = boxY + i * pitch + ( ( pitch - font.getCharHeight() ) >> 1 );
            
            font.drawString( g, str, textX, textY );
        }
    }
    
    // hands out the id of the item just chosen once, otherwise -1
    public final int getSelected()
    {
        final int id = chosen;
        
        chosen = -1;
        
        return id;
    }
    
    // stops the menu accepting keys while the application is hidden
    public final void pause()
    {
        active = false;
    }
    
    // frees the items and style held by the menu
    public final void release()
    {
        font = null;
        boxLine = null;
        ids = null;
        words = null;
        active = false;
    }
}
