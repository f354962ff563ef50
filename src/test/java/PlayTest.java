import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

// level 1: play, the pause menu, the scoreboards, game over, continue and music
public class PlayTest
{
    // walk, collect, jump the pit, pick up the item, fall into the pool and swim with the air meter on
    @Test
    public void walkJumpCollectAndSwim() throws Exception
    {
        GameScreen game = GameHarness.play();
        Player2 player = player( game );
        // Right is pressed once and never released, so it stays held through the walk and the
        // jump.
        game.keyPressed( ConfigReader.getKeyR() );
        // No frame limit; the test waits as long as it takes to reach x 108.
        while( player.getX() < 108 )
        {
            GameHarness.frames( game, 1 );
        }
        assertEquals( 1, player.getCollected() );

        game.keyPressed( ConfigReader.getKeyU() );
        GameHarness.frames( game, 5 );
        // Five frames of jump, starting from x 108 or more, must reach x 156.
        assertTrue( player.getX() >= 156 );

        // At most 100 frames, stopping once the player's state is 5 to 7.
        for( int i = 0; ( i < 100 ) && ( player.getState() < 5 || player.getState() > 7 ); i++ )
        {
            game.keyPressed( ConfigReader.getKeyR() );
            GameHarness.frames( game, 1 );
        }
        assertEquals( 1, ( (Integer) GameHarness.field( player, "itemCount" ) ).intValue() );
        assertTrue( ( (Effects) GameHarness.field( player, "effects" ) ).isActive() );
    }

    // with sound on, a turn while swimming moves the swimmer and waits 250 ms before the next step
    @Test
    public void swimTurnWithSoundOnWaitsLonger() throws Exception
    {
        GameScreen game = GameHarness.play();
        Player2 player = player( game );
        GameHarness.set( game, "soundOn", Boolean.TRUE );
        // Moved straight to pixel 272, 176, which is tile column 17, row 11.
        GameHarness.set( player, "posX", new Integer( 272 ) );
        GameHarness.set( player, "posY", new Integer( 176 ) );
        for( int i = 0; ( i < 50 ) && ( player.getState() < 5 || player.getState() > 6 ); i++ )
        {
            GameHarness.frames( game, 1 );
        }
        game.keyPressed( ConfigReader.getKeyL() );
        GameHarness.frames( game, 1 );
        assertEquals( 7, player.getState() );
        // 150 rather than 250 leaves room for the frame's own time.
        assertTrue( ( (Long) GameHarness.field( player, "stepTime" ) ).longValue() > System.currentTimeMillis() + 150 );
    }

    // walking into the pit's hazard kills; game over, then the title menu
    @Test
    public void hazardEndsInGameOverThenTitle() throws Exception
    {
        GameScreen game = GameHarness.play();
        Player2 player = player( game );
        game.keyPressed( ConfigReader.getKeyR() );
        for( int i = 0; ( i < 60 ) && ( player.getState() != Player2.STATE_DIE_SPIKE ); i++ )
        {
            GameHarness.frames( game, 1 );
        }
        assertEquals( Player2.STATE_DIE_SPIKE, player.getState() );
        // A start time of 0 ends the death's wait at once.
        GameHarness.set( player, "stateStartTime", new Long( 0L ) );
        assertTrue( GameHarness.runTo( game, 13, 500 ) );
        GameHarness.elapse( game );
        assertTrue( GameHarness.runTo( game, 7, 500 ) );
    }

    // the right soft key pauses; resume corrects the clock by the time paused; quit returns to the title
    @Test
    public void pauseMenuResumesAndQuits() throws Exception
    {
        GameScreen game = GameHarness.play();
        GameClock clock = (GameClock) GameHarness.field( game, "clock" );
        GameHarness.press( game, ConfigReader.getSoftRight() );
        assertTrue( GameHarness.runTo( game, 11, 500 ) );
        long elapsed = clock.getElapsed();
        // 600 ms pass while paused. Less than 300 more on the clock after resume shows the pause
        // was not counted.
        GameHarness.pause( 600 );
        GameHarness.choose( game, 1 );
        assertTrue( GameHarness.runTo( game, 9, 500 ) );
        assertTrue( clock.getElapsed() < elapsed + 300 );

        GameHarness.press( game, ConfigReader.getSoftRight() );
        assertTrue( GameHarness.runTo( game, 11, 500 ) );
        GameHarness.choose( game, 10 );
        assertTrue( GameHarness.runTo( game, 7, 500 ) );
    }

    // the exit shows the level scoreboard; the left soft key skips its count, then opens level 2's intro
    @Test
    public void exitShowsTheScoreboardThenTheNextLevel() throws Exception
    {
        GameScreen game = GameHarness.play();
        toExit( game );
        assertEquals( 3, ( (Integer) GameHarness.field( game, "totalCount" ) ).intValue() );
        // The first press skips the count and the second leaves the scoreboard.
        GameHarness.press( game, ConfigReader.getSoftLeft() );
        GameHarness.press( game, ConfigReader.getSoftLeft() );
        assertTrue( GameHarness.runTo( game, 8, 200 ) );
        // levelIndex counts from 0, so 1 is level 2.
        assertEquals( 1, ( (Integer) GameHarness.field( game, "levelIndex" ) ).intValue() );
    }

