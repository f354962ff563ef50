/*
 * Runs the player character of a tile-based game as one state machine over numbered states, moving
 * its body through the TileMap and choosing its animation and screen position each tick. Callers
 * run init first, then loadSprites and spawn, then call update once per frame and draw and
 * drawBehind to render. update runs processInput and the per-state method picked by updateState,
 * then handles bubbles, enemy contact, the Effects meter, gems, items, the exit tile and the
 * camera. Input arrives through queueKeyA and queueKeyB, and keys pressed during moves that cannot
 * be interrupted are parked in two more slots and replayed later. Swimming uses an eight-direction
 * moveX/moveY pair that turns one step at a time toward a target direction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Player2 {

   /**
    * Named state codes. The code also uses the unnamed values 7, 8, 10 and 11 directly, so
    * setState, playStateAnim, updateState, processInput and draw must be kept in step when a state
    * is added or renumbered.
    */
   static final int STATE_INVALID     = -1;
   static final int STATE_IDLE        = 0;
   static final int STATE_RUNNING     = 1;
   static final int STATE_JUMPING     = 2;
   static final int STATE_CLIMBING_LEDGE = 3;
   static final int STATE_CLIMBING_ONTO_LADDER = 4;
   static final int STATE_SWIMMING    = 5;
   static final int STATE_SWIMMING_UP = 6;
   static final int STATE_ON_LADDER   = 9;
   static final int STATE_JUMP_END    = 12;
   static final int STATE_JUMP_TURN   = 13;
   static final int STATE_LANDING     = 14;
   static final int STATE_WAIT        = 15;
   static final int STATE_STOPPING    = 16;
   static final int STATE_DIE_DROWN   = 17;
   static final int STATE_DIE_SPIKE   = 18;
   static final int STATE_DIE_FALL    = 19;

   /**
    * The body frame is 16 by 24, and most collision boxes are derived from it. For example, the
    * walking box is spriteWidth()-8 by spriteHeight()-2, which is 8 by 22, starting 4 px in from
    * posX.
    */
   private static final int spriteWidth() { 
      return 16; 
   }

   private static final int spriteHeight() { 
      return 24; 
   }

   /**
    * Per-state velocity pairs read once in init from /player.cfg. setState copies the pair for the
    * new state into velocityX/velocityY, so a changed value only shows up on the next state
    * change.
    */
   private int speedStandX, speedStandY;
   private int speedRunX, speedRunY;
   private int speedJumpX, speedJumpY;
   private int speedSwimX, speedSwimY;
   private int speedFallX, speedFallY;
   private int speedLadderX, speedLadderY;
   private int speedLandX, speedLandY;
   private int speedStopX, speedStopY;

   /**
    * animations holds the nine land clips (slots 0-8), swimAnimations holds the swim and death
    * clips (slots 0-2), and stunAnimations holds the single overlay drawn while stunned.
    * loadSprites fills all three, and playStateAnim picks slots by these numbers.
    */
   private AnimationPlayer animations = null;
   private AnimationPlayer swimAnimations = null;
   private AnimationPlayer stunAnimations = null;
   /**
    * animState is the swim pose 0-3 and flipped is the mirror choice; draw turns the pair into a
    * Sprite transform for the swim clips.
    */
   private int animState;
   private boolean flipped;
   private boolean visible;

   /**
    * posX/posY are map coordinates of the body's top-left corner, and xWorld/yWorld are where that
    * corner is drawn on screen. setPosY shifts yWorld by the same delta as posY, but direct writes
    * to posX leave xWorld for updateCamera to settle.
    */
   private int posX;
   private int posY;
   private int xWorld;
   private int yWorld;
   private int screenWidth;
   private int screenHeight;

   /**
    * In the walking, stopping and jumping code, velocityX is a magnitude whose sign comes from
    * facingRight. The climb updates store it signed instead.
    */
   private int velocityX;
   private int velocityY;
   private boolean facingRight;
   /**
    * gravityOn also serves as a direction switch: on ladders true means climbing up and false
    * means going down, and setMoveMode sets it true for moveY 1 and false for moveY 2.
    */
   private boolean gravityOn;

   /**
    * Swim direction codes, each 0, 1 or 2. The key handlers map Key2/U to target (0,1), Key8/D to
    * (0,2), Key4/L to (1,0), Key6/R to (2,0) and keys 1, 3, 7, 9 to (1,1), (2,1), (1,2), (2,2).
    * targetMoveX/targetMoveY is where updateStance is turning to.
    */
   private int moveX, moveY;
   private int targetMoveX, targetMoveY;
   /**
    * canTurn sets the order of updateStance's steps. True walks
    * (0,1)→(2,1)→(2,0)→(2,2)→(0,2)→(1,2)→(1,0)→(1,1)→(0,1), and false walks the same ring in
    * reverse. stepTime is the earliest time of the next step.
    */
   private boolean canTurn;
   private long stepTime;
   /**
    * stunned halves walking and ladder speed and shows the stun overlay. update clears it 3000 ms
    * after stunStartTime.
    */
   private boolean stunned;
   private long stunStartTime;
   /**
    * setState writes prevState after its switch, so inside setState's cases prevState still holds
    * the state before the previous one. updateClimbLadder reads it to decide where a descent ends.
    */
   private int state;
   private int prevState;

   /**
    * Jump bookkeeping captured on the first updateJump tick (guarded by ascendInit). startX is
    * moved whenever walls or ladders push the body, so the turning point of the arc moves with it.
    */
   private int jumpRangeX, jumpRangeY;
   private int startX;
   private int startY;
   private boolean startFacingRight;
   private boolean ascendInit;
   /**
    * dropInit guards the one-time setup shared by both climb updates, and each clears it when its
    * clip ends. onPlatform picks the full or shortened ledge climb. climbLadder, climbLadderX and
    * climbLadderY keep the ladder's index and last seen position.
    */
   private boolean dropInit;
   private boolean onPlatform;
   private int climbLadder;
   private int climbLadderX;
   private int climbLadderY;
   /**
    * Recomputed by most update methods and passed to effects.setActive in update each tick.
    */
   private boolean inWater;
   /**
    * Millisecond timestamps from System.currentTimeMillis(). Several states run a timer as
    * stateStartTime plus a fixed delay, and jump and climb steps use stateDuration as the gap
    * between steps.
    */
   private long stateStartTime;
   private long stateDuration;

   /**
    * Effects meter created in init with this player. A false result from its setActive in update
    * turns into drowning, and a true result from its step on enemy contact grants invulnerability.
    */
   private Effects effects = null;
   /**
    * Set for 3000 ms after an enemy touch that the meter absorbs. During that time update toggles
    * visible every tick, so the sprite blinks.
    */
   private boolean invulnerable;
   private long invulnerableStartTime;

   /**
    * itemCount is mirrored to the clock's left counter and collected to its right counter whenever
    * either changes. elapsedTime is the clock reading taken when the exit tile is reached.
    */
   private int itemCount;
   private int collected;
   private long elapsedTime;
   /**
    * Height where the current jump or fall began. enterWater and updateRecover measure the drop
    * from it.
    */
   private int jumpStartY;
   private boolean exited;

   private GameScreen game;
   private TileMap tileMap;
   private GameClock clock;
   private ConfigReader settings;

   /**
    * A and B are the main and secondary key for the next processInput. C and D hold a main or
    * secondary key deferred while a move cannot be interrupted. 4096 is the empty value each take
    * method leaves behind and processInput skips.
    */
   private int pendingKeyA, pendingKeyB, pendingKeyC, pendingKeyD;
   /**
    * Cell (0-8) of the last swim target on a 3x3 grid: 0, 2, 6 and 8 are the diagonals, and 1, 7,
    * 3 and 5 are (0,1), (0,2), (1,0) and (2,0). It is the row read from transitionTable for the
    * next turn.
    */
   private int transitionIndex;
   // Whether a swim turn from one direction (row) to another (column) turns the long way round
   private boolean transitionTable[][] = {
         {true, true, true, false, true, true, false, false, true},
         {false, true, true, false, true, true, false, true, true},
         {false, false, true, false, true, true, true, true, true},
         {true, true, true, true, true, true, false, false, false},
         {true, true, true, true, true, true, true, true, true},
         {false, false, false, true, true, true, true, true, true},
         {true, true, true, true, true, false, true, false, false},
         {true, true, false, true, true, false, true, false, false},
         {true, false, false, true, true, false, true, true, true}};

   public final int getX() { return posX; }

   /**
    * Moves the screen y with the map y. For example, posY 100 and yWorld 80 with setPosY(110) give
    * yWorld 90, so the sprite moves on screen until updateCamera pulls it back into range.
    */
   private final void setPosY(int y) {
      yWorld -= posY - y;
      posY = y;
   }

   public final int getY() { return posY; }

   public final int getCameraX() { return xWorld; }

   public final int getCameraY() { return yWorld; }

   public final boolean isFacingRight() { return facingRight; }

   /**
    * Picks the clip for a state without changing the state itself. States 5, 6 and 19 drive
    * swimAnimations, states 7 and 12 leave every clip unchanged, and all other states set the
    * index of animations. In states 5 and 6 the diagonal stance (getStanceIndex 2) shows swim clip
    * 1 and the other stances clip 0.
    */
   private final void playStateAnim(int state) {
      int anim = 0;
      boolean flag = true;
      int dir = 0;

      switch(state) {
         case STATE_INVALID: anim = 0; break;
         case STATE_IDLE: anim = 0; break;
         case STATE_RUNNING: anim = 2; break;
         case STATE_JUMPING: anim = 3; break;
         case STATE_CLIMBING_LEDGE:
         case STATE_CLIMBING_ONTO_LADDER: anim = 8; break;
         case STATE_SWIMMING:
         case STATE_SWIMMING_UP: int stance;
            if( (stance = this.getStanceIndex()) != 2) {
               anim = 0; break;
            }

            anim = 1;
            break;
         case 7: flag = false; break;
         case 8:
         case STATE_JUMP_TURN:
         case STATE_DIE_DROWN:
         case STATE_DIE_SPIKE: anim = 5; break;
         case STATE_ON_LADDER:
         case 11: anim = 6; break;
         // State 10 also primes the ladder climb with clip 7 from frame 0 and a vertical step of
         // 24 divided by the frame count, e.g. 6 px for a 4-frame clip, so the whole clip covers
         // one body height.
         case 10: anim = 7; animations.setCurrentIndex(7); velocityX = 0;
            velocityY = spriteHeight() / animations.getFrameCount();
            if (gravityOn) animations.setFrameIndex(0); else animations.setFrameIndex(0);
            /* falls through */
         case STATE_JUMP_END: flag = false; break;
         case STATE_LANDING:
         case STATE_WAIT: anim = 4; break;
         case STATE_STOPPING: anim = 1; break;
         case STATE_DIE_FALL: anim = 2; break;
      }

      if (flag == true) {
         // Only these states use swimAnimations; state 19 reaches here with clip 2, the death clip
         // slot filled by loadSprites.
         if (state == STATE_SWIMMING || state == STATE_SWIMMING_UP || state == 7 || state == STATE_DIE_FALL) {
            swimAnimations.setCurrentIndex(anim);
            return;
         }

         animations.setCurrentIndex(anim);
      }

   }

   /**
    * Stores the swim clip, pose and mirroring only when the state is 7 or isSoundOn() returns
    * false; otherwise the call leaves them as they were.
    */
   private void setAnimState(int anim, boolean flipped, int animState) {
      if (getState() == 7 || !game.isSoundOn()) {
         this.swimAnimations.setCurrentIndex(anim);
         this.animState = animState;
         this.flipped = flipped;
      }

   }

   /**
    * Acts only for STATE_SWIMMING. It turns the moveX/moveY codes into swim velocities, facing and
    * gravityOn, and a 0 component zeroes that axis, so (0,1) moves vertically only. It is called
    * from setState and again by updateMoveWithCollision on the tick the stance reaches its target.
    */
   private void setMoveMode(int moveMode, int moveX, int moveY) {
      if (moveMode == STATE_SWIMMING) {
         state = moveMode;
         if (moveX == 0) {
            velocityX = 0;
         } else if (moveX == 1) {
            this.velocityX = speedSwimX;
            this.facingRight = false;
         } else {
            this.velocityX = speedSwimX;
            this.facingRight = true;
         }

         if (moveY == 0) {
            velocityY = 0;
         } else if (moveY == 1) {
            this.velocityY = speedSwimY;
            this.gravityOn = true;
         } else {
            this.velocityY = speedSwimY;
            this.gravityOn = false;
         }
      }

   }

   /**
    * Central state switch. It stores the new state, loads that state's velocities and timers, then
    * calls playStateAnim and records the old state in prevState. Re-entering the current state
    * runs the case again, so timers such as the one for running restart; only the death cases
    * guard against that.
    */
   private void setState(int state) {
      int prev = this.state;
      this.state = state;
      switch(this.state) {
         case STATE_INVALID: velocityX = 0; velocityY = 0; inWater = false; break;
         case STATE_IDLE: velocityX = speedStandX; velocityY = speedStandY; break;
         case STATE_RUNNING: velocityX = speedRunX; velocityY = speedRunY; stateStartTime = System.currentTimeMillis(); break;
         // Entering a jump records the take-off height and empties the deferred main key, so a key
         // parked before the jump is dropped.
         case STATE_JUMPING: velocityX = speedJumpX; velocityY = speedJumpY; jumpStartY = getY(); pendingKeyC = 4096; break;
         case STATE_CLIMBING_LEDGE: velocityX = 0; velocityY = 0; break;
         case STATE_CLIMBING_ONTO_LADDER: velocityX = 0; velocityY = 0; break;
         case STATE_SWIMMING: setMoveMode(STATE_SWIMMING, moveX, moveY); break;
         case STATE_SWIMMING_UP:
            if (moveX == 1) {
               facingRight = false;
            } else {
               facingRight = true;
            }
            break;
         case 7: velocityX = 0; velocityY = 0; break;
         case 8:
         // States 8 and 13 are falls. They record where the fall starts and, unless coming
         // straight from jumping or idle, put 8192 in the deferred main key; updateRecover swaps
         // that value for the key matching the facing direction.
         case STATE_JUMP_TURN: this.velocityX = this.speedFallX; this.velocityY = this.speedFallY; this.jumpStartY = this.getY(); if (prev != STATE_JUMPING && prev != STATE_IDLE) this.pendingKeyC = 8192;  break;
         case STATE_ON_LADDER:
            velocityX = speedLadderX;
            velocityY = speedLadderY;
            // Ladder entry copies the facing direction into flipped and resets the pose to 0.
            flipped = isFacingRight();
            animState = 0;
            break;
         case 10: stateStartTime = System.currentTimeMillis(); break;
         case 11: velocityX = 0; velocityY = 0; break;
         case STATE_LANDING: velocityX = speedLandX; velocityY = speedLandY; break;
         case STATE_WAIT: velocityX = 0; velocityY = 0; break;
         case STATE_STOPPING: velocityX = speedStopX; velocityY = speedStopY; stateStartTime = System.currentTimeMillis(); break;
         case STATE_DIE_DROWN:
         case STATE_DIE_SPIKE:
         case STATE_DIE_FALL:
            // Only the first death state entered zeroes the motion and starts the timer used by
            // updateDeathDelay. A later death call, e.g. spike after drown, keeps the original
            // start time.
            if (prev != STATE_DIE_DROWN &&
               prev != STATE_DIE_SPIKE &&
               prev != STATE_DIE_FALL) {
            velocityX = 0;
            velocityY = 0;
            stateStartTime = System.currentTimeMillis();
         }
         break;
      }

      playStateAnim(this.state);
      prevState = prev;
   }

   public final int getState() {
      return state;
   }

   /**
    * Each change pushes the new item count to the clock's left counter.
    */
   private final void incrementItems() {
      ++itemCount;
      this.clock.setLeftCounter(itemCount);
   }

   private final void decrementItems() {
      --itemCount;
      this.clock.setLeftCounter(itemCount);
   }

   public final int getCollected() {
      return collected;
   }

   /**
    * Adds or subtracts points and pushes the total to the clock's right counter; there is no lower
    * bound, so a subtraction can go below zero.
    */
   private void adjustCollected(int points, boolean increase) {
      if (increase) {
         collected += points;
      } else {
         collected -= points;
      }

      this.clock.setRightCounter(collected);
   }

   public final long getElapsedTime() {
      return elapsedTime;
   }

   /**
    * Returns y plus a quarter of the body height, e.g. 100 gives 106. It is the extra y argument
    * passed to isInWater and moveBox.
    */
   private static int offsetForFeet(int y) {
      return y + (spriteHeight() >> 2);
   }

   /**
    * Must run before loadSprites and spawn. It stores the collaborators and screen size, reads the
    * sixteen speed values from /player.cfg, and creates the Effects object that loadSprites and
    * spawn use. It returns true without checking the values it reads.
    */
   public final boolean init(GameScreen game, TileMap tiles, GameClock clock, ConfigReader reader, int screenWidth, int screenHeight) {
      this.game = game;
      tileMap = tiles;
      this.clock = clock;
      settings = reader;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      speedStandX = this.settings.readInt("/player.cfg", "SPEED_STAND_X");
      speedStandY = this.settings.readInt("/player.cfg", "SPEED_STAND_Y");
      speedRunX = this.settings.readInt("/player.cfg", "SPEED_RUN_X");
      speedRunY = this.settings.readInt("/player.cfg", "SPEED_RUN_Y");
      speedJumpX = this.settings.readInt("/player.cfg", "SPEED_JUMP_X");
      speedJumpY = this.settings.readInt("/player.cfg", "SPEED_JUMP_Y");
      speedSwimX = this.settings.readInt("/player.cfg", "SPEED_SWIM_X");
      speedSwimY = this.settings.readInt("/player.cfg", "SPEED_SWIM_Y");
      speedFallX = this.settings.readInt("/player.cfg", "SPEED_FALL_X");
      speedFallY = this.settings.readInt("/player.cfg", "SPEED_FALL_Y");
      speedLadderX = this.settings.readInt("/player.cfg", "SPEED_LADDER_X");
      speedLadderY = this.settings.readInt("/player.cfg", "SPEED_LADDER_Y");
      speedLandX = this.settings.readInt("/player.cfg", "SPEED_LAND_X");
      speedLandY = this.settings.readInt("/player.cfg", "SPEED_LAND_Y");
      speedStopX = this.settings.readInt("/player.cfg", "SPEED_STOP_X");
      speedStopY = this.settings.readInt("/player.cfg", "SPEED_STOP_Y");
      effects = new Effects(this);
      return true;
   }

   /**
    * Fills the three animation players in slot order and returns false at the first failed
    * allocation or addFrame, leaving later slots unloaded. Players allocated by an earlier call
    * are reused, so a second call overwrites their slots. Land clips take 16x24 frames from
    * standSprite at offsets, frame counts, timings, types and reset flags read from /player.cfg.
    */
   public final boolean loadSprites(String standSprite, String swimSprite, String stunSprite, String effectSprite) {
      if (this.animations == null) {
         this.animations = new AnimationPlayer();
         if (!this.animations.allocate(9)) {
            return false;
         }
      }

      if (!this.animations.addFrame(0, standSprite, this.settings.readInt("/player.cfg", "SPRITE_STAND_X"), this.settings.readInt("/player.cfg", "SPRITE_STAND_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_STAND_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_STAND_TIME"), this.settings.readInt("/player.cfg", "SPRITE_STAND_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_STAND_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(1, standSprite, this.settings.readInt("/player.cfg", "SPRITE_STOP_X"), this.settings.readInt("/player.cfg", "SPRITE_STOP_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_STOP_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_STOP_TIME"), this.settings.readInt("/player.cfg", "SPRITE_STOP_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_STOP_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(2, standSprite, this.settings.readInt("/player.cfg", "SPRITE_RUN_X"), this.settings.readInt("/player.cfg", "SPRITE_RUN_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_RUN_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_RUN_TIME"), this.settings.readInt("/player.cfg", "SPRITE_RUN_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_RUN_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(3, standSprite, this.settings.readInt("/player.cfg", "SPRITE_JUMP_X"), this.settings.readInt("/player.cfg", "SPRITE_JUMP_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_JUMP_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_JUMP_TIME"), this.settings.readInt("/player.cfg", "SPRITE_JUMP_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_JUMP_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(4, standSprite, this.settings.readInt("/player.cfg", "SPRITE_LAND_X"), this.settings.readInt("/player.cfg", "SPRITE_LAND_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_LAND_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_LAND_TIME"), this.settings.readInt("/player.cfg", "SPRITE_LAND_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_LAND_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(5, standSprite, this.settings.readInt("/player.cfg", "SPRITE_FALL_X"), this.settings.readInt("/player.cfg", "SPRITE_FALL_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_FALL_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_FALL_TIME"), this.settings.readInt("/player.cfg", "SPRITE_FALL_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_FALL_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(6, standSprite, this.settings.readInt("/player.cfg", "SPRITE_LADDER_X"), this.settings.readInt("/player.cfg", "SPRITE_LADDER_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_LADDER_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_LADDER_TIME"), this.settings.readInt("/player.cfg", "SPRITE_LADDER_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_LADDER_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(7, standSprite, this.settings.readInt("/player.cfg", "SPRITE_LADDER_ONOFF_X"), this.settings.readInt("/player.cfg", "SPRITE_LADDER_ONOFF_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_LADDER_ONOFF_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_LADDER_ONOFF_TIME"), this.settings.readInt("/player.cfg", "SPRITE_LADDER_ONOFF_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_LADDER_ONOFF_RESET"))) {
         return false;
      } else if (!this.animations.addFrame(8, standSprite, this.settings.readInt("/player.cfg", "SPRITE_CLIMB_X"), this.settings.readInt("/player.cfg", "SPRITE_CLIMB_Y"), spriteWidth(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_CLIMB_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_CLIMB_TIME"), this.settings.readInt("/player.cfg", "SPRITE_CLIMB_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_CLIMB_RESET"))) {
         return false;
      } else {
         // Swim and death clips come from swimSprite with 24x24 frames, a square big enough for
         // the body turned sideways or diagonally.
         if (this.swimAnimations == null) {
            this.swimAnimations = new AnimationPlayer();
            if (!this.swimAnimations.allocate(3)) {
               return false;
            }
         }

         if (!this.swimAnimations.addFrame(0, swimSprite, this.settings.readInt("/player.cfg", "SPRITE_SWIM_S_X"), this.settings.readInt("/player.cfg", "SPRITE_SWIM_S_Y"), spriteHeight(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_SWIM_S_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_SWIM_S_TIME"), this.settings.readInt("/player.cfg", "SPRITE_SWIM_S_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_SWIM_S_RESET"))) {
            return false;
         } else if (!this.swimAnimations.addFrame(1, swimSprite, this.settings.readInt("/player.cfg", "SPRITE_SWIM_A_X"), this.settings.readInt("/player.cfg", "SPRITE_SWIM_A_Y"), spriteHeight(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_SWIM_A_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_SWIM_A_TIME"), this.settings.readInt("/player.cfg", "SPRITE_SWIM_A_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_SWIM_A_RESET"))) {
            return false;
         } else if (!this.swimAnimations.addFrame(2, swimSprite, this.settings.readInt("/player.cfg", "SPRITE_DEATH_X"), this.settings.readInt("/player.cfg", "SPRITE_DEATH_Y"), spriteHeight(), spriteHeight(), this.settings.readInt("/player.cfg", "SPRITE_DEATH_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_DEATH_TIME"), this.settings.readInt("/player.cfg", "SPRITE_DEATH_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_DEATH_RESET"))) {
            return false;
         } else {
            // The stun overlay is one 16x16 clip from the sprite's origin; only its frame settings
            // come from the config file.
            if (this.stunAnimations == null) {
               this.stunAnimations = new AnimationPlayer();
               if (!this.stunAnimations.allocate(1)) {
                  return false;
               }
            }

            if (!this.stunAnimations.addFrame(0, stunSprite, 0, 0, spriteWidth(), spriteWidth(), this.settings.readInt("/player.cfg", "SPRITE_STUNNED_FRAMES"), this.settings.readLong("/player.cfg", "SPRITE_STUNNED_TIME"), this.settings.readInt("/player.cfg", "SPRITE_STUNNED_TYPE"), this.settings.readBoolean("/player.cfg", "SPRITE_STUNNED_RESET"))) {
               return false;
            } else if (!this.effects.loadSprite(effectSprite)) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Resets the player at a map spawn point and returns false. The body is placed 8 px below the
    * given y, facing right with swim direction (2,1). The screen position starts at a quarter of
    * the screen width and the screen height minus 6, e.g. 60 and 314 on a 240x320 screen, before
    * updateCamera settles it.
    */
   public final boolean spawn(int x, int y) {
      animState = 0;
      visible = true;
      posX = x;
      setPosY(y + 8);
      xWorld = screenWidth >> 2;
      yWorld = screenHeight - (spriteHeight() >> 2);
      velocityX = 0;
      velocityY = 0;
      facingRight = true;
      gravityOn = true;
      moveX = 2;
      moveY = 1;
      canTurn = true;
      stunned = false;
      setState(STATE_IDLE);
      // Jump ranges are read here, so a config change applies at the next spawn.
      jumpRangeX = settings.readInt("/player.cfg", "JUMP_RANGE_X");
      jumpRangeY = settings.readInt("/player.cfg", "JUMP_RANGE_Y");
      // Difficulties 0 and 1 reset the meter with 30 as the second value, and any other difficulty
      // uses 25.
      if (game.getDifficulty() == 0) {
         effects.reset(6, 30);
      } else if (game.getDifficulty() == 1) {
         effects.reset(6, 30);
      } else {
         effects.reset(6, 25);
      }

      invulnerable = false;
      invulnerableStartTime = 0L;
      itemCount = 0;
      collected = 0;
      elapsedTime = 0L;
      jumpStartY = getY();
      exited = false;
      // Emptying both live key slots drops input queued before the spawn; the deferred slots C and
      // D are left as they are.
      queueKeyA(4096);
      queueKeyB(4096);
      transitionIndex = 0;
      updateCamera();
      return false;
   }

   /**
    * Returns 1 when moveY is 0 (horizontal, which also covers (0,0)), 0 when only moveX is 0
    * (vertical) and 2 for diagonals.
    */
   private int getStanceIndex() {
      int stance = 0;
      int mX = moveX;
      int mY = moveY;
      if (mY == 0) {
         stance = 1;
      } else if (mX == 0) {
         stance = 0;
      } else {
         stance = 2;
      }

      return stance;
   }

   /**
    * The swim box turns with the stance: 16 wide by 24 tall when vertical and 24 by 16 when
    * horizontal. For diagonals moveY decides: 1 gives 16 by 24 and 2 gives 24 by 16, whatever
    * moveX is. getCollisionHeight returns the other side of the same box.
    */
   private int getCollisionWidth() {
      int stanceIndex;
      if( (stanceIndex = getStanceIndex()) == 0) {
         return spriteWidth();
      } else if (stanceIndex == 1) {
         return spriteHeight();
      } else {
         int mX = moveX;
         int mY = moveY;
         if (mX == 1) {
            if (mY == 1) {
               return spriteWidth();
            }

            return spriteHeight();
         } else if (mY == 1) {
            return spriteWidth();
         } else {
            return spriteHeight();
         }
      }
   }

   private int getCollisionHeight() {
      int stanceIndex;
      if ((stanceIndex = getStanceIndex()) == 0) {
         return spriteHeight();
      } else if (stanceIndex == 1) {
         return spriteWidth();
      } else {
         int mX = moveX;
         int mY = moveY;
         if (mX == 1) {
            if (mY == 1) {
               return spriteHeight();
            }

            return spriteWidth();
         } else if (mY == 1) {
            return spriteHeight();
         } else {
            return spriteWidth();
         }
      }
   }

   /**
    * Switches the current state into swim state 6 with the body horizontal in the facing
    * direction. Falls (states 8 and 13) also keep downward speed scaled by the drop since
    * jumpStartY: under 16 px gives 3, 16-47 gives 5, 48-111 gives 8, and more gives 10. For
    * example, a 60 px drop enters the water at velocityY 8 and velocityX 8.
    */
   private void enterWater() {
      int state;
      if ((state = getState()) == 8 || state == STATE_JUMP_TURN) {
         int fallDist;
         if ((fallDist = getY() - jumpStartY) < 16) {
            velocityY = 3;
         } else if (fallDist >= 16 && fallDist < 48) {
            velocityY = 5;
         } else if (fallDist >= 48 && fallDist < 112) {
            velocityY = 8;
         } else {
            velocityY = 10;
         }

         gravityOn = false;
         velocityX = 8;
      }

      // The target is set equal to the current direction, so no turn is pending. transitionIndex
      // becomes cell 3 or 5 to match, and the pose is 3 unflipped for left or 1 flipped for right.
      if (!isFacingRight()) {
         moveX = 1;
         animState = 3;
         flipped = false;
         targetMoveX = 1;
         transitionIndex = 3;
      } else {
         moveX = 2;
         animState = 1;
         flipped = true;
         targetMoveX = 2;
         transitionIndex = 5;
      }

      moveY = 0;
      targetMoveY = 0;
      setState(STATE_SWIMMING_UP);
   }

   /**
    * Handler for Key2/U. It probes a box inset 4 px on each side and 4 px at the bottom, e.g. 8 by
    * 20 for the standing body. With neither bit 1 nor bit 2 set by the flag 3 and flag 2 probes, a
    * land state jumps, or only goes idle while stunned. In swim states it tries a ledge climb,
    * then a climb onto a ladder top, then a swim turn toward (0,1). Any probe bit set puts the
    * player on the ladder going up.
    */
   private void updateAir() {
      int state = getState();
      int reduce = spriteWidth() >> 2;
      int bX = getX() + reduce;
      int bY = getY();
      int bWidth = spriteWidth() - (reduce << 1);
      int bHeight = spriteHeight() - reduce;
      int flagWall = TileMap.probeRegion(bX, bY, bWidth, bHeight, (byte) 3);
      int flagRope = TileMap.probeRegion(bX, bY, bWidth, bHeight, (byte) 2);
      if ((flagWall & 2) != 2 && (flagWall & 1) != 1 && (flagRope & 2) != 2 && (flagRope & 1) != 1) {
         if (state != STATE_SWIMMING && state != 7 && state != STATE_SWIMMING_UP) {
            if (!stunned) {
               this.setState(STATE_JUMPING);
            } else {
               this.setState(STATE_IDLE);
            }
         } else {
            int pX = this.getX();
            int pY = this.getY();
            // set when there is no ledge to climb onto, so a ladder is looked for instead
            boolean flagTile = false;
            boolean transitionState = false;
            int pWidth = this.getCollisionWidth();
            int pHeight = this.getCollisionHeight();
            if (this.isFacingRight()) {
               // A ledge is climbable facing right when the tile just past the front edge at head
               // height has flag -2 or 0 and the tile at the front foot has flag 1.
               byte bodyTile = TileMap.tileFlag(pX + pWidth, pY, true);
               byte feetTile = TileMap.tileFlag(pX + pWidth, pY + pHeight, true);
               if ((bodyTile != -2 && bodyTile != 0) || feetTile != 1) {
                  flagTile = true;
               } else {
                  // Snaps to the 16 px grid. For example, pX 37 with width 24 gives (61/16)*16-16
                  // = 32, and pY 70 gives 64+12 = 76.
                  pX = (pX + pWidth) / 16 * 16 - spriteWidth();
                  pY = pY / 16 * 16 + 16 - 4;
                  this.posX = pX;
                  this.setPosY(pY);
                  this.setState(STATE_CLIMBING_LEDGE);
                  transitionState = true;
               }
            } else {
               byte bodyTile = TileMap.tileFlag(pX - 1, pY, true);
               byte feetTile = TileMap.tileFlag(pX - 1, pY + pHeight, true);
               if ((bodyTile != -2 && bodyTile != 0) || feetTile != 1) {
                  flagTile = true;
               } else {
                  // Left-facing snap: pX 37 gives (36/16)*16+16 = 48, just right of the tile
                  // column probed at pX-1.
                  pX = (pX - 1) / 16 * 16 + 16;
                  pY = pY / 16 * 16 + 16 - 4;
                  this.posX = pX;
                  this.setPosY(pY);
                  this.setState(STATE_CLIMBING_LEDGE);
                  transitionState = true;
               }
            }

            int index;
            // The ladder is taken only when probeLadder reports the side bit for the facing
            // direction (2 facing right, 1 facing left), the body top is above the ladder top plus
            // a quarter tile, and neither probe 32 px above the ladder top reads flag 1.
            if (flagTile && (index = TileMap.findLadder(pX, pY, pWidth + 1, pHeight + 1)) != -1 && !TileMap.isBlocked(index)) {
               boolean flagX = this.isFacingRight();
               int f;
               if ((((f = TileMap.probeLadder(pX, pY, pWidth + 1, pHeight + 1, this.isFacingRight(), index)) & 2) == 2 && flagX) || ((f & 1) == 1 && !flagX)) {
                  int lX = TileMap.ladderX(index);
                  int lY = TileMap.ladderY(index);
                  if (lX != -1 && lY != -1 && pY < lY + (TileMap.tileSize() >> 2)) {
                     byte t1;
                     byte t2;
                     int td = lY - 32;
                     int ts = TileMap.tileSize();
                     if (flagX) {
                        t1 = TileMap.tileFlag(lX + 8, td, true);
                        t2 = TileMap.tileFlag(pX + (pWidth >> 1), td, true);
                     } else {
                        t1 = TileMap.tileFlag(lX + ts - 8, td, true);
                        t2 = TileMap.tileFlag(pX + (pWidth >> 1), td, true);
                     }

                     if (t1 != 1 && t2 != 1) {
                        int ladderPosX;
                        if (this.isFacingRight()) {
                           ladderPosX = lX - this.spriteWidth();
                        } else {
                           ladderPosX = lX + ts;
                        }

                        // The body is parked beside the ladder top, and the ladder's index and
                        // position are stored so updateClimbOntoLadder can follow the ladder if it
                        // moves.
                        this.posX = ladderPosX;
                        this.setPosY(lY);
                        this.setState(STATE_CLIMBING_ONTO_LADDER);
                        transitionState = true;
                        this.climbLadder = index;
                        this.climbLadderX = lX;
                        this.climbLadderY = lY;
                     }
                  }
               }
            }

            // If no climb started and isSoundOn() is false, a swim turn toward (0,1) starts.
            // canTurn comes from the row of the previous target cell, and cell 1 becomes the new
            // row.
            if (!transitionState && !game.isSoundOn()) {
               targetMoveX = 0;
               targetMoveY = 1;
               canTurn = transitionTable[transitionIndex][1];
               transitionIndex = 1;
               this.setState(STATE_SWIMMING);
            }
         }
      } else {
         gravityOn = true;
         setState(STATE_ON_LADDER);
      }
   }

   /**
    * Handler for Key8/D. From state 11 it resumes the ladder going down. Otherwise it checks the
    * tile 8 px above the bottom of the body's centre column and the flag 16 px below that. Tile
    * code 91 accepted by canClimbAt, or flag 2 below, starts the downward climb in state 10. In
    * water, flag 3 both 16 and 32 px down also starts it. A swimmer with no such ladder turns
    * toward (0,2) when isSoundOn() is false.
    */
   private void checkClimbable() {
      int state = this.getState();
      boolean islanded = false;
      if (state == 11) {
         this.setState(STATE_ON_LADDER);
         this.gravityOn = false;
      } else {
         boolean flag = false;
         int pWidth = this.spriteWidth();
         int pHeight = this.spriteHeight();
         boolean islandable = state == STATE_SWIMMING || state == STATE_SWIMMING_UP || state == 7;
         if (islandable) {
            islanded = true;
            pWidth = this.getCollisionWidth();
            pHeight = this.getCollisionHeight();
         }

         int x = this.getX();
         int y = this.getY();
         // For example, a standing body at 40,100 probes at 48,116, and the flag check looks at
         // 48,132.
         x += pWidth >> 1;
         y += pHeight - 8;
         byte tile = TileMap.tileAt(x, y, true);
         byte below = TileMap.tileFlag(x, y + 16, true);
         if (tile == 91) {
            if (this.tileMap.canClimbAt(x, y, false)) {
               this.setState(10);
               this.gravityOn = false;
               flag = true;
            } else if (islanded) {
               this.setState(STATE_SWIMMING_UP);
               flag = true;
            }
         } else if (below == 2) {
            this.setState(10);
            this.gravityOn = false;
            flag = true;
         } else if (islanded && below == 3) {
            tile = TileMap.tileFlag(x, y + 32, true);
            if (tile == 3) {
               this.setState(10);
               this.gravityOn = false;
               flag = true;
            }
         }

         if (islanded && !flag && !game.isSoundOn()) {
            this.targetMoveX = 0;
            this.targetMoveY = 2;
            this.canTurn = this.transitionTable[this.transitionIndex][7];
            this.transitionIndex = 7;
            this.setState(STATE_SWIMMING);
         }
      }

   }

   /**
    * Running step: moves velocityX (halved while stunned) in the facing direction, lets wall and
    * ladder probes push the body back, then checks the footing. Probe results carry flags in bits
    * 1, 2, 4 and 8 and a position correction in the higher bits, which is added as f >> 4.
    */
   private void updateWalk() {
      int pX = this.getX();
      int pY = this.getY();
      int pWidth = this.spriteWidth() - 8;
      int pHeight = this.spriteHeight() - 2;
      int speedX = this.velocityX;
      if (this.stunned) {
         speedX >>= 1;
      }

      if (this.isFacingRight()) {
         pX += speedX;
      } else {
         pX -= speedX;
      }

      int f;
      if (((f = TileMap.probe(pX + 4, pY + 1, pWidth, pHeight, (byte) 1, true)) & 1) == 1 || (f & 2) == 2) {
         pX += f >> 4;
      }

      int index;
      if ((index = TileMap.findLadder(pX + 4, pY, pWidth, this.spriteHeight())) != -1
            && (((f = TileMap.probeLadder(pX + 4, pY, pWidth, this.spriteHeight(), this.isFacingRight(), index)) & 1) == 1 || (f & 2) == 2)) {
         int ladderTop = TileMap.ladderY(index);
         // When the body's middle is below the ladder top it is pushed back; otherwise it steps up
         // on top. For example, with ladderTop 96, pY 90 gives 102 > 96 and a push, while pY 80
         // gives 92 and a step up to pY 72.
         if (pY + (this.spriteHeight() - (this.spriteHeight() >> 1)) > ladderTop) {
            pX += f >> 4;
         } else {
            // step up onto the ladder top
            pY = ladderTop - this.spriteHeight();
            if (this.isFacingRight()) {
               pX = TileMap.ladderX(index);
            } else {
               pX = TileMap.ladderX(index) + TileMap.tileSize() - this.spriteWidth();
            }
         }
      }

      // Without ground bit 8 from probeFlags (called with the inverse of facingRight), the runner
      // lands on a ladder top, is caught by the ladder centre check and moved beside it, or starts
      // falling in state 8.
      if ((TileMap.probeFlags(pX + 4, pY, pWidth, this.spriteHeight(), 8, !this.isFacingRight(), (byte) 2) & 8) != 8) {
         if (index != -1) {
            if (((f = TileMap.probeLadder(pX + 4, pY, pWidth, this.spriteHeight(), this.isFacingRight(), index)) & 8) == 8) {
               pY += f >> 4;
            } else {
               this.setState(8);
            }

            int pCenter = pX + 4 + (pWidth >> 1);
            if ((TileMap.probeFlags(pCenter, pY, pWidth, this.spriteHeight(), 4, false, (byte) 1) & 4) == 4) {
               this.snapToLadder(pX, pY, index);
               return;
            }
         } else {
            this.setState(8);
         }
      }

      boolean flagTile;
      // Water takes priority: enterWater changes the state and the computed step is not stored, so
      // posX/posY stay where they were.
      if (flagTile = TileMap.isInWater(pX, pY, pHeight, offsetForFeet(pY))) {
         this.enterWater();
      } else {
         this.posX = pX;
         this.setPosY(pY);
      }

      this.inWater = flagTile;
   }

   /**
    * Moves the jump in steps at least 10 ms apart, each a quarter of jumpRangeX forward. The body
    * rises half of jumpRangeY per step until it passes startX plus half the range, then drops by
    * the same amount per step. For example, with range 64 by 16 from x 0, the steps to 16 and 32
    * rise 8 px each and the steps to 48 and 64 fall back, so the fourth step reaches startY and
    * runs the landing checks.
    */
   private void updateJump() {
      boolean transitionState = false;
      boolean stateTransitioned = false;
      boolean flagTile = false;
      if (!this.ascendInit) {
         this.startX = this.getX();
         this.startY = this.getY();
         this.startFacingRight = this.isFacingRight();
         this.stateStartTime = System.currentTimeMillis();
         this.stateDuration = 10L;
         this.animations.setFrameIndex(0);
         this.ascendInit = true;
      }

      if (System.currentTimeMillis() > this.stateStartTime + this.stateDuration) {
         int pX = this.getX();
         int pY = this.getY();
         int pWidth = this.spriteWidth() - 8;
         int pHeight = this.spriteHeight() - 2;
         // probeDir returns the x of a wall ahead, or -1. When a step would enter the wall the
         // body is clamped to it and startX moves back by the same quarter step, so the turning
         // point stays half a range ahead of where the body really is.
         int wallX = TileMap.probeDir(pX + 4, pY + 1, pHeight, 2, this.startFacingRight, true, (byte) 1);
         int f;
         if (this.startFacingRight) {
            if (wallX == -1) {
               pX += this.jumpRangeX >> 2;
            } else {
               pX += this.jumpRangeX >> 2;
               if (pX + pWidth > wallX) {
                  pX = wallX - pWidth;
                  this.startX -= this.jumpRangeX >> 2;
               }
            }

            if (pX > this.startX + (this.jumpRangeX >> 1)) {
               transitionState = true;
            } else {
               pY -= this.jumpRangeY >> 1;
            }
         } else {
            if (wallX == -1) {
               pX -= this.jumpRangeX >> 2;
            } else {
               pX -= this.jumpRangeX >> 2;
               if (pX < wallX + 16) {
                  pX = wallX + 16 - 4;
                  this.startX += this.jumpRangeX >> 2;
               }
            }

            if (pX < this.startX - (this.jumpRangeX >> 1)) {
               transitionState = true;
            } else {
               pY -= this.jumpRangeY >> 1;
            }
         }

         if (transitionState) {
            pY += this.jumpRangeY >> 1;
            if (pY >= this.startY) {
               stateTransitioned = true;
            }
         }

         int index;
         // A ladder side pushes the body the same way as a wall and shifts startX along with it.
         // When probeLadder also reports bit 4, the next ladder from findLadderFrom is checked the
         // same way.
         if ((index = TileMap.findLadder(pX + 4, pY, pWidth, this.spriteHeight())) != -1) {
            if (((f = TileMap.probeLadder(pX + 4, pY, pWidth, this.spriteHeight(), this.startFacingRight, index)) & 2) == 2) {
               pX += f >> 4;
               this.startX -= this.jumpRangeX >> 2;
            } else if ((f & 1) == 1) {
               pX += f >> 4;
               this.startX += this.jumpRangeX >> 2;
            }

            if ((f & 4) == 4 && (index = TileMap.findLadderFrom(index, 4)) != -1) {
               if (((f = TileMap.probeLadder(pX + 4, pY, pWidth, this.spriteHeight(), this.startFacingRight, index)) & 2) == 2) {
                  pX += f >> 4;
                  this.startX -= this.jumpRangeX >> 2;
               } else if ((f & 1) == 1) {
                  pX += f >> 4;
                  this.startX += this.jumpRangeX >> 2;
               }
            }
         }

         // At the end of the arc, three flags in the foot column (at the foot, 16 px above and 32
         // px above) decide a ledge grab. Flag 1 at 32 and 16 above climbs the higher platform
         // with onPlatform true. Flag 1 at the foot and 16 above climbs the lower one. Flag 1 only
         // at the foot climbs a one-tile step, if the tile behind is not 1 and the step is not
         // below the take-off feet. All three reading 1 skips the grab.
         if (stateTransitioned) {
            boolean landed = false;
            int xCenter = pX;
            int footY = pY + this.spriteHeight();
            if (this.startFacingRight) {
               xCenter += this.spriteWidth() - 8;
            }

            byte lowest = TileMap.tileFlag(xCenter, footY, true);
            byte highest = TileMap.tileFlag(xCenter, footY - 16, true);
            byte higher = TileMap.tileFlag(xCenter, footY - 32, true);
            if (lowest != 1 || highest != 1 || higher != 1) {
               if (higher == 1 && highest == 1) {
                  // For example, footY 130 becomes 98 and pY 96, the top of the tile two rows up.
                  footY -= 32;
                  pY = footY / 16 * 16;
                  this.onPlatform = true;
                  this.setState(STATE_CLIMBING_LEDGE);
                  landed = true;
                  this.ascendInit = false;
               } else if (lowest == 1 && highest == 1) {
                  pY = (footY - 16) / 16 * 16;
                  this.onPlatform = false;
                  this.setState(STATE_CLIMBING_LEDGE);
                  landed = true;
                  this.ascendInit = false;
               } else if (lowest == 1 && highest != 1 && higher != 1 && footY / 16 * 16 < this.startY + this.spriteHeight()) {
                  boolean blockedBehind = false;
                  if (this.startFacingRight) {
                     if (TileMap.tileFlag(xCenter - 16, footY, true) == 1) {
                        blockedBehind = true;
                     }
                  } else if (TileMap.tileFlag(xCenter + 16, footY, true) == 1) {
                     blockedBehind = true;
                  }

                  if (!blockedBehind && TileMap.tileFlag(xCenter, footY, true) == 1) {
                     pY = footY / 16 * 16;
                     this.onPlatform = false;
                     this.setState(STATE_CLIMBING_LEDGE);
                     landed = true;
                     this.ascendInit = false;
                  }
               }
            }

            // Without a grab, a normal landing runs: the body is pushed out of walls, ground bit 8
            // lands it in STATE_LANDING with a fresh timer, a ladder top also lands it, and
            // anything else falls in state 8.
            if (!landed) {
               int pTile = TileMap.probe(pX, pY, this.spriteWidth(), this.spriteWidth(), (byte) 1, true);
               int pDown = TileMap.probe(pX, pY, this.spriteWidth(), this.spriteHeight(), (byte) 2, false);
               if ((pTile & 1) == 1 || (pTile & 2) == 2) {
                  pX += pTile >> 4;
               }

               if ((pDown & 8) != 8) {
                  if ((index = TileMap.findLadder(pX, pY, pWidth, this.spriteHeight())) != -1) {
                     if (((f = TileMap.probeLadder(pX, pY, pWidth, this.spriteHeight(), this.isFacingRight(), index)) & 8) == 8) {
                        pY += f >> 4;
                        this.setState(STATE_LANDING);
                     } else {
                        this.setState(8);
                     }
                  } else {
                     this.setState(8);
                  }
               } else if ((pDown & 8) == 8) {
                  pY += pDown >> 4;
                  this.stateStartTime = System.currentTimeMillis();
                  this.setState(STATE_LANDING);
               }

               this.ascendInit = false;
            }
         }

         // On water the new y is kept but the x step is not, and enterWater takes over. Otherwise
         // the frame advances and the step timer restarts.
         if (flagTile = TileMap.isInWater(pX, pY, pHeight, offsetForFeet(pY))) {
            this.setPosY(pY);
            this.enterWater();
            this.ascendInit = false;
         } else {
            this.posX = pX;
            this.setPosY(pY);
            this.animations.stepForward();
            this.stateStartTime = System.currentTimeMillis();
         }
      }

      this.inWater = flagTile;
   }

   /**
    * Frame-timed ledge climb, one step every 50 ms. Each frame moves 16 divided by the frame count
    * across and 24 divided by it up; for example, 4 frames give 4 and 6 px. Without onPlatform the
    * first frame is skipped and one frame fewer is counted, e.g. 5 and 8 px, so the clip needs at
    * least two frames in that case.
    */
   private void updateClimbLedge() {
      if (!this.dropInit) {
         this.animations.setFrameIndex(0);
         int frames = this.animations.getFrameCount();
         if (!this.onPlatform) {
            --frames;
            this.animations.stepForward();
         }

         if (this.isFacingRight()) {
            this.velocityX = 16 / frames;
         } else {
            this.velocityX = -(16 / frames);
         }

         this.velocityY = this.spriteHeight() / frames;
         this.stateDuration = 50L;
         this.stateStartTime = System.currentTimeMillis();
         this.dropInit = true;
      }

      if (System.currentTimeMillis() > this.stateStartTime + this.stateDuration) {
         int pX = this.getX();
         int pY = this.getY();
         // While stepForward returns false the body moves one step. A true result ends the climb,
         // settles the body onto ground if probeFlags reports bit 8, and returns to idle.
         if (!this.animations.stepForward()) {
            pX += this.velocityX;
            pY -= this.velocityY;
         } else {
            int f = 8;
            if (((f = TileMap.probeFlags(pX, pY, this.spriteWidth(), this.spriteHeight(), f, this.isFacingRight(), (byte) 2)) & 8) == 8) {
               pY += f >> 4;
            }

            this.setState(STATE_IDLE);
            this.dropInit = false;
         }

         this.posX = pX;
         this.setPosY(pY);
         this.stateStartTime = System.currentTimeMillis();
      }

      this.inWater = false;
   }

   /**
    * Same 50 ms frame-timed climb as updateClimbLedge, but it always plays the full clip. It ends
    * standing on the ladder top, lined up with the ladder's left edge when facing right and its
    * right edge otherwise.
    */
   private void updateClimbOntoLadder() {
      if (!this.dropInit) {
         this.animations.setFrameIndex(0);
         int frames = this.animations.getFrameCount();
         if (this.isFacingRight()) {
            this.velocityX = 16 / frames;
         } else {
            this.velocityX = -(16 / frames);
         }

         this.velocityY = this.spriteHeight() / frames;
         this.stateDuration = 50L;
         this.stateStartTime = System.currentTimeMillis();
         this.dropInit = true;
      }

      if (System.currentTimeMillis() > this.stateStartTime + this.stateDuration) {
         int pX = this.getX();
         int pY = this.getY();
         int index = this.climbLadder;
         int prevLadderX = this.climbLadderX;
         int prevLadderY = this.climbLadderY;
         if (!this.animations.stepForward()) {
            pX += this.velocityX;
            pY -= this.velocityY;
            // follow the ladder if it has moved since the last step
            int lX = TileMap.ladderX(index);
            int lY = TileMap.ladderY(index);
            pX += lX - prevLadderX;
            pY += lY - prevLadderY;
            this.climbLadderX = lX;
            this.climbLadderY = lY;
         } else {
            if (this.isFacingRight()) {
               pX = TileMap.ladderX(index);
            } else {
               pX = TileMap.ladderX(index) + TileMap.tileSize();
               pX -= this.spriteWidth();
            }

            pY = TileMap.ladderY(index);
            pY -= this.spriteHeight();
            this.setState(STATE_IDLE);
            this.dropInit = false;
         }

         this.posX = pX;
         this.setPosY(pY);
         this.stateStartTime = System.currentTimeMillis();
      }

      this.inWater = false;
   }

   /**
    * Swim state 5 movement. It first turns toward the target direction, then moves the rotated
    * collision box with moveBox and checks tiles that end the swim.
    */
   private void updateMoveWithCollision() {
      if (!game.isSoundOn()) {
         int mX = targetMoveX;
         int mY = targetMoveY;
         // While the direction still differs from the target, this tick only rotates one step. On
         // the tick the stance first matches, setMoveMode reloads the velocities and movement
         // continues in that same call.
         if (moveX != mX || moveY != mY) {
            updateStance();
            if (moveX != mX || moveY != mY) {
               return;
            }

            setMoveMode(STATE_SWIMMING, moveX, moveY);
         }
      }

      boolean proceed = true;
      // moveBox updates pos and velocity in place; slots 2 and 3 are passed as 0 here.
      int[] pos = new int[4];
      int[] velocity = new int[4];
      pos[0] = this.getX();
      pos[1] = this.getY();
      pos[2] = 0;
      pos[3] = 0;
      velocity[0] = this.velocityX;
      velocity[1] = this.velocityY;
      velocity[2] = 0;
      velocity[3] = 0;
      int pWidth = this.getCollisionWidth();
      int pHeight = this.getCollisionHeight();
      // A false result from moveBox ends swimming: the player goes idle and is settled by
      // updateSnapToGround in the same tick.
      if (TileMap.moveBox(pos, pWidth, pHeight, offsetForFeet(this.getY()), -1, velocity, this.isFacingRight(), this.gravityOn)) {
         int pX = pos[0];
         int pY = pos[1];
         int v;
         if ((v = moveY) == 1) {
            int cX = pX + (this.spriteWidth() >> 1);
            int cY = pY;
            byte left = TileMap.tileFlag(cX - 16, cY, true);
            byte mid = TileMap.tileFlag(cX, cY, true);
            byte right = TileMap.tileFlag(cX + 16, cY, true);
            // Moving with moveY 1 into a flag 2 tile flanked left and right by flag 1 at the body
            // centre snaps x to the 16 px grid and enters state 11. For example, centre x 53 gives
            // posX 48.
            if (left == 1 && mid == 2 && right == 1) {
               posX = cX / 16 * 16;
               this.setPosY(cY);
               this.setState(11);
               proceed = false;
            }
         } else if (v == 2) {
            // Moving with moveY 2, the tile 8 px above the box bottom decides: code 91 climbs down
            // in state 10 if canClimbAt allows it and otherwise drops to state 6, and flag 2 also
            // climbs down.
            int cX = pX + (pWidth >> 1);
            int cY = pY + (pHeight - 8);
            if (TileMap.tileAt(cX, cY, true) == 91) {
               if (this.tileMap.canClimbAt(cX, cY, false)) {
                  this.setState(10);
                  this.gravityOn = false;
                  proceed = false;
               } else {
                  this.setState(STATE_SWIMMING_UP);
                  proceed = false;
               }
            } else if (TileMap.tileFlag(cX, cY, true) == 2) {
               this.setState(10);
               this.gravityOn = false;
               proceed = false;
            }
         }

         if (proceed) {
            int index;
            // A ladder in the way pushes the box sideways on side bits 1 or 2, or vertically on
            // bits 4 or 8, before the position is stored.
            if ((index = TileMap.findLadder(pX, pY + 4, pWidth, pHeight - 8)) != -1) {
               int f;
               if (((f = TileMap.probeLadder(pX, pY + 4, pWidth, pHeight - 8, this.isFacingRight(), index)) & 1) != 1 && (f & 2) != 2) {
                  if ((f & 8) == 8 || (f & 4) == 4) {
                     pY += f >> 4;
                  }
               } else {
                  pX += f >> 4;
               }
            }

            this.posX = pX;
            this.setPosY(pY);
         }
      } else {
         this.setState(STATE_IDLE);
         this.updateSnapToGround();
      }

      this.inWater = TileMap.isInWater(this.getX(), this.getY(), pHeight, offsetForFeet(this.getY()));
   }

   /**
    * Swim state 6 movement. The box is moved in by 1 px on each side before moveBox and moved back
    * after, and slots 2 and 3 of velocity carry 1. Unlike state 5, it keeps the velocities moveBox
    * leaves in the array and only goes idle when moveBox reports no movement.
    */
   private void updateMoveSmall() {
      if (!this.game.isSoundOn() && (this.moveX != this.targetMoveX || this.moveY != this.targetMoveY)) {
         this.updateStance();
         return;
      }

      boolean proceed = true;
      boolean upward = false;
      int[] pos = new int[4];
      int[] velocity = new int[4];
      pos[0] = this.getX() + 1;
      pos[1] = this.getY() + 1;
      pos[2] = 0;
      pos[3] = 0;
      velocity[0] = this.velocityX;
      velocity[1] = this.velocityY;
      velocity[2] = 1;
      velocity[3] = 1;
      int pWidth = this.getCollisionWidth();
      int pHeight = this.getCollisionHeight();
      // moveBox's last argument is true only when gravityOn is set and velocityY is positive.
      if (this.gravityOn && velocity[1] > 0) {
         upward = true;
      }

      boolean moved = TileMap.moveBox(pos, pWidth - 2, pHeight - 2, offsetForFeet(this.getY()), -1, velocity, this.isFacingRight(), upward);
      int pX = pos[0];
      int pY = pos[1];
      int cX = pX + (this.spriteWidth() >> 1);
      int cY = pY;
      byte left = TileMap.tileFlag(cX - 16, cY, true);
      byte mid = TileMap.tileFlag(cX, cY, true);
      byte right = TileMap.tileFlag(cX + 16, cY, true);
      // The flag 1/2/1 pattern at the centre enters state 11 for moveY 1 and only cancels the step
      // for moveY 2; with proceed false the position and velocities stay unchanged.
      if (left == 1 && mid == 2 && right == 1) {
         int v;
         if ((v = this.moveY) == 1) {
            this.posX = cX / 16 * 16;
            this.setPosY(cY);
            this.setState(11);
            proceed = false;
         } else if (v == 2) {
            proceed = false;
         }
      }

      int index;
      if ((index = TileMap.findLadder(pX, pY, pWidth - 2, pHeight - 2)) != -1) {
         int f;
         if (((f = TileMap.probeLadder(pX, pY, pWidth - 2, pHeight - 2, this.isFacingRight(), index)) & 1) != 1 && (f & 2) != 2) {
            if ((f & 8) == 8 || (f & 4) == 4) {
               pY += f >> 4;
            }
         } else {
            pX += f >> 4;
         }
      }

      if (proceed) {
         this.posX = pX - 1;
         this.setPosY(pY - 1);
         this.velocityX = velocity[0];
         this.velocityY = velocity[1];
         if (!moved) {
            this.setState(STATE_IDLE);
            this.updateSnapToGround();
         }
      }

      this.inWater = TileMap.isInWater(this.getX(), this.getY(), pHeight, offsetForFeet(this.getY()));
   }

   /**
    * Rotates the swim direction one of eight steps per call, no more often than every 125 ms. When
    * isSoundOn() is true the gap is 250 ms, and the box is also moved by the current velocity.
    * canTurn picks the order given at its field; for example, from (1,0) true gives (1,1) and
    * false gives (1,2). Each result also fixes the clip (1 for diagonals, 0 otherwise), the
    * mirroring and the pose 0-3. (0,0) is left unchanged.
    */
   private void updateStance() {
      if (System.currentTimeMillis() > this.stepTime) {
         int mX = this.moveX;
         int mY = this.moveY;
         int pose = 0;
         int anim = 0;
         boolean mirrored = true;
         boolean canTurn = this.canTurn;
         if (mX == 0) {
            if (mY != 0) {
               if (mY == 1) {
                  if (canTurn) {
                     mX = 2;
                     mY = 1;
                     pose = 0;
                     anim = 1;
                     mirrored = true;
                  } else {
                     mX = 1;
                     mY = 1;
                     pose = 0;
                     anim = 1;
                     mirrored = false;
                  }
               } else if (mY == 2) {
                  if (canTurn) {
                     mX = 1;
                     mY = 2;
                     pose = 3;
                     anim = 1;
                     mirrored = false;
                  } else {
                     mX = 2;
                     mY = 2;
                     pose = 1;
                     anim = 1;
                     mirrored = true;
                  }
               }
            }
         } else if (mX == 1) {
            if (mY == 0) {
               if (canTurn) {
                  mX = 1;
                  mY = 1;
                  pose = 0;
                  anim = 1;
                  mirrored = false;
               } else {
                  mX = 1;
                  mY = 2;
                  pose = 3;
                  anim = 1;
                  mirrored = false;
               }
            } else if (mY == 1) {
               if (canTurn) {
                  mX = 0;
                  mY = 1;
                  pose = 0;
                  anim = 0;
                  mirrored = false;
               } else {
                  mX = 1;
                  mY = 0;
                  pose = 3;
                  anim = 0;
                  mirrored = false;
               }
            } else if (mY == 2) {
               if (canTurn) {
                  mX = 1;
                  mY = 0;
                  pose = 3;
                  anim = 0;
                  mirrored = false;
               } else {
                  mX = 0;
                  mY = 2;
                  pose = 2;
                  anim = 0;
                  mirrored = true;
               }
            }
         } else if (mX == 2) {
            if (mY == 0) {
               if (canTurn) {
                  mX = 2;
                  mY = 2;
                  pose = 1;
                  anim = 1;
                  mirrored = true;
               } else {
                  mX = 2;
                  mY = 1;
                  pose = 0;
                  anim = 1;
                  mirrored = true;
               }
            } else if (mY == 1) {
               if (canTurn) {
                  mX = 2;
                  mY = 0;
                  pose = 1;
                  anim = 0;
                  mirrored = true;
               } else {
                  mX = 0;
                  mY = 1;
                  pose = 0;
                  anim = 0;
                  mirrored = false;
               }
            } else if (mY == 2) {
               if (canTurn) {
                  mX = 0;
                  mY = 2;
                  pose = 2;
                  anim = 0;
                  mirrored = true;
               } else {
                  mX = 2;
                  mY = 0;
                  pose = 1;
                  anim = 0;
                  mirrored = true;
               }
            }
         }

         this.moveX = mX;
         this.moveY = mY;
         this.setAnimState(anim, mirrored, pose);
         if (this.game.isSoundOn()) {
            int[] pos = new int[4];
            int[] velocity = new int[4];
            pos[0] = this.getX();
            pos[1] = this.getY();
            pos[2] = 0;
            pos[3] = 0;
            velocity[0] = this.velocityX;
            velocity[1] = this.velocityY;
            velocity[2] = 0;
            velocity[3] = 0;
            int pWidth = this.getCollisionWidth();
            int pHeight = this.getCollisionHeight();
            int feetY = offsetForFeet(this.getY());
            TileMap.moveBox(pos, pWidth, pHeight, feetY, -1, velocity, this.isFacingRight(), this.gravityOn);
            this.posX = pos[0];
            this.setPosY(pos[1]);
            this.stepTime = System.currentTimeMillis() + 250L;
         } else {
            this.stepTime = System.currentTimeMillis() + 125L;
         }
      }

      // Water is rechecked every call, even on ticks when the step timer has not run out.
      this.inWater = TileMap.isInWater(this.getX(), this.getY(), this.spriteHeight(), offsetForFeet(this.getY()));
   }

   /**
    * Falls by velocityY each tick with an 8 px wide box inset 4 px. Ground bit 8, or a ladder top
    * reporting bit 8, lands the body with the correction added and restarts the timer for
    * updateRecover. The water check uses the body's centre column, and only y changes here.
    */
   private void updateFallDown() {
      int pX = this.getX() + 4;
      int pY = this.getY();
      int pWidth = this.spriteWidth() - 8;
      pY += this.velocityY;
      int f;
      if (((f = TileMap.probe(pX, pY, pWidth, this.spriteHeight(), (byte) 2, false)) & 8) == 8) {
         pY += f >> 4;
         this.stateStartTime = System.currentTimeMillis();
         this.setState(STATE_LANDING);
      } else {
         int index;
         if ((index = TileMap.findLadder(pX, pY, pWidth, this.spriteHeight())) != -1) {
            if (((f = TileMap.probeLadder(pX, pY, pWidth, this.spriteHeight(), this.isFacingRight(), index)) & 8) == 8) {
               pY += f >> 4;
               this.stateStartTime = System.currentTimeMillis();
               this.setState(STATE_LANDING);
            }
         }
      }

      boolean flagTile;
      if (flagTile = TileMap.isInWater(this.getX() + (this.spriteWidth() >> 1), pY, this.spriteHeight(), offsetForFeet(pY))) {
         this.enterWater();
      }

      this.setPosY(pY);
      this.inWater = flagTile;
   }

   /**
    * State 10 ladder climb, one step every 75 ms. gravityOn up runs the clip forward and gravityOn
    * down runs it backward.
    */
   private void updateClimbLadder() {
      boolean finished = false;
      int pX = this.getX();
      int pY = this.getY();
      if (System.currentTimeMillis() > this.stateStartTime + 75L) {
         if (this.gravityOn) {
            pY -= this.velocityY;
            // Once the tile under the new foot line is not flag 2, the climb is over. probeSide
            // for flag 2, then for flag 0, gives the surface y, the body stands on it nudged 4 px
            // forward, and the state goes idle.
            if (TileMap.tileFlag(pX, pY + this.spriteHeight(), true) != 2) {
               int wallX;
               if ((wallX = TileMap.probeSide(pX, this.getY(), this.spriteWidth(), this.spriteHeight(), false, (byte) 2)) == -1) {
                  if ((wallX = TileMap.probeSide(pX, this.getY(), this.spriteWidth(), this.spriteHeight(), false, (byte) 0)) != -1) {
                     pY = wallX - this.spriteHeight();
                  }
               } else {
                  pY = wallX - this.spriteHeight();
               }

               if (this.isFacingRight()) {
                  pX += 4;
               } else {
                  pX -= 4;
               }

               this.setState(STATE_IDLE);
               finished = true;
            } else {
               this.animations.stepForward();
            }
         } else if (this.animations.getFrameIndex() == 0) {
            pY += this.velocityY;
            int wallX;
            if ((wallX = TileMap.probeSide(pX, pY, this.spriteWidth(), this.spriteHeight(), true, (byte) 2)) != -1) {
               pX = wallX;
            }

            this.animations.stepBackward();
         } else {
            pY += this.velocityY;
            // At the last frame the descent ends on the ladder (state 9), or in state 11 if the
            // player arrived from swim states 5 or 6.
            if (this.animations.getFrameIndex() == this.animations.getFrameCount() - 1) {
               int wallX;
               if ((wallX = TileMap.probeSide(pX, pY, this.spriteWidth(), this.spriteHeight(), false, (byte) 2)) != -1) {
                  pY = wallX + 4;
               }

               int prev;
               if ((prev = prevState) != STATE_SWIMMING && prev != STATE_SWIMMING_UP) {
                  this.setState(STATE_ON_LADDER);
               } else {
                  this.setState(11);
               }

               finished = true;
            }

            this.animations.stepBackward();
         }

         // A secondary key deferred during the climb is replayed through processInput. Afterwards
         // both live slots are emptied, so keys queued for this tick are dropped.
         if (finished) {
            int nextKey;
            if ((nextKey = this.takeKeyD()) != 4096) {
               this.queueKeyB(nextKey);
               this.processInput();
            }

            this.queueKeyA(4096);
            this.queueKeyB(4096);
         }

         this.posX = pX;
         this.setPosY(pY);
         this.stateStartTime = System.currentTimeMillis();
      }

      this.inWater = TileMap.isInWater(pX, pY, this.spriteHeight(), offsetForFeet(pY));
   }

   /**
    * State 11 holds position; only inWater is refreshed.
    */
   private void updateIdleFall() {
      this.inWater = TileMap.isInWater(this.getX(), this.getY(), this.spriteHeight(), offsetForFeet(this.getY()));
   }

   /**
    * Steps half a body width (8 px) off the ladder in the facing direction and drops in state 13
    * when the probe shows no wall on that side. A wall keeps the player in state 11.
    */
   private void updateTurnAround() {
      int pX = this.getX();
      int pY = this.getY();
      int colX = this.spriteWidth() >> 1;
      boolean facingRight = this.isFacingRight();
      if (!facingRight) {
         colX = -colX;
      }

      int f;
      f = TileMap.probe(pX + colX, this.getY() + 1, this.spriteWidth(), this.spriteHeight(), (byte) 1, true);
      if (facingRight && (f & 2) != 2) {
         pX += colX;
         this.setState(STATE_JUMP_TURN);
      } else if (!facingRight && (f & 1) != 1) {
         pX += colX;
         this.setState(STATE_JUMP_TURN);
      } else {
         this.setState(11);
      }

      this.posX = pX;
      this.setPosY(pY);
   }

   /**
    * Drops by velocityY until probeFlags reports ground bit 8, then lands with the correction and
    * a fresh timer. Water reached on the way hands over to enterWater.
    */
   private void updateJumpLanding() {
      int pY = this.getY();
      pY += this.velocityY;
      int f;
      if (((f = TileMap.probeFlags(this.getX(), pY, this.spriteWidth(), this.spriteHeight(), 8, this.isFacingRight(), (byte) 2)) & 8) == 8) {
         pY += f >> 4;
         this.stateStartTime = System.currentTimeMillis();
         this.setState(STATE_LANDING);
      }

      boolean flagTile;
      if (flagTile = TileMap.isInWater(this.getX() + (this.spriteWidth() >> 1), pY, this.spriteHeight(), offsetForFeet(pY))) {
         this.setPosY(pY);
         this.enterWater();
      } else {
         this.setPosY(pY);
      }

      this.inWater = flagTile;
   }

   /**
    * State 9 ladder movement. x snaps to a ladder side from probeSide (flag 3 first, then flag 2),
    * and velocityY (halved while stunned) moves up when gravityOn is set and down otherwise. Going
    * up onto a tile with flag 0, -1, -2 or -3 that is not code 91 starts the top climb in state
    * 10. Code 91 that canClimbAt refuses, given effects.isActive(), stops in state 11. Going down,
    * ground ends in idle and losing flags 2 and 3 at mid-body falls in state 8.
    */
   private void updateOnLadder() {
      boolean transitionState = false;
      int pX = this.getX();
      int pY = this.getY();
      int pWidth = this.spriteWidth();
      int pHeight = this.spriteHeight();
      int speedY = this.velocityY;
      int sideX;
      if ((sideX = TileMap.probeSide(pX, pY, pWidth, pHeight, true, (byte) 3)) != -1) {
         pX = sideX;
      } else if ((sideX = TileMap.probeSide(pX, pY, pWidth, pHeight, true, (byte) 2)) != -1) {
         pX = sideX;
      }

      if (this.stunned) {
         speedY >>= 1;
      }

      if (this.gravityOn) {
         pY -= speedY;
         byte flag = TileMap.tileFlag(pX, pY, true);
         byte code = TileMap.tileAt(pX, pY, true);
         if ((flag == 0 || flag == -1 || flag == -2 || flag == -3) && code != 91) {
            this.setState(10);
            transitionState = true;
         } else if (code == 91 && !this.tileMap.canClimbAt(pX, pY, this.effects.isActive())) {
            this.setState(11);
            transitionState = true;
         }
      } else {
         int f;
         pY += speedY;
         if (((f = TileMap.probe(pX + 1, pY, pWidth - 2, pHeight, (byte) 1, false)) & 8) == 8) {
            pY += f >> 4;
            this.posX = pX;
            this.setPosY(pY);
            this.setState(STATE_IDLE);
            transitionState = true;
         } else {
            byte feet = TileMap.tileFlag(pX + (pWidth >> 1), pY + (pHeight >> 1), true);
            if (feet != 2 && feet != 3) {
               this.setState(8);
               transitionState = true;
            }
         }
      }

      if (!transitionState) {
         int index;
         // Each tick the ladder is aligned toward a side with open space, meaning no flag 1 at the
         // ladder top or one tile down, half a tile past the ladder edge. The side opposite the
         // body's half is checked first, and facing right is the default when neither side is
         // open.
         if ((index = TileMap.findLadder(pX + 1, pY, pWidth - 2, pHeight)) != -1) {
            int ladderX = TileMap.ladderX(index);
            int ladderY = TileMap.ladderY(index);
            int tileSize = TileMap.tileSize();
            boolean right = true;
            if (pX + (pWidth >> 1) < ladderX + (tileSize >> 1)) {
               right = false;
            }

            boolean inFacingRight = true;
            if (right) {
               if (TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY + tileSize, true) != 1) {
                  inFacingRight = false;
               } else if (TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY + tileSize, true) != 1) {
                  inFacingRight = true;
               }
            } else if (TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY + tileSize, true) != 1) {
               inFacingRight = true;
            } else if (TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY + tileSize, true) != 1) {
               inFacingRight = false;
            }

            TileMap.alignLadder(9, 1, inFacingRight, index);
         }

         // The clip runs forward while climbing up and backward while going down.
         if (this.gravityOn) {
            this.animations.stepForward();
         } else {
            this.animations.stepBackward();
         }

         this.posX = pX;
         this.setPosY(pY);
      }

      this.inWater = TileMap.isInWater(pX, pY, pHeight, offsetForFeet(pY));
   }

   /**
    * Idle settling. It pushes the body out of walls, then looks for ground bit 8 on both sides,
    * trying the facing-right side first. Without ground, a ladder top reporting bit 8 holds the
    * body, the ladder centre check can move it beside the ladder, and anything else starts a fall
    * in state 8. Water found at the final spot switches to swimming.
    */
   private void updateSnapToGround() {
      int pX = this.getX();
      int pY = this.getY();
      int pWidth = this.spriteWidth() - 8;
      int f;
      if (((f = TileMap.probe(pX + 4, pY + 1, this.spriteWidth() - 8, this.spriteHeight() - 2, (byte) 1, true)) & 1) == 1 || (f & 2) == 2) {
         pX += f >> 4;
      }

      int fOneSide = TileMap.probeFlags(pX + 4, pY, pWidth, this.spriteHeight(), 8, true, (byte) 2);
      int fOtherSide = TileMap.probeFlags(pX + 4, pY, pWidth, this.spriteHeight(), 8, false, (byte) 2);
      if ((fOneSide & 8) == 8) {
         pY += fOneSide >> 4;
      } else if ((fOtherSide & 8) == 8) {
         pY += fOtherSide >> 4;
      } else {
         int index;
         if ((index = TileMap.findLadder(pX + 4, pY, pWidth, this.spriteHeight())) != -1) {
            if (((f = TileMap.probeLadder(pX + 4, pY, pWidth, this.spriteHeight(), this.isFacingRight(), index)) & 8) != 8) {
               this.setState(8);
               return;
            }

            pY += f >> 4;
            int pCenter = pX + (this.spriteWidth() >> 1);
            if ((TileMap.probeFlags(pCenter, pY, pWidth, this.spriteHeight(), 4, false, (byte) 1) & 4) == 4) {
               this.snapToLadder(pX, pY, index);
               return;
            }
         } else {
            this.setState(8);
         }
      }

      boolean flagTile;
      if (flagTile = TileMap.isInWater(pX, pY, this.spriteHeight(), offsetForFeet(pY))) {
         this.enterWater();
      }

      this.posX = pX;
      this.setPosY(pY);
      this.inWater = flagTile;
   }

   /**
    * Landing recovery. A drop over 96 px stuns the player and a drop over 160 px kills it; for
    * example, from jumpStartY 100 a landing at 230 (130 px) stuns and one at 270 (170 px) gives
    * STATE_DIE_FALL. After 400 ms it goes idle and replays the deferred keys, turning the 8192
    * marker into the key for the facing direction.
    */
   private void updateRecover() {
      int fallDist = this.getY() - this.jumpStartY;
      if (!this.stunned && fallDist > 96) {
         if (fallDist > 160) {
            this.setState(STATE_DIE_FALL);
            return;
         }

         this.stunned = true;
         this.stunStartTime = System.currentTimeMillis();
      }

      // Restarting stunStartTime here makes the 3000 ms stun in update count from the end of the
      // landing, not from its start.
      if (System.currentTimeMillis() > this.stateStartTime + 400L) {
         if (this.stunned) {
            this.stunStartTime = System.currentTimeMillis();
         }

         this.setState(STATE_IDLE);
         int nextKeyC;
         if ((nextKeyC = this.takeKeyC()) == 8192) {
            if (this.isFacingRight()) {
               this.pendingKeyC = ConfigReader.getKey6();
            } else {
               this.pendingKeyC = ConfigReader.getKey4();
            }
         } else {
            this.pendingKeyC = nextKeyC;
         }

         // The deferred main and secondary keys become the live A and B slots and are handled at
         // once, so a key pressed mid-jump acts as soon as the landing ends.
         this.queueKeyA(this.takeKeyC());
         this.queueKeyB(this.takeKeyD());
         this.processInput();
      }
   }

   /**
    * Item-use pause: returns to idle 500 ms after it began.
    */
   private void updateWait() {
      if (System.currentTimeMillis() > this.stateStartTime + 500L) {
         this.setState(STATE_IDLE);
      }
   }

   /**
    * Slide to a stop over 250 ms after running, moving velocityX in the facing direction with wall
    * pushback. The clip advances only after the first 125 ms.
    */
   private void updateStopping() {
      int pX;
      if (System.currentTimeMillis() > this.stateStartTime + 250L) {
         this.setState(STATE_IDLE);
      } else {
         if (System.currentTimeMillis() > this.stateStartTime + 125L) {
            this.animations.stepForward();
         }

         pX = this.getX();
         if (this.isFacingRight()) {
            pX += this.velocityX;
         } else {
            pX -= this.velocityX;
         }

         int f;
         if (((f = TileMap.probe(pX + 4, this.getY() + 1, this.spriteWidth() - 8, this.spriteHeight() - 2, (byte) 1, true)) & 1) == 1) {
            pX += f >> 4;
         } else if ((f & 2) == 2) {
            pX += f >> 4;
         }

         this.posX = pX;
      }
   }

   /**
    * Waits 1000 ms after drowning, or 3000 ms after spikes or a fatal fall, counted from the first
    * death state's start, then calls game.setState(13).
    */
   private void updateDeathDelay() {
      long delay = 1000L;
      if (this.getState() == STATE_DIE_SPIKE || this.getState() == STATE_DIE_FALL) {
         delay = 3000L;
      }

      if (System.currentTimeMillis() > this.stateStartTime + delay) {
         this.game.setState(13);
      }

      this.inWater = false;
   }

   /**
    * Moves a body that reached a ladder's centre off to one side and lets it fall. The side is
    * picked as in updateOnLadder, and the ladder is realigned only when that side differs from the
    * half the body is on. The body is placed 4 px beyond the ladder edge and 8 px lower, then
    * enters state 8.
    */
   private void snapToLadder(int x, int y, int index) {
      int pX = x;
      int pY = y;
      int ladderX = TileMap.ladderX(index);
      int ladderY = TileMap.ladderY(index);
      int tileSize = TileMap.tileSize();
      boolean right = true;
      if (pX + (this.spriteWidth() >> 1) < ladderX + (tileSize >> 1)) {
         right = false;
      }

      boolean climbFacingRight = true;
      if (right) {
         if (TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY + tileSize, true) != 1) {
            climbFacingRight = false;
         } else if (TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY + tileSize, true) != 1) {
            climbFacingRight = true;
         }
      } else if (TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX + tileSize + (tileSize >> 1), ladderY + tileSize, true) != 1) {
         climbFacingRight = true;
      } else if (TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY, true) != 1 && TileMap.tileFlag(ladderX - (tileSize >> 1), ladderY + tileSize, true) != 1) {
         climbFacingRight = false;
      }

      if (right != climbFacingRight) {
         TileMap.alignLadder(18, 6, climbFacingRight, index);
      }

      if (right) {
         pX = ladderX + tileSize + 4;
         pY += 8;
      } else {
         pX = ladderX - (this.spriteWidth() + 4);
         pY += 8;
      }

      this.setState(8);
      this.posX = pX;
      this.setPosY(pY);
   }

   /**
    * Uses an item at a point 16 px above the bottom of the current box, e.g. y+8 for a standing
    * body 24 px tall. A successful useItemAt lowers the item count and pauses in STATE_WAIT,
    * except in state 6.
    */
   private void useItem() {
      int state = this.getState();
      int pHeight = this.spriteHeight();
      if (state == STATE_SWIMMING || state == STATE_SWIMMING_UP || state == 7) {
         pHeight = this.getCollisionHeight();
      }

      int x = this.getX();
      int y = this.getY();
      pHeight = pHeight - 16;
      y += pHeight;
      if (TileMap.useItemAt(x, y)) {
         this.decrementItems();
         if (this.getState() != STATE_SWIMMING_UP) {
            this.setState(STATE_WAIT);
         }
      }

   }

   /**
    * Tests the body box against a square of side 2 × hitRadius centred on the enemy. With applyHit
    * false it only reports the overlap. With applyHit true it drains the Effects meter and kills
    * the player with STATE_DIE_SPIKE on land or STATE_DIE_DROWN in water.
    */
   public final boolean takeHit(int enemyX, int enemyY, int hitRadius, boolean applyHit) {
      boolean hit = false;
      if (ConfigReader.overlapsRect(this.getX(), this.getY(), this.spriteWidth(), this.spriteHeight(), enemyX - hitRadius, enemyY - hitRadius, hitRadius << 1, hitRadius << 1)) {
         if (applyHit) {
            this.effects.drain();
            if (!this.inWater) {
               this.setState(STATE_DIE_SPIKE);
            } else {
               this.setState(STATE_DIE_DROWN);
            }
         }

         hit = true;
      }

      return hit;
   }

   /**
    * Gathers gems under the walking box. While jumping the speed argument is 2, otherwise 1, and
    * any count above zero is added to collected.
    */
   private void updateCollectGems() {
      int speed = 1;
      if (this.getState() == STATE_JUMPING) {
         ++speed;
      }

      int gemsCollected;
      if ((gemsCollected = this.tileMap.collectGems(this.getX() + 4, this.getY() + 1, this.spriteWidth() - 8, this.spriteHeight() - 2, speed, this.isFacingRight())) > 0) {
         this.adjustCollected(gemsCollected, true);
      }

   }

   /**
    * Picks up an item only when isCarrying reports false for the body box, then raises the item
    * count.
    */
   private void updateItemPickup() {
      if (!this.tileMap.isCarrying(this.getX(), this.getY(), this.spriteWidth(), this.spriteHeight()) && TileMap.takeItem(this.getX(), this.getY(), this.spriteWidth(), this.spriteHeight())) {
         this.incrementItems();
      }

   }

   /**
    * In swim states 5, 6 and 7, touching a bubble calls effects.step(1, true).
    */
   private void updateBubbles() {
      int state;
      if (((state = this.getState()) == STATE_SWIMMING || state == 7 || state == STATE_SWIMMING_UP) && TileMap.touchesBubble(this.getX(), this.getY(), this.spriteWidth(), this.spriteHeight())) {
         this.effects.step(1, true);
      }

   }

   /**
    * Checks a 4 px radius around the body centre, using the rotated box while swimming. A true
    * result from effects.step(2, false) starts 3000 ms of invulnerability instead of death;
    * otherwise the player dies with STATE_DIE_DROWN.
    */
   private void checkEnemyContact() {
      int hitRadius = 4;
      int centerX;
      int centerY;
      int state;
      if ((state = this.getState()) != STATE_SWIMMING && state != STATE_SWIMMING_UP && state != 7) {
         centerX = this.getX() + (this.spriteWidth() >> 1);
         centerY = this.getY() + (this.spriteHeight() >> 1);
      } else {
         int pW = this.getCollisionWidth();
         int pH = this.getCollisionHeight();
         centerX = this.getX() + (pW >> 1);
         centerY = this.getY() + (pH >> 1);
      }

      if (TileMap.touchesEnemy(centerX, centerY, hitRadius)) {
         if (this.effects.step(2, false)) {
            this.invulnerable = true;
            this.visible = true;
            this.invulnerableStartTime = System.currentTimeMillis();
            return;
         }

         this.setState(STATE_DIE_DROWN);
      }

   }

   /**
    * Tile code 20 under the top-left corner ends the level: the clock time is stored, and update
    * waits 500 ms from stateStartTime before signalling the game.
    */
   private void checkExit() {
      byte code;
      if ((code = TileMap.tileCode(this.getX(), this.getY(), true)) == 20) {
         this.elapsedTime = this.clock.getElapsed();
         this.stateStartTime = System.currentTimeMillis();
         this.exited = true;
      }

   }

   /**
    * Eases the screen x a quarter of the way toward a quarter of the screen width when facing
    * right, or three quarters minus the body width when facing left. It then keeps the map
    * position of the screen's left edge between 16 and 992 minus the screen width, and the top
    * edge between 16 and 768 minus the screen height. For example, on a 240 wide screen facing
    * right from 164, newX is 164 + (-104 >> 2) = 138.
    */
   private void updateCamera() {
      int prevWorldY = this.getCameraY();
      int minXWorld = this.screenWidth >> 2;
      int maxXWorld = this.screenWidth - (this.screenWidth >> 2) - this.spriteWidth();
      int minYWorld = this.screenHeight >> 2;
      int maxYWorld = this.screenHeight - (this.spriteHeight() + 48);
      int targetX = this.isFacingRight() ? minXWorld : maxXWorld;
      int newX = this.getCameraX() + (targetX - this.getCameraX() >> 2);
      int relativeX = this.getX() - newX;
      if (relativeX < 16) {
         newX -= 16 - relativeX;
      } else if (relativeX + this.screenWidth > 992) {
         newX += relativeX + this.screenWidth - 992;
      }

      // Vertically there is no easing: the previous screen y is only clamped between a quarter of
      // the screen height and the height minus 72.
      int newY = prevWorldY;
      if (prevWorldY < minYWorld) {
         newY = minYWorld;
      } else if (prevWorldY > maxYWorld) {
         newY = maxYWorld;
      }

      int relativeY = this.getY() - newY;
      if (relativeY < 16) {
         newY -= 16 - relativeY;
      } else if (relativeY + this.screenHeight > 768) {
         newY += relativeY + this.screenHeight - 768;
      }

      this.xWorld = newX;
      this.yWorld = newY;
   }

   /**
    * Sets the main key for the next processInput, replacing any key still waiting there.
    */
   public final void queueKeyA(int updatedKey) {
      this.pendingKeyA = updatedKey;
   }

   /**
    * Each take returns the stored key and leaves 4096, the empty marker.
    */
   private final int takeKeyA() {
      int value = this.pendingKeyA;
      this.pendingKeyA = 4096;
      return value;
   }

   public final void queueKeyB(int updatedKey) {
      this.pendingKeyB = updatedKey;
   }

   private final int takeKeyB() {
      int value = this.pendingKeyB;
      this.pendingKeyB = 4096;
      return value;
   }

   private final int takeKeyC() {
      int value = this.pendingKeyC;
      this.pendingKeyC = 4096;
      return value;
   }

   private final int takeKeyD() {
      int value = this.pendingKeyD;
      this.pendingKeyD = 4096;
      return value;
   }

   /**
    * Handles the main and secondary keys once per tick, both taken and emptied at the start. Dead
    * states ignore input entirely. The soft-right key calls game.setState(10) and then falls
    * through to the normal key checks. A main key that arrives during an uninterruptible move goes
    * to slot C and empties slot D, and a secondary key does the reverse, so only the latest
    * deferred key survives.
    */
   private void processInput() {
      int nextKey = this.takeKeyA();
      int secondaryKey = this.takeKeyB();
      int state;
      if ((state = this.getState()) != STATE_DIE_DROWN && state != STATE_DIE_SPIKE && state != STATE_DIE_FALL) {
         if (nextKey != 4096) {
            if (nextKey == ConfigReader.getSoftRight()) {
               this.game.setState(10);
            }

            // keys pressed during a movement that cannot be interrupted are kept for later
            if (state != 8 && state != STATE_JUMPING && state != 10 && state != STATE_LANDING && state != STATE_JUMP_TURN && state != STATE_JUMP_END && state != STATE_CLIMBING_LEDGE && state != STATE_CLIMBING_ONTO_LADDER && state != STATE_WAIT && state != STATE_INVALID) {
               if (nextKey != ConfigReader.getKey4() && nextKey != ConfigReader.getKeyL()) {
                  if (nextKey != ConfigReader.getKey6() && nextKey != ConfigReader.getKeyR()) {
                     if (nextKey != ConfigReader.getKey2() && nextKey != ConfigReader.getKeyU()) {
                        if (nextKey != ConfigReader.getKey8() && nextKey != ConfigReader.getKeyD()) {
                           if (nextKey != ConfigReader.getKey5() && nextKey != ConfigReader.getKeyCentre()) {
                              if (nextKey != ConfigReader.getKey1() && nextKey != ConfigReader.getKey3() && nextKey != ConfigReader.getKey7() && nextKey != ConfigReader.getKey9()) {
                                 // Key0 uses an item only while idle, running or in state 6.
                                 if (nextKey == ConfigReader.getKey0() && (state < 3 || state == STATE_SWIMMING_UP)) {
                                    this.useItem();
                                 }
                              } else if (!this.game.isSoundOn() && (state == STATE_SWIMMING_UP || state == STATE_SWIMMING)) {
                                 int tx = 0;
                                 if (nextKey == ConfigReader.getKey1()) {
                                    this.targetMoveX = 1;
                                    this.targetMoveY = 1;
                                    tx = 0;
                                 } else if (nextKey == ConfigReader.getKey3()) {
                                    this.targetMoveX = 2;
                                    this.targetMoveY = 1;
                                    tx = 2;
                                 } else if (nextKey == ConfigReader.getKey7()) {
                                    this.targetMoveX = 1;
                                    this.targetMoveY = 2;
                                    tx = 6;
                                 } else if (nextKey == ConfigReader.getKey9()) {
                                    this.targetMoveX = 2;
                                    this.targetMoveY = 2;
                                    tx = 8;
                                 }

                                 this.canTurn = this.transitionTable[this.transitionIndex][tx];
                                 this.transitionIndex = tx;
                                 this.setState(STATE_SWIMMING);
                              }
                           } else if (state == STATE_SWIMMING_UP || state == 7) {
                              this.setState(STATE_SWIMMING);
                           }
                        } else {
                           this.checkClimbable();
                        }
                     } else {
                        this.updateAir();
                     }
                  } else if (state != STATE_ON_LADDER && state != 11 && state != STATE_SWIMMING && state != STATE_SWIMMING_UP && state != 7) {
                     this.facingRight = true;
                     this.setState(STATE_RUNNING);
                  } else if (state != STATE_SWIMMING && state != STATE_SWIMMING_UP && state != 7) {
                     if (this.isFacingRight() && (state == STATE_ON_LADDER || state == 11)) {
                        this.setState(STATE_JUMP_END);
                     } else {
                        this.facingRight = true;
                     }
                  } else if (this.game.isSoundOn()) {
                     this.canTurn = true;
                     this.setState(7);
                  } else {
                     this.targetMoveX = 2;
                     this.targetMoveY = 0;
                     this.canTurn = this.transitionTable[this.transitionIndex][5];
                     this.transitionIndex = 5;
                     this.setState(STATE_SWIMMING);
                  }
               } else if (state != STATE_ON_LADDER && state != 11 && state != STATE_SWIMMING && state != STATE_SWIMMING_UP && state != 7) {
                  facingRight = false;
                  setState(STATE_RUNNING);
               } else if (state != STATE_SWIMMING && state != STATE_SWIMMING_UP && state != 7) {
                  if (!isFacingRight() && (state == STATE_ON_LADDER || state == 11)) {
                     setState(STATE_JUMP_END);
                  } else {
                     facingRight = false;
                  }
               } else if (game.isSoundOn()) {
                  canTurn = false;
                  setState(7);
               } else {
                  targetMoveX = 1;
                  targetMoveY = 0;
                  canTurn = transitionTable[transitionIndex][3];
                  transitionIndex = 3;
                  setState(STATE_SWIMMING);
               }
            } else {
               this.pendingKeyC = nextKey;
               this.pendingKeyD = 4096;
            }
         }

         // The secondary key is checked against the state after the main key has been applied.
         if (secondaryKey != 4096) {
            if ((state = this.getState()) != 8 && state != STATE_JUMPING && state != 10 && state != STATE_LANDING && state != STATE_JUMP_TURN && state != STATE_JUMP_END && state != STATE_CLIMBING_LEDGE && state != STATE_CLIMBING_ONTO_LADDER && state != STATE_WAIT && state != STATE_INVALID) {
               if (secondaryKey != ConfigReader.getKey4() && secondaryKey != ConfigReader.getKeyL() && secondaryKey != ConfigReader.getKey6() && secondaryKey != ConfigReader.getKeyR()) {
                  if (secondaryKey == ConfigReader.getKey2() || secondaryKey == ConfigReader.getKeyU() || secondaryKey == ConfigReader.getKey8() || secondaryKey == ConfigReader.getKeyD()) {
                     if (state == STATE_ON_LADDER) {
                        this.setState(11);
                     } else if (state == 7 || state == STATE_SWIMMING_UP || state == STATE_SWIMMING) {
                        this.setState(STATE_SWIMMING_UP);
                     }
                  }
               } else if (state != 7 && state != STATE_SWIMMING_UP && state != STATE_SWIMMING) {
                  // On land, a left or right secondary key stops a run that has lasted more than
                  // 500 ms with a slide (STATE_STOPPING) and any shorter run at once. On ladder
                  // states it holds in state 11, and while swimming it drops to state 6.
                  if (state != STATE_ON_LADDER && state != 10 && state != 11) {
                     if (System.currentTimeMillis() > this.stateStartTime + 500L) {
                        this.setState(STATE_STOPPING);
                     } else {
                        this.setState(STATE_IDLE);
                     }
                  } else {
                     this.setState(11);
                  }
               } else {
                  this.setState(STATE_SWIMMING_UP);
               }

               // Key5/Centre or a diagonal as the secondary key turns state 5 into state 6; this
               // uses the state read before the secondary handling above.
               if ((secondaryKey == ConfigReader.getKey5() || secondaryKey == ConfigReader.getKeyCentre() || secondaryKey == ConfigReader.getKey1() || secondaryKey == ConfigReader.getKey3() || secondaryKey == ConfigReader.getKey7() || secondaryKey == ConfigReader.getKey9()) && state == STATE_SWIMMING) {
                  this.setState(STATE_SWIMMING_UP);
               }
            } else {
               this.pendingKeyD = secondaryKey;
               this.pendingKeyC = 4096;
            }
         }

      }
   }

   /**
    * Input runs first, so the state method below acts on any state change made by keys in this
    * tick.
    */
   private void updateState() {
      this.processInput();
      switch(this.getState()) {
         case STATE_IDLE:
            this.updateSnapToGround();
            break;
         case STATE_RUNNING:
            this.updateWalk();
            break;
         case STATE_JUMPING:
            this.updateJump();
            break;
         case STATE_CLIMBING_LEDGE:
            this.updateClimbLedge();
            break;
         case STATE_CLIMBING_ONTO_LADDER:
            this.updateClimbOntoLadder();
            break;
         case STATE_SWIMMING:
            this.updateMoveWithCollision();
            break;
         case STATE_SWIMMING_UP:
            this.updateMoveSmall();
            break;
         case 7:
            this.updateStance();
            break;
         case 8:
            this.updateFallDown();
            break;
         case STATE_ON_LADDER:
            this.updateOnLadder();
            break;
         case 10:
            this.updateClimbLadder();
            break;
         case 11:
            this.updateIdleFall();
            break;
         case STATE_JUMP_END:
            this.updateTurnAround();
            break;
         case STATE_JUMP_TURN:
            this.updateJumpLanding();
            break;
         case STATE_LANDING:
            this.updateRecover();
            break;
         case STATE_WAIT:
            this.updateWait();
            break;
         case STATE_STOPPING:
            this.updateStopping();
            break;
         case STATE_DIE_DROWN:
         case STATE_DIE_SPIKE:
         case STATE_DIE_FALL:
            this.updateDeathDelay();
            break;
         default:
            break;
      }

   }

   /**
    * Returns false when the player is dead or has exited and true otherwise. The state is read
    * once after updateState, so a death from enemy contact or the meter in this call is only
    * reported on the next call. Land clips advance here for every state except swim states 5-7 and
    * the deaths, which manage their frames elsewhere or not at all.
    */
   public final boolean update() {
      boolean running = true;
      if (!this.exited) {
         this.updateState();
         int state = this.getState();
         this.updateBubbles();
         if (!this.invulnerable) {
            this.checkEnemyContact();
         } else if (System.currentTimeMillis() > this.invulnerableStartTime + 3000L) {
            this.invulnerable = false;
            this.visible = true;
         } else {
            this.visible = !this.visible;
         }

         // A false result from effects.setActive kills the player by drowning, unless a death is
         // already under way.
         if (!this.effects.setActive(this.inWater) && state != STATE_DIE_DROWN && state != STATE_DIE_SPIKE && state != STATE_DIE_FALL) {
            this.setState(STATE_DIE_DROWN);
         }

         this.updateCollectGems();
         this.updateItemPickup();
         this.checkExit();
         this.updateCamera();
         if (state != STATE_DIE_SPIKE && state != STATE_DIE_DROWN && state != STATE_DIE_FALL && (state < STATE_SWIMMING || state > 7)) {
            this.animations.update();
         }

         if (state == STATE_DIE_DROWN || state == STATE_DIE_SPIKE || state == STATE_DIE_FALL) {
            running = false;
         }

         // The stun lasts 3000 ms from stunStartTime; the overlay clip only advances during that
         // time.
         if (this.stunned) {
            if (System.currentTimeMillis() < this.stunStartTime + 3000L) {
               this.stunAnimations.update();
            } else {
               this.stunned = false;
            }
         }
      } else {
         // After the exit, update keeps returning false and calls game.setState(14) once 500 ms
         // have passed since checkExit.
         running = false;
         if (System.currentTimeMillis() > this.stateStartTime + 500L) {
            this.game.setState(14);
         }
      }

      return running;
   }

   /**
    * Draws nothing while blinking hides the sprite. Swim states 5-7 and STATE_DIE_DROWN draw
    * swimAnimations rotated or mirrored by pose and flipped, and STATE_DIE_FALL draws that player
    * untransformed. Other states draw the land clip mirrored when facing left, with the stun
    * overlay 8 px higher except while landing.
    */
   public final void draw(Graphics graphics) {
      if (this.visible) {
         int state = this.getState();
         int transform = Sprite.TRANS_NONE;
         if (state >= STATE_SWIMMING && state <= 7 || state == STATE_DIE_DROWN || state == STATE_DIE_FALL) {
            if (state != STATE_DIE_FALL) {
               int pose = this.animState;
               if (!this.flipped) {
                  if (pose == 1) {
                     transform = Sprite.TRANS_MIRROR_ROT90;
                  } else if (pose == 3) {
                     transform = Sprite.TRANS_MIRROR_ROT270;
                  } else {
                     transform = Sprite.TRANS_MIRROR;
                  }
               } else if (pose == 1) {
                  transform = Sprite.TRANS_ROT90;
               } else if (pose == 2) {
                  transform = Sprite.TRANS_ROT180;
               } else if (pose == 3) {
                  transform = Sprite.TRANS_ROT270;
               }
            }

            this.swimAnimations.drawTransformed(graphics, this.getCameraX(), this.getCameraY(), transform, true);
         } else {
            if (!this.isFacingRight()) {
               transform = Sprite.TRANS_MIRROR;
            }

            this.animations.drawTransformed(graphics, this.getCameraX(), this.getCameraY(), transform, true);
            if (this.stunned) {
               if (state != STATE_LANDING) {
                  this.stunAnimations.drawFrame(graphics, this.getCameraX(), this.getCameraY() - (this.spriteWidth() >> 1));
               } else {
                  this.stunAnimations.drawFrame(graphics, this.getCameraX(), this.getCameraY());
               }
            }
         }
      }

   }

   /**
    * Draws the Effects meter at the player's screen position; callers draw it before the player so
    * it appears behind.
    */
   public final void drawBehind(Graphics graphics) {
      this.effects.draw(graphics, this.getCameraX(), this.getCameraY());
   }

   /**
    * Only passes the call on to effects.shiftLastTime; no sprites or animation players are
    * released here.
    */
   public final void releaseResources() {
      this.effects.shiftLastTime();
   }
}
