package de.norvilin.gameoflogic;

import java.lang.reflect.Field;
import java.nio.file.Path;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PSurfaceNone;

/**
 * Runs the real sketch with no display: the real setup() on an offscreen Java2D renderer with a
 * surface that opens no window, and a sketch path in the given folder, where .gameoflogic is kept.
 * Clicks go through the desktop's mouse handlers at the virtual coordinates of the states, keys
 * through keyPressed.
 */
class Sketch extends gameoflogic {
    boolean exited;

    Sketch(Path dir) {
        PGraphicsJava2D pg = new PGraphicsJava2D();
        pg.setParent(this);
        pg.setPrimary(false);
        pg.setSize(1920, 1080);
        g = pg;
        width = 1920;
        height = 1080;
        set("sketchPath", dir.toString());
        set("surface", new PSurfaceNone(pg));
        pg.beginDraw();
        setup();
        pg.endDraw();
    }

    private void set(String name, Object value) {
        try {
            Field f = PApplet.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Processing's exit would end the test's JVM. */
    @Override
    public void exit() {
        exited = true;
    }

    /** A short tap at the virtual point (x, y). */
    Sketch click(float x, float y) {
        float scale = Math.min(width / 32, height / 19.285715f);
        mouseX = Math.round((x - 16) * scale + width * 0.5f);
        mouseY = Math.round((y - 8.5f) * scale + height * 0.5f);
        mousePressed();
        startTime -= 100;
        mouseReleased();
        return this;
    }

    Sketch click(Button b) {
        return click(b.x + b.w / 2, b.y + b.h / 2);
    }

    /** Clicks the first button of the current state that shows the label. */
    Sketch click(String label) {
        for (Button b : state.buttons) {
            if (b.label.equals(label)) {
                return click(b);
            }
        }
        throw new AssertionError("no button '" + label + "' in " + state.getClass().getSimpleName());
    }

    Sketch type(char k) {
        key = k;
        keyPressed();
        return this;
    }

    /** Paints the current state the way draw() does. */
    Sketch paint() {
        dirty = true;
        g.beginDraw();
        draw();
        g.endDraw();
        return this;
    }
}
