package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Closes the tableau of an implication problem through the clicks of TruthTree. */
class TruthTreeTest {
    @TempDir
    Path dir;

    /** Taps node n at its row and across its width. */
    static void tap(Sketch s, gameoflogic.TruthTree.Node n) {
        int depth = 0;
        for (gameoflogic.TruthTree.Node m = n.parent; m != null; m = m.parent) depth++;
        s.click(n.x + n.w / 2, depth + 0.5f);
    }

    @Test
    void dilemma() {
        Sketch s = new Sketch(dir);
        s.state = ProofTest.problem(s.makeProblemsTruthTreePropositional(),
                "truth_tree_propositional_implication_dilemma").run(s.state);
        gameoflogic.TruthTree t = (gameoflogic.TruthTree) s.state;
        gameoflogic.TruthTree.Node n;
        // Expands or closes whatever the tree itself calls unfinished, as long as there is any.
        for (int i = 0; i != 40 && (n = t.root.unfinished()) != null; i++) {
            tap(s, n);
            if (n.formula.isLiteral()) {
                gameoflogic.TruthTree.Node m = n.parent;
                while (!gameoflogic.invert(m.formula).equals(n.formula)) m = m.parent;
                tap(s, m);
            } else {
                s.click(gameoflogic.tableauType(n.formula));
            }
        }
        assertTrue(t.root.isClosed());
        s.click("Fertig");
        assertTrue(s.config.isSolved("truth_tree_propositional_implication_dilemma"));
    }
}
