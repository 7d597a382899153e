import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet headless, as MicroEmulator starts it, and drives its canvas by its keys. */
class Emulator {
    static RaceCanvas canvas;

    static RaceCanvas start() throws Exception {
        if (InitialDmid.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "InitialDmid"});
        }
        canvas = (RaceCanvas) get(InitialDmid.instance, "raceCanvas");
        return canvas;
    }

    /** Starts the MIDlet and leaves the settings screen after the logos by its back row. */
    static RaceCanvas toMainMenu() throws Exception {
        start();
        if (getInt("state") != 0) {
            awaitState(3);
            press(-2);
            press(-5);
            awaitState(0);
        }
        return canvas;
    }

    /** From the main menu: the story's first stage, through its opening, to the race. */
    static void toFirstStoryRace() throws Exception {
        for (int i = 0; i < 20 && getInt("state") != 1; i++) {
            press(53);
        }
        awaitState(1);
    }

    static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(canvas, name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object call(String name) throws Exception {
        Method method = RaceCanvas.class.getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        return method.invoke(canvas, new Object[0]);
    }

    /** Waits up to a minute for the canvas to reach a screen state. */
    static void awaitState(int expected) throws Exception {
        for (int i = 0; i < 1200 && getInt("state") != expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, getInt("state"));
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
}
