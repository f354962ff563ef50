/*
 * Holds an array of FrameAnimation slots, each paired with an integer mode, and drives one current
 * slot at a time. allocate must run first to size both arrays; addFrame then fills a slot, and
 * setCurrentIndex picks the slot that the draw, step and frame-query calls act on. update advances
 * frames by elapsed wall-clock time according to the current slot's mode, while stepForward and
 * stepBackward move one frame by hand, and only in mode 8. The timing fields and the reversing
 * flag are single values shared by all slots, not kept per slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer
{
   /**
    * frames and modes are parallel arrays indexed by slot id; both stay null until allocate runs,
    * so any other call before it throws NullPointerException.
    */
   private FrameAnimation[] frames = null;
   private int[] modes = null;
   /**
    * Size given to the last allocate; addFrame rejects slot ids at or above it.
    */
   private int slotCount;
   /**
    * Slot used by every draw, step and frame query; setCurrentIndex does not range-check it.
    */
   private int currentIndex = 0;
   /**
    * Time in milliseconds of the last timed frame change made by update; it is refreshed only when
    * a step actually happens.
    */
   private long lastStepTime;
   /**
    * Time when a mode-4 slot last wrapped to frame 0; the next cycle waits until 1000 ms past it.
    */
   private long lastCycleTime;
   /**
    * Direction flag for mode 2, true while frames count down.
    */
   private boolean reversing;
   /**
    * Set by mode 1 when the last frame wraps to 0 and cleared on the next forward step, so it
    * reads true only for one frame interval after each loop.
    */
   private boolean finished;

   public AnimationPlayer()
   {
      this.slotCount = 0;
      this.lastCycleTime = 0L;
      this.lastStepTime = 0L;
      this.finished = false;
      this.reversing = false;
   }

   public final void setCurrentIndex(int value)
   {
      this.currentIndex = value;
   }

   private final void setMode(int index, int value) {
      this.modes[index] = value;
   }

   private int getMode(int slotID) {
      return this.modes[slotID];
   }

   public final boolean isFinished() {
      return this.finished;
   }

   /**
    * Values at or past the current slot's frame count are ignored and leave the frame unchanged;
    * negative values are passed through.
    */
   public final void setFrameIndex(int value) {
      if(value < this.frames[this.currentIndex].getFrameCount()) {
         this.frames[this.currentIndex].setCurrentFrame(value);
      }

   }

   public final int getFrameIndex() {
      return this.frames[this.currentIndex].getCurrentFrame();
   }

   public final int getFrameCount() {
      return this.frames[this.currentIndex].getFrameCount();
   }

   /**
    * Replaces any earlier slots with fresh arrays, so every slot starts null with mode 0, which
    * update treats as still.
    */
   public final boolean allocate(int size) {
      this.slotCount = size;
      try {
         this.frames = new FrameAnimation[size];
         this.modes = new int[size];
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   /**
    * The mode is recorded before loading, so it stays set even if loading fails. An out-of-range
    * slotID or any exception gives false; otherwise loadStrip's result is returned.
    */
   public final boolean addFrame(int slotID, String filename,
		   int x, int y, int frameWidth, int frameHeight, int count, long interval, int mode, boolean resetX) {
      if(slotID < this.slotCount) {
         try {
            this.setMode(slotID, mode);
            this.frames[slotID] = new FrameAnimation();
            this.frames[slotID].setFrames(count, interval);
            return this.frames[slotID].loadStrip(filename,
            		x, y, frameWidth, frameHeight, resetX);
         }
         catch (Exception e) {
            return false;
         }
      }
      else {
         return false;
      }
   }

   /**
    * Writes slot 0 whatever currentIndex is, with zero frames and zero interval before loadGrid.
    * It sets no mode, so slot 0 keeps its current mode (0 after allocate). Without a prior
    * allocate the resulting exception is caught and false is returned.
    */
   public final boolean setSingleFrame(String filename, int x, int y, int frameWidth, int frameHeight) {
      try {
         this.frames[0] = new FrameAnimation();
         this.frames[0].setFrames(0, 0L);
         return this.frames[0].loadGrid(filename,
        		 x, y, frameWidth, frameHeight);
      }
      catch (Exception e) {
         return false;
      }
   }

   public final void drawFrame(Graphics graphics, int x, int y) {
      this.frames[this.currentIndex].drawCurrent(graphics, x, y);
   }

   public final void drawFrameAt(Graphics graphics, int frame, int x, int y) {
      this.frames[this.currentIndex].drawFrame(graphics, frame, x, y);
   }

   public final void drawTransformed(Graphics graphics, int x, int y, int transform, boolean filled) {
      this.frames[this.currentIndex].drawTransformed(graphics, x, y, transform);
   }

   /**
    * Reads from the given slot rather than the current one.
    */
   public final Image getImage(int animationIndex, int frame) {
      return this.frames[animationIndex].getFrame(frame);
   }

   /**
    * Returns true only when it wraps from the last frame to 0. Example: with 4 frames at frame 3
    * it sets frame 0 and returns true; at frame 1 it moves to 2 and returns false. Modes other
    * than 8 return false unchanged.
    */
   public final boolean stepForward() {
      int slot = this.currentIndex;
      switch (this.getMode(slot)) {
         case 8 :
        	 int currFrame;
            if((currFrame = this.frames[slot].getCurrentFrame()) < this.frames[slot].getFrameCount() - 1) {
               this.frames[slot].setCurrentFrame(++currFrame);
               break;
            }
            else {
               this.frames[slot].setCurrentFrame(0);
               return true;
            }
         default :
            return false;
      }

      return false;
   }

   /**
    * Mirror of stepForward: at frame 0 it wraps to the last frame and returns true; otherwise it
    * steps down and returns false.
    */
   public final boolean stepBackward() {
      int slot = this.currentIndex;
      switch (this.getMode(slot)) {
         case 8 :
        	 int currFrame;
            if((currFrame = this.frames[slot].getCurrentFrame()) > 0) {
               this.frames[slot].setCurrentFrame(--currFrame);
               break;
            }
            else {
               this.frames[slot].setCurrentFrame(this.frames[slot].getFrameCount() - 1);
               return true;
            }
         default :
            return false;
      }

      return false;
   }

   // Mode 1 loops, mode 2 plays back and forth, mode 4 loops with a one-second pause after each cycle
   public final void update() {
      int slot = this.currentIndex;
      long now;
      int frame;
      switch (this.getMode(slot)) {
         // These modes have no timed motion; mode 8 moves only through stepForward and
         // stepBackward.
         case 0 :
         case 8 :
         case 16 :
            break;
         case 1 :
            // Advance only once a full frame duration has passed since the last step.
            if(System.currentTimeMillis() > this.lastStepTime + this.frames[slot].getFrameDuration()) {
               if((frame = this.frames[slot].getCurrentFrame()) < this.frames[slot].getFrameCount() - 1) {
                  this.frames[slot].setCurrentFrame(++frame);
                  this.finished = false;
               }
               else {
                  this.frames[slot].setCurrentFrame(0);
                  this.finished = true;
               }

               this.lastStepTime = System.currentTimeMillis();
            }
            break;
         case 2 :
            // Example with 3 frames starting at 0: 0,1,2,1,0,1,... At either end the direction
            // flips and the step happens in the same call, so an end frame is not shown twice.
            // With a single frame nothing changes.
            if(System.currentTimeMillis() > this.lastStepTime + this.frames[slot].getFrameDuration()) {
               frame = this.frames[slot].getCurrentFrame();
                  if(!this.reversing) {
                     if(frame < this.frames[slot].getFrameCount() - 1) {
                        this.frames[slot].setCurrentFrame(++frame);
                     }
                     else if(frame > 0) {
                        this.reversing = true;
                        this.frames[slot].setCurrentFrame(--frame);
                     }
                  }
                  else if(frame > 0) {
                     this.frames[slot].setCurrentFrame(--frame);
                  }
                  else {
                     this.reversing = false;
                     this.frames[slot].setCurrentFrame(++frame);
                  }

               this.lastStepTime = System.currentTimeMillis();
            }
            break;
         case 4 :
            // Both limits must hold: 1000 ms since the last wrap and one frame duration since the
            // last step, so frame 0 is held for a second after each wrap.
            if((now = System.currentTimeMillis()) > this.lastCycleTime + 1000L && now > this.lastStepTime + this.frames[slot].getFrameDuration()) {
               if((frame = this.frames[slot].getCurrentFrame()) < this.frames[slot].getFrameCount() - 1) {
                  this.frames[slot].setCurrentFrame(++frame);
               }
               else {
                  this.frames[slot].setCurrentFrame(0);
                  this.lastCycleTime = System.currentTimeMillis();
               }

               this.lastStepTime = System.currentTimeMillis();
            }

            return;
         default :
            return;
      }

   }
}
