package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {

static final Operator opIndConst = new Operator('a');
static final Operator opIndVar = new Operator('x');
static final Operator opIdentity = new Operator('=');
static final Operator opPredicate = new Operator('P');
static final Operator opRelation = new Operator('R');
static final Operator opSentence = new Operator('p');
static final Operator opAND = new Operator('&');
static final Operator opOR = new Operator('v');
static final Operator opIFTHEN = new Operator('>');
static final Operator opIF = new Operator('<');
static final Operator opIFF = new Operator('#');

static final Operator opXOR = new Operator('+');
static final Operator opNAND = new Operator('^');
static final Operator opNOR = new Operator('_');

static final Operator opFORALL = new Operator('A');
static final Operator opEXISTS = new Operator('E');
static final Operator opIOTA = new Operator('i');

Config config;
PFont nFont;
SoundFile soundDing;
State state;
JSONObject translations;

final int BLACK;
final int LTGRAY;
final int WHITE;
final int BLUE;

class State {
    List<Button> buttons;
    State() { buttons = new ArrayList<Button>();}
    /**
     * Returning this keeps the current state; another state switches to it, and null ends the
     * program.
     */
    public State click(float posX, float posY) { return this; }
    public void drag(float posX, float posY) {}
    public State key(char key) { return this; }
    public State feedback(int option) { return this; }
    public void paint() { for (Button b: buttons) b.paint(); }
    /**
     * The first button in list order that contains the point wins. Returns null if none does.
     */
    public Button find(float posX, float posY) { for (Button b: buttons) if (b.inside(posX, posY)) return b; return null; }
}

static final class Operator {
    char transition;
    Operator(char transition) {
        this.transition = transition;
        // Each constant registers itself under its character, so these characters must stay
        // distinct for a lookup by character to find each one.
        operatorLookup.put(transition, this);
    }
}

static class Range {
    String name;
    int min, max, value;
    Range(String name, int min, int max, int value) { this.name = name; this.min = min; this.max = max; this.value = value; }
}

class FormulaBox extends Button {
    Formula f;
    boolean deletable;
    FormulaBox(Formula f, boolean raw, boolean deletable, float x, int i) { 
        super(raw ? formatFormula(f, true) : formatFormula(f), x, 15 - 2.5F * i, 1, 2); 
        this.f = f;
        this.deletable = deletable;
        // Width is the label width plus 0.5 padding, rounded up, and at least 2. For example, a
        // width of 3.2 gives 4.
        w = max(2, ceil(myTextWidth(label) + 0.5F));
    }
    public void reset(float x, int i) {
        this.x = x;
        // Box i sits 2.5 units above box i-1, starting at y = 15.
        this.y = 15 - 2.5F * i;
    }
}

class RandomFormula {
    // weights out of 100 for the operator at the top of a generated subformula
    int probNOT = 15;
    int probAND = 30;
    int probOR = 10;
    int probIFTHEN = 15;
    int probIFF = 10;
    int probNAND = 0;
    int probNOR = 0;
    int probIF = 0;
    int probXOR = 0;
    int probFORALL = 10;
    int probEXISTS = 10;
    int individuals;
    boolean propositional;
    RandomFormula(int individuals, boolean propositional, boolean extended) {
        this.individuals = individuals;
        this.propositional = propositional;
        if (propositional) {
            probNOT += 5;
            probAND += 5;
            probIFTHEN += 5;
            probIFF += 5;
            probFORALL -= 10;
            probEXISTS -= 10;
        }
        if (extended && config.getUse(opNAND)) {
            probNAND += 5;
            probNOT -= 2;
            probAND -= 3;
        }
        if (extended && config.getUse(opNOR)) {
            probNOR += 5;
            probNOT -= 3;
            probAND -= 2;
        }
        if (extended && config.getUse(opXOR)) {
            probXOR += 5;
            probIFF -= 5;
        }
        if (extended && config.getUse(opIF)) {
            probIF += 5;
            probIFTHEN -= 5;
        }
    }
    private Formula ifPossibleQuantifyElseNegate(Formula formula, Operator quantifier) {
        List<Integer> consts = formula.allTerminals(opIndConst);
        List<Integer> vars = formula.allTerminals(opIndVar);
        // Quantifying needs a constant to replace, and at most three variables already present;
        // otherwise the depth is spent on a negation.
        if (!consts.isEmpty() && vars.size() <= 3) {
            Formula constant = new Formula(opIndConst, consts.get(PApplet.parseInt(random(consts.size()))).intValue());
            // The start index is in [0, 2-n] for n used variables; with n = 3, random(0) gives 0
            // and the loop below skips past every used index.
            Formula var = new Formula(opIndVar, PApplet.parseInt(random(3 - vars.size())));
            // pick the next variable not yet used in the formula
            while (vars.contains(var.value)) var.value++;
            return new Formula(quantifier, -1, new Formula[] { var, new Formula(formula, constant, var) });
        }
        return formula.negate();
    }
    public Formula generate(int depth) {
        Formula formula;
        if (depth == 0) {
            if (propositional)
                formula = new Formula(opSentence, PApplet.parseInt(random(individuals)));
            else {
                // This gives identity 25%, relation 25% and unary predicate 50%.
                int kind = PApplet.parseInt(random(20));
                if (kind < 5)
                    formula = new Formula(opIdentity, -1, new Formula[] { randIndConst(), randIndConst() });
                else if (kind < 10)
                    formula = new Formula(opRelation, PApplet.parseInt(random(numMarks(opRelation))), new Formula[] { randIndConst(), randIndConst() });
                else
                    formula = new Formula(opPredicate, PApplet.parseInt(random(numMarks(opPredicate))), new Formula[] { randIndConst() });
            }
        } else {
            // r walks down the cumulative weights. For example, r = 50 gives 50-15-10-10 = 15,
            // then 15-30 < 0, so AND is picked.
            int r = PApplet.parseInt(random(100)) - probNOT;
            if (r < 0)
                formula = generate(depth - 1).negate();
            else if ((r -= probFORALL) < 0)
                formula = ifPossibleQuantifyElseNegate(generate(depth - 1), opFORALL);
            else if ((r -= probEXISTS) < 0)
                formula = ifPossibleQuantifyElseNegate(generate(depth - 1), opEXISTS);
            else {
                // The two parts share depth-1 levels between them. When depth is 1, random(0)
                // yields split 0 and both parts are atoms.
                int split = PApplet.parseInt(random(depth - 1));
                Formula[] parts = { generate(split), generate(depth - 1 - split) };
                Operator op;
                if ((r -= probAND) < 0) op = opAND;
                else if ((r -= probOR) < 0) op = opOR;
                else if ((r -= probIFTHEN) < 0) op = opIFTHEN;
                else if ((r -= probIF) < 0) op = opIF;
                else if ((r -= probIFF) < 0) op = opIFF;
                else if ((r -= probXOR) < 0) op = opXOR;
                else if ((r -= probNAND) < 0) op = opNAND;
                else op = opNOR;
                formula = new Formula(op, -1, parts);
            }
        }
        return formula;
    }
    public Formula randIndConst() {
        return new Formula(opIndConst, PApplet.parseInt(random(individuals)));
    }
}

class SelectSentenceCore extends State {
    Formula f;
    final float maxX = 17;
    Button buttonDone = new Button(translations.getString("buttonOK"), 12.5F, 12.5F, 7, 2);
    /**
     * This field hides State.buttons. Rows live here for selection, while the flat State.buttons
     * list built at the end serves painting and hit testing.
     */
    List<Button[]> buttons = new ArrayList<Button[]>();
    Map<Button, Integer> value = new HashMap<Button, Integer>();
    State old;
    Formula fo;
    Operator op;
    int[] selected;
    SelectSentenceCore(State old, Formula fo, Operator op) {
        super();
        this.old = old;
        this.fo = fo;
        this.op = op;
        // With a quantifier, row 0 offers only constants occurring in fo and row 1 offers
        // variables. Variables fo already uses are disabled, so the bound variable is a fresh one.
        if (op == opFORALL || op == opEXISTS || op == opIOTA) {
            addButtons(opIndConst, fo.allTerminals(opIndConst));
            addButtons(opIndVar, makeList(numMarks(opIndVar)));
            for (int i: fo.allTerminals(opIndVar))
                if (i < (buttons.get(1)).length) buttons.get(1)[i].enabled = false;
        } else {
            addButtons(opIndConst, makeList(numMarks(opIndConst)));
            if (op == opIdentity || op == opRelation)
                addButtons(opIndConst, makeList(numMarks(opIndConst)));
            if (op == opPredicate || op == opRelation)
                addButtons(op, makeList(numMarks(op)));
        }
        selected = new int[buttons.size()];
        // Each row starts on its first enabled button.
        for (int i = 0; i != selected.length; i++) {
            int j = 0;
            while(j < buttons.get(i).length && !(buttons.get(i)[j]).enabled) { j++; }
            selected[i] = j;
            buttons.get(i)[selected[i]].mark = true;
        }
        updateFormula();
        for(Button[] bb: buttons)
            for (Button b: bb)
                super.buttons.add(b);
        super.buttons.add(buttonDone);
    }
    public void addButtons(Operator op, List<Integer> marks) {
        Button[] bb = new Button[marks.size()];
        for (int i = 0; i != bb.length; i++)
            value.put(bb[i] = new Button(formatMark(op, marks.get(i)), 16 - (bb.length * 2.5F - 0.5F) * 0.5F + i * 2.5F, 10 - buttons.size() * 2.5F, 2, 2), marks.get(i));
        buttons.add(bb);
    }
    public State click(float posX, float posY) {
        Button clicked = find(posX, posY);
        if (clicked == buttonDone)
            return old;
        for ( int i = 0; i != buttons.size(); i++)
            for (int j = 0; j != buttons.get(i).length; j++)
                if (clicked == buttons.get(i)[j])
                    select(i, j);
        // The formula is rebuilt even when no row button was hit.
        updateFormula();
        redraw();
        return this;
    }
    public List<Integer> makeList(int max) {
        List<Integer> list = new ArrayList<Integer>();
        for (int x = 0; x != max; x++) list.add(x);
        return list;
    }
    public void paint() {
        old.paint();
        noStroke();
        // This dims the underlying state with white at 191 of 255 alpha across the whole 32 by 17
        // field.
        fill(WHITE, 191);
        rect(0, 0, 32, 17);
        fill(LTGRAY);
        // The panel grows upward by 2.5 per row, matching the row placement in addButtons.
        rect(7, 10.5F - buttons.size() * 2.5F, 18, 4.5F + buttons.size() * 2.5F, 1);
        fill(BLACK);
        textFont(nFont);
        textAlign(CENTER);
        if(f != null)
            myText(formatFormula(f,  true), 16, 13.5F - (buttons.size() + 1) * 2.5F);
        super.paint();
    }
    public void select(int id, int select) {
        buttons.get(id)[selected[id]].mark = false;
        selected[id] = select;
        buttons.get(id)[selected[id]].mark = true;
    }
    public void updateFormula() {
        // The first argument comes from row 1 and the second from row 0.
        if (op == opIdentity)
            f = new Formula(op, -1, new Formula[] { new Formula(opIndConst, value.get(buttons.get(1)[selected[1]])), new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])) });
        else if (op == opPredicate)
            f = new Formula(op, selected[1], new Formula[] { new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])) });
        else if (op == opRelation)
            f = new Formula(op, selected[2], new Formula[] { new Formula(opIndConst, value.get(buttons.get(1)[selected[1]])), new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])) } );
        else { 
            Formula var = new Formula(opIndVar, value.get(buttons.get(1)[selected[1]]));
            f = new Formula(op, -1, new Formula[] { var, new Formula(fo, new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])), var) });
        }
    }
}

