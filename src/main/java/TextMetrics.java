/*
 * Loads a bitmap font from two resource blobs, a binary metrics table and an image, and uses it to
 * measure and draw strings glyph by glyph. loadFonts must run first: it parses the metrics through
 * buildFont and parseFontHeader into an Object array, and setFont copies that array's parts into
 * the static fields that measureWidth, drawText, getFontHeight and lookupGlyph all read. Each
 * character goes through remapChar first, with code 31 acting as an escape that sends the next
 * character through offsetChar. The result is found by binary search in the sorted code-point
 * table, and its position indexes charMap to give a byte offset into glyphData, where a sub-glyph
 * count and six bytes per sub-glyph describe the image regions to draw.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextMetrics
{
    /**
     * Source image for every sub-glyph drawRegion call in drawText; built from the second font.idx
     * entry.
     */
    public static Image fontImage;

    /**
     * Raw metrics bytes from the first font.idx entry, parsed by parseFontHeader.
     */
    public  static byte[]  fontData ;
    /**
     * The active font state array, laid out as {image, header, tables, charMap, glyphData,
     * Integer}; setFont clears it first and sets it last.
     */
    private static Object   cachedFont;
    private static int      fontSize;
    /**
     * getFontHeight reads bytes 1 to 3, and drawText reads byte 2 as the baseline distance.
     */
    private static byte[]   header;      // font header bytes
    /**
     * Byte offsets into glyphData, one per entry of charTables[0], plus a trailing -1 that marks a
     * missing glyph.
     */
    private static short[]  charMap;
    private static byte[]   glyphData;
    /**
     * Equals charMap.length, so it is one more than the number of code points; binarySearchChar
     * relies on this.
     */
    private static int      glyphCount;
    /**
     * Entry 0 is the sorted code-point table; entries 1 to 18 are optional 256-entry tables
     * present only when the matching header flag bit is set.
     */
    private static short[][]charTables;
    /**
     * Triples of (file number, bytes to skip, bytes to read) for each font resource, read from
     * font.idx.
     */
    private static int[]    fontIndex;

    /**
     * Character codes that remapChar replaces, scanned in order; it has 77 entries, and a match at
     * position i takes its replacement from codePointsB.
     */
    public static short[] codePointsA = {
            1, 2, 3, 4, 5, 7, 8, 11, 12, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23, 24, 25, 26, 28, 29, 30, 150, 151, 152, 153, 154,
            156, 157, 158, 159, 162, 163, 164, 165, 166, 167, 168, 169,
            170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181,
            182, 183, 184, 185, 186, 187, 188, 189, 190, 197, 198, 208,
            209, 215, 216, 222, 223, 229, 230, 247, 248, 254, 255};

    /**
     * Has 87 entries; position i replaces codePointsA[i], except that for i below 10 outside
     * charset mode 4 the entry at 77 + i is used instead.
     */
    public static short[] codePointsB = {
            1041, 1043, 1044, 1046, 1047, 1048, 1049, 1051, 1055, 1059,
            1060, 1062, 1063, 1064, 1065, 1066, 1067, 1068, 1069, 1070,
            1071, 1073, 1074, 1075, 1076, 1078, 1079, 1080, 1081, 1082,
            1083, 1084, 1085, 1087, 1090, 1091, 1092, 1094, 1095, 1096,
            1097, 1098, 1099, 1100, 1101, 1102, 1103, 7937, 7940, 7941,
            7942, 7943, 7944, 7945, 7947, 7948, 7949, 7950, 7951, 7952,
            7953, 7954, 7982, 7955, 7956, 7957, 7958, 7960, 7963, 7964,
            7965, 7966, 7967, 7968, 7969, 7971, 7972, 7973, 7974, 7975,
            7976, 7977, 7983, 7978, 7979, 7980, 7981};

    /**
     * Returns false after reporting through App.fail if any resource fails, leaving the
     * font fields unset; on success the parsed font becomes active.
     */
    public static final boolean loadFonts() {
        int   idx;
        byte[] fontBindata;

        try {
            fontIndex = BinaryReader.readIntTable("/font.idx");
            for (idx = 0; idx < 2; idx++) {
                try {
                    // Opens the file named by the first value of the triple, for example value 2
                    // gives font2.bin.
                    InputStream stream = App.openResource(new StringBuffer().append("font").append(fontIndex[idx * 3]).append(".bin").toString());
                    fontBindata = new byte[fontIndex[idx * 3 + 2]];
                    // The wanted bytes sit at an offset inside the file, so the stream is advanced
                    // past them before the fixed-length read.
                    BinaryReader.skip(stream, fontIndex[idx * 3 + 1]);
                    BinaryReader.readFully(stream, fontBindata, 0, fontIndex[idx * 3 + 2]);
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                    if (idx == 0) {
                        fontData = fontBindata;
                    }
                    if (idx == 1) {
                        // The second blob must be encoded image data that Image.createImage can
                        // decode.
                        fontImage = Image.createImage(fontBindata, 0, fontBindata.length);
                    }
                } catch (Exception exception) {
                    App.fail(exception, 80);
                    return false;
                }
            }
        } catch (Exception e) {
            App.fail(e, 116);
            return false;
        }

        // Size -1 marks the state built here; setFont then makes it the one all measuring and
        // drawing use.
        cachedFont = createFontState(fontImage, fontData);
        setFont(cachedFont);
        return true;
    }

    /**
     * Wraps parseFontHeader's result with the image; returns null when the data does not start
     * with byte 32.
     */
    public static final Object createFontState(Image image, byte[] data) {
        return buildFont(image, data, -1);
    }


    private static Object buildFont(Object image, byte[] data, int size) {
        Object[] parsed;
        if ((parsed = parseFontHeader(data)) == null) {
            return null;
        } else {
            // setFont reads this layout by index, so slots 1 to 5 must keep this order; slot 0 is
            // stored but drawing uses the static fontImage.
            return new Object[]{
                    image,
                    parsed[0],
                    parsed[1],
                    parsed[2],
                    parsed[3],
                    new Integer(size)
            };
        }
    }

    /**
     * Reads the format in one pass: marker byte 32, a 24-bit flag word, five header bytes, two
     * counts, the code-point table, the offset table, the glyph metadata, then one 256-short table
     * for each set flag bit 1 to 18.
     */
    private static Object[] parseFontHeader(byte[] data) {
        int pos = 0;
        if (data[pos++] != 32) return null;

        pos++;
        pos++;
        pos++;
        // Bytes 1 to 3 form a big-endian flag word; for example 0x000006 sets bits 1 and 2, so
        // tables 1 and 2 follow the glyph data.
        int flags = ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);

        // bytes 4..8: 5 bytes header fields
        byte[] header = new byte[6];
        // The sixth header byte is never filled and stays 0.
        System.arraycopy(data, 4, header, 0, 5);
        pos += 5;

        // bytes 9-10: short glyphCount
        short gCount = readShort(data, pos);
        pos += 2;

        // bytes 11-12: short extraCount
        short extraCount = readShort(data, pos);
        pos += 2;

        // Read code point table (shorts)
        short[][] tables = new short[19][];
        tables[0] = new short[gCount];
        for (int i = 0; i < gCount; i++) {
            tables[0][i] = readShort(data, pos);
            pos += 2;
        }

        // Read glyph offsets into the glyph data
        short[] charMap = new short[gCount + 1];
        for (int i = 0; i < gCount; i++) {
            charMap[i] = readShort(data, pos);
            pos += 2;
        }
        // binarySearchChar returns gCount when a code point is absent, so this slot turns every
        // failed search into -1.
        charMap[gCount] = -1; // sentinel

        // Glyph data: 2 bytes per glyph plus 6 bytes per sub-glyph region
        int metaSize = (gCount << 1) + extraCount * 6;
        byte[] glyphData = new byte[metaSize];
        System.arraycopy(data, pos, glyphData, 0, metaSize);
        pos += metaSize;

        // Optional lookup tables for supplemental planes
        for (int t = 1; t < 19; t++) {
            // Bit 0 is never tested, since slot 0 always holds the code-point table.
            if ((flags & (1 << t)) != 0) {
                tables[t] = new short[256];
                for (int i = 0; i < 256; i++) {
                    tables[t][i] = readShort(data, pos);
                    pos += 2;
                }
            }
        }

        // Return array: {header, tables, charMap, glyphData}
        return new Object[]{
                header,      // index 0
                tables,      // index 1: code point table and optional [256] lookup tables
                charMap,     // index 2
                glyphData    // index 3
        };
    }

    /**
     * Passing null leaves all font fields null, so the drawing and measuring methods must not run
     * until a font is set again.
     */
    public static final void setFont(Object font) {
        cachedFont = null;
        header = null;
        charTables = null;
        charMap = null;
        glyphData = null;
        if (font != null) {
            header = (byte[]) ((Object[]) font)[1];
            fontSize = (Integer) ((Object[]) font)[5];
            charTables = (short[][]) ((Object[]) font)[2];
            charMap = (short[]) ((Object[]) font)[3];
            glyphData = (byte[]) ((Object[]) font)[4];
            glyphCount = charMap.length;
        }
        cachedFont = font;
    }


    /**
     * Big-endian and signed; bytes 0x01, 0x02 give 258, and 0xFF, 0xFF gives -1.
     */
    public static final short readShort(byte[] data, int pos) {
        return (short) (((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
    }

    /**
     * Returns the pixel width using the same remapping, escape and skip rules as drawText, but
     * without drawing; each present glyph adds the span from its leftmost sub-glyph offset to its
     * furthest right edge. drawText starts each line at the same x, so the widest line counts.
     */
    public static final int measureWidth(StringBuffer text) {
        if (text.length() == 0) {
            return 0;
        }
        int totalWidth = 0;
        int widest = 0;
        int textLen = text.length();
        int spaceWidth = 8; // width of a missing glyph
        int idx = -1;
        while (++idx < textLen) {
            int esc = 0;
            short ch = (short) text.charAt(idx);

            // Handle escape sequences
            short glyph;
            // A code of 31 is an escape that consumes the next character, so it must always be
            // followed by one more character.
            if ((glyph = remapChar(ch)) == 31) {
                idx++;
                glyph = offsetChar(text.charAt(idx));
                esc = 1;
            }

            if (glyph == 10 && esc == 0) {
                widest = Math.max(widest, totalWidth);
                totalWidth = 0;
            }

            // Skip special characters: soft hyphen, newline, symbols 176-186
            if ((glyph == 173 && idx != textLen - 1 && esc == 0) ||
                    (glyph == 10 && esc == 0) ||
                    (glyph >= 176 && glyph < 187 && esc == 0)) {
                continue;
            }

            // Look up glyph index in character map
            short glyphIdx = lookupGlyph(glyph, 0);

            if (glyphIdx == -1) {
                // Missing glyph, use fixed width
                totalWidth += spaceWidth;
                continue;
            }

            // Parse glyph data at the found index
            short dataPos = (short) (glyphIdx + 1); // skip first byte
            // The byte at the glyph offset itself is skipped; the next byte is the sub-glyph
            // count.
            short nSubGlyphs = (short) (glyphData[dataPos++] & 0xFF);
            int minLeft = 99999;
            int maxRight = -1;

            // Iterate sub-glyphs (each defines a bitmap region)
            int subIdx = -1;
            while (++subIdx < nSubGlyphs) {
                int nSrcX = (glyphData[dataPos++] & 0xFF); // source x in image
                int nSrcY = (glyphData[dataPos++] & 0xFF); // source y in image
                byte offsetX = glyphData[dataPos++]; // x offset
                byte offsetY = glyphData[dataPos++]; // y offset
                int nWidth = (glyphData[dataPos++] & 0xFF); // width
                int nHeight = (glyphData[dataPos++] & 0xFF); // height

                int nRight = offsetX + nWidth; // right edge

                if (minLeft > offsetX) {
                    minLeft = offsetX;
                }
                if (maxRight < nRight) {
                    maxRight = nRight;
                }
            }

            // Two sub-glyphs with offset 0, width 5 and offset -1, width 3 give minLeft -1 and
            // maxRight 5, adding 6.
            totalWidth += maxRight - minLeft;
        }

        return Math.max(widest, totalWidth);
    }

    /**
     * Draws text starting at startIdx for up to maxChars characters, where -1 means 666; flags 8
     * and 16 right-align or center on x, and flags 2 and 32 raise the text by 11 or 5 pixels.
     */
    public static final void drawText(StringBuffer text, int x, int y, int flags, int startIdx, int maxChars) {
        if (text.length() == 0) {
            return;
        }
        if (maxChars == -1) {
            maxChars = 666;
        }

        int hasIcon = 0;
        int iconCode = 0;
        // Text such as "$cHello" becomes six spaces plus "Hello" with iconCode 2 ('c' - 'a'); at
        // index 1 an icon is drawn in place of a space, and the draw limit becomes 20 characters.
        if ((text.length() > 3) && text.charAt(0) == '$') {
            hasIcon = 1;
            iconCode = text.charAt(1) - 97;
            text.deleteCharAt(0);
            text.deleteCharAt(0);
            text = new StringBuffer("      " + text.toString());
            maxChars = 20;
        }

        y -= 2;

        // A non-zero canvas size centers the drawing inside the screen, keeping a 20-pixel strip
        // in the vertical centering.
        if (Display.canvasSize != 0) {
            x += (Display.screenWidth - Display.canvasSize) / 2;
            y += ((Display.screenHeight - Display.canvasSize) - 20) / 2;
        }

        int baseline = header[2] & 255;
        int fontHeight = getFontHeight();

        int firstLineLength = -1;
        int visibleCount = 0;
        int endIdx;
        // Sets endIdx to the smaller of startIdx + maxChars and the text length, which bounds the
        // drawing loop below.
        for (endIdx = startIdx; (endIdx < startIdx + maxChars) && (endIdx < text.length()); endIdx++) {
            if (text.charAt(endIdx) == '\n') {
                if (firstLineLength == -1) {
                    firstLineLength = visibleCount;
                }
            } else if (text.charAt(endIdx) != 31) {
                visibleCount++;
            }
        }

        if ((flags & 8) != 0) {
            x -= measureWidth(text);
        } else if ((flags & 16) != 0) {
            x -= (measureWidth(text) >> 1);
        }

        if ((flags & 2) != 0) {
            y -= 11;
        } else if ((flags & 32) != 0) {
            y -= 5;
        }

        int startX = x;
        int lastDrawnX = x;

        // Stops without drawing if no code-point table was loaded.
        if (charTables[0] == null) {
            return;
        }

        int endIndex = endIdx;
        if (endIdx < 0) {
            endIndex = text.length();
        }

        for (int charIdx = startIdx; charIdx < endIndex; charIdx++) {
            int escaped = 0;
            short rawChar = (short) text.charAt(charIdx);
            short glyph;
            if ((glyph = remapChar(rawChar)) == 31) {
                charIdx++;
                glyph = offsetChar(text.charAt(charIdx));
                escaped = 1;
            }
            // Skip soft hyphen unless it is the last character
            if ((glyph == 173 && charIdx != endIndex - 1 && escaped == 0)) {
                continue;
            } else if ((glyph == 10 && escaped == 0)) { // newline: move down one line and reset X to left
                lastDrawnX = startX;
                // Line spacing is fixed at 11 pixels and does not depend on getFontHeight.
                y += 11;
            } else if (hasIcon != 0 && charIdx == 1) {
                // The icon does not advance lastDrawnX, so the next character starts at the icon's
                // position.
                Display.drawIcon(iconCode, lastDrawnX, y + 4, 0);
            } else {
                short glyphIndex = lookupGlyph(glyph, 0);
                Graphics g = Display.graphics;

                if (glyphIndex == -1) {
                    // A space with no glyph only advances 8 pixels; any other missing character
                    // gets a green box crossed in red, and the previous color is restored
                    // afterwards.
                    if (glyph != 32) { //missing char
                        int previousColor = g.getColor();
                        g.setColor(0, 255, 0);
                        g.fillRect(lastDrawnX, y, 8, fontHeight);
                        g.setColor(255, 0, 0);
                        g.drawLine(lastDrawnX, y, lastDrawnX + 8, y + fontHeight);
                        g.drawLine(lastDrawnX, y + fontHeight, lastDrawnX + 8, y);
                        g.setColor(previousColor);
                    }
                    lastDrawnX = lastDrawnX + 8;
                } else {
                    // Get pointer to sub-glyph region metadata

                    short regionPos = (short) (glyphIndex + 1);
                    short nSubSprites = (short) (glyphData[regionPos++] & 255); // number of sub-glyphs in this char

                    int nLeft = 99999;
                    int nRight = -1;

                    for (int i = 0; i < nSubSprites; i++) {
                        // read metadata for sub-glyph
                        int ox = (glyphData[regionPos++] & 255);  // left coord on the glyph image (0..255)
                        int oy = (glyphData[regionPos++] & 255);  // top coord on the glyph image (0..255)
                        byte offsetX = glyphData[regionPos++];    // signed, offset should be applied to lastDrawnX
                        byte offsetY = glyphData[regionPos++];    // signed, offset should be applied to y
                        int width = (glyphData[regionPos++] & 255);
                        int height = (glyphData[regionPos++] & 255);

                        int nCalcRight = offsetX + width;
                        if (nLeft > offsetX) {
                            nLeft = offsetX;
                        }
                        if (nRight < nCalcRight) {
                            nRight = nCalcRight;
                        }

                        try {
                            // The sub-glyph's bottom edge sits on the baseline, moved up by offsetY;
                            // with y 10, baseline 9, height 7 and offsetY 0 the region's top is at 12.
                            g.drawRegion(fontImage, ox, oy, width, height, 0, lastDrawnX + offsetX, y - offsetY + baseline - height, 0);
                        } catch (Exception exc) {
                        }
                    }
                    // Advances by the glyph's full horizontal span, the same amount measureWidth
                    // adds.
                    lastDrawnX = lastDrawnX + nRight - nLeft;
                }
            }
        }
    }

    /**
     * Adds header bytes 2 and 3 as unsigned values to byte 1 as a signed value; bytes -1, 9, 3
     * give 9 + 3 - 1 = 11.
     */
    public static final int getFontHeight() {
        return (header[2] & 255) + (header[3] & 255) + header[1];
    }


    /**
     * Returns a glyphData offset, or -1 when absent; a non-zero table uses the code point
     * directly as an index, so it must lie in 0 to 255.
     */
    private static short lookupGlyph(short codePoint, int table) {
        int index;

        if (table == 0) {
            // For table 0, use binary search
            index = binarySearchChar(codePoint, 0, glyphCount - 2);
        } else {
            // For other tables, use lookup table
            index = charTables[table][codePoint] & 0xFFFF;
        }

        return charMap[index];
    }

    /**
     * Recursive search over charTables[0], which must be sorted ascending as unsigned values; on
     * failure it returns glyphCount - 1, the index of charMap's -1 sentinel.
     */
    private static int binarySearchChar(int charValue, int start, int end) {
        if (start > end) {
            return glyphCount - 1;
        } else {
            int middle = (start + end) >> 1;
            int tableValue;
            if (charValue == (tableValue = charTables[0][middle] & '\uffff')) {
                return middle;
            } else {
                return charValue < tableValue ? binarySearchChar(charValue, start, middle - 1) : binarySearchChar(charValue, middle + 1, end);
            }
        }
    }

    private static short offsetChar(int charValue) {
        // Maps escaped character 60 to 1040, 61 to 1041, and so on.
        return (short) (1040 + charValue - 60);
    }

    /**
     * Returns ch unchanged unless it appears in codePointsA; the scan stops once i reaches ch.
     */
    private static short remapChar(short ch) {
        for (int i = 0; i < codePointsA.length; i = i + 1) {
            if (i >= ch) {
                break;
            }

            if (ch == codePointsA[i]) {
                return (short) ((Display.charsetMode == 4) || (i >= codePointsB.length - codePointsA.length)
                        ? codePointsB[i]
                        : codePointsB[codePointsA.length + i]);
            }
        }

        return ch;
    }

}
