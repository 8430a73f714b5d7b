/*
 * Runs the game's sketch headless for the tests. The constructor puts an offscreen renderer and a
 * surface without a window into PApplet's fields by reflection, then runs setup. Input helpers
 * turn the states' virtual coordinates into pixels and call the mouse and key handlers. They
 * return this, so steps chain, and callers paint after a click that changes the state before they
 * read it. open, build, choose and answerAll build on these taps to go from the title through hub
 * and problem set, to build formulas recursively in the editor and to answer quizzes.
 */
package de.norvilin.gameoflogic;

import java.lang.reflect.Field;
import java.nio.file.Path;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PSurfaceNone;

/**
 * Runs the real sketch with no display: the real setup() on an offscreen Java2D renderer with a
 * surface that opens no window, and a sketch path in the given folder, where .gameoflogic is kept.
 * Clicks go through the desktop's mouse handlers at the virtual coordinates of the states, keys
 * through keyPressed.
 */
class Sketch extends gameoflogic {
    /**
     * Set by the exit override and read by the tests instead of a JVM exit.
     */
    boolean exited;

    Sketch(Path dir) {
        // The size is set on both the renderer and the sketch, since no surface is there to set
        // width and height.
        PGraphicsJava2D pg = new PGraphicsJava2D();
        pg.setParent(this);
        pg.setPrimary(false);
        pg.setSize(1920, 1080);
        g = pg;
        width = 1920;
        height = 1080;
        set("sketchPath", dir.toString());
        set("surface", new PSurfaceNone(pg));
        // setup draws, so it runs between beginDraw and endDraw of the offscreen renderer.
        pg.beginDraw();
        setup();
        pg.endDraw();
    }

