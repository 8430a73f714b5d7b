/*
 * Checks the multiple-choice quizzes of the syntax planets by working out each question's expected
 * answer from the text between its quotes and comparing it with the test's correct answers. Each
 * problem gets a fresh Sketch. open drives that Sketch to the quiz past its Info pages. quoted,
 * mainSign and type then classify the quoted sign or formula. finish answers everything through
 * the buttons and requires the problem to be marked solved.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The quizzes of the two syntax planets, each answered right through its buttons. */
class QuizTest {
    /**
     * JUnit gives every test method its own temporary folder, which Sketch uses as its sketch
     * path.
     */
    @TempDir
    Path dir;

    /**
     * Clicks the first button of each Info state and paints, so it relies on that button leading
     * on; it stops at the first state that is not an Info.
     */
    static void pageThrough(Sketch s) {
        while (s.state instanceof gameoflogic.Info) s.click(s.state.buttons.get(0)).paint();
    }

    /** Opens the quiz through hub and problem set, past its info pages. */
    static gameoflogic.MultipleChoiceTest[] open(Sketch s, String id) {
        s.open(id);
        pageThrough(s);
        // The cast fails if the state after the info pages is not a MultipleChoice.
        return ((gameoflogic.MultipleChoice) s.state).tests;
    }

    /** Answers the quiz right, which leads back to the problem set with the quiz solved. */
    static void finish(Sketch s, String id) {
        s.answerAll();
        assertInstanceOf(gameoflogic.ProblemSet.class, s.state);
        assertTrue(s.config.isSolved(id));
    }

    /** The text between the first and the last quote of a question. */
    static String quoted(gameoflogic.MultipleChoiceTest t) {
        // Example: for the question "Ist 'A ∧ B' ...?" this gives "A ∧ B". A question without any
        // quote makes substring(0, -1) throw.
        return t.question.substring(t.question.indexOf('\'') + 1, t.question.lastIndexOf('\''));
    }

    /** The main operator of a formula as shown: the loosest connective outside brackets, else its first sign. */
    static String mainSign(String f) {
        // The hair space is turned into a plain space so that the check for spaces around infix
        // connectives below also sees it.
        f = f.replace('\u200A', ' ');
        int d = 0, i = 0;
        // One pair of outer brackets is stripped only when the bracket at index 0 closes at the
        // last character: "(A ∧ B)" runs to the end, while for "(A) ∧ (B)" the depth drops to 0 at
        // index 2 and nothing is stripped.
        if (f.charAt(0) == '(') {
            while (i < f.length() - 1 && (d += f.charAt(i) == '(' ? 1 : f.charAt(i) == ')' ? -1 : 0) > 0) i++;
            if (i == f.length() - 1) f = f.substring(1, i);
        }
        String infix = "";
        d = 0;
        // Collects every character at depth 0 that has a space on both sides; the loop starts at 1
        // and stops before the end, so both neighbours exist.
        for (i = 0; i < f.length() - 1; i++) {
            char c = f.charAt(i);
            d += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (d == 0 && i > 0 && f.charAt(i - 1) == ' ' && f.charAt(i + 1) == ' ') infix += c;
        }
        // The first sign of this fixed order that occurs wins: for infix "∧∨" the result is ∧.
        for (char c : "↔→∧∨".toCharArray())
            if (infix.indexOf(c) >= 0) return "" + c;
        // With no infix connective the first character is returned, such as ¬ or ∀; an atomic
        // formula gives its letter, which is not in SIGNS.
        return f.substring(0, 1);
    }

    /**
     * SIGNS and TYPES are parallel: the index of a sign is the index of its type name.
     */
    static final String SIGNS = "¬∧∨→↔∀∃";
    static final String[] TYPES = {"Negation", "Konjunktion", "Disjunktion", "Implikation", "Bikonditional",
        "Allquantifikation", "Existenzquantifikation"};

    /** The type of a formula as shown, or null for an atomic one. */
    static String type(String f) {
        int k = SIGNS.indexOf(mainSign(f));
        // A sign outside SIGNS means an atomic formula, so the result is null.
        if (k != 0) return k < 0 ? null : TYPES[k];
        // For a negation the type depends on the main sign of the rest. "¬(A ∧ B)" gives index 1
        // and so "negierte Konjunktion". Index 4 takes "negiertes ". A negated atom gives index -1
        // and stays "Negation".
        int n = SIGNS.indexOf(mainSign(f.substring(1)));
        return n < 0 ? "Negation" : (n == 4 ? "negiertes " : "negierte ") + TYPES[n];
    }

    @Test
    void vocabulary() {
        // The signs of the default settings, and what each is in the language.
        String[] signs = {"ABCDE", "()", "¬", "∧", "∨", "→", "↔", "abcde", "xyz", "FGH", "RST", "∀", "∃", "="};
        String[] kinds = {"Satzbuchstabe", "Hilfszeichen", "Negationszeichen", "Konjunktionszeichen", "Disjunktionszeichen",
            "Implikationszeichen", "Bikonditionalzeichen", "Individuenkonstante", "Individuenvariable", "Prädikat",
            "Relation", "Allquantor", "Existenzquantor", "Identitätszeichen"};
        for (boolean prop : new boolean[] {true, false}) {
            Sketch s = new Sketch(dir);
            String id = prop ? "lang_propositional_signs" : "lang_predicate_signs";
            for (gameoflogic.MultipleChoiceTest t : open(s, id)) {
                int k = 0;
                while (!signs[k].contains(quoted(t))) k++;
                // Propositional quiz: the groups from index 7 on are "kein Zeichen". Predicate
                // quiz: only the sentence letters at index 0 are. Example: "x" lies in group 8, so
                // it is "kein Zeichen" in the propositional quiz and "Individuenvariable" in the
                // predicate quiz.
                String kind = prop ? (k < 7 ? kinds[k] : "kein Zeichen") : (k == 0 ? "kein Zeichen" : kinds[k]);
                assertTrue(List.of(t.correct).contains(kind), t.question);
            }
            finish(s, id);
        }
    }

    @Test
    void wellFormedFormulas() {
        for (String id : new String[] {"lang_propositional_wff", "lang_predicate_wff"}) {
            Sketch s = new Sketch(dir);
            // Only the number of questions is checked; finish then answers them through okay.
            assertEquals(10, open(s, id).length);
            finish(s, id);
        }
    }

    @Test
    void mainOperator() {
        for (String id : new String[] {"lang_propositional_formula_operators", "lang_propositional_formula_bracket_operators",
                "lang_predicate_formula_operators"}) {
            Sketch s = new Sketch(dir);
            for (gameoflogic.MultipleChoiceTest t : open(s, id))
                assertArrayEquals(new String[] {mainSign(quoted(t))}, t.correct, t.question);
            finish(s, id);
        }
    }

    @Test
    void formulaType() {
        for (boolean prop : new boolean[] {true, false}) {
            Sketch s = new Sketch(dir);
            String id = prop ? "lang_propositional_formula_types" : "lang_predicate_formula_types";
            for (gameoflogic.MultipleChoiceTest t : open(s, id)) {
                String type = type(quoted(t));
                // An atomic formula has a different expected name in each language.
                type = type != null ? type : prop ? "einfache Formel" : "atomare Formel";
                assertTrue(List.of(t.correct).contains(type), t.question);
            }
            finish(s, id);
        }
    }
}
