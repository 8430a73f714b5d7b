package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;

public class gameoflogic extends PApplet {

    /**
     * Formula operators are compared with ==, so every formula must use these single shared
     * instances.
     */
    static final Operator opIndConst = new Operator('a');
    static final Operator opIndVar = new Operator('x');
    static final Operator opIdentity = new Operator('=');
    static final Operator opNOT = new Operator('-');
    static final Operator opAND = new Operator('&');
    static final Operator opOR = new Operator('v');
    static final Operator opIFTHEN = new Operator('>');
    static final Operator opFORALL = new Operator('A');
    static final Operator opEXISTS = new Operator('E');

    Config config;
    boolean moved;

    SoundFile soundDing;
    SoundFile soundWin;

    /**
     * Base state whose handlers do nothing and return this, meaning stay in the current state.
     * Subclasses return another State to switch to it.
     */
    class State {
        List<Button> buttons = new ArrayList<Button>();

        public State key(char c) {
            return this;
        }

        public State click(float x, float y) {
            return this;
        }

        public void drag(float x, float y) {
        }

        public State feedback(int x) {
            return this;
        }

        /**
         * Returns the first button in list order that contains the point, or null if none does.
         */
        public Button find(float x, float y) {
            for (Button button : buttons) {
                if (button.inside(x, y)) {
                    return button;
                }
            }
            return null;
        }

        public void paint() {
            for (Button button : buttons) {
                button.paint();
            }
        }
    }

    class Proof extends State {
        class Line {
            List<Integer> deps;
            Formula f;
            String rule;

            Line(List<Integer> deps, Formula f, String rule) {
                this.deps = deps;
                this.f = f;
                this.rule = rule;
            }

            /**
             * Indices are stored 0-based and shown 1-based: [0,2] prints "{1,3}", an empty list
             * prints "{}".
             */
            public String formatDeps() {
                String label = "{";
                if (!this.deps.isEmpty()) {
                    label += this.deps.get(0) + 1;
                    for (int i = 1; i != this.deps.size(); ++i) {
                        label += "," + (this.deps.get(i) + 1);
                    }
                }
                return label + "}";
            }
        }

        Button buttonDone = new Button("Fertig", 27.5f, 15, 4.5f, 2);
        Button buttonUndo = new Button("\u232b", 25, 15, 2, 2);
        Button buttonHelp = new Button("\u2139", 25, 12.5f, 2, 2);
        Button buttonHint = new Button("Tipp", 27.5f, 12.5f, 4.5f, 2);

        Button buttonA = new Button("A", 25, 0, 2, 2);
        Button buttonANDI = new Button("$&$E", 27.5f, 0, 2, 2);
        Button buttonANDE = new Button("$&$B", 30, 0, 2, 2);
        Button buttonIMPI = new Button("$>$E", 25, 2.5f, 2, 2);
        Button buttonIMPE = new Button("$>$B", 25, 5, 2, 2);
        Button buttonORI = new Button("$v$E", 27.5f, 2.5f, 2, 2);
        Button buttonORE = new Button("$v$B", 27.5f, 5, 2, 2);
        Button buttonNOTI = new Button("$-$E", 30, 2.5f, 2, 2);
        Button buttonNOTE = new Button("$-$B", 30, 5, 2, 2);
        Button buttonFORALLI = new Button("$A$E", 25, 7.5f, 2, 2);
        Button buttonFORALLE = new Button("$A$B", 25, 10, 2, 2);
        Button buttonEXISTSI = new Button("$E$E", 27.5f, 7.5f, 2, 2);
        Button buttonEXISTSE = new Button("$E$B", 27.5f, 10, 2, 2);
        Button buttonIdentityI = new Button("$=$E", 30, 7.5f, 2, 2);
        Button buttonIdentityE = new Button("$=$B", 30, 10, 2, 2);

        State old;
        String id;
        boolean propositional;
        Formula[] premises;
        Formula target;
        int steps;
        String hint;
        String lesson;

        Button curOperator = null;
        int curline;
        int offset = 0;
        boolean changed = false;

        List<Line> lines;
        MyFormulaEditor fe;

