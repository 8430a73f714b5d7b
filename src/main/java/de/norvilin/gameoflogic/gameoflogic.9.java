package de.norvilin.gameoflogic;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;

public class gameoflogic extends PApplet {

    Config config;
    PFont nFont;
    State state;
    final int BLACK;
    
    /**
     * Constructing an Operator registers it in operatorLookup under its transition character. The
     * static fields below therefore register every operator during class initialisation.
     */
    static final class Operator {
        char transition;
        Operator(char transition) {
            this.transition = transition;
            operatorLookup.put(transition, this);
        }
    }
    
    static final Operator opIndConst = new Operator('a');
    static final Operator opIndVar = new Operator('x');
    static final Operator opIdentity = new Operator('=');
    static final Operator opPredicate = new Operator('P');
    static final Operator opRelation = new Operator('R');
    static final Operator opSentence = new Operator('p');
    static final Operator opNOT = new Operator('-');
    static final Operator opAND = new Operator('&');
    static final Operator opOR = new Operator('v');
    static final Operator opIFTHEN = new Operator('>');
    static final Operator opIFF = new Operator('#');
    static final Operator opFORALL = new Operator('A');
    static final Operator opEXISTS = new Operator('E');
    
    static class MultipleChoiceTest {
        String question;
        String[] correct;
        String[] incorrect;
        
        MultipleChoiceTest(String question, String[] correct, String[] incorrect) {
            this.question = question;
            this.correct = correct;
            this.incorrect = incorrect;
        }
        
        /**
         * Exact, case-sensitive match against the correct answers. answer must not be null, since
         * equals is called on it.
         */
        public boolean okay(String answer) {
            boolean found = false;
            for(int i=0;i!=correct.length;i++) {
                if (answer.equals(correct[i])) {
                    found = true;
                    break;
                }
            }
            return found;
        }
    }
    
    /**
     * Base state whose handlers do nothing and return this, meaning the current state stays
     * active.
     */
    class State {
        List<Button> buttons = new ArrayList<Button>();
        
        public State click(float cx, float cy) {
            return this;
        }
        
        public void drag(float cx, float cy) { }
        
        public State feedback(int i) {
            return this;
        }
        
        /**
         * On overlap the first button in list order wins. Returns null when no button contains the
         * point.
         */
        public Button find(float cx, float cy) {
            for(Button b : buttons) {
                if (b.inside(cx, cy)) return b;
            }
            return null;
        }
        
        public State key(char c) {
            return this;
        }
        
        public void paint() {
            for(Button b : buttons) b.paint();
        }
    }
    
    class SyntaxTask {
        String task;
        boolean brackets;
        Formula[] solutions;
        
        SyntaxTask(String task, boolean brackets, Formula[] solutions) {
            this.task = task;
            this.brackets = brackets;
            this.solutions = solutions;
        }
        
        public boolean check(Formula f) {
            boolean okay = false;
            for(Formula sol : this.solutions) {
                // Solutions are compared as formatted strings under the task's bracket setting.
                // The loop visits every solution, and an empty solutions array yields false.
                okay |= formatFormula(f, brackets).equals(formatFormula(sol, brackets));
            }
            return okay;
        }
    }
    
    static class Range {
        String name;
        int min, max;
        int value;
        Range(String name, int min, int max, int value) {
            this.name = name;
            this.min = min;
            this.max = max;
            this.value = value;
        }
    }
    
    /**
     * Screen of problem buttons, grouped into rows, plus a Hub button that returns to the previous
     * state.
     */
    class ProblemSet extends State {
        Button buttonHub = new Button("Hub", 27.5f, 15.0f, 4.5f, 2.0f);
        Button selected = null;
        State old;
        Map<Button,Problem> problems;
        
