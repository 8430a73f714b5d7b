package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONArray;
import processing.data.JSONObject;

/**
 * The subtraction in compareTo cannot overflow here, because the only IntPair values built in this
 * file are indices drawn from random(n).
 */
public class gameoflogic extends PApplet {

    /**
     * Ordered by first, then second, so IntPair can be stored in the TreeSets that hold relation
     * facts.
     */
    class IntPair implements Comparable<IntPair> {
        int first, second;

        IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        // To compare two IntPair for order
        public int compareTo(IntPair p) {
            int c;

            c = first - p.first;
            if (c == 0) {
                c = second - p.second;
            }
            return c;
        }
    }

    static class MultipleChoiceTest {
        String question;
        String[] correct, incorrect;

        MultipleChoiceTest(String question, String[] correct,
                           String[] incorrect) {
            this.question = question;
            this.correct = correct;
            this.incorrect = incorrect;

        }

        /**
         * An answer counts only if it equals one of the correct strings; a null answer throws, and
         * an empty correct array accepts nothing.
         */
        public boolean okay(String answer) {
            boolean okay = false;
            for (int i = 0; i != correct.length; ++i) {
                if (answer.equals(correct[i])) {
                    okay = true;
                    break;
                }
            }
            return okay;
        }

    }

    final static class Operator {
        char transition;

        /**
         * Every Operator puts itself into operatorLookup under its character, so each character
         * should be used by only one operator.
         */
        Operator(char transition) {
            this.transition = transition;
            operatorLookup.put(transition, this);
        }
    }

    static final String[] adjectives = {"alt", "jung", "hübsch",
            "fleißig", "schlau", "geizig", "geschwätzig"};
    static final String[] verbsIntransitive = {"sitzt", "lacht", "läuft",
            "rennt"};
    static final String[] verbsTransitive = {"mag", "kennt"};
    static final String[][] verbsAdverbial = {{"tanzt", "mit"},
            {"spricht", "mit"}, {"lästert", "über"}, {"geht", "zu"}};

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

