/*
 * Reads name=value settings out of resource files found through the class loader, and also offers
 * static geometry and random-number helpers. Each read method opens the resource anew, scans it
 * with readToken and closes it in a finally block. When the file, the property or the parse is
 * missing or fails, the method returns its default of false, 0 or 0L. loadKeys fills static key
 * codes through readInt, and the static getters expose them, so it must run before those getters
 * return anything but 0. readList instead collects whole lines between a header line and END_TEXT.
 */
import java.util.Random;

public final class ConfigReader
{
   /**
    * Shared generator for randomInRange.
    */
   private static final Random random = new Random();
   /**
    * Key codes are static, so every instance and the static getters see the same values.
    */
   private static int key0;
   private static int key1;
   private static int key2;
   private static int key3;
   private static int key4;
   private static int key5;
   private static int key6;
   private static int key7;
   private static int key8;
   private static int key9;
   private static int keyP;
   private static int keyU;
   private static int keyD;
   private static int keyL;
   private static int keyR;
   private static int keyCentre;
   private static int softLeft;
   private static int softRight;
   private static int custom1;

   public final boolean loadKeys(String fileName)
   {
      // Each readInt call reopens and rescans the file from the start, so the file is read once
      // per key.
      key0 = readInt(fileName, "KEY_0");
      key1 = readInt(fileName, "KEY_1");
      key2 = readInt(fileName, "KEY_2");
      key3 = readInt(fileName, "KEY_3");
      key4 = readInt(fileName, "KEY_4");
      key5 = readInt(fileName, "KEY_5");
      key6 = readInt(fileName, "KEY_6");
      key7 = readInt(fileName, "KEY_7");
      key8 = readInt(fileName, "KEY_8");
      key9 = readInt(fileName, "KEY_9");
      // These values are read but not stored.
      readInt(fileName, "KEY_S");
      keyP = readInt(fileName, "KEY_P");
      keyU = readInt(fileName, "KEY_U");
      keyD = readInt(fileName, "KEY_D");
      keyL = readInt(fileName, "KEY_L");
      keyR = readInt(fileName, "KEY_R");
      keyCentre = readInt(fileName, "KEY_CENTRE");
      softLeft = readInt(fileName, "SOFT_L");
      softRight = readInt(fileName, "SOFT_R");
      readInt(fileName, "SOFT_C");
      custom1 = readInt(fileName, "CUSTOM_1");
      readInt(fileName, "CUSTOM_2");
      readInt(fileName, "CUSTOM_3");
      readInt(fileName, "CUSTOM_4");
      // Returns true even when keys are missing; missing keys just become 0.
      return true;
   }

   public final boolean readBoolean(String fileName, String property)
   {
      java.io.InputStream fr = null;
      String line = null;
      boolean retVal = false;
      boolean complete = false;

	 try {
      if (fileName == null || property == null) {
         return false;
      }

      fr = this.getClass().getResourceAsStream(fileName);
      if (fr == null) {
         return false;
      }

      while (!complete) {
         // 61 is '=', so this reads a property name. null means the stream ended with nothing
         // read.
         if ((line = readToken(fr, 61)) == null) {
            complete = true;
         }
         else if (line.equals(property)) {
            // Only a value that parses to exactly 1 gives true. Any other number gives false, and
            // a non-number throws, which is caught below and leaves false.
            if (Integer.parseInt(readToken(fr, 13).trim()) == 1) {
               retVal = true;
            }
            else {
               retVal = false;
            }

            complete = true;
         }
         else {
            // Skip the value up to the carriage return, then the byte after it, which for CRLF
            // line endings is the line feed.
            readToken(fr, 13);
            fr.read();
         }
      }
	 }
	 catch (Exception e)
	 {}
	 finally
	 {
      if (fr != null) {
         try {
            fr.close();
         } catch (java.io.IOException ignored) {
            ;
         }

      }
      }

      return retVal;
   }

