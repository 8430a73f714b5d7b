package de.norvilin.gameoflogic;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;

public class gameoflogic extends PApplet {

  // global constants
  // ----------------

  static final Operator
    opSentence = new Operator('p'),
    opNOT = new Operator('-'),
    opAND = new Operator('&'),
    opOR = new Operator('v'),
    opIFTHEN = new Operator('>'),
    opIFF = new Operator('#'),
    opFORALL = new Operator('A'),
    opEXISTS = new Operator('E');

  // global data
  // -----------

  Config config;

  State state;


  // helper classes
  // --------------

  static class Range {
    String name;
    /**
     * min and max bound value, and value is the starting setting. The constructor does not check
     * that value lies between them.
     */
    int min, max, value;

    Range(String name, int min, int max, int value) {
      this.name = name;
      this.min = min; this.max = max; this.value = value;
    }
  }


  /**
   * Formulas are matched against the constants with ==, so a second Operator built with the same
   * character would not equal the constant. Each Operator registers itself under its character
   * when it is constructed.
   */
  static final class Operator {
    char transition;

    Operator(char t) {
      transition = t;
      operatorLookup.put(t, this);
    }
  }


  static class MultipleChoiceTest {
    String question;
    String[] correct, incorrect;

    MultipleChoiceTest(String q, String[] c, String[] i) {
      question = q;
      correct = c; incorrect = i;
    }

    public boolean okay(String answer) {
      boolean found = false;

      // Only the correct array is searched, so an empty one rejects every answer. incorrect is
      // never read here.
      for(int i = 0; i != correct.length; i++) {
        if(answer.equals(correct[i])) {
          found = true;
          break;
        }
      }

      return found;
    }
  }


  // GUI classes
  // -----------

  class State {
    List<Button> buttons;

    State() {
      buttons = new ArrayList<Button>();
    }

    /**
     * These defaults return this, so an event a subclass does not handle leaves the current state
     * in place.
     */
    public State feedback(int mode) { return this; }

    public State key(char key) { return this; }

    public State click(float mx, float my) { return this; }
    public void drag(float mx, float my) { }

    /**
     * The first button in list order wins where buttons overlap, while paint draws later buttons
     * on top.
     */
    public Button find(float x, float y) {
      for(Button button: buttons) {
        if(button.inside(x, y))
          return button;
      }

      return null;
    }

    public void paint() {
      for(Button button: buttons)
        button.paint();
    }
  }


  // problem classes
  // ---------------

  abstract class Problem {
    String id; String[] requires; String label; String[] infos;

    Problem(String id, String[] requires, String label, String[] infos) {
      this.id = id;
      this.requires = requires; this.label = label; this.infos = infos;
    }

    public abstract State run(State old);
  }


  class ProblemInfo extends Problem {
    ProblemInfo(String id, String[] requires, String label, String[] infos) {
      super(id, requires, label, infos);
    }

    public State run(State old) {
      State state = old;

      // The pages are built from last to first, so the returned state shows infos[1] and the last
      // page leads back to old. Every page receives infos[0]. With fewer than two entries, old is
      // returned and setSolved is never reached.
      if(infos.length >= 2) {
        for(int i = infos.length - 1; i != 0; i--) {
          state = new Info(state, infos[0], infos[i]) {
            public State click(float mx, float my) {
              State st = super.click(mx, my);
              // 'old' is the Info's own predecessor state
              if(st == old) {
                config.setSolved(ProblemInfo.this.id);
              }
              return st;
            }
          };
        }
      }
      return state;
    }
  }


  class ProblemInterpretation extends Problem {
    boolean propositional = false;
    Formula[] formulas;
    int difficulty;

    ProblemInterpretation(
      String id_, String[] requires_, String label_, String[] infos_,
      boolean p, int d, String[] formulas_
    ) {
      super(id_, requires_, label_, infos_);
      propositional = p;
      formulas = new Formula[formulas_.length];
      difficulty = d;
      for(int i = 0; i != formulas_.length; i++)
        formulas[i] = new Formula(formulas_[i]);
    }

    public State run(State old) {
      Interpretation ip;

      if(propositional) {
        // The set keeps each terminal of opSentence once, so its size is the number of distinct
        // sentence letters across all formulas.
        Set terminals = new TreeSet();
        for(Formula formula: formulas)
          formula.allTerminals(opSentence, terminals);
        ip = randomInterpretation(terminals.size());
      } else {
        ip = randomInterpretation(6, 8, 12);
      }

      List<Formula> formulaList = new ArrayList<Formula>();

      // The list is freshly built, so InterpretationTest gets its own list rather than the
      // formulas array.
      for(Formula formula: formulas)
        formulaList.add(formula);

      return new InterpretationTest(old, id, ip, formulaList, difficulty);
    }
  }


