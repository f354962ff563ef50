import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the rules the game rests on: settings and text reading, the air meter, the menus' ids
public class RulesTest
{
    // text files: lines after the header up to END_TEXT, a UTF-8 pair read as one accented char; a missing file fails
    @Test
    public void textAndSettingsAreRead()
    {
        ConfigReader reader = new ConfigReader();
        String[] lines = new String[ 70 ];
        // The array holds 70 lines, so a non-null last slot shows the file gave at least that many
        // lines after the header.
        assertTrue( reader.readList( "/fr/text", "TEXT", lines ) );
        assertEquals( "Nouvelle partie", lines[ 0 ] );
        // The escape is a single char, so the UTF-8 byte pair in the file must become one
        // character, not two.
        assertEquals( "Fran\u00e7ais", lines[ 16 ] );
        assertTrue( lines[ 69 ] != null );
        // An unknown language path makes load report false instead of throwing.
        assertFalse( TextBundle.load( reader, "/xx/text" ) );
        assertEquals( -7, reader.readInt( "/keys.cfg", "SOFT_R" ) );
        assertTrue( reader.readBoolean( "/game.cfg", "LOAD_LANG" ) );
        // A settings file that does not exist gives 0 rather than failing the read.
        assertEquals( 0, reader.readInt( "/missing.cfg", "SOFT_R" ) );
    }

    // in water the meter loses a unit each interval and runs out; out of water it refills
    @Test
    public void airMeterDrainsInWaterAndRefills()
    {
        Effects air = new Effects( null );
        air.reset( 3, 0 );
        assertEquals( 3, breathsLeft( air ) );
        // Both runs count the same 3 units, so leaving the water must bring the meter back to its
        // full total.
        air.setActive( false );
        assertEquals( 3, breathsLeft( air ) );
    }

    // stays in water until the meter runs out, counting the units it had
    private static int breathsLeft( Effects air )
    {
        int count = 0;
        air.setActive( true );
        do
        {
            // The short pause lets time pass between calls, so each pass accounts for one unit.
            GameHarness.pause( 2 );
            count++;
        }
        while( air.setActive( true ) );
        return count;
    }

    // an enemy costs two units, a bubble gives one up to the total, a hit drains it all
    @Test
    public void airMeterStepsAreCappedAtTheTotal()
    {
        Effects air = new Effects( null );
        // With a total of 6, the first step stays capped at 6, then each 2 takes it to 4, 2 and 0,
        // and step reports false on reaching zero.
        air.reset( 6, 30 );
        assertTrue( air.step( 1, true ) );
        assertTrue( air.step( 2, false ) );
        assertTrue( air.step( 2, false ) );
        assertFalse( air.step( 2, false ) );
        air.reset( 6, 30 );
        // After drain even a step of 0 reports the meter as run out.
        air.drain();
        assertFalse( air.step( 0, false ) );
    }

    // the clock stops at 99:59 instead of drawing a leading digit past 9
    @Test
    public void clockStopsAtItsLastMinute() throws Exception
    {
        GameClock clock = new GameClock();
        // Starting 100 minutes back is more than two minute digits can show, so both must stop at
        // 9.
        clock.setStartTime( System.currentTimeMillis() - 100 * 60000L );
        // Several ticks check that the limit holds on repeated updates, not only the first.
        for( int i = 0; i < 5; i++ )
        {
            clock.tick();
        }
        assertEquals( 9, ( (Integer) GameHarness.field( clock, "tensMinutes" ) ).intValue() );
        assertEquals( 9, ( (Integer) GameHarness.field( clock, "onesMinutes" ) ).intValue() );
    }

    // a single frame played back and forth stays on its frame; loading a frame into a player with no slots reports failure
    @Test
    public void animationFramesStayInRange() throws Exception
    {
        GameHarness.midlet();
        AnimationPlayer anim = new AnimationPlayer();
        anim.allocate( 1 );
        // With one slot and one frame, every update has to come back to index 0 rather than step
        // past the only frame.
        assertTrue( anim.addFrame( 0, "/clock.png", 0, 0, 10, 16, 1, 0L, 2, false ) );
        for( int i = 0; i < 3; i++ )
        {
            GameHarness.pause( 2 );
            anim.update();
            assertEquals( 0, anim.getFrameIndex() );
        }
        // A fresh player has no slots allocated, so setSingleFrame reports failure.
        assertFalse( new AnimationPlayer().setSingleFrame( "/clock.png", 0, 0, 10, 16 ) );
    }

