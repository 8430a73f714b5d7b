/*
 * Tests cover Progress, which tracks a fixed number of tasks under an id, and MultipleChoice,
 * which grades picks through it. set records whether the answer is right and enters checking. next
 * leaves checking and moves to the next task not yet done, wrapping round. Once every task is
 * right, the id is marked solved in config, unless the id is empty.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressTest {
    @TempDir
    Path dir;

    @Test
    void nextSkipsDoneTasksCyclingAndTheLastRightAnswerSolves() {
        Sketch s = new Sketch(dir);
        gameoflogic.Progress p = s.new Progress("quiz", 3);
        // The first answer belongs to task 0, where cur starts.
        p.set(true);
        assertTrue(p.checking);
        p.next();
        assertFalse(p.checking);
        assertEquals(1, p.cur);
        p.set(false);
        p.next();
        assertEquals(2, p.cur);
        p.set(true);
        p.next();
        // From task 2, next wraps around and skips task 0, which is done, so it returns to task 1.
        assertEquals(1, p.cur, "back to the task answered wrong");
        assertFalse(s.config.isSolved("quiz"));
        p.set(true);
        assertEquals(3, p.numCorrect());
        assertTrue(s.config.isSolved("quiz"));
        p.next();
        // With every task done, next leaves cur where it is.
        assertEquals(1, p.cur, "stays put once every task is done");

        gameoflogic.Progress unnamed = s.new Progress("", 1);
        unnamed.set(true);
        // An empty id is never marked solved.
        assertFalse(s.config.isSolved(""));
    }

    @Test
    void multipleChoiceGradesEveryAnswer() {
        Sketch s = new Sketch(dir);
        gameoflogic.MultipleChoiceTest one = new gameoflogic.MultipleChoiceTest("?", new String[] {"a"}, new String[] {"b", "c"});
        gameoflogic.MultipleChoiceTest two = new gameoflogic.MultipleChoiceTest("?", new String[] {"a", "b"}, new String[] {"c"});
        gameoflogic.State menu = s.state;

        // Single choice: a second choice replaces the first.
        s.state = s.new MultipleChoice(menu, "single", new gameoflogic.MultipleChoiceTest[] {one});
        s.click("b").click("a");
        gameoflogic.MultipleChoice mc = (gameoflogic.MultipleChoice) s.state;
        // With a single right answer, picking "a" after "b" unmarks "b".
        assertFalse(ConfigEditTest.button(s, "b").mark);
        s.click(mc.nextButton);
        assertTrue(mc.p.done[0]);
        // The first nextButton grades the task; the second, with everything done, returns to menu.
        s.paint().click(mc.nextButton);
        assertSame(menu, s.state);
        assertTrue(s.config.isSolved("single"));

        // Several right answers: all of them and nothing else.
        s.state = s.new MultipleChoice(menu, "multiple", new gameoflogic.MultipleChoiceTest[] {two});
        mc = (gameoflogic.MultipleChoice) s.state;
        s.click("a").click(mc.nextButton);
        assertFalse(mc.p.done[0], "one right answer missing");
        // Each nextButton after a wrong grade moves on, wrapping back to the only task. Only the
        // exact set of right picks passes.
        s.click(mc.nextButton).click("a").click("b").click("c").click(mc.nextButton);
        assertFalse(mc.p.done[0], "a wrong answer chosen");
        s.click(mc.nextButton).click("a").click("b").click(mc.nextButton);
        assertTrue(mc.p.done[0]);
        assertTrue(s.config.isSolved("multiple"));
    }
}
