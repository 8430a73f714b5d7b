/*
 * Tests cover Formula's prefix notation, in which an operator is one character and an atom is a
 * letter with an index, together with Sketch's display code. That display code covers
 * formatFormula with precedence or full brackets, filterFormula for $-delimited text, the
 * bracket-precedence counters, bound-variable normalisation and the well-formedness quiz.
 * wellFormed is a regex reducer that does not use the code under test; it serves as the oracle for
 * the quiz's strings.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parsing, formatting and comparing formulas with the default marks (sentence letters ABCDE). */
class FormulaTest {
    @TempDir
    Path dir;

    static gameoflogic.Formula f(String s) {
        return new gameoflogic.Formula(s);
    }

    /** The formula as shown, with its hair spaces as plain ones. */
    static String shown(Sketch s, String f, boolean full) {
        // formatFormula separates signs with U+200A hair spaces, and replacing them lets the
        // expected strings use plain spaces.
        return s.formatFormula(f(f), full).replace('\u200A', ' ');
    }

    @Test
    void parsingReadsThePrefixNotationBack() {
        for (String s : new String[] {">p0-p1", "&vp0p1p12", "R2a1a4", "-=a1a2", "Ex0Ax1R0x0x1", "Ax0>P0x0Ex1=x0x1"})
            assertEquals(s, f(s).toString());
        gameoflogic.Formula f = f("&vp0p1p12");
        assertSame(gameoflogic.opAND, f.op);
        // A compound formula has value -1, while an atom keeps its index, as p12 gives 12.
        assertEquals(-1, f.value);
        assertSame(gameoflogic.opOR, f.get(0).op);
        assertEquals(12, f.get(1).value);
        f = f("Ax1R0x1a3");
        // A quantifier's first child is its bound variable, with op opIndVar and value 1; the body
        // is the second child.
        assertSame(gameoflogic.opIndVar, f.get(0).op);
        assertEquals(1, f.get(0).value);
        assertEquals("R0x1a3", f.get(1).toString());
    }

    @Test
    void formatFormulaPrecedenceAssociativityAndFullBrackets() {
        Sketch s = new Sketch(dir);
        String[][] cases = {
            // prefix, by precedence, fully bracketed
            {">&p0p1p2", "A ∧ B → C", "((A ∧ B) → C)"},
            {"&>p0p1p2", "(A → B) ∧ C", "((A → B) ∧ C)"},
            {"#p0>p1p2", "A ↔ B → C", "(A ↔ (B → C))"},
            {"&p0vp1p2", "A ∧ (B ∨ C)", "(A ∧ (B ∨ C))"},
            {"&&p0p1p2", "A ∧ B ∧ C", "((A ∧ B) ∧ C)"},
            {"&p0&p1p2", "A ∧ B ∧ C", "(A ∧ (B ∧ C))"},
            {">>p0p1p2", "(A → B) → C", "((A → B) → C)"},
            {">p0>p1p2", "A → (B → C)", "(A → (B → C))"},
            {"-&p0-p1", "¬(A ∧ ¬B)", "¬(A ∧ ¬B)"},
            {"&=a0a1P0a2", "a = b ∧ Fc", "((a = b) ∧ Fc)"},
            {"-Ax0P0x0", "¬∀x Fx", "¬∀x Fx"},
            {"Ax0Ex1R1x0x1", "∀x ∃y Sxy", "∀x ∃y Sxy"},
            {"Ax0&P0x0=x0a0", "∀x(Fx ∧ x = a)", "∀x(Fx ∧ (x = a))"},
        };
        // The cases show that ∧ binds tighter than →, and → tighter than ↔. Chains of ∧ drop
        // brackets on either side, while chains of → keep them both ways.
        for (String[] c : cases) {
            assertEquals(c[1], shown(s, c[0], false), c[0]);
            assertEquals(c[2], shown(s, c[0], true), c[0]);
        }
        // The bracket problems' check compares the formulas as shown, so a regrouping of an
        // associative operator passes without full brackets, and nothing else does.
        assertTrue(s.new SyntaxTask("", false, new gameoflogic.Formula[] {f("vvp0p1p2")}).check(f("vp0vp1p2")));
        assertFalse(s.new SyntaxTask("", true, new gameoflogic.Formula[] {f("vvp0p1p2")}).check(f("vp0vp1p2")));
        assertFalse(s.new SyntaxTask("", false, new gameoflogic.Formula[] {f(">>p0p1p2")}).check(f(">p0>p1p2")));
    }