  class ProblemInterpretationRandom extends Problem {
    boolean propositional;

    /**
     * click reads these by index: [0] is the difficulty, [1] the operator count per formula and
     * [2] the number of formulas. Keep that order. The same Range objects go to every ParamSelect
     * this problem creates.
     */
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 4, 4),
      new Range("Operatoren", 1, 8, 3),
      new Range("Formeln", 1, 8, 8)
    };

    ProblemInterpretationRandom(
      String id, String[] requires, boolean propositional_
    ) {
      super(
        id, requires, "Z",
        new String[] { "Zuf\u00e4llige Interpretation" }
      );
      propositional = propositional_;
    }

    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float mx, float my) {
          State st = super.click(mx, my);

          // Only a click that ParamSelect answers with its predecessor starts the test. Any other
          // result is passed through unchanged.
          if(st == old) {
            Interpretation ip = (
              ProblemInterpretationRandom.this.propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12)
            );
            RandomFormula generator = new RandomFormula(5, ProblemInterpretationRandom.this.propositional, true);
            List<Formula> formulas = new ArrayList<Formula>();

            for(int i = 0; i != ranges[2].value; i++)
              formulas.add(generator.generate(ranges[1].value));

            return new InterpretationTest(
              old, ProblemInterpretationRandom.this.id, ip, formulas, ranges[0].value
            );
          } else
            return st;
        }
      };
    }
  }

  class ProblemFormulaType extends Problem {
    boolean propositional, brackets;

    ProblemFormulaType(
      String id_, String[] requires_, String label_, String[] infos_,
      boolean p, boolean r
    ) {
      super(id_, requires_, label_, infos_);
      propositional = p;
      brackets = r;
    }

    public State run(State old) {
      RandomFormula generator = new RandomFormula(5, propositional, false);

      if(propositional) {
        // The weights sum to 100 in both modes: 40 + 4*15 here, and 40 + 4*10 + 2*10 below.
        generator.probNOT = 40;
        generator.probAND = generator.probOR = generator.probIFTHEN = generator.probIFF = 15;
      } else {
        generator.probNOT = 40;
        generator.probAND = generator.probOR = generator.probIFTHEN = generator.probIFF = 10;
        generator.probFORALL = generator.probEXISTS = 10;
      }

      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      int[] permutation = randomPermutation(20);
      String[] types;

      // The branches below rely on types[0] and types[1] being the two formula kinds in both
      // lists.
      if(propositional) {
        types = new String[] { "einfache Formel", "komplexe Formel",
          "Literal", "Negation", "negierte Negation",
          "Konjunktion", "negierte Konjunktion",
          "Disjunktion", "negierte Disjunktion",
          "Implikation", "negierte Implikation",
          "Bikonditional", "negiertes Bikonditional"
        };
      } else {
        types = new String[] { "atomare Formel", "molekulare Formel",
          "Literal", "Negation", "negierte Negation",
          "Konjunktion", "negierte Konjunktion",
          "Disjunktion", "negierte Disjunktion",
          "Implikation", "negierte Implikation",
          "Bikonditional", "negiertes Bikonditional",
          "Allquantifikation", "Existenzquantifikation",
          "negierte Allquantifikation", "negierte Existenzquantifikation"
        };
      }

      for(int i = 0; i != 20; i++) {
        Formula fml;

        do {
          // With brackets, the size comes from the shuffled permutation: an entry p gives (p+2)/4,
          // so entries 0..19 yield sizes 0 to 5 in random order. Without brackets, i/4+2 grows
          // from 2 to 6, four questions per size.
          fml = generator.generate(brackets ? (permutation[i] + 2) / 4 : i / 4 + 2);
        } while(!brackets && bracketPrecedence(fml));

        String question = "Was ist der Typ der Formel '" + formatFormula(fml, brackets) + "'?";

        // isAtomic is tested first, and the negation cases look at the operand. A formula matching
        // no branch adds no test, so tests can hold fewer than 20 entries.
        if(fml.isAtomic()) {
          tests.add(makeTest(question, new String[] { types[0] }, new String[] { "Literal" }, new String[] { types[1] }, new String[] { }, toList(types)));
        } else if(fml.op == opAND) {
          tests.add(makeTest(question, new String[] { "Konjunktion" }, new String[] { types[1] }, new String[] { "Disjunktion" }, new String[] { }, toList(types)));
        } else if(fml.op == opOR) {
          tests.add(makeTest(question, new String[] { "Disjunktion" }, new String[] { types[1] }, new String[] { "Konjunktion" }, new String[] { }, toList(types)));
        } else if(fml.op == opIFTHEN) {
          tests.add(makeTest(question, new String[] { "Implikation" }, new String[] { types[1] }, new String[] { "Bikonditional" }, new String[] { }, toList(types)));
        } else if(fml.op == opIFF) {
          tests.add(makeTest(question, new String[] { "Bikonditional" }, new String[] { types[1] }, new String[] { "Implikation" }, new String[] { }, toList(types)));
        } else if(fml.op == opFORALL) {
          tests.add(makeTest(question, new String[] { "Allquantifikation" }, new String[] { types[1] }, new String[] { "Existenzquantifikation" }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opEXISTS) {
          tests.add(makeTest(question, new String[] { "Existenzquantifikation" }, new String[] { types[1] }, new String[] { "Allquantifikation" }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).isAtomic()) {
          tests.add(makeTest(question, new String[] { "Negation" }, new String[] { "Literal", types[1] }, new String[] { }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opNOT) {
          tests.add(makeTest(question, new String[] { "negierte Negation" }, new String[] { "Negation", types[1] }, new String[] { }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opAND) {
          tests.add(makeTest(question, new String[] { "negierte Konjunktion" }, new String[] { "Negation", types[1] }, new String[] { "negierte Disjunktion" }, new String[] { }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opOR) {
          tests.add(makeTest(question, new String[] { "negierte Disjunktion" }, new String[] { "Negation", types[1] }, new String[] { "negierte Konjunktion" }, new String[] { }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opIFTHEN) {
          tests.add(makeTest(question, new String[] { "negierte Implikation" }, new String[] { "Negation", types[1] }, new String[] { }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opIFF) {
          tests.add(makeTest(question, new String[] { "negiertes Bikonditional" }, new String[] { "Negation", types[1] }, new String[] { }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opFORALL) {
          tests.add(makeTest(question, new String[] { "negierte Allquantifikation" }, new String[] { "Negation", types[1] }, new String[] { }, new String[] { types[0] }, toList(types)));
        } else if(fml.op == opNOT && fml.get(0).op == opEXISTS) {
          tests.add(makeTest(question, new String[] { "negierte Existenzquantifikation" }, new String[] { "Negation", types[1] }, new String[] { }, new String[] { types[0] }, toList(types)));
        }
      }

      // MultipleChoice takes an array, sized to the tests actually added.
      MultipleChoiceTest[] testsArray = new MultipleChoiceTest[tests.size()];

      for(int ti = 0; ti != testsArray.length; ti++)
        testsArray[ti] = tests.get(ti);

      return new MultipleChoice(old, id, testsArray);
    }
  }


  class ProblemFormulaOperators extends Problem {
    boolean propositional, brackets;

    ProblemFormulaOperators(
      String id_, String[] requires_, String label_, String[] infos_,
      boolean p, boolean r
    ) {
      super(id_, requires_, label_, infos_);
      propositional = p;
      brackets = r;
    }

    public State run(State old) {
      RandomFormula generator = new RandomFormula(5, propositional, false);

      if(propositional) {
        // The weights sum to 100 in both modes: 5*20 here, and 5*15 + 15 + 10 below.
        generator.probNOT = 20;
        generator.probAND = generator.probOR = generator.probIFTHEN = generator.probIFF = 20;
      } else {
        generator.probNOT = 15;
        generator.probAND = generator.probOR = generator.probIFTHEN = generator.probIFF = 15;
        generator.probFORALL = 15;
        generator.probEXISTS = 10;
      }

      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      Operator[] ops;

      if(propositional) {
        ops = new Operator[] { opNOT, opAND, opOR, opIFTHEN, opIFF };
      } else {
        ops = new Operator[] { opNOT, opAND, opOR, opIFTHEN, opIFF, opFORALL, opEXISTS };
      }

      String[] choice = new String[ops.length];
      for(int i = 0; i != choice.length; i++)
        choice[i] = formatMark(ops[i], 0);

      for(int i = 0; i != 15; i++) {
        Formula fml;

        do {
          // Sizes run i/3+2, from 2 to 6, three questions per size.
          fml = generator.generate(i / 3 + 2);
        } while(!brackets && !bracketPrecedence(fml));

        tests.add(makeTest(
          "Welches Zeichen markiert den Hauptoperator der Formel '" + formatFormula(fml, brackets) + "'?",
          new String[] { formatMark(fml.op, -1) }, new String[] { }, new String[] { }, new String[] { }, toList(choice)
        ));
      }

      MultipleChoiceTest[] testsArray = new MultipleChoiceTest[tests.size()];

      for(int ti = 0; ti != testsArray.length; ti++)
        testsArray[ti] = tests.get(ti);

      return new MultipleChoice(old, id, testsArray);
    }
  }

}