        ProblemSet(State old, Problem[][] problems) {
            super();
            this.old = old;
            buttons.add(buttonHub);
            this.problems = new HashMap<Button,Problem>();
            
            float ypos = 0.0f, xpos = 0.0f;
            for(int y=0;y!=problems.length;y++) {
                double width = -0.5;
                // Estimates the group's total width with the same button-width formula as below.
                // If the two formulas differ, the row-wrap test stops matching the real layout.
                // The -0.5 cancels the trailing gap: two 2.0-wide buttons give -0.5 + 2.5 + 2.5 =
                // 4.5.
                for(int x=0;x!=problems[y].length;x++) width += max(2.0f, 0.5f * ceil(myTextWidth(filterFormula(problems[y][x].label)) * 2.0f + 1.5f)) + 0.5f;
                // start a new row if this group does not fit into the current one
                if (xpos != 0.0f && xpos + width > 32.0 || problems[y].length == 0) { xpos = 0; ypos += 1.0f; }
                for(int x=0;x!=problems[y].length;x++) {
                    // Width is rounded up to half units with a minimum of 2. For example, a text
                    // width of 1.2 gives ceil(3.9) * 0.5 = 2.0, and 2.0 gives ceil(5.5) * 0.5 =
                    // 3.0. Rows are 2.0 high with a 0.5 gap, hence ypos * 2.5.
                    Button button = new Button(problems[y][x].label, xpos, ypos * 2.5f, max(2.0f, 0.5f * ceil(myTextWidth(filterFormula(problems[y][x].label)) * 2.0f + 1.5f)), 2.0f);
                    buttons.add(button);
                    this.problems.put(button, problems[y][x]);
                    xpos += button.w + 0.5f;
                }
                // Groups that share a row get an extra 1.0 gap between them. An empty group adds
                // no gap but has already moved to a new row.
                if (problems[y].length != 0) xpos += 1.0f;
            }
            select(null);
        }
        
        public State click(float cx, float cy) {
            Button clicked = find(cx, cy);
            
            if (clicked == buttonHub) {
                // The Hub button always goes back to the state this screen was opened from.
                return old;
            } else if (clicked != null && clicked == selected) {
                // The first click on a button only selects it, and a second click on the same
                // button runs it. Info problems run directly. Every other problem's result is
                // wrapped by makeInfos with its infos.
                return problems.get(selected) instanceof ProblemInfo ? problems.get(selected).run(this) : makeInfos(problems.get(selected).run(this), problems.get(selected).infos);
            } else {
                select(clicked);
                redraw();
                return this;
            }
        }
        
        public void paint() {
            if (selected != null) {
                fill(BLACK);
                textFont(nFont);
                textAlign(21);
                // A selected problem must have at least one info, because infos[0] is drawn as its
                // description.
                myText(problems.get(selected).infos[0], 0.0f, 16.0f);
            }
            
            // enabled and done are recomputed from config on every paint, so progress made in
            // other states shows on the next redraw. A problem with no requirements is always
            // enabled.
            for(Map.Entry<Button,Problem> entry : problems.entrySet()) {
                Button key = entry.getKey();
                Problem val = entry.getValue();
                key.enabled = true;
                for(String req : val.requires) {
                    key.enabled &= config.isSolved(req);
                }
                key.done = config.isSolved(val.id);
            }
            super.paint();
        }
        
        /**
         * At most one button is marked at a time. Passing null clears the selection.
         */
        public void select(Button b) {
            if (selected != null) selected.mark = false;
            selected = b;
            if (selected != null) selected.mark = true;
        }
    }
    
    abstract class Problem {
        String id;
        String[] requires;
        String label;
        String[] infos;
        
        Problem(String id, String[] requires, String label, String[] infos) {
            this.id = id;
            this.requires = requires;
            this.label = label;
            this.infos = infos;
        }
        
        public abstract State run(State s);
    }
    
    class ProblemInfo extends Problem {
        ProblemInfo(String id, String[] requires, String label, String[] infos) {
            super(id, requires, label, infos);
        }
        
        public State run(State s) {
            // With fewer than two infos there are no pages, so the caller's state comes back
            // unchanged and the problem is never marked solved here.
            if (infos.length >= 2) {
                State n = s;
                // Pages are built from the last info back to index 1, so the returned outermost
                // page shows infos[1] first. infos[0] is the heading on every page. Each page
                // marks the problem solved as soon as its own click returns its predecessor state,
                // not only on the last page.
                for(int i=infos.length-1;i!=0;i--) n = new Info(n, infos[0], infos[i]) {
                    public State click(float cx, float cy) {
                       State n = super.click(cx, cy);
                       if (n == old) config.setSolved(ProblemInfo.this.id);
                       return n;
                    }
                };
                return n;
            } else {
                return s;
            }
        }
    }
    
    class ProblemSyntax extends Problem {
        boolean propositional;
        boolean exotic;
        SyntaxTask[] tasks;
        boolean brackets;
        boolean solutions;
        
        ProblemSyntax(String id, String[] requires, String label, String[] infos, boolean propositional, boolean exotic, SyntaxTask[] tasks, boolean brackets, boolean solutions) {
            super(id, requires, label, infos);
            this.propositional = propositional;
            this.exotic = exotic;
            this.tasks = tasks;
            this.brackets = brackets; this.solutions = solutions;
        }
        
