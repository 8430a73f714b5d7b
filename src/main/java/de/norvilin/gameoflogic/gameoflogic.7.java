package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;

public class gameoflogic extends PApplet {
  /**
   * Ordered pair of ints, compared by first, then by second component.
   */
  class IntPair implements Comparable<IntPair> {
    int first, second;

    IntPair(int f, int s) {
      first = f;
      second = s;
    }

    /**
     * Negative, zero or positive by first, then by second; (1,5) against (1,3) gives 2.
     */
    public int compareTo(IntPair y) {
      int r = first - y.first;
      if (r == 0) {
        r = second - y.second;
      }
      return r;
    }
  }

  /**
   * Operator of a formula node, identified by its character. Each operator
   * registers itself in operatorLookup.
   */
  static final class Operator {
    char transition;

    Operator(char _transition) {
      transition = _transition;
      operatorLookup.put(_transition, this);
    }
  }

  /**
   * Must stay declared above the operator constants. Static fields initialize in text order, and
   * each Operator constructor puts itself into this map, so the map has to exist first. A repeated
   * character replaces the earlier entry.
   */
  static Map<Character, Operator> operatorLookup = new HashMap<Character, Operator>();

  /**
   * Descriptor for a range of numbers. Used by ParamSelect.
   */
  static class Range {
    String name;
    int min;
    int max;
      int value;
    Range (String _name, int _min, int _max, int _value) {
      name = _name; min = _min; max = _max; value = _value;
    }
  }

  static final Operator opTrue = new Operator('T');
  static final Operator opFalse = new Operator('F');
  static final Operator opIndConst = new Operator('a');
  static final Operator opPredicate = new Operator('P');
  static final Operator opRelation = new Operator('R');
  static final Operator opSentence = new Operator('p');

  Config config;
  PFont eFont;
  HashMap<Operator, String> guides;
  PFont nFont;
  SoundFile soundDing;
  SoundFile soundWin;
  State state;
  final int BLACK;
  final int LTGRAY;
  final int WHITE;
  final int BLUE;
  final int LTRED;
  final int LTBLUE;

  class State {
    List<Button> buttons = new ArrayList<Button>();

    public void paint() {
      for (Button b : buttons) {
        b.paint();
      }
    }

    public State click(float docX, float docY) {
      return this;
    }

    public void drag(float docX, float docY) {

    }

    public State feedback(int option) {
      return this;
    }

    public State key(char k) {
      return this;
    }

    public Button find(float docX, float docY) {
      for (Button b : buttons) {
        if (b.inside(docX, docY)) {
          return b;
        }
      }

      return null;
    }
  }

  /**
   * Asks for the truth value of each formula under a given interpretation.
   */
  class InterpretationTest extends State {
    State old;
    String id;
    Interpretation interp;
    List<Formula> formulas;
    /**
     * Difficulty 2 and up hides the hint. 3 and up accepts any value and allows row selection.
     * Below 4 highlights subformulas, and 0 or below shows the guide.
     */
    int difficulty;
    char[] status;
    /**
     * curline may equal status.length once every formula is answered; each use checks that bound.
     */
    int curline;
    int skip;
    Button buttonTrue = new Button(config.get(opTrue), 27.5f, 0, 2, 2);
    Button buttonFalse = new Button(config.get(opFalse), 27.5f + 2.5f, 0, 2, 2);
    Button buttonHint = new Button("Tipp", 27.5f, 2.5f, 4.5f, 2);
    Button buttonDone = new Button("Fertig", 27.5f, 15, 4.5f, 2);

    InterpretationTest(State _old, String _id, Interpretation _interp,
                       List<Formula> _formulas, int _difficulty) {
      old = _old;
      id = _id;
      interp = _interp;
      formulas = _formulas;
      difficulty = _difficulty;
      status = new char[formulas.size()];
      for (int i = 0; i != status.length; ++i) {
        status[i] = '-';
      }
      curline = 0;
      buttons.add(buttonTrue);
      buttons.add(buttonFalse);
      buttons.add(buttonHint);
      buttons.add(buttonDone);
      if (difficulty >= 2) {
        // Hide hint button.
        buttonHint.enabled = false;
      }
    }