        Proof(State old, String id, boolean propositional, Formula[] premises, Formula target, int steps, String hint, String lesson) {
            this.old = old;
            this.id = id;
            this.propositional = propositional;
            this.premises = premises;
            this.target = target;
            this.steps = steps;
            this.hint = hint;
            this.lesson = lesson;
            buttons.add(buttonDone);
            buttons.add(buttonUndo);
            buttons.add(buttonHelp);
            buttons.add(buttonHint);
            buttons.add(buttonA);
            buttons.add(buttonIMPE);
            buttons.add(buttonIMPI);
            buttons.add(buttonNOTE);
            buttons.add(buttonNOTI);
            buttons.add(buttonANDE);
            buttons.add(buttonANDI);
            buttons.add(buttonORE);
            buttons.add(buttonORI);
            // Quantifier and identity buttons are only listed for predicate-logic tasks, so find
            // and paint never see them in propositional mode.
            if (!propositional) {
                buttons.add(buttonFORALLE);
                buttons.add(buttonFORALLI);
                buttons.add(buttonEXISTSE);
                buttons.add(buttonEXISTSI);
                buttons.add(buttonIdentityE);
                buttons.add(buttonIdentityI);
            }
            lines = new ArrayList<Line>();
            fe = new MyFormulaEditor(this);
            setCurline(-1);
        }

        public void addAssertion(Formula f) {
            // An assertion depends only on itself, so its own index, lines.size() before adding,
            // goes into linesdep.
            addLine(new int[]{}, new int[]{lines.size()}, new int[]{}, f, "A");
        }

        public void addLine(int[] linesrefd, int[] linesdep, int[] linesassumed, Formula f, String rule) {
            List<Integer> deps = new ArrayList<Integer>();
            for (int linedep : linesdep) {
                deps.add(linedep);
            }
            boolean first = true;

            // Rule label: discharged lines come first, marked with "!", then referenced lines, all
            // shown 1-based. Example: assumed 0 and referenced 2 turn "$>$E" into "$>$E 1!,3".
            for (int lineassumed : linesassumed) {
                rule += (first ? " " : ",") + (lineassumed + 1) + "!";
                first = false;
            }
            for (int linerefd : linesrefd) {
                // Merges the sorted dependency list of each referenced line into deps. The result
                // stays ascending and holds no duplicates, provided both lists already do.
                // Example: deps [0,3] with deps2 [1,3,5] gives [0,1,3,5].
                List<Integer> deps2 = lines.get(linerefd).deps;
                /* dumb merge */
                int i1 = 0, i2 = 0;
                while (i1 < deps.size() && i2 < deps2.size()) {
                    if (deps.get(i1) <= deps2.get(i2)) {
                        i2 += deps.get(i1) == deps2.get(i2) ? 1 : 0;
                        ++i1;
                    } else {
                        deps.add(i1, deps2.get(i2));
                        ++i2;
                    }
                }
                while (i2 < deps2.size()) {
                    deps.add(deps2.get(i2));
                    ++i2;
                }
                rule += (first ? " " : ",") + (linerefd + 1);
                first = false;
            }
            // Assumed lines are discharged here, after all merges, so an assumption pulled in
            // through a referenced line is still removed.
            for (int lineassumed : linesassumed) {
                deps.remove(Integer.valueOf(lineassumed));
            }
            lines.add(new Line(deps, f, filterFormula(rule)));
            // Scrolls so the last 14 lines stay visible. With 20 lines, offset becomes 6.
            offset = max(0, lines.size() - 14);
            setOperator(null);
            setCurline(lines.size() - 1);
            setChanged(true);
        }

        class ExistsIntro extends SelectSentenceCore{
            Proof p;

            ExistsIntro(Proof p) {
                super(p, p.lines.get(Proof.this.curline).f, opEXISTS);
                this.p = p;
            }

