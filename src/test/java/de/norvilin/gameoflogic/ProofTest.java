/*
 * Tests drive Proof, the natural-deduction screen, through clicks. A tap on a row selects a line,
 * a rule button picks a rule, later taps supply the rule's other lines, and dialogs such as the
 * formula editor, ReplaceSome and SelectSentenceCore hand control back to the proof. proof()
 * builds a proof of asserted premises directly, and last() renders the final line as its
 * dependency set followed by its prefix formula. Solving ends with "Fertig", after which config
 * records the problem's id as solved.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.norvilin.gameoflogic.gameoflogic.Formula;
import de.norvilin.gameoflogic.gameoflogic.Info;
import de.norvilin.gameoflogic.gameoflogic.Message;
import de.norvilin.gameoflogic.gameoflogic.Proof;

/** Solves a problem of each proof file through the clicks of Proof and its dialogs. */
class ProofTest {
    @TempDir
    Path dir;

    static gameoflogic.Problem problem(gameoflogic.Problem[][] rows, String id) {
        // Flattens the rows and returns the problem with this id; orElseThrow fails the test if
        // there is none. FormulaTest uses it too.
        return Arrays.stream(rows).flatMap(Arrays::stream).filter(p -> p.id.equals(id)).findFirst().orElseThrow();
    }

    /** Taps line i (from 0) of the proof. */
    static Sketch line(Sketch s, int i) {
        // The proof's rows are tapped at x 12, with the first row at y 2.5 and each next row one
        // unit below.
        return s.click(12, 2.5f + i);
    }

    /** Taps the formula editor's box that holds f. */
    static Sketch box(Sketch s, String f) {
        gameoflogic.Formula want = new gameoflogic.Formula(f);
        // Matches by Formula.equals, so the first box holding an equal formula is tapped, wherever
        // it is placed.
        return s.click(s.state.buttons.stream()
                .filter(b -> b instanceof gameoflogic.FormulaBox && ((gameoflogic.FormulaBox) b).f.equals(want))
                .findFirst().orElseThrow());
    }

    /** A proof of the premises, each asserted, shown as the current state. */
    static Proof proof(Sketch s, boolean propositional, String... premises) {
        Formula[] f = Arrays.stream(premises).map(Formula::new).toArray(Formula[]::new);
        Proof p = s.new Proof(s.state, "", propositional, f, null, 0, "", "");
        for (Formula x : f) p.addAssertion(x);
        p.setCurline(-1);
        s.state = p;
        return p;
    }

    /** The last line: its dependencies and formula. */
    static String last(Proof p) {
        Proof.Line l = p.lines.get(p.lines.size() - 1);
        // formatDeps lists 1-based line numbers, as in "{1,2}", and the formula follows in prefix
        // form.
        return l.formatDeps() + l.f;
    }

    /**
     * Passed to addLine for index arguments that are left empty.
     */
    static final int[] NONE = {};

    @Test
    void modusTollens() {
        Sketch s = new Sketch(dir);
        // The problem runs with s.state as the screen to return to. The trailing numbers count
        // lines from 1 after the problem's premises.
        s.state = problem(s.makeProblemsProof(true), "proof_neg_intro").run(s.state);
        box(s.click("A"), "p0").click("Fertig");                 // 3 p0
        line(line(s, 0).click("$>$B"), 2);                      // 4 p1
        line(s.click("$&$E"), 1);                                // 5 p1 & -p1
        line(line(s, 2).click("$>$E"), 4);                      // 6 p0 > (p1 & -p1)
        s.click("$-$E").click("Fertig");                         // 7 -p0
        assertTrue(s.config.isSolved("proof_neg_intro"));
    }

    @Test
    void existsElimination() {
        Sketch s = new Sketch(dir);
        s.state = problem(s.makeProblemsProof(false), "proof_exists_elim").run(s.state);
        s.click("A").click("$B0b0$").click("OK").click("Fertig"); // 3 P0a0
        line(s, 1).click("$A$B").click("a");                     // 4 P0a0 > P1a0
        line(s.click("$>$B"), 2);                                // 5 P1a0
        s.click("$E$E").click("OK").click("Fertig");             // 6 Ex0 P1x0
        line(line(s, 2).click("$>$E"), 5);                      // 7 P0a0 > Ex0 P1x0
        line(line(s, 0).click("$E$B"), 6);                      // 8 Ex0 P1x0
        s.click("Fertig");
        assertTrue(s.config.isSolved("proof_exists_elim"));
    }