    /**
     * Entries that are neither the first character of the true label nor of the false label count
     * as missing, so the initial '-' marks an unanswered formula. The empty result means
     * everything is answered and correct.
     */
    public String check() {
      int errCount = 0, hiddenCount = 0;
      for (int i = 0; i != status.length; ++i) {
        if (status[i] != config.get(opTrue).charAt(0)
                && status[i] != config.get(opFalse).charAt(0)) {
          ++hiddenCount;
        } else if (status[i] != markTruthValue(interp.evaluate(formulas.get(i)))) {
          ++errCount;
        }
      }

      return hiddenCount != 0 || errCount != 0
              ? ("Es gibt <<red>> <<emph>> " + errCount
              + " <<normal>> Fehler und <<blue>> <<emph>> " + hiddenCount
              + " <<normal>> fehlende Werte.")
              : "";
    }

    public State click(float docX, float docY) {
      Button b = find(docX, docY);
      if (b == buttonDone) {
        String errors = check();
        if (errors.equals("")) {
          if (!id.equals("")) {
            config.setSolved(id);
          }
          soundWin.play();
          return new Message(this, "Alles richtig", "",
                  new String[]{"zur Aufgabe", "zum Menü"});
        } else {
          soundDing.play();
          return new Message(this, "Nicht ganz richtig", errors,
                  new String[]{"zur Aufgabe", "zum Menü", "Korrektur"});
        }
      }

      if (b == buttonTrue) enter(true);
      if (b == buttonFalse) enter(false);
      // The hint enters the correct value for the current formula, so it always advances while
      // formulas remain.
      if (b == buttonHint && curline < status.length) {
        enter(interp.evaluate(formulas.get(curline)));
      }

      // Clicking a formula row selects it.
      if (difficulty >= 3
              && 0 <= docX && docX < 27 && skip <= docY && docY < skip + formulas.size()) {
        // The row index is docY minus the first formula row, truncated, and x must lie in the
        // 27-wide formula column.
        curline = (int) docY - skip;
      }

      redraw();

      return this;
    }

    /**
     * Below difficulty 3 only the correct value is stored and advances the cursor. From difficulty
     * 3 any value is stored. Past the last formula, or on a rejected value, only the ding plays.
     */
    public void enter(boolean value) {
      if (curline < status.length
              && (difficulty >= 3 || value == interp.evaluate(formulas.get(curline)))) {
        status[curline++] = markTruthValue(value);
      } else {
        soundDing.play();
      }
    }

    /**
     * Option indices follow the labels given to Message. Option 0 stays here, 1 returns to the
     * previous state, and 2 resets only wrong answers to '-' and leaves curline as is.
     */
    public State feedback(int option) {
      if (option == 1) {
        return old;
      } else if (option == 2) {
        for (int i = 0; i != status.length; ++i) {
          if (status[i] != markTruthValue(interp.evaluate(formulas.get(i)))) {
            status[i] = '-';
          }
        }
      }
      return this;
    }

    public State key(char k) {
      if (k == 'w' || k == 'W' || k == 't' || k == 'T' || k == '1' || k == 'l') {
        enter(true);
      } else if (k == 'f' || k == 'F' || k == '0') {
        enter(false);
      } else {
        soundDing.play();
      }
      redraw();
      return this;
    }

