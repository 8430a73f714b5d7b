/*
 * Plays the semantics and logical-status problems through a Sketch by clicks and typed keys. Each
 * problem's status array is then checked: it holds one character per answer cell, '-' for an empty
 * cell and otherwise the marks that mark produces. Right answers are computed from the state's own
 * interpretation or table, so randomly drawn problems are answered correctly whatever they drew.
 * Within one test the same Sketch is reused: solved and toHub bring it back to the hub before the
 * next open.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Interpretations, models, truth tables and the logical status, opened from the hub and played by clicks and keys. */
class SemanticsTest {
    @TempDir
    Path dir;

    static char mark(boolean b) {
        // These are the marks that status arrays and answer buttons use.
        return b ? 'w' : 'f';
    }

    static String text(Sketch s) {
        // Fails with a ClassCastException unless the current state is a Message.
        return ((gameoflogic.Message) s.state).title;
    }

    /** Back to the hub with no planet selected, so that the next open selects its planet. */
    static void toHub(Sketch s) {
        s.click("zum Men\u00fc").click("Hub").paint().click(16, 16);
    }

    static void solved(Sketch s, String id) {
        // The id is also the assertion message, so a failure names the problem.
        assertTrue(s.click("Fertig").config.isSolved(id), id);
        toHub(s);
    }

    /** Clicks each empty cell of the table and types its value. */
    static void fill(Sketch s, gameoflogic.TruthTableTest t) {
        int n = t.table.numLines;
        for (int i = 0; i != t.status.length; i++)
            if (t.status[i] == '-') s.click(t.col[i / n], i % n + 1.5f).type(mark(t.table.values[i]));
    }

    @Test
    void interpretation() {
        Sketch s = new Sketch(dir);
        s.config.setUse(gameoflogic.opXOR, true);
        // Conjunction, difficulty 0, by buttons and the hint; the first value is wrong and refused.
        s.open("sem_propositional_interpretation_and");
        gameoflogic.InterpretationTest t = (gameoflogic.InterpretationTest) s.state;
        // The two sentence letters' values are read from the interpretation, so the hint and the
        // expected status are known beforehand.
        boolean p0 = t.interp.truths.contains(0), p1 = t.interp.truths.contains(1);
        // After the refused "w", the two "f" fill cells 0 and 1, the value of p0 fills cell 2 and
        // "Tipp" fills cell 3 with the value of p1, which gives the asserted status.
        s.click("w").click("f").click("f").click(p0 ? "w" : "f").click("Tipp");
        assertEquals("ff" + mark(p0) + mark(p1), new String(t.status));
        solved(s, t.id);

        // XOR is there once switched on; one of the two letters is true.
        s.open("sem_propositional_interpretation_xor");
        t = (gameoflogic.InterpretationTest) s.state;
        // The asserted "wwff" shows that 't' counts as true and '0' as false.
        s.type('w').type('t').type('f').type('0');
        assertEquals("wwff", new String(t.status));
        solved(s, t.id);

        s.open("sem_predicate_interpretation_forall");
        t = (gameoflogic.InterpretationTest) s.state;
        String want = "";
        // Predicate 0 is asked twice. Each answer is true exactly when the predicate's extension
        // has 6 elements, and the relation's answer when it has 36 entries.
        for (int k : new int[] {0, 0, 1, 2}) want += mark(t.interp.predicates.get(k).size() == 6);
        want += mark(t.interp.relations.get(0).size() == 36);
        for (char c : want.toCharArray()) s.type(c);
        assertEquals(want, new String(t.status));
        solved(s, t.id);

        // Random, difficulty 4: the first two values wrong, cleared by Korrektur, then chosen by row.
        s.open(p -> p instanceof gameoflogic.ProblemInterpretationRandom && !((gameoflogic.ProblemInterpretationRandom) p).propositional);
        s.click("Fertig").paint();
        t = (gameoflogic.InterpretationTest) s.state;
        want = "--";
        for (int i = 0; i != t.status.length; i++) {
            boolean right = t.interp.evaluate(t.formulas.get(i));
            // The first two answers are typed inverted so that they are wrong. i % 2 alternates
            // the key within a pair, so '1' and 'l' both enter true and '0' and 'F' false.
            // Example: i = 0 with a true formula gives right != true, so "0F" and '0'.
            s.type((right != i < 2 ? "1l" : "0F").charAt(i % 2));
            if (i >= 2) want += mark(right);
        }
        s.click("Fertig").click("Korrektur");
        assertEquals(want, new String(t.status));
        for (int i = 0; i != 2; i++)
            s.click(1, t.skip + i + 0.5f).click(mark(t.interp.evaluate(t.formulas.get(i))) + "");
        s.click("Fertig");
        assertEquals("Alles richtig", text(s));
    }

