import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// runs the game inside MicroEmulator's headless device; each test drives a canvas of its own frame by frame
final class GameHarness
{
    /**
     * One MIDlet serves every test in the JVM; each test makes its own canvas.
     */
    private static MIDletBase midlet = null;

    // the MIDlet that MicroEmulator started, with its resources loaded
    static synchronized MIDletBase midlet()
    {
        if( midlet == null )
        {
            // Record stores live in memory, so saves last only as long as the JVM.
            Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "MIDletBase" } );
            midlet = (MIDletBase) MIDletBridge.getCurrentMIDlet();
            pause( 500 );
        }
        return midlet;
    }

    // a new canvas at its start, with no save record unless keepSave
    static GameScreen start( boolean keepSave ) throws Exception
    {
        MIDletBase m = midlet();
        // listRecordStores answers null when the MIDlet has no stores, and then there is no save
        // to delete.
        if( !keepSave && ( RecordStore.listRecordStores() != null ) )
        {
            RecordStore.deleteRecordStore( "DWSave" );
        }
        GameScreen game = new GameScreen( m );
        if( !game.loadResources( "/logo.png" ) )
        {
            throw new IllegalStateException( "resources missing" );
        }
        return game;
    }

    // a new canvas on the intro screen, English chosen on the first start's language menu
    static GameScreen intro() throws Exception
    {
        GameScreen game = start( false );
        game.updateState();
        elapse( game );
        runTo( game, 3, 1000 );
        choose( game, 11 );
        if( !runTo( game, 5, 3000 ) )
        {
            throw new IllegalStateException( "no intro" );
        }
        elapse( game );
        return game;
    }

    // a new canvas on the title menu, music left off
    static GameScreen title() throws Exception
    {
        GameScreen game = intro();
        press( game, ConfigReader.getSoftRight() );
        runTo( game, 7, 1000 );
        return game;
    }

    // a new canvas playing level 1
    static GameScreen play() throws Exception
    {
        GameScreen game = title();
        choose( game, 0 );
        runTo( game, 8, 200 );
        press( game, ConfigReader.getKey5() );
        if( !runTo( game, 9, 500 ) )
        {
            throw new IllegalStateException( "no play" );
        }
        return game;
    }

    // holds a key down for some frames of play
    static void hold( GameScreen game, int keyCode, int frames ) throws Exception
    {
        game.keyPressed( keyCode );
        frames( game, frames );
        game.keyReleased( keyCode );
        // Two frames after the release let the game see it.
        frames( game, 2 );
    }

    static void frames( GameScreen game, int count ) throws Exception
    {
        for( int i = 0; i < count; i++ )
        {
            game.updateState();
            paint( game );
            // About 50 frames a second, so the game's wall-clock waits pass much as in play.
            pause( 20 );
        }
    }

    // runs frames until the game reaches a state or the time runs out; paints each frame as the MIDlet does
    static boolean runTo( GameScreen game, int state, long millis ) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // Bounded by time, not frames. The state is checked after each painted frame.
        while( System.currentTimeMillis() < end )
        {
            game.updateState();
            paint( game );
            if( state( game ) == state )
            {
                return true;
            }
            pause( 20 );
        }
        return false;
    }

    // paints one frame into an off-screen image and returns it
    static Image paint( GameScreen game )
    {
        // A fresh image of the canvas size on each call; nothing reaches the screen.
        Image frame = Image.createImage( game.getWidth(), game.getHeight() );
        game.paint( frame.getGraphics() );
        return frame;
    }

    static void press( GameScreen game, int keyCode )
    {
        game.keyPressed( keyCode );
        game.keyReleased( keyCode );
    }

    // chooses the menu item that hands out the given id, opening its page from the first page
    static void choose( GameScreen game, int id ) throws Exception
    {
        // Fields are found by name, so renaming stage, ids, row, state or stateStart breaks the
        // harness.
        Object menu = field( game, "stage" );
        int[][] ids = (int[][]) field( menu, "ids" );
        for( int page = 0; page < ids.length; page++ )
        {
            for( int row = 0; row < ids[ page ].length; row++ )
            {
                if( ids[ page ][ row ] == id )
                {
                    if( page > 0 )
                    {
                        // Page p opens from the first page's entry with id -1 - p, so page 2 opens
                        // from -3.
                        moveTo( game, menu, indexOf( ids[ 0 ], -1 - page ) );
                    }
                    moveTo( game, menu, row );
                    return;
                }
            }
        }
        throw new IllegalArgumentException( "no item " + id );
    }

    // moves the selection down to a row of the current page and chooses it
    private static void moveTo( GameScreen game, Object menu, int row ) throws Exception
    {
        // Presses only down, with no bound, so the row must be reachable that way.
        while( ( (Integer) field( menu, "row" ) ).intValue() != row )
        {
            press( game, ConfigReader.getKeyD() );
        }
        press( game, ConfigReader.getKeyCentre() );
    }

    private static int indexOf( int[] items, int id )
    {
        int i = 0;
        // No bound: an absent id runs off the end of the array.
        while( items[ i ] != id )
        {
            i++;
        }
        return i;
    }

    // lets the wait of the current screen run out at once
    static void elapse( GameScreen game ) throws Exception
    {
        set( game, "stateStart", new Long( 0L ) );
    }

    static int state( GameScreen game ) throws Exception
    {
        return ( (Integer) field( game, "state" ) ).intValue();
    }

    static Object field( Object owner, String name ) throws Exception
    {
        // Finds only fields declared by the runtime class itself, none inherited.
        Field f = owner.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( owner );
    }

    static void set( Object owner, String name, Object value ) throws Exception
    {
        Field f = owner.getClass().getDeclaredField( name );
        f.setAccessible( true );
        f.set( owner, value );
    }

    static void pause( long millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( InterruptedException exc )
        {
        }
    }
}