   public final int readInt(String fileName, String property)
   {
      java.io.InputStream fr = null;
      String line = null;
      int retVal = 0;
      boolean complete = false;

      try {
         if (fileName == null || property == null) {
            return 0;
         }

         fr = this.getClass().getResourceAsStream(fileName);
         if (fr == null) {
            return 0;
         }

         while (!complete) {
            if ((line = readToken(fr, 61)) == null) {
               complete = true;
            }
            else if (line.equals(property)) {
            	 // Example: the line "KEY_5=53" followed by CRLF yields 53. The first matching
            	 // name wins.
            	 retVal = Integer.parseInt(readToken(fr, 13).trim());
                complete = true;
            }
            else {
               readToken(fr, 13);
               fr.read();
            }
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
            if (fr != null) {
               try {
                  fr.close();
               } catch (java.io.IOException ignored) {
                  ;
               }

            }
      }

      return retVal;
   }

   public final long readLong(String fileName, String property)
   {
      java.io.InputStream fr = null;
      String line = null;
      long retVal = 0L;
      boolean complete = false;

      try {
         if (fileName == null || property == null) {
            return 0L;
         }

         fr = this.getClass().getResourceAsStream(fileName);
         if (fr == null) {
            return 0L;
         }

         while (!complete) {
            if ((line = readToken(fr, 61)) == null) {
               complete = true;
            }
            else if (line.equals(property)) {
            	 // Same scan as readInt, parsed as a long.
            	 retVal = Long.parseLong(readToken(fr, 13).trim());
                complete = true;
            }
            else {
               readToken(fr, 13);
               fr.read();
            }
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
            if (fr != null) {
               try {
                  fr.close();
               } catch (java.io.IOException ignored) {
                  ;
               }

            }
      }

      return retVal;
   }

   public final boolean readList(String fileName, String property, String[] outList)
   {
      java.io.InputStream fr = null;
      String line = null;
      String endMarker = "END_TEXT";
      int count = 0;
      boolean headerFound = false;
      boolean done = false;
      boolean retVal = true;

      try {
         if (fileName == null || property == null) {
            return false;
         }

         fr = this.getClass().getResourceAsStream(fileName);
         if (fr == null) {
            return false;
         }

         // The header search reads whole lines up to the carriage return and compares them
         // trimmed. Each continue consumes the following byte and moves on to the next line.
         while (true) {
            if (!headerFound) {
               if ((line = readToken(fr, 13)) == null) {
                  retVal = false;
               } else if (line.trim().equals(property.trim())) {
                  if (fr.read() != -1) {
                     headerFound = true;
                     continue;
                  }

                  retVal = false;
               } else {
                  if (fr.read() != -1) {
                     continue;
                  }

                  retVal = false;
               }
            }

            // Reached once the header is found, or once the search hits end of stream with retVal
            // already false.
            done = false;

            while (!done) {
               if ((line = readToken(fr, 13)) == null) {
                  retVal = false;
                  done = true;
               }
               else if (line.trim().equals(endMarker)) {
                  // true only when an END_TEXT line is reached; hitting end of stream first gives
                  // false.
                  retVal = true;
                  done = true;
               }
               else {
                  // Lines are stored untrimmed from index 0, so outList must have room for every
                  // line before END_TEXT.
                  outList[count++] = line;
                  if (fr.read() == -1) {
                     retVal = false;
                     done = true;
                  }
               }
            }
            break;
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
            if (fr != null) {
               try {
                  fr.close();
               } catch (java.io.IOException ignored) {
                  ;
               }

            }
      }

      return retVal;
   }

   /**
    * Reads bytes until the separator, a carriage return or end of stream. The separator is
    * consumed and not included, so an immediate separator gives "". Hitting a carriage return or
    * end of stream with nothing read gives null. With separator 13, an empty line therefore
    * returns "" and only end of stream returns null.
    */
   private static String readToken(java.io.InputStream stream, int separator)
   {
      try {
         StringBuffer buffer = new StringBuffer();
         int token = stream.read();

         while (token != separator) {
            // End of stream or end of line: return what was read so far, if anything
            if (token == -1 || token == 13) {
               if (buffer.length() > 0) {
                  return buffer.toString();
               }

               return null;
            }

            // Bytes above 194 start a two-byte sequence; the next byte plus 64 gives the character
            if (token > 194)
			{
               token = stream.read() + '@';
            }

            buffer.append((char)token);
            token = stream.read();
         }

         return buffer.toString();
      }
      catch (java.io.IOException ex)
	  {
		    ex.printStackTrace();
      }

      return null;
   }

   /**
    * Inclusive on all edges. Example: for rectX 10 and rectWidth 5, x 15 is inside and x 16 is
    * outside.
    */
   public static final boolean isInRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
      return !(x < rectX || x > rectX + rectWidth || y < rectY || y > rectY + rectHeight);
   }

   /**
    * true only when at least one corner of the first box lies in the second, edges included.
    */
   public static final boolean overlapsRect(int x, int y, int width, int height, int rectX, int rectY, int rectWidth, int rectHeight) {
      return isInRect(x, y, rectX, rectY, rectWidth, rectHeight) || isInRect(x + width, y, rectX, rectY, rectWidth, rectHeight) || isInRect(x, y + height, rectX, rectY, rectWidth, rectHeight) || isInRect(x + width, y + height, rectX, rectY, rectWidth, rectHeight);
   }

   /**
    * Returns x1 minus x2 when it lies strictly between 0 and value, otherwise -1 unless the check
    * is skipped. Example: 30, 10, 50 gives 20; 10, 10, 50 gives -1.
    */
   public static final int diffIfBounded(int x1, int x2, int value, boolean skipXBoundsCheck) {
      x1 -= x2;
      if(!skipXBoundsCheck && (x1 <= 0 || x1 >= value)) {
         x1 = -1;
      }

      return x1;
   }

   /**
    * The offset is kept when -minValue <= offset < minValue2, otherwise it becomes 4096. Example:
    * x1 100, maxValue 90, minValue 5, minValue2 20 gives 10; x1 80 gives -10, below -5, so 4096.
    */
   public static final int offsetIfBounded(int x1, int minValue, int maxValue, int minValue2, boolean skipXBoundsCheck) {
      int offset = x1 - maxValue;
      if(!skipXBoundsCheck && (offset < -minValue || offset >= minValue2)) {
         offset = 4096;
      }

      return offset;
   }

   /**
    * A set sign bit means the value is negative, so it is negated before the absolute values are
    * compared. Integer.MIN_VALUE stays negative after negation and so compares below every
    * non-negative value.
    */
   public static final boolean isLessMagnitude(int x1, int x2) {
      if((x1 & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
         x1 = -x1;
      }

      if((x2 & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
         x2 = -x2;
      }

      return x1 < x2;
   }

   /**
    * Inclusive of both ends; x2 must be at least x1. Example: 3 to 5 takes a value mod 3 and adds
    * 3, giving 3, 4 or 5.
    */
   public static final int randomInRange(int x1, int x2) {
	   return Math.abs(random.nextInt()) % (x2 - x1 + 1) + x1;
   }

   /**
    * Each getter returns 0 until loadKeys has stored a value.
    */
   public static final int getKey0() {
      return key0;
   }

   public static final int getKey1() {
      return key1;
   }

   public static final int getKey2() {
      return key2;
   }

   public static final int getKey3() {
      return key3;
   }

   public static final int getKey4() {
      return key4;
   }

   public static final int getKey5() {
      return key5;
   }

   public static final int getKey6() {
      return key6;
   }

   public static final int getKey7() {
      return key7;
   }

   public static final int getKey8() {
      return key8;
   }

   public static final int getKey9() {
      return key9;
   }

   public static final int getKeyP() {
      return keyP;
   }

   public static final int getKeyU() {
      return keyU;
   }

   public static final int getKeyD() {
      return keyD;
   }

   public static final int getKeyL() {
      return keyL;
   }

   public static final int getKeyR() {
      return keyR;
   }

   public static final int getKeyCentre() {
      return keyCentre;
   }

   public static final int getSoftLeft() {
      return softLeft;
   }

   public static final int getSoftRight() {
      return softRight;
   }

   public static final int getCustom1() {
      return custom1;
   }
}