    @Test
    void modelOrCounterModel() {
        Sketch s = new Sketch(dir);
        s.open(p -> p instanceof gameoflogic.ProblemModelRandom);
        // Pressing "+" before "Fertig" opens the model at difficulty 4, as asserted below.
        s.click("+").click("Fertig").paint();
        gameoflogic.Model m = (gameoflogic.Model) s.state;
        assertEquals(4, m.difficulty);
        boolean v = false;
        // v keeps only the last formula's value, and that value alone picks the verdict button.
        for (gameoflogic.Formula f : m.formulas) s.click(mark(v = m.interp.evaluate(f)) + "");
        s.click(v ? "Modell" : "Gegenmodell").click("Fertig");
        assertEquals("Alles richtig", text(s));
    }

    @Test
    void truthTables() {
        Sketch s = new Sketch(dir);
        s.config.setUse(gameoflogic.opNAND, true);
        // Difficulty 0: the cursor runs down the column by itself; the first value is wrong and refused.
        s.open("sem_truth_table_cond");
        gameoflogic.TruthTableTest t = (gameoflogic.TruthTableTest) s.state;
        // The refused 'f' leaves the cell empty; "w", '0', "Tipp" and 'l' fill the four result
        // cells. The given letter columns are "wwff" and "wfwf".
        s.type('f').click("w").type('0').click("Tipp").type('l');
        assertEquals("wwff" + "wfwf" + "wfww", new String(t.status));
        solved(s, t.id);

        s.open("sem_truth_table_nand");
        t = (gameoflogic.TruthTableTest) s.state;
        // The result "fwww" shows that '1', 't' and 'W' all enter true.
        s.type('f').type('1').type('t').type('W');
        assertEquals("wwff" + "wfwf" + "fwww", new String(t.status));
        solved(s, t.id);

        // Random, difficulty 5, three letters given.
        s.open(p -> p instanceof gameoflogic.ProblemTruthTableRandom);
        s.click("Fertig").paint();
        t = (gameoflogic.TruthTableTest) s.state;
        assertEquals(3, t.table.numSentences);
        fill(s, t);
        s.click("Fertig");
        assertEquals("Richtig", text(s));
        toHub(s);

        // Own formula, difficulty 6: a wrong p0 is cleared with the cells of its line that depend on it.
        s.open(p -> p instanceof gameoflogic.ProblemTruthTableSelect);
        // Formulas are written in prefix notation; Sketch.build makes it through the editor's
        // buttons.
        s.build(new gameoflogic.Formula(">p0&p1p0"));
        s.click(((gameoflogic.FormulaEditor) s.state).buttonDone).paint();
        t = (gameoflogic.TruthTableTest) s.state;
        fill(s, t);
        s.click(t.col[0], 1.5f).type('f').click("Fertig").click("Korrektur");
        assertEquals("-wff" + "wfwf" + "-fff" + "-fww", new String(t.status));
        fill(s, t);
        s.click("Fertig");
        assertEquals("Richtig", text(s));
    }

    @Test
    void logicalStatus() {
        Sketch s = new Sketch(dir);
        // p0 & (p1 v -p0), difficulty 3: the letters are given, the cursor runs column by column.
        s.open("log_prop_type2");
        gameoflogic.TruthTableType t = (gameoflogic.TruthTableType) s.state;
        // The twelve typed marks fill the three columns after the two given letter columns, four
        // lines each.
        for (char c : "ffwwwfwwwfff".toCharArray()) s.type(c);
        assertEquals("wwffwfwf" + "ffwwwfwwwfff", new String(t.status));
        s.click("kontingent");
        solved(s, t.id);

        s.open(p -> p instanceof gameoflogic.ProblemTruthTableTypeSelect);
        s.build(new gameoflogic.Formula("vp0-p0"));
        s.click(((gameoflogic.FormulaEditor) s.state).buttonDone).paint();
        t = (gameoflogic.TruthTableType) s.state;
        fill(s, t);
        s.click("tautologisch").click("Fertig");
        assertEquals("Richtig", text(s));
    }
}
