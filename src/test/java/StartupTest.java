import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet headless, as MicroEmulator starts it, and drives it by its keys. */
public class StartupTest {
    static RaceCanvas canvas;

    @BeforeClass
    public static void startEmulator() throws Exception {
        if (InitialDmid.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "InitialDmid"});
        }
        canvas = (RaceCanvas) get(InitialDmid.instance, "raceCanvas");
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static int state() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    /** Waits up to twenty seconds for the canvas to reach a screen state. */
    static void awaitState(int expected) throws Exception {
        for (int i = 0; i < 400 && state() != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, state());
    }

    /** Presses and releases a key by its device code, after the screens' key delay of ten frames. */
    static void press(int keyCode) throws Exception {
        Thread.sleep(600);
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
    }

    /** The texts that one paint of the canvas draws, each followed by '|'; no exception among them. */
    static String screen() {
        final StringBuffer texts = new StringBuffer();
        canvas.paint(new Graphics() {
            Font font = Font.getDefaultFont();

            public void setFont(Font f) {
                font = f;
            }

            public Font getFont() {
                return font;
            }

            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('|');
            }

            public void setColor(int rgb) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void translate(int x, int y) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawArc(int x, int y, int w, int h, int start, int arc) {
            }

            public void fillArc(int x, int y, int w, int h, int start, int arc) {
            }
        });
        assertFalse(texts.toString(), texts.toString().indexOf("Exception") >= 0);
        return texts.toString();
    }

    @Test
    public void logoScreensLeadToSettingsAndBackRowToMainMenu() throws Exception {
        awaitState(3);
        assertTrue(screen().indexOf("返 回") >= 0);
        press(-2);
        press(-5);
        awaitState(0);
        assertEquals(0, ((Integer) get(canvas, "menuSelection")).intValue());
        screen();
    }
}
