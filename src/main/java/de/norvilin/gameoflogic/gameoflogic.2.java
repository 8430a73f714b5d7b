package de.norvilin.gameoflogic;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

/**
 * Builds the problem trees for the language, semantics and proof chapters. Optional operators
 * follow the config.
 */
public class gameoflogic extends PApplet {
  /**
   * These characters are the ones used as leading operators in the optional interpretation
   * formulas, such as "+p0p1". Changing one means changing those strings too.
   */
  static final Operator opIF = new Operator('<');
  static final Operator opXOR = new Operator('+');
  static final Operator opNAND = new Operator('^');
  static final Operator opNOR = new Operator('_');
  Config config;
  JSONObject translations;

  /**
   * id is the key used for setSolved and for requires lists of other problems. Several generated
   * problems use an empty id.
   */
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

    /**
     * Receives the state currently shown and returns the state to show next. The given state is
     * what the new one goes back to.
     */
    public abstract State run(State old);
  }

  class ProblemInfo extends Problem {
    ProblemInfo(String id, String[] requires, String label, String[] infos) {
      super(id, requires, label, infos);
    }

    public State run(State s) {
      // With fewer than two entries no page is built, the caller's state is returned unchanged,
      // and setSolved is never reached.
      if (infos.length >= 2) {
        // chain the info pages so that the first page is shown first
        for (int i = infos.length - 1; i != 0; i--) {
          // Each new page wraps the one built before it. The page for infos[1] ends up outermost
          // and the original state innermost. infos[0] is passed to every page, and only
          // infos[1..] get a page of their own.
          s = new Info(s, infos[0], infos[i]) {
            public State click(float mx, float my) {
              State clicked = super.click(mx, my);
              // Every page in the chain runs this override, so whichever page's click yields the
              // state it wraps marks the problem solved. Leaving the first page already counts,
              // not only leaving the last one.
              if (clicked == old) {
                config.setSolved(ProblemInfo.this.id);
              }
              return clicked;
            }
          };
        }
      }
      return s;
    }
  }

  class ProblemTruthTable extends Problem {
    Formula f;
    int difficulty;
    String lesson;

    ProblemTruthTable(String id, String[] requires, String label, String[] infos, Formula f, int difficulty, String lesson) {
      // Without info text the formatted formula becomes the single info entry.
      super(id, requires, label, infos.length == 0 ? new String[]{ formatFormula(f, true) } : infos);
      this.f = f;
      this.difficulty = difficulty;
      this.lesson = lesson;
    }

    public State run(State old) {
      return new TruthTableTest(old, f, difficulty, id, lesson);
    }
  }

  class ProblemTruthTableRandom extends Problem {
    Range[] ranges;

    ProblemTruthTableRandom() {
      // This problem and the select problem below require "sem_truth_table_complex", the last
      // entry of the fixed complex chain.
      super("", new String[]{ "sem_truth_table_complex" }, "Z", new String[]{ "Zufällige Formel mit Wahrheitswerttabelle lösen" });
      ranges = new Range[]{
          new Range("Schwierigkeit", 1, 6, 5),
          new Range("Operatoren", 1, 12, 6),
          new Range("Satzbuchstaben", 1, 4, 3)};
    }

    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float mx, float my) {
          State s = super.click(mx, my);
          // Any click result other than the wrapped state is passed through, so the test starts
          // only when ParamSelect hands back its caller. The operator count is raised to at least
          // the letter count minus one. For example, 4 letters with 1 operator requested asks make
          // for 3 operators.
          return s == old ? new TruthTableTest(old, make(true, true, ranges[2].value, max(ranges[2].value - 1, ranges[1].value)), ranges[0].value, "", "") : s;
        }
      };
    }
  }

  class ProblemTruthTableSelect extends Problem {
    FormulaEditorTruthTable fe = new FormulaEditorTruthTable(null);

    ProblemTruthTableSelect() {
      super("", new String[]{ "sem_truth_table_complex" }, "W", new String[]{ "Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)" });
    }

    public State run(State old) {
      // One editor instance serves every run, so whatever it holds carries over between runs.
      // Re-pointing old each time makes it return to the state that opened it now.
      fe.old = old;
      return fe;
    }
  }

  //////////////////////////////////////////////////////////////////////////

  public Problem[] makeProblemsInterpretationOptional() {
    List<Problem> r = new ArrayList();
    // Only operators enabled in the config get an interpretation problem.
    if (config.getUse(opXOR)) r.add(new ProblemInterpretation("sem_propositional_interpretation_xor", new String[]{ "sem_propositional_interpretation" }, "$+$", new String[]{ "Interpretation der Antivalenz" }, true, 0, new String[]{ "+p0p1", "+p1p0", "+p0p0", "+p1p1" }));
    if (config.getUse(opIF)) r.add(new ProblemInterpretation("sem_propositional_interpretation_if", new String[]{ "sem_propositional_interpretation" }, "$<$", new String[]{ "Interpretation der Reflektion" }, true, 0, new String[]{ "<p0p1", "<p1p0", "<p0p0", "<p1p1" }));
    if (config.getUse(opNAND)) r.add(new ProblemInterpretation("sem_propositional_interpretation_nand", new String[]{ "sem_propositional_interpretation" }, "$^$", new String[]{ "Interpretation des Schefferschen Strichs" }, true, 0, new String[]{ "^p0p1", "^p1p0", "^p0p0", "^p1p1" }));
    if (config.getUse(opNOR)) r.add(new ProblemInterpretation("sem_propositional_interpretation_nor", new String[]{ "sem_propositional_interpretation" }, "$_$", new String[]{ "Interpretation des Peirceschen Zeichens" }, true, 0, new String[]{ "_p0p1", "_p1p0", "_p0p0", "_p1p1" }));
    // The random problem is always added, so the returned array is never empty even with every
    // optional operator disabled.
    r.add(new ProblemInterpretationRandom("", new String[]{ "sem_propositional_interpretation_complex" }, true));
    Problem[] re = new Problem[r.size()];
    // The list is raw, so each element is cast back to Problem when copied into the array.
    for (int i = 0; i != re.length; i++) {
      re[i] =  (Problem) r.get(i);
    }
    return re;
  }

  public Problem[][] makeProblemsLPred() {
    // Each inner array is one row of problems. Entries in requires must equal ids defined in this
    // or another problem tree.
    return new Problem[][]{
        new Problem[]{
            new ProblemLanguageMarks("lang_predicate_signs", new String[]{ "lang_propositional_signs" }, "Vokabular", false, toArray(translations.getJSONArray("lang_predicate_signs"))) },
        new Problem[]{},
        new Problem[]{
            new ProblemSyntaxIntro("lang_predicate_syntax", new String[]{ "lang_predicate_signs", "lang_propositional_syntax" }, "Syntax", toArray(translations.getJSONArray("lang_predicate_syntax")), false, new String[]{ "P1a2", "R2a1a4", "-=a1a2", ">P2a1-R1a0a0", "Ax0P0x0", "Ex0Ax1R0x0x1", "Ax0>P0x0Ex1=x0x1" }, true),
            new ProblemSyntaxRandom(new String[]{ "lang_predicate_syntax" }, "Zufall", false, true),
            new ProblemWFF("lang_predicate_wff", new String[]{ "lang_predicate_syntax" }, "WFF erkennen", new String[]{ "Wohlgeformte Formeln identifizieren" }, false),
            new ProblemFormulaOperators("lang_predicate_formula_operators", new String[]{ "lang_predicate_syntax", "lang_propositional_formula_operators" }, "Hauptoperator", new String[]{ "Hauptoperator" }, false, true),
            new ProblemFormulaType("lang_predicate_formula_types", new String[]{ "lang_propositional_formula_types", "lang_predicate_formula_operators" }, "Formeltyp", toArray(translations.getJSONArray("lang_predicate_formula_types")), false, true) }};
  }

  public Problem[][] makeProblemsLProp() {
    // Formula strings put the operator before its operands, as in ">p0-p1". The first problem
    // requires nothing, so it is where the tree starts.
    return new Problem[][]{
        new Problem[]{
            new ProblemInfo("lang_formal", new String[]{}, "Formale Logik", toArray(translations.getJSONArray("lang_formal"))) },
        new Problem[]{},
        new Problem[]{
            new ProblemLanguageMarks("lang_propositional_signs", new String[]{ "lang_formal" }, "Vokabular", true, toArray(translations.getJSONArray("lang_propositional_signs"))) },
        new Problem[]{},
        new Problem[]{
            new ProblemSyntaxIntro("lang_propositional_syntax", new String[]{ "lang_propositional_signs" }, "Syntax", toArray(translations.getJSONArray("lang_propositional_syntax")), true, new String[]{ "-p1", "&p0p1", "-vp0p1", ">p0-p1", "#p2p2", "&vp0p1p2", ">p0#p1p2" }, true),
            new ProblemSyntaxRandom(new String[]{ "lang_propositional_syntax" }, "Zufall", true, true),
            new ProblemWFF("lang_propositional_wff", new String[]{ "lang_propositional_syntax" }, "WFF erkennen", new String[]{ "Wohlgeformte Formeln identifizieren" }, true),
            new ProblemFormulaOperators("lang_propositional_formula_operators", new String[]{ "lang_propositional_syntax" }, "Hauptoperator", toArray(translations.getJSONArray("lang_propositional_formula_operators")), true, true),
            new ProblemFormulaType("lang_propositional_formula_types", new String[]{ "lang_propositional_formula_operators" }, "Formeltyp", toArray(translations.getJSONArray("lang_propositional_formula_types")), true, true) },
        new Problem[0],
        new Problem[]{
            new ProblemSyntaxIntro("lang_propositional_brackets", new String[]{ "lang_propositional_syntax" }, "Klammern", toArray(translations.getJSONArray("lang_propositional_brackets")), true, new String[]{ "&p0p1", "&-p0p1", "vvp0p1p2", ">vp1p2&p2p3" }, false),
            new ProblemSyntaxRandom(new String[]{ "lang_propositional_brackets" }, "Zufall", true, false),
            new ProblemFormulaOperators("lang_propositional_formula_bracket_operators", new String[]{ "lang_propositional_brackets", "lang_propositional_formula_operators" }, "Hauptoperator", new String[]{ "Bestimme Hauptoperator" }, true, false) }};
  }

  /**
   * translate picks the propositional file when true and the predicate file otherwise. It is also
   * passed on to every proof problem.
   */
  public Problem[][] makeProblemsProof(boolean translate) {
    Map<String, String[]> infos = getStrings("proof");
    JSONArray data = loadJSONArray(translate ? "problems_proof_propositional.json" : "problems_proof_predicate.json");
    // One row more than the JSON holds. The extra row carries the free proof problem appended
    // after the loop.
    Problem[][] r = new Problem[data.size() + 1][];
    for (int i = 0; i != data.size(); i++) {
      JSONArray sub = data.getJSONArray(i);
      r[i] = new Problem[sub.size()];
      for (int j = 0; j != sub.size(); j++) {
        JSONObject problem = sub.getJSONObject(j);
        // The JSON uses bare ids. The "proof_" prefix is added here to both the id and every
        // dependency, so they match each other, while the info lookup below still uses the bare
        // id.
        String id = "proof_" + problem.getString("id");
        String[] depends = toArray(problem.getJSONArray("depends"));
        for (int k = 0; k != depends.length; k++) {
          depends[k] = "proof_" + depends[k];
        }
        // A problem without info text gets an empty array instead of null.
        String[] info = infos.get(problem.getString("id"));
        if (info == null) {
          info = new String[]{};
        }
        // default label: row letter (A, B, ...) followed by column digit (1, 2, ...)
        String label = problem.getString("label",    "" + PApplet.parseChar(65 + i) + PApplet.parseChar(49 + j));
        
        // The two intro entries become info pages instead of proofs. They also require the last
        // main-operator problem of the matching language tree, so the proof chapter unlocks after
        // it. Without a label in the JSON, row i = 2, column j = 0 gets "C1".
        r[i][j] = id.equals("proof_propositional_intro") ?
            new ProblemInfo(id, prepend("lang_propositional_formula_bracket_operators", depends), label, info) :
            id.equals("proof_predicate_intro") ?
                new ProblemInfo(id, prepend("lang_predicate_formula_operators", depends), label, info) :
                (Problem)new ProblemProof(id, depends, label, info, translate, toArray(problem.getJSONArray("premises")), problem.getString("target"), problem.getInt("steps",    0),
                    problem.getString("hint"), problem.getString("lesson",    ""));
      }
    }
    // The free proof has no premises and a null target, and it opens once the matching intro has
    // been solved.
    r[data.size()] = new Problem[]{
        new ProblemProof("", new String[]{ (translate ? "proof_propositional_intro" : "proof_predicate_intro" )}, "W", new String[]{ "beliebigen Beweis durchführen" }, translate, new String[]{}, null, 0, null, "") };
    return r;
  }

  public Problem[][] makeProblemsSemanticsLPred() {
    // The first row comes from the translation problems. The interpretation info requires an id
    // from the propositional semantics tree, so the two trees depend on each other.
    return new Problem[][]{
        makeProblemsTranslation(false), new Problem[0],
        new Problem[]{
            new ProblemInfo("sem_predicate_interpretation", new String[]{ "lang_predicate_syntax", "sem_propositional_interpretation" }, "Interpretation", toArray(translations.getJSONArray("sem_predicate_interpretation"))),
            new ProblemInterpretation("sem_predicate_interpretation_identity", new String[]{ "sem_predicate_interpretation" }, "$=$", new String[]{ "Interpretation der Identität" }, false, 0, new String[]{ "=a0a1", "=a1a2", "=a2a3", "=a3a4", "=a0a0" }),
            new ProblemInterpretation("sem_predicate_interpretation_preciate", new String[]{ "sem_predicate_interpretation" }, "$B0b0$", new String[]{ "Interpretation von Prädikaten" }, false, 0, new String[]{ "P0a1", "P1a0", "P2a0", "P0a3", "P2a4", "P1a2" }),
            new ProblemInterpretation("sem_predicate_interpretation_relation", new String[]{ "sem_predicate_interpretation" }, "$C0b0b1$", new String[]{ "Interpretation von Relationen" }, false, 0, new String[]{ "R0a1a0", "R1a0a2", "R2a0a0", "R0a0a1", "R2a4a2", "R1a2a3" }),
            new ProblemInterpretation("sem_predicate_interpretation_forall", new String[]{ "sem_predicate_interpretation" }, "$A$", new String[]{ "Interpretation des Allquantors" }, false, 0, new String[]{ "Ax0P0x0", "Ax1P0x1", "Ax0P1x0", "Ax0P2x0", "Ax0Ax1R0x0x1" }),
            new ProblemInterpretation("sem_predicate_interpretation_exists", new String[]{ "sem_predicate_interpretation" }, "$E$", new String[]{ "Interpretation des Existenzquantors" }, false, 0, new String[]{ "Ex0P0x0", "Ex1P0x1", "Ex0P1x0", "Ex0P2x0" }),
            new ProblemInterpretationRandom("", new String[]{ "sem_predicate_interpretation" }, false)},
    };
  }

  public Problem[][] makeProblemsSemanticsLProp() {
    // The complex interpretation problem requires all five basic operator problems. The complex
    // truth tables form a chain, each requiring the one before it, starting from all five basic
    // tables.
    return new Problem[][]{
        makeProblemsTranslation(true), new Problem[0],
        new Problem[]{ // Interpretation
            new ProblemInfo("sem_propositional_interpretation", new String[]{ "lang_propositional_syntax" }, "Interpretation", toArray(translations.getJSONArray("sem_propositional_interpretation"))),
            new ProblemInterpretation("sem_propositional_interpretation_neg", new String[]{ "sem_propositional_interpretation" }, "$-$", new String[]{ "Interpretation der Negation" }, true, 0, new String[]{ "-p0", "-p1" }),
            new ProblemInterpretation("sem_propositional_interpretation_and", new String[]{ "sem_propositional_interpretation" }, "$&$", new String[]{ "Interpretation der Konjunktion" }, true, 0, new String[]{ "&p0p1", "&p1p0", "&p0p0", "&p1p1" }),
            new ProblemInterpretation("sem_propositional_interpretation_or", new String[]{ "sem_propositional_interpretation" }, "$v$", new String[]{ "Interpretation der Disjunktion" }, true, 0, new String[]{ "vp0p1", "vp1p0", "vp0p0", "vp1p1" }),
            new ProblemInterpretation("sem_propositional_interpretation_cond", new String[]{ "sem_propositional_interpretation" }, "$>$", new String[]{ "Interpretation der Implikation" }, true, 0, new String[]{ ">p0p1", ">p1p0", ">p0p0", ">p1p1" }),
            new ProblemInterpretation("sem_propositional_interpretation_iff", new String[]{ "sem_propositional_interpretation" }, "$#$", new String[]{ "Interpretation des Bikonditional" }, true, 0, new String[]{ "#p0p1", "#p1p0", "#p0p0", "#p1p1" }),
            new ProblemInterpretation("sem_propositional_interpretation_complex", new String[]{ "sem_propositional_interpretation_neg", "sem_propositional_interpretation_and", "sem_propositional_interpretation_or", "sem_propositional_interpretation_cond", "sem_propositional_interpretation_iff" }, "()", new String[]{
                "Geschachtelte Formeln", "Geschachtelte Formeln werden in der Reihenfolge ausgewertet, wie sie im Formeleditor gebaut werden, d.h. Teilformeln werden zuerst ausgewertet."
            }, true, 2, new String[]{ "vp1p2", "-vp1p2", "#p3p1", ">p0#p3p1", "&-vp1p2>p0#p3p1" }) },
        makeProblemsInterpretationOptional(), new Problem[0],
        new Problem[]{ // Models
            new ProblemInfo("sem_models", new String[]{ "sem_propositional_interpretation_complex" }, "Modelle", toArray(translations.getJSONArray("sem_models"))),
            new ProblemModelRandom("", new String[]{ "sem_models" }, true) }, new Problem[0],
        new Problem[]{ // Truth Table
            new ProblemInfo("sem_truth_table", new String[]{ "sem_propositional_interpretation_complex" }, "Tabellen", toArray(translations.getJSONArray("sem_truth_table"))),
            new ProblemTruthTable("sem_truth_table_neg", new String[]{ "sem_truth_table" }, "$-$", new String[]{ "Wahrheitswerttabelle für Negation" }, new Formula("-p0"), 0, ""),
            new ProblemTruthTable("sem_truth_table_and", new String[]{ "sem_truth_table" }, "$&$", new String[]{ "Wahrheitswerttabelle für Konjunktion" }, new Formula("&p0p1"), 0, ""),
            new ProblemTruthTable("sem_truth_table_or", new String[]{ "sem_truth_table" }, "$v$", new String[]{ "Wahrheitswerttabelle für Disjunktion" }, new Formula("vp0p1"), 0, ""),
            new ProblemTruthTable("sem_truth_table_cond", new String[]{ "sem_truth_table" }, "$>$", new String[]{ "Wahrheitswerttabelle für Implikation" }, new Formula(">p0p1"), 0, ""),
            new ProblemTruthTable("sem_truth_table_iff", new String[]{ "sem_truth_table" }, "$#$", new String[]{ "Wahrheitswerttabelle für Bikonditional" }, new Formula("#p0p1"), 0, "") },
        makeProblemsTruthTableSemanticsOptional(),
        new Problem[]{
            new ProblemTruthTable("sem_truth_table_complex2", new String[]{ "sem_truth_table_neg", "sem_truth_table_and", "sem_truth_table_or", "sem_truth_table_cond", "sem_truth_table_iff" }, "(1)", toArray(translations.getJSONArray("sem_truth_table_complex2")), new Formula("&-p0p1"), 2, ""),
            new ProblemTruthTable("sem_truth_table_complex3", new String[]{ "sem_truth_table_complex2" }, "(2)", toArray(translations.getJSONArray("sem_truth_table_complex3")), new Formula("&p0>p0p1"), 3, ""),
            new ProblemTruthTable("sem_truth_table_complex4", new String[]{ "sem_truth_table_complex3" }, "(3)", toArray(translations.getJSONArray("sem_truth_table_complex4")), new Formula("&p0>p1--p0"), 4, ""),
            new ProblemTruthTable("sem_truth_table_complex5", new String[]{ "sem_truth_table_complex4" }, "(4)", toArray(translations.getJSONArray("sem_truth_table_complex5")), new Formula("&->p0p1vp1--p0"), 5, ""),
            new ProblemTruthTable("sem_truth_table_complex6", new String[]{ "sem_truth_table_complex5" }, "(5)", toArray(translations.getJSONArray("sem_truth_table_complex6")), new Formula("&&p0p1p2"), 6, ""),
            new ProblemTruthTable("sem_truth_table_complex", new String[]{ "sem_truth_table_complex6" }, "(6)", toArray(translations.getJSONArray("sem_truth_table_complex")), new Formula("&-vp1p0>p0#p2p1"), 6, ""),
            new ProblemTruthTableRandom(), 
            new ProblemTruthTableSelect() }};
  }
}
