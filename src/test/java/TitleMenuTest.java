import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the title menu's options, its save and its exit
public class TitleMenuTest
{
    // difficulty and sound take, save writes them, and a restart reads them back
    @Test
    public void optionsAreSavedAndReadBack() throws Exception
    {
        GameScreen game = GameHarness.title();
        // Each choice is followed by runTo so it is applied before the next one.
        GameHarness.choose( game, 9 );
        GameHarness.runTo( game, 7, 100 );
        GameHarness.choose( game, 17 );
        GameHarness.runTo( game, 7, 100 );
        assertEquals( 2, game.getDifficulty() );
        assertTrue( game.isSoundOn() );
        // Only after this save can the restart read difficulty 2 and sound on back.
        GameHarness.choose( game, 18 );
        GameHarness.runTo( game, 7, 100 );

        // A restart with true reads the record that was just written.
        GameScreen again = GameHarness.start( true );
        again.updateState();
        assertEquals( 2, again.getDifficulty() );
        assertTrue( again.isSoundOn() );
    }

    // music choices: on, with the loop, off
    @Test
    public void musicChoicesSetTheMusicFlags() throws Exception
    {
        GameScreen game = GameHarness.title();
        GameHarness.choose( game, 3 );
        GameHarness.runTo( game, 7, 100 );
        assertTrue( game.isMusicOn() );
        GameHarness.choose( game, 4 );
        GameHarness.runTo( game, 7, 100 );
        assertFalse( game.isMusicOn() );
    }

    // a language chosen on the title menu replaces the words at once
    @Test
    public void languageItemSwitchesTheText() throws Exception
    {
        GameScreen game = GameHarness.title();
        GameHarness.choose( game, 14 );
        GameHarness.runTo( game, 7, 100 );
        assertEquals( "/de", game.getLang() );
        assertEquals( "Laden", TextBundle.strings[ 9 ] );
    }

    // new game opens level 1's intro; continue is offered only once a level was started
    @Test
    public void newGameOpensTheFirstLevelIntro() throws Exception
    {
        GameScreen game = GameHarness.title();
        // Row 0 of the stage's ids is the first page, and id 1 must not be on it before a level
        // was started.
        int[] first = ( (int[][]) GameHarness.field( GameHarness.field( game, "stage" ), "ids" ) )[ 0 ];
        for( int i = 0; i < first.length; i++ )
        {
            assertTrue( first[ i ] != 1 );
        }
        GameHarness.choose( game, 0 );
        assertTrue( GameHarness.runTo( game, 8, 200 ) );
        // levelIndex counts from 0, so 0 is level 1.
        assertEquals( 0, ( (Integer) GameHarness.field( game, "levelIndex" ) ).intValue() );
    }

    // exit shows the logo for two seconds, then the MIDlet ends
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        GameScreen game = GameHarness.title();
        GameHarness.choose( game, 10 );
        assertTrue( GameHarness.runTo( game, 16, 200 ) );
        GameHarness.elapse( game );
        game.updateState();
        // After the exit, the current MIDlet is no longer the one the harness started.
        assertNotSame( GameHarness.midlet(), org.microemu.MIDletBridge.getCurrentMIDlet() );
    }
}