    @Test
    void filterFormulaMarks() {
        Sketch s = new Sketch(dir);
        // Only text between $ signs is turned into symbols. The cases fit a letter chosen by index
        // modulo the number of letters and a subscript of index divided by it, omitted when 0; for
        // example, p7 gives C₁ and x4 gives y₁.
        assertEquals("Ist C₁∧¬A wahr?", s.filterFormula("Ist $p7&-p0$ wahr?"));
        assertEquals("φ₄, y₁, T₁₂ und ¬1", s.filterFormula("$S12$, $x4$, $R38$ und $-1$"));
        assertEquals("(Fa=b) oder p0", s.filterFormula("$(P0a0=a1)$ oder p0"));
        assertEquals("∀ξ∃x", s.filterFormula("$Ac0$$Ex0"));
    }

    @Test
    void bracketPrecedenceCountsWhatPrecedenceLeavesOut() {
        Sketch s = new Sketch(dir);
        // bracketPrecedence is true when precedence lets a bracket be left out.
        // countBracketPrecedence counts such places: in "#&p0p1>p2&p3p4" these are the & under #,
        // the > under # and the & under >, which makes 3.
        for (String f : new String[] {">&p0p1p2", "#p0>p1p2", "v=a0a1P0a0"})
            assertTrue(s.bracketPrecedence(f(f)), f);
        for (String f : new String[] {"&>p0p1p2", "&&p0p1p2", "-&p0p1", ">p0-&p1p2", "Ax0&P0x0P1x0", "p0"})
            assertFalse(s.bracketPrecedence(f(f)), f);
        assertEquals(3, s.countBracketPrecedence(f("#&p0p1>p2&p3p4")));
        assertEquals(1, s.countBracketPrecedence(f("-#&p0p1p2")));
        assertEquals(1, s.countBracketPrecedence(f("Ax0&P0x0=x0a0")));
        // ((A → B) ∨ C) ∧ D needs every bracket, so the count is 0.
        assertEquals(0, s.countBracketPrecedence(f("&v>p0p1p2p3")));
    }

    @Test
    void translationCheckIgnoresTheNamesOfBoundVariables() {
        Sketch s = new Sketch(dir);
        // Bound variables are renumbered from x0 in quantifier order, and sibling scopes each
        // start again at x0.
        assertEquals("Ax0Ex1R0x0x1", f("Ax2Ex0R0x2x0").normalizeQuantification().toString());
        assertEquals("&Ax0P0x0Ex0P1x0", f("&Ax1P0x1Ex2P1x2").normalizeQuantification().toString());
        gameoflogic.SyntaxTask task = s.new SyntaxTaskVariants("", false, new gameoflogic.Formula[] {f("Ax0Ex1R0x0x1")});
        // SyntaxTaskVariants compares normalised formulas, so renaming x0 and x1 passes while
        // swapping their places in R0 fails. A plain SyntaxTask compares the names as written.
        assertTrue(task.check(f("Ax1Ex0R0x1x0")));
        assertFalse(task.check(f("Ax1Ex0R0x0x1")));
        assertFalse(s.new SyntaxTask("", false, new gameoflogic.Formula[] {f("Ax0Ex1R0x0x1")}).check(f("Ax1Ex0R0x1x0")));
    }

    /** Whether a string reduces to one formula, with atoms of the default marks. */
    static boolean wellFormed(String s, boolean prop) {
        // Atoms become φ: the letters A–E for propositions, or else F, G, H with one term, R, S, T
        // with two, or a bracketed identity.
        s = s.replace("\u200A", "").replaceAll(prop ? "[A-E]" : "[FGH][a-ex-z]|[RST][a-ex-z]{2}|\\([a-ex-z]=[a-ex-z]\\)", "φ");
        // Rewrites a negation, a quantified φ or a bracketed binary into φ until a pass changes
        // nothing; for example, (A∧¬B) becomes (φ∧¬φ), then (φ∧φ), then φ.
        for (String t = ""; !t.equals(s); )
            s = (t = s).replaceAll("¬φ|[∀∃][xyz]φ|\\(φ[∧∨→↔]φ\\)", "φ");
        return s.equals("φ");
    }

    @Test
    void wffQuizOffersFormulasBesideBrokenStrings() {
        Sketch s = new Sketch(dir);
        for (boolean prop : new boolean[] {true, false}) {
            gameoflogic.Problem wff = ProofTest.problem(prop ? s.makeProblemsLProp() : s.makeProblemsLPred(),
                    prop ? "lang_propositional_wff" : "lang_predicate_wff");
            for (int run = 0; run != 10; run++) {
                // Each run starts the problem anew from s.state and checks every test it yields.
                for (gameoflogic.MultipleChoiceTest t : ((gameoflogic.MultipleChoice) wff.run(s.state)).tests) {
                    assertTrue(t.correct.length > 0);
                    for (String c : t.correct) assertTrue(wellFormed(c, prop), c);
                    for (String c : t.incorrect) assertFalse(wellFormed(c, prop), c);
                }
            }
        }
    }
}
