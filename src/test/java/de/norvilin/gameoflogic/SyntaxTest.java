/*
 * Plays the formula-building problems in the editor. solveAll builds each task's first listed
 * solution with Sketch.build, presses Done to have it checked, requires it marked done, and
 * presses again to move on until the Syntax state is left. buildingFormulas also answers the first
 * task wrongly with a bare atom and checks that the task returns after the others and is done at
 * the end.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyntaxTest {
    @TempDir
    Path dir;

    /** Builds each task's solution in the editor and checks it, task by task. */
    static void solveAll(Sketch s) {
        gameoflogic.Syntax syntax = (gameoflogic.Syntax) s.state;
        while (s.state == syntax) {
            s.build(syntax.tasks[syntax.p.cur].solutions[0]);
            s.click(syntax.buttonDone).paint();
            // The first press checks and marks the task, so p.cur still points at it when this
            // line reads it; the second press moves on.
            assertTrue(syntax.p.done[syntax.p.cur], syntax.tasks[syntax.p.cur].task);
            s.click(syntax.buttonDone);
        }
    }

    @Test
    void translationsOfBothLanguages() {
        for (String id : new String[] {"sem_propositional_translation_tasks", "sem_predicate_translation_tasks"}) {
            Sketch s = new Sketch(dir);
            s.open(id);
            // The key runs on after the sentence, so the verdict stays above the editor's boxes.
            for (gameoflogic.SyntaxTask task : ((gameoflogic.Syntax) s.state).tasks) assertFalse(task.task.contains("<<br>>"), task.task);
            solveAll(s);
            assertInstanceOf(gameoflogic.ProblemSet.class, s.state);
            assertTrue(s.config.isSolved(id));
        }
    }

    /**
     * The syntax problems through hub and problem set: the help page and back, a wrong answer that
     * shows the solution and comes back after the other tasks, then every task built right.
     */
    @Test
    void buildingFormulas() {
        // The empty id stands for the random syntax problem, which has no id to be marked solved,
        // so isSolved is expected false for it.
        for (String id : new String[] {"lang_propositional_syntax", "lang_propositional_brackets", "lang_predicate_syntax", ""}) {
            Sketch s = new Sketch(dir);
            s.open(p -> id.isEmpty() ? p instanceof gameoflogic.ProblemSyntaxRandom : p.id.equals(id));
            QuizTest.pageThrough(s);
            gameoflogic.Syntax syntax = (gameoflogic.Syntax) s.state;
            s.click(syntax.buttonHelp).paint();
            // The help Info keeps the Syntax state as old; its first button leads back to it.
            assertSame(syntax, ((gameoflogic.Info) s.state).old);
            s.click(s.state.buttons.get(0)).paint();
            // A bare atom, "P0a0" for the predicate id and "p0" otherwise, is taken as a wrong
            // answer to the first task.
            s.build(new gameoflogic.Formula(id.contains("predicate") ? "P0a0" : "p0"));
            s.click(syntax.buttonDone).paint();
            assertTrue(syntax.p.checking);
            assertFalse(syntax.p.done[0]);
            s.click(syntax.buttonDone).paint();
            // After the wrong answer is shown, the second press goes on to task 1.
            assertEquals(1, syntax.p.cur);
            solveAll(s);
            assertInstanceOf(gameoflogic.ProblemSet.class, s.state);
            // done[0] is true only because the first task came back during solveAll.
            assertTrue(syntax.p.done[0]);
            assertEquals(!id.isEmpty(), s.config.isSolved(id));
        }
    }
}
