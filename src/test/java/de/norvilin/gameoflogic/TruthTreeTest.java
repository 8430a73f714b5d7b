/*
 * Tests tableaux of TruthTree both through taps on nodes and rule buttons and through direct calls
 * to Node.execute, incorrect and unfinished. Formulas are written in prefix notation, such as
 * "&p0p1" for a conjunction. dump turns a whole subtree into one string so that a tree is compared
 * in a single assertion. node finds a node by its formula text, and tree makes a fresh tableau the
 * current state. Steps are numbered from 1, and undo takes back the highest.
 */
package de.norvilin.gameoflogic;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.norvilin.gameoflogic.gameoflogic.Formula;
import de.norvilin.gameoflogic.gameoflogic.Message;
import de.norvilin.gameoflogic.gameoflogic.TruthTree;
import de.norvilin.gameoflogic.gameoflogic.TruthTree.Node;

import processing.data.IntList;

/** Builds tableaux through the clicks of TruthTree, and checks the rules beneath them. */
class TruthTreeTest {
    @TempDir
    Path dir;

    /** Taps node n at its row and across its width. */
    static void tap(Sketch s, Node n) {
        // A node's row is its depth: the tap lands at height depth + 0.5, in the middle of its
        // width.
        int depth = 0;
        for (Node m = n.parent; m != null; m = m.parent) depth++;
        s.click(n.x + n.w / 2, depth + 0.5f);
    }

    /** The first node, depth first, that holds f. */
    static Node node(Node n, String f) {
        // The search goes in preorder, so with duplicate formulas the one highest and leftmost is
        // found.
        if (n.formula.toString().equals(f)) return n;
        for (Node c : n.children) {
            Node r = node(c, f);
            if (r != null) return r;
        }
        return null;
    }

    /** The subtree: formula, ^step and rule, x and the node closed onto, [children|...]. */
    static String dump(Node n) {
        // Example: "&p0p1^1K[p0[p1]]" is a root expanded in step 1 by K, with child p0 and
        // grandchild p1. "p0^2xp" marks a node closed in step 2 onto the node after the x.
        String r = n.formula + (n.step > 0 ? "^" + n.step + n.rule : "") + (n.closed != null ? "x" + n.closed.formula : "");
        return n.children.isEmpty() ? r : r + n.children.stream().map(TruthTreeTest::dump).collect(joining("|", "[", "]"));
    }

    /** A predicate tableau of the formulas as one chain, shown as the current state. */
    static TruthTree tree(Sketch s, int difficulty, String... fs) {
        // The formulas form one chain, the first at the root and each next one as the only child
        // of the one before.
        TruthTree t = s.new TruthTree(s.state, false, Arrays.stream(fs).map(Formula::new).toArray(Formula[]::new), difficulty, "", "");
        s.state = t;
        return t;
    }

    @Test
    void dilemma() {
        Sketch s = new Sketch(dir);
        s.state = ProofTest.problem(s.makeProblemsTruthTreePropositional(),
                "truth_tree_propositional_implication_dilemma").run(s.state);
        TruthTree t = (TruthTree) s.state;
        Node n;
        // Expands or closes whatever the tree itself calls unfinished, as long as there is any.
        for (int i = 0; i != 40 && (n = t.root.unfinished()) != null; i++) {
            tap(s, n);
            // A literal is closed by tapping the nearest ancestor that holds its complement;
            // without one, m runs to null and the loop throws.
            if (n.formula.isLiteral()) {
                Node m = n.parent;
                while (!gameoflogic.invert(m.formula).equals(n.formula)) m = m.parent;
                tap(s, m);
            } else {
                // Any other node is expanded with the button that tableauType names for its
                // formula.
                s.click(gameoflogic.tableauType(n.formula));
            }
        }
        assertTrue(t.root.isClosed());
        s.click("Fertig");
        assertTrue(s.config.isSolved("truth_tree_propositional_implication_dilemma"));
    }