class SelectSentence extends SelectSentenceCore {
    FormulaEditor fe;
    SelectSentence(FormulaEditor old, Operator op) {
        super(old, old.get(), op);
        this.fe = old;
    }
    public State click(float posX, float posY) {
        // super.click returns fe only after the done button, so the built formula is added just
        // once, on confirmation.
        State state = super.click(posX, posY);
        if (state == fe)
            fe.addFormula(f, true);
        return state;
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
    public boolean check(Formula formula) {
        boolean result = false;
        // Every solution's printed form is compared under the task's bracket setting, so formulas
        // match when they print alike. An empty solutions array always fails.
        for (Formula i: solutions)
            result |= formatFormula(formula, brackets).equals(formatFormula(i, brackets));
        return result;
    }
}

class SyntaxTaskVariants extends SyntaxTask {
    SyntaxTaskVariants(String task, boolean brackets, Formula[] solutions) {
        super(task, brackets, solutions);
        // This replaces the entries of the array passed in, so the caller's array is changed too.
        for (int i = 0; i != solutions.length; i++)
            solutions[i] = solutions[i].normalizeQuantification();
    }
    public boolean check(Formula formula) {
        // Both sides are normalized, so answers that differ only in quantified variable choice
        // match.
        return super.check(formula.normalizeQuantification());
    }
}

class Syntax extends FormulaEditor {
    SyntaxTask[] tasks;
    boolean solutions;
    Progress p;
    Syntax(State old, String title, boolean propositional, boolean allowBrackets, SyntaxTask[] tasks, boolean showNegate, boolean solutions) {
        super(old, propositional, allowBrackets, showNegate);
        this.tasks = tasks;
        this.solutions = solutions;
        p = new Progress(title, tasks.length);
    }
    /**
     * Option 1 leaves the exercise; any other answer returns to the editor.
     */
    public State feedback(int option) {
        return option == 1 ? old : this;
    }
    public void paint() {
        fill(LTGRAY);
        rect(0, 0, 32, 0.5F);
        fill(BLUE);
        // The bar fills the 32-unit width in proportion to correct answers.
        rect(0, 0, 32 * p.numCorrect() / (float)p.done.length, 0.5F);
        textFont(nFont);
        textAlign(21);
        fill(BLACK);
        textWriter(tasks[p.cur].task + (p.checking ? (p.done[p.cur] ? " <<par>> Richtig!" : " <<par>> Richtig wäre: '" + formatFormula(tasks[p.cur].solutions[0], brackets) + "'") : ""), 32, 1);
        super.paint();
    }
    public State click(float posX, float posY) {
        if (!p.checking) {
            // The editor handles clicks until it returns to old, which signals the done button;
            // only then is the answer checked.
            State result = super.click(posX, posY);
            if (result != old) return result;
            if (get() == null) {
                soundDing.play();
                return new Message(this, "Achtung", "Bitte Formel auswählen.", new String[] { "OK", "Abbruch" });
            }
            p.set(tasks[p.cur].check(get()));
        } else if (find(posX, posY) == buttonDone) {
            int old = p.cur;
            p.next();
            // If the task reached after advancing is already solved, the exercise ends.
            if (p.done[p.cur])
                return this.old;
            if (old != p.cur) {
                x = propositional ? 2.5F * numMarks(opSentence) : 12.5F;
                y = 1; 
                setFormula(null);
                // Iterating backwards keeps indices valid while removing. Only deletable formula
                // boxes go; the fixed ones stay for the next task.
                for (int i = buttons.size(); i > 0; i--)
                    if (buttons.get(i-1) instanceof FormulaBox && (((FormulaBox) buttons.get(i-1)).deletable))
                        buttons.remove(i-1);
            }
        }
        redraw();
        return this;
    }
}

class Title extends State {
    Button buttonStart = new Button(translations.getString("buttonStart"), 12.5F, 11, 7, 2);
    Button buttonConfig = new Button(translations.getString("buttonConfig"), 5, 15, 7, 2);
    Button buttonCredits = new Button(translations.getString("buttonCredits"), 12.5F, 15, 7, 2);
    Button buttonQuit = new Button(translations.getString("buttonQuit"), 20, 15, 7, 2);
    Title() {
        super();
        buttons.add(buttonStart);
        buttons.add(buttonConfig);
        buttons.add(buttonCredits);
        buttons.add(buttonQuit);
    }
    public State click(float posX, float posY) {
        Button hit = find(posX, posY);
        if (hit == buttonQuit)
            return null;
        else if (hit == buttonConfig)
            return new ConfigEdit(this);
        else if (hit == buttonStart)
            return new Hub(this);
        else if (hit == buttonCredits)
            return new Info(this, "A Game of Logic",
                    "https://code.example/gameoflogic\n\nCopyright \u00a9 2018-2019 by Jane Doe\nThis is free software; see the source for copying conditions.  There is NO warranty; not even for MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.\n\nUses sounds by John Roe CC-3.0-BY\nhttps://sounds.example/people/soundmaker\n\nWritten using Processing\nhttps://processing.org)");
        return this;
    }
    public State key(char key) {
        return key == 'o' ? null : this;
    }
    public void paint() {
        noStroke();
        fill(BLACK);
        pushMatrix();
        translate(16, 7.5F);
        textAlign(CENTER);
        textFont(nFont);
        // scale each line so that it spans the full width
        pushMatrix();
        // Scaling by 32 over the text width makes the line span the full field width.
        scale(32 / myTextWidth("A G\u1d00\u1d0d\u1d07 \u1d0f\ua730 L\u1d0f\u0262\u026a\u1d04"));
        myText("A G\u1d00\u1d0d\u1d07 \u1d0f\ua730 L\u1d0f\u0262\u026a\u1d04", 0, -1);
        popMatrix();
        pushMatrix();
        scale(32 / myTextWidth("(not to be confused with the book \u00bbThe Game of Logic\u00ab by Lewis Caroll)"));
        myText("(not to be confused with the book \u00bbThe Game of Logic\u00ab by Lewis Caroll)", 0, -0.5F);
        popMatrix();
        popMatrix();
        super.paint();
    }
}

}