            @Override
            public State click(float x, float y) {
                State state = super.click(x,y);
                // Once the selection hands control back to the proof, continue with substitution
                // using the chosen constant and variable.
                return state == p ? new ExistsIntroSubst(p,
                        new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])),
                        new Formula(opIndVar, value.get(buttons.get(1)[selected[1]])))
                :state;
            }
        }

        // Whether the given rule button may be applied to the selected line.
        public boolean canApply(Button button, Line line) {
            // Done and Help fall through to return true. In help mode every button is allowed, so
            // clicking it shows that rule's help.
            if (button == buttonDone || button == buttonHelp) {
            } else if (button == buttonUndo) {
                return !lines.isEmpty();
            } else if (button == buttonHint) {
                return hint != null && !hint.equals("");
            } else if (curOperator == buttonHelp
                    || button == buttonA
                    || button == buttonIdentityI
                    || line != null && (button == buttonANDI
                    || button == buttonORI
                    || button == buttonIMPE && line.f.op == opIFTHEN
                    || button == buttonIMPI && line.rule.equals("A")
                    || button == buttonNOTE && line.f.op == opNOT && line.f.get(0).op == opNOT
                    || button == buttonNOTI && line.f.op == opIFTHEN && line.f.get(1).op == opAND && line.f.get(1).get(0).negate().equals(line.f.get(1).get(1))
                    || button == buttonANDE && line.f.op == opAND
                    || button == buttonORE && line.f.op == opOR
                    || button == buttonFORALLE && line.f.op == opFORALL
                    || button == buttonFORALLI && (line.f.allTerminals(opIndVar).size() < 3 && !line.f.allTerminals(opIndConst).isEmpty())
                    || button == buttonEXISTSE && line.f.op == opEXISTS
                    || button == buttonEXISTSI && (line.f.allTerminals(opIndVar).size() < 3 && !line.f.allTerminals(opIndConst).isEmpty())
                    || button == buttonIdentityE && line.f.op == opIdentity && !line.f.get(0).equals(line.f.get(1))
            )) {
            } else {
                return false;
            }
            return true;
        }

        /**
         * Returns null when the last line equals the target and rests only on premises. Otherwise
         * it returns an error message for display.
         */
        public String checkProof() {
            if (lines.isEmpty()) {
                return "Leerer Beweis";
            } else {
                Line line = lines.get(lines.size() - 1);
                if (line.f.equals(target)) {
                    List<String> ps = new ArrayList<String>();
                    // Premises and dependencies are compared by their formatted text, not by
                    // Formula.equals.
                    for (Formula p : premises) {
                        ps.add(formatFormula(p));
                    }
                    List<String> deps = new ArrayList<String>();
                    for (int dep : line.deps) {
                        deps.add(formatFormula(lines.get(dep).f));
                    }
                    for (String s : deps) {
                        if (!ps.contains(s)) {
                            return "Zusätzliche Annahme: '" + s + "'!";
                        }
                    }
                    return null;
                } else {
                    return "Formel stimmt nicht mit Beweisziel überein!";
                }
            }
        }

        public State click(float x, float y) {
            Button button = find(x, y);
            // In help mode the next click picks a topic. Clicking anywhere else than a button just
            // leaves help mode and falls through to redraw.
            if (curOperator == buttonHelp) {
                setOperator(null);
                setCurline(-1);
                Map<String, String[]> l = getStrings("proof");
                if (button == buttonA) {
                    return makeInfos(this, l.get("assert"));
                } else if (button == buttonIMPE) {
                    return makeInfos(this, l.get("cond_elim"));
                } else if (button == buttonIMPI) {
                    return makeInfos(this, l.get("cond_intro"));
                } else if (button == buttonNOTE) {
                    return makeInfos(this, l.get("neg_elim"));
                } else if (button == buttonNOTI) {
                    return makeInfos(this, l.get("neg_intro"));
                } else if (button == buttonANDE) {
                    return makeInfos(this, l.get("conj_elim"));
                } else if (button == buttonANDI) {
                    return makeInfos(this, l.get("conj_intro"));
                } else if (button == buttonORE) {
                    return makeInfos(this, l.get("adj_elim"));
                } else if (button == buttonORI) {
                    return makeInfos(this, l.get("adj_intro"));
                } else if (button == buttonFORALLE) {
                    return makeInfos(this, l.get("forall_elim"));
                } else if (button == buttonFORALLI) {
                    return makeInfos(this, l.get("forall_intro"));
                } else if (button == buttonEXISTSE) {
                    return makeInfos(this, l.get("exists_elim"));
                } else if (button == buttonEXISTSI) {
                    return makeInfos(this, l.get("exists_intro"));
                } else if (button == buttonIdentityE) {
                    return makeInfos(this, l.get("identity_elim"));
                } else if (button == buttonIdentityI) {
                    return makeInfos(this, l.get("identity_intro"));
                } else if (button == buttonHelp) {
                    return makeInfos(this, l.get("propositional_intro"));
                }
            } else if (button == buttonHelp) {
                setOperator(button);
                setCurline(-1);
                return new Message(
                        this,
                        "Hilfe",
                        "Wähle Hilfe nochmal um allgemeine Hilfe zum Kalkül natürlichen Schließens zu erhalten. Wähle eine Schaltfläche für Regeln um Hilfe zu dieser Regel zu erhalten.",
                        new String[]{"zurück"});
            } else if (button == buttonDone) {
                // Returns without asking when there is nothing to lose.
                if (lines.isEmpty() || !changed) {
                    return old;
                } else if (target == null) {
                    return new Message(this, "Abbrechen?", "", new String[]{"zur Aufgabe", "zum Menü"});
                } else {
                    String err = checkProof();
                    if (err == null) {
                        // The task is only recorded as solved when it has a non-empty id.
                        if (id != null && !id.equals("")) {
                            config.setSolved(id);
                        }
                        setChanged(false);
                        soundWin.play();
                        return new Message(this, "Richtig", lesson, new String[]{"zur Aufgabe", "zum Menü"});
                    } else {
                        soundDing.play();
                        return new Message(this, "Nicht richtig", err, new String[]{"zur Aufgabe", "zum Menü"});
                    }
                }
            } else if (button == buttonHint && hint != null && !hint.equals("")) {
                return new Message(this, "Hinweis", hint, new String[]{"zur Aufgabe"});
            } else if (button == buttonUndo) {
                if (lines.isEmpty()) {
                    soundDing.play();
                    return this;
                } else {
                    setChanged(true);
                    // Only the last line is removed, and no earlier line can reference it, so the
                    // remaining dependencies stay valid.
                    lines.remove(lines.size() - 1);
                    offset = max(0, lines.size() - 14);
                    setOperator(null);
                    setCurline(-1);
                }
            } else if (button == buttonA) {
                fe.setOrMode(null);
                return fe;
            } else if (button == buttonIMPE || button == buttonIMPI || button == buttonNOTE || button == buttonNOTI || button == buttonANDE || button == buttonANDI || button == buttonORE || button == buttonORI || button == buttonFORALLE || button == buttonFORALLI || button == buttonEXISTSE || button == buttonEXISTSI || button == buttonIdentityE) {
                // Every rule below needs a selected line that passes canApply, otherwise a warning
                // sound plays.
                if (curline == -1 || !canApply(button, lines.get(curline))) {
                    soundDing.play();
                    return this;
                } else if (button == buttonNOTE) {
                    addLine(new int[]{curline}, new int[]{}, new int[]{}, lines.get(curline).f.get(0).get(0), button.label);
                } else if (button == buttonNOTI) {
                    addLine(new int[]{curline}, new int[]{}, new int[]{}, lines.get(curline).f.get(0).negate(), button.label);
                } else if (button == buttonANDE) {
                    return new AndElim(this);
                } else if (button == buttonORI) {
                    fe.setOrMode(lines.get(curline).f);
                    return fe;
                } else if (button == buttonFORALLE) {
                    return new ForallElim(this);
                } else if (button == buttonFORALLI) {
                    // The constructor may throw when the line offers nothing to generalise; the
                    // exception is turned into a warning sound.
                    try {
                        return new ForallIntro(this);
                    } catch (Exception poff) {
                        soundDing.play();
                        return this;
                    }
                } else if (button == buttonEXISTSI) {
                    try {
                        return new ExistsIntro(this);
                    } catch (Exception poff) {
                        soundDing.play();
                        return this;
                    }
                } else {
                    // Two-line rules: remember the operator and wait for the second line to be
                    // clicked.
                    setOperator(button);
                }
            } else if (buttonIdentityI == button) {
                return new IdentityIntro(this);
            } else if (0 <= x && x < 24.5f && 2 <= y && y < min(2 - offset + lines.size(), 16)) {
                int i = parseInt(y) - 2 + offset;
                if (curOperator == buttonIMPE) {
                    Formula text = lines.get(curline).f;
                    Formula lhs = text.get(0);
                    Formula rhs = text.get(1);
                    // The clicked line must match the antecedent of the selected conditional.
                    if (lhs.equals(lines.get(i).f)) {
                        addLine(new int[]{curline, i}, new int[]{}, new int[]{}, rhs, curOperator.label);
                    } else {
                        soundDing.play();
                        return this;
                    }
                } else if (curOperator == buttonIMPI) {
                    // The selected line (an assertion, per canApply) is the discharged assumption,
                    // and the clicked line is the consequent.
                    addLine(new int[]{i}, new int[]{}, new int[]{curline}, new Formula(opIFTHEN, -1, new Formula[]{lines.get(curline).f, lines.get(i).f}), curOperator.label);
                } else if (curOperator == buttonANDI) {
                    addLine(new int[]{curline, i}, new int[]{}, new int[]{}, new Formula(opAND, -1, new Formula[]{lines.get(curline).f, lines.get(i).f}), curOperator.label);
                } else if (curOperator == buttonORE) {
                    Formula text = lines.get(curline).f;
                    Formula lhs = text.get(0);
                    Formula rhs = text.get(1);
                    Formula cline = lines.get(i).f;
                    // From P v Q and the negation of one disjunct, the other disjunct follows.
                    if (cline.equals(lhs.negate())) {
                        addLine(new int[]{curline, i}, new int[]{}, new int[]{}, rhs, curOperator.label);
                    } else if (cline.equals(rhs.negate())) {
                        addLine(new int[]{curline, i}, new int[]{}, new int[]{}, lhs, curOperator.label);
                    } else {
                        soundDing.play();
                        return this;
                    }
                } else if (curOperator == buttonEXISTSE) {
                    Formula text = lines.get(curline).f;
                    Formula lhs = text.get(0);
                    Formula rhs = text.get(1);
                    Formula cline = lines.get(i).f;
                    if (cline.op != opIFTHEN) {
                        soundDing.play();
                        return this;
                    }
                    int mark = 0;
                    for (; mark != numMarks(opIndConst); ++mark) {
                        int j = mark;
                        // Finds the first constant index whose three-argument Formula, built from
                        // the conditional's antecedent, that constant and lhs, equals the body
                        // rhs. If none matches, mark ends at numMarks(opIndConst).
                        if (!rhs.equals(new Formula(cline.get(0), new Formula(opIndConst, j), lhs))) {
                            continue;
                        }
                        break;
                    }
                    if (mark == numMarks(opIndConst)) {
                        soundDing.play();
                        return this;
                    } else if (cline.get(1).allTerminals(opIndConst).contains(mark)) {
                        soundDing.play();
                        return this;
                    } else {
                        for (int j : lines.get(i).deps) {
                            if (lines.get(j).f.allTerminals(opIndConst).contains(mark)) {
                                soundDing.play();
                                return this;
                            }
                        }
                        // The label comes from the configured quantifier symbol rather than the
                        // button, and this path redraws and returns directly.
                        addLine(new int[]{curline, i}, new int[]{}, new int[]{}, cline.get(1), config.get(opEXISTS) + "B");
                        redraw();
                        return this;
                    }
                } else if (curOperator == buttonIdentityE) {
                    try {
                        Formula text = lines.get(curline).f;
                        return new IdentityElim(this, lines.get(i).f, text.get(0), text.get(1), new int[]{curline, i});
                    } catch (Exception e) {
                        soundDing.play();
                        return this;
                    }
                } else {
                    // Without a pending operator, clicking a line just selects it.
                    setCurline(i);
                }
            } else {
                setOperator(null);
                setCurline(-1);
            }
            redraw();
            return this;
        }

        float lastX = 0;
        float lastY = 0;

        public void moved(float x, float y) {
            lastX = x;
            lastY = y;
        }

        public void drag(float x, float y) {
            // One line scrolls per unit of vertical movement, clamped to 0 to size-14. lastY only
            // moves when a step is taken, so small jitter is ignored.
            if (y - lastY > 1) {
                offset = max(min(offset - 1, lines.size() - 14), 0);
                lastY = y;
            } else if (lastY - y > 1) {
                offset = max(min(offset + 1, lines.size() - 14), 0);
                lastY = y;
            }
            redraw();
        }

        public State feedback(int x) {
            // Message option index 1 leaves the proof; any other option stays.
            return x == 1 ? old : this;
        }
    }

}
