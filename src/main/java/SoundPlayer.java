/*
 * Plays one audio clip at a time through MMAPI from a table of clips indexed by number, each entry
 * holding a resource base name, MIME type and loop count. init sizes the table and must come
 * before register and play. play closes any earlier player and builds a new one from the resource
 * name plus an extension derived from the MIME type, but only while the GameScreen reports music
 * on. The object listens to its own players, so stop decides from the last event seen.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
    implements PlayerListener {
    // ===== Audio playback =====
    // Player and sound resource metadata.
	private static GameScreen canvas = null;

	private Player player                           = null;       
    private int   loopCounts[]                      = null;       
    private String resourceNames[], mimeTypes[];

    /**
     * Last player event recorded by playerUpdate; null until the first event arrives.
     */
    private String state                            = null;       
    private boolean ready                           = false;      

    public SoundPlayer() {
        canvas = null;
    }

    private void setState(String s) {
        if (s != null) {
            state = s;
        }
    }

    /** Returns current playback state. */
    public final String getState() {
        return state;
    }

    /** Prepares the sound player for a given number of clips and ties it to the GameScreen audio settings. */

    public final boolean init(GameScreen gc, int totalSounds) {
        // ready stays false until the arrays are built, so register refuses all calls before that;
        // a negative totalSounds throws inside the try and returns false.
        ready = false;
        canvas = gc;
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            loopCounts = new int[totalSounds];
            for (int loop = 0; loop < totalSounds; loop++) {
                loopCounts[loop] = 1;
            }
            resourceNames = new String[totalSounds];
            mimeTypes = new String[totalSounds];
            for (int loop = 0; loop < totalSounds; loop++) {
                resourceNames[loop] = null;
                mimeTypes[loop] = null;
            }
            ready = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For any MIME type besides these four, returns null, which play treats as a failure.
     */
    private static String getExtension(String mimeType) {
        String ext              = null;      

        if (mimeType.equals("audio/x-wav")) {
            ext = ".wav";
        } else if (mimeType.equals("audio/midi")) {
            ext = ".mid";
        } else if (mimeType.equals("audio/amr")) {
            ext = ".amr";
        } else if (mimeType.equals("audio/mp3")) {
            ext = ".mp3";
        } else {
            return null;
        }
        return ext;
    }

    /** Registers a sound resource by index, resource name, MIME type, and loop count. */

    public final boolean register(int index, String resourceName, String mimeType, int loops) {
        boolean success          = false;      

        if (ready) {
            if (index < 0 || index >= loopCounts.length) {
                return false;
            }
            if (mimeType.equals("audio/x-wav") || mimeType.equals("audio/midi") || 
                    mimeType.equals("audio/amr") || mimeType.equals("audio/mp3")) {
                success = true;
            } else {
                return false;
            }

            // Registering the same index again overwrites its earlier entry.
            loopCounts[index] = loops;
            resourceNames[index] = resourceName;
            mimeTypes[index] = mimeType;
        } else {
            success = false;
        }
        return success;
    }

    /** Plays a registered sound clip by index and desired loop count. */

    public final boolean play(int index, int loops) {
        if (canvas.isMusicOn()) {
            if (index < 0 || index >= mimeTypes.length) {
                return false;
            } else {
                // In MMAPI, -1 means loop indefinitely; values below it are rejected here, and 0
                // makes setLoopCount throw, which the catch turns into false.
                if (loops < -1) {
                    return false;
                }
            }

            try {
                if (player != null) {
                    player.close();
                    player = null;
                }

                // An unregistered index has a null MIME type, so getExtension throws and the catch
                // returns false.
                String extension = getExtension(mimeTypes[index]);
                if (extension == null) {
                    return false;
                }
                // A missing resource yields a null stream, which createPlayer rejects by throwing,
                // ending in the catch.
                player = Manager.createPlayer(getClass().getResourceAsStream(resourceNames[index] + extension),
                    mimeTypes[index]);
                // The listener is attached before start so the STARTED event reaches playerUpdate.
                player.addPlayerListener(this);
                player.setLoopCount(loops);
                player.realize();
                player.start();
            } catch (Exception e) {
                if (player != null) {
                    player.close();
                    player = null;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /** Stops current playback and optionally deallocates the player to free resources. */

    public final boolean stop(boolean release) {
        String playerState;

        if (player == null) {
            return false;
        }
        if (player.getState() == Player.CLOSED) {
            return false;
        }
        playerState = getState();
        if (playerState == null) {
            return false;
        }
        // Stops only when the last event was STARTED or END_OF_MEDIA; after STOPPED it returns
        // false. With release, deallocate frees the player's resources.
        if (playerState.equals(PlayerListener.STARTED) || playerState.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                player.stop();
                if (release) {
                    player.deallocate();
                }
            } catch (MediaException e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /** Closes the active player instance and releases native resources. */

    public final void release() {
        if (player != null) {

            // The field keeps the closed player, so a later stop sees CLOSED and returns false.
            player.close();

        }

    }

    // Mirrors playback events so state queries stay in sync with the MMAPI player.
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Events other than these three, such as CLOSED, leave the recorded state unchanged.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            setState(event);
        } else if (event.equals(PlayerListener.STARTED)) {
            setState(event);
        } else if (event.equals(PlayerListener.STOPPED)) {
            setState(event);
        }
    }
}