    /** Job: a propositional tableau of one's own formula, with a wrong step, undo and check. */
    @Test
    void ownFormula() {
        Sketch s = new Sketch(dir);
        s.open(p -> p instanceof gameoflogic.ProblemTruthTreeSelect && ((gameoflogic.ProblemTruthTreeSelect) p).fe.propositional);
        s.build(new Formula("&-p0vp0p1"));
        s.click(((gameoflogic.FormulaEditor) s.state).buttonDone);
        TruthTree t = (TruthTree) s.state;
        tap(s, t.root);
        s.click("D").click("Fertig");
        assertEquals("Schritt 1 inkorrekt!", ((Message) s.state).info);
        s.click("zur Aufgabe").click("\u232b");
        tap(s, t.root);
        s.click("K");
        tap(s, node(t.root, "vp0p1"));
        s.click("D").click("Fertig");
        assertEquals("Unvollständig", ((Message) s.state).title);
        // The check leaves the unfinished literal p0 selected, so the single tap on -p0 that
        // follows closes p0 onto it in step 3.
        assertSame(node(t.root, "p0"), t.curNode);
        s.click("zur Aufgabe"); // with the unfinished literal selected
        tap(s, node(t.root, "-p0"));
        assertEquals("&-p0vp0p1^1K[-p0[vp0p1^2D[p0^3x-p0|p1]]]", dump(t.root));
        s.click("Fertig");
        assertEquals("Alles richtig", ((Message) s.state).title);
    }

    /** Job: a quantifier rule problem, opened in its planet and solved by clicks. */
    @Test
    void quantifierProblem() {
        Sketch s = new Sketch(dir);
        s.open("truth_tree_quant_e");
        while (s.state instanceof gameoflogic.Info) s.click(s.state.buttons.get(0));
        TruthTree t = (TruthTree) s.state;
        tap(s, t.root);
        s.click("K");
        tap(s, node(t.root, "Ex0P0x0"));
        // At difficulty 0 only the fitting rule can be pressed.
        assertEquals("E", t.buttons.stream().skip(2).filter(b -> b.enabled).map(b -> b.label).collect(joining()));
        s.click("E");
        tap(s, node(t.root, "Ax0-P0x0"));
        s.click("A");
        tap(s, node(t.root, "-P0a0"));
        // Tapping the literal, then its complement, closes the branch.
        tap(s, node(t.root, "P0a0"));
        s.click("Fertig");
        assertTrue(s.config.isSolved("truth_tree_quant_e"));
    }

    @Test
    void eachRuleExtendsTheTreeAndAWrongOneIsRefused() {
        Sketch s = new Sketch(dir);
        String[][] cases = {
            {"K", "&p0p1", "[p0[p1]]"}, {"NK", "-&p0p1", "[-p0|-p1]"}, {"D", "vp0p1", "[p0|p1]"},
            {"ND", "-vp0p1", "[-p0[-p1]]"}, {"I", ">p0p1", "[-p0|p1]"}, {"NI", "->p0p1", "[p0[-p1]]"},
            {"B", "#p0p1", "[p0[p1]|-p0[-p1]]"}, {"NB", "-#p0p1", "[p0[-p1]|-p0[p1]]"}, {"DN", "--p0", "[p0]"}};
        for (String[] c : cases) {
            TruthTree t = tree(s, 2, c[1]);
            assertTrue(t.root.execute(1, c[0]), c[0]);
            assertEquals(c[1] + "^1" + c[0] + c[2], dump(t.root));
        }
        // A and NE instantiate for every constant above and below on the branch, in one branch;
        // E and NA take the first constant the branch does not use.
        String[][] quantified = {
            {"A", "R0a2a0", "Ax0P0x0", "R0a2a0[Ax0P0x0^1A[P0a0[P0a2]]]"},
            {"NE", "R0a2a0", "-Ex0P0x0", "R0a2a0[-Ex0P0x0^1NE[-P0a0[-P0a2]]]"},
            {"E", "R0a0a2", "Ex0P0x0", "R0a0a2[Ex0P0x0^1E[P0a1]]"},
            {"NA", "-Ax0P0x0", "P0a0", "-Ax0P0x0^1NA[P0a0[-P0a1]]"}};
        // The quantified formula is whichever of the two contains x; the other one puts constants
        // on the branch. Example: E under R0a0a2 introduces a1, the smallest index not in use.
        for (String[] c : quantified) {
            TruthTree t = tree(s, 2, c[1], c[2]);
            assertTrue((c[1].contains("x") ? t.root : t.root.children.get(0)).execute(1, c[0]));
            assertEquals(c[3], dump(t.root), c[0]);
        }
        // Each rule here does not fit its formula, so execute returns false and the tree keeps
        // only its root.
        for (String[] c : new String[][] {{"K", "p0"}, {"DN", "-p0"}, {"DN", "&p0p1"}, {"A", "&p0p1"}, {"K", "Ax0P0x0"}, {"NA", "-p0"}, {"DN", "-P0a0"}, {"K", "R0a0a1"}}) {
            TruthTree t = tree(s, 2, c[1]);
            assertFalse(t.root.execute(1, c[0]), c[0]);
            assertEquals(c[1], dump(t.root));
        }
        // Below difficulty 2 a click refuses a rule of another type; an expanded node takes none.
        TruthTree t = tree(s, 1, "&p0p1");
        tap(s, t.root);
        s.click("D").click("K");
        tap(s, t.root);
        s.click("K");
        assertEquals("&p0p1^1K[p0[p1]]", dump(t.root));
        assertEquals(1, (int) t.step);
    }

