import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

   // a tile's number is its character's place in TILE_CHARS: air, rock, ladder, vine, exit, closed hatch, open hatch,
   // lock, lock holding an item, water, water surface, front decoration, carried item, collectable
   private static final String TILE_CHARS = ".#HVETtLUw~fko";
   /**
    * Codes are what tileAt hands out. Both hatches share 91, so only tileNumber tells a closed
    * hatch from an open one.
    */
   private static final byte[] CODES = {0, 1, 2, 3, 20, 91, 91, 7, 8, 9, 10, 11, 12, 13};
   // 1 solid, 2 ladder (its top can be stood on), 3 vine, -1 water, -2 water surface, -3 front decoration, 0 the rest
   private static final byte[] FLAGS = {0, 1, 2, 3, 0, 1, 2, 0, 0, -1, -2, -3, 0, 0};
   /**
    * These numbers must stay the places of their characters in TILE_CHARS, and CODES and FLAGS
    * must keep one entry per character in the same order.
    */
   private static final int EXIT = 4, HATCH = 5, OPEN_HATCH = 6, LOCK = 7, USED_LOCK = 8;
   private static final int WATER = 9, SURFACE = 10, FRONT = 11, ITEM = 12, GEM = 13;
   // things stand on a tile of air, or of water when the tile above them is water: ladders (16x32 crates that can be
   // stood on, stacked and moved), enemies, hazards and air bubbles; 'S' is the tile the player starts standing in
   private static final String THING_CHARS = "CMXb";
   /**
    * Places in THING_CHARS; loadLevel stores them as each thing's type.
    */
   private static final int LADDER = 0, ENEMY = 1, HAZARD = 2, BUBBLE = 3;
   /**
    * Tiles are 16 pixels, so a level is 1024 by 768 pixels.
    */
   private static final int COLUMNS = 64, ROWS = 48, MAX_THINGS = 32;

   /**
    * Static, so every TileMap shares one level. loadLevel writes every tile and resets the things
    * and counters.
    */
   private static byte[] tiles = new byte[COLUMNS * ROWS];
   private static int[] thingType = new int[MAX_THINGS];
   private static int[] thingX = new int[MAX_THINGS];
   private static int[] thingY = new int[MAX_THINGS];
   // pending slide of a ladder, or the speed of an enemy, and the pixels a ladder slides each frame
   private static int[] thingMove = new int[MAX_THINGS];
   private static int[] thingStep = new int[MAX_THINGS];
   private static int thingCount;
   // items the player carries, one at most
   private static int carried;
   private static Image bubbles, hazards;

   private Player2 player;
   private int screenWidth, screenHeight;
   private int collectables;
   private Image midTiles, frontTiles, smallObjects, largeObjects, light, waterFill, river;

   public final boolean init(Player2 player, int screenWidth, int screenHeight) {
      this.player = player;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      return true;
   }

   public final boolean loadImages(String mid, String front, String objS, String objL, String light, String waterFill, String river, String bubble, String hazard, GameScreen canvas, int scrollPos) {
      try {
         midTiles = Image.createImage(mid);
         frontTiles = Image.createImage(front);
         // scrollPos is passed on from each scrollTo call to the next.
         scrollPos = canvas.scrollTo(scrollPos, 1);
         smallObjects = Image.createImage(objS);
         scrollPos = canvas.scrollTo(scrollPos, 1);
         largeObjects = Image.createImage(objL);
         scrollPos = canvas.scrollTo(scrollPos, 1);
         this.light = Image.createImage(light);
         this.waterFill = Image.createImage(waterFill);
         scrollPos = canvas.scrollTo(scrollPos, 1);
         this.river = Image.createImage(river);
         bubbles = Image.createImage(bubble);
         scrollPos = canvas.scrollTo(scrollPos, 1);
         hazards = Image.createImage(hazard);
         canvas.scrollTo(scrollPos, 1);
      } catch (Exception e) {
         return false;
      }
      return true;
   }

   // icon beside the clock's left counter: the carried item
   public final Image getItemIcon() {
      // Each call cuts a new 16 by 16 image from frame 0 of smallObjects.
      return Image.createImage(smallObjects, 0, 0, 16, 16, 0);
   }

   // icon beside the clock's right counter: the collectable
   public final Image getCollectableIcon() {
      return Image.createImage(smallObjects, 16, 0, 16, 16, 0);
   }

   // reads /levels/l<index>.txt: the rows after MAP, one character a tile; missing rows and columns are rock
   public final boolean loadLevel(int levelIndex, int difficulty) {
      String[] rows = new String[ROWS];
      if (!new ConfigReader().readList("/levels/l" + levelIndex + ".txt", "MAP", rows)) {
         return false;
      }

      // Without an 'S' the player spawns at x 16, y 0.
      int startX = 16, startY = 0;
      // Things and carried items of the previous level are dropped. thingStep is left as it was;
      // alignLadder sets it again before any slide.
      thingCount = 0;
      carried = 0;
      collectables = 0;
      for (int row = 0; row < ROWS; row++) {
         for (int col = 0; col < COLUMNS; col++) {
            // A null or short row reads as rock.
            char c = rows[row] != null && col < rows[row].length() ? rows[row].charAt(col) : '#';
            int tile = TILE_CHARS.indexOf(c);
            if (tile < 0) {
               // Rows load top down, so the tile above already belongs to this level. On row 0 it
               // lies outside and reads as rock, so the thing stands in air.
               int tileAbove = tileNumber(col, row - 1);
               tile = tileAbove == WATER || tileAbove == SURFACE ? WATER : 0;
               int type = THING_CHARS.indexOf(c);
               if (type >= 0) {
                  // A level may hold at most MAX_THINGS things; the arrays do not grow.
                  thingType[thingCount] = type;
                  // Pixel position of the tile's top left: column 3 gives x 48.
                  thingX[thingCount] = col << 4;
                  thingY[thingCount] = row << 4;
                  thingMove[thingCount++] = type == ENEMY ? 2 : 0;
               } else if (c == 'S') {
                  startX = col << 4;
                  // One tile above the S tile's top: row 10 gives y 144.
                  startY = (row << 4) - 16;
               }
            } else if (tile == GEM) {
               // collectables stays the level's total; take does not lower it.
               ++collectables;
            }
            tiles[row * COLUMNS + col] = (byte) tile;
         }
      }

      // Every tile is loaded before spawn runs.
      player.spawn(startX, startY);
      return true;
   }

   // moves the ladders and enemies and lets the hazards hit the player
   public final void update(int viewX, int viewY) {
      for (int i = 0; i < thingCount; i++) {
         int x = thingX[i];
         int y = thingY[i];
         if (thingType[i] == LADDER) {
            // a ladder slides until a wall stops it, then falls onto ground or onto another ladder
            int step = thingMove[i] > 0 ? Math.min(thingStep[i], thingMove[i]) : Math.max(-thingStep[i], thingMove[i]);
            // Only solid tiles stop a slide. A blocked slide drops whatever is left of it.
            if (step != 0 && sides(x + step, y, 16, 32, (byte) 1) == 0) {
               thingX[i] = x += step;
               thingMove[i] -= step;
            } else {
               thingMove[i] = 0;
            }

            // Tests the box 4 pixels lower, with ladder tops counted as ground. A ladder at y 96
            // over solid row 8 gets the shift 128 - 100 - 32 = -4, so it stays put.
            int f = below(x, 16, y + 4, 32, (byte) 2);
            if ((f & 8) == 8) {
               // The shift is zero or negative and pulls the ladder back out of the ground; >>
               // keeps its sign.
               thingY[i] += 4 + (f >> 4);
            } else if (findThing(LADDER, x, y + 4, 16, 32, i) == -1) {
               thingY[i] += 4;
            }
         } else if (thingType[i] == ENEMY) {
            // an enemy turns where the tile ahead differs from the one it is in
            int ahead = x + thingMove[i] + (thingMove[i] > 0 ? 15 : 0);
            // Tested at mid-height. A frame that turns does not move.
            if (tileFlag(ahead, y + 8, true) != tileFlag(x + 8, y + 8, true)) {
               thingMove[i] = -thingMove[i];
            } else {
               thingX[i] += thingMove[i];
            }
         } else if (thingType[i] == HAZARD) {
            // Hits every frame, centred on the hazard with radius 8.
            player.takeHit(x + 8, y + 8, 8, true);
         }
      }
   }

   // the level keeps no time of its own, so there is nothing to catch up after the pause menu
   public final void resume() {
   }

   public final int getCollectableCount() {
      return collectables;
   }

   // water behind everything
   public final void drawBackground(Graphics g, int viewX, int viewY) {
      drawTiles(g, waterFill, WATER, WATER, viewX, viewY);
      drawTiles(g, river, SURFACE, SURFACE, viewX, viewY);
   }

   // rock, ladders, vines, exit, hatches and locks
   public final void drawLevel(Graphics g, int viewX, int viewY) {
      // Tile numbers 1 to 8 take frames 0 to 7 of midTiles, so that strip must follow the tile
      // order starting at rock.
      drawTiles(g, midTiles, 1, USED_LOCK, viewX, viewY);
   }

   // ladder objects at the back; items, collectables and enemies in front of them
   public final void drawLayer(Graphics g, int viewX, int viewY, boolean back) {
      if (!back) {
         // Frame 0 is the carried item and frame 1 the collectable, the same cells as the icons;
         // enemies use the cell at x 32.
         drawTiles(g, smallObjects, ITEM, GEM, viewX, viewY);
      }
      for (int i = 0; i < thingCount; i++) {
         if (back && thingType[i] == LADDER) {
            // largeObjects is drawn whole at the ladder's top left.
            g.drawImage(largeObjects, thingX[i] - viewX, thingY[i] - viewY, Graphics.TOP | Graphics.LEFT);
         } else if (!back && thingType[i] == ENEMY) {
            g.drawRegion(smallObjects, 32, 0, 16, 16, 0, thingX[i] - viewX, thingY[i] - viewY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   // air bubbles and hazards
   public static void drawEffects(Graphics g, int viewX, int viewY, int width, int height) {
      for (int i = 0; i < thingCount; i++) {
         if (thingType[i] == BUBBLE || thingType[i] == HAZARD) {
            g.drawImage(thingType[i] == BUBBLE ? bubbles : hazards, thingX[i] - viewX, thingY[i] - viewY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   // front decoration and the exit's light over the player, in the player's view
   public final void drawOverlay(Graphics g) {
      int viewX = player.getX() - player.getCameraX();
      int viewY = player.getY() - player.getCameraY();
      drawTiles(g, frontTiles, FRONT, FRONT, viewX, viewY);
      drawTiles(g, light, EXIT, EXIT, viewX, viewY);
   }

   // draws the visible tiles numbered first to last, each with frame (number - first) of the image
   private void drawTiles(Graphics g, Image image, int first, int last, int viewX, int viewY) {
      // Inclusive ends reach a partly shown last tile: viewY 8 and height 160 give rows 0 to 10.
      // Outside the level tileNumber answers rock, so drawLevel fills that area with rock frame 0.
      for (int row = viewY >> 4; row <= (viewY + screenHeight) >> 4; row++) {
         for (int col = viewX >> 4; col <= (viewX + screenWidth) >> 4; col++) {
            int tile = tileNumber(col, row);
            if (tile >= first && tile <= last) {
               // Frames are 16 by 16, side by side along the top of the image.
               g.drawRegion(image, (tile - first) << 4, 0, 16, 16, 0, (col << 4) - viewX, (row << 4) - viewY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }

   public static int tileSize() {
      return 16;
   }

   // tile number at a column and row; outside the level is rock
   private static int tileNumber(int col, int row) {
      // Rock outside makes the probes treat the level's edges as walls, floor and ceiling.
      return col < 0 || row < 0 || col >= COLUMNS || row >= ROWS ? 1 : tiles[row * COLUMNS + col];
   }

   private static byte flagAt(int col, int row) {
      return FLAGS[tileNumber(col, row)];
   }

   // code of the tile at a point in pixels (world) or at a column and row
   public static byte tileAt(int x, int y, boolean world) {
      // Pixels become tiles by >> 4: x 37 is column 2.
      return world ? CODES[tileNumber(x >> 4, y >> 4)] : CODES[tileNumber(x, y)];
   }

   public static byte tileFlag(int x, int y, boolean world) {
      return world ? flagAt(x >> 4, y >> 4) : flagAt(x, y);
   }

   // the exit is the tile with code 20
   public static byte tileCode(int x, int y, boolean world) {
      return tileAt(x, y, world);
   }

   // whether a tile stops a box: solid tiles, and for kind 2 also the top of a ladder, which can be stood on
   private static boolean blocks(int col, int row, byte kind) {
      byte flag = flagAt(col, row);
      // A ladder top is a ladder-flagged tile (a ladder or an open hatch) with no ladder-flagged
      // tile above it. Vines never block.
      return flag == 1 || (kind == 2 && flag == 2 && flagAt(col, row - 1) != 2);
   }

   // The probes answer flags in the low four bits (1 blocked on the left, 2 on the right, 4 above, 8 below)
   // and above them the signed pixels that move the box clear.

   // ground in the columns x to x + w - 1 from the box's middle down to the row just under it
   private static int below(int x, int w, int y, int h, byte kind) {
      // Starts at the box's middle row and ends at the row holding y + h. When the bottom lies on
      // a tile edge, that is the row just under the box.
      for (int row = (y + (h >> 1)) >> 4; row <= (y + h) >> 4; row++) {
         for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
            if (blocks(col, row, kind)) {
               // Zero or negative: a box at y 100 with h 32 on row 8 gives 128 - 132 = -4, a move
               // up of 4. Callers take the shift with >> 4.
               return 8 | ((row << 4) - y - h) << 4;
            }
         }
      }
      return 0;
   }

   // a tile in the box's top row
   private static int above(int x, int w, int y, byte kind) {
      for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
         if (blocks(col, y >> 4, kind)) {
            // + binds before <<: a box top at y 100 in row 6 gives 112 - 100 = 12, a move down of
            // 12.
            return 4 | (((y >> 4) + 1 << 4) - y) << 4;
         }
      }
      return 0;
   }

   // a tile in the box's right or left column
   private static int sides(int x, int y, int w, int h, byte kind) {
      int right = (x + w - 1) >> 4;
      for (int row = y >> 4; row <= (y + h - 1) >> 4; row++) {
         // The right column is tested first in each row, so a box that fits in one column reports
         // 2.
         if (blocks(right, row, kind)) {
            // Negative: x 40 with w 16 has right column 3 and gives 48 - 56 = -8.
            return 2 | ((right << 4) - x - w) << 4;
         }
         if (blocks(x >> 4, row, kind)) {
            // Positive: x 40 gives 48 - 40 = 8.
            return 1 | (((x >> 4) + 1 << 4) - x) << 4;
         }
      }
      return 0;
   }

   // kind 1 solid, 2 also ladder tops; sides: left and right, else below
   public static int probe(int x, int y, int w, int h, byte kind, boolean sides) {
      return sides ? sides(x, y, w, h, kind) : below(x, w, y, h, kind);
   }

   // mask 8 ground or mask 4 ceiling under the box's right or left edge only
   public static int probeFlags(int x, int y, int w, int h, int mask, boolean right, byte kind) {
      int edge = right ? x + w - 1 : x;
      // Width 1 tests a single pixel column; above ignores h.
      return mask == 8 ? below(edge, 1, y, h, kind) : above(edge, 1, y, kind);
   }

   // 1 or 2 when a tile of exactly the flag kind is in the box's left or right column
   public static int probeRegion(int x, int y, int w, int h, byte kind) {
      int flags = 0;
      for (int row = y >> 4; row <= (y + h - 1) >> 4; row++) {
         // Flags are compared as they are, without blocks, so water (-1) or vines (3) can be asked
         // for.
         if (flagAt(x >> 4, row) == kind) {
            flags |= 1;
         }
         if (flagAt((x + w - 1) >> 4, row) == kind) {
            flags |= 2;
         }
      }
      return flags;
   }

   // x of the nearest tile of the kind up to reach columns from x towards the right or left over the box's rows; -1 if none
   public static int probeDir(int x, int y, int h, int reach, boolean right, boolean world, byte kind) {
      // Covers reach + 1 columns, the starting one included, and answers the column's left edge in
      // pixels.
      for (int i = 0; i <= reach; i++) {
         int col = (x >> 4) + (right ? i : -i);
         for (int row = y >> 4; row <= (y + h - 1) >> 4; row++) {
            if (blocks(col, row, kind)) {
               return col << 4;
            }
         }
      }
      return -1;
   }

   // x of the column (column true) or y of the top row of the first tile of the flag kind (0: any above 0) in the box; -1 if none
   public static int probeSide(int x, int y, int w, int h, boolean column, byte kind) {
      for (int row = y >> 4; row <= (y + h - 1) >> 4; row++) {
         for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
            byte flag = flagAt(col, row);
            // Kind 0 matches solid, ladder and vine; water, surface and decoration flags are below
            // 0.
            if (kind == 0 ? flag > 0 : flag == kind) {
               return column ? col << 4 : row << 4;
            }
         }
      }
      return -1;
   }

   // whether the player is in water: its feet point is in deep water (the surface row is air to breathe)
   public static boolean isInWater(int x, int y, int h, int feetY) {
      return tileFlag(x, feetY, true) == -1;
   }

   // moves a swimming box by velocity (right, up) against solid tiles, its middle staying in water when going up;
   // velocity[2] and [3] slow it down each frame; answers whether the box is still in water
   public static boolean moveBox(int[] pos, int w, int h, int feetY, int ignore, int[] velocity, boolean right, boolean up) {
      int x = pos[0] + (right ? velocity[0] : -velocity[0]);
      // Horizontal first, pushed out of walls, so the vertical probe uses the corrected x.
      pos[0] = x + (sides(x, pos[1], w, h, (byte) 1) >> 4);
      int y = pos[1] + (up ? -velocity[1] : velocity[1]);
      // Flags below 0 cover water, surface and front decoration. A rise is taken only while the
      // middle stays in one of these.
      if (!up || tileFlag(pos[0] + (w >> 1), y + (h >> 1), true) < 0) {
         pos[1] = y + ((up ? above(pos[0], w, y, (byte) 1) : below(pos[0], w, y, h, (byte) 1)) >> 4);
      }
      // Drag never makes a speed negative: 5 with drag 2 goes 3, 1, 0.
      velocity[0] = Math.max(0, velocity[0] - velocity[2]);
      velocity[1] = Math.max(0, velocity[1] - velocity[3]);
      return tileFlag(pos[0] + (w >> 1), pos[1] + (h >> 1), true) < 0;
   }

   // first thing of a type whose box meets the given one (touching above or below counts)
   private static int findThing(int type, int x, int y, int w, int h, int skip) {
      for (int i = 0; i < thingCount; i++) {
         int height = type == LADDER ? 32 : 16;
         // Widths are always 16; heights are 32 for ladders and 16 otherwise. Sides must overlap,
         // while tops and bottoms may just touch.
         if (i != skip && thingType[i] == type && x < thingX[i] + 16 && x + w > thingX[i] && y <= thingY[i] + height && y + h >= thingY[i]) {
            return i;
         }
      }
      return -1;
   }

   public static int findLadder(int x, int y, int w, int h) {
      return findThing(LADDER, x, y, w, h, -1);
   }

   // the ladder next to ladder index on the side dir (1 left, 2 right, 4 above, 8 below)
   public static int findLadderFrom(int index, int dir) {
      // The same bits as the probe flags.
      int dx = dir == 1 ? -16 : dir == 2 ? 16 : 0;
      int dy = dir == 4 ? -32 : dir == 8 ? 32 : 0;
      return findThing(LADDER, thingX[index] + dx, thingY[index] + dy, 16, 32, index);
   }

   // a ladder that is sliding or has another one on it cannot be climbed onto
   public static boolean isBlocked(int index) {
      return thingMove[index] != 0 || findLadderFrom(index, 4) != -1;
   }

   public static int ladderX(int index) {
      return thingX[index];
   }

   public static int ladderY(int index) {
      return thingY[index];
   }

   // probe of the box against one ladder: the side of the smallest overlap, facing side on a tie
   public static int probeLadder(int x, int y, int w, int h, boolean right, int index) {
      // How far the box reaches into the ladder from each side: a box at y 90 with h 16 on a
      // ladder at y 100 gives down 6 and up 42.
      int down = y + h - thingY[index];
      int up = thingY[index] + 32 - y;
      int fromLeft = thingX[index] + 16 - x;
      int fromRight = x + w - thingX[index];
      // A touching bottom or top (0) counts; touching sides do not.
      if (down < 0 || up < 0 || fromLeft <= 0 || fromRight <= 0) {
         return 0;
      }
      if (down <= up && down <= fromLeft && down <= fromRight) {
         // Unary minus binds first: down 6 gives 8 | -96, a shift of -6.
         return 8 | -down << 4;
      }
      if (up <= fromLeft && up <= fromRight) {
         return 4 | up << 4;
      }
      if (fromRight < fromLeft || (fromRight == fromLeft && right)) {
         return 2 | -fromRight << 4;
      }
      return 1 | fromLeft << 4;
   }

   // slides ladder index by distance pixels to the right or left over the given number of frames
   public static void alignLadder(int distance, int frames, boolean right, int index) {
      thingMove[index] = right ? distance : -distance;
      // At least a pixel a frame: 10 pixels over 4 frames move 2 a frame, and 3 over 4 move 1.
      // frames must be above 0.
      thingStep[index] = Math.max(1, distance / frames);
   }

   // uses a carried item at a lock: the lock keeps it and the level's hatches open
   public static boolean useItemAt(int x, int y) {
      if (carried == 0 || tileNumber(x >> 4, y >> 4) != LOCK) {
         return false;
      }
      // The lock takes the item once. Every closed hatch in the level opens, not only those
      // nearby.
      tiles[(y >> 4) * COLUMNS + (x >> 4)] = USED_LOCK;
      --carried;
      for (int i = 0; i < tiles.length; i++) {
         if (tiles[i] == HATCH) {
            tiles[i] = OPEN_HATCH;
         }
      }
      return true;
   }

   // picks up a carried item under the box
   public static boolean takeItem(int x, int y, int w, int h) {
      // take clears every item tile under the box, while carried rises by one.
      if (take(x, y, w, h, ITEM) == 0) {
         return false;
      }
      ++carried;
      return true;
   }

   // whether the box touches an air bubble
   public static boolean touchesBubble(int x, int y, int w, int h) {
      return findThing(BUBBLE, x, y, w, h, -1) != -1;
   }

   public static boolean touchesEnemy(int x, int y, int r) {
      // A square box of side 2r around the point.
      return findThing(ENEMY, x - r, y - r, r << 1, r << 1, -1) != -1;
   }

   // a hatch can be climbed through once it is open
   public final boolean canClimbAt(int x, int y, boolean inWater) {
      return tileNumber(x >> 4, y >> 4) == OPEN_HATCH;
   }

   // takes the collectables under the box, reaching further ahead at jumping speed; answers how many
   public final int collectGems(int x, int y, int w, int h, int speed, boolean right) {
      // Speed 1 reaches nothing extra and speed 3 reaches 16 pixels; below 1 the box shrinks.
      int reach = (speed - 1) << 3;
      // Facing left, the box widens to the left.
      return take(right ? x : x - reach, y, w + reach, h, GEM);
   }

   // whether the player's hands are full
   public final boolean isCarrying(int x, int y, int w, int h) {
      return carried > 0;
   }

   // turns the tiles of a number under the box into air and counts them
   private static int take(int x, int y, int w, int h, int tile) {
      int count = 0;
      for (int row = y >> 4; row <= (y + h - 1) >> 4; row++) {
         for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
            if (tileNumber(col, row) == tile) {
               // Taken tiles become air.
               tiles[row * COLUMNS + col] = 0;
               ++count;
            }
         }
      }
      return count;
   }
}
