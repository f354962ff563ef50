import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer
{
   private FrameAnimation[] frames = null;
   private int[] slotValues = null;
   private int frameCount;
   private int currentIndex = 0;
   private long lastStepTime;
   private long lastCycleTime;
   private boolean reversing;
   private boolean finished;

   public AnimationPlayer()
   {
      this.frameCount = 0;
      this.lastCycleTime = 0L;
      this.lastStepTime = 0L;
      this.finished = false;
      this.reversing = false;
   }

   public final void setCurrentIndex(int value)
   {
      this.currentIndex = value;
   }

   private final void setSlotValue(int index, int value) {
      this.slotValues[index] = value;
   }

   private int getSlotValue(int slotID) {
      return this.slotValues[slotID];
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void setFrameIndex(int value) {
      if(value <= this.frames[this.currentIndex].getFrameCount()) {
         this.frames[this.currentIndex].setCurrentFrame(value);
      }

   }

   public final int getFrameIndex() {
      return this.frames[this.currentIndex].getCurrentFrame();
   }

   public final int getFrameCount() {
      return this.frames[this.currentIndex].getFrameCount();
   }

   public final boolean allocate(int size) {
      this.frameCount = size;
      try {
         this.frames = new FrameAnimation[size];
         this.slotValues = new int[size];
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public final boolean addFrame(int slotID, String filename,
		   int frameWidth, int frameHeight, int offSetX, int offSetY, int count, long interval, int slotValue, boolean transparent) {
      if(slotID < this.frameCount) {
         try {
            this.setSlotValue(slotID, slotValue);
            this.frames[slotID] = new FrameAnimation();
            this.frames[slotID].setFrames(count, interval);
            boolean err;
            return err = this.frames[slotID].loadStrip(filename,
            		frameWidth, frameHeight, offSetX, offSetY,transparent);
         }
         catch (Exception e) {
            return false;
         }
      }
      else {
         return false;
      }
   }

   public final boolean setSingleFrame(String filename, int frameWidth, int frameHeight, int offSetX, int offSetY) {
      try {
         this.frames[0] = new FrameAnimation();
         this.frames[0].setFrames(0, 0L);
         return this.frames[0].loadGrid(filename,
        		 frameWidth, frameHeight, offSetX, offSetY) ? true : false;
      }
      catch (Exception e) {
         return true;
      }
   }

   public final void drawFrame(Graphics graphics, int x, int y) {
      this.frames[this.currentIndex].drawCurrent(graphics, x, y);
   }

   public final void drawFrameAt(Graphics graphics, int x, int y, int frame) {
      this.frames[this.currentIndex].drawFrame(graphics, x, y, frame);
   }

   public final void drawFrameSized(Graphics graphics, int x, int y, int size, boolean filled) {
      this.frames[this.currentIndex].drawTransformed(graphics, x, y, size);
   }

   public final Image getImage(int animationIndex, int frame) {
      return this.frames[animationIndex].getFrame(frame);
   }

   public final boolean stepForward() {
      int slot = this.currentIndex;
      switch (this.getSlotValue(slot)) {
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

   public final boolean stepBackward() {
      int slot = this.currentIndex;
      switch (this.getSlotValue(slot)) {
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
      switch (this.getSlotValue(slot)) {
         case 0 :
         case 8 :
         case 16 :
            break;
         case 1 :
            if((now = System.currentTimeMillis()) > this.lastStepTime + this.frames[slot].getFrameDuration()) {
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
            if((now = System.currentTimeMillis()) > this.lastStepTime + this.frames[slot].getFrameDuration()) {
               frame = this.frames[slot].getCurrentFrame();
                  if(!this.reversing) {
                     if(frame < this.frames[slot].getFrameCount() - 1) {
                        this.frames[slot].setCurrentFrame(++frame);
                     }
                     else {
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
