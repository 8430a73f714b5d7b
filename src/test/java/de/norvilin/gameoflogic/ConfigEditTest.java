/*
 * Tests drive the settings screen through Sketch's click and paint calls, the same way a user
 * would. Every Sketch in a test is built on the same JUnit temporary directory, so a second Sketch
 * on that directory reads back whatever Speichern stored and nothing that Abbrechen dropped.
 * settings() opens the screen and asserts the state type. The tests then pick marks, save or
 * abort, and compare formatted formulas, truth-value marks, and the operator buttons and problems
 * that the choice switches on.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigEditTest {
    /**
     * JUnit gives each test its own fresh directory, so a saved setting never carries over into
     * another test.
     */
    @TempDir
    Path dir;

    Sketch settings() {
        Sketch s = new Sketch(dir);
        s.click("Einstellungen").paint();
        assertInstanceOf(gameoflogic.ConfigEdit.class, s.state);
        return s;
    }

    @Test
    void savedNotationShowsInFormulasAndOutlivesTheStart() {
        Sketch s = settings();
        s.click("&").click("1/0").click("pqrst").click("Speichern");
        assertEquals("Title", s.state.getClass().getSimpleName());
        // The prefix formula "&p0p1" shows the chosen "&" sign and the letters of the "pqrst"
        // choice, with hair spaces (U+200A) around the sign.
        assertEquals("p\u200A&\u200Aq", s.formatFormula(new gameoflogic.Formula("&p0p1")));

        Sketch again = new Sketch(dir);
        assertEquals("p\u200A&\u200Aq", again.formatFormula(new gameoflogic.Formula("&p0p1")));
        // These marks come from the "1/0" choice; a fresh Sketch yields them only because the
        // saved settings were reloaded.
        assertEquals('1', again.markTruthValue(true));
        assertEquals('0', again.markTruthValue(false));
        // The saved choice is the one marked when the settings open again.
        again.click("Einstellungen");
        assertTrue(button(again, "&").mark);
        assertFalse(button(again, "\u2227").mark);
    }

    @Test
    void abortDropsTheChange() {
        Sketch s = settings();
        s.click("&").click("pqrst").click("Abbrechen");
        // The default A ∧ B survives in the running Sketch and in a new one, so nothing reached
        // the directory.
        assertEquals("A\u200A\u2227\u200AB", s.formatFormula(new gameoflogic.Formula("&p0p1")));
        assertEquals("A\u200A\u2227\u200AB", new Sketch(dir).formatFormula(new gameoflogic.Formula("&p0p1")));
    }

    @Test
    void nandAddsItsButtonAndProblems() {
        Sketch s = settings();
        // This setting is clicked by position rather than by label; once saved, getUse(opNAND)
        // must be true.
        s.click(17f, 3.5f).paint().click("Speichern");
        assertTrue(s.config.getUse(gameoflogic.opNAND));
        // A FormulaEditor built after saving must list buttonNAND among its buttons.
        gameoflogic.FormulaEditor fe = s.new FormulaEditor(null, true, true, false);
        assertTrue(fe.buttons.contains(fe.buttonNAND));
        List<String> ids = new ArrayList<>();
        // Flattens the rows of semantics problems into their ids: the NAND problems appear, and
        // the NOR one does not because only NAND was switched on.
        for (gameoflogic.Problem[] row : s.makeProblemsSemanticsLProp())
            for (gameoflogic.Problem p : row)
                ids.add(p.id);
        assertTrue(ids.contains("sem_propositional_interpretation_nand"));
        assertTrue(ids.contains("sem_truth_table_nand"));
        assertFalse(ids.contains("sem_truth_table_nor"));
    }

    /**
     * Returns the first button of the current state with exactly this label; orElseThrow fails the
     * test if none exists. ProgressTest uses it too.
     */
    static gameoflogic.Button button(Sketch s, String label) {
        return s.state.buttons.stream().filter(b -> b.label.equals(label)).findFirst().orElseThrow();
    }
}
