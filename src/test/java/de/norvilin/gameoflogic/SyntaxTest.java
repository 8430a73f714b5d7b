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
            assertTrue(syntax.p.done[syntax.p.cur], syntax.tasks[syntax.p.cur].task);
            s.click(syntax.buttonDone);
        }
    }

    @Test
    void translationsOfBothLanguages() {
        for (boolean propositional : new boolean[] {true, false}) {
            Sketch s = new Sketch(dir);
            gameoflogic.Problem[] row = s.makeProblemsTranslation(propositional);
            gameoflogic.State menu = s.state;
            s.state = row[1].run(menu);
            s.paint();
            solveAll(s);
            assertSame(menu, s.state);
            assertTrue(s.config.isSolved(row[1].id));
        }
    }
}