    // an id is handed out once; a paused menu takes no keys; pages return to the first page after a choice
    @Test
    public void menuHandsOutEachChoiceOnce() throws Exception
    {
        GameHarness.midlet();
        new ConfigReader().loadKeys( "/keys.cfg" );
        Menu menu = new Menu();
        BitmapFont font = new BitmapFont();
        font.load( null, "/font_en.png", "/font_eu.png", 8, 8, 2 );
        menu.setStyle( font, 0xDD333366, 0xFF666699, 10 );
        menu.init( null, 0, 0, 176, 220, true, true, false, false );
        menu.handleKey( ConfigReader.getKeyCentre() );
        // The first read hands out id 1; the second read gives -1 because each id is handed out
        // once.
        assertEquals( 1, menu.getSelected() );
        assertEquals( -1, menu.getSelected() );

        menu.pause();
        // A paused menu ignores the key, so no id is waiting afterwards.
        menu.handleKey( ConfigReader.getKeyCentre() );
        assertEquals( -1, menu.getSelected() );
        menu.activate( null );

        // sound page: down to it, open, choose "sound on", then back on the first page
        menu.handleKey( ConfigReader.getKey8() );
        menu.handleKey( ConfigReader.getKey8() );
        menu.handleKey( ConfigReader.getKey5() );
        menu.handleKey( ConfigReader.getSoftLeft() );
        // Id 17 comes from the sound page; two up presses and centre then give id 1, so the menu
        // is back on its first page.
        assertEquals( 17, menu.getSelected() );
        menu.handleKey( ConfigReader.getKeyU() );
        menu.handleKey( ConfigReader.getKeyU() );
        menu.handleKey( ConfigReader.getKeyCentre() );
        assertEquals( 1, menu.getSelected() );
    }

    // level 1's world rules: ground and its offset, ladder tops, water, the exit, collecting, the item at the lock
    @Test
    public void levelRulesHold() throws Exception
    {
        GameScreen game = GameHarness.play();
        TileMap level = (TileMap) GameHarness.field( game, "level" );
        // probe packs flags in the low 4 bits and a signed offset above them, e.g. -4 << 4 | 8 =
        // -56, and -56 >> 4 gives -4 again because the shift keeps the sign.
        int ground = TileMap.probe( 36, 140, 8, 24, (byte) 2, false );
        assertEquals( 8, ground & 15 );
        assertEquals( -4, ground >> 4 );
        // The same spot sets bit 8 with a fifth argument of 2 and not with 1, so the result
        // depends on that argument.
        assertEquals( 8, TileMap.probe( 660, 136, 8, 24, (byte) 2, false ) & 8 );
        assertEquals( 0, TileMap.probe( 660, 136, 8, 24, (byte) 1, false ) & 8 );
        int wall = TileMap.probe( 404, 136, 16, 24, (byte) 1, true );
        assertEquals( 2, wall & 15 );
        assertEquals( -4, wall >> 4 );

        assertTrue( TileMap.isInWater( 272, 192, 24, 200 ) );
        assertFalse( TileMap.isInWater( 272, 160, 24, 166 ) );
        assertEquals( 20, TileMap.tileCode( 720, 128, true ) );

        assertEquals( 3, level.getCollectableCount() );
        assertEquals( 1, level.collectGems( 96, 144, 8, 8, 1, true ) );
        // A gem counts once: a second pass over the same spot collects nothing.
        assertEquals( 0, level.collectGems( 96, 144, 8, 8, 1, true ) );

        // The lock only takes the item after takeItem has picked it up, and the ladder at 536 is
        // climbable only after it is used.
        assertFalse( TileMap.useItemAt( 484, 136 ) );
        assertTrue( TileMap.takeItem( 192, 144, 8, 8 ) );
        assertFalse( level.canClimbAt( 536, 152, false ) );
        assertTrue( TileMap.useItemAt( 484, 136 ) );
        assertTrue( level.canClimbAt( 536, 152, false ) );
    }
}