        public abstract State run(State old);
    }

    class ProblemInfo extends Problem {

        ProblemInfo(String id, String[] requires, String label,
                    String[] infos) {
            super(id, requires, label, infos);
        }

        /**
         * Pages are built from the last info back to infos[1], each wrapping the one before. The
         * returned page shows infos[1], and infos[0] is passed to every page. With fewer than two
         * entries the caller's state is returned and nothing is marked solved.
         */
        public State run(State state) {
            if (infos.length >= 2) {
                State s = state;
                for (int i = infos.length - 1; i != 0; --i) {
                    s = new Info(s, infos[0], infos[i]) {
                        public State click(float x, float y) {
                            State result = super.click(x, y);
                            // A page that leads back to the state it was created on marks the
                            // problem solved.
                            if (result == old) {
                                gameoflogic.this.config.setSolved(ProblemInfo.this.id);
                            }
                            return result;
                        }
                    };
                }
                return s;
            } else {
                return state;
            }
        }
    }

    class ProblemTruthTree extends Problem {
        boolean propositional;
        Formula f;
        int difficulty;
        String lesson;

        ProblemTruthTree(String id, String[] requires, String label,
                         String[] infos, boolean propositional, Formula f, int difficulty,
                         String lesson) {
            super(id, requires, label, infos);
            this.propositional = propositional;
            this.f = f;
            this.difficulty = difficulty;
            this.lesson = lesson;
            // A tree problem without info text shows its formula instead.
            if (this.infos.length == 0) {
                this.infos = new String[]{formatFormula(f)};
            }
        }

        public State run(State old) {
            return new TruthTree(old, propositional, new Formula[]{f},
                    difficulty, id, lesson);
        }
    }

    class ProblemTruthTreeSelect extends Problem {
        FormulaEditorTruthTree fe;

        ProblemTruthTreeSelect(boolean propositional) {
            super("", new String[]{propositional ? "truth_tree_expand"
                    : "truth_tree_tut_quant"}, "W", new String[]{"Formel für Tableau wählen"});
            fe = new FormulaEditorTruthTree(null, propositional);
        }

        /**
         * One editor is reused across runs, so its back target is reset to the current caller each
         * time.
         */
        public State run(State old) {
            fe.old = old;
            return fe;
        }
    }

    static final Operator opTrue = new Operator('T');
    static final Operator opFalse = new Operator('F');
    static final Operator opIndConst = new Operator('a');
    static final Operator opIndVar = new Operator('x');
    static final Operator opIdentity = new Operator('=');
    static final Operator opPredicate = new Operator('P');
    static final Operator opRelation = new Operator('R');
    static final Operator opSentence = new Operator('p');
    static final Operator opAND = new Operator('&');
    static final Operator opOR = new Operator('v');
    static final Operator opIFTHEN = new Operator('>');
    static final Operator opIFF = new Operator('#');
    static final Operator opFORALL = new Operator('A');
    static final Operator opEXISTS = new Operator('E');

    Config config;

    boolean dirty;
    PFont eFont, nFont;
    JSONObject translations;
    State state;

    HashMap<Operator, String> guides;
    SoundFile soundAchieve, soundDing, soundKey, soundWin, soundFail;

    /**
     * Reads translations, so it must not be called before setup has loaded them.
     */
    public Problem[][] makeProblemsTruthTreePropositional() {
        JSONArray implications = loadJSONArray("problems_propositional_implications.json");
        JSONArray equivalences = loadJSONArray("problems_propositional_equivalences.json");

        // Zone 0 holds the tutorials, zone 1 the rule introductions, then one zone per implication
        // group and one per equivalence group.
        Problem[][] result = new Problem[implications.size() + equivalences.size() + 2][];
        int nextZone;
        int i, j;
        JSONArray problems;
        JSONObject problem;
        String id;
        String[] depends, premises, formulas;
        String target;
        Formula f;

        result[0] = new Problem[]{
                new ProblemTruthTree("truth_tree_intro",
                        new String[]{"lang_propositional_formula_types"},
                        "Intro", toArray(translations
                        .getJSONArray("truth_tree_intro")), true,
                        new Formula("--&p0vp1p2"), 0, ""),
                new ProblemTruthTree("truth_tree_close",
                        new String[]{"truth_tree_intro"}, "Schlie\u00dfen",
                        toArray(translations.getJSONArray("truth_tree_close")),
                        true, new Formula("vp1&p0-p0"), 0, ""),
                new ProblemTruthTree("truth_tree_expand",
                        new String[]{"truth_tree_close"}, "Expandieren",
                        toArray(translations.getJSONArray("truth_tree_expand")),
                        true, new Formula("&vp0vp1p2&p2-p2"), 0, ""),
                new ProblemInfo("truth_tree_prop",
                        new String[]{"truth_tree_expand", "log_prop"},
                        "Erf\u00fcllbarkeit", toArray(translations
                        .getJSONArray("truth_tree_prop"))),
        };
        result[1] = new Problem[]{
                new ProblemTruthTree("truth_tree_intro_nk",
                        new String[]{"truth_tree_intro"}, "NK", toArray(translations
                        .getJSONArray("truth_tree_intro_nk")), true,
                        new Formula("-&p0p1"), 0, ""),
                new ProblemTruthTree("truth_tree_intro_nd",
                        new String[]{"truth_tree_intro"}, "ND", toArray(translations
                        .getJSONArray("truth_tree_intro_nd")), true,
                        new Formula("-vp0p1"), 0, ""),
                new ProblemTruthTree("truth_tree_intro_i",
                        new String[]{"truth_tree_intro"}, "I", toArray(translations
                        .getJSONArray("truth_tree_intro_i")), true,
                        new Formula(">p0p1"), 0, ""),
                new ProblemTruthTree("truth_tree_intro_ni",
                        new String[]{"truth_tree_intro"}, "NI", toArray(translations
                        .getJSONArray("truth_tree_intro_ni")), true,
                        new Formula("->p0p1"), 0, ""),
                new ProblemTruthTree("truth_tree_intro_b",
                        new String[]{"truth_tree_intro"}, "B", toArray(translations
                        .getJSONArray("truth_tree_intro_b")), true,
                        new Formula("#p0p1"), 0, ""),
                new ProblemTruthTree("truth_tree_intro_nb",
                        new String[]{"truth_tree_intro"}, "NB", toArray(translations
                        .getJSONArray("truth_tree_intro_nb")), true,
                        new Formula("-#p0p1"), 0, ""),
                new ProblemTruthTreeRandom(true),
                new ProblemTruthTreeSelect(true),
        };
        nextZone = 2;
        for (i = 0; i != implications.size(); ++i, ++nextZone) {
            problems = implications.getJSONArray(i);
            result[nextZone] = new Problem[problems.size()];
            for (j = 0; j != problems.size(); ++j) {
                problem = problems.getJSONObject(j);
                id = "truth_tree_propositional_implication_"
                        + problem.getString("id");
                depends = toArray(problem.getJSONArray("depends"));
                for (int k = 0; k != depends.length; ++k) {
                    depends[k] = "truth_tree_propositional_implication_"
                            + depends[k];
                }
                premises = toArray(problem.getJSONArray("premises"));
                target = problem.getString("target");
                // Premises are joined left-nested, so p, q, r with target t gives ((p & q) & r) >
                // t. With no premises the target itself must be valid.
                if (premises.length != 0) {
                    f = new Formula(premises[0]);
                    for (int k = 1; k != premises.length; ++k) {
                        f = new Formula(opAND, -1, new Formula[]{f, new Formula(premises[k])});
                    }
                    f = new Formula(opIFTHEN, -1, new Formula[]{f, new Formula(target)});
                } else {
                    f = new Formula(target);
                }
                // The tree starts from the negated claim: closing every branch of not-f shows that
                // f is valid. The label is a letter for the group and a digit for the position, so
                // group 0, problem 0 gives "A1". Dependency ids come from the file and get the
                // same prefix, and every problem also requires truth_tree_prop.
                result[nextZone][j] = new ProblemTruthTree(id, prepend(
                        "truth_tree_prop", depends), "" + (char) (i + 'A')
                        + (char) (j + '1'),
                        new String[]{"Zu zeigen: ⊧" + formatFormula(f)},
                        true, f.negate(), problem.getInt("difficulty", 2),
                        problem.getString("lesson", ""));
            }
        }
        for (i = 0; i != equivalences.size(); ++i, ++nextZone) {
            problems = equivalences.getJSONArray(i);
            result[nextZone] = new Problem[problems.size()];
            for (j = 0; j != problems.size(); ++j) {
                problem = problems.getJSONObject(j);
                id = "truth_tree_propositional_equivalence_"
                        + problem.getString("id");
                depends = toArray(problem.getJSONArray("depends"));
                for (int k = 0; k != depends.length; ++k) {
                    depends[k] = "truth_tree_propositional_equivalence_"
                            + depends[k];
                }
                // Each entry needs at least two formulas; only the first two are used, joined by
                // the biconditional.
                formulas = toArray(problem.getJSONArray("formulas"));
                f = new Formula(opIFF, -1, new Formula[]{new Formula(formulas[0]),
                        new Formula(formulas[1])});
                result[nextZone][j] = new ProblemTruthTree(id, prepend(
                        "truth_tree_prop", depends), "" + (char) (nextZone + 'A')
                        + (char) (j + '1'),
                        new String[]{"Zu zeigen: ⊧" + formatFormula(f)},
                        true, f.negate(), problem.getInt("difficulty", 2),
                        problem.getString("lesson", ""));
            }
        }
        return result;
    }

    /**
     * Required answers are always included, and each optional one has a one-in-two chance. Wrong
     * defaults are then added until there are five answers in all. Correct answers are never
     * capped, so there can be more than five.
     */
    public MultipleChoiceTest makeTest(String question,
                                       String[] correctRequired, String[] correctOptional,
                                       String[] incorrectRequired, String[] incorrectOptional,
                                       List<String> incorrectDefaults) {
        List<String> chosenCorrect = toList(correctRequired);
        List<String> chosenIncorrect = toList(incorrectRequired);
        for (String answer : correctOptional) {
            if (random(2) < 1) {
                chosenCorrect.add(answer);
            }
        }
        for (String answer : incorrectOptional) {
            if (random(2) < 1) {
                chosenIncorrect.add(answer);
            }
        }
        // A default is skipped if it is correct, including optional correct answers that were not
        // drawn, or already chosen. This loops forever unless incorrectDefaults holds enough
        // distinct new wrong answers.
        while (chosenCorrect.size() + chosenIncorrect.size() < 5) {
            String answer = incorrectDefaults.get(PApplet.parseInt(random(incorrectDefaults.size())));
            boolean add = false;
            for (String a : correctRequired) {
                add |= a.equals(answer);
            }
            for (String a : correctOptional) {
                add |= a.equals(answer);
            }
            for (String a : chosenIncorrect) {
                add |= a.equals(answer);
            }
            if (!add) {
                chosenIncorrect.add(answer);
            }
        }
        return new MultipleChoiceTest(question, toArray(chosenCorrect),
                toArray(chosenIncorrect));
    }

    public char markTruthValue(boolean truth) {
        return (truth ? config.get(opTrue) : config.get(opFalse)).charAt(0);
    }

    public void myRect(float x, float y, float w, float h) {
        // The corner radius is 20% of the height.
        rect(x, y, w, h, h * 0.2f);
    }

    public void myText(String s, float x, float y) {
        // Coordinates are in line units. Text is drawn at 1/56 scale, so positions are multiplied
        // back by 56, and 43 moves the baseline down inside the line. myTextWidth divides by the
        // same 56 and must stay in step.
        pushMatrix();
        scale(1f / 56f);
        text(s, x * 56, y * 56 + 43);
        popMatrix();
    }

    public float myTextWidth(String s) {
        return textWidth(s) / 56f;
    }

    public int numMarks(Operator op) {
        return config.get(op).length();
    }

    public String[] prepend(String head, String[] tail) {
        String[] result = new String[tail.length + 1];
        result[0] = head;
        for (int i = 0; i != tail.length; ++i) {
            result[i + 1] = tail[i];
        }
        return result;
    }

    public Formula randVar(List<Formula> quantified) {
        // Picks uniformly among bound variables and constants. With 2 bound variables and 3
        // constants, n is 0..4, and n = 3 gives constant 1.
        int n = PApplet.parseInt(random(quantified.size() + numMarks(opIndConst)));
        return n < quantified.size() ? quantified.get(n) : new Formula(
                opIndConst, n - quantified.size());
    }

    /**
     * Changes exclude in place. A caller that shares the list sees the removed entry gone in later
     * calls.
     */
    public Formula randomChain(int depth, Operator op,
                               List<Formula> exclude, List<Formula> quantified) {
        Formula f;
        if (depth > 0 && random(4) < 1) {
            f = randomQuantification(depth - 1, exclude, quantified);
        } else {
            f = randomLiteral(exclude, quantified);
            if (exclude.size() > 1) {
                exclude.remove(exclude.get(0));
            }
            // Adds depth more literals with op, each new literal on the left.
            for (int i = 0; i != depth; ++i) {
                f = new Formula(op, -1, new Formula[]{randomLiteral(exclude, quantified), f});
            }
        }
        return f;
    }

    public Formula randomFormulaForTranslation(int n) {
        Formula f;
        if (n == 0) {
            f = randomSentenceLiteral();
        } else {
            // About 15% negation, 50% a chain of one connective, 20% implication and 15%
            // biconditional.
            float r = random(1) - .15f;
            if (r < 0) {
                f = randomFormulaForTranslation(n - 1).negate();
            } else if ((r -= .5f) < 0) {
                f = randomFormulaForTranslationAssociative(n);
            } else {
                // The two sides share n - 1 connectives, because the top connective counts as one.
                // With n = 1, both sides get 0.
                int m = PApplet.parseInt(random(n - 1));
                f = new Formula(opIFF, -1, new Formula[]{
                        randomFormulaForTranslationAssociative(m),
                        randomFormulaForTranslationAssociative(n - 1 - m)});
                if ((r -= .2f) < 0) {
                    f.op = opIFTHEN;
                }
            }
        }
        return f;
    }

    /**
     * n repeats of one connective, left-nested over n + 1 literals. n = 2 gives ((a & b) & c) or
     * the same with v.
     */
    public Formula randomFormulaForTranslationAssociative(int n) {
        Formula f;
        if (n == 0) {
            f = randomSentenceLiteral();
        } else {
            f = new Formula(random(2) < 1 ? opAND : opOR, -1,
                    new Formula[]{randomSentenceLiteral(), randomSentenceLiteral()});
            while (--n > 0) {
                f = new Formula(f.op, -1, new Formula[]{f, randomSentenceLiteral()});
            }
        }
        return f;
    }

    public Interpretation randomInterpretation(int n) {
        Interpretation result = new Interpretation();
        result.truths = new TreeSet<>();
        int[] perm = randomPermutation(n);
        // Exactly floor(n / 2) distinct sentences are true, so n = 5 makes 2 true.
        for (int i = 0; i != n / 2; ++i) {
            result.truths.add(Integer.valueOf(perm[i]));
        }
        return result;
    }

    /**
     * Elements are named "1".."n", and each constant denotes a random element. Facts are drawn
     * with repeats, and the sets drop duplicates, so fewer than statesPredicate or statesRelation
     * facts may result. A nonzero count needs at least one predicate or relation mark.
     */
    public Interpretation randomInterpretation(int n, int statesPredicate,
                                               int statesRelation) {
        Interpretation result = new Interpretation();
        result.universe = new String[n];
        result.individuals = new HashMap<>();
        result.predicates = new HashMap<>();
        result.relations = new HashMap<>();
        for (int i = 0; i != n; ++i) {
            result.universe[i] = "" + (i + 1);
        }
        for (int i = 0; i != numMarks(opIndConst); ++i) {
            result.individuals.put(Integer.valueOf(i), PApplet.parseInt(random(n)));
        }
        for (int i = 0; i != numMarks(opPredicate); ++i) {
            result.predicates.put(Integer.valueOf(i), new TreeSet<>());
        }
        for (int i = 0; i != statesPredicate; ++i) {
            result.predicates.get(PApplet.parseInt(random(result.predicates.size()))).add(
                    PApplet.parseInt(random(n)));
        }
        for (int i = 0; i != numMarks(opRelation); ++i) {
            result.relations.put(Integer.valueOf(i), new TreeSet<>());
        }
        for (int i = 0; i != statesRelation; ++i) {
            result.relations.get(PApplet.parseInt(random(result.relations.size())))
                    .add(new IntPair(PApplet.parseInt(random(n)),
                            PApplet.parseInt(random(n))));
        }
        return result;
    }

    public Formula randomLiteral(List<Formula> exclude,
                                 List<Formula> quantified) {
        Formula f;
        // A list of two excluded terms forces a relation so both can appear. With one term, a
        // predicate takes it directly.
        if (exclude.size() != 2 && !(random(2) < 1)) {
            f = new Formula(opPredicate, PApplet.parseInt(random(numMarks(opPredicate))),
                    new Formula[]{exclude.size() == 1 ? exclude.get(0) : randVar(quantified)});
        } else {
            f = new Formula(opRelation, PApplet.parseInt(random(numMarks(opRelation))),
                    new Formula[]{randVar(quantified), randVar(quantified)});
            // The excluded terms replace the random arguments, with the first placed in a random
            // slot.
            if (!exclude.isEmpty()) {
                int n = PApplet.parseInt(random(2));
                f.subformulas[n] = exclude.get(0);
                if (exclude.size() == 2) {
                    f.subformulas[1 - n] = exclude.get(1);
                }
            }
            // A third of binary atoms become identities, which carry no index.
            if (random(3) < 1) {
                f.op = opIdentity;
                f.value = -1;
            }
        }
        return random(4) < 1 ? f.negate() : f;
    }

    public int[] randomPermutation(int n) {
        int[] result = new int[n];
        for (int i = 0; i != n; ++i) {
            // This is the inside-out shuffle. Every order of 0..n-1 is equally likely.
            int j = PApplet.parseInt(random(i + 1));
            result[i] = result[j];
            result[j] = i;
        }
        return result;
    }

    public Formula randomQuantification(int depth, List<Formula> exclude,
                                        List<Formula> quantified) {
        // Uses the lowest variable index not yet bound, so nested quantifiers get distinct
        // variables.
        Formula v = new Formula(opIndVar, 0);
        while (contains(quantified, v)) {
            ++v.value;
        }
        // The lists are copied so the caller's lists stay unchanged. The new variable is put into
        // exclude so the body tends to use it.
        List<Formula> qc = new ArrayList<>(exclude);
        List<Formula> qq = new ArrayList<>(quantified);
        qc.add(v);
        qq.add(v);
        Formula f;
        if (depth > 1 && random(3) < 1) {
            // The two sides of the implication share depth - 1 levels.
            int m = PApplet.parseInt(random(depth - 1));
            f = new Formula(opIFTHEN, -1, new Formula[]{randomChain(m, random(3) < 2 ? opAND
                    : opOR, qc, qq), randomChain(depth - 1 - m,
                    random(3) < 2 ? opAND : opOR, qc, qq)});
        } else {
            f = randomChain(depth, random(3) < 2 ? opAND : opOR, qc, qq);
        }
        f = new Formula(random(2) < 1 ? opFORALL : opEXISTS, -1, new Formula[]{v, f});
        return random(4) < 1 ? f.negate() : f;
    }

    public Formula randomSentenceLiteral() {
        Formula f = new Formula(opSentence, PApplet.parseInt(random(numMarks(opSentence))));
        // random(1.5) < 1 holds two thirds of the time, so a third of sentence literals are
        // negated.
        return random((float) 1.5) < 1 ? f : f.negate();
    }

    public TranslationScheme randomTranslationScheme(int countNames,
                                                     int countPredicates, int countRelations) {
        TranslationScheme result = new TranslationScheme();
        int[] choice;
        result.names = new HashMap<>();
        // randomUnique needs countNames <= properNames.length, or it never ends.
        choice = randomUnique(countNames, properNames.length);
        for (int i = 0; i != countNames; ++i) {
            result.names.put(Integer.valueOf(i), properNames[choice[i]]);
        }
        result.predicates = new HashMap<>();
        choice = randomUnique(countPredicates, adjectives.length
                + verbsIntransitive.length);
        for (int i = 0; i != countPredicates; ++i) {
            // Indices below adjectives.length give "ist" plus an adjective. Higher indices give an
            // intransitive verb with an empty second part.
            result.predicates.put(Integer.valueOf(i), choice[i] < adjectives.length ? new String[]{
                    "ist", adjectives[choice[i]]} : new String[]{
                    verbsIntransitive[choice[i] - adjectives.length], ""});
        }
        result.relations = new HashMap<>();
        choice = randomUnique(countRelations, verbsTransitive.length
                + verbsAdverbial.length);
        for (int i = 0; i != countRelations; ++i) {
            result.relations.put(Integer.valueOf(i), choice[i] < verbsTransitive.length ? new String[]{
                    verbsTransitive[choice[i]], ""}
                    : verbsAdverbial[choice[i] - verbsTransitive.length]);
        }
        result.sentences = new HashMap<>();
        // The sentences use predicates 0-1, relations 0-2 and constants 0-4 whatever the counts
        // passed in.
        for (int i = 0; i != 2; ++i) {
            // predicate i applied to constant i
            result.sentences.put(Integer.valueOf(i), new Formula(opPredicate, i,
                    new Formula[]{new Formula(opIndConst, i)}));
        }
        for (int i = 2; i != 5; ++i) {
            // relation i - 2 between constant i and a random named constant
            result.sentences.put(Integer.valueOf(i), new Formula(opRelation, i - 2,
                    new Formula[]{new Formula(opIndConst, i), new Formula(opIndConst,
                    PApplet.parseInt(random(countNames)))}));
        }
        return result;
    }

    /**
     * Redraws until a new value appears, so count must not exceed rand. Close to rand it gets
     * slow.
     */
    public int[] randomUnique(int count, int rand) {
        int[] result = new int[count];
        for (int i = 0; i != count; ) {
            result[i] = PApplet.parseInt(random(rand));
            int unique = 1;
            for (int j = 0; j != i; ++j) {
                unique &= result[j] != result[i] ? 1 : 0;
            }
            if (unique != 0) {
                ++i;
            }
        }
        return result;
    }

    public void redraw() {
        // Set before the base call so the next frame knows it must repaint.
        dirty = true;
        super.redraw();
    }

    public void restate(State state) {
        if (state == null) {
            exit();
        }
        // Restating the current state does not trigger a redraw.
        if (state != this.state) {
            this.state = state;
            redraw();
        }
    }

    public void settings() {
        fullScreen();
    }

    public void setup() {
        orientation(LANDSCAPE);
        frameRate(60);
        // Operators are declared first. The first screen is created last, after fonts, sounds,
        // configuration and strings exist.
        declareOperators();
        nFont = createFont("DejaVuSans.ttf", 48, true);
        eFont = createFont("DejaVuSans-Bold.ttf", 48, true);
        soundAchieve = new SoundFile(this, "322929__rhodesmas__success-04.wav");
        soundDing = new SoundFile(this, "322931__rhodesmas__incorrect-01.wav");
        soundKey = new SoundFile(this, "322898__rhodesmas__ui-02.wav");
        soundWin = new SoundFile(this, "320775__rhodesmas__win-02.wav");
        soundFail = new SoundFile(this, "342756__rhodesmas__failure-01.wav");
        config = new Config();
        guides = initGuides();
        translations = loadJSONObject("strings_de.json");
        state = new Title();
    }

    /**
     * Post-order: parts come before the formula that holds them, so p0 & P(a) adds P(a), then the
     * conjunction. Sentence letters are never added. Atoms and quantifications are added whole and
     * not entered.
     */
    public void subformulas(Formula f, List<Formula> archive) {
        if (f.op == opSentence) {
            return;
        }
        if (f.op != opPredicate && f.op != opRelation
                && f.op != opIdentity && !f.isQuantification()) {
            for (Formula g : f.subformulas) {
                subformulas(g, archive);
            }
        }
        archive.add(f);
    }
}