    public void paint() {
      fill(BLACK);

      int sy = 0;
      textFont(nFont);
      textAlign(CENTER);

      // Rows stack downward through sy: one for sentence letters, one for the universe, one for
      // individual constants, then one per predicate and per relation.
      if (interp.truths != null) {
        for (int i = 0; i != numMarks(opSentence); ++i) {
          // Below difficulty 4, the sentence letters used in the current formula are highlighted.
          if (difficulty < 4 && curline < status.length) {
            for (Formula f : formulas.get(curline).subformulas) {
              if (f.op == opSentence && f.value == i) {
                fill(LTBLUE);
                myRect(2.5f * i, 0, 2, 1);
                fill(BLACK);
              }
            }
          }

          myText(formatMark(opSentence, i) + ": "
                  + markTruthValue(interp.truths.contains(i)), (2.5f * i) + 1, 0);
        }
        ++sy;
      }

      textAlign(LEFT);

      if (interp.universe != null) {
        // A non-null universe must hold at least one element, since element 0 is read
        // unconditionally.
        String u = "U: {" + interp.universe[0];
        for (int i = 1; i != interp.universe.length; ++i) {
          u += ", " + interp.universe[i];
        }
        u += '}';
        myText(u, 0, sy);
        ++sy;

        for (int i = 0; i != numMarks(opIndConst); ++i) {
          myText(formatMark(opIndConst, i) + ": "
                  + interp.universe[interp.individuals.get(i)], i * 4, sy);
        }
        ++sy;


        for (int i = 0; i != numMarks(opPredicate); ++i) {
          u = formatMark(opPredicate, i) + ": {";
          boolean first = true;
          for (int k : interp.predicates.get(i)) {
            if (first) {
              first = false;
            } else {
              u += ", ";
            }
            u += interp.universe[k];
          }
          u += "}";
          myText(u, 0, sy++);
        }

        for (int i = 0; i != numMarks(opRelation); ++i) {
          u = formatMark(opRelation, i) + ": {";
          boolean first = true;
          for (IntPair p : interp.relations.get(i)) {
            if (first) {
              first = false;
            } else {
              u += ", ";
            }
            u += "⟨" + interp.universe[p.first] + "," + interp.universe[p.second] + "⟩";
          }
          u += "}";
          myText(u, 0, sy++);
        }
      }

      noStroke();
      // skip records the row of the first formula, and click uses it to map a y position to a
      // formula, so row selection only works after a paint. Example: a truth row, universe row,
      // individuals row and one predicate give sy = 4, so skip = 5 and docY 6.3 selects formula 1.
      int statusY = skip = sy + 1;

      for (int i = 0; i != status.length; ++i, ++statusY) {
        if (i == curline) {
          fill(LTRED);
          myRect(0, statusY, 27, 1);
          fill(BLACK);
        }

        if (difficulty < 4 && curline < status.length) {
          for (Formula f : formulas.get(curline).subformulas) {
            if (formulas.get(i).equals(f)) {
              fill(LTBLUE);
              myRect(0, statusY, 27, 1);
              fill(BLACK);
            }
          }
        }

        myText(formatFormula(formulas.get(i), false) + ": " + status[i], 0, statusY);
      }

      if (difficulty < 1 && curline < formulas.size()) {
        textWriter(guides.get(formulas.get(curline).op), 27, 15);
      }

      super.paint();
    }
  }


  /**
   * A modal message box with option buttons. The index of the chosen option
   * is passed to the feedback of the previous state.
   */
  class Message extends State {
    State old;
    String title;
    String info;
    String[] options;

    final float maxX = 24, maxY = 13;

    Message(State _old, String _title, String _info, String[] _options) {
      old = _old;
      title = _title;
      info = _info;
      options = _options;
      // Options share the box width plus one gap, and each button gives back 0.5 as the gap. Three
      // options give steps of about 8.17 and buttons about 7.67 wide.
      final float wButton = (maxX + 0.5f) / _options.length;
      for (int i = 0; i != _options.length; ++i) {
        buttons.add(new Button(_options[i], 4 + wButton * i, maxY + 2 - 2,
                wButton - 0.5f, 2));
      }
    }

    /**
     * Buttons hold only the options, in order, so the button index is the option index passed on.
     */
    public State click(float docX, float docY) {
      for (int i = 0; i != buttons.size(); ++i) {
        if (buttons.get(i).inside(docX, docY)) {
          return old.feedback(i);
        }
      }
      return this;
    }

    public void paint() {
      // Paint the underlying state first.
      old.paint();

      // Add a full-screen overlay.
      noStroke();
      // Alpha 191 of 255 leaves the underlying state about a quarter visible.
      fill(WHITE, 191);
      rect(0, 0, 32, 17);

      // Add a textbox.
      pushMatrix();
      translate(4, 2);
      noStroke();
      fill(LTGRAY);
      rect(-0.5f, -0.5f, maxX + 1, maxY + 1, 1);
      fill(BLACK);
      textAlign(LEFT);
      textFont(eFont);
      myText(title, 0, 0);
      textFont(nFont);
      textWriter(info, 24, 2);
      popMatrix();

      super.paint();
    }
  }

  /**
   * Asks whether the interpretation is a model or a counter-model of the
   * last formula.
   */
  class Model extends InterpretationTest {
    Button buttonModel = new Button("Modell", 0, 15, 7, 2);
    Button buttonCounter = new Button("Gegenmodell", 7.5f, 15, 7, 2);

    Model(State _old, String _id, Interpretation _interp,
          List<Formula> _formulas, int _difficulty) {
      super(_old, _id, _interp, _formulas, _difficulty);
      buttons.add(buttonModel);
      buttons.add(buttonCounter);
    }

