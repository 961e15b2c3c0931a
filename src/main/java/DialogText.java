/**
 * Holds a dialog entry's label, value, flags, offset and status id, and formats the text that
 * Display produces for the status id. setLayout fills every field through setAll. formatText wraps
 * that text to Display.lineLength unless flag bit 2 is set, then trims it to three lines.
 */
public final class DialogText {
   public static int defaultMode = 1;
   public int label;
   public int value;
   public int status;
   public int flags;
   public int offset;

   public final void setLayout(int label, int value, int flags) {
      this.setAll(label, value, flags, 0, MenuScreen.EMPTY_MARKER);
   }

   /**
    * The parameter order (flags, offset, status) differs from the field order, so callers must
    * pass offset before status.
    */
   public final void setAll(int label, int value, int flags, int offset, int status) {
      this.label = label;
      this.value = value;
      this.status = status;
      this.flags = flags;
      this.offset = offset;
   }

   /**
    * Builds at most three wrapped lines. When text is cut, the last kept character is replaced by
    * char 127. Uses the shared Buffers.scratch, so it is not reentrant.
    */
   public final void formatText(StringBuffer out) {
      boolean[] reached = new boolean[1];
      reached[0] = false;
      StringBuffer text;
      (text = Buffers.scratch).setLength(0);
      Display.appendText(this.status, text);
      // Flag bit 2 means the text is used as it stands, with its own newlines, and is not wrapped.
      if ((this.flags & 2) == 0) {
         Display.wrapBuffer.setLength(0);
         TextRecordUtil.wrapTextSeparated(text, Display.lineLength, Display.wrapBuffer, 0, '\n', reached);
         text.setLength(0);
         text.append((Object) Display.wrapBuffer);
      }

      int end = 0;
      int lineCount = 1;
      String str;
      int length = (str = text.toString()).length();

      int newline;
      // Each newline starts one more line. At the third newline, length is cut to that newline's
      // index, so only the first three lines remain.
      for (int from = 0; (newline = str.indexOf('\n', from)) != -1; from = newline + 1) {
         if (++lineCount > 3) {
            length = newline;
            break;
         }
      }

      if (length == 0) {
         out.setLength(0);
      } else {
         end = length - 1;
         // A cut that ends on a hyphen walks back to the last space or newline, so no half word is
         // kept.
         if (lineCount > 3 && str.charAt(end) == '-') {
            while (str.charAt(end) != ' ' && str.charAt(end) != '\n') {
               end--;
            }
         }

         // Trailing spaces, periods, commas and newlines are dropped. Each dropped newline lowers
         // lineCount, so a cut that only removed blank lines gets no marker.
         while (end >= 0 && (str.charAt(end) == ' '
            || str.charAt(end) == '.'
            || str.charAt(end) == ','
            || str.charAt(end) == '\n')) {
            if (str.charAt(end) == '\n') {
               lineCount--;
            }

            end--;
         }

         // Example: "a\nb\nc\nd" stops at index 5 with lineCount 4, so end is 4. Index 5 becomes
         // char 127, and the output is "a\nb\nc" followed by that marker.
         if (lineCount > 3) {
            text.setCharAt(++end, (char)127);
            str = text.toString();
         }

         out.setLength(0);
         out.append(str.substring(0, end + 1));
      }
   }
}
