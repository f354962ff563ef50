import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// the start, the language choice and the save record that brings it back
public class StartTest
{
    // first start: the logo, a new save record, the language menu; the choice loads its text, then loading and intro
    @Test
    public void firstStartChoosesTheLanguageAndKeepsItAfterARestart() throws Exception
    {
        GameScreen game = GameHarness.start( false );
        // False within 1200 ms but true within 3000 ms, so the change waits somewhere between
        // those times.
        assertFalse( GameHarness.runTo( game, 3, 1200 ) );
        assertTrue( GameHarness.runTo( game, 3, 3000 ) );
        // The first start writes exactly one save record.
        assertEquals( 1, RecordStore.openRecordStore( "DWSave", false ).getNumRecords() );

        GameHarness.choose( game, 12 );
        assertTrue( GameHarness.runTo( game, 4, 1000 ) );
        // Index 9 of the string table now comes from the chosen language's file.
        assertEquals( "Chargement", TextBundle.strings[ 9 ] );
        assertTrue( GameHarness.runTo( game, 5, 3000 ) );

        // a restart reads French from the record and goes past the logo straight to loading
        GameScreen again = GameHarness.start( true );
        GameHarness.runTo( again, 1, 500 );
        GameHarness.elapse( again );
        assertTrue( GameHarness.runTo( again, 4, 500 ) );
        assertEquals( "/fr", again.getLang() );
        assertEquals( "Chargement", TextBundle.strings[ 9 ] );
    }

    // a save record that cannot be read ends the start, and leaves the record store closed
    @Test
    public void unreadableSaveRecordEndsTheStartAndClosesTheStore() throws Exception
    {
        GameHarness.start( false );
        RecordStore rs = RecordStore.openRecordStore( "DWSave", true );
        // A four-byte record the start cannot read.
        rs.addRecord( new byte[ 4 ], 0, 4 );
        rs.closeRecordStore();
        GameScreen game = GameHarness.start( true );
        game.updateState();
        assertEquals( 16, GameHarness.state( game ) );
        // The store is deleted so later starts do not find this record.
        RecordStore.deleteRecordStore( "DWSave" );
    }

    // the intro's soft keys wait two seconds, then the left one turns the music on and opens the title menu
    @Test
    public void introSoftKeysChooseTheMusic() throws Exception
    {
        GameScreen game = GameHarness.intro();
        // stateStart is set to now, so the two-second wait has not passed and this press is
        // ignored.
        GameHarness.set( game, "stateStart", new Long( System.currentTimeMillis() ) );
        GameHarness.press( game, ConfigReader.getSoftLeft() );
        assertEquals( 5, GameHarness.state( game ) );

        GameHarness.elapse( game );
        GameHarness.press( game, ConfigReader.getSoftLeft() );
        assertTrue( game.isMusicOn() );
        assertTrue( GameHarness.runTo( game, 7, 1000 ) );
    }

    // # then 4, 0, 0 on the intro opens the language menu again
    @Test
    public void keySequenceOnTheIntroOpensTheLanguageMenu() throws Exception
    {
        GameScreen game = GameHarness.intro();
        int[] sequence = { ConfigReader.getKeyP(), ConfigReader.getKey4(), ConfigReader.getKey0(), ConfigReader.getKey0() };
        for( int i = 0; i < sequence.length; i++ )
        {
            GameHarness.press( game, sequence[ i ] );
        }
        assertTrue( GameHarness.runTo( game, 3, 500 ) );
    }
}