    /**
     * The model choice is checked only once all truth values are right, so the last status then
     * holds the true value of the asked formula. Equal marks mean neither button was chosen, since
     * click always sets them opposite.
     */
    public String check() {
      String errors = super.check();
      if (errors.equals("")) {
        if (buttonModel.mark == buttonCounter.mark) {
          errors = "Wähle entweder 'Modell' oder 'Gegenmodell' aus.";
        } else if (markTruthValue(buttonModel.mark) != status[status.length - 1]) {
          errors = "Die Interpretation ist ein "
                  + (buttonModel.mark ? "Gegenmodell" : "Modell");
        } else {
          return "";// Success.
        }
      }
      return errors;
    }

    public State click(float docX, float docY) {
      State np = this;
      if (buttonModel.inside(docX, docY)) {
        buttonModel.mark = true;
        buttonCounter.mark = false;
      } else if (buttonCounter.inside(docX, docY)) {
        buttonCounter.mark = true;
        buttonModel.mark = false;
      } else {
        return super.click(docX, docY);
      }

      redraw();

      return np;
    }

    public void paint() {
      textAlign(LEFT);
      textFont(nFont);
      fill(BLACK);
      noStroke();
      myText("Was ist diese Interpretation für die Formel: '"
              + formatFormula(formulas.get(formulas.size() - 1)) + "'?", 0, 13.5f);

      super.paint();
    }
  }

  /**
   * A series of multiple choice questions.
   */
  class MultipleChoice extends State {
    Progress p;
    MultipleChoiceTest[] tests;
    State old;

    // Input component.
    Button doneButton = new Button("Menü", 27.5f, 0, 4.5f, 2);
    Button nextButton = new Button("Weiter", 27.5f, 2.5f, 4.5f, 2);
    boolean multiple = false;

    MultipleChoice(State _old, String _id, MultipleChoiceTest[] _tests) {
      old = _old;
      tests = _tests;
      p = new Progress(_id, _tests.length);
      for (MultipleChoiceTest t : _tests) {
        multiple |= t.correct.length > 1;
      }

      buttons.add(doneButton);
      buttons.add(nextButton);
      setCur(0);
    }

    public State click(float docX, float docY) {
      State np = this;
      Button b = find(docX, docY);

      if (b == doneButton) {
        return old;
      }

      // The next button works in two steps: the first press grades the answers, the second moves
      // on.
      if (b == nextButton && !p.checking) {
        boolean allRight = true;

        final int endMark = 2;
        // Buttons 0 and 1 are the menu and next buttons; answers start at index 2.
        for (int i = endMark; i != buttons.size(); ++i) {
          allRight &= buttons.get(i).mark == tests[p.cur].okay(buttons.get(i).label);
        }

        p.set(allRight);
      } else if (b == nextButton && p.checking) {
        // Go on to the next question.
        p.next();
        // Reaching a question that is already done ends the series.
        if (p.done[p.cur]) {
          // No more questions.
          return old;
        }
        setCur(p.cur);
      } else if (b != null && !p.checking) {
        // With single choice, selecting an answer clears all others. When any test has several
        // correct answers, every answer toggles instead.
        if (!multiple) {
          for (int i = 2; i != buttons.size(); ++i) {
            buttons.get(i).mark = false; // Unmark all other answers.
          }
          b.mark = true;
        } else {
          b.mark = !b.mark;
        }
      }

      redraw();

      return np;
    }

    public void paint() {
      // Progress bar.
      fill(LTGRAY);
      rect(0, 0, 27, 0.5f);
      fill(BLUE);
      // Fill is proportional to correct answers: 3 of 6 gives 13.5 of 27 units.
      rect(0, 0, 27 * p.numCorrect() / (float) p.done.length,
              0.5f);
      fill(BLACK);

      textFont(nFont);
      textAlign(LEFT);
      textWriter(tests[p.cur].question, 27, 1);

      if (p.checking) {
        // Display correctness.
        for (int i = 2; i != buttons.size(); ++i) {
          myText(buttons.get(i).mark == tests[p.cur].okay(buttons.get(i).label) ?
                          "✓" : "✗",
                  buttons.get(i).x + buttons.get(i).w + 0.5f,
                  buttons.get(i).y + 0.5f);
        }
      }

      textAlign(CENTER);
      if (multiple) {
        myText("(mehrere Antworten können richtig sein)", 13.5f, 4);
      }

      super.paint();
    }