    @Test
    void onlyAnUnexpandedLiteralClosesOntoItsComplementOnItsPath() {
        Sketch s = new Sketch(dir);
        // The disjunction is the root, with -p0 and p0 below it, so its branches are added under
        // p0.
        TruthTree t = tree(s, 1, "vp1-p1", "-p0", "p0");
        tap(s, t.root);
        s.click("D");
        Node p1 = node(t.root, "p1"), notP1 = node(t.root, "-p1");
        // Neither tap pair closes anything: p1 is on the other branch, and -p0 is not the
        // complement of -p1; the dump shows no step 2.
        tap(s, notP1);
        tap(s, p1); // the complement on the other branch
        tap(s, notP1);
        tap(s, node(t.root, "-p0")); // no complement
        assertEquals("vp1-p1^1D[-p0[p0[p1|-p1]]]", dump(t.root));
        assertSame(node(t.root, "p0"), t.root.unfinished());
        tap(s, node(t.root, "p0"));
        tap(s, node(t.root, "-p0"));
        assertNull(t.root.unfinished());
        assertEquals("vp1-p1^1D[-p0[p0^2x-p0[p1|-p1]]]", dump(t.root));
        // -p0 now counts one closing onto it.
        assertEquals(1, node(t.root, "-p0").closing);
    }

    @Test
    void checkListsTheWrongStepsAndFindsTheUnfinishedNode() {
        Sketch s = new Sketch(dir);
        TruthTree t = tree(s, 2, "-p0", "vp0p1");
        Node or = t.root.children.get(0);
        assertSame(or, t.root.unfinished());
        tap(s, or);
        s.click("I"); // the rule of a conditional
        tap(s, node(or, "p1"));
        // At difficulty 2, p1 closes onto -p0 even though they are not complements. So the tree
        // holds two wrong steps, both listed by incorrect, and still has no unfinished node.
        tap(s, t.root); // from difficulty 2 on any literal above closes
        assertEquals("-p0[vp0p1^1I[-p0|p1^2x-p0]]", dump(t.root));
        IntList wrong = new IntList();
        t.root.incorrect(wrong);
        assertArrayEquals(new int[] {1, 2}, wrong.array());
        assertNull(t.root.unfinished());
    }

    @Test
    void undoTakesBackExactlyTheLastStep() {
        Sketch s = new Sketch(dir);
        TruthTree t = tree(s, 2, "&-p0vp0p1");
        // seen keeps the dump after each step, index by index, so that each undo can be compared
        // with the state before it.
        List<String> seen = new ArrayList<>(List.of(dump(t.root)));
        tap(s, t.root);
        s.click("K");
        seen.add(dump(t.root));
        tap(s, node(t.root, "vp0p1"));
        s.click("D");
        seen.add(dump(t.root));
        Node notP0 = node(t.root, "-p0");
        tap(s, node(t.root, "p0"));
        tap(s, notP0);
        seen.add(dump(t.root));
        // From step 3 down, each round checks the dump and the step count, then undoes; the last
        // round undoes with no step left, and the tree stays as seen[0].
        for (int i = 3; i != -1; i--) {
            assertEquals(seen.get(i), dump(t.root));
            assertEquals(i, (int) t.step);
            s.click(t.buttonUndo);
        }
        assertEquals(seen.get(0), dump(t.root));
        // Undoing the closing step also resets the count of closings on -p0 to 0.
        assertEquals(0, notP0.closing);
    }
}
