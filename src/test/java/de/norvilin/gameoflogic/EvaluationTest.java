/*
 * Tests check the evaluation behind the semantics problems: TruthTable values and column order,
 * Interpretation.evaluate, and the check and feedback cycle of TruthTableTest, InterpretationTest,
 * Model and TruthTableType. The helpers turn boolean cells into mark characters via markTruthValue
 * and join them column by column, so expected tables read as strings of w and f. counts strips a
 * check message down to its numbers, so the assertions compare counts and not wording.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the semantics problems: truth tables, interpretations and the checks of the tests. */
class EvaluationTest {
    @TempDir
    Path dir;

    /** Each connective and its values for TT, TF, FT, FF. */
    static final String[] TABLES = {"&wfff", "vwwwf", ">wfww", "<wwfw", "#wffw", "+fwwf", "^fwww", "_fffw"};

    static gameoflogic.Formula f(String f) {
        return new gameoflogic.Formula(f);
    }

    /** The cells column by column, a space between columns. */
    static String columns(char[] cells, int lines) {
        String r = "";
        for (int i = 0; i != cells.length; i++) r += (i > 0 && i % lines == 0 ? " " : "") + cells[i];
        return r;
    }

    static String table(Sketch s, gameoflogic.TruthTable t) {
        char[] c = new char[t.values.length];
        // values holds the cells column by column, numLines per column, and each cell becomes its
        // mark.
        for (int i = 0; i != c.length; i++) c[i] = s.markTruthValue(t.values[i]);
        return columns(c, t.numLines);
    }

    /** The counts of wrong and missing values in a check's message. */
    static String counts(String message) {
        // Every run of non-digits becomes one space and the ends are trimmed, so a message holding
        // 1 and then 16 yields "1 16".
        return message.replaceAll("\\D+", " ").trim();
    }

    /** U = {1, 2, 3}; p0 true, p1 false; a0, a2 name 1 and a1 names 2; P0 = {1, 2}, P1 empty; R0 = every pair with 2 second. */
    static gameoflogic.Interpretation interpretation(Sketch s) {
        // Indices count from 0: universe index 0 is "1", and individuals maps constant index to
        // universe index.
        gameoflogic.Interpretation i = s.new Interpretation();
        i.universe = new String[] {"1", "2", "3"};
        i.truths = Set.of(0);
        i.individuals = Map.of(0, 0, 1, 1, 2, 0);
        i.predicates = Map.of(0, Set.of(0, 1), 1, Set.of());
        // IntPair(x, 1) has universe index 1, which is "2", second. A TreeSet without a comparator
        // needs its elements to be Comparable.
        i.relations = Map.of(0, new TreeSet<>(List.of(s.new IntPair(0, 1), s.new IntPair(1, 1), s.new IntPair(2, 1))));
        return i;
    }

    @Test
    void truthTableValuesAndColumnOrder() {
        Sketch s = new Sketch(dir);
        for (String t : TABLES)
            assertEquals("wwff wfwf " + t.substring(1), table(s, s.new TruthTable(f(t.charAt(0) + "p0p1"))), t);
        // Letters first in their order, the first varying slowest; then each subformula before the one holding it.
        gameoflogic.TruthTable t = s.new TruthTable(f(">p2&p0-p1"));
        assertEquals("[p0, p1, p2, -p1, &p0-p1, >p2&p0-p1]", Arrays.toString(t.order));
        // For example, the -p1 column ffwwffww is the p1 column wwffwwff negated.
        assertEquals("wwwwffff wwffwwff wfwfwfwf ffwwffww ffwwffff fwwwfwfw", table(s, t));
        // The editor builds p0 ∧ ¬p0 ∧ ... from one box: each place of the shared -p0 has its column.
        gameoflogic.Formula np = f("-p0");
        // Built with the three-argument constructor and value -1, which parsed compound formulas
        // also get, so both children are the same np object.
        float[] col = s.new TruthTableTest(null, new gameoflogic.Formula(gameoflogic.opAND, -1, new gameoflogic.Formula[] {np, np}), 6, "", "").col;
        assertTrue(col[0] < col[1] && col[1] < col[3] && col[3] < col[2], Arrays.toString(col));
    }

    @Test
    void interpretationEvaluates() {
        Sketch s = new Sketch(dir);
        gameoflogic.Interpretation i = interpretation(s);
        for (String t : TABLES) {
            String got = "";
            // p0 is true and p1 false here, so the argument pairs p0p0, p0p1, p1p0 and p1p1 give
            // the cases TT, TF, FT and FF.
            for (String args : new String[] {"p0p0", "p0p1", "p1p0", "p1p1"}) got += s.markTruthValue(i.evaluate(f(t.charAt(0) + args)));
            assertEquals(t.substring(1), got, t);
        }
        // The inner x0 of the last in each list must not leak into the outer one's P0x0.
        for (String t : new String[] {"-p1", "P0a0", "P0a2", "R0a0a1", "=a0a2", "Ex0P0x0", "Ax0R0x0a1", "Ex0Ax1R0x1x0",
                "Ax0Ex1R0x0x1", "Ax0>P0x0Ex1R0x0x1", "Ex0&P0x0Ex0-P0x0", "Ex0&Ax0R0x0a1P0x0"})
            assertTrue(i.evaluate(f(t)), t);
        // For example, Ax0P0x0 fails because "3" is not in P0, and Ex0Ax1R0x0x1 fails because no
        // element stands first in a pair with each of the three.
        for (String t : new String[] {"P1a0", "R0a1a0", "=a0a1", "Ax0P0x0", "Ex0P1x0", "Ex0Ax1R0x0x1", "Ax0&Ex0=x0a0P0x0"})
            assertFalse(i.evaluate(f(t)), t);
        // A free variable, an uninterpreted constant.
        assertThrows(RuntimeException.class, () -> i.evaluate(f("P0x0")));
        assertThrows(RuntimeException.class, () -> i.evaluate(f("P0a3")));
    }