    public void setCur(int newCur) {
      // Destroy all previous answer buttons.
      while (buttons.size() > 2) {
        buttons.remove(buttons.size() - 1);
      }

      String[] allAnswers
              = new String[tests[newCur].correct.length + tests[newCur].incorrect.length];
      for (int i = 0; i != tests[newCur].correct.length; ++i) {
        allAnswers[i] = tests[newCur].correct[i];
      }
      for (int i = 0; i != tests[newCur].incorrect.length; ++i) {
        allAnswers[tests[newCur].correct.length + i] = tests[newCur].incorrect[i];
      }

      // perms[i] is the row of answer i, counted upward from y = 15 in steps of 2.5; four answers
      // fill y = 15, 12.5, 10 and 7.5.
      int[] perms = randomPermutation(allAnswers.length);
      for (int i = 0; i != allAnswers.length; ++i) {
        buttons.add(new Button(allAnswers[i], 0, 15 - 2.5f * perms[i], 27, 2));
      }
    }
  }

  static class MultipleChoiceTest {
    String question;
    String[] correct = null;
    String[] incorrect = null;

    MultipleChoiceTest(String q, String[] r, String[] w) {
      question = q;
      correct = r;
      incorrect = w;
    }

    /**
     * Answers are matched by exact label text, so an incorrect answer with the same text as a
     * correct one also counts as correct.
     */
    public boolean okay(String answer) {
      boolean in = false;
      for (int i = 0; i != correct.length; ++i) {
        if (answer.equals(correct[i])) {
          in = true;
          break;
        }
      }
      return in;
    }
  }

  /**
   * Context for a game exercise or level.
   */
  abstract class Problem {
    String id;
    String[] requires;

    String label;
    String[] infos;

    Problem(String _id, String[] _requires, String _label, String[] _infos) {
      id = _id;
      requires = _requires;
      label = _label;
      infos = _infos;
    }

    abstract public State run(State old);
  }

  /**
   * Change parameters of the current exercise. Presents - and + buttons
   * for each range to the user.
   */
  class ParamSelect extends State {
    State old;
    Range[] ranges;
    Button buttonDone = new Button("Fertig", 12.5f, 12.5f, 7, 2);

    ParamSelect(State _old, Range[] _ranges) {
      old = _old;
      ranges = _ranges;
      buttons.add(buttonDone);
      for (int i = 0; i != _ranges.length; ++i) {
        buttons.add(new Button("-", 19, 11 - 1.5f * i, 1, 1));
        buttons.add(new Button("+", 21, 11 - 1.5f * i, 1, 1));
      }
    }

    public State click(float docX, float docY) {
      if (buttonDone.inside(docX, docY)) {
        return old;
      }

      // Range i owns the minus button at index 1 + 2i and the plus button at 2 + 2i; index 0 is
      // the done button. These buttons never move a value outside min..max.
      for (int i = 0; i != ranges.length; ++i) {
        if (buttons.get(1 + i * 2).inside(docX, docY)) {
          if (ranges[i].value > ranges[i].min) {
            // The Range objects are changed in place, so the caller sees the new values after
            // returning.
            --ranges[i].value;
          }
        }
        if (buttons.get(1 + i * 2 + 1).inside(docX, docY)) {
          if (ranges[i].value < ranges[i].max) {
            ++ranges[i].value;
          }
        }
      }

      redraw();

      return this;
    }

    public void paint() {
      old.paint();
      noStroke();
      fill(WHITE, 191);
      rect(0, 0, 32, 17);
      fill(LTGRAY);
      // The box grows upward by 1.5 per range, so every row fits above the done button.
      rect(9.5f, 12 - 1.5f * ranges.length, 12 + 1, 3 + 1.5f * ranges.length, 1);
      fill(BLACK);
      textFont(nFont);
      textAlign(RIGHT);
      for (int i = 0; i != ranges.length; ++i) {
        myText(ranges[i].name + ":", 18.5f, 11 - 1.5f * i);
      }
      textAlign(CENTER);
      for (int i = 0; i != ranges.length; ++i) {
        myText("" + ranges[i].value, 20.5f, 11 - 1.5f * i);
      }

      super.paint();
    }
  }

}