    /** Job: a propositional proof opened in its planet, with help, hint, undo and check; the free proof. */
    @Test
    void conditionalProof() {
        Sketch s = new Sketch(dir);
        s.open("proof_cond_intro");
        while (s.state instanceof Info) s.click(s.state.buttons.get(0));
        Proof p = (Proof) s.state;
        // The info button opens help, and the rule button there opens that rule's explanation,
        // whose title comes from the "proof" strings under cond_intro.
        s.click("\u2139").click("zur\u00fcck").click("$>$E");
        assertEquals(s.getStrings("proof").get("cond_intro")[0], ((Info) s.state).title);
        while (s.state instanceof Info) s.click(s.state.buttons.get(0));
        s.click("Tipp");
        // Tipp shows the proof's own hint as a Message.
        assertEquals(p.hint, ((Message) s.state).info);
        s.click("zur Aufgabe").click("A").build(new Formula("p0"));
        s.click(p.fe.buttonDone).click("Fertig");                // 3 p0
        // Finishing while only an assumption stands is refused, and "zur Aufgabe" returns to the
        // proof.
        assertEquals("Nicht richtig", ((Message) s.state).title);
        line(line(s.click("zur Aufgabe"), 0).click("$>$B"), 2);  // 4 p1
        line(line(s, 1).click("$>$B"), 3);                      // 5 p2
        // The backspace button removes the line just added, so the last line is still p2 with
        // dependencies {1,2,3}.
        line(line(s, 0).click("$>$B"), 2).click("\u232b");
        assertEquals("{1,2,3}p2", last(p));
        line(line(s, 2).click("$>$E"), 4);                      // 6 p0 > p2
        assertEquals("{1,2}>p0p2", last(p));
        s.click("Fertig");
        assertEquals("Richtig", ((Message) s.state).title);
        assertTrue(s.config.isSolved("proof_cond_intro"));
        s.click("zum Men\u00fc").click("Hub");
        // The free proof, labelled "W", has no goal, so "Fertig" asks "Abbrechen?".
        s.open(q -> q instanceof gameoflogic.ProblemProof && q.label.equals("W"));
        p = (Proof) s.state;
        s.click("A").build(new Formula("p1"));
        s.click(p.fe.buttonDone).click("Fertig");
        assertEquals("Abbrechen?", ((Message) s.state).title);
    }

    /** A drag scrolls a long proof a line per unit from where it starts; smaller moves are ignored. */
    @Test
    void dragScrollsALongProof() {
        Sketch s = new Sketch(dir);
        s.open(q -> q instanceof gameoflogic.ProblemProof && q.label.equals("W"));
        Proof p = (Proof) s.state;
        // Sixteen added lines scroll the proof to offset 2.
        for (int i = 0; i != 16; i++) p.addAssertion(new Formula("p0"));
        assertEquals(2, p.offset);
        s.at(12, 10).mousePressed();
        s.at(12, 10.5f).mouseDragged();
        // Half a unit below the press is ignored, while 1.2 units moves the offset by one line;
        // the distance is measured from the press, not from the previous drag.
        assertEquals(2, p.offset);
        s.at(12, 11.2f).mouseDragged();
        assertEquals(1, p.offset);
        s.at(12, 9).mouseDragged();
        assertEquals(2, p.offset);
    }

    /** Job: the identity rules in a predicate proof opened in its planet. */
    @Test
    void identitySymmetry() {
        Sketch s = new Sketch(dir);
        s.open("proof_identity_symmetry");
        Proof p = (Proof) s.state;
        // With no line chosen, =E offers constants; the first yields a0 = a0 with no dependencies.
        s.click("$=$E").click(s.state.buttons.get(0));         // 2 a0 = a0
        assertEquals("{}=a0a0", last(p));
        line(line(s, 0).click("$=$B"), 1);                      // a1 for both a0, the second kept
        Proof.ReplaceSome r = (Proof.ReplaceSome) s.state;
        // Picks the button whose looked-up subformula is f's second child, so that occurrence
        // stays a0.
        s.click(r.lookup.keySet().stream().filter(b -> r.lookup.get(b) == r.f.get(1)).findFirst().orElseThrow());
        s.click("Fertig");                                       // 3 a1 = a0
        assertEquals("{1}=a1a0", last(p));
        s.click("Fertig");
        assertTrue(s.config.isSolved("proof_identity_symmetry"));
    }

    @Test
    void canApplyOffersEachRuleForTheLinesItFits() {
        Sketch s = new Sketch(dir);
        Proof p = proof(s, false, ">p0p1", "--p0", "&p0p1", "vp0p1", ">p0&p1-p1", "Ax0P0x0", "Ex0P0x0", "=a0a1", "=a0a0");
        p.addLine(new int[] {1}, NONE, NONE, new Formula("-p0"), "R");
        // Per rule: no line, then lines 1 to 10.
        String[][] want = {
            {"$>$B", "01000100000"}, {"$>$E", "01111111110"}, {"$-$B", "00100000000"}, {"$-$E", "00000100000"},
            {"$&$B", "00010000000"}, {"$&$E", "01111111111"}, {"$v$B", "00001000000"}, {"$v$E", "01111111111"},
            {"$A$B", "00000010000"}, {"$A$E", "00000000110"}, {"$E$B", "00000001000"}, {"$E$E", "00000000110"},
            {"$=$B", "00000000100"}, {"$=$E", "11111111111"}, {"A", "11111111111"}};
        for (String[] w : want) {
            gameoflogic.Button b = p.buttons.stream().filter(x -> x.label.equals(w[0])).findFirst().orElseThrow();
            String got = p.canApply(b, null) ? "1" : "0";
            for (Proof.Line l : p.lines) got += p.canApply(b, l) ? 1 : 0;
            assertEquals(w[1], got, w[0]);
        }
    }

