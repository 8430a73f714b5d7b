/*
 * Tests walk the hub. Start leads to a Hub of nine planet buttons; a first click selects a planet
 * and a second opens its ProblemSet. Solving a problem marks its id in config, which unlocks the
 * problems that depend on it, changes the planet's percentage and is read back by a new Sketch on
 * the same directory. The second test marks every problem solved and then opens each problem of
 * each planet to confirm that it starts and paints.
 */
package de.norvilin.gameoflogic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubTest {
    @TempDir
    Path dir;

    @Test
    void planetsProblemSetsAndProgress() throws Exception {
        Sketch s = new Sketch(dir);
        s.click("Start").paint();
        gameoflogic.Hub hub = (gameoflogic.Hub) s.state;
        List<gameoflogic.Button> planets = hub.buttons;
        assertEquals(9, planets.size());
        for (int i = 0; i != planets.size(); i++)
            assertEquals(i == 0, planets.get(i).enabled, planets.get(i).label);
        assertTrue(planets.get(0).label.endsWith("\n0%"));

        // The first click selects a planet, the second opens its problem set.
        s.click(planets.get(0)).click(planets.get(0)).paint();
        gameoflogic.ProblemSet set = (gameoflogic.ProblemSet) s.state;
        gameoflogic.Button formal = button(set, "lang_formal"), signs = button(set, "lang_propositional_signs");
        assertTrue(formal.enabled);
        // lang_propositional_signs stays disabled until lang_formal is solved.
        assertFalse(signs.enabled);

        // An info chapter shows its pages in order and is solved on leaving.
        String[] infos = set.problems.get(formal).infos;
        s.click(formal).click(formal);
        // infos[0] is the title, and each later entry is one page, reached by Weiter.
        for (int i = 1; i != infos.length; i++) {
            gameoflogic.Info page = (gameoflogic.Info) s.paint().state;
            assertEquals(infos[0], page.title);
            assertEquals(infos[i], page.info);
            s.click("Weiter");
        }
        // After the last page the state returns to the very same set, and leaving the chapter
        // marks it solved.
        assertSame(set, s.paint().state);
        assertTrue(s.config.isSolved("lang_formal"));
        assertTrue(formal.done);
        assertTrue(signs.enabled);

        s.click("Hub").paint();
        assertFalse(planets.get(0).label.endsWith("\n0%"));
        assertTrue(new Sketch(dir).config.isSolved("lang_formal"));

        // The hub writes the problems' dependency graph.
        s.type('d');
        List<String> dot = Files.readAllLines(dir.resolve("dependencies.dot"));
        assertTrue(dot.contains("    lang_formal -> lang_propositional_signs"));
        assertEquals(9, dot.stream().filter(l -> l.startsWith("  subgraph cluster_")).count());
    }

    @Test
    void everyProblemOfEveryPlanetStartsAndPaints() {
        Sketch s = new Sketch(dir);
        s.click("Start");
        gameoflogic.Hub hub = (gameoflogic.Hub) s.state;
        for (gameoflogic.Button planet : hub.buttons)
            for (gameoflogic.Problem[] row : ((gameoflogic.Hub.Planet) planet).problems)
                for (gameoflogic.Problem p : row)
                    if (!p.id.equals("")) s.config.setSolved(p.id);
        for (gameoflogic.Button planet : hub.buttons) {
            s.paint().click(planet).click(planet).paint();
            gameoflogic.ProblemSet set = (gameoflogic.ProblemSet) s.state;
            for (gameoflogic.Button b : set.problems.keySet()) {
                assertTrue(b.enabled, b.label);
                s.click(b).click(b).paint();
                // Every problem button must lead to a new state. A ParamSelect needs buttonDone
                // before the problem itself starts.
                assertNotSame(set, s.state, b.label);
                if (s.state instanceof gameoflogic.ParamSelect)
                    s.click(((gameoflogic.ParamSelect) s.state).buttonDone).paint();
                // The set is restored directly instead of by navigating back.
                s.state = set;
            }
            s.click("Hub");
        }
    }

    static gameoflogic.Button button(gameoflogic.ProblemSet set, String id) {
        // Finds the button whose Problem has this id; orElseThrow fails the test if there is none.
        return set.problems.entrySet().stream().filter(e -> e.getValue().id.equals(id)).findFirst().orElseThrow().getKey();
    }
}
