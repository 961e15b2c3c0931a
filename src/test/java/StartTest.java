/*
 * Starts the application and checks that it opens the main menu with nine items and "New game"
 * selected. It then checks that the selected label is drawn, by counting white pixels in the rows
 * where it appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMainMenuInTheBitmapFont() throws Exception {
        Emulator.start();
        Emulator.sync();
        assertEquals(2, Display.state);
        assertEquals(1, MenuScreen.screenId);
        assertEquals(9, MenuScreen.itemCount);
        StringBuffer label = new StringBuffer();
        // Labels are decoded into text through `Display.appendText`.
        Display.appendText(MenuScreen.items[MenuScreen.selectedIndex].label, label);
        assertEquals("New game", label.toString());
        // Gives the display time to draw before its pixels are read.
        Thread.sleep(200);
        int white = 0;
        for (int x = 0; x < Display.screenWidth; x++) {
            for (int y = 11; y < 22; y++) {
                // The mask drops the alpha byte, so only the colour is compared.
                if ((Emulator.pixel(x, y) & 0xffffff) == 0xffffff) {
                    white++;
                }
            }
        }
        assertTrue("the selected label's glyphs are drawn", white > 40);
    }
}
