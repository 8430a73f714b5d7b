package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;

public class gameoflogic extends PApplet {

    final int BLACK;
    final int GRAY;
    final int LTGRAY;
    final int WHITE;

    static final Operator opIndConst = new Operator('a');
    static final Operator opIndVar = new Operator('x');
    static final Operator opIdentity = new Operator('=');

    static final Operator opOR = new Operator('v');

    static final Operator opFORALL = new Operator('A');
    static final Operator opEXISTS = new Operator('E');

    SoundFile soundDing;

    PFont nFont;

    /**
     * Base screen. click, key and feedback return the next state, or this to stay.
     */
    class State {
        List<Button> buttons = new ArrayList<Button>();

        public Button find(float x, float y) {
            for (Button b : buttons) {
                // The first button containing the point wins. Returns null when none does.
                if (b.inside(x, y)) return b;
            }
            return null;
        }

        public void paint() {
            for (Button b : buttons) b.paint();
        }

        public void drag(float x, float y) {
        }

        public State click(float x, float y) {
            return this;
        }

        public State key(char k) {
            return this;
        }

        public State feedback(int feedback) {
            return this;
        }

    };

    class Proof extends State {
        Formula[] premises;
        Formula target;
        int steps;
        boolean propositional;
        List<Line> lines;
        int curline;
        int offset = 0;
        Button curOperator = null;
        boolean changed = false;