    @Test
    void eachRuleAddsItsConclusionOrRefuses() {
        Sketch s = new Sketch(dir);
        Proof p = proof(s, true, "--p0", ">p0&p1-p1", "&p0p1", "vp0p1", "-p1");
        line(s, 0).click("$-$B");
        assertEquals("{1}p0", last(p));
        line(s, 1).click("$-$E");
        assertEquals("{2}-p0", last(p));
        // &B asks for a conjunct, and the second button picks p1.
        line(s, 2).click("$&$B").click(s.state.buttons.get(1));
        assertEquals("{3}p1", last(p));
        line(line(line(s, 3).click("$v$B"), 2), 4);             // no negated disjunct, then -p1
        assertEquals("{4,5}p0", last(p));
        line(line(s, 3).click("$v$B"), 6);
        assertEquals("{2,4}p1", last(p));
        line(s, 4).click("$v$E").build(new Formula("vp0p1"));
        // The editor accepts only a disjunction holding the selected line's -p1.
        s.click(p.fe.buttonDone).build(new Formula("vp0-p1"));  // lacks -p1: still in the editor
        s.click(p.fe.buttonDone);
        assertEquals("{5}vp0-p1", last(p));
        line(s, 3).click("$v$E").click(p.fe.buttonDone);       // its equal box, built before, unextended
        assertSame(p, s.state);
        line(line(s, 1).click("$>$B"), 6);                      // -p0 is no antecedent
        // Five premises plus six added lines make 11; the refused attempts added nothing.
        assertEquals(11, p.lines.size());

        // p and s.state now refer to a new predicate proof.
        p = proof(s, false, "P0a0", "Ax0&P0x0P1x0", "Ex0P0x0", ">P0a0P1a0", ">P0a0Ex0P1x0");
        // The second button picks a1 for x0.
        line(s, 1).click("$A$B").click(s.state.buttons.get(1));
        assertEquals("{2}&P0a1P1a1", last(p));
        line(s, 0).click("$A$E");                                // a0 stands in the premise
        assertSame(p, s.state);
        line(s, 5).click("$A$E").click(((gameoflogic.SelectSentenceCore) s.state).buttonDone);
        assertEquals("{2}Ax0&P0x0P1x0", last(p));
        line(line(line(s, 2).click("$E$B"), 3), 4);             // a0 in the consequent, then in the premise
        assertEquals(7, p.lines.size());
    }

    @Test
    void addLineMergesDependenciesAndDischargesTheAssumption() {
        Proof p = proof(new Sketch(dir), true, "p0", "p1", "p2", "p3", "p4", "p5");
        Formula f = new Formula("p0");
        p.addLine(new int[] {3, 0}, NONE, NONE, f, "R");
        p.addLine(new int[] {5, 1, 3}, NONE, NONE, f, "R");
        p.addLine(new int[] {6, 7}, NONE, NONE, f, "R");
        assertEquals("{1,2,4,6}p0", last(p));
        p.addLine(new int[] {8}, NONE, new int[] {3}, f, "R");
        assertEquals("{1,2,6}p0", last(p));
        assertEquals("R 4!,9", p.lines.get(9).rule);
    }

    @Test
    void checkProofNamesWhatIsWrong() {
        Sketch s = new Sketch(dir);
        Formula[] premises = {new Formula(">p0p1"), new Formula("p0")};
        Formula p1 = new Formula("p1"), p2 = new Formula("p2");
        Proof p = s.new Proof(s.state, "", true, premises, p1, 0, "", "");
        assertEquals("Leerer Beweis", p.checkProof());
        p.addAssertion(premises[0]);
        assertEquals("Formel stimmt nicht mit Beweisziel überein!", p.checkProof());
        p.addAssertion(premises[1]);
        p.addAssertion(p2);
        p.addLine(new int[] {0, 1}, NONE, NONE, p1, "R");
        assertNull(p.checkProof());
        p.addLine(new int[] {3, 2}, NONE, NONE, p1, "R");
        assertEquals("Zusätzliche Annahme: '" + s.formatFormula(p2) + "'!", p.checkProof());
    }
}