        public State run(State s) {
            return new Syntax(s, id, propositional, exotic, tasks, brackets, solutions);
        }
    }
    
    class ProblemSyntaxIntro extends Problem {
        boolean propositional;
        String[] formulas;
        boolean brackets;
        
        ProblemSyntaxIntro(String id, String[] requires, String label, String[] infos, boolean propositional, String[] formulas, boolean brackets) {
            super(id, requires, label, infos);
            this.propositional = propositional;
            this.formulas = formulas;
            this.brackets = brackets;
        }
        
        public State run(State s) {
            RandomFormula rf = new RandomFormula(5, propositional, false);
            Formula[] f = new Formula[formulas.length + 9];
            for(int i=0;i!=formulas.length;i++) f[i] = new Formula(formulas[i]);
            // Depth is i / 3 + 2, giving 2,2,2,3,3,3,4,4,4. Without brackets a formula is redrawn
            // until countBracketPrecedence reaches i / 5 + 1, which is 1 for i = 0..4 and 2 for i
            // = 5..8.
            for(int i=0;i!=9;i++) {
                Formula frm;
                do {
                     frm = rf.generate(i / 3 + 2);
                } while (!brackets && countBracketPrecedence(frm) < i / 5 + 1);
                f[formulas.length + i] = frm;
            }
            SyntaxTask[] st = new SyntaxTask[f.length];
            // Each task's own brackets flag decides how check compares the answer. The Syntax
            // state itself is always opened with brackets on.
            for(int i=0;i!=f.length;i++) st[i] = new SyntaxTask((brackets ? "Erzeuge die Formel '" : "Erzeuge eine Formel \u00c3\u00a4quivalent zu '") + formatFormula(f[i], brackets) + "' schrittweise. Wähle '\u2139' für Hilfe.", brackets, new Formula[] { f[i] });
            return new Syntax(s, id, propositional, false, st, true, false);
        }
    }
    
    class ProblemProof extends Problem {
        boolean propositional;
        Formula[] premises;
        Formula target;
        int steps;
        String hint, lesson;
        
        ProblemProof(String id, String[] requires, String label, String[] infos, boolean propositional, String[] premises, String target, int steps, String hint, String lesson) {
            super(id, requires, label, infos);
            this.propositional = propositional;
            this.premises = new Formula[premises.length];
            for(int i=0;i!=premises.length;i++) this.premises[i] = new Formula(premises[i]);
            
            // A null target is allowed and stays null.
            this.target = target != null ? new Formula(target) : null;
            this.steps = steps;
            this.hint = hint;
            this.lesson = lesson;
            // When no infos are given, a default goal line is built from premises and target. The
            // line-count suffix is omitted when steps is 0.
            if (this.infos.length == 0) this.infos = new String[] { "Zu zeigen: '" + formatProof(this.premises, this.target) + "'" + (steps == 0 ? "" : " (â‰¥" + steps + " Zeilen)") };
        }
        
        public State run(State s) {
            Proof p = new Proof(s, id, propositional, this.premises, target, steps, hint, lesson);
            // Except for "proof_assert", the proof starts with every premise asserted.
            // setChanged(false) keeps this prefilled state from counting as a change.
            if (!id.equals("proof_assert")) {
                for(Formula f : p.premises) p.addAssertion(f);
                p.setCurline(-1);
                p.setChanged(false);
            }
            return p;
        }
    }
    
    class ProblemModelRandom extends Problem {
        /**
         * The ranges belong to the problem instance, so values chosen in ParamSelect carry over to
         * later runs of the same problem. ranges[0] is passed to Model and ranges[1] to generate.
         */
        Range[] ranges = new Range[] {
            new Range("Schwierigkeit", 1, 4, 3),
            new Range("Operatoren", 1, 8, 6)
        };
        boolean propositional;
        
        ProblemModelRandom(String id, String[] requires, boolean propositional) {
            super(id, requires, "Z", new String[] { "Zufälliges Modell/Gegenmodell" });
            this.propositional = propositional;
        }
        