    @Test
    void truthTableCheckAndCorrection() {
        Sketch s = new Sketch(dir);
        // At first no cell is filled, so check reports 0 wrong and 16 missing: 4 lines times the 4
        // columns p0, p1, -p1 and &p0-p1.
        gameoflogic.TruthTableTest t = s.new TruthTableTest(s.state, f("&p0-p1"), 6, "", "");
        assertEquals("0 16", counts(t.check()));
        for (int i = 0; i != t.status.length; i++) t.status[i] = s.markTruthValue(t.table.values[i]);
        // With every cell right, check returns an empty message.
        assertEquals("", t.check());
        t.status[4] = 'f'; // p1 in the first line, wrong
        t.status[3] = '-'; // p0 in the last line, missing
        assertEquals("1 1", counts(t.check()));
        assertSame(t, t.feedback(2));
        // Cleared: the wrong cell, the missing one, and the cells of their lines built on them.
        assertEquals("wwf- -fwf -wfw -wf-", columns(t.status, 4));
    }

    @Test
    void interpretationTestRefusesWrongValuesBelowDifficulty3() {
        Sketch s = new Sketch(dir);
        List<gameoflogic.Formula> fs = List.of(f("p0"), f("p1"));
        // At difficulty 2, enter(false) for p0, which is true, is refused and the status stays
        // "--".
        gameoflogic.InterpretationTest two = s.new InterpretationTest(s.state, "", interpretation(s), fs, 2);
        two.enter(false);
        assertEquals("--", new String(two.status));
        two.enter(true);
        two.enter(false);
        // enter fills the next formula in order; a call after the last one changes nothing.
        two.enter(true); // past the last formula
        assertEquals("wf", new String(two.status));
        assertEquals("", two.check());
        gameoflogic.InterpretationTest three = s.new InterpretationTest(s.state, "", interpretation(s), fs, 3);
        // At difficulty 3 the wrong value is kept, which gives 1 wrong and 1 missing; feedback(2)
        // then clears it.
        three.enter(false);
        assertEquals("f-", new String(three.status));
        assertEquals("1 1", counts(three.check()));
        three.feedback(2);
        assertEquals("--", new String(three.status));
    }

    @Test
    void modelCheck() {
        Sketch s = new Sketch(dir);
        gameoflogic.Model m = s.new Model(s.state, "", interpretation(s), List.of(f("&p0p1"), f("-&p0p1")), 3);
        // s.click acts on s.state, so the Model must be the current state before its buttons are
        // clicked.
        s.state = m;
        m.enter(false);
        // &p0p1 is false under the interpretation, so the first value is right and the second is
        // missing.
        assertEquals("0 1", counts(m.check()));
        m.enter(true);
        assertNotEquals("", m.check(), "neither chosen");
        s.click(m.buttonCounter);
        assertEquals("Die Interpretation ist ein Modell", m.check());
        s.click(m.buttonModel);
        assertEquals("", m.check());

        // With &p0p1 alone, the accepted button is the reverse of the two-formula case.
        s.state = m = s.new Model(s.state, "", interpretation(s), List.of(f("&p0p1")), 3);
        m.enter(false);
        s.click(m.buttonModel);
        assertEquals("Die Interpretation ist ein Gegenmodell", m.check());
        s.click(m.buttonCounter);
        assertEquals("", m.check());
    }

    @Test
    void truthTableTypeCheck() {
        Sketch s = new Sketch(dir);
        String[] status = {"tautologisch", "kontingent", "kontradiktorisch"};
        String[] formulas = {"vp0-p0", "&p0p1", "&p0-p0"};
        for (int k = 0; k != 3; k++) {
            gameoflogic.TruthTableType t = s.new TruthTableType(s.state, f(formulas[k]), 6, "", "");
            // The table is filled correctly, yet check fails until a type is chosen. Each later
            // click replaces the choice, and check passes exactly when the last click names the
            // formula's type.
            s.state = t;
            for (int i = 0; i != t.status.length; i++) t.status[i] = s.markTruthValue(t.table.values[i]);
            assertNotEquals("", t.check(), "none chosen");
            for (String b : status) {
                s.click(b);
                assertEquals(b.equals(status[k]), t.check().isEmpty(), formulas[k] + " " + b);
            }
        }
    }
}