    // after level 10 the game-complete scoreboard; continuing raises the difficulty and saves reset totals
    @Test
    public void lastLevelCompletesTheGame() throws Exception
    {
        GameScreen game = GameHarness.play();
        // Index 9 is level 10.
        GameHarness.set( game, "levelIndex", new Integer( 9 ) );
        toExit( game );
        GameHarness.press( game, ConfigReader.getKey5() );
        GameHarness.press( game, ConfigReader.getKey5() );
        assertTrue( GameHarness.runTo( game, 15, 200 ) );
        GameHarness.press( game, ConfigReader.getKey5() );
        GameHarness.press( game, ConfigReader.getKey5() );
        assertTrue( GameHarness.runTo( game, 7, 500 ) );

        // A new canvas that keeps the save record written above.
        GameScreen again = GameHarness.start( true );
        again.updateState();
        assertEquals( 1, again.getDifficulty() );
        assertEquals( 0, ( (Integer) GameHarness.field( again, "totalPoints" ) ).intValue() );
    }

    // a started level is saved: after a restart the title menu's continue opens it
    @Test
    public void continueOpensTheSavedLevelAfterARestart() throws Exception
    {
        GameScreen game = GameHarness.play();
        toExit( game );
        GameHarness.press( game, ConfigReader.getKey5() );
        GameHarness.press( game, ConfigReader.getKey5() );
        GameHarness.runTo( game, 8, 200 );
        GameHarness.press( game, ConfigReader.getKey5() );
        assertTrue( GameHarness.runTo( game, 9, 500 ) );

        GameScreen again = GameHarness.start( true );
        again.updateState();
        GameHarness.elapse( again );
        GameHarness.runTo( again, 5, 2000 );
        GameHarness.elapse( again );
        GameHarness.press( again, ConfigReader.getSoftRight() );
        GameHarness.runTo( again, 7, 200 );
        // Item 1 of the title menu, the continue.
        GameHarness.choose( again, 1 );
        assertTrue( GameHarness.runTo( again, 8, 200 ) );
        assertEquals( 1, ( (Integer) GameHarness.field( again, "levelIndex" ) ).intValue() );
    }

    // music chosen on the intro starts the background track with the level
    @Test
    public void chosenMusicPlaysInTheLevel() throws Exception
    {
        GameScreen game = GameHarness.intro();
        GameHarness.press( game, ConfigReader.getSoftLeft() );
        GameHarness.runTo( game, 7, 200 );
        GameHarness.choose( game, 0 );
        GameHarness.runTo( game, 8, 200 );
        GameHarness.press( game, ConfigReader.getKey5() );
        assertTrue( GameHarness.runTo( game, 9, 500 ) );
        // The Player inside the SoundPlayer, read by field name.
        Player track = (Player) GameHarness.field( GameHarness.field( game, "music" ), "player" );
        assertEquals( Player.STARTED, track.getState() );
    }

    // stop before any track has played does nothing, and once music is turned off it still stops the playing track
    @Test
    public void musicStopsEvenWhenTurnedOff() throws Exception
    {
        GameScreen game = GameHarness.intro();
        GameHarness.press( game, ConfigReader.getSoftLeft() );
        SoundPlayer music = (SoundPlayer) GameHarness.field( game, "music" );
        assertFalse( music.stop( false ) );

        assertTrue( music.play( 0, -1 ) );
        Player track = (Player) GameHarness.field( music, "player" );
        music.playerUpdate( track, PlayerListener.STARTED, null ); // the event a phone's player posts; MicroEmulator's posts none
        GameHarness.runTo( game, 7, 200 );
        GameHarness.choose( game, 4 );
        GameHarness.runTo( game, 7, 100 );
        assertFalse( game.isMusicOn() );
        assertTrue( music.stop( false ) );
        // Stopping a started Player leaves it PREFETCHED.
        assertEquals( Player.PREFETCHED, track.getState() );
    }

    private static Player2 player( GameScreen game ) throws Exception
    {
        return (Player2) GameHarness.field( game, "gameplay" );
    }

    // puts the player on level 1's exit and runs to the level scoreboard
    private static void toExit( GameScreen game ) throws Exception
    {
        // Tile column 45, row 8, which is pixel 720, 128.
        GameHarness.set( player( game ), "posX", new Integer( 45 << 4 ) );
        GameHarness.set( player( game ), "posY", new Integer( 8 << 4 ) );
        // Allows up to 1500 ms for the level scoreboard to come up.
        assertTrue( GameHarness.runTo( game, 14, 1500 ) );
    }
}