        public State run(State s) {
            return new ParamSelect(s, ranges) {
                public State click(float cx, float cy) {
                    State n = super.click(cx, cy);
                    // When the selector hands back its previous state, a Model built on that same
                    // previous state is returned in its place.
                    if (n == this.old) {
                        final Interpretation interpretation = ProblemModelRandom.this.propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12);
                        final RandomFormula generator = new RandomFormula(5, ProblemModelRandom.this.propositional, true);
                        final ArrayList<Formula> subfs = new ArrayList<Formula>();
                        subformulas(generator.generate(ranges[1].value), subfs);
                        n = new Model(this.old, ProblemModelRandom.this.id, interpretation, subfs, ranges[0].value);
                    }
                    return n;
                }
            };
        }
    }
 
    class ProblemLanguageMarks extends Problem {
        boolean propositional;
        
        ProblemLanguageMarks(String id, String[] requires, String label, boolean propositional, String[] infos) {
            super(id, requires, label, infos);
            this.propositional = propositional;
        }
        
        public List<String[]> listLetters(Operator op, String name) {
            List<String[]> letters = new ArrayList<String[]>();
            for(int i=0;i!=numMarks(op);i++) letters.add(new String[] { formatMark(op, i), name });
            return letters;
        }
        
        public MultipleChoiceTest makeAugmentedTest(String question, boolean logical, String[] correct, String[] incorrect, List<String> topics) {
            List<String> correctExtra = new ArrayList<String>();
            List<String> incorrectExtra = new ArrayList<String>();
            (logical ? correctExtra : incorrectExtra).add("logisches Zeichen");
            return makeTest(question, correct, toArray(correctExtra), incorrect, toArray(incorrectExtra), topics);
        }
        
        public State run(State s) {
            List<String[]> conns = new ArrayList<String[]>();
            conns.add(new String[] { formatMark(opNOT,  0), "Negationszeichen" });
            conns.add(new String[] { formatMark(opAND,  0), "Konjunktionszeichen" });
            conns.add(new String[] { formatMark(opOR,   0), "Disjunktionszeichen" });
            conns.add(new String[] { formatMark(opIFTHEN,   0), "Implikationszeichen" });
            conns.add(new String[] { formatMark(opIFF,  0), "Bikonditionalzeichen" });
            List<String[]> quants = new ArrayList<String[]>();
            quants.add(new String[] { formatMark(opFORALL,   0), "Allquantor" });
            quants.add(new String[] { formatMark(opEXISTS,   0), "Existenzquantor" });
            quants.add(new String[] { formatMark(opIdentity, 0), "Identitätszeichen" });
            
            List<String> topicsBase = new ArrayList<String>();
            for (String topic : new String[] { "Satzzeichen", "Satzbuchstabe", "Hilfszeichen", "Individuenkonstante", "Individuenvariable", "Relation", "kein Zeichen", "Triadisches Zeichen", "Happelsche Funktion", "Tautologiezeichen", "Kontradiktionszeichen", "Widderzeichen", "Kontraktionszeichen" }) topicsBase.add(topic);
            for (String[] topic : conns) topicsBase.add(topic[1]);
            for (String[] topic : quants) topicsBase.add(topic[1]);
            
            List<String> fantasy = new ArrayList<String>();
            for(int c=0;c!="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$Â§;,?<>".length();c++) {
                boolean found = false;
                for(Operator op : new Operator[] { opSentence, opIndConst, opIndVar, opPredicate, opRelation })
                for(int i=0;i!=numMarks(op);i++) found |= formatMark(op, i).equals("" + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$Â§;,?<>".charAt(i));
                if(!found) fantasy.add("" + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$Â§;,?<>".charAt(c));
            }
            
            List<MultipleChoiceTest> testDb = new ArrayList<MultipleChoiceTest>();
            if (propositional) {
                // Asks about the first min(2, n) entries of a random permutation, so fewer
                // questions appear when fewer sentence letters exist.
                int[] satzPerm = randomPermutation(numMarks(opSentence));
                for(int i=0;i!=min(2, satzPerm.length);i++) testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + formatMark(opSentence, satzPerm[i]) + "' innerhalb der Sprache ℒᴀʟ?",
                    false,
                    new String[] { "Satzbuchstabe" },
                    new String[] { },
                    topicsBase
                ));
                
                for(String[] conn : conns) testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + conn[0] + "' innerhalb der Sprache ℒᴀʟ?",
                    true,
                    new String[] { conn[1] },
                    new String[] { },
                    topicsBase
                ));
                
                // random(2) returns a float in [0, 2), so '(' and ')' are each picked about half
                // the time.
                testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + (random(2) < 1 ? "(" : ")") + "' innerhalb der Sprache ℒᴀʟ?",
                    false,
                    new String[] { "Hilfszeichen" },
                    new String[] { },
                    topicsBase
                ));
                
                // In the propositional language, constants, variables, predicates, relations and
                // quantifiers all have the answer "kein Zeichen".
                testDb.add(makeTest(
                    "Was ist das Zeichen '" + formatMark(opIndConst, (int)random(numMarks(opIndConst))) + "' innerhalb der Sprache ℒᴀʟ?",
                    new String[] { "kein Zeichen" },
                    new String[] { },
                    new String[] { },
                    new String[] { },
                    topicsBase
                ));
                
                testDb.add(makeTest(
                    "Was ist das Zeichen '" + formatMark(opIndVar, (int)random(numMarks(opIndVar))) + "' innerhalb der Sprache ℒᴀʟ?",
                    new String[] { "kein Zeichen" },
                    new String[] { },
                    new String[] { },
                    new String[] { },
                    topicsBase
                ));
                
                testDb.add(makeTest(
                    "Was ist das Zeichen '" + formatMark(opPredicate, (int)random(numMarks(opPredicate))) + "' innerhalb der Sprache ℒᴀʟ?",
                    new String[] { "kein Zeichen" },
                    new String[] { },
                    new String[] { },
                    new String[] { },
                    topicsBase
                ));
                
                testDb.add(makeTest(
                    "Was ist das Zeichen '" + formatMark(opRelation, (int)random(numMarks(opRelation))) + "' innerhalb der Sprache ℒᴀʟ?",
                    new String[] { "kein Zeichen" },
                    new String[] { },
                    new String[] { },
                    new String[] { },
                    topicsBase
                ));
                
                testDb.add(makeTest(
                    "Was ist das Zeichen '" + quants.get((int)random(quants.size()))[0] + "' innerhalb der Sprache ℒᴀʟ?",
                    new String[] { "kein Zeichen" },
                    new String[] { },
                    new String[] { },
                    new String[] { },
                    topicsBase
                ));
            } else {
                // In the first-order language a sentence letter has the answer "kein Zeichen", and
                // "Satzbuchstabe" is offered as an extra wrong answer.
                testDb.add(makeTest(
                    "Was ist das Zeichen '" + formatMark(opSentence, (int)random(numMarks(opSentence))) + "' innerhalb der Sprache ℒᴘʟ₁?",
                    new String[] { "kein Zeichen" },
                    new String[] { },
                    new String[] { "Satzbuchstabe" },
                    new String[] { },
                    topicsBase
                ));
                
                int[] consPerm = randomPermutation(numMarks(opIndConst));
                for(int i=0;i!=min(2, consPerm.length);i++) testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + formatMark(opIndConst, consPerm[i]) + "' innerhalb der Sprache ℒᴘʟ₁?",
                    false,
                    new String[] { "Individuenkonstante" },
                    new String[] { "Individuenvariable" },
                    topicsBase
                ));
                
                testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + formatMark(opIndVar, (int)random(numMarks(opIndVar))) + "' innerhalb der Sprache ℒᴘʟ₁?",
                    false,
                    new String[] { "Individuenvariable" },
                    new String[] { "Individuenkonstante" },
                    topicsBase
                ));
                
                testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + formatMark(opPredicate, (int)random(numMarks(opPredicate))) + "' innerhalb der Sprache ℒᴘʟ₁?",
                    false,
                    new String[] { "Prädikat" },
                    new String[] { "Relation" },
                    topicsBase
                ));
                
                testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + formatMark(opRelation, (int)random(numMarks(opRelation))) + "' innerhalb der Sprache ℒᴘʟ₁?",
                    false,
                    new String[] { "Relation" },
                    new String[] { "Prädikat" },
                    topicsBase
                ));
                
                int[] conPerm = randomPermutation(conns.size());
                for(int i=0;i!=min(2, conPerm.length);i++) testDb.add(makeTest(
                    "Was ist das Zeichen '" + conns.get(conPerm[i])[0] + "' innerhalb der Sprache ℒᴘʟ₁?",
                    new String[] { conns.get(conPerm[i])[1] },
                    new String[] { },
                    new String[] { },
                    new String[] { },
                    topicsBase
                ));
                
                for(String[] quant : quants) testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + quant[0] + "' innerhalb der Sprache ℒᴘʟ₁?",
                    true,
                    new String[] { quant[1] },
                    new String[] { },
                    topicsBase
                ));
            }
            
            // Shuffles the question order before building the test.
            int[] testPerm = randomPermutation(testDb.size());
            MultipleChoiceTest[] tests = new MultipleChoiceTest[testDb.size()];
            for(int i=0;i!=testDb.size();i++) tests[i] = testDb.get(testPerm[i]);
            return new MultipleChoice(s, id, tests);
        }
    }

}
