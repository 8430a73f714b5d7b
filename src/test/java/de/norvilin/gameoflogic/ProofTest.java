package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Solves a problem of each proof file through the clicks of Proof and its dialogs. */
class ProofTest {
    @TempDir
    Path dir;

    static gameoflogic.Problem problem(gameoflogic.Problem[][] rows, String id) {
        return Arrays.stream(rows).flatMap(Arrays::stream).filter(p -> p.id.equals(id)).findFirst().orElseThrow();
    }

    /** Taps line i (from 0) of the proof. */
    static Sketch line(Sketch s, int i) {
        return s.click(12, 2.5f + i);
    }

    /** Taps the formula editor's box that holds f. */
    static Sketch box(Sketch s, String f) {
        gameoflogic.Formula want = new gameoflogic.Formula(f);
        return s.click(s.state.buttons.stream()
                .filter(b -> b instanceof gameoflogic.FormulaBox && ((gameoflogic.FormulaBox) b).f.equals(want))
                .findFirst().orElseThrow());
    }

    @Test
    void modusTollens() {
        Sketch s = new Sketch(dir);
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
}
