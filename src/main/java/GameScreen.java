import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// stores all game data, resources, and routines for the application
// all canvas graphics routines are performed with this class
//
// game states:
//  1 startup logo and loading of saved settings
//  2 creation of the language menu
//  3 language selection
//  4 loading of game assets
//  5 intro screen
//  6 creation of the title menu
//  7 main menu
//  8 level introduction
//  9 playing
// 10 creation of the pause menu
// 11 pause menu
// 12 resume play from the pause menu
// 13 game over
// 14 level complete scoreboard
// 15 game complete scoreboard
// 16 error / exit
public final class GameScreen
    extends Canvas
{
    // game objects
    private MIDletBase midlet = null;     // reference to application midlet to signal end of game
    private ConfigReader keys = null;     // reference to game key and configuration reader
    private BitmapFont font = null;       // reference to character sprite set and text rendering
    private TextBundle text = null;       // reference to localised text loader
    private String[] texts = null;        // reference to application string set for current language
    private Menu stage = null;            // reference to application menus
    private Scroller scroller = null;     // progress display used while loading game assets
    private TileMap level = null;         // reference to tilemap, its functionality and its data
    private Player2 gameplay = null;      // reference to player control, functionality, positioning and animation
    private GameClock clock = null;       // reference to clock functionality for the game
    /**
     * Static and shared by every screen; null whenever the platform double-buffers.
     */
    private static Image backBuffer = null; // reference to image where rendering of entire application frame takes place
    // game assets
    private Image logo = null;            // reference to company logo
    private Image splash = null;          // reference to splash screen image
    private Image title = null;           // reference to title logo for game
    // game state
    private int state = 0;                // current state of game
    private int difficulty = 0;           // current game play difficulty
    private int levelIndex;               // current game map number
    private int viewX, viewY;             // coordinates of game level and player view/visibility
    private long stateStart;              // time awareness for game state changes
    /**
     * Doubles as the remaining-time counter on the game complete scoreboard.
     */
    private long runStart;                // time at which play was paused, also used as time counter on the final scoreboard
    private int score = 0;                // player score for current level on end level scoreboard animation
    private int timeBonus = 0;            // player time bonus for current level on end level scoreboard animation
    private int total = 0;                // player total for current level on end level scoreboard animation
    private int totalCount = 0;           // running total of collectables available on completed levels
    private int totalCollected = 0;       // running total of collectables gathered on completed levels
    private int totalPoints = 0;          // running total of points for use on end game screens
    private long totalTime = 0;           // running total of play time for use on end game screens
    private boolean countedDown = false;  // flag set once the scoreboard animation has finished
    private boolean soundOn = false;      // flag state of game sound
    private boolean startRequested = false; // game start requested by the player on the level introduction
    private boolean fromSave = false;     // flag representing whether game is currently playing from a save game state
    private boolean loadLang = false;     // language loading flag from the game configuration, passed to the menus
    // game music
    private SoundPlayer music = null;     // music player object for game
    private boolean musicOn = false;      // flag determines state of music option
    private boolean musicLoop = true;     // flag determines whether background music is played
    // device state
    private boolean paused = false;       // flag represents state of midlet as paused
    // game flow
    private boolean showLanguages = false; // flag read from save data determining whether language selection is shown at start
    private String lang = null;           // pointer to current language for the game
    private boolean initialized = false;  // flag representing whether the game has been initialized from resources or previous saved state
    private boolean gameLoaded = false;   // flag representing whether the game assets have been loaded
    // quick key sequence input for cheats
    private long cheatStart = 0;          // time at which cheat key was activated
    private int cheatCount = 0;           // cheat identifying number as sum of keys
    private boolean cheatActive = false;  // flag determining whether cheat key has been activated and 2 second window open for a cheat entry
	
	// constructor
	public GameScreen( MIDletBase _midlet )
	{
		midlet = _midlet;
	}    
	
	// gets the canvas back buffer image for use by all screen objects
	private static Image getBackBuffer()
    {
        return backBuffer;
    }
    
    // changes the game state to a new state and loads/frees resources as required
    public final void setState( int newState )
    {
    	// change to the state
        state = newState;
        
        // perform initial operations for the state
        if( ( state == 1 ) || ( state == 7 ) || ( state == 16 ) )
        {
            stateStart = System.currentTimeMillis();
            
            if( ( state == 16 ) && ( logo == null ) )
            {
                try
                {
                    logo = Image.createImage( "/logo.png" );
                }
                catch( Exception exc )
                {
                    logo = null;
                }
            }
        }
        else if( ( state == 8 ) || ( state == 12 ) || ( state == 4 ) || ( state == 6 ) )
        {
            // Leaving a menu state releases the menu, so the next menu state always builds a fresh
            // one.
            if( stage != null )
            {
                stage.release();
                stage = null;
            }
            
            // State 6 always reloads the splash, because the intro (state 5) puts its own image
            // into the same field.
            if( state == 6 )
            {
                loadSplash( "/splash.png" );
            }
            else if( ( state == 8 ) && ( splash == null ) )
            {
                loadSplash( "/splash.png" );
            }
        }
        else if( ( state == 13 ) || ( state == 5 ) || ( state == 14 ) || ( state == 15 ) )
        {
            // The score is computed before loadStateImages, which restarts stateStart, so the
            // count-down animation is timed from after the images have loaded.
            if( state == 14 )
            {
                computeScore();
            }
            else if( state == 15 )
            {
                restoreScore();
            }
            
            loadStateImages();
        }
        else if( state == 2 )
        {
            // The logo is dropped once startup ends to free its memory; setState( 16 ) reloads it
            // if it is needed for the exit screen.
            if( logo != null )
            {
                logo = null;
            }
        }
    }
    
    // retrieves the difficulty setting of the game
    public final int getDifficulty()
    {
        return difficulty;
    }
    
    // retrieves the sound flag from the game
    public final boolean isSoundOn()
    {
        return soundOn;
    }
    
    // retrieves the music flag from the game
    public final boolean isMusicOn()
    {
        return musicOn;
    }
    
    // gets the pointer to the language resource folder for the game
    public final String getLang()
    {
        return lang;
    }
	
	// loads the resources from the game required for initial application run
	public final boolean loadResources( String logoFile )
	{
		// ensure correct settings are active for back buffer of Canvas and full screen display
	    setFullScreenMode( true );
	    
	    // A back buffer is only created when the platform does not double-buffer itself; paint
	    // draws to it and copies it to the screen at the end.
	    if( !isDoubleBuffered() )
	    {
            backBuffer = Image.createImage( getWidth(), getHeight() );
	    }
	    else
	    {
	        backBuffer = null;
	    }
		
		// logo for the game
		try
		{
		    logo = Image.createImage( logoFile );
		}
		catch( Exception exc )
		{
		    logo = null;
		    return false;
		}
			
		// object to obtain application keys and configuration
        keys = new ConfigReader();
        
        if( !keys.loadKeys( "/keys.cfg" ) )
        {
            return false;
        }
		
        // bitmap system for character set
        font = new BitmapFont();
        
        if( !font.load( midlet, "/font_en.png", "/font_eu.png", 8, 8, 2 ) )
        {
            return false;
        }
        
        // default text set for the application
        lang = "/loc";
        
        text = new TextBundle();
        
        if( !TextBundle.load( keys, getLang() + "/text" ) )
        {
            return false;
        }
        texts = TextBundle.strings;
        
        // initialise other game state variables with their defaults
        // difficulty
        difficulty = 0;
        // level
        levelIndex = 0;
        // player score
        score = 0;
        timeBonus = 0;
        total = 0;
        totalCount = 0;
        totalCollected = 0;
        totalPoints = 0;
        totalTime = 0;
        countedDown = false;
        // current sound state
        soundOn = false;
        // game start request from player
        startRequested = false;
        // resume from saved game state
        fromSave = false;
        // language loading flag from configuration
        loadLang = keys.readBoolean( "/game.cfg", "LOAD_LANG" );
        // current music state
        musicOn = false;
        musicLoop = true;
        // paused state
        paused = false;
        // language selection at start
        showLanguages = false;
        // initialisation from saved game or resources
        initialized = false;
        // game scene loaded
        gameLoaded = false;

        // State 1 starts the logo timer; the saved game is read on the first update of that state.
        setState( 1 );
        
        return true;
	}
	
	// loads a multi sound player with its resources
	private boolean loadMusicSet( SoundPlayer set, int count, String folder, String type )
	{
	    // Registers resources named by folder and index, for example "/g0" for the first; stops at
	    // the first failure.
	    if( !set.init( this, count ) )
	    {
	        return false;
	    }
	    
	    for( int m = 0; m < count; m++ )
	    {
	        if( !set.register( m, folder + m, type, 1 ) )
	        {
	            return false;
	        }
	    }
	    
	    return true;
	}
	
    // extracts the splash screen image from a resource and places it in a buffer
    private void loadSplash( String splashFile )
    {
        try
        {
            splash = Image.createImage( splashFile );
        }
        catch( Exception exc )
        {
            splash = null;
        }
    }
    
    // extracts the title screen logo from a resource and places it in a buffer
    private void loadTitle( String titleFile )
    {
        try
        {
            title = Image.createImage( titleFile );
        }
        catch( Exception exc )
        {
            title = null;
        }
    }
    
    // loads the saved game record, decodes difficulty, sound, language and current level index
    // populates from configuration, and saves initial game attributes if no previous save exists
    private boolean loadSave()
    {
        boolean success = true;
        boolean updateSave = false;
        boolean applyLang = false;
        RecordStore rs = null;
        
        try
        {
            DataInputStream dataStream;
            byte[] saveBuffer;
            // open record store for the data
            rs = RecordStore.openRecordStore( "DWSave", true );

            int size = rs.getNumRecords();
            
            if( size > 0 )
            {
                // The store only ever holds the single record that saveGame adds when the store is
                // empty and overwrites afterwards, so record 1 is the whole save.
                saveBuffer = rs.getRecord( 1 );
                
                dataStream = new DataInputStream( new ByteArrayInputStream( saveBuffer ) );
                
                // attempt to load parameters
                difficulty = dataStream.readInt(); 
                levelIndex = dataStream.readInt();
                soundOn = dataStream.readBoolean();
                totalCount = dataStream.readInt();
                totalCollected = dataStream.readInt();
                totalPoints = dataStream.readInt();
                totalTime = dataStream.readLong();
                showLanguages = dataStream.readBoolean();
                lang = dataStream.readUTF();
                fromSave = dataStream.readBoolean();
                                
                dataStream.close();
            }
            else
            {
                // apply new game defaults
                difficulty = 0;
                levelIndex = 0;
                soundOn = false;
                totalCount = 0;
                totalCollected = 0;
                totalPoints = 0;
                totalTime = 0;
                
                showLanguages = keys.readBoolean( "/game.cfg", "LOAD_LANG" );
                lang = "/loc";
                
                fromSave = false;
                
                // With no save yet, SAVE_LANG rather than LOAD_LANG is what gets stored in the
                // language-screen slot, because saveGame is called with applyData set. The
                // in-memory showLanguages for this run still comes from LOAD_LANG.
                applyLang = keys.readBoolean( "/game.cfg", "SAVE_LANG" );
                
                updateSave = true;
            }
            
            rs.closeRecordStore();
            
        }
        catch( Exception exc )
        {
            success = false;
            closeStore( rs );
        }
        
        // Runs only after the store above has been closed, because saveGame opens the store
        // itself. Its result replaces the load result, so a failed first save also fails startup.
        if( updateSave )
        {
            success = saveGame( updateSave, applyLang );
        }
        
        return success;
    }
    
    // saves the game settings, current level and totals
    private boolean saveGame( boolean applyData, boolean applyLang )
    {
        boolean success = true;
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream byteStream;
            DataOutputStream dataStream;
            byte[] buffer;

            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            
            // write single game save parameters
            dataStream.writeInt( getDifficulty() );
            dataStream.writeInt( levelIndex );
            dataStream.writeBoolean( isSoundOn() );
            dataStream.writeInt( totalCount );
            dataStream.writeInt( totalCollected );
            dataStream.writeInt( totalPoints );
            dataStream.writeLong( totalTime );

            // applyData swaps the stored language-screen flag for the caller's value; every other
            // call passes false and keeps showLanguages.
            if( applyData )
            {
                dataStream.writeBoolean( applyLang );
            }
            else
            {
                dataStream.writeBoolean( showLanguages );
            }
            dataStream.writeUTF( getLang() );
            dataStream.writeBoolean( fromSave );
                            
            dataStream.close();
            

            buffer = byteStream.toByteArray();
            
            byteStream.close();
            
            // open record store for the game
            rs = RecordStore.openRecordStore( "DWSave", true );
                        
            int size = rs.getNumRecords();
            
            // The first save adds the record; every later save overwrites record 1 in place, so
            // the store never grows past one record.
            if( size > 0 )
            {
                rs.setRecord( 1, buffer, 0, buffer.length ); // update current slot
            }
            else
            {
                rs.addRecord( buffer, 0, buffer.length ); // create new save slot
            }
            
            rs.closeRecordStore();
        }
        catch( Exception exc )
        {
            success =  false;
            closeStore( rs );
        }
        
        return success;
    }
    
    // closes the record store that a failed read or write left open
    private static void closeStore( RecordStore rs )
    {
        if( rs != null )
        {
            try
            {
                rs.closeRecordStore();
            }
            catch( Exception exc )
            {
            }
        }
    }
    
    // sets up the menu for a scene
	private boolean initScene( int x, int y, int width, int height, boolean backPaint, boolean resume, boolean language, boolean initial )
    {
        if( stage == null )
        {
            stage = new Menu();
        }
        
        if( !stage.setStyle( font, 0xdd333366, 0xff666699, 10 ) )
        {
            return false;
        }
        
        if( !stage.init( this, x, y, width, height, backPaint, resume, language, loadLang ) )
        {
            return false;
        }
        
        if( initial && !stage.activate( this ) )
        {
            return false;
        }
        
        return true;
    }
    
    // advances the loading progress display and repaints immediately
    public final int scrollTo( int scrollStart, int scrollAdd )
    {
        // Each unit of scrollAdd moves the bar 100 of its 1600; for example, scrollTo( 400, 2 )
        // returns 600. serviceRepaints forces the frame out now, since loading holds the thread
        // that would otherwise paint.
        int scrollPosition = scrollStart + 100 * scrollAdd;
        
        scroller.setPosition( scrollPosition );
        
        repaint();
        
        serviceRepaints();
        
        return scrollPosition;
    }
	
	// loads the full set of resources and setup for the game
	private boolean loadGameAssets()
	{
	    // Guarded so repeated passes through state 4 load only once. Pausing in state 4 calls
	    // releaseGame, which clears the flag so the next pass reloads from scratch.
	    if( !gameLoaded )
	    {
            // begin progress display for loading
            int scrollPos = 0;
            scroller = new Scroller();
            scroller.init( 0, 1600, 0, getWidth(), true, false );
    
            // object to provide game level operation
            if( level == null )
            {
                level = new TileMap();
            }
               
            // object to implement game level clock
            if( clock == null )
            {
                clock = new GameClock();
            }
    
            // object to provide player operation
            if( gameplay == null )
            {
                gameplay = new Player2();
            }
            
            // initialisation of level with player and screen size
            scrollPos = scrollTo( scrollPos, 1 );
            if( !level.init( gameplay, getWidth(), getHeight() ) )
            {
                return false;
            }
            
            scrollPos = scrollTo( scrollPos, 1 );
            
            // initialisation of clock display
            clock.layout( getWidth() );
            
            // initialisation of player to the size of the screen and level data passed
            scrollPos = scrollTo( scrollPos, 1 );
            if( !gameplay.init( this, level, clock, keys, getWidth(), getHeight() ) )
            {
                return false;
            }
             
            // map image loading
            scrollPos = scrollTo( scrollPos, 1 );
            if( !level.loadImages( "/tileset_mid.png", "/tileset_front.png", "/obj_s.png",
                    "/obj_l.png", "/light.png", "/waterfill.png", "/river.png", "/bubble.png", "/hazard.png", this, scrollPos ) )
            {
                return false;
            }
            // The 600 units are reserved for the image load, which receives this screen and the
            // current position. The steps sum to the scroller's 1600: 100, 200, 300, 400, then
            // 1000, 1200, 1300, 1500 and 1600.
            scrollPos += 600;

            // loading of player graphics
            if( !gameplay.loadSprites( "/player.png", "/playerswim.png", "/stars.png", "/life.png" ) )
            {
                return false;
            }
            scrollPos = scrollTo( scrollPos, 2 );
            
            // loading of icons and animations for clock
            if( !clock.load( "/clock.png", "/clockicon.png", level.getItemIcon(), level.getCollectableIcon() ) )
            {
                return false;
            }
            scrollPos = scrollTo( scrollPos, 1 );
            scrollPos = scrollTo( scrollPos, 2 );
            
            // game background music
            music = new SoundPlayer();
            if( !loadMusicSet( music, 1, "/g", "audio/midi" ) )
            {
                return false;
            }
            scrollPos = scrollTo( scrollPos, 1 );
            
            // paint for state 4 checks for null, so clearing it here simply stops the bar being
            // drawn.
            scroller = null;  // allow the garbage collector to release the progress display
            
            gameLoaded = true;  // set the game loading completed
	    }
	    
	    return true;
	}
	
	// releases references to game assets and other resources used
	private void releaseGame()
	{
        scroller = null;
        level = null;
        clock = null;
        gameplay = null;
        music = null;
        // gameLoaded is cleared so the next pass through state 4 reloads everything.
        System.gc();
        gameLoaded = false;
	}
	
	// starts play of the current level
	private boolean startLevel()
    {
        // free any previous stage
        if( stage != null )
        {
            stage.release();
            stage = null;
        }
        
        // update save game state to record start of level
        fromSave = true;
        saveGame( false, false );
        
        // load and setup the level and its graphics
        if( !level.loadLevel( levelIndex, getDifficulty() ) )
        {
            return false;
        }
        
        // start background music if option is set
        if( musicLoop && ( music != null ) )
        {
            music.play( 0, -1 );
        }
        
        // initialisation of clock display and beginning of level clock
        clock.layout( getWidth() );
        
        clock.setStartTime( System.currentTimeMillis() );
        
        return true;
    }
	
	// frees the pause menu and continues play
	private void resumePlay()
	{
	    // free the menu stage
        if( stage != null )
        {
            stage = null;
        }
        // restart background music if option is set
        if( musicLoop && ( music != null ) )
        {
            music.play( 0, -1 );
        }
        level.resume();
        gameplay.releaseResources();
        // correct the start time in game clock by the time spent paused
        clock.adjustStartTime( runStart );
        // continue playing
        setState( 9 );
	}
	
	// acquires the appropriate images associated with a game state
    private void loadStateImages()
    {
        // Only English uses image titles for the end screens; other languages draw texts 68 and 69
        // instead (see paint).
        boolean english = getLang().equals( "/en" );
        
        // load up the splash image for the given state
        if( ( splash == null ) && ( state != 5 ) )
        {
            loadSplash( "/splash.png" );
        }
                                                
        if( state == 5 )
        {
            // The intro image goes into the splash field, which is why state 6 reloads the splash
            // afterwards.
            loadSplash( "/intro.png" );
    
            loadTitle( "/title.png" );
        }
        else
        {
            if( english && ( state == 13 ) )
            {
                loadTitle( "/over.png" );
            }
            else if( english )
            {
                loadTitle( "/win.png" );
            }
        }
        
        // record game state start time again for later use with any further animations
        stateStart = System.currentTimeMillis();
    }
    
    private void computeScore()
    {
        // compute end level scores
        int rate = 1000;
        // Points per collectable are 500, 750 or 1000 for difficulty 0, 1 or any other value.
        if( getDifficulty() == 0 )
        {
            rate = 500;
        }
        else if( getDifficulty() == 1 )
        {
            rate = 750;
        }
        
        int perfect = 0;
        if( gameplay.getCollected() == level.getCollectableCount() )
        {
            perfect = 50000;
        }
        
        // For example, on difficulty 1 with all 20 of 20 items collected, the score is 20 * 750 +
        // 50000 = 65000.
        score = gameplay.getCollected() * rate + perfect;
        
        long elapsedTime = gameplay.getElapsedTime();
        
        // The time bonus is one point per 10 ms under 15 minutes (900000 ms). For example, 600000
        // ms gives 30000; 15 minutes or more gives 0.
        if( elapsedTime < 900000L )
        {
            timeBonus = ( 900000 - (int) elapsedTime ) / 10;
        }
        else
        {
            timeBonus = 0;
        }
        
        total = score + timeBonus;
        
        // add up the total scores for the application
        totalCount += level.getCollectableCount();
        totalCollected += gameplay.getCollected();
        totalPoints += total;
        totalTime += elapsedTime;
        
        // update saved game state
        saveGame( false, false );
        
        countedDown = false;
    }
    
    private void restoreScore()
    {
        // score, runStart and total are reused as count-down counters for the game totals. paint
        // shows each total minus its counter, so the figures climb from 0 up to the totals as the
        // counters drain.
        score = totalCollected;
        runStart = totalTime;
        total = totalPoints;
    }
    
    // animates count down of the end level score for the game
    private void tickDown()
    {
        if( !countedDown )
        {
            // Integer division happens before the multiply, so speed is 0 for the first second,
            // then 150, 300 and so on. Each tick subtracts speed * 4 from what is left, so the
            // drain speeds up over time.
            int speed = (int) ( ( System.currentTimeMillis() - stateStart ) / 1000L * 150L );
            
            boolean scoreDone = false;
            boolean timeDone = false;
            
            // update the score
            int scoreCtr = score;
            int timeCtr = timeBonus;
            
            scoreCtr -= speed << 2;
            timeCtr -= speed << 2;
            
            if( scoreCtr > 0 )
            {
                score = scoreCtr;
            }
            else
            {
                score = 0;
                scoreDone = true;
            }
            
            if( timeCtr > 0 )
            {
                timeBonus = timeCtr;
            }
            else
            {
                timeBonus = 0;
                timeDone = true;
            }
            
            if( scoreDone && timeDone )
            {
                countedDown = true;
            }
        }

    }
    
    // animates count down of the end game totals for the application
    private void tickUp()
    {
        if( !countedDown )
        {
            // Same stepping as tickDown at 1500 per whole second. The collected count drops a flat
            // 10 per tick, and the time counter drops speed * 4 milliseconds.
            int speed = (int) ( ( System.currentTimeMillis() - stateStart ) / 1000L * 1500L );
            
            boolean scoreDone = false;
            boolean totalDone = false;
            boolean timeDone = false;
            
            // update the score
            int scoreCtr = score;
            int totalCtr = total;
            long runTimeCtr = runStart;
            
            scoreCtr -= 10;
            totalCtr -= speed;
            runTimeCtr -= speed << 2;
            
            if( scoreCtr > 0 )
            {
                score = scoreCtr;
            }
            else
            {
                score = 0;
                scoreDone = true;
            }
            
            if( totalCtr > 0 )
            {
                total = totalCtr;
            }
            else
            {
                total = 0;
                totalDone = true;
            }
            
            if( runTimeCtr > 0 )
            {
                runStart = runTimeCtr;
            }
            else
            {
                runStart = 0;
                timeDone = true;
            }
            
            if( scoreDone && totalDone && timeDone )
            {
                countedDown = true;
            }
        }
    }
    
    // updates the current viewable window of operation as a viewport within the level
    private void updateView()
    {
        viewX = gameplay.getX() - gameplay.getCameraX();
        viewY = gameplay.getY() - gameplay.getCameraY();
    }
    
    // updates the current game state and animations of level and player
    public final void updateState()
    {
        switch( state )
        {
            case 1:
            {
                // The first pass loads the save; later passes wait until 2 seconds after the logo
                // appeared, so load time counts toward the logo delay.
                if( initialized && ( System.currentTimeMillis() > stateStart + 2000L ) )
                {
                    if( showLanguages )
                    {
                        setState( 2 );
                    }
                    else
                    {
                        setState( 4 );
                    }
                }
                else if( !initialized )
                {
                    if( !loadSave() )
                    {
                        setState( 16 );
                    }
                    else
                    {
                        // text set for the saved language
                        if( text == null )
                        {
                            text = new TextBundle();
                        }
                        
                        if( !TextBundle.load( keys, getLang() + "/text" ) )
                        {
                            setState( 16 );
                        }
                        
                        initialized = true;
                    }
                }
                break;
            }
            case 2:
            {
                if( !initScene( 0, 0, getWidth(), getHeight(), false, fromSave, true, false ) )
                {
                    setState( 16 );
                    return;
                }
                
                setState( 3 );
                break;
            }
            case 3:
            {
                // select language when requested by user
                if( stage != null )
                {
                    String lang = "/loc";
                    boolean change = false;
    
                    int selected = stage.getSelected();
    
                    if( selected == 11 )
                    {
                        lang = "/en";
                        change = true;
                    }
                    else if( selected == 12 )
                    {
                        lang = "/fr";
                        change = true;
                    }
                    else if( selected == 13 )
                    {
                        lang = "/it";
                        change = true;
                    }
                    else if( selected == 14 )
                    {
                        lang = "/de";
                        change = true;
                    }
                    else if( selected == 15 )
                    {
                        lang = "/es";
                        change = true;
                    }
                    
                    if( change )
                    {
                        // load in saved settings
                        if( !loadSave() )
                        {
                            setState( 16 );
                        }
                        else
                        {
                            // update language
                            this.lang = lang;
                            
                            // reload strings
                            if( text == null )
                            {
                                text = new TextBundle();
                            }
                            
                            if( !TextBundle.load( keys, getLang() + "/text" ) )
                            {
                                setState( 16 );
                                return;
                            }
                            
                            // continue with the game
                            if( !saveGame( false, false ) )
                            {
                                setState( 16 );
                            }
                            else
                            {
                                setState( 4 );
                            }
                        }
                    }
                }
                break;
            }
            case 4:
            {
                if( !loadGameAssets() )
                {
                    setState( 16 );
                    return;
                }
                setState( 5 );
                break;
            }
            case 5:
            {
                // If no key is pressed, the intro moves on to the title after 30 seconds with
                // music off.
                if( System.currentTimeMillis() > stateStart + 30000L )
                {
                    musicOn = false;
                    setState( 6 );
                }
                break;
            }
            case 6:
            {
                // load up the splash image for the given state
                if( splash == null )
                {
                    loadSplash( "/splash.png" );
                }
                
                // load up the title image for the given state
                loadTitle( "/title.png" );

                int areaX = 0;
                int areaY = 0;
                int areaWidth = getWidth();
                int areaHeight = getHeight();
                
                if( ( title != null ) && ( splash != null ) )
                {
                    // The menu sits below the title and leaves a strip of the same height, plus
                    // one text row, at the bottom. For example, a 320 pixel screen with a 60 pixel
                    // title and 8 pixel characters gives a menu area from y 60 with height 192.
                    areaY = title.getHeight();
                    areaHeight = getHeight() - ( ( title.getHeight() << 1 ) + font.getCharHeight() );
                }
                
                if( !initScene( areaX, areaY, areaWidth, areaHeight, false, fromSave, false, true ) )
                {
                    setState( 16 );
                    return;
                }
                
                setState( 7 );
                break;
            }
            case 7:
            {
                if( stage != null )
                {
                    String lang = "/loc";
                    boolean change = false;
                    
                    int selected = stage.getSelected();
                    
                    // update music state if option chosen
                    if( selected == 2 )
                    {
                        musicOn = true;
                        musicLoop = false;
                    }
                    else if( selected == 3 )
                    {
                        musicOn = true;
                        musicLoop = true;
                    }
                    else if( selected == 4 )
                    {
                        musicOn = false;
                        musicLoop = false;
                    }
                    
                    // Menu codes: 0 is a new game with progress reset, 1 continues from the saved
                    // level and totals, 2 to 4 set music, 7 to 9 set difficulty, 10 exits, 11 to
                    // 15 pick a language, 16 and 17 set sound, and 18 saves the settings.
                    if( selected == 0 )
                    {
                        // reset game state for the new game
                        levelIndex = 0;
                        score = 0;
                        timeBonus = 0;
                        total = 0;
                        totalCount = 0;
                        totalCollected = 0;
                        totalPoints = 0;
                        totalTime = 0;
                        setState( 8 );
                    }
                    else if( selected == 1 )
                    {
                        setState( 8 );
                    }
                    else if( selected == 7 )
                    {
                        difficulty = 0;
                    }
                    else if( selected == 8 )
                    {
                        difficulty = 1;
                    }
                    else if( selected == 9 )
                    {
                        difficulty = 2;
                    }
                    else if( selected == 16 )
                    {
                        soundOn = false;
                    }
                    else if( selected == 17 )
                    {
                        soundOn = true;
                    }
                    else if( selected == 10 )
                    {
                        setState( 16 );
                    }
                    else if( selected == 11 )
                    {
                        lang = "/en";
                        change = true;
                    }
                    else if( selected == 12 )
                    {
                        lang = "/fr";
                        change = true;
                    }
                    else if( selected == 13 )
                    {
                        lang = "/it";
                        change = true;
                    }
                    else if( selected == 14 )
                    {
                        lang = "/de";
                        change = true;
                    }
                    else if( selected == 15 )
                    {
                        lang = "/es";
                        change = true;
                    }
                    
                    // A language picked here is only persisted when the save option (18) is chosen
                    // or a later save occurs.
                    if( change )
                    {
                        // update language
                        this.lang = lang;
                        
                        // reload strings
                        if( text == null )
                        {
                            text = new TextBundle();
                        }
                        
                        if( !TextBundle.load( keys, getLang() + "/text" ) )
                        {
                            setState( 16 );
                            return;
                        }
                    }
                    
                    if( selected == 18 )
                    {
                        saveGame( false, false );
                    }
                }
                
                // The menu is not animated while the application is hidden.
                if( ( stage != null ) && !paused )
                {
                    stage.update();
                }
                break;
            }
            case 8:
            {
                if( startRequested )
                {
                    if( !startLevel() )
                    {
                        setState( 16 );
                        return;
                    }
                
                    startRequested = false;
                    setState( 9 );
                }
                break;
            }
            case 9:
            {
                // update player for game
                if( gameplay.update() )
                {
                    // update level
                    level.update( viewX, viewY );
                    // update clock animations
                    clock.tick();
                }
                break;
            }
            case 10:
            {
                if( !initScene( 0, 0, getWidth(), getHeight(), true, fromSave, false, false ) )
                {
                    // If the pause menu cannot be built, play simply continues.
                    setState( 9 );
                    return;
                }
                // The pause moment is kept so resumePlay can shift the level clock by the time
                // spent paused.
                runStart = System.currentTimeMillis();
                // stop background music if option is set
                if( musicLoop && ( music != null ) )
                {
                    music.stop( false );
                }
                setState( 11 );
                break;
            }
            case 11:
            {
                // select action for the game when paused
                if( stage != null )
                {
                    final int selected = stage.getSelected();
                    
                    if( selected == 1 )
                    {
                        // resume play
                        setState( 12 );
                    }
                    
                    if( selected == 2 )
                    {
                        musicOn = true;
                        musicLoop = false;
                    }
                    else if( selected == 3 )
                    {
                        musicOn = true;
                        musicLoop = true;
                    }
                    else if( selected == 4 )
                    {
                        musicOn = false;
                        musicLoop = false;
                    }
                    
                    if( selected == 16 )
                    {
                        soundOn = false;
                    }
                    else if( selected == 17 )
                    {
                        soundOn = true;
                    }
                    else if( selected == 10 )
                    {
                        // Quitting from the pause menu returns to the title rebuild (state 6).
                        setState( 6 );
                    }
                }
                break;
            }
            case 12:
            {
                resumePlay();
                break;
            }
            case 13:
            {
                // stop background music if option is set
                if( musicLoop  )
                {
                    music.stop( true );
                }
                
                // return to the title once the game over screen has been shown
                if( System.currentTimeMillis() > stateStart + 4000L )
                {
                    setState( 6 );
                }
                break;
            }
            case 14:
            {
                if( musicLoop )
                {
                    music.stop( true );
                }
                tickDown();
                break;
            }
            case 15:
            {
                if( musicLoop )
                {
                    music.stop( true );
                }
                tickUp();
                break;
            }
            case 16:
            {
                // The exit screen shows for 2 seconds, timed from setState( 16 ), before the
                // midlet is asked to quit.
                if( System.currentTimeMillis() > stateStart + 2000L )
                {
                    midlet.quit();
                }
                else if( stage != null )
                {
                    stage.release();
                }
                break;
            }
        }
    }
    
	protected final void paint( Graphics g )
	{
		// initialise backbuffer if applicable
	    Graphics gfx = null;
         
	    // With no back buffer, the platform double-buffers and drawing goes straight to the canvas
	    // graphics.
	    if( getBackBuffer() == null )
	    {
	        gfx = g;
	    }
	    else
	    {
            gfx = getBackBuffer().getGraphics();
	    }
		
		switch( state )
		{
            case 1:
            case 16:
            {
                // draw the logo centred on a black screen
                gfx.setColor( 0x00000000 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                if( logo != null )
                {
                    int halfW = getWidth() >> 1;
                    int x = halfW - ( logo.getWidth() >> 1 );
                    
                    int halfH = getHeight() >> 1;
                    int y = halfH  - ( logo.getHeight() >> 1 );
                    
                    gfx.drawImage( logo, x, y, Graphics.LEFT | Graphics.TOP );
                }
                break;
            }
            case 2:
            case 6:
            {
                gfx.setColor( 0x00000000 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                break;
            }
            case 3:
            {
                gfx.setColor( 0x00000000 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                // language selection menu
                if( stage != null )
                {
                    stage.draw( gfx, getWidth(), getHeight() );
                }
                break;
            }
            case 4:
            {
                gfx.setColor( 0x00000000 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                if( texts[ 9 ] != null )
                {
                    // Centred by half the character count; for example, 10 characters 8 pixels
                    // wide on a 240 pixel screen start at x 80.
                    int x = ( getWidth() >> 1 ) - ( texts[ 9 ].length() >> 1 ) * font.getCharWidth();
                    int y = ( getHeight() >> 1 ) - ( font.getCharHeight() >> 1 );
                    
                    gfx.setColor( 0x00ff0000 );
                    
                    if( scroller != null )
                    {
                        scroller.draw( gfx, 0, y + ( font.getCharHeight() >> 1 ) );
                    }
                    font.drawString( gfx, texts[ 9 ], x, y );
                }
                break;
            }
            case 5:
            case 13:
            case 14:
            case 15:
            {
                final int animState = state;
                
                boolean english = getLang().equals( "/en" );
                
                gfx.setColor( 0x00000000 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                // splash and title must be loaded in states 5, 13, 14 and 15; the scoreboards use
                // the title height for layout even when they draw a text heading.
                gfx.drawImage( splash, ( getWidth() >> 1 )  - ( splash.getWidth() >> 1 ), 0, Graphics.LEFT | Graphics.TOP );
                
                if( ( animState == 5 ) || english )
                {
                    final int imageX = ( getWidth() >> 1 ) - ( title.getWidth() >> 1 );
                    // The title is drawn one eighth of its own height from the top.
                    final int imageY = title.getHeight() >> 3;
                    
                    gfx.drawImage( title, imageX, imageY, Graphics.LEFT | Graphics.TOP );
                }
                else
                {
                    String str = null;
                    
                    if( animState == 13 )
                    {
                        str = texts[ 68 ];
                    }
                    else if( ( animState == 14 ) || ( animState == 15 ) )
                    {
                        str = texts[ 69 ];
                    }
                    
                    final int imageX = ( getWidth() >> 1 ) - ( ( str.length() * font.getCharWidth() ) >> 1 );
                    final int imageY = ( font.getCharHeight() + font.getSpacing() ) >> 1;
                    
                    font.drawString( gfx, str, imageX, imageY );
                }
                
                if( ( animState == 5 ) && ( System.currentTimeMillis() > stateStart + 2000L ) )
                {
                    font.drawText( gfx, texts[ 6 ], 0,
                            getHeight() - ( font.getCharHeight() << 2 ),
                            getWidth(), getHeight(),
                            0, texts[ 6 ].length() );
                    // paint button hints
                    final int hintHeight = getHeight() - ( font.getCharHeight() + font.getSpacing() );
                    
                    font.drawString( gfx, texts[ 7 ], 0, hintHeight );
                    
                    final int hintU = getWidth() - ( texts[ 8 ].length() * font.getCharWidth() );
                    
                    font.drawString( gfx, texts[ 8 ], hintU, hintHeight );
                }
                else if( animState == 14 )
                {
                    final int height = ( font.getCharHeight() + font.getSpacing() );
                    final int charWidth = font.getCharWidth();
                    
                    // display top progress of level
                    int yPos = title.getHeight() + height;
                    
                    String str = null;
                    
                    str = texts[ 36 ];
                    
                    int xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    // collected items against items available, with the level score
                    str = gameplay.getCollected() + "/" + level.getCollectableCount();

                    font.drawString( gfx, str, charWidth, yPos );

                    str = Integer.toString( score );

                    final int rightEdge = getWidth() - charWidth;
                    
                    font.drawString( gfx, str, rightEdge - ( str.length() * charWidth ), yPos );
                    
                    yPos += height;
                    
                    str = texts[ 35 ];
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    // generate the text for the value of the time taken in minutes and seconds
                    final int elapsedMin = (int) ( gameplay.getElapsedTime() / 60000L );
                    // For example, 125000 ms gives 2 minutes and 5 seconds, which the zero padding
                    // below shows as "2:05".
                    final int elapsedSec = (int) ( ( gameplay.getElapsedTime() - ( elapsedMin * 60000L ) ) / 1000L );
                    
                    if( elapsedSec >= 10 )
                    {
                        str = Integer.toString( elapsedMin ) + ":" + Integer.toString( elapsedSec );
                    }
                    else
                    {
                        str = Integer.toString( elapsedMin ) + ":0" + Integer.toString( elapsedSec );
                    }

                    font.drawString( gfx, str, charWidth, yPos );

                    str = Integer.toString( timeBonus );

                    font.drawString( gfx, str, rightEdge - ( str.length() * charWidth ), yPos );
                    
                    yPos += height + font.getSpacing();
                    
                    gfx.setColor( 0x00ff0000 );

                    // draw the line divider
                    gfx.drawLine( 0, yPos, getWidth(), yPos );
                    
                    // space up the text for display of the total
                    yPos += font.getSpacing() << 1;
                    
                    str = texts[ 38 ];
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    // This reduces to totalPoints - ( score + timeBonus ). For example, with
                    // totalPoints 200000 including this level's 95000, the figure starts at 105000
                    // and reaches 200000 when the count-down ends.
                    final int countdownScore = totalPoints - total + ( total - ( score + timeBonus ) );
                    
                    str = Integer.toString( countdownScore );

                    font.drawString( gfx, str, rightEdge - ( str.length() * charWidth ), yPos );
                    
                    if( countedDown )
                    {
                        final int hintHeight = getHeight() - ( font.getCharHeight() + font.getSpacing() );
                        
                        font.drawString( gfx, texts[ 20 ], 0, hintHeight );
                    }
                }
                else if( animState == 15 )
                {
                    final int height = ( font.getCharHeight() + font.getSpacing() );
                    final int charWidth = font.getCharWidth();
                    
                    // display top progress of game
                    int yPos = title.getHeight() + ( height >> 1 );
                    
                    String str = null;
                    
                    str = texts[ 36 ];
                    
                    int xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    // collected items against items available
                    str = ( totalCollected - score ) + "/" + ( totalCount );
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    str = texts[ 35 ];
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    // generate the text for the value of the time taken in minutes and seconds
                    final long elapsedTime = totalTime - runStart;
                    
                    final int elapsedMin = (int) ( elapsedTime / 60000L );
                    final int elapsedSec = (int) ( ( elapsedTime - ( elapsedMin * 60000L ) ) / 1000L );
                    
                    if( elapsedSec >= 10 )
                    {
                        str = Integer.toString( elapsedMin ) + ":" + Integer.toString( elapsedSec );
                    }
                    else
                    {
                        str = Integer.toString( elapsedMin ) + ":0" + Integer.toString( elapsedSec );
                    }

                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                                        
                    yPos += height + font.getSpacing();
                    
                    gfx.setColor( 0x00ff0000 );

                    // draw the line divider
                    gfx.drawLine( 0, yPos, getWidth(), yPos );
                    
                    // space up the text for display of the total for the game
                    yPos += font.getSpacing() << 1;
                    
                    str = texts[ 38 ];
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    str = Integer.toString( totalPoints - total );

                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    // Difficulty 0, 1 and 2 pick texts[ 30 ], texts[ 31 ] and texts[ 31 ] below.
                    int lvl = getDifficulty();
                    
                    if( lvl < 2 )
                    {
                        lvl++;
                    }
                    
                    str = texts[ 28 ];
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );
                    
                    yPos += height;
                    
                    str = texts[ 29 + lvl ];
                    
                    xPos = ( getWidth() >> 1 ) - ( ( str.length() * charWidth ) >> 1 );
                    
                    font.drawString( gfx, str, xPos, yPos );

                    if( countedDown )
                    {
                        final int hintHeight = getHeight() - ( font.getCharHeight() + font.getSpacing() );
                        
                        font.drawString( gfx, texts[ 20 ], 0, hintHeight );
                    }
                }
                break;
            }
            case 8:
            {
                gfx.setColor( 0x00000000 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                if( splash != null )
                {
                    gfx.drawImage( splash, 0, 0, Graphics.LEFT | Graphics.TOP );
                }
                
                String str = texts[ 57 ] + " " + Integer.toString( levelIndex + 1 );
                
                int x = ( getWidth() >> 1 ) - ( str.length() * font.getCharWidth() >> 1 );
                int y = ( getHeight() >> 1 ) - ( font.getCharHeight() + font.getSpacing() );
                
                font.drawString( gfx, str, x, y );
                
                // levelIndex runs from 0 to 9 (see the key handler for state 14), which picks
                // texts 58 to 67.
                str = texts[ 58 + levelIndex ];
                x = ( getWidth() >> 1 ) - ( str.length() * font.getCharWidth() >> 1 );
                y += ( font.getCharHeight() + font.getSpacing() << 1 );
                
                font.drawString( gfx, str, x, y );
                
                // paint button hints
                final int hintHeight = getHeight() - ( font.getCharHeight() + font.getSpacing() );
                
                font.drawString( gfx, texts[ 17 ], 0, hintHeight );
                
                break;
            }
            case 9:
            {
                // update view for scrolling
                updateView();
                
                // draw background colour so no prior screens survive partial tilemap painting
                gfx.setColor( 0x00004080 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                level.drawBackground( gfx, viewX, viewY );
                
                gameplay.drawBehind( gfx );
                
                level.drawLevel( gfx, viewX, viewY );
                
                level.drawLayer( gfx, viewX, viewY, true );
                
                TileMap.drawEffects( gfx, viewX, viewY, getWidth(), getHeight() );
                
                level.drawLayer( gfx, viewX, viewY, false );

                // draw the player animation
                gameplay.draw( gfx );
                
                level.drawOverlay( gfx );
                
                // draw the game clock unless the player has drowned or been hit
                final int playerState = gameplay.getState();
                
                // The clock is hidden while either death animation plays.
                if( ( playerState != Player2.STATE_DIE_DROWN ) && ( playerState != Player2.STATE_DIE_SPIKE ) )
                {
                    clock.draw( gfx, getHeight() );
                }
                
                // if available print text in the lower right corner
                if( texts[ 23 ] != null )
                {
                    // Right-aligned, with one spacing width left as a margin.
                    final int hintU = getWidth() - ( ( font.getCharWidth() * texts[ 23 ].length() + font.getSpacing() ) );
                    final int hintHeight = getHeight() - ( font.getCharHeight() + font.getSpacing() );
                    
                    font.drawString( gfx, texts[ 23 ], hintU, hintHeight );
                }
                
                break;
            }
            case 10:
            case 11:
            case 12:
            {
                // draw background colour so no prior screens survive partial tilemap painting
                gfx.setColor( 0x00004080 );
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
                
                // viewX and viewY are not updated in the pause states, so the frozen level is
                // drawn where the last play frame left it, without the player sprite.
                level.drawBackground( gfx, viewX, viewY );
                
                gameplay.drawBehind( gfx );
                
                level.drawLevel( gfx, viewX, viewY );
                
                level.drawLayer( gfx, viewX, viewY, true );
                
                TileMap.drawEffects( gfx, viewX, viewY, getWidth(), getHeight() );
                
                level.drawLayer( gfx, viewX, viewY, false );

                // draw the game clock
                clock.draw( gfx, getHeight() );
                
                // pause menu
                if( state == 11 )
                {
                    stage.draw( gfx, getWidth(), getHeight() );
                }
                break;
            }
            case 7:
            {
                // draw menu options
                gfx.setColor( 0x00000000 );
                
                gfx.fillRect( 0, 0, getWidth(), getHeight() );
            
                if( splash != null )
                {
                    final int part = ( getWidth() >> 1 ) - ( splash.getWidth() >> 1 );
                    
                    gfx.drawImage( splash, part, 0, Graphics.LEFT | Graphics.TOP );
                }
                
                if( title != null )
                {
                    final int part = ( getWidth() >> 1 ) - ( title.getWidth() >> 1 );
                    
                    gfx.drawImage( title, part, 0, Graphics.LEFT | Graphics.TOP );
                }
                
                stage.draw( gfx, getWidth(), getHeight() );
                break;
            }
        }
        
        // When a back buffer is used, the finished frame is copied to the screen in one draw.
        if( getBackBuffer() != null )
        {
            g.drawImage( getBackBuffer(), 0, 0, Graphics.LEFT | Graphics.TOP );
        }
    }
    
	// handles pressing of any keys by the player
	protected final void keyPressed( int keyCode )
	{
        final int current = state;
        
        switch( current )
		{
		    case 5:
		    {
		        if( System.currentTimeMillis() > stateStart + 2000L )
		        {
		            // After the 2-second grace period, the left key turns music on and the right
		            // key turns it off, then the title screen is built.
		            if( keyCode == ConfigReader.getSoftLeft() || keyCode == ConfigReader.getKey1() )
		            {
		                musicOn = true;
		                setState( 6 );
		            }
		            else if( keyCode == ConfigReader.getSoftRight() || keyCode == ConfigReader.getKey3() )
		            {
		                musicOn = false;
		                setState( 6 );
		            }
		        }
		        break;
		    }
		    case 3:
		    case 7:
		    case 11:
		    {
		        if( stage != null )
		        {
		            stage.handleKey( keyCode );
		        }
		        break;
		    }
            // game start requested
            case 8:
            {
                // A start request is ignored while paused, and only the first one counts until
                // startLevel consumes it.
                if( !startRequested && !paused && ( ( keyCode == ConfigReader.getSoftLeft() ) || ( keyCode == ConfigReader.getKey5() ) || ( keyCode == ConfigReader.getKeyCentre() ) ) )
                {
                    startRequested = true;
                }
                break;
		    }
            case 9:
            {
                gameplay.queueKeyA( keyCode );
                break;
            }
            case 14:
            {
                if( countedDown )
                {
                    if( ( keyCode == ConfigReader.getSoftLeft() ) || ( keyCode == ConfigReader.getKey5() ) || ( keyCode == ConfigReader.getKeyCentre() ) )
                    {
                        countedDown = false;
                        
                        // There are ten levels, 0 to 9; finishing the tenth goes to the game
                        // complete scoreboard instead of the next introduction.
                        if( levelIndex < 9 )
                        {
                            levelIndex++;
                            setState( 8 );
                        }
                        else
                        {
                            setState( 15 );
                        }
                    }
                }
                else if( ( keyCode == ConfigReader.getSoftLeft() ) || ( keyCode == ConfigReader.getKey5() ) || ( keyCode == ConfigReader.getKeyCentre() ) ) // skip the count down
                {
                    // Zeroing the counters makes paint show the final figures straight away.
                    score = 0;
                    timeBonus = 0;
                    countedDown = true;
                }
                break;
            }
            case 15:
            {
                if( countedDown )
                {
                    if( ( keyCode == ConfigReader.getSoftLeft() ) || ( keyCode == ConfigReader.getKey5() ) || ( keyCode == ConfigReader.getKeyCentre() ) )
                    {
                        // Completing the game raises the difficulty, up to a maximum of 2, and
                        // starts progress over from level 0; this is saved immediately.
                        if( difficulty < 2 )
                        {
                            difficulty++;
                        }

                        levelIndex = 0;
                        
                        totalCount = 0;
                        totalCollected = 0;
                        totalPoints = 0;
                        totalTime = 0;
                        
                        saveGame( false, false );
                        setState( 6 );
                     }
                }
                else if( ( keyCode == ConfigReader.getSoftLeft() ) || ( keyCode == ConfigReader.getKey5() ) || ( keyCode == ConfigReader.getKeyCentre() ) ) // skip the count down
                {
                    // Same skip for the game totals; with all three counters at 0, paint shows the
                    // full totals.
                    score = 0;
                    runStart = 0;
                    total = 0;
                    countedDown = true;
                }
                break;
            }
            case 16:
            {
                break;
            }
		}
		// detect key entries within the cheat window
		if( cheatActive && ( System.currentTimeMillis() < cheatStart + 2000L ) )
		{
		    // sum of the keys pressed identifies the cheat
		    cheatCount += keyCode;
		    
		    // The cheat is identified by the sum of the key codes pressed inside the window, so
		    // key order does not matter. It only acts on the intro screen and only when either
		    // language flag is set in the configuration.
		    if( ( current == 5 ) && ( cheatCount == ConfigReader.getKey4() + ConfigReader.getKey0() * 2 ) )
		    {
		        boolean enable = keys.readBoolean( "/game.cfg", "LOAD_LANG" );
		        
		        // open language selection when the configuration allows it
		        if( enable || keys.readBoolean( "/game.cfg", "SAVE_LANG" ) )
		        {
		            setState( 2 );
		        }
		    }
		}
		else
		{
            // Any key after the 2-second window has passed closes it.
            cheatActive = false;
		}
		// This check comes after the window handling, so the P press itself is never added to the
		// sum, and pressing it again restarts the window from zero.
		if( keyCode == ConfigReader.getKeyP() )
		{
		    cheatStart = System.currentTimeMillis();
		    cheatCount = 0;
		    cheatActive = true;
		}
	}
	
	// handles releasing of any keys by the player
	protected final void keyReleased( int keyCode )
	{
        switch( state )
        {
            case 9:
            {
                gameplay.queueKeyB( keyCode );
                break;
            }
        }
	}
    
    // tells the midlet to pause when application is minimised from lcdui system
    protected final void hideNotify()
    {
        pauseGame();
    }
    
    // tells the midlet to continue when application is launched from lcdui system
    protected final void showNotify()
    {
        unpauseGame();
    }
    
    /**
     * Runs from hideNotify. A second call while already paused does nothing and returns false.
     */
    private boolean pauseGame()
    {
        boolean success = false;
        
        if( !paused )
        {
            paused = true;
            
            // pause the midlet
            midlet.setPaused( true );

            switch( state )
            {
                    // free resources loaded for the game
                    case 4:
                    {
                        // Loading is abandoned; state 4 stays set, so loading restarts from the
                        // beginning after the application is shown again.
                        releaseGame();
                        break;
                    }
        
                    case 7:
                    {
                        if( stage != null )
                        {
                            stage.pause();
                        }
                        break;
                    }
        
                    case 9:
                    {
                        // The pause moment is recorded here because the pause menu is only built
                        // when the application is shown again.
                        runStart = System.currentTimeMillis();
                        
                        // stop and release background music if option is set
                        if( musicLoop && ( music != null ) )
                        {
                            music.stop( true );
                            music.release();
                            music = null;
                        }
                        break;
                    }
        
                    case 10:
                    {
                        // Finishes building the pause menu straight away.
                        updateState();
                        break;
                    }
                    
                    case 12:
                    {
                        // create the pause menu if it is missing
                        if( ( stage == null ) && !initScene( 0, 0, getWidth(), getHeight(), true, fromSave, false, false ) )
                        {
                            setState( 16 );
                            break;
                        }
                        
                        // return to the pause menu
                        setState( 11 );
                        break;
                    }
        
                    case 16:
                    {
                        // Lets the exit screen quit if its 2 seconds have already passed.
                        updateState();
                        break;
                    }
            }
            
            success = true;
        }
        
        return success;
    }
    
    /**
     * Runs from showNotify. Only acts if pauseGame ran first.
     */
    private boolean unpauseGame()
    {
        boolean success = false;
        
        if( paused )
        {
            paused = false;

            switch( state )
            {
                case 7:
                {
                    if( stage != null )
                    {
                        stage.activate( this );
                    }
                    else
                    {
                        // The title menu is rebuilt if none is left.
                        setState( 6 );
                    }
                    break;
                }
                
                case 9:
                {
                    // recreate background music player if background music is enabled
                    if( musicLoop && ( music == null ) )
                    {
                        music = new SoundPlayer();
                        
                        loadMusicSet( music, 1, "/g", "audio/midi" );
                    }
                    
                    // create the pause menu, or continue play if it cannot be created
                    if( !initScene( 0, 0, getWidth(), getHeight(), true, fromSave, false, false ) )
                    {
                        resumePlay();
                    }
                    else
                    {
                        setState( 11 );
                    }
                    break;
                }
            }
            // resume the midlet
            midlet.setPaused( false );
            
            success = true;
        }
        
        return success;
    }

}