        @Override
        public void paint() {
            fill(BLACK);
            textAlign(LEFT);
            textFont(nFont);
            if (target != null) {
                String str = "Zu zeigen: '" + formatProof(premises, target) + "'" + (steps == 0 ? "" : " (\u00e2\u2030\u00a5" + steps + " Zeilen)");
                myText(str, 0, 0);
            } else if (curline != -1) {
                Line line = lines.get(curline);
                Formula[] premises = new Formula[line.deps.size()];
                int i = 0;
                for (int d : line.deps)
                    premises[i++] = lines.get(d).f;
                String str = "Zeile zeigt: '" + formatProof(premises, line.f) + "'";
                myText(str, 0, 0);
            }
            noStroke();
            // Starts at -1 so the row above the first visible one is drawn at y = 1, under the top
            // fade. Rows run down to y = 16.
            for (int i = -1; i < 15; ++i) {
                int l = i + offset;
                if (l >= 0 && lines.size() > l) {
                    if (curline == l) {
                        fill(GRAY);
                        myRect(0, 2 + i, 24.5f, 1);
                    }
                    fill(BLACK);
                    textAlign(RIGHT);
                    myText((l + 1) + ":", 1.5f, 2 + i);
                    myText(lines.get(l).rule, 24.5f, 2 + i);
                    textAlign(LEFT);
                    myText(lines.get(l).formatDeps(), 1.5f, 2 + i);
                    myText(formatFormula(lines.get(l).f), 6.0f, 2 + i);
                }
            }
            // Twenty stacked translucent white bands of growing height fade out the top edge from
            // y = 1 to 2. The next loop does the same for y = 16 to 17, with the outer edge most
            // opaque.
            for (int i = 0; i != 20; ++i) {
                fill(WHITE, 64);
                rect(0, 1.0f, 24.5f, i / 20.0f);
            }
            for (int i = 0; i != 20; ++i) {
                fill(WHITE, 64);
                rect(0, 17 - i / 20.0f, 24.5f, i / 20.0f);
            }
            super.paint();
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

        public void setCurline(int curline) {
            this.curline = curline;
            for (Button b : buttons) {
                // Use this instead of assigning curline, so each button's enabled flag matches the
                // selected line. A value of -1 means no line and passes null to canApply.
                b.enabled = canApply(b, this.curline == -1 ? null : lines.get(this.curline));
            }
        }

        public void setOperator(Button curOperator) {
            // At most one operator button stays marked.
            if (this.curOperator != null) this.curOperator.mark = false;
            this.curOperator = curOperator;
            if (this.curOperator != null) this.curOperator.mark = true;
        }

        class AndElim extends State {
            Proof p;

            AndElim(Proof p) {
                this.p = p;
                buttons.add(new Button(formatFormula(p.lines.get(p.curline).f.get(0)), 7.5f, 10.0f, 17.0f, 2.0f));
                buttons.add(new Button(formatFormula(p.lines.get(p.curline).f.get(1)), 7.5f, 12.5f, 17.0f, 2.0f));
            }

            @Override
            public State click(float x, float y) {
                Button b = find(x, y);
                if (b != null) {
                    // Any click returns to the proof. Only a click on a button adds a line, taking
                    // the chosen conjunct.
                    p.addLine(new int[]{Proof.this.curline}, new int[]{}, new int[]{},
                            p.lines.get(p.curline).f.get(b == buttons.get(0) ? 0 : 1), "$&$B");
                }
                return p;
            }

            @Override
            public void paint() {
                p.paint();
                noStroke();
                fill(WHITE, 191);
                // Dims the whole proof view before the dialog panel is drawn on top.
                rect(0, 0, 32, 17);
                fill(LTGRAY);
                rect(7.0f, 9.5f, 18.0f, 5.5f, 1.0f);
                super.paint();
            }
        }

        class ExistsIntro extends SelectSentenceCore {
            Proof p;

            ExistsIntro(Proof p) {
                super(p, p.lines.get(Proof.this.curline).f, opEXISTS);
                this.p = p;
            }

            @Override
            public State click(float x, float y) {
                // Once both selections are made, the flow moves on to choosing which occurrences
                // to replace, with the constant taken from column 0 and the variable from column
                // 1.
                State ns = super.click(x, y);
                if (ns == p) {
                    return new ExistsIntroSubst(p,
                            new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])),
                            new Formula(opIndVar, value.get(buttons.get(1)[selected[1]])));
                }
                return ns;
            }
        }

        class ExistsIntroSubst extends ReplaceSome {
            Proof p;

            ExistsIntroSubst(Proof p, Formula fo, Formula fn) {
                super(p, p.lines.get(Proof.this.curline).f, fo, fn);
                // The lookup entries point into the copy built by the superclass, which stays the
                // body of this new quantifier, so later toggles still change the formula that is
                // added as the line.
                f = new Formula(opEXISTS, -1, new Formula[]{fn, f});
                this.p = p;
            }

            @Override
            public State click(float x, float y) {
                State ns = super.click(x, y);
                if (ns == p) {
                    p.addLine(new int[]{p.curline}, new int[]{}, new int[]{}, f,
                            "$E$E(" + formatFormula(fn) + "/" + formatFormula(fo) + ")");
                }
                return ns;
            }
        }

        class ForallElim extends State {
            /**
             * Field initialisers run before the constructor body, so n is already set when the
             * buttons are built.
             */
            int n = numMarks(opIndConst);
            Proof p;

            ForallElim(Proof p) {
                this.p = p;
                for (int i = 0; i != n; ++i) {
                    // There is one 2.0-wide button per constant, with 0.5 gaps, centred on x = 16.
                    // For n = 3 the row is 7.0 wide and the buttons start at 12.5, 15.0 and 17.5.
                    buttons.add(new Button(formatMark(opIndConst, i), 16.0f - (n * 2.5f - 0.5f) * 0.5f + i * 2.5f, 7.5f, 2.0f, 2.0f));
                }
            }

            @Override
            public State click(float x, float y) {
                Button b = find(x, y);
                // A click outside the buttons plays a sound and keeps the dialog open; it never
                // cancels.
                if (b == null) {
                    soundDing.play();
                    return this;
                }
                int i;
                // Buttons were added in order 0..n-1, so the index found here is the constant's
                // number.
                for (i = 0; i < buttons.size() && buttons.get(i) != b; ++i) {
                }
                Formula all = p.lines.get(p.curline).f;
                Formula variable = all.get(0);
                Formula constant = new Formula(opIndConst, i);
                p.addLine(new int[]{p.curline}, new int[]{}, new int[]{}, new Formula(all.get(1), variable, constant),
                        "$A$B(" + formatFormula(constant) + "/" + formatFormula(variable) + ")");
                return p;
            }

            @Override
            public void paint() {
                p.paint();
                noStroke();
                fill(WHITE, 191);
                rect(0, 0, 32, 17);
                fill(LTGRAY);
                rect(16.0f - (n * 2.5f - 0.5f) * 0.5f - 0.5f, 7.0f, n * 2.5f + 0.5f, 3.0f, 1.0f);
                super.paint();
            }
        }

        class ForallIntro extends SelectSentenceCore {
            Proof p;

            ForallIntro(Proof p) {
                super(p, p.lines.get(p.curline).f, opFORALL);
                this.p = p;
                // constants occurring in the dependencies may not be generalised
                for (int d : Proof.this.lines.get(p.curline).deps) {
                    List<Integer> consts = p.lines.get(d).f.allTerminals(opIndConst);
                    for (Button b : buttons.get(0)) {
                        if (consts.contains(value.get(b))) b.enabled = false;
                    }
                }
                // The selection is rebuilt after disabling, so each column starts on its first
                // enabled button.
                selected = new int[buttons.size()];
                for (int i = 0; i != selected.length; ++i) {
                    int j;
                    for (j = 0; j < buttons.get(i).length && !buttons.get(i)[j].enabled; ++j) {
                    }
                    selected[i] = j;
                    buttons.get(i)[selected[i]].mark = true;
                }
                updateFormula();
            }

            @Override
            public State click(float x, float y) {
                State ns = super.click(x, y);
                if (ns == p) {
                    p.addLine(new int[]{p.curline}, new int[]{}, new int[]{}, f,
                            "$A$E(" + formatMark(opIndVar, value.get(buttons.get(1)[selected[1]])) + "/"
                            + formatMark(opIndConst, value.get(buttons.get(0)[selected[0]])) + ")");
                }
                return ns;
            }
        }

        class IdentityElim extends ReplaceSome {
            int[] lines;

            IdentityElim(Proof p, Formula formula, Formula fo, Formula fn, int[] lines) {
                super(p, formula, fo, fn);
                this.lines = lines;
            }

            @Override
            public State click(float x, float y) {
                State ns = super.click(x, y);
                if (ns == p) {
                    // The dependencies are exactly the line indices passed in.
                    p.addLine(lines, new int[]{}, new int[]{}, f, "$=$E");
                }
                return ns;
            }
        }

        class IdentityIntro extends State {
            int n = numMarks(opIndConst);
            Proof p;

            IdentityIntro(Proof p) {
                this.p = p;
                for (int i = 0; i != n; ++i) {
                    buttons.add(new Button(formatMark(opIndConst, i), 16.0f - (n * 2.5f - 0.5f) * 0.5f + i * 2.5f, 7.5f, 2.0f, 2.0f));
                }
            }

            @Override
            public State click(float x, float y) {
                Button b = find(x, y);
                if (b == null) {
                    soundDing.play();
                    return this;
                }
                int i;
                for (i = 0; i < buttons.size() && buttons.get(i) != b; ++i) {
                }
                Formula constant = new Formula(opIndConst, i);
                Formula identity = new Formula(opIdentity, -1, new Formula[]{constant, constant});
                // An identity of a constant with itself needs no dependencies.
                p.addLine(new int[]{}, new int[]{}, new int[]{}, identity, "$=$I");
                return p;
            }

            @Override
            public void paint() {
                p.paint();
                noStroke();
                fill(WHITE, 191);
                rect(0, 0, 32, 17);
                fill(LTGRAY);
                rect(16.0f - (n * 2.5f - 0.5f) * 0.5f - 0.5f, 7.0f, n * 2.5f + 0.5f, 3.0f, 1.0f);
                super.paint();
            }
        }

        class Line {
            List<Integer> deps;
            Formula f;
            String rule;

            Line(List<Integer> deps, Formula f, String rule) {
                this.deps = deps;
                this.f = f;
                this.rule = rule;
            }

            public String formatDeps() {
                String ret = "{";
                if (!deps.isEmpty()) {
                    // Indices are stored from 0 and shown from 1. Deps [0, 2] print "{1,3}", and
                    // no deps print "{}".
                    ret += deps.get(0) + 1;
                    for (int i = 1; i != deps.size(); ++i) {
                        ret += "," + (deps.get(i) + 1);
                    }
                }
                ret += "}";
                return ret;
            }
        }

        class MyFormulaEditor extends FormulaEditor {
            Formula orMode = null;
            Proof p;

            MyFormulaEditor(Proof p) {
                super(p, p.propositional, false, false);
                this.p = p;
            }

            @Override
            public State click(float x, float y) {
                State ns = super.click(x, y);
                if (ns == p) {
                    // If no formula is chosen, leaving the editor adds nothing.
                    if (curFormula == null) return ns;
                    if (orMode != null) {
                        // Choosing the very formula given to setOrMode, still unextended, leaves
                        // without a new line.
                        if (curFormula.f == orMode) return ns;
                        else if (curFormula.f.op == opOR && (curFormula.f.get(0).equals(orMode) || curFormula.f.get(1).equals(orMode))) {
                            p.addLine(new int[]{p.curline}, new int[]{}, new int[]{}, new Formula(curFormula.f), "$v$E");
                        } else {
                            soundDing.play();
                            return this;
                        }
                    } else {
                        // An assumption depends only on itself. p.lines.size() is the index one
                        // past the current last line.
                        p.addLine(new int[]{}, new int[]{p.lines.size()}, new int[]{}, curFormula.f, "A");
                    }
                }
                return ns;
            }

            @Override
            public void paint() {
                super.paint();
                if (orMode != null) {
                    fill(BLACK);
                    textFont(nFont);
                    textAlign(CENTER);
                    myText("Erweitere die Formel '" + formatFormula(orMode) + "'", 16, 0);
                }
            }

            public void setOrMode(Formula f) {
                orMode = f;
                if (orMode != null) {
                    for (Button b : buttons) {
                        if (b instanceof FormulaBox) {
                            FormulaBox fb = (FormulaBox) b;
                            // An equal formula already on screen is selected instead of adding a
                            // duplicate box.
                            if (fb.f.equals(f)) {
                                setFormula(fb);
                                return;
                            }
                        }
                    }
                    addFormula(f, true);
                }
            }
        }

        class ReplaceSome extends State {
            Button buttonDone = new Button("Fertig", 12.5f, 10.0f, 7.0f, 2.0f);
            Map<Button, Formula> lookup = new HashMap<Button, Formula>();
            Proof p;
            Formula f;
            Formula fo;
            Formula fn;

            ReplaceSome(Proof p, Formula formula, Formula fo, Formula fn) {
                this.p = p;
                f = new Formula(formula);
                this.fo = fo;
                this.fn = fn;
                number(f);
                // Without an occurrence of fo there is nothing to choose, so construction throws a
                // RuntimeException.
                if (lookup.isEmpty()) throw new RuntimeException("No instances");
                for (Button b : lookup.keySet()) {
                    // Buttons were first laid out 2.5 apart starting at 0. This shift centres the
                    // row of 2.0-wide buttons on x = 16. With two occurrences the row is 4.5 wide,
                    // so the buttons land at 13.75 and 16.25.
                    b.x += 16.0f - (lookup.size() * 2.5f - 0.5f) * 0.5f;
                    buttons.add(b);
                }
                buttons.add(buttonDone);
            }

            @Override
            public State click(float x, float y) {
                Button b = find(x, y);
                if (b == null) {
                    soundDing.play();
                    return this;
                }
                if (b == buttonDone) {
                    // at least one occurrence has to be replaced
                    boolean replaced = false;
                    for (Map.Entry<Button, Formula> entry : lookup.entrySet()) {
                        // Only positions recorded in lookup are checked, so a line is added only
                        // while at least one toggle is left on fn.
                        replaced |= entry.getValue().equals(fn);
                    }
                    if (!replaced) {
                        soundDing.play();
                        return this;
                    }
                    return p;
                }
                b.mark = !b.mark;
                Formula formula = lookup.get(b);
                if (b.mark) {
                    // The shared node inside f is edited directly, so the preview and the result
                    // follow each toggle without a rebuild.
                    formula.op = fn.op;
                    formula.value = fn.value;
                } else {
                    formula.op = fo.op;
                    formula.value = fo.value;
                }
                // Requests a repaint so the shown formula follows the toggle.
                redraw();
                return this;
            }

            // replaces every occurrence of fo by fn and adds a toggle button for it
            public void number(Formula formula) {
                // Matching nodes are rewritten in place, with only op and value changed, and their
                // children are still visited, so nested occurrences are found too. Each match
                // starts marked, meaning replaced.
                if (formula.equals(fo)) {
                    formula.op = fn.op;
                    formula.value = fn.value;
                    Button b = new Button("", 2.5f * lookup.size(), 7.5f, 2.0f, 2.0f);
                    b.mark = true;
                    lookup.put(b, formula);
                }
                for (Formula sub : formula.subformulas) {
                    number(sub);
                }
            }

            @Override
            public void paint() {
                p.paint();
                noStroke();
                fill(WHITE, 191);
                rect(0, 0, 32, 17);
                fill(LTGRAY);
                String str = formatFormula(f);
                // The panel is as wide as the widest of the done button, the toggle row and the
                // formula text, plus 0.5 padding on each side.
                float w = max(7.0f, max(2.5f * lookup.size() - 0.5f, myTextWidth(str)));
                rect(16.0f - 0.5f * w - 0.5f, 4.5f, w + 1.0f, 8.0f, 1.0f);
                fill(BLACK);
                textAlign(CENTER);
                myText(str, 16, 5.5f);
                super.paint();
            }
        }

    }

    class FormulaBox extends Button {
        Formula f;
        boolean deletable;

        FormulaBox(Formula f, boolean right, boolean deletable, float x, int line) {
            super(right ? formatFormula(f, true) : formatFormula(f), x, 15.0f - 2.5f * line, 1.0f, 2.0f);
            this.f = f;
            this.deletable = deletable;
            // The width can only be set once the label exists: text width plus 0.5, rounded up,
            // and at least 2.
            this.w = max(2, ceil(myTextWidth(this.label) + 0.5f));
        }

        public void reset(float x, int line) {
            this.x = x;
            // Row 0 sits at y = 15 and each row is 2.5 higher, so row 2 is at y = 10.
            this.y = 15.0f - 2.5f * line;
        }
    }

    State state;
}
