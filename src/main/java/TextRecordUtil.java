import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TextRecordUtil {
   public static int initialFlag = 1;
   // Pairs of (visible length, raw offset) for each single hyphen in the current word
   private static final int[] hyphenPositions = new int[32];
   private static final short[] facingSteps = App.facingSteps;
   public static int storeError = 0;

   // Space, newline, '|' line marker, carriage return or tab
   private static boolean isSpace(int ch) {
      return ch == 32 || ch == 10 || ch == 124 || ch == 13 || ch == 9;
   }

   public final static int clamp(int v, int lo, int hi) {
      if (v > hi) {
         return hi;
      }
      return (v < lo) ? lo : v;
   }

   private static int copyWordChars(StringBuffer out, StringBuffer src, int start, int count, boolean[] reached) {
      int copied = 0;
      int skipped = 0;
      for (int pos = start, end = start + count; pos < end; pos++) {
         if (src.charAt(pos) == '-') {
            skipped++;
            if (pos == src.length() - 1 || src.charAt(pos + 1) != '-') {
               continue;
            }
            out.append('-');
            pos++;
         } else {
            out.append(src.charAt(pos));
         }
         if (++copied >= count) {
            if (null != reached) {
               reached[0] = true;
            }
            break;
         }
      }
      return copied + skipped;
   }

   public static final void removeHyphens(StringBuffer buffer) {
      int write = 0;
      for (int read = 0; read < buffer.length(); read++) {
         if (buffer.charAt(read) == '-') {
            if (read < buffer.length() - 1 && buffer.charAt(read + 1) == '-') {
               buffer.setCharAt(write, buffer.charAt(++read));
            } else {
               continue;
            }
         } else if (write != read) {
            buffer.setCharAt(write, buffer.charAt(read));
         }
         write++;
      }
      buffer.setLength(write);
   }

   public static final int wrapText(StringBuffer src, int width, StringBuffer out) {
      return wrapTextInto(src, 0, width, width, out, 0, '|', null);
   }

   public static final int wrapTextWidths(StringBuffer src, int start, int width, StringBuffer out) {
      return wrapTextInto(src, start, width, width, out, 0, '|', null);
   }

   public static final int wrapTextLimits(StringBuffer src, int start, int firstWidth, int width, StringBuffer out) {
      return wrapTextInto(src, start, firstWidth, width, out, 0, '|', null);
   }

   public static final int wrapTextSeparated(StringBuffer src, int width, StringBuffer out, int maxLines, char separator, boolean[] reached) {
      return wrapTextInto(src, 0, width, width, out, maxLines, separator, reached);
   }

   public static final int wrapTextInto(
      StringBuffer src, int start, int firstWidth, int width, StringBuffer out, int maxLines, char separator, boolean[] reached
   ) {
      if (src == out) {
         App.fail(53);
         return 0;
      }
      int column = 0;
      int lines = 0;
      int lineWidth = firstWidth;
      if (null != reached) {
         reached[0] = false;
      }
      for (int pos = start; pos < src.length(); pos++) {
         if (src.charAt(pos) == ' ') {
            out.append(' ');
            column++;
         } else {
            if (src.charAt(pos) == '\n' || src.charAt(pos) == '|') {
               out.append(separator);
               lines++;
               lineWidth = width;
               if (maxLines != 0 && lines >= maxLines) {
                  if (reached != null) {
                     reached[0] = true;
                  }
                  return pos + 1;
               }
               column = 0;
               continue;
            }
            int visible = 0;
            int hyphens = 0;
            int raw = 0;
            int end;
            for (end = pos; end < src.length() && !isSpace(src.charAt(end)); end++) {
               if (src.charAt(end) == '-') {
                  if (end < src.length() - 1 && src.charAt(end + 1) == '-') {
                     visible++;
                     raw += 2;
                     end++;
                     continue;
                  }
                  // Only the first 16 hyphens fit the table; later ones are not used as breaks.
                  if (hyphens < 16) {
                     hyphenPositions[hyphens * 2] = visible;
                     hyphenPositions[hyphens * 2 + 1] = raw;
                     hyphens++;
                  }
               } else {
                  visible++;
               }
               raw++;
            }
            if (column + visible > lineWidth) {
               int breakAt = -1;
               for (int h = 0; h < hyphens && column + hyphenPositions[h * 2] + 1 <= lineWidth; h++) {
                  breakAt = h;
               }
               lineWidth = width;
               if (breakAt != -1) {
                  pos += copyWordChars(out, src, pos, hyphenPositions[breakAt * 2 + 1], reached);
                  out.append('-');
                  out.append(separator);
                  lines++;
                  visible -= hyphenPositions[breakAt * 2];
               } else {
                  while (out.length() > 0 && isSpace(out.charAt(out.length() - 1))) {
                     out.deleteCharAt(out.length() - 1);
                  }
                  out.append(separator);
                  lines++;
               }
               column = 0;
            }
            if (maxLines != 0 && lines >= maxLines) {
               if (reached != null) {
                  reached[0] = true;
               }
               return pos;
            }
            pos += copyWordChars(out, src, pos, end - pos, reached) - 1;
            column += visible;
         }
      }
      return src.length();
   }

   public static final int countSegments(StringBuffer buffer) {
      int count = 1;
      for (int i = 0; i < buffer.length(); i++) {
         if (buffer.charAt(i) == '\n' || buffer.charAt(i) == '|') {
            count++;
         }
      }
      return count + 1;
   }

   public static final int countLines(StringBuffer buffer) {
      int count = 0;
      int lastBreak = -2;
      for (int i = 0; i < buffer.length(); i++) {
         if (buffer.charAt(i) == '\n' || buffer.charAt(i) == '|') {
            count++;
            lastBreak = i;
         }
      }
      if (lastBreak != buffer.length() - 1) {
         count++;
      }
      return count;
   }

   public static final int longestLine(StringBuffer buffer) {
      int longest = 0;
      int current = 0;
      for (int i = 0; i < buffer.length(); i++) {
         if (buffer.charAt(i) == '\n' || buffer.charAt(i) == '|') {
            if (longest < current) {
               longest = current;
            }
            current = 0;
         } else {
            current++;
         }
      }
      if (longest < current) {
         longest = current;
      }
      return longest;
   }

   public static final int cStringLength(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         if (chars[i] == '\u0000') {
            return i;
         }
      }
      return chars.length;
   }

   // Returns sqrt(n * 256), found by Newton iteration
   public static final long sqrtLong(long n) {
      if (n == 0L) {
         return 0L;
      }

      long scaled = n << 8;
      long guess = 256L;
      guess = guess + scaled / guess >> 1;
      guess = guess + scaled / guess >> 1;
      guess = guess + scaled / guess >> 1;
      guess = guess + scaled / guess >> 1;
      int iterations = 0;

      while (iterations < 12) {
         long next = guess + scaled / guess >> 1;
         if (next == guess) {
            break;
         }

         guess = next;
         iterations++;
      }

      return guess;
   }

   public static final int facingStep(int i) {
      return facingSteps[i];
   }

   public static final int categoryOf(int c) {
      switch (c) {
         case 0:
            return 1;
         case 32:
            return 4;
         case 64:
            return 2;
         case 96:
            return 5;
         case 128:
            return 0;
         case 160:
            return 7;
         case 192:
            return 3;
         case 224:
            return 6;
         default:
            return 0;
      }
   }

   public static final DataInputStream readFirstRecord(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);

      ByteArrayInputStream stream;
      try {
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         stream = new ByteArrayInputStream(store.getRecord(records.nextRecordId()));
      } catch (Exception e) {
         throw e;
      } finally {
         store.closeRecordStore();
         App.releaseStore();
      }

      return new DataInputStream(stream);
   }

   public static final RecordStore openStore(String name) {
      storeError = 0;

      RecordStore rs;
      for (rs = null; rs == null && storeError == 0; rs = tryOpenStore(name, true));

      if (storeError != 0) {
         if (storeError == 1) {
            App.fail(new RecordStoreFullException("File System Full."), 83);
         } else if (storeError == 2) {
            App.fail(new InvalidRecordIDException("Invalid Record ID."), 83);
         } else {
            App.fail(new RecordStoreException("File System Error."), 83);
         }
      }

      return rs;
   }

   public static final RecordStore tryOpenStore(String name, boolean create) {
      try {
         return RecordStore.openRecordStore(name, create);
      } catch (RecordStoreFullException e) {
         storeError = 1;
      } catch (InvalidRecordIDException e) {
         storeError = 2;
      } catch (Exception e) {
         storeError = 3;
      }

      return null;
   }

   public static final void closeStore(RecordStore store) {
      try {
         store.closeRecordStore();
      } catch (Exception e) {
         App.fail(e, 82);
      } catch (Error e) {
         App.fail(82);
      }
   }

   public static final void writeRecord(String name, byte[] data) {
      deleteStore(name);
      RecordStore store = openStore(name);
      if (store != null) {
         try {
            store.addRecord(data, 0, data.length);
         } catch (Throwable e) {
            App.fail(e, 83);
         } finally {
            closeStore(store);
            App.releaseStore();
         }
      } else {
         Display.showError("Record Store Error");
         App.fail(new RecordStoreFullException("Cannot add RecordStore."), 83);
      }

      System.gc();
   }

   public static final boolean storeExists(String name) {
      String[] names = RecordStore.listRecordStores();
      if (names != null) {
         int i = 0;
         while (i < names.length) {
            if (names[i].equals(name)) {
               return true;
            }
            i++;
         }
      }
      return false;
   }

   public static final void deleteStore(String name) {
      while (storeExists(name)) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (RecordStoreNotFoundException e) {
         } catch (RecordStoreException e) {
            App.fail(e, 81);
         }
      }
   }

   public static final void touchStore(String name) throws RecordStoreException {
      RecordStore store = tryOpenStore(name, true);
      if (store != null) {
         closeStore(store);
         App.releaseStore();
      }
   }
}
