/*
 * Walks the title screen of one Sketch: its four buttons in order, Start and Einstellungen leading
 * to Hub and ConfigEdit, Über opening an Info whose Weiter returns to the same title object, and
 * the three ways to quit, each seen through Sketch's exit override.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TitleTest {
    @TempDir
    Path dir;

    @Test
    void startCreditsQuit() {
        Sketch s = new Sketch(dir);
        assertEquals("Title", s.state.getClass().getSimpleName());
        gameoflogic.State title = s.paint().state;
        assertEquals(java.util.List.of("Start", "Einstellungen", "Über", "Beenden"),
                title.buttons.stream().map(b -> b.label).toList());

        s.click("Start");
        assertInstanceOf(gameoflogic.Hub.class, s.paint().state);
        // The title is put back by assignment rather than by going back through the game.
        s.state = title;
        s.click("Einstellungen");
        assertInstanceOf(gameoflogic.ConfigEdit.class, s.paint().state);
        s.state = title;

        s.click("Über");
        assertInstanceOf(gameoflogic.Info.class, s.paint().state);
        s.click("Weiter");
        assertSame(title, s.state);

        // The key 'o' quits from the title and leaves no state.
        s.type('o');
        assertTrue(s.exited);
        assertNull(s.state);

        s = new Sketch(dir);
        s.click("Beenden");
        assertTrue(s.exited);

        s = new Sketch(dir);
        // Key 27 is escape; the test also requires key to be 0 afterwards.
        s.type((char) 27);
        assertTrue(s.exited);
        assertEquals(0, s.key);
    }
}