    /**
     * The fields are private in PApplet, so they are set by reflection; any failure becomes an
     * IllegalStateException.
     */
    private void set(String name, Object value) {
        try {
            Field f = PApplet.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Processing's exit would end the test's JVM. */
    @Override
    public void exit() {
        exited = true;
    }

    /** Puts the mouse at the virtual point (x, y). */
    Sketch at(float x, float y) {
        // width / 32 is integer division: 1920 / 32 = 60, while 1080 / 19.285715 is about 56, so
        // the scale is about 56. Example: (16, 8.5) maps to the centre (960, 540), and x = 17 maps
        // to about 1016.
        float scale = Math.min(width / 32, height / 19.285715f);
        mouseX = Math.round((x - 16) * scale + width * 0.5f);
        mouseY = Math.round((y - 8.5f) * scale + height * 0.5f);
        return this;
    }

    /** A short tap at the virtual point (x, y). */
    Sketch click(float x, float y) {
        // Press and release at the same point, with no movement between them.
        at(x, y).mousePressed();
        mouseReleased();
        return this;
    }

    Sketch click(Button b) {
        return click(b.x + b.w / 2, b.y + b.h / 2);
    }

    /** Clicks the first button of the current state that shows the label. */
    Sketch click(String label) {
        // Only the first button with an equal label is clicked; with none, the error names the
        // state's class.
        for (Button b : state.buttons) {
            if (b.label.equals(label)) {
                return click(b);
            }
        }
        throw new AssertionError("no button '" + label + "' in " + state.getClass().getSimpleName());
    }

    Sketch type(char k) {
        // keyPressed reads the key field, so it has to be set first.
        key = k;
        keyPressed();
        return this;
    }

    /**
     * Builds f in the formula editor that is the current state through its own buttons, and
     * returns the box that holds it, selected. Atoms come from the editor's selection dialogs, a
     * quantification from its body with a fresh constant, which the quantifier button binds.
     */
    FormulaBox build(Formula f) {
        FormulaEditor fe = (FormulaEditor) state;
        for (Button b : fe.buttons) {
            // A box that already holds f is reused by selecting it, so a repeated subformula is
            // not built twice.
            if (b instanceof FormulaBox && ((FormulaBox) b).f.equals(f)) {
                return (FormulaBox) click(b).box(f);
            }
        }
        // The operand is built first; then the NOT button is pressed and the operand's box is
        // clicked.
        if (f.op == opNOT) {
            FormulaBox sub = build(f.get(0));
            click(fe.buttonNOT).click(sub);
        } else if (f.isQuantification()) {
            // c is the smallest constant index that f does not use yet. The body is built with
            // that constant in place of the bound variable, and the dialog then binds c again.
            int c = 0;
            while (f.allTerminals(opIndConst).contains(c)) c++;
            build(new Formula(f.get(1), f.get(0), new Formula(opIndConst, c)));
            click(f.op == opFORALL ? fe.buttonFORALL : fe.buttonEXISTS);
            // In the quantifier dialog, row 0 takes the constant and row 1 the variable.
            choose(0, c).choose(1, f.get(0).value).click(((SelectSentenceCore) state).buttonDone);
        } else if (f.op == opPredicate) {
            click(fe.buttonPredicate).choose(0, f.get(0).value).choose(1, f.value)
                    .click(((SelectSentenceCore) state).buttonDone);
        } else if (f.op == opRelation || f.op == opIdentity) {
            click(f.op == opRelation ? fe.buttonRelation : fe.buttonIdentity)
                    .choose(1, f.get(0).value).choose(0, f.get(1).value);
            if (f.op == opRelation) choose(2, f.value);
            click(((SelectSentenceCore) state).buttonDone);
        } else {
            // A binary formula is made by selecting the left box, pressing every button labelled
            // with the operator between dollar signs, then clicking the right box.
            FormulaBox left = build(f.get(0)), right = build(f.get(1));
            click(left);
            for (Button b : fe.buttons) {
                if (b.label.equals("$" + f.op.character + "$")) click(b);
            }
            click(right);
        }
        return box(f);
    }

    private FormulaBox box(Formula f) {
        FormulaEditor fe = (FormulaEditor) state;
        // The check runs only when Java assertions are on.
        assert fe.curFormula.f.equals(f) : fe.curFormula.f + " built for " + f;
        return fe.curFormula;
    }

    /** Picks the button of the given value in a row of the selection dialog. */
    Sketch choose(int row, int value) {
        SelectSentenceCore sel = (SelectSentenceCore) state;
        for (Button b : sel.buttons.get(row)) {
            // The int is compared with the stored value after unboxing.
            if (sel.value.get(b) == value) return click(b);
        }
        throw new AssertionError("no value " + value + " in row " + row);
    }

    /** Answers every question of a MultipleChoice right, through its buttons, until it leaves. */
    Sketch answerAll() {
        MultipleChoice mc = (MultipleChoice) state;
        // The loop ends once the MultipleChoice is no longer the current state.
        while (state == mc) {
            // The first two buttons are skipped. Each answer button whose mark differs from what
            // okay says of its label is clicked to toggle it.
            for (Button b : mc.buttons.subList(2, mc.buttons.size())) {
                if (mc.tests[mc.p.cur].okay(b.label) != b.mark) click(b);
            }
            // nextButton is clicked twice, with a paint between the clicks.
            click(mc.nextButton).paint().click(mc.nextButton);
        }
        return this;
    }

    /**
     * Opens a problem the way a player does: Start on the title screen, its planet in the hub and
     * the problem in the planet's problem set, each selected by one click and opened by a second.
     * The problem's requirements are marked solved first. Returns the problem.
     */
    Problem open(String id) {
        return open(p -> p.id.equals(id));
    }

    Problem open(java.util.function.Predicate<Problem> which) {
        if (state instanceof Title) click("Start");
        Hub hub = (Hub) state;
        for (Button b : hub.buttons) {
            for (Problem[] row : ((Hub.Planet) b).problems) {
                for (Problem p : row) {
                    if (which.test(p)) {
                        // Every requirement is marked solved first, so that the problem can be
                        // reached.
                        for (String r : p.requires) config.setSolved(r);
                        // A planet still selected from before opens at the first click.
                        if (paint().state == hub && hub.curPlanet != b) click(b);
                        click(b).paint();
                        ProblemSet set = (ProblemSet) state;
                        for (java.util.Map.Entry<Button, Problem> e : set.problems.entrySet()) {
                            // Two clicks on the problem's button: the first selects it, the second
                            // opens it.
                            if (e.getValue() == p) click(e.getKey()).click(e.getKey()).paint();
                        }
                        return p;
                    }
                }
            }
        }
        throw new AssertionError("no such problem");
    }

    /** Paints the current state the way draw() does. */
    Sketch paint() {
        // Setting dirty makes draw paint even when nothing else changed.
        dirty = true;
        g.beginDraw();
        draw();
        g.endDraw();
        return this;
    }
}
