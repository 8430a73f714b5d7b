/*
 * Runs a Processing sketch that teaches formal propositional and predicate logic in German, with
 * exercises on syntax, truth tables, interpretations, translations, tableaux and natural-deduction
 * proofs. Each screen is a State. Input events go to the current state, whose click, key or
 * feedback method returns the next state, and restate switches to it and asks for a repaint.
 * Formulas are Formula trees parsed from a prefix notation; their operators, argument kinds and
 * printing rules sit in static tables filled by declareOperators, which must run before any
 * formula is built. The Hub groups Problem objects into planets, each problem's run builds the
 * state that plays it, and solved ids and symbol settings persist through Config. Drawing uses a
 * layout 32 units wide that draw scales to fit the window.
 */
package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.IntList;
import processing.data.JSONArray;
import processing.data.JSONObject;

/**
 * Main game class: contains all game logic
 */
public class gameoflogic extends PApplet {
    /**
     * Printing data per operator. A precedence of 0 prints the operator in prefix form before its
     * parts, while any other value prints a binary formula in infix form, and a larger number
     * binds more loosely. associative lets a chain of one operator drop its inner brackets when
     * formatFormula is asked to.
     */
    static class Format {
        int precedence;
        boolean associative;

        Format(int precedence, boolean associative) {
            this.precedence = precedence;
            this.associative = associative;
        }
    }

    /**
     * Check and ballot marks that ConfigEdit draws beside each optional connective to show whether
     * it is switched on.
     */
    static final char markCheck = '\u2713'; //  ✓
    static final char markBallot = '\u2717'; //  ✗

    /**
     * Superscript digits indexed by digit value; TruthTree.paint turns a step number such as 12
     * into two of these characters by subtracting '0' from each decimal digit.
     */
    static final String superscriptDigit = "\u2070\u00B9\u00B2\u00B3\u2074\u2075\u2076\u2077\u2078\u2079"; // ⁰¹²³⁴⁵⁶⁷⁸⁹
	/**
	 * Superscript letters indexed by letter minus 'A'. TruthTree.paint uses them for rule labels,
	 * so only labels made of capitals can be shown this way.
	 */
	static final String superscriptLatin = "\u1D2C\u1D2EC\u1D30\u1D31F\u1D33\u1D34\u1D35\u1D36\u1D37\u1D38\u1D39\u1D3A\u1D3C\u1D3EQ\u1D3FS\u1D40\u1D41V\u1D42XYZ"; // ᴬᴮCᴰᴱFᴳᴴᴵᴶᴷᴸᴹᴺᴼᴾQᴿSᵀᵁVᵂXYZ

  /**
   * A logical symbol. Formulas, tables and maps compare and key operators by reference, and the
   * character is how prefix strings such as "&p0p1" name the operator.
   */
  final static class Operator {
  
    char character;

    /**
     * Registers the operator under its character so it can be found again from that character.
     * Every Operator puts itself into operatorLookup under its character, so each character
     * should be used by only one operator.
     */
    Operator(char c) {
      character = c;
      operatorLookup.put(c, this);
    }
    
  }

	/**
	 * Must stay above the operator constants: each Operator constructor registers itself here, and
	 * static fields initialise in source order, so moving this map below them would fail class
	 * initialisation.
	 * A repeated
	 * character replaces the earlier entry.
	 */
    static Map<Character, Operator> operatorLookup = new HashMap<Character, Operator>();

	/**
	 * Set of operators used for formulas: the atom operators together with the logical operators (negation and binary
	 * connectives plus quantifiers)
	 */
    static final Operator opNIL = new Operator(' ');

    /**
     * True and false get no entry in signatures or formats; they serve only as keys for the
     * truth-value marks in Config and for markTruthValue.
     */
    static final Operator opTrue = new Operator('T');
    static final Operator opFalse = new Operator('F');

    /**
     * Terms and atoms. Constants and variables carry only an index, while identity, predicate,
     * relation and sentence-letter formulas are the ones isAtomic recognises.
     */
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
    static final Operator opIF = new Operator('<');
    static final Operator opIFF = new Operator('#');
    static final Operator opXOR = new Operator('+');
    static final Operator opNAND = new Operator('^');
    static final Operator opNOR = new Operator('_');
    static final Operator opFORALL = new Operator('A');
    static final Operator opEXISTS = new Operator('E');
    static final Operator opIOTA = new Operator('i');

    /**
     * A second set of operators with the same signatures as their counterparts above but with
     * their own marks in Config. The guide texts in initGuides and the editor button labels write
     * their examples with these characters, such as "$B0b0$".
     */
    static final Operator opIndConstM = new Operator('b');
    static final Operator opIndVarM = new Operator('c');
    static final Operator opPredicateM = new Operator('B');
    static final Operator opRelationM = new Operator('C');
    static final Operator opSentenceM = new Operator('S');

    static HashMap<Operator, String> signatures = new HashMap<Operator, String>();
    /**
     * Printing rules per operator, filled together with signatures by declareOperator.
     */
    static HashMap<Operator, Format> formats = new HashMap<Operator, Format>();

    /**
     * Records both tables for one operator; a second call for the same operator replaces the
     * earlier entries.
     */
    public static void declareOperator(Operator operator, String signature, int precedence, boolean associative) {
    	signatures.put(operator, signature);
    	formats.put(operator, new Format(precedence, associative));
    }

    /**
     * Fills both tables. setup calls it before anything parses or prints a formula, since
     * Formula(String) and formatFormula read these maps. Identity is infix at precedence 1, AND
     * and OR at 2, the conditionals at 3 and the remaining binary connectives at 4, so a
     * conjunction used as the antecedent of a conditional needs no brackets in precedence mode.
     */
    public static void declareOperators() {
    	declareOperator(opIndConst, "I#", 0, false);
    	declareOperator(opIndConstM, "I#", 0, false);
    	declareOperator(opIndVar, "I#", 0, false);
    	declareOperator(opIndVarM, "I#", 0, false);

    	declareOperator(opIOTA, "IIT", 0, false);

    	declareOperator(opPredicate, "T#I", 0, false);
    	declareOperator(opPredicateM, "T#I", 0, false);

    	declareOperator(opRelation, "T#II", 0, false);
    	declareOperator(opRelationM, "T#II", 0, false);

    	declareOperator(opIdentity, "TII", 1, false);

    	declareOperator(opFORALL, "TIT", 0, true);
    	declareOperator(opEXISTS, "TIT", 0, true);

    	declareOperator(opSentence, "T#", 0, false);
    	declareOperator(opSentenceM, "T#", 0, false);
    	
    	declareOperator(opNOT, "TT", 0, false);

    	declareOperator(opAND, "TTT", 2, true);
    	declareOperator(opOR, "TTT", 2, true);
    	declareOperator(opIFTHEN, "TTT", 3, false);
    	declareOperator(opIF, "TTT", 3, false);
    	declareOperator(opIFF, "TTT", 4, true);
    	declareOperator(opXOR, "TTT", 4, true);
    	declareOperator(opNAND, "TTT", 4, false);
    	declareOperator(opNOR, "TTT", 4, false);

    	// The empty operator is the parent passed for a whole formula. Its precedence of 9 is
    	// above every connective, so in precedence mode the outermost formula is never bracketed.
    	declareOperator(opNIL, "", 9, false);
    }

	/**
	 * Phrase variants for each connective, used by the translation scheme.
	 */
	static final Map<Operator, String[][]> connectors = initConnectors();
    /**
     * For each operator with a configurable mark, the config key and the default mark. The field
     * is static but is rebuilt by each Config constructor, and loadMarks and saveMarks iterate
     * over it.
     */
    static Map<Operator, String[]> markConfigKeys;


    /**
     * Builds the table of operator to [config key, default mark]. Only truth values, connectives
     * and quantifiers are listed, so sentence letters, terms, predicates and relations keep the
     * marks that Config sets in code.
     */
    public static Map<Operator, String[]> makeMarkConfigKeys() {
        Map<Operator, String[]> map = new HashMap<Operator, String[]>();
        map.put(opTrue, new String[] {"markTrue", "w"});
        map.put(opFalse, new String[] {"markFalse", "f"});

        map.put(opNOT, new String[] {"markNOT", "\u00AC"});
        map.put(opAND, new String[] {"markAND", "\u2227"});
        map.put(opOR, new String[] {"markOR", "\u2228"});
        map.put(opIFTHEN, new String[] {"markIFTHEN", "\u2192"});
        map.put(opIF, new String[] {"markIF", "\u2190"});
        map.put(opIFF, new String[] {"markIFF", "\u2194"});
        map.put(opXOR, new String[] {"markXOR", "\u21AE"});
        map.put(opNAND, new String[] {"markNAND", "\u2191"});
        map.put(opNOR, new String[] {"markNOR", "\u2193"});

        map.put(opFORALL, new String[] {"markFORALL", "\u2200"});
        map.put(opEXISTS, new String[] {"markEXISTS", "\u2203"});
        return map;
    }

    /**
     * Each German phrasing is one row: the lead-in word and word order for the first part, then
     * the lead-in and word order for the second part, then a fifth entry; TranslationScheme reads
     * only the first four. Word order '<' puts the verb first, '>' puts it last, '-' forces
     * subject-verb order, and an empty order keeps the caller's order. A lead-in starting with '*'
     * is moved behind the verb instead of standing in front of the clause.
     */
    public static Map<Operator, String[][]> initConnectors() {
        Map<Operator, String[][]> map = new HashMap<Operator, String[][]>();
        map.put(opAND, new String[][] {
            {"", "", "und", "", ""}, {"", "", "aber", "", ""}, {"", "", "*zugleich", "", ""},
            {"", "", "*zudem", "", ""}, {"", "", "zugleich", "<", ""},
            {"", "", "obgleich", ">", ""}, {"", "", "obwohl", ">", ""}, {"", "", "w\u00E4hrend", ">", ""},
            {"obgleich", ">", "", "<", ""}, {"obwohl", ">", "", "<", ""}, {"w\u00E4hrend", ">", "", "<", ""}
        });
        map.put(opOR, new String[][] {
            {"", "", "oder", "", ""}
        });
        map.put(opIFTHEN, new String[][] {
            {"wenn", ">", "dann", "<", ""}, {"wenn", ">", "", "<", "", ""}, {"falls", ">", "", "<", "", ""},
            {"*nur dann", "", "wenn", ">", ""}, {"*nur", "", "wenn", ">", ""}, {"*nur", "", "falls", ">", ""}
        });
        map.put(opIF, new String[][] {
            {"*dann", "", "wenn", ">", ""}, {"", "", "wenn", ">", ""}, {"", "", "falls", ">", ""},
            {"", "", "sofern", ">", ""}, {"nur wenn", ">", "", "<", ""}, {"nur falls", ">", "", "<", ""}
        });
        map.put(opIFF, new String[][] {
            {"*genau dann", "", "wenn", ">", ""}, {"*dann und nur dann", "", "wenn", ">", ""},
            {"genau dann wenn", ">", "", "<", ""}
        });
        map.put(opXOR, new String[][] {
            {"entweder", "", "oder", "", ""}, {"entweder", "<", "oder", "", ""}, {"", "", "au\u00DFer", "-", "*"},
            {"", "", "es sei denn", "-", "*"}
        });
        map.put(opNOR, new String[][] {
            {"weder", "<", "noch", "<", ""}
        });
        return map;
    }

    /**
     * Names given to individual constants by randomTranslationScheme. It picks them without
     * repetition, so at most this many constants can be named.
     */
    static final String[] properNames = {
		"Adam", "Bettina", "Chris", "Dorothea", "Emil", "Fabrizia", "Gustav", "Hanna", "Ingo", "Jasmin", "Klaus",
		"Lena", "Martin", "Nadine", "Otto", "Paula", "Ronald", "Sabine", "Theresa", "Uwe", "Vera", "Wilbur", "Zora"
	};

	/**
	 * Adjectives become one-place predicates phrased as "ist" plus the adjective. Together with
	 * the intransitive verbs they form a pool of 11 predicate phrasings.
	 */
	static final String[] adjectives = {
		"alt", "jung", "hübsch", "fleißig", "schlau", "geizig", "geschwätzig"
	};

	/**
	 * Intransitive verbs become one-place predicates with no complement; their pool indices start
	 * after the adjectives.
	 */
	static final String[] verbsIntransitive = {
		"sitzt", "lacht", "läuft", "rennt"
	};

	/**
	 * Transitive verbs become two-place relations whose object follows the verb directly.
	 */
	static final String[] verbsTransitive = {
		"mag", "kennt"
	};

	/**
	 * Verb and preposition pairs become two-place relations whose object follows the preposition.
	 * Their pool indices start after the transitive verbs, which gives 6 relation phrasings in
	 * all.
	 */
	static final String[][] verbsAdverbial = {
		{"tanzt", "mit"}, {"spricht", "mit"}, {"lästert", "über"}, {"geht", "zu"}
	};

	/**
	 * Prefix-notation formulas for the logical-status problems, one problem each, built by
	 * makeProblemsTruthTable. For example, "vp0p1" is the disjunction of the first two sentence
	 * letters.
	 */
	static final String[] truthTableTypeProblems = {
		"vp0p1", "&p0vp1-p0", "vp0vp1-p0", ">&>p0p1p1p0"
	};

    /**
     * Membership by structural equality. Formula overloads equals with a Formula parameter instead
     * of overriding Object.equals, so List.contains would compare references only.
     */
    static public boolean contains(List<Formula> formulas, Formula formula) {
    	for (Formula f : formulas) {
    		if (f.equals(formula))
    			return true;
    	}
    	return false;
    }

    /**
     * Switches a formula between positive and negated form without stacking negations: ¬A gives A,
     * and A gives ¬A. TruthTree uses this to test whether two literals contradict.
     */
    static public Formula invert(Formula formula) {
    	if (formula.op == opNOT)
    		return formula.get(0);
    	return formula.negate();
    }

    /**
     * Names the tableau rule for a formula, matching TruthTree's rule button labels: K, D, I, C,
     * B, X, S and W for the binary connectives, A and E for quantifiers, an N prefix for a negated
     * formula and DN for a double negation. For example, ¬(p∧q) gives "NK", ¬¬p gives "DN" and ¬p
     * gives "NP". A predicate-logic atom gives an empty string.
     */
    static public String tableauType(Formula formula) {
    	String t;

    	if (formula.op == opSentence)
    		t = "P";
    	else if (formula.op == opNOT) {
    		Formula sub = formula.get(0);
    		t = (sub.op == opNOT) ? "DN" : "N" + tableauType(sub);
    	} else {
    		t = (formula.op == opAND) ? "K" :
    	    		(formula.op == opOR) ? "D" :
    	    			(formula.op == opIFTHEN) ? "I" :
    	    				(formula.op == opIF) ? "C" :
    	    					(formula.op == opIFF) ? "B" :
    	    						(formula.op == opXOR) ? "X" :
    	    							(formula.op == opNAND) ? "S" :
    	    							(formula.op == opNOR) ? "W" :
    	    								(formula.op == opFORALL) ? "A" :
    	    								(formula.op == opEXISTS) ? "E" : "";
    	}

    	return t;
    }

    /**
     * Copies a list into a new array in list order.
     */
    static public String[] toArray(List<String> list) {
    	String[] array = new String[list.size()];
    	int i = 0;
    	for (String s : list) {
    		array[i] = s;
    		++i;
    	}
    	return array;
    }

    /**
     * Reads every entry as a string; a null array gives an empty array, so callers can pass an
     * absent JSON list.
     */
    static public String[] toArray(JSONArray list) {
    	String[] array;
    	if (list != null) {
    		array = new String[list.size()];
	    	for (int i = 0; i != list.size(); ++i) {
	    		array[i] = list.getString(i);
	    	}
    	} else
    		array = new String[0];
    	return array;
    }

    /**
     * Copies the array into a new, modifiable list, which makeTest then extends.
     */
    static public List<String> toList(String[] array) {
    	List<String> list = new ArrayList<String>();
    	for (String s : array) {
    		list.add(s);
    	}
    	return list;
    }

    /**
     * Font metrics in pixels for the loaded size. One line unit of the layout equals realHeightX
     * pixels, the sum of ascent and descent (43 + 13 = 56).
     */
    final float fontSize = 48;
    final float realAscent = 43;
    final float realDescent = 13;
    final float realHeightX = 56;
    /**
     * Line widths for the truth table's rules, in layout units.
     */
    final float strokeWeightV = 0.08485714f;
    final float strokeWeightH = 0.07114285f;

	/**
	 * Colours used for drawing
	 */
    final int BLACK = color(0);
    final int LTGRAY = color(247);
    final int GRAY = color(231);
    final int WHITE = color(255);
    final int RED = color(255, 207, 207);
    final int BLUE = color(207, 207, 255);
    final int LTRED = color(255, 239, 239);
    final int LTBLUE = color(239, 239, 255);
    final int TEXTGRAY = color(127);
    final int TEXTRED = color(191, 0, 0);
    final int TEXTBLUE = color(0, 0, 191);

	/**
	 * Game configuration, e.g. the symbols used for operators and the solved tasks.
	 */
    Config config;
	/**
	 * Font used for the visuals.
	 */
    PFont eFont;
    /**
     * Regular font; eFont holds the bold face that <<emph>> switches to in textWriter.
     */
    PFont nFont;
	/**
	 * Sound effects: the ding is played when the user did something incorrect, the win sound on a solved task
	 */
    SoundFile soundAchieve;
    /**
     * Played when a whole series or task is solved; in Progress, soundAchieve plays for a single
     * right answer and soundFail for a wrong one.
     */
    SoundFile soundWin;
    SoundFile soundFail;
    /**
     * Played whenever input is refused, such as a wrong truth value below difficulty 3 or a rule
     * that does not fit the selected line.
     */
    SoundFile soundDing;
    SoundFile soundKey;

	/**
	 * Current visual state of the program
	 */
    State state;
    /**
     * The millis() value at the start of the current touch; touchEnded counts a touch as a click
     * only within 200 ms of it.
     */
    int startTime;
	/**
	 * Map which provides a mapping between the operators and a text explaining their meaning. This is used for the
	 * truth table test interface.
	 */
	HashMap<Operator, String> guides;
    /**
     * Texts keyed by problem id and by button or label name. setup loads them before creating the
     * title screen, whose buttons read them.
     */
    JSONObject translations;

    /**
     * Set once the current touch has moved, so that touchEnded does not treat it as a click.
     */
    boolean moved;
    /**
     * Start point of the current touch in pixels; touchMoved passes it to Proof as the reference
     * point for scrolling.
     */
    float touchX;
    float touchY;

    /**
     * True while the screen needs painting. draw repaints only then or when the window size
     * changed, and redraw() sets it again.
     */
    boolean dirty = true;
    /**
     * Window size at the last paint, so that a resize repaints even without a state change.
     */
    int old_width = 0;
    int old_height = 0;

    /**
     * The back key, or Esc on the desktop, leaves the program.
     */
    public void backPressed() {
        exit();
    }

    /**
     * Desktop entry point: hands the sketch class to Processing, which then calls settings, setup
     * and draw.
     */
    public static void main(String[] args) {
        PApplet.main(gameoflogic.class);
    }

    // On the desktop the mouse stands in for the touch screen.
    public void mousePressed() {
        touchStarted();
    }

    public void mouseDragged() {
        touchMoved();
    }

    public void mouseReleased() {
        touchEnded();
    }

    public void keyPressed() {
        if (key == ESC) {
            // Esc is the desktop's back key; clearing it keeps Processing from exiting by itself.
            key = 0;
            backPressed();
        } else {
            // Any other key goes to the current state, and restate switches to whatever state it
            // returns.
            restate(state.key(key));
        }
    }

	/**
	 * The class for internal state: This contains information about the current state of the game, i.e. which
	 * level the user is on and what he's currently seeing. This is needed for reacting on GUI events (by the user,
	 * system) and drawing the GUI, both very closely related to the current state.
	 */
	class State {
		/**
		 * List of buttons to be displayed in the current state
		 */
		List<Button> buttons = new ArrayList<Button>();

		/**
		 * Handle a click event
		 * @param x The x-position of the click
		 * @param y The y-position of the click
		 */
		public State click(float x, float y) {
			// Default is no reaction, and the state returns itself.
			// Returning this keeps the current state; another state switches to it, and null ends the
			// program.
			return this;
		}
		
		/**
		 * Handle a click-and-drag event
		 * @param x The x-position of the click
		 * @param y The y-position of the click
		 */
		public void drag(float x, float y) {
		}

		/**
		 * Handle keyboard input
		 * @param key The pressed key
		 */
		public State key(char key) {
			return this;
		}

		/**
		 * A feedback action, e.g. when pressing a button
		 * @param action Which action should be chosen (generic feedback action)
		 */
		public State feedback(int action) {
			return this;
		}

		/**
		 * Find the button whose bounds contains the point described by (x, y)
		 * @param x The x-coordinate of the point to check
		 * @param y The y-coordinate of the point to check
		 * @return The button object (by reference) or null if no such button exists
		 */
		public Button find(float x, float y) {
			// When buttons overlap, the first in list order wins.
			// The first button in list order wins where buttons overlap, while paint draws later buttons
			// on top.
			for (Button b: buttons) {
				if (b.inside(x, y)) {
					return b;
				}
			}
			return null;
		}
		
		/**
		 * Draw the current state by drawing all buttons of the current state
		 */
		public void paint() {
			// Draws in list order, so later buttons paint over earlier ones.
			for (Button b: buttons) {
				b.paint();
			}
		}
	}

    /**
     * Symbol for the mark of an operator at the given index. The marks string is reused
     * cyclically, and each full cycle adds a subscript number. With sentence marks "pqrst", index
     * 7 gives 'r' with subscript 1 (7 % 5 = 2, 7 / 5 = 1). With a one-character mark, as for
     * connectives, every index including -1 yields that character, since -1 / 1 is -1 and -1 % 1
     * is 0.
     */
    public String formatMark(Operator operator, int index) {
        String marks = config.get(operator);
        String subscript = "";
        int pos = index / marks.length();
        while (pos > 0) {
		    // Adds the decimal digits from the right, each as the subscript character 0x2080 plus
		    // the digit, so 12 becomes subscript 1 followed by subscript 2.
		    subscript = PApplet.parseChar((pos % 10) + 0x2080) + subscript; // ₀₁₂₃₄₅₆₇₈₉
		    pos /= 10;
        }
        return "" + marks.charAt(index % marks.length()) + subscript;
    }



    /**
     * True when a binary formula has a direct infix part that binds more tightly, so that
     * precedence alone would let that part's brackets be dropped. For ">&p0p1p2" the conditional
     * (3) has a conjunction (2) as its left part, which gives true; atoms and prefix formulas have
     * precedence 0 and never count. Callers retry random formulas until this holds, so that the
     * precedence rules matter for reading them.
     */
    public boolean bracketPrecedence(Formula formula) {
    	int pOwn = formats.get(formula.op).precedence;
    	if (pOwn <= 0)
    		return false;
    	int pSub0 = formats.get(formula.get(0).op).precedence;
    	int pSub1 = formats.get(formula.get(1).op).precedence;
    	return (pSub0 > 0 && pOwn > pSub0) || (pSub1 > 0 && pOwn > pSub1);
    }

    /**
     * Counts, over the whole tree, the parent-part pairs for which bracketPrecedence would hold.
     * "#&p0p1vp2p3" gives 2, since the biconditional (4) has a conjunction and a disjunction (2)
     * as parts. ProblemSyntaxIntro demands a minimum of such pairs.
     */
    public int countBracketPrecedence(Formula formula) {
    	int pOwn = formats.get(formula.op).precedence;
    	int count = 0;
    	for (Formula f : formula.subformulas) {
        	int pSub = formats.get(f.op).precedence;
    		if (pOwn > 0 && pSub > 0 && pOwn > pSub)
    			++count;
    		count += countBracketPrecedence(f);
    	}
    	return count;
    }

    public String formatFormula(Formula formula) {
    	// Precedence mode without the same-operator rule: a part is bracketed only when it binds
    	// at least as loosely as its parent, but a part with its parent's operator is always
    	// bracketed. "&&p0p1p2" prints as (p0 ∧ p1) ∧ p2.
    	return formatFormula(formula, opNIL, true, false);
    }

    /**
     * mark true prints every binary formula in brackets, the outermost included; mark false uses
     * precedence and also drops the brackets in chains of one associative operator. "&&p0p1p2"
     * prints as ((p0 ∧ p1) ∧ p2) with mark true and as p0 ∧ p1 ∧ p2 with mark false.
     */
    public String formatFormula(Formula formula, boolean mark) {
    	return formatFormula(formula, opNIL, !mark, !mark);
    }

    /**
     * Prints recursively, with the parent's operator deciding the brackets. bracket selects
     * precedence mode, and sameOpRule lets associative chains of one operator go without brackets.
     */
    public String formatFormula(Formula formula, Operator parent, boolean bracket, boolean sameOpRule) {
        String result;
        Format format = formats.get(formula.op);

        // Starts from the operator's own mark at the formula's index, such as the letter for a
        // sentence or constant. Connectives have index -1, which their one-character marks absorb.
        result = formatMark(formula.op, formula.value);

        String[] subformulas = new String[formula.subformulas.length];
        for (int i = 0; i != subformulas.length; ++i) {
            // The parts are printed first, each with this formula's operator as its parent.
            subformulas[i] = formatFormula(formula.get(i), formula.op, bracket, sameOpRule);
        }

        if (format.precedence != 0) {
            // Infix form with hair spaces (U+200A) around the mark; ProblemWFF.broken finds
            // connectives by these spaces.
            result = subformulas[0] + "\u200A" + result + "\u200A" + subformulas[1];
            Format parentFormat = formats.get(parent);
			// Outside precedence mode every binary formula is bracketed, except in a same-operator
			// chain allowed by sameOpRule. In precedence mode a part is bracketed when its
			// precedence number is at least its parent's.
			if ((formula.op != parent && (!bracket || format.precedence >= parentFormat.precedence))
				|| (formula.op == parent && (!sameOpRule || !format.associative))) {
            	result = "(" + result + ")";
            }
        } else {
            // A quantifier whose body does not open with a bracket gets a hair space after its
            // variable, so that the variable and the body do not run together.
            if (formula.isQuantification() && subformulas[1].charAt(0) != '(') {
                subformulas[0] += "\u200A";
            }

            // Prefix form: the mark followed directly by the parts, as in a predicate letter
            // followed by its constant.
            for (String s : subformulas) {
                result += s;
            }
        }

        return result;
    }

    /**
     * The premise set, the double turnstile U+22A7 and the conclusion. With no premises there are
     * no braces at all.
     */
    public String formatImplication(Formula[] set, Formula implication) {
    	String result = formatFormulaSet(set);
    	result += '\u22A7';
    	result += formatFormula(implication);
    	return result;
    }

    /**
     * An empty set prints as nothing, so a sequent without premises starts with the turnstile.
     */
    public String formatFormulaSet(Formula[] set) {
    	if (set.length != 0) {
	    	String result = "{" + formatFormula(set[0]);
	    	for (int i = 1; i != set.length; ++i)
	    		result += ", " + formatFormula(set[i]);
	    	result += "}";
	    	return result;
    	} else
    		return "";
    }

    /**
     * Like formatImplication, but with the turnstile U+22A6 for derivability; shown as the goal of
     * a proof task.
     */
    public String formatProof(Formula[] set, Formula implication) {
    	String result = formatFormulaSet(set);
    	result += '\u22A6';
    	result += formatFormula(implication);
    	return result;
    }

    /**
     * Turns the $-delimited notation of texts and labels into symbols. Outside '$' pairs,
     * characters are copied. Inside them, each operator character becomes its configured mark, and
     * the digits after it are taken as the index when its signature has '#' as second character.
     * So "$&$" becomes the conjunction mark and "$p7$" the sentence mark at index 7. Characters
     * that name no operator, such as brackets, are copied, and an unmatched '$' leaves the rest of
     * the text in symbol mode.
     */
    public String filterFormula(String s) {
    	String result = "";
    	boolean mode = false;
    	int i = 0; 
    	while (i != s.length()) {
			if (s.charAt(i) == '$') {
				mode = !mode;
				i++;
			} else if (!mode) {
				result += s.charAt(i);
				i++;
			} else {
				int next = i + 1;
				char oc = s.charAt(i);
				Operator operator = operatorLookup.get(oc);
				if (operator == null) {
					result += oc;
					i = next;
				} else {
					String signature = signatures.get(operator);
					int arg = 0;
					if (signature != null && signature.length() > 1 && signature.charAt(1) == '#') {
						while (next < s.length() && '0' <= s.charAt(next) && s.charAt(next) <= '9') {
							arg = arg * 10 + s.charAt(next) - '0';
							++next;
						}
					}
					result += formatMark(operator, arg);
					i = next;
				}
			}
    	}
    	return result;
    }

    /**
     * Turns a JSON array of arrays into a map. The first string of each inner array is the key and
     * the rest are the values, so ["assert", "Title", "Page"] maps "assert" to {"Title", "Page"}.
     * A later entry with the same key replaces an earlier one.
     */
    public Map<String, String[]> getStrings(String baseTag) {
    	Map<String, String[]> table = new HashMap<String, String[]>();
    	JSONArray tab = translations.getJSONArray(baseTag);
    	for (int i = 0; i != tab.size(); ++i) {
    		JSONArray e = tab.getJSONArray(i);
    		String[] s = new String[e.size()-1];
    		for (int j = 0; j != s.length; ++j)
    			s[j] = e.getString(j+1);
    		table.put(e.getString(0), s);
    	}
    	return table;
    }

    /**
     * Explanation text per operator, written in $-notation and shown below difficulty 1 in the
     * truth table and interpretation tests. setup builds it once, so the truth-value marks
     * inserted into the sentence text are the ones configured at start.
     */
    public HashMap<Operator, String> initGuides() {
        HashMap<Operator, String> map = new HashMap<Operator, String>();
        map.put(opSentence, "Ein Formel kann wahr (" + config.get(opTrue) + ") oder falsch (" + config.get(opFalse) + ") sein.");
        map.put(opNOT, "Eine Formel '$-S0$' ist wahr genau dann, wenn '$S0$' falsch ist.");
        map.put(opAND, "Eine Formel '$S0&S1$' ist wahr genau dann, wenn sowohl '$S0$' als auch '$S1$' wahr sind.");
        map.put(opOR, "Eine Formel '$S0vS1$' ist wahr genau dann, wenn '$S0$' oder '$S1$' wahr ist.");
        map.put(opIFTHEN, "Eine Formel '$S0>S1$' ist wahr genau dann, wenn '$S0$' falsch oder '$S1$' wahr ist.");
        map.put(opIF, "Eine Formel '$S0<S1$' ist wahr genau dann, wenn '$S0$' wahr oder '$S1$' falsch ist.");
        map.put(opIFF, "Eine Formel '$S0#S1$' ist wahr genau dann, wenn '$S0$' den selben Wahrheitswert hat wie '$S1$'.");
        map.put(opXOR, "Eine Formel '$S0+S1$' ist wahr genau dann, wenn entweder '$S0$' oder '$S1$' wahr ist.");
        map.put(opNAND, "Eine Formel '$S0^S1$' ist wahr genau dann, wenn nicht sowohl '$S0$' als auch '$S1$' wahr sind.");
        map.put(opNOR, "Eine Formel '$S0_S1$' ist wahr genau dann, wenn sowohl weder '$S0$' noch '$S1$' wahr sind.");
        map.put(opPredicate, "Eine Formel '$B0b0$' ist wahr genau dann, wenn die Extension von '$b0$' in der Extension von '$B0$' vorkommt.");
        map.put(opRelation, "Eine Formel '$C0b0b1$' ist wahr genau dann, wenn die Extension von '$b0$' und '$b1$' als Paar in der Extension von '$C0$' vorkommen.");
        map.put(opIdentity, "Eine Formel '$b0=b1$' ist wahr genau dann, wenn '$b0$' und '$b1$' die gleiche Extension haben.");
        map.put(opFORALL, "Eine Formel '$Ac0S0(c0)$' ist wahr genau dann, wenn '$S0(b0)$' für jede Interpretation, die sich nur in der Extension von '$b0$' unterscheidet, wahr ist.");
        map.put(opEXISTS, "Eine Formel '$Ec0S0(c0)$' ist wahr genau dann, wenn '$S0(b0)$' für eine Interpretation, die sich nur in der Extension von '$b0$' unterscheidet, wahr ist.");
        return map;
    }

    /**
     * Chains information pages in front of a state: contents[0] is the title and every further
     * entry is one page. Pages are wrapped from last to first, so the first page is shown first,
     * each page's Next leads to the one after it, and the last page leads to the given state. With
     * [T, A, B] the result is Info(Info(state, T, B), T, A). Null or fewer than two entries return
     * the state unchanged.
     */
    public State makeInfos(State state, String[] contents) {
    	if (contents == null || contents.length < 2)
    		return state;
        for (int i = contents.length-1; i != 0; --i)
        	state = new Info(state, contents[0], contents[i]);
        return state;
    }

    /**
     * A random formula with exactly the requested number of distinct sentence letters (or
     * constants), generated again until that holds. depth is the number of operators, so it must
     * allow at least terminals - 1 binary operators, and terminals must not exceed the available
     * marks; otherwise the loop never ends.
     */
    public Formula make(boolean sentence, boolean notation, int terminals, int depth) {
    	RandomFormula generator = new RandomFormula(numMarks(sentence ? opSentence : opIndConst), sentence, notation);
    	Formula formula;
    	Set<Integer> t;
    	do {
    		formula = generator.generate(depth);
	    	t = new TreeSet<Integer>();
	    	formula.allTerminals(sentence ? opSentence : opIndConst, t);
    	} while (t.size() != terminals);
    	return formula;
    }

    /**
     * Paints only when a state change or resize asked for it. The layout works in units: an area
     * 32 units wide, scaled to fit the window and centred on the point (16, 8.5). touchEnded and
     * touchMoved invert this same transform and must stay in step with it.
     */
    @Override
    public void draw() {
        if (dirty || old_width != width || old_height != height) {
            dirty = false;
            old_width = width;
            old_height = height;

		    background(WHITE);

			// width / 32 is an integer division, so the scale is a whole number of pixels per unit
			// whenever the width is the limit.
			float scale = min(width / 32, height / 19.285715f);

			pushMatrix();
		    translate(width / 2, height / 2);
		    scale(scale);
		    translate(-16, -8.5f);

	        state.paint();

			popMatrix();
        }
    }

  /**
   * Context for a game exercise or level.
   * id is the key used for setSolved and for requires lists of other problems. Several generated
   * problems use an empty id.
   */
  abstract class Problem {
    String id;
    /**
     * Ids that must all be solved before this problem's button is enabled in ProblemSet; the Hub
     * enables a planet as soon as one of its problems meets this.
     */
    String[] requires;
    /**
     * Button text, which may contain $-notation.
     */
    String label;
    /**
     * infos[0] is the description shown below the problem buttons. With two or more entries, the
     * first is also the title of the information pages shown before the task.
     */
    String[] infos;

    Problem(String id, String[] requires, String label, String[] infos) {
      this.id = id;
      this.requires = requires;
      this.label = label;
      this.infos = infos;
    }

    /**
     * Builds the state that plays this problem; leaving that state returns to old.
     */
    public abstract State run(State old);
  }

  /**
   * A fill-in truth table for a fixed formula at a fixed difficulty.
   */
  class ProblemTruthTable extends Problem {
    Formula f;
    int difficulty;
    String lesson;

    ProblemTruthTable(String id, String[] requires, String label, String[] infos, Formula f, int difficulty, String lesson) {
      // Without given texts, the formula itself, fully bracketed, becomes the description.
      super(id, requires, label, infos.length == 0 ? new String[]{ formatFormula(f, true) } : infos);
      this.f = f;
      this.difficulty = difficulty;
      this.lesson = lesson;
    }

    public State run(State old) {
      return new TruthTableTest(old, f, difficulty, id, lesson);
    }
  }

  /**
   * A truth table for a random formula; the player first sets its difficulty, operator count and
   * number of sentence letters. The ranges are fields of the problem, so the last choice stays for
   * the next run.
   */
  class ProblemTruthTableRandom extends Problem {
    Range[] ranges;

    ProblemTruthTableRandom() {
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
          // ParamSelect returns its caller when Done is pressed, and that result is turned into
          // the test here. The depth is at least letters - 1, so enough leaves exist: 3 letters
          // and 6 operators give depth 6. The empty id means the result is not stored.
          return s == old ? new TruthTableTest(old, make(true, true, ranges[2].value, max(ranges[2].value - 1, ranges[1].value)), ranges[0].value, "", "") : s;
        }
      };
    }
  }

  /**
   * Lets the player build a formula and then fill in its table. One editor is kept for all runs,
   * so formulas built earlier stay available.
   */
  class ProblemTruthTableSelect extends Problem {
    FormulaEditorTruthTable fe = new FormulaEditorTruthTable(null);

    ProblemTruthTableSelect() {
      super("", new String[]{ "sem_truth_table_complex" }, "W", new String[]{ "Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)" });
    }

    public State run(State old) {
      // Points the shared editor back at the current caller before showing it.
      fe.old = old;
      return fe;
    }
  }

  /**
   * Fill in the table, then classify the formula as tautological, contingent or contradictory.
   */
  class ProblemTruthTableType extends ProblemTruthTable {
    ProblemTruthTableType(String id, String[] requires, String label, Formula f, int difficulty) {
      super(id, requires, label, new String[]{}, f, difficulty, "");
    }

    public State run(State old) {
      return new TruthTableType(old, f, difficulty, id, lesson);
    }
  }

  /**
   * Lets the player build the formula for the logical-status test, with the same shared-editor
   * behaviour as ProblemTruthTableSelect.
   */
  class ProblemTruthTableTypeSelect extends Problem {
    FormulaEditorTruthTableType fe = new FormulaEditorTruthTableType(null);

    ProblemTruthTableTypeSelect() {
      super("", new String[]{ "log_prop" }, "W", new String[]{ "Formel für logischen Status wählen" });
    }

    public State run(State old) {
      fe.old = old;
      return fe;
    }
  }

  //////////////////////////////////////////////////////////////////////////

  public Problem[] makeProblemsInterpretationOptional() {
    List<Problem> r = new ArrayList<Problem>();
    if (config.getUse(opXOR)) r.add(new ProblemInterpretation("sem_propositional_interpretation_xor", new String[]{ "sem_propositional_interpretation" }, "$+$", new String[]{ "Interpretation der Antivalenz" }, true, 0, new String[]{ "+p0p1", "+p1p0", "+p0p0", "+p1p1" }));
    if (config.getUse(opIF)) r.add(new ProblemInterpretation("sem_propositional_interpretation_if", new String[]{ "sem_propositional_interpretation" }, "$<$", new String[]{ "Interpretation der Reflektion" }, true, 0, new String[]{ "<p0p1", "<p1p0", "<p0p0", "<p1p1" }));
    if (config.getUse(opNAND)) r.add(new ProblemInterpretation("sem_propositional_interpretation_nand", new String[]{ "sem_propositional_interpretation" }, "$^$", new String[]{ "Interpretation des Schefferschen Strichs" }, true, 0, new String[]{ "^p0p1", "^p1p0", "^p0p0", "^p1p1" }));
    if (config.getUse(opNOR)) r.add(new ProblemInterpretation("sem_propositional_interpretation_nor", new String[]{ "sem_propositional_interpretation" }, "$_$", new String[]{ "Interpretation des Peirceschen Zeichens" }, true, 0, new String[]{ "_p0p1", "_p1p0", "_p0p0", "_p1p1" }));
    r.add(new ProblemInterpretationRandom("", new String[]{ "sem_propositional_interpretation_complex" }, true));
    Problem[] re = new Problem[r.size()];
    for (int i = 0; i != re.length; i++) {
      re[i] = r.get(i);
    }
    return re;
  }

  /**
   * Truth table problems for the optional connectives that are enabled in the config when the Hub
   * is built.
   */
  public Problem[] makeProblemsTruthTableSemanticsOptional() {
    List<Problem> r = new ArrayList<Problem>();
    // Only operators enabled in the config get a truth table problem.
    if (config.getUse(opXOR)) r.add(new ProblemTruthTable("sem_truth_table_xor", new String[]{ "sem_truth_table" }, "$+$", new String[]{ "Wahrheitswerttabelle für Antivalenz" }, new Formula("+p0p1"), 0, ""));
    if (config.getUse(opIF)) r.add(new ProblemTruthTable("sem_truth_table_if", new String[]{ "sem_truth_table" }, "$<$", new String[]{ "Wahrheitswerttabelle für Reflektion" }, new Formula("<p0p1"), 0, ""));
    if (config.getUse(opNAND)) r.add(new ProblemTruthTable("sem_truth_table_nand", new String[]{ "sem_truth_table" }, "$^$", new String[]{ "Wahrheitswerttabelle für den Schefferschen Strich" }, new Formula("^p0p1"), 0, ""));
    if (config.getUse(opNOR)) r.add(new ProblemTruthTable("sem_truth_table_nor", new String[]{ "sem_truth_table" }, "$_$", new String[]{ "Wahrheitswerttabelle für das Peircesche Zeichen" }, new Formula("_p0p1"), 0, ""));
    return r.toArray(new Problem[0]);
  }

  /**
   * An info, then German sentences to translate into formulas: each task gives a random formula's
   * sentence in a random translation scheme and the key to its symbols.
   */
  public Problem[] makeProblemsTranslation(boolean propositional) {
    // Tag used to build the ids and text keys, such as "sem_predicate_translation".
    String kind = propositional ? "propositional" : "predicate";
    // One scheme serves all ten tasks. randomUnique picks names and phrasings without repetition,
    // so the counts must stay within 23 names, 11 predicate phrasings and 6 relation phrasings.
    // The scheme's sentences also use constants 0 to 4, predicates 0 and 1 and relations 0 to 2,
    // which the fixed marks in Config provide.
    TranslationScheme scheme = randomTranslationScheme(numMarks(opIndConst), numMarks(opPredicate), numMarks(opRelation));
    SyntaxTask[] tasks = new SyntaxTask[10];
    for (int i = 0; i != tasks.length; i++) {
      Formula f;
      // The editor binds only a variable that takes the place of a constant in the scope.
      do {
        // Size grows with the task: propositional tasks use sizes 1, 1, 1, 1, 2, 2, 2, 2, 3, 3,
        // and predicate tasks use depth 1 for the first five and 2 for the rest.
        f = propositional ? randomFormulaForTranslation(i / 4 + 1) : randomQuantification(i / 5 + 1, new ArrayList<Formula>(), new ArrayList<Formula>());
      } while (!bindsInScope(f));
      // The key is one run of comma-separated entries, so the feedback stays above the editor.
      List<String> key = new ArrayList<String>();
      if (propositional) {
        // Each sentence letter in the formula is explained by its German sentence in plain
        // subject-verb order.
        for (int p : f.allTerminals(opSentence)) key.add("$p" + p + "$: " + scheme.evaluate(scheme.sentences.get(p), "", '-'));
      } else {
        for (int a : f.allTerminals(opIndConst)) key.add("$a" + a + "$: " + scheme.names.get(a));
        // The two halves of a predicate or relation phrasing are joined and trimmed, since
        // intransitive and transitive verbs leave one half empty.
        for (int p : f.allTerminals(opPredicate)) key.add("$P" + p + "$: " + trim(scheme.predicates.get(p)[0] + " " + scheme.predicates.get(p)[1]));
        for (int r : f.allTerminals(opRelation)) key.add("$R" + r + "$: " + trim(scheme.relations.get(r)[0] + " " + scheme.relations.get(r)[1]));
      }
      // <<par>> and <<emph>> are layout tags for textWriter; the sentence from the scheme comes
      // first, then the key.
      String task = "Übersetze: <<par>> <<emph>> " + scheme.evaluate(f) + " <<normal>> <<par>> " + String.join(", ", key);
      // Predicate answers may bind other variables than the solution.
      tasks[i] = propositional ? new SyntaxTask(task, false, new Formula[]{ f }) : new SyntaxTaskVariants(task, false, new Formula[]{ f });
    }
    // An information page, then the task series that requires it.
    return new Problem[]{
        new ProblemInfo("sem_" + kind + "_translation", new String[]{ "lang_" + kind + "_syntax" }, "Übersetzung", toArray(translations.getJSONArray("sem_" + kind + "_translation"))),
        new ProblemSyntax("sem_" + kind + "_translation_tasks", new String[]{ "sem_" + kind + "_translation" }, "Übersetzen", new String[]{ "Deutsche Sätze in Formeln übersetzen" }, propositional, false, tasks, false, false) };
  }

  /**
   * Whether the variable of every quantifier occurs in its scope.
   */
  public boolean bindsInScope(Formula f) {
    // Every node is checked, so any quantifier whose variable is unused in its scope makes the
    // result false; for example, Ax0P0a0 fails.
    boolean binds = !f.isQuantification() || f.get(1).allTerminals(opIndVar).contains(f.get(0).value);
    for (Formula g : f.subformulas)
      binds &= bindsInScope(g);
    return binds;
  }

  /**
   * Rows for ProblemSet: the information page, an empty row that forces a line break, then one
   * logical-status problem at difficulty 3 per listed formula, followed by the free choice.
   */
  public Problem[][] makeProblemsTruthTable() {
    // One problem per formula of truthTableTypeProblems, then a formula of one's own.
    Problem[] types = new Problem[truthTableTypeProblems.length + 1];
    for (int i = 0; i != truthTableTypeProblems.length; i++) {
      types[i] = new ProblemTruthTableType("log_prop_type" + (i + 1), new String[]{ "log_prop" }, "(" + (i + 1) + ")", new Formula(truthTableTypeProblems[i]), 3);
    }
    types[truthTableTypeProblems.length] = new ProblemTruthTableTypeSelect();
    return new Problem[][]{
        new Problem[]{
            new ProblemInfo("log_prop", new String[]{ "sem_truth_table_complex" }, "Status", toArray(translations.getJSONArray("log_prop"))) },
        new Problem[0],
        types };
  }

  /**
   * Rows of predicate syntax problems; the empty arrays only start a new line in ProblemSet. The
   * intro formulas are in prefix notation, where "Ax0P0x0" is a universal quantification of
   * predicate 0 over variable 0.
   */
  public Problem[][] makeProblemsLPred() {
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

  /**
   * Rows of propositional syntax problems; later rows require earlier ids. The bracket section
   * passes brackets=false, so its tasks are shown in precedence form.
   */
  public Problem[][] makeProblemsLProp() {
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
   * Builds proof problems from a JSON file: an array of rows, each an array of objects with id,
   * depends, premises and target fields and optional label, steps, hint and lesson fields. Ids and
   * dependencies get the prefix "proof_" so they cannot clash with other problem ids. Texts are
   * looked up under the unprefixed id in the "proof" strings.
   */
  public Problem[][] makeProblemsProof(boolean translate) {
    Map<String, String[]> infos = getStrings("proof");
    JSONArray data = loadJSONArray(translate ? "problems_proof_propositional.json" : "problems_proof_predicate.json");
    Problem[][] r = new Problem[data.size() + 1][];
    for (int i = 0; i != data.size(); i++) {
      JSONArray sub = data.getJSONArray(i);
      r[i] = new Problem[sub.size()];
      for (int j = 0; j != sub.size(); j++) {
        JSONObject problem = sub.getJSONObject(j);
        String id = "proof_" + problem.getString("id");
        String[] depends = toArray(problem.getJSONArray("depends"));
        for (int k = 0; k != depends.length; k++) {
          depends[k] = "proof_" + depends[k];
        }
        String[] info = infos.get(problem.getString("id"));
        if (info == null) {
          info = new String[]{};
        }
        // default label: row letter (A, B, ...) followed by column digit (1, 2, ...)
        String label = problem.getString("label",    "" + PApplet.parseChar(65 + i) + PApplet.parseChar(49 + j));
        
        // Two ids are information pages rather than proofs; they also require the last syntax
        // problem of the matching language.
        r[i][j] = id.equals("proof_propositional_intro") ?
            new ProblemInfo(id, prepend("lang_propositional_formula_bracket_operators", depends), label, info) :
            id.equals("proof_predicate_intro") ?
                new ProblemInfo(id, prepend("lang_predicate_formula_operators", depends), label, info) :
                new ProblemProof(id, depends, label, info, translate, toArray(problem.getJSONArray("premises")), problem.getString("target"), problem.getInt("steps",    0),
                    problem.getString("hint"), problem.getString("lesson",    ""));
      }
    }
    r[data.size()] = new Problem[]{
        new ProblemProof("", new String[]{ (translate ? "proof_propositional_intro" : "proof_predicate_intro" )}, "W", new String[]{ "beliebigen Beweis durchführen" }, translate, new String[]{}, null, 0, null, "") };
    return r;
  }

  public Problem[][] makeProblemsSemanticsLPred() {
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
         * Answers are matched by exact label text, so an incorrect answer with the same text as a
         * correct one also counts as correct.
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

    class ProblemInfo extends Problem {

        ProblemInfo(String id, String[] requires, String label,
                    String[] infos) {
            super(id, requires, label, infos);
        }

        public State run(State state) {
            if (infos.length >= 2) {
                State s = state;
                for (int i = infos.length - 1; i != 0; --i) {
                    s = new Info(s, infos[0], infos[i]) {
                        public State click(float x, float y) {
                            State result = super.click(x, y);
                            // A page that leads back to the state it was created on marks the
                            // problem solved.
                            // Every page in the chain runs this override, so whichever page's click yields the
                            // state it wraps marks the problem solved. Leaving the first page already counts,
                            // not only leaving the last one.
                            if (result == old) {
                                config.setSolved(id);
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

        public State run(State old) {
            fe.old = old;
            return fe;
        }
    }

    class ProblemTruthTreeRandom extends Problem {
        boolean propositional;
        Range[] ranges = new Range[]{
                new Range("Schwierigkeit", 0, 2, 2),
                new Range("Operatoren", 1, 8, 4)};

        ProblemTruthTreeRandom(boolean propositional) {
            super("", new String[]{propositional ? "truth_tree_expand"
                    : "truth_tree_tut_quant"}, "Z", new String[]{"Zufällige Formel mit Tableau lösen"});
            this.propositional = propositional;
        }

        public State run(State old) {
            return new ParamSelect(old, ranges) {
                public State click(float x, float y) {
                    State result = super.click(x, y);
                    // The tree starts once ParamSelect hands back its caller.
                    return result == old ? new TruthTree(old, propositional,
                            new Formula[]{new RandomFormula(5, propositional, false).generate(ranges[1].value)},
                            ranges[0].value, "", "") : result;
                }
            };
        }
    }

    public Problem[][] makeProblemsTruthTreePropositional() {
        JSONArray implications = loadJSONArray("problems_propositional_implications.json");
        JSONArray equivalences = loadJSONArray("problems_propositional_equivalences.json");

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
                if (premises.length != 0) {
                    f = new Formula(premises[0]);
                    for (int k = 1; k != premises.length; ++k) {
                        f = new Formula(opAND, -1, new Formula[]{f, new Formula(premises[k])});
                    }
                    f = new Formula(opIFTHEN, -1, new Formula[]{f, new Formula(target)});
                } else {
                    f = new Formula(target);
                }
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
     * The tutorial and one problem for each quantifier rule, then a random formula and one's own.
     */
    public Problem[][] makeProblemsTruthTreePredicate() {
        return new Problem[][]{
                new Problem[]{
                        new ProblemTruthTree("truth_tree_tut_quant",
                                new String[]{"truth_tree_expand", "lang_predicate_formula_types"},
                                "Intro", toArray(translations
                                .getJSONArray("truth_tree_tut_quant")), false,
                                new Formula("&Ax0>P0x0P1x0&P0a0-P1a0"), 0, "")},
                new Problem[]{
                        new ProblemTruthTree("truth_tree_quant_a",
                                new String[]{"truth_tree_tut_quant"}, "A", toArray(translations
                                .getJSONArray("truth_tree_quant_a")), false,
                                new Formula("&Ax0P0x0-P0a0"), 0, ""),
                        new ProblemTruthTree("truth_tree_quant_e",
                                new String[]{"truth_tree_tut_quant"}, "E", toArray(translations
                                .getJSONArray("truth_tree_quant_e")), false,
                                new Formula("&Ex0P0x0Ax0-P0x0"), 0, ""),
                        new ProblemTruthTree("truth_tree_quant_na",
                                new String[]{"truth_tree_tut_quant"}, "NA", toArray(translations
                                .getJSONArray("truth_tree_quant_na")), false,
                                new Formula("-Ax0vP0x0-P0x0"), 0, ""),
                        new ProblemTruthTree("truth_tree_quant_ne",
                                new String[]{"truth_tree_tut_quant"}, "NE", toArray(translations
                                .getJSONArray("truth_tree_quant_ne")), false,
                                new Formula("&P0a0-Ex0P0x0"), 0, ""),
                        new ProblemTruthTreeRandom(false),
                        new ProblemTruthTreeSelect(false),
                }};
    }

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
        rect(x, y, w, h, h * 0.2f);
    }

    public void myText(String s, float x, float y) {
        // Coordinates are in line units. Text is drawn at 1/realHeightX scale, so positions are
        // multiplied back by realHeightX, and realAscent moves the baseline down inside the line.
        // myTextWidth divides by the same realHeightX and must stay in step.
        pushMatrix();
        scale(1f / realHeightX);
        text(s, x * realHeightX, y * realHeightX + realAscent);
        popMatrix();
    }

    public float myTextWidth(String s) {
        return textWidth(s) / realHeightX;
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
        int n = PApplet.parseInt(random(quantified.size() + numMarks(opIndConst)));
        return n < quantified.size() ? quantified.get(n) : new Formula(
                opIndConst, n - quantified.size());
    }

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
            float r = random(1) - .15f;
            if (r < 0) {
                f = randomFormulaForTranslation(n - 1).negate();
            } else if ((r -= .5f) < 0) {
                f = randomFormulaForTranslationAssociative(n);
            } else {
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
        for (int i = 0; i != n / 2; ++i) {
            result.truths.add(perm[i]);
        }
        return result;
    }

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
            result.individuals.put(i, PApplet.parseInt(random(n)));
        }
        for (int i = 0; i != numMarks(opPredicate); ++i) {
            result.predicates.put(i, new TreeSet<>());
        }
        for (int i = 0; i != statesPredicate; ++i) {
            result.predicates.get(PApplet.parseInt(random(result.predicates.size()))).add(
                    PApplet.parseInt(random(n)));
        }
        for (int i = 0; i != numMarks(opRelation); ++i) {
            result.relations.put(i, new TreeSet<>());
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
        if (exclude.size() != 2 && !(random(2) < 1)) {
            f = new Formula(opPredicate, PApplet.parseInt(random(numMarks(opPredicate))),
                    new Formula[]{exclude.size() == 1 ? exclude.get(0) : randVar(quantified)});
        } else {
            f = new Formula(opRelation, PApplet.parseInt(random(numMarks(opRelation))),
                    new Formula[]{randVar(quantified), randVar(quantified)});
            if (!exclude.isEmpty()) {
                int n = PApplet.parseInt(random(2));
                f.subformulas[n] = exclude.get(0);
                if (exclude.size() == 2) {
                    f.subformulas[1 - n] = exclude.get(1);
                }
            }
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
            int j = PApplet.parseInt(random(i + 1));
            result[i] = result[j];
            result[j] = i;
        }
        return result;
    }

    public Formula randomQuantification(int depth, List<Formula> exclude,
                                        List<Formula> quantified) {
        Formula v = new Formula(opIndVar, 0);
        while (contains(quantified, v)) {
            ++v.value;
        }
        List<Formula> qc = new ArrayList<>(exclude);
        List<Formula> qq = new ArrayList<>(quantified);
        qc.add(v);
        qq.add(v);
        Formula f;
        if (depth > 1 && random(3) < 1) {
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
        return random(1.5f) < 1 ? f : f.negate();
    }

    public TranslationScheme randomTranslationScheme(int countNames,
                                                     int countPredicates, int countRelations) {
        TranslationScheme result = new TranslationScheme();
        int[] choice;
        result.names = new HashMap<>();
        choice = randomUnique(countNames, properNames.length);
        for (int i = 0; i != countNames; ++i) {
            result.names.put(i, properNames[choice[i]]);
        }
        result.predicates = new HashMap<>();
        choice = randomUnique(countPredicates, adjectives.length
                + verbsIntransitive.length);
        for (int i = 0; i != countPredicates; ++i) {
            result.predicates.put(i, choice[i] < adjectives.length ? new String[]{
                    "ist", adjectives[choice[i]]} : new String[]{
                    verbsIntransitive[choice[i] - adjectives.length], ""});
        }
        result.relations = new HashMap<>();
        choice = randomUnique(countRelations, verbsTransitive.length
                + verbsAdverbial.length);
        for (int i = 0; i != countRelations; ++i) {
            result.relations.put(i, choice[i] < verbsTransitive.length ? new String[]{
                    verbsTransitive[choice[i]], ""}
                    : verbsAdverbial[choice[i] - verbsTransitive.length]);
        }
        result.sentences = new HashMap<>();
        for (int i = 0; i != 2; ++i) {
            // predicate i applied to constant i
            result.sentences.put(i, new Formula(opPredicate, i,
                    new Formula[]{new Formula(opIndConst, i)}));
        }
        for (int i = 2; i != 5; ++i) {
            // relation i - 2 between constant i and a random named constant
            result.sentences.put(i, new Formula(opRelation, i - 2,
                    new Formula[]{new Formula(opIndConst, i), new Formula(opIndConst,
                    PApplet.parseInt(random(countNames)))}));
        }
        return result;
    }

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
        dirty = true;
        super.redraw();
    }

    public void restate(State state) {
        if (state == null) {
            exit();
        }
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
        declareOperators();
        nFont = createFont("DejaVuSans.ttf", fontSize, true);
        eFont = createFont("DejaVuSans-Bold.ttf", fontSize, true);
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

    // Words written as <<tag>> break lines or switch colour and font; other words wrap at the given width.
    public void textWriter(String text, float width, float y) {
        for (String line : filterFormula(text).split("\n")) {
            fill(BLACK);
            textFont(nFont);
            String[] words = line.split(" ");
            float lineX = 0.0F;
            for (String word : words) {
                if (word.startsWith("<<") && word.endsWith(">>")) {
                    String tag = word.substring(2, word.length() - 2);
                    if (tag.equals("br")) {
                        lineX = 0.0F;
                        y += 1.0F;
                    } else if (tag.equals("par")) {
                        lineX = 0.0F;
                        y += 1.5F;
                    } else if (tag.equals("normal")) {
                        fill(BLACK);
                        textFont(nFont);
                    } else if (tag.equals("red")) {
                        fill(TEXTRED);
                    } else if (tag.equals("blue")) {
                        fill(TEXTBLUE);
                    } else if (tag.equals("emph")) {
                        textFont(eFont);
                    } else {
                        println("unknown: '" + tag + "'");
                    }
                } else {
                    float wordWidth = myTextWidth(word);
                    if (lineX != 0.0F && lineX + wordWidth > width) {
                        lineX = 0.0F;
                        y += 1.0F;
                    }
                    myText(word, lineX, y);
                    lineX += myTextWidth(" ") * 0.75F + wordWidth;
                }
            }
            y += 1.0F;
        }
    }

    // Only short taps are passed on as clicks; a swipe is none.
    public void touchEnded() {
        if (!moved && millis() - startTime < 200) {
            float scale = min(width / 32, height / 19.285715F);
            if (state != null) {
                restate(state.click((mouseX - width * 0.5F) / scale + 16.0F, (mouseY - height * 0.5F) / scale + 8.5F));
            }
        }
    }

    public void touchMoved() {
        float scale = min(width / 32, height / 19.285715F);
        if (!moved && state instanceof Proof) {
            ((Proof) state).moved((touchX - width * 0.5F) / scale + 16.0F, (touchY - height * 0.5F) / scale + 8.5F);
        }
        moved = true;
        if (state != null) {
            state.drag((mouseX - width * 0.5F) / scale + 16.0F, (mouseY - height * 0.5F) / scale + 8.5F);
        }
    }

    public void touchStarted() {
        touchX = mouseX;
        touchY = mouseY;
        moved = false;
        startTime = millis();
    }

    class Button {
        boolean mark = false;
        boolean done = false;
        boolean enabled = true;
        String label;
        float x;
        float y;
        float w;
        float h;

        Button(String label, float x, float y, float w, float h) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public boolean inside(float px, float py) {
            return enabled && x <= px && px < x + w && y <= py && py < y + h;
        }

        public void paint() {
            noStroke();
            if (mark) {
                fill(RED);
            } else if (done) {
                fill(BLUE);
            } else {
                fill(GRAY);
            }
            myRect(x, y, w, h);
            if (enabled) {
                fill(BLACK);
            } else {
                fill(TEXTGRAY);
            }
            textFont(nFont);
            textAlign(CENTER);
            String[] lines = label.split("\n");
            for (int i = 0; i != lines.length; i++) {
                myText(filterFormula(lines[i]), x + w * 0.5F,
                        y + (h + i * 2 - lines.length) * 0.5F);
            }
        }
    }

    class Config {
        private final String configPath;
        private boolean changed;
        private Set<String> solved;
        private Map<Operator, String> lookupUse;
        private JSONObject config;
        private Map<Operator, String> marks;

        Config() {
            configPath = ".gameoflogic";
            changed = false;
            solved = new HashSet<>();
            lookupUse = new HashMap<>();
            try {
                config = java.util.Objects.requireNonNull(loadJSONObject(configPath));
            } catch (Exception e) {
                config = new JSONObject();
            }
            lookupUse.put(opNAND, "useNAND");
            lookupUse.put(opNOR, "useNOR");
            lookupUse.put(opIF, "useIF");
            lookupUse.put(opXOR, "useXOR");
            lookupUse.put(opSentence, "useSmallSentenceLetters");
            marks = new HashMap<>();
            marks.put(opIOTA, "ι");
            marks.put(opSentence, getUse(opSentence) ? "pqrst" : "ABCDE");
            marks.put(opIndConst, "abcde");
            marks.put(opIndVar, "xyz");
            marks.put(opPredicate, "FGH");
            marks.put(opRelation, "RST");
            marks.put(opIdentity, "=");
            marks.put(opIndConstM, "αβγ");
            marks.put(opIndVarM, "ξζη");
            marks.put(opPredicateM, "ΦΨΩ");
            marks.put(opRelationM, "ΘΛΠ");
            marks.put(opSentenceM, "φψχ");
            markConfigKeys = makeMarkConfigKeys();
            loadMarks();
            if (config.isNull("solved")) {
                config.setJSONArray("solved", new JSONArray());
            }
            JSONArray jsonArray = config.getJSONArray("solved");
            for (int i = 0; i != jsonArray.size(); i++) {
                solved.add(jsonArray.getString(i));
            }
        }

        public String get(Operator operator) {
            return marks.get(operator);
        }

        public String get(String key, String defaultValue) {
            return config.getString(key, defaultValue);
        }

        public boolean getUse(Operator operator) {
            return config.getBoolean(lookupUse.get(operator), false);
        }

        public boolean isSolved(String id) {
            return solved.contains(id);
        }

        public void loadMarks() {
            for (Map.Entry<Operator, String[]> entry : markConfigKeys.entrySet()) {
                marks.put(entry.getKey(),
                        get(entry.getValue()[0], entry.getValue()[1]));
            }
        }

        public void save() {
            if (changed) {
                saveJSONObject(config, configPath);
                changed = false;
            }
        }

        public void saveMarks() {
            for (Map.Entry<Operator, String[]> entry : markConfigKeys.entrySet()) {
                set(entry.getValue()[0], get(entry.getKey()));
            }
        }

        public void set(String key, String value) {
            if (config.isNull(key) || !config.getString(key).equals(value)) {
                config.setString(key, value);
                changed = true;
            }
        }

        public void setSolved(String id) {
            if (!isSolved(id)) {
                solved.add(id);
                JSONArray jsonArray = config.getJSONArray("solved");
                jsonArray.setString(jsonArray.size(), id);
                saveJSONObject(config, configPath);
            }
        }

        public void setUse(Operator operator, boolean use) {
            String key = lookupUse.get(operator);
            if (config.isNull(key) || config.getBoolean(key) != use) {
                config.setBoolean(key, use);
                changed = true;
                if (operator == opSentence) {
                    marks.put(opSentence, use ? "pqrst" : "ABCDE");
                }
            }
        }
    }

    class ConfigEdit extends State {
        Button buttonBig = new Button("ABCDE", 6.0F, 15.0F, 4.5F, 2.0F);
        Button buttonSmall = new Button("pqrst", 11.0F, 15.0F, 4.5F, 2.0F);
        Button buttonSave = new Button(translations.getString("buttonSave"), 17.5F, 15.0F, 7.0F, 2.0F);
        Button buttonDone = new Button(translations.getString("buttonAbort"), 25.0F, 15.0F, 7.0F, 2.0F);
        State old;
        boolean useNAND;
        boolean useNOR;
        boolean useIF;
        boolean useXOR;
        boolean useSmall;

        ConfigEdit(State old) {
            super();
            this.old = old;
            addButtons(new Operator[]{opTrue, opFalse},
                    new char[][]{{'w', 'f'}, {'1', '0'}, {'\u22A4', '\u22A5'}}, 15.5F, 0.0F);
            addButtons(new Operator[]{opFORALL, opEXISTS},
                    new char[][]{{'\u2200', '\u2203'}, {'\u22C0', '\u22C1'}}, 32.0F, 0.0F);
            addButtons(new Operator[]{opAND}, new char[][]{{'\u2227'}, {'&'}, {'\u00B7'}}, 15.5F,
                    2.5F);
            addButtons(new Operator[]{opOR}, new char[][]{{'\u2228'}, {'v'}}, 15.5F, 5.0F);
            addButtons(new Operator[]{opIFTHEN}, new char[][]{{'\u2192'}, {'\u2283'}, {'\u21D2'}}, 15.5F,
                    7.5F);
            addButtons(new Operator[]{opIFF}, new char[][]{{'\u2194'}, {'\u2261'}, {'\u21D4'}}, 15.5F,
                    10.0F);
            addButtons(new Operator[]{opNOT}, new char[][]{{'\u00AC'}, {'~'}, {'-'}}, 15.5F, 12.5F);
            addButtons(new Operator[]{opNAND}, new char[][]{{'\u2191'}, {'|'}}, 32.0F, 2.5F);
            addButtons(new Operator[]{opNOR}, new char[][]{{'\u2193'}, {'\u22BD'}}, 32.0F, 5.0F);
            addButtons(new Operator[]{opIF}, new char[][]{{'\u2190'}, {'\u2282'}}, 32.0F, 7.5F);
            addButtons(new Operator[]{opXOR}, new char[][]{{'\u21AE'}, {'\u2295'}, {'\u22BB'}},
                    32.0F, 10.0F);
            buttons.add(buttonBig);
            buttons.add(buttonSmall);
            buttons.add(buttonSave);
            buttons.add(buttonDone);
            useNAND = config.getUse(opNAND);
            useNOR = config.getUse(opNOR);
            useIF = config.getUse(opIF);
            useXOR = config.getUse(opXOR);
            useSmall = config.getUse(opSentence);
            updateButtons();
        }

        public void addButtons(Operator[] operators, char[][] valueSets, float x, float y) {
            for (int i = 0; i != valueSets.length; i++) {
                buttons.add(new MarkButton(operators, valueSets[i], 0.5F + x + (i - valueSets.length) * 2.5F, y));
            }
        }

        @Override
        public State click(float x, float y) {
            State state = this;
            Button button = find(x, y);
            if (button == buttonBig) {
                useSmall = false;
                updateButtons();
            }
            if (button == buttonSmall) {
                useSmall = true;
                updateButtons();
            }
            if (button == buttonDone) {
                config.loadMarks();
                updateButtons();
                state = old;
            } else if (button == buttonSave) {
                config.setUse(opNAND, useNAND);
                config.setUse(opNOR, useNOR);
                config.setUse(opIF, useIF);
                config.setUse(opXOR, useXOR);
                config.setUse(opSentence, useSmall);
                config.saveMarks();
                config.save();
                state = old;
            } else {
                if (button != null && button instanceof MarkButton) {
                    MarkButton markButton = (MarkButton) button;
                    for (int i = 0; i != markButton.ops.length; i++) {
                        config.marks.put(markButton.ops[i], "" + markButton.values[i]);
                    }
                    updateButtons();
                }
                if (16.5F <= x && x < 18.0F && 2.5F <= y && y < 4.5F) {
                    useNAND = !useNAND;
                }
                if (16.5F <= x && x < 18.0F && 5.0F <= y && y < 7.0F) {
                    useNOR = !useNOR;
                }
                if (16.5F <= x && x < 18.0F && 7.5F <= y && y < 9.5F) {
                    useIF = !useIF;
                }
                if (16.5F <= x && x < 18.0F && 10.0F <= y && y < 12.0F) {
                    useXOR = !useXOR;
                }
                redraw();
            }
            return state;
        }

        public String makeLabel(char[] values) {
            String label = "" + values[0];
            for (int i = 1; i != values.length; i++) {
                label += "/" + values[i];
            }
            return label;
        }

        @Override
        public void paint() {
            textFont(nFont);
            textAlign(LEFT);
            fill(BLACK);
            myText(translations.getString("configTruthValues"), 0.0F, 0.5F);
            myText(translations.getString("configAND"), 0.0F, 3.0F);
            myText(translations.getString("configOR"), 0.0F, 5.5F);
            myText(translations.getString("configCOND"), 0.0F, 8.0F);
            myText(translations.getString("configBICOND"), 0.0F, 10.5F);
            myText(translations.getString("configNOT"), 0.0F, 13.0F);
            myText(translations.getString("configQuant"), 17.5F, 0.5F);
            myText(translations.getString("configNAND"), 17.5F, 3.0F);
            myText(translations.getString("configNOR"), 17.5F, 5.5F);
            myText(translations.getString("configREPL"), 17.5F, 8.0F);
            myText(translations.getString("configXOR"), 17.5F, 10.5F);
            myText(translations.getString("configSentenceLetters"), 0.0F, 15.5F);
            textAlign(CENTER);
            myText("" + (useNAND ? markCheck : markBallot), 17.0F, 3.0F);
            myText("" + (useNOR ? markCheck : markBallot), 17.0F, 5.5F);
            myText("" + (useIF ? markCheck : markBallot), 17.0F, 8.0F);
            myText("" + (useXOR ? markCheck : markBallot), 17.0F, 10.5F);
            super.paint();
        }

        public void updateButtons() {
            buttonBig.mark = !useSmall;
            buttonSmall.mark = useSmall;
            for (Button button : buttons) {
                if (button instanceof MarkButton) {
                    MarkButton markButton = (MarkButton) button;
                    markButton.mark = true;
                    for (int i = 0; i != markButton.ops.length; i++) {
                        if (config.marks.get(markButton.ops[i]).charAt(0) != markButton.values[i]) {
                            markButton.mark = false;
                        }
                    }
                }
            }
        }

        class MarkButton extends Button {
            Operator[] ops;
            char[] values;

            MarkButton(Operator[] ops, char[] values, float x, float y) {
                super(makeLabel(values), x, y, 2.0F, 2.0F);
                this.ops = ops;
                this.values = values;
            }
        }
    }

	static class Formula {
		Operator op;
		int value=-1;
		final Formula[] subformulas;							// Formula edges
		
		// Parse string to formula tree
		Formula(String input) {
			op=operatorLookup.get(input.charAt(0));
			String sig=signatures.get(op);
			int pos=1;
			List<Formula> sub=new ArrayList<Formula>();
			for (int i=0;i!=sig.length()-1;i++) {
				if (sig.charAt(i+1)=='#') {						// Reading of a value
					for (value=0;pos<input.length()&&'0'<=input.charAt(pos);pos++)
						if (input.charAt(pos)<='9') 
							value=value*10+input.charAt(pos)-'0';
						else 
							break;	
				} else {										// Reading a subformula
					Formula f=new Formula(input.substring(pos));
					pos+=f.toString().length();
					if (sig.charAt(i+1)!=signatures.get(f.op).charAt(0)) {
						println("Formula parsing error!");
					}
					sub.add(f);	
				}
			}
			subformulas=new Formula[sub.size()];
			for (int i=0;i!=sub.size();i++) {
				subformulas[i]=sub.get(i);
			}
		}
		
		/** Construct copy */
		Formula(Formula copy) {
			op=copy.op;
			value=copy.value;
			subformulas=new Formula[copy.subformulas.length];
			for (int i=0;i!=subformulas.length;i++) {
				subformulas[i]=new Formula(copy.get(i));
			}
		}
		
		/** Construct copy with substitute */
		Formula(Formula input, Formula before, Formula after) {
			Formula f=(input.equals(before))?after:input;
			op=f.op;
			value=f.value;
			subformulas=new Formula[input.subformulas.length];
			for (int i=0;i!=subformulas.length;i++) {
				subformulas[i]=new Formula(input.get(i),before,after);
			}
		}

		/** Atomic value */
		Formula(Operator op,int value) {
			this(op,value,new Formula[0]);
		}

		/** Complex formula value */
		Formula(Operator op,int value,Formula[] subformulas) {
			this.op=op;
			this.value=value;
			this.subformulas=subformulas;
		}
		
		/** Gather all atoms of a formula tree */
		private void allTerminals(Operator atom_values,Set<Integer> atoms) {
			if (op==atom_values) 
				atoms.add(value);
			for (Formula f:subformulas) 
				f.allTerminals(atom_values,atoms);
		}
		
		/** Rename all bound variables by index */
		private Formula normalizeQuantification(Map<Integer,Integer> vars) {
			if (op==opIndVar)
				return new Formula(op,vars.get(value));
			if (this.isQuantification()){
				vars=new HashMap<Integer,Integer>(vars);
				vars.put(get(0).value, vars.size());
			}
			Formula[] res=new Formula[subformulas.length];
			for (int i=0;i!=res.length;i++)
				res[i]=subformulas[i].normalizeQuantification(vars);
			return new Formula(op,value,res);
		}
		
		public List<Integer> allTerminals(Operator t) {
			Set<Integer> atoms=new TreeSet<Integer>();
			allTerminals(t,atoms);
			return new ArrayList<Integer>(atoms);
		}

		/** Structural equality */
		public boolean equals(Formula a) {
			if ((op!=a.op)||(value!=a.value)||(subformulas.length != a.subformulas.length) ) 
				return false;
			for (int i=0;i!=subformulas.length;i++)
				if (!get(i).equals(a.get(i))) 
					return false;
			return true;
		}

		public Formula get(int num) {
			return subformulas[num];
		}

		public boolean isAtomic() {
			return (op==opSentence)||(op==opPredicate)||(op==opRelation)||(op==opIdentity);
		}

		public boolean isLiteral() {
			Formula f=(op==opNOT?get(0):this);
			return f.isAtomic();
		}

		public boolean isQuantification() {
			return (op==opFORALL)||(op==opEXISTS)||(op==opIOTA);
		}

		/** Negated clone of the formula tree*/
		public Formula negate() {
			return new Formula(opNOT,-1,new Formula[]{new Formula(this)});
		}

		/** Normalize all bound variables */
		public Formula normalizeQuantification() {
			return normalizeQuantification(new HashMap<Integer,Integer>());
		}

		/** Display formula tree as string */
		@Override
		public String toString() {
			String res=op.character+(value==-1?"":(""+value));
			for (Formula f:subformulas)
				res+=f.toString();
			return res;
		}
	}

	/** State - Let user choose a sentence from a list */
	class SelectSentence extends SelectSentenceCore {
		FormulaEditor fe;
		
		/** @param	fe		formula editor to which the new sentence is added
		 *  @param	mode	operator of the sentence to select */
		SelectSentence(FormulaEditor fe,Operator mode) {
			super(fe,fe.get(),mode);
			this.fe=fe;
		}
		
		@Override
		public State click(float x, float y) {
			State res=super.click(x,y);
			if (res==fe) 
				fe.addFormula(this.f,true);
			return res;
		}
	}

	class FormulaEditor extends State {
		FormulaBox	curFormula;
		Button 		curOperator;
		State 		old;
		float		x=0.0f;
		int			y=1;
		
		Button 	
			buttonDone	= new Button(translations.getString("buttonDone"),27.5f,15.0f,4.5f,2.0f),
			buttonHelp	= new Button("ℹ",25.0f,15.0f,2.0f,2.0f),
			buttonDelete= new Button("♻",22.5f,15.0f,2.0f,2.0f),
			buttonNOT	= new Button("$-$",0.0f,15.0f,2.0f,2.0f),
			buttonAND	= new Button("$&$",2.5f,15.0f,2.0f,2.0f),
			buttonOR	= new Button("$v$",5.0f,15.0f,2.0f,2.0f),
			buttonIFTHEN= new Button("$>$",7.5f,15.0f,2.0f,2.0f),
			buttonIFF	= new Button("$#$",10.0f,15.0f,2.0f,2.0f),
			buttonXOR	= new Button("$+$",12.5f,15.0f,2.0f,2.0f),
			buttonNAND	= new Button("$^$",15.0f,15.0f,2.0f,2.0f),
			buttonNOR	= new Button("$_$",17.5f,15.0f,2.0f,2.0f),
			buttonIF	= new Button("$<$",20.0f,15.0f,2.0f,2.0f),			

			buttonIdentity	= new Button("$b0=b1$",0.0f,12.5f,2.0f,2.0f),
			buttonPredicate	= new Button("$B0b0$",2.5f,12.5f,2.0f,2.0f),
			buttonRelation	= new Button("$C0b0b1$",5.0f,12.5f,2.0f,2.0f),
			buttonFORALL	= new Button("$Ac0$",7.5f,12.5f,2.0f,2.0f),
			buttonEXISTS	= new Button("$Ec0$",10.0f,12.5f,2.0f,2.0f);
		boolean propositional,brackets;
		
		/** Construct a formula editor
		 * @param old State to which the editor will return after finishing
		 * @param propositional propositional logic with starting sentences, otherwise predicate logic
		 * @param extended offer the additional operators enabled in the configuration
		 * @param brackets display formulas with brackets */
		FormulaEditor(State old, boolean propositional,boolean extended,boolean brackets) {
			buttons.add(buttonDone);
			buttons.add(buttonHelp);	
			buttons.add(buttonDelete);
			buttons.add(buttonNOT);
			buttons.add(buttonAND);		
			buttons.add(buttonOR);		
			buttons.add(buttonIFTHEN);	
			buttons.add(buttonIFF);		
			if ((extended) && config.getUse(opXOR))buttons.add(buttonXOR);		
			if ((extended) && config.getUse(opNAND))buttons.add(buttonNAND);		
			if ((extended) && config.getUse(opNOR))buttons.add(buttonNOR);		
			if ((extended) && config.getUse(opIF))buttons.add(buttonIF);					
			this.old=old;
			this.propositional=propositional;
			this.brackets=brackets;
			if (propositional) {
				for (int i=0;i!=numMarks(opSentence);i++) {
					this.addFormula(new Formula(opSentence,i),false); //add starting sentences
				}
			} else {
				buttons.add(buttonIdentity);
				buttons.add(buttonPredicate);
				buttons.add(buttonRelation);
				buttons.add(buttonFORALL);
				buttons.add(buttonEXISTS);		
				x=12.5f;
			}
			setFormula(null);
		}
		
		public void addFormula(Formula f,boolean deletable) {
			FormulaBox nw=new FormulaBox(f,brackets,deletable,x,y);
			if ((x != 0.0f) && (nw.x+nw.w>32.0f)) {
				x=0.0f;
				y++;
				nw.reset(x,y);
			}
			x=nw.w+x+0.5f;
			buttons.add(nw);
			setFormula(nw);
		}
		
		@Override
		public State click(float x, float y) {
			State res=this;
			Button hit=find(x,y);
			if (hit==null) {
				setOperator(null);
				setFormula(null);
				redraw();
			} else if (hit==buttonDone) {
				setOperator(null);
				res=old;
			} else if (hit==buttonHelp) {
				res=new Info(this,translations.getString("syntax_edit_help_title"),translations.getString(propositional?"syntax_edit_propositional_help":"syntax_edit_predicate_help"));
			} else {
				if (hit==buttonDelete) {					// Delete function
					buttons.remove(curFormula);
					setOperator(null);
					setFormula(null);
					this.x=propositional?0.0f:12.5f;
					this.y=1;
					for (Button but:buttons) {
						if (but instanceof FormulaBox) {
							FormulaBox rc=(FormulaBox) but;
							if (this.x!=0.0f && this.x+rc.w>32.0f) {
								this.x=0.0f;
								this.y++;
							}
							rc.reset(this.x,this.y);
							this.x+=rc.w+0.5f;
						}
					}
				} else if (hit==buttonNOT) {				// Set unary operator
					setOperator(hit);
					setFormula(null);
				} else if (hit==buttonAND
						|| hit==buttonOR
						|| hit==buttonIFTHEN
						|| hit==buttonIFF
						|| hit==buttonXOR
						|| hit==buttonNAND
						|| hit==buttonNOR
						|| hit==buttonIF
						) { // Set binary operator
					if (curFormula!=null)
						setOperator(hit);
					else
						soundDing.play();
				} else if (hit==buttonFORALL) {
					try {
						return new SelectSentence(this,opFORALL);
					} catch(Exception esp) {
						soundDing.play();
						return res;
					}	
				} else if (hit==buttonEXISTS) {
					try {
						return new SelectSentence(this,opEXISTS);
					} catch(Exception esp) {
						soundDing.play();
						return res;
					}	
				}  else if (hit==buttonIdentity) {
					return new SelectSentence(this,opIdentity);
				} else if (hit==buttonPredicate) {
					return new SelectSentence(this,opPredicate);
				} else if (hit==buttonRelation) {
					return new SelectSentence(this,opRelation);
				} else {												// Formula selection
					FormulaBox hitb=(FormulaBox)hit;					
					if (curOperator==null) {
						setFormula(hitb);
					} else {											// Apply the selected operator
						if (curOperator==buttonNOT) {
							addFormula(hitb.f.negate(),true);
						} else {
							for (Operator o:new Operator[]{opAND,opOR,opIFTHEN,opIF,opIFF,opXOR,opNAND,opNOR}) {
								if (curOperator.label.equals("$"+o.character+"$")) {
									addFormula(
											new Formula(	o,
													-1,
													new Formula[]{curFormula.f,hitb.f})
									,true);
								}
							}
						}
						setOperator(null);
					}
				}
				redraw();
			}
			return res;
		}

		/** Get the formula currently under the cursor */
		public Formula get() {
			return curFormula!=null?curFormula.f:null;
		}
		
		public void setFormula(FormulaBox formula) {
			if (curFormula!=null) 
				curFormula.mark=false;
			curFormula=formula;
			buttonDelete.enabled=(curFormula!=null)&&curFormula.deletable;
			buttonNOR.enabled=buttonNAND.enabled=buttonXOR.enabled=buttonIFF.enabled=buttonIF.enabled=buttonIFTHEN.enabled=buttonOR.enabled=buttonAND.enabled=(curFormula!=null);
			buttonEXISTS.enabled=buttonFORALL.enabled=(curFormula!=null)&&(curFormula.f.allTerminals(opIndVar).size()<3)&&(!curFormula.f.allTerminals(opIndConst).isEmpty());
			if (curFormula!=null) 
				curFormula.mark=true;			
		}
		
		/** Set the operator to apply next */
		public void setOperator(Button op) {
			if (curOperator!=null) 
				curOperator.mark=false;
			curOperator=op;
			buttonRelation.enabled=buttonPredicate.enabled=buttonIdentity.enabled=(curOperator==null);
			if (curOperator!=null) 
				curOperator.mark=true;
		}
	}

	class FormulaEditorTruthTableType extends FormulaEditor {
		
		FormulaEditorTruthTableType(State old) {
			super(old,true,true,false);
		}
		
		@Override
		public State click(float x, float y) {
			State res=super.click(x,y);
			return (res==old && get()!=null)?new TruthTableType(old,get(), 6,"",""):res;
		}	
	}

	class FormulaEditorTruthTable extends FormulaEditor {
		
		FormulaEditorTruthTable(State old) {
			super(old,true,true,false);
		}
		
		@Override
		public State click(float x, float y) {
			State res=super.click(x,y);
			return (res==old && get()!=null)?new TruthTableTest(old,get(), 6,"",""):res;
		}	
	}

	class FormulaEditorTruthTree extends FormulaEditor {
		
		FormulaEditorTruthTree(State old,boolean propositional) {
			super(old,propositional,false,false);
		}
		
		@Override
		public State click(float x, float y) {
			State res=super.click(x,y);
			return (res==old && get()!=null)?new TruthTree(old,propositional,new Formula[]{get()}, 2, "", ""):res;
		}	
	}

  /********************************************

    Logic

  ********************************************/
  
  /**
   * Ordered by first, then second, so IntPair can be stored in the TreeSets that hold relation
   * facts.
   * The subtraction in compareTo cannot overflow here, because the only IntPair values built in this
   * file are indices drawn from random(n).
   */
  class IntPair implements Comparable<IntPair> {
    
    int first;
    int second;
    
    IntPair(int first, int second) {
      this.first = first;
      this.second = second;
    }
    
    @Override
    public int compareTo(IntPair other) {
      int diff = first - other.first;
      if(diff == 0) {
        diff = second - other.second;
      }
      return diff;
    }
    
  }
  
  class Interpretation {
  
    String[] universe;
    Set<Integer> truths;
    Map<Integer, Set<Integer>> predicates;
    Map<Integer, Set<IntPair>> relations;
    Map<Integer, Integer> individuals;
    
    private boolean evaluate(Formula formula, Map<Integer, Integer> binding) {
      boolean result = false;
      if(formula.op == opPredicate) {
        Set<Integer> predicate = predicates.get(formula.value);
        result = predicate.contains(value(formula.get(0), binding));
      } else if(formula.op == opRelation) {
        Set<IntPair> relation = relations.get(formula.value);
        result = relation.contains(new IntPair(value(formula.get(0), binding), value(formula.get(1), binding)));
      } else if(formula.op == opIdentity) {
        result = value(formula.get(0), binding) == value(formula.get(1), binding);
      } else if(formula.op == opFORALL) {
        Map<Integer, Integer> thisBinding = new HashMap<Integer, Integer>(binding);
        for(int i = 0; i != universe.length; i++) {
          thisBinding.put(formula.get(0).value, i);
          if(!evaluate(formula.get(1), thisBinding)) {
            return false;
          }
        }
        return true;
      } else if(formula.op == opEXISTS) {
        Map<Integer, Integer> thisBinding = new HashMap<Integer, Integer>(binding);
        for(int i = 0; i != universe.length; i++) {
          thisBinding.put(formula.get(0).value, i);
          if(evaluate(formula.get(1), thisBinding)) {
            return true;
          }
        }
        return false;
      } else if(formula.op == opSentence) {
        result = truths.contains(formula.value);
      } else if(formula.op == opNOT) {
        result = !evaluate(formula.get(0), binding);
      } else {
        result = evaluate(formula.op, evaluate(formula.get(0), binding), evaluate(formula.get(1), binding));
      }
      return result;
    }
  
    private boolean evaluate(Operator op, boolean left, boolean right) {  
      if(op == opAND) {
        return left && right;
      } else if(op == opOR) {
        return left || right;
      } else if(op == opIF) {
        return left || !right;
      } else if(op == opIFTHEN) {
        return !left || right;
      } else if(op == opIFF) {
        return left == right;
      } else if(op == opXOR) {
        return left ^ right;
      } else if(op == opNAND) {
        return !(left && right);
      } else if(op == opNOR) {
        return !(left || right);
      } else {
        throw new RuntimeException("cannot evaluate");
      }
    }
  
    private int value(Formula formula, Map<Integer, Integer> binding) {
      if(formula.op == opIndConst && individuals.get(formula.value) != null) {
        return individuals.get(formula.value);
      } else if(formula.op == opIndVar && binding.get(formula.value) != null) {
        return binding.get(formula.value);
      } else {
        throw new RuntimeException("individual not found");
      }
    }
 
    public boolean evaluate(Formula formula) {
      return evaluate(formula, new HashMap<Integer, Integer>());
    }

  }

  /********************************************
  
    Main: Hub
    
  ********************************************/
  
  class Hub extends State {
  
    State old;
    Planet curPlanet;
    boolean update = false;
    
    Hub(State old) {
      super();
      this.old = old;
      buttons.add(new Planet(0.0f, 3.0f, "\u2112\u1d00\u029f\nSyntax", "Syntax der formalen Aussagenlogik", makeProblemsLProp()));
      buttons.add(new Planet(6.5f, 3.0f, "\u2112\u1d00\u029f\nSemantik", "Semantik der formalen Aussagenlogik", makeProblemsSemanticsLProp()));
      buttons.add(new Planet(13.0f, 3.0f, "Eigenschaften\nBeziehungen", "Logische Eigenschaften und Beziehungen", makeProblemsTruthTable()));
      buttons.add(new Planet(19.5f, 3.0f, "\u2112\u1d00\u029f\nTableaux", "Tableaux für Aussagenlogik", makeProblemsTruthTreePropositional()));
      buttons.add(new Planet(26.0f, 3.0f, "\u2112\u1d00\u029f\nKNS", "Kalkül natürlichen Schließens für Aussagenlogik", makeProblemsProof(true)));
      buttons.add(new Planet(0.0f, 9.0f, "\u2112\u1d18\u029f\u2081\nSyntax", "Syntax der formalen Prädikatenlogik", makeProblemsLPred()));
      buttons.add(new Planet(6.5f, 9.0f, "\u2112\u1d18\u029f\u2081\nSemantik", "Semantik der formalen Prädikatenlogik", makeProblemsSemanticsLPred()));      
      buttons.add(new Planet(19.5f, 9.0f, "\u2112\u1d18\u029f\u2081\nTableaux", "Tableaux für Prädikatenlogik", makeProblemsTruthTreePredicate()));
      buttons.add(new Planet(26.0f, 9.0f, "\u2112\u1d18\u029f\u2081\nKNS", "Kalkül natürlichen Schließens für Prädikatenlogik", makeProblemsProof(false)));
      setCurPlanet(null);
    }
    
    @Override
    public State click(float x, float y) {
      State result = this;
      Planet planet = (Planet)find(x, y);
      if(planet != null && planet == curPlanet) {
        update = true;
        result = new ProblemSet(this, curPlanet.problems);
      } else {
        setCurPlanet(planet);
        redraw();
      }
      return result;
    }
    
    @Override
    public void paint() {
      // a planet is enabled if at least one of its problems has all requirements solved
      for(Button b : buttons) {
        if(b instanceof Planet) {
          Planet p = (Planet)b;
          p.enabled = false;
          for(Problem[] ps : p.problems) {
            for(Problem q : ps) {
              boolean enabled = true;
              for(String requirement : q.requires) {
                enabled &= config.isSolved(requirement);
              }
              p.enabled |= enabled;
            }
          }
        }
      }
      fill(BLACK);
      textAlign(LEFT);
      
      textFont(eFont);
      scale(2);
      myText("Hub", 0, 0);     
      scale(0.5f);
      
      textFont(nFont);
      if(curPlanet != null) {
        myText(curPlanet.info, 0, 16);
      }
      if(update) {
        curPlanet.update();
        update = false;
      }
      super.paint();   
    }
    
    public State key(char k) {
      if(k == 'd') {
        saveDependencies();
      }
      return this;
    }

    public void saveDependencies() {    
      List<String> data = new ArrayList<String>();
      data.add("strict digraph {");
      data.add("  rankdir=\"LR\"");
      data.add("  ranksep=\"2.5 equally\"");
      int cluster = 0;
      int[] pastelNumbers = {8, 3, 9, 6, 4, 1, 7, 5, 2};
      for(Button b : buttons) {
        if(b instanceof Planet) {
          Planet p = (Planet)b;
          data.add("  subgraph cluster_" + cluster + " {");
          for(Problem[] ps : p.problems) {
            for(Problem q : ps) {
              if(!q.id.equals("")) {
                data.add("    " + q.id + " [shape=box, style=filled, fillcolor=\"/pastel19/" + pastelNumbers[cluster] + "\"]");
                for(String requirement : q.requires) {
                  data.add("    " + requirement + " -> " + q.id);
                }
              }
            }
          }
          data.add("  }");
          cluster++;      
        }
      }
      data.add("}");
      saveStrings("dependencies.dot", data.toArray(new String[0]));
    }
    
    public void setCurPlanet(Planet planet) {
      if(curPlanet != null) {
        curPlanet.mark = false;
      }
      curPlanet = planet;
      if(curPlanet != null) {
        curPlanet.mark = true;
      }
    }
    
    class Planet extends Button {
      
      String baseLabel;
      String info;
      Problem[][] problems;
      
      Planet(float x, float y, String label, String info, Problem[][] problems) {
        super(label, x, y, 6.0f, 5.5f);
        this.baseLabel = label;
        this.info = info;
        this.problems = problems;
        update();
      }
      
      public void update() {
        int solutions = 0;
        int problems = 0;
        for(int i = 0; i != this.problems.length; i++) {
          for(int j = 0; j != this.problems[i].length; j++) {
            if(!this.problems[i][j].id.equals("")) {
              problems++;
              if(config.isSolved(this.problems[i][j].id)) {
                solutions++;
              }
            }
          }
        }
        label = baseLabel + "\n" + ((solutions * 100) / max(1, problems)) + "%";
      }
      
    }
     
  }
  
  /********************************************
  
    Main: Info
    
  ********************************************/
  
  class Info extends State {
  
    State old;
    String title;
    String info;
    
    Info(State old, String title, String info) {
      super();
      this.old = old;
      this.title = title;
      this.info = info;
      if(info.equals("")) {
        RandomFormula formula = new RandomFormula(5, false, true);
        for(int i = 0; i != 10; i++) {
          this.info = this.info + formatFormula(formula.generate(10), false) + '\n';
        }
      }
      buttons.add(new Button(translations.getString("buttonNext"), 27.5f, 15.0f, 4.5f, 2.0f));
    }
    
    @Override
    public State click(float x, float y) {
      return buttons.get(0).inside(x, y) ? old : this;
    }
    
    @Override
    public void paint() {
      fill(BLACK);
      textAlign(LEFT);      
      scale(2);
      textWriter("<<emph>> " + title, 16, 0);
      scale(0.5f);
      textWriter(info, 32, 3);
      super.paint();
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
    int difficulty;
    char[] status;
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
      if (b == buttonHint && curline < status.length) {
        enter(interp.evaluate(formulas.get(curline)));
      }

      // Clicking a formula row selects it.
      if (difficulty >= 3
              && 0 <= docX && docX < 27 && skip <= docY && docY < skip + formulas.size()) {
        curline = (int) docY - skip;
      }

      redraw();

      return this;
    }

    public void enter(boolean value) {
      if (curline < status.length
              && (difficulty >= 3 || value == interp.evaluate(formulas.get(curline)))) {
        status[curline++] = markTruthValue(value);
      } else {
        soundDing.play();
      }
    }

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

      if (interp.truths != null) {
        for (int i = 0; i != numMarks(opSentence); ++i) {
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
      final float wButton = (maxX + 0.5f) / _options.length;
      for (int i = 0; i != _options.length; ++i) {
        buttons.add(new Button(_options[i], 4 + wButton * i, maxY + 2 - 2,
                wButton - 0.5f, 2));
      }
    }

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

      return this;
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
      Button b = find(docX, docY);

      if (b == doneButton) {
        return old;
      }

      if (b == nextButton && !p.checking) {
        boolean allRight = true;

        final int endMark = 2;
        for (int i = endMark; i != buttons.size(); ++i) {
          allRight &= buttons.get(i).mark == tests[p.cur].okay(buttons.get(i).label);
        }

        p.set(allRight);
      } else if (b == nextButton && p.checking) {
        // Go on to the next question.
        p.next();
        if (p.done[p.cur]) {
          // No more questions.
          return old;
        }
        setCur(p.cur);
      } else if (b != null && !p.checking) {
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

      return this;
    }

    public void paint() {
      // Progress bar.
      fill(LTGRAY);
      rect(0, 0, 27, 0.5f);
      fill(BLUE);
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

      int[] perms = randomPermutation(allAnswers.length);
      for (int i = 0; i != allAnswers.length; ++i) {
        buttons.add(new Button(allAnswers[i], 0, 15 - 2.5f * perms[i], 27, 2));
      }
    }
  }

  /**
   * Progress through a series of tasks. A task is done once answered right; the series is solved
   * when every task is done.
   */
  class Progress {
    String id;
    int cur = 0;
    boolean[] done;
    boolean checking = false;

    Progress(String _id, int count) {
      id = _id;
      done = new boolean[count];
    }

    public int numCorrect() {
      int n = 0;
      for (boolean d : done) {
        if (d) {
          ++n;
        }
      }
      return n;
    }

    /**
     * Records the answer to the current task and shows it until next is called.
     */
    public void set(boolean correct) {
      done[cur] = correct;
      checking = true;
      if (numCorrect() == done.length) {
        if (!id.equals("")) {
          config.setSolved(id);
        }
        soundWin.play();
      } else {
        (correct ? soundAchieve : soundFail).play();
      }
    }

    /**
     * Moves on to the next task not yet done, cycling; stays put when every task is done.
     */
    public void next() {
      checking = false;
      for (int i = 1; i <= done.length; ++i) {
        if (!done[(cur + i) % done.length]) {
          cur = (cur + i) % done.length;
          return;
        }
      }
    }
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

      for (int i = 0; i != ranges.length; ++i) {
        if (buttons.get(1 + i * 2).inside(docX, docY)) {
          if (ranges[i].value > ranges[i].min) {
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

  /**
   * Descriptor for a range of numbers. Used by ParamSelect.
   */
  static class Range {
    String name;
    int min, max, value;

    Range(String name, int min, int max, int value) {
      this.name = name;
      this.min = min; this.max = max; this.value = value;
    }
  }

  // problem classes
  // ---------------

  class ProblemInterpretation extends Problem {
    boolean propositional = false;
    Formula[] formulas;
    int difficulty;

    ProblemInterpretation(
      String id_, String[] requires_, String label_, String[] infos_,
      boolean propositional_, int difficulty_, String[] formulas_
    ) {
      super(id_, requires_, label_, infos_);
      propositional = propositional_;
      formulas = new Formula[formulas_.length];
      difficulty = difficulty_;
      for(int i = 0; i != formulas_.length; i++)
        formulas[i] = new Formula(formulas_[i]);
    }

    public State run(State old) {
      Interpretation ip;

      if(propositional) {
        Set<Integer> terminals = new TreeSet<Integer>();
        for(Formula formula: formulas)
          formula.allTerminals(opSentence, terminals);
        ip = randomInterpretation(terminals.size());
      } else {
        ip = randomInterpretation(6, 8, 12);
      }

      List<Formula> formulaList = new ArrayList<Formula>();

      for(Formula formula: formulas)
        formulaList.add(formula);

      return new InterpretationTest(old, id, ip, formulaList, difficulty);
    }
  }


  class ProblemInterpretationRandom extends Problem {
    boolean propositional;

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

          if(st == old) {
            Interpretation ip = (
              propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12)
            );
            RandomFormula generator = new RandomFormula(5, propositional, true);
            List<Formula> formulas = new ArrayList<Formula>();

            for(int i = 0; i != ranges[2].value; i++)
              formulas.add(generator.generate(ranges[1].value));

            return new InterpretationTest(
              old, id, ip, formulas, ranges[0].value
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
      boolean propositional_, boolean brackets_
    ) {
      super(id_, requires_, label_, infos_);
      propositional = propositional_;
      brackets = brackets_;
    }

    public State run(State old) {
      RandomFormula generator = new RandomFormula(5, propositional, false);

      if(propositional) {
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
          fml = generator.generate(brackets ? (permutation[i] + 2) / 4 : i / 4 + 2);
        } while(!brackets && !bracketPrecedence(fml));

        String question = "Was ist der Typ der Formel '" + formatFormula(fml, brackets) + "'?";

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
      boolean propositional_, boolean brackets_
    ) {
      super(id_, requires_, label_, infos_);
      propositional = propositional_;
      brackets = brackets_;
    }

    public State run(State old) {
      RandomFormula generator = new RandomFormula(5, propositional, false);

      if(propositional) {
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
                okay |= formatFormula(f, brackets).equals(formatFormula(sol, brackets));
            }
            return okay;
        }
    }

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
                for(int x=0;x!=problems[y].length;x++) width += max(2.0f, 0.5f * ceil(myTextWidth(filterFormula(problems[y][x].label)) * 2.0f + 1.5f)) + 0.5f;
                // start a new row if this group does not fit into the current one
                if (xpos != 0.0f && xpos + width > 32.0 || problems[y].length == 0) { xpos = 0; ypos += 1.0f; }
                for(int x=0;x!=problems[y].length;x++) {
                    Button button = new Button(problems[y][x].label, xpos, ypos * 2.5f, max(2.0f, 0.5f * ceil(myTextWidth(filterFormula(problems[y][x].label)) * 2.0f + 1.5f)), 2.0f);
                    buttons.add(button);
                    this.problems.put(button, problems[y][x]);
                    xpos += button.w + 0.5f;
                }
                if (problems[y].length != 0) xpos += 1.0f;
            }
            select(null);
        }
        
        public State click(float cx, float cy) {
            Button clicked = find(cx, cy);
            
            if (clicked == buttonHub) {
                return old;
            } else if (clicked != null && clicked == selected) {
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
                textAlign(LEFT);
                myText(problems.get(selected).infos[0], 0.0f, 16.0f);
            }
            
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
        
        public void select(Button b) {
            if (selected != null) selected.mark = false;
            selected = b;
            if (selected != null) selected.mark = true;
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
            for(int i=0;i!=9;i++) {
                Formula frm;
                do {
                     frm = rf.generate(i / 3 + 2);
                } while (!brackets && countBracketPrecedence(frm) < i / 5 + 1);
                f[formulas.length + i] = frm;
            }
            SyntaxTask[] st = new SyntaxTask[f.length];
            for(int i=0;i!=f.length;i++) st[i] = new SyntaxTask((brackets ? "Erzeuge die Formel '" : "Erzeuge eine Formel äquivalent zu '") + formatFormula(f[i], brackets) + "' schrittweise. Wähle '\u2139' für Hilfe.", brackets, new Formula[] { f[i] });
            return new Syntax(s, id, propositional, false, st, true, false);
        }
    }
    
    /**
     * Only random tasks, built by the rules of ProblemSyntaxIntro.
     */
    class ProblemSyntaxRandom extends ProblemSyntaxIntro {
        ProblemSyntaxRandom(String[] requires, String label, boolean propositional, boolean brackets) {
            super("", requires, label, new String[] { "Zufällige Formeln erzeugen" }, propositional, new String[] {}, brackets);
        }
    }
    
    /**
     * Questions with well-formed formulas beside strings that a broken bracket or a doubled
     * connective makes ill-formed.
     */
    class ProblemWFF extends Problem {
        boolean propositional;
        RandomFormula rf;
        
        ProblemWFF(String id, String[] requires, String label, String[] infos, boolean propositional) {
            super(id, requires, label, infos);
            this.propositional = propositional;
        }
        
        /** A fully bracketed formula with at least one binary connective */
        public String wff(int depth) {
            String s;
            do {
                s = formatFormula(rf.generate(depth), true);
            } while (s.indexOf('(') < 0);
            return s;
        }
        
        /** Drops one bracket or doubles one infix connective, which the hair spaces around it mark */
        public String broken(String s) {
            boolean drop = random(2) < 1;
            List<Integer> places = new ArrayList<Integer>();
            for(int i=0;i!=s.length();i++) {
                if (drop ? s.charAt(i) == '(' || s.charAt(i) == ')' : i > 0 && i + 1 < s.length() && s.charAt(i-1) == '\u200A' && s.charAt(i+1) == '\u200A') places.add(i);
            }
            int i = places.get((int)random(places.size()));
            return drop ? s.substring(0, i) + s.substring(i+1) : s.substring(0, i+1) + s.substring(i);
        }
        
        public State run(State s) {
            rf = new RandomFormula(5, propositional, false);
            MultipleChoiceTest[] tests = new MultipleChoiceTest[10];
            for(int i=0;i!=tests.length;i++) {
                String right = wff(i / 4 + 1), other;
                do {
                    other = wff(i / 4 + 1);
                } while (other.equals(right));
                List<String> wrong = new ArrayList<String>();
                while (wrong.size() != 5) {
                    String b = broken(wff(i / 4 + 1));
                    if (!wrong.contains(b)) wrong.add(b);
                }
                tests[i] = makeTest("Welche Zeichenketten sind Formeln der Sprache " + (propositional ? "ℒᴀʟ" : "ℒᴘʟ₁") + "?",
                    new String[] { right }, new String[] { other }, new String[] { wrong.remove(0) }, new String[] { }, wrong);
            }
            return new MultipleChoice(s, id, tests);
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
            
            this.target = target != null ? new Formula(target) : null;
            this.steps = steps;
            this.hint = hint;
            this.lesson = lesson;
            if (this.infos.length == 0) this.infos = new String[] { "Zu zeigen: '" + formatProof(this.premises, this.target) + "'" + (steps == 0 ? "" : " (≥" + steps + " Zeilen)") };
        }
        
        public State run(State s) {
            Proof p = new Proof(s, id, propositional, this.premises, target, steps, hint, lesson);
            if (!id.equals("proof_assert")) {
                for(Formula f : p.premises) p.addAssertion(f);
                p.setCurline(-1);
                p.setChanged(false);
            }
            return p;
        }
    }
    
    class ProblemModelRandom extends Problem {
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
                    if (n == this.old) {
                        final Interpretation interpretation = propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12);
                        final RandomFormula generator = new RandomFormula(5, propositional, true);
                        final ArrayList<Formula> subfs = new ArrayList<Formula>();
                        subformulas(generator.generate(ranges[1].value), subfs);
                        n = new Model(this.old, id, interpretation, subfs, ranges[0].value);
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
            for(int c=0;c!="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$§;,?<>".length();c++) {
                boolean found = false;
                for(Operator op : new Operator[] { opSentence, opIndConst, opIndVar, opPredicate, opRelation })
                for(int i=0;i!=numMarks(op);i++) found |= formatMark(op, i).equals("" + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$§;,?<>".charAt(c));
                if(!found) fantasy.add("" + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$§;,?<>".charAt(c));
            }
            
            List<MultipleChoiceTest> testDb = new ArrayList<MultipleChoiceTest>();
            if (propositional) {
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
                
                testDb.add(makeAugmentedTest(
                    "Was ist das Zeichen '" + (random(2) < 1 ? "(" : ")") + "' innerhalb der Sprache ℒᴀʟ?",
                    false,
                    new String[] { "Hilfszeichen" },
                    new String[] { },
                    topicsBase
                ));
                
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
            
            int[] testPerm = randomPermutation(testDb.size());
            MultipleChoiceTest[] tests = new MultipleChoiceTest[testDb.size()];
            for(int i=0;i!=testDb.size();i++) tests[i] = testDb.get(testPerm[i]);
            return new MultipleChoice(s, id, tests);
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
            addLine(new int[]{}, new int[]{lines.size()}, new int[]{}, f, "A");
        }

        public void addLine(int[] linesrefd, int[] linesdep, int[] linesassumed, Formula f, String rule) {
            List<Integer> deps = new ArrayList<Integer>();
            for (int linedep : linesdep) {
                deps.add(linedep);
            }
            boolean first = true;

            for (int lineassumed : linesassumed) {
                rule += (first ? " " : ",") + (lineassumed + 1) + "!";
                first = false;
            }
            for (int linerefd : linesrefd) {
                List<Integer> deps2 = lines.get(linerefd).deps;
                /* dumb merge */
                int i1 = 0, i2 = 0;
                while (i1 < deps.size() && i2 < deps2.size()) {
                    if (deps.get(i1) <= deps2.get(i2)) {
                        i2 += deps.get(i1).equals(deps2.get(i2)) ? 1 : 0;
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
            for (int lineassumed : linesassumed) {
                deps.remove(Integer.valueOf(lineassumed));
            }
            lines.add(new Line(deps, f, filterFormula(rule)));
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
                return state == p ? new ExistsIntroSubst(p,
                        new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])),
                        new Formula(opIndVar, value.get(buttons.get(1)[selected[1]])))
                :state;
            }
        }

        // Whether the given rule button may be applied to the selected line.
        public boolean canApply(Button button, Line line) {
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

        public String checkProof() {
            if (lines.isEmpty()) {
                return "Leerer Beweis";
            } else {
                Line line = lines.get(lines.size() - 1);
                if (line.f.equals(target)) {
                    List<String> ps = new ArrayList<String>();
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
                if (lines.isEmpty() || !changed) {
                    return old;
                } else if (target == null) {
                    return new Message(this, "Abbrechen?", "", new String[]{"zur Aufgabe", "zum Menü"});
                } else {
                    String err = checkProof();
                    if (err == null) {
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
                    lines.remove(lines.size() - 1);
                    offset = max(0, lines.size() - 14);
                    setOperator(null);
                    setCurline(-1);
                }
            } else if (button == buttonA) {
                fe.setOrMode(null);
                return fe;
            } else if (button == buttonIMPE || button == buttonIMPI || button == buttonNOTE || button == buttonNOTI || button == buttonANDE || button == buttonANDI || button == buttonORE || button == buttonORI || button == buttonFORALLE || button == buttonFORALLI || button == buttonEXISTSE || button == buttonEXISTSI || button == buttonIdentityE) {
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
                    if (lhs.equals(lines.get(i).f)) {
                        addLine(new int[]{curline, i}, new int[]{}, new int[]{}, rhs, curOperator.label);
                    } else {
                        soundDing.play();
                        return this;
                    }
                } else if (curOperator == buttonIMPI) {
                    addLine(new int[]{i}, new int[]{}, new int[]{curline}, new Formula(opIFTHEN, -1, new Formula[]{lines.get(curline).f, lines.get(i).f}), curOperator.label);
                } else if (curOperator == buttonANDI) {
                    addLine(new int[]{curline, i}, new int[]{}, new int[]{}, new Formula(opAND, -1, new Formula[]{lines.get(curline).f, lines.get(i).f}), curOperator.label);
                } else if (curOperator == buttonORE) {
                    Formula text = lines.get(curline).f;
                    Formula lhs = text.get(0);
                    Formula rhs = text.get(1);
                    Formula cline = lines.get(i).f;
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
                        if (rhs.equals(new Formula(cline.get(0), new Formula(opIndConst, mark), lhs))) {
                            break;
                        }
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
            if (y - lastY > 1) {
                offset = max(min(offset - 1, lines.size() - 14), 0);
                lastY = y;
            } else if (lastY - y > 1) {
                offset = max(min(offset + 1, lines.size() - 14), 0);
                lastY = y;
            }
            redraw();
        }

        public State feedback(int option) {
            return option == 1 ? old : this;
        }

        @Override
        public void paint() {
            fill(BLACK);
            textAlign(LEFT);
            textFont(nFont);
            if (target != null) {
                String str = "Zu zeigen: '" + formatProof(premises, target) + "'" + (steps == 0 ? "" : " (\u2265" + steps + " Zeilen)");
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
                b.enabled = canApply(b, this.curline == -1 ? null : lines.get(this.curline));
            }
        }

        public void setOperator(Button curOperator) {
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
                rect(0, 0, 32, 17);
                fill(LTGRAY);
                rect(7.0f, 9.5f, 18.0f, 5.5f, 1.0f);
                super.paint();
            }
        }

        class ExistsIntroSubst extends ReplaceSome {
            Proof p;

            ExistsIntroSubst(Proof p, Formula fo, Formula fn) {
                super(p, p.lines.get(Proof.this.curline).f, fo, fn);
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
            int n = numMarks(opIndConst);
            Proof p;

            ForallElim(Proof p) {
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
                    p.addLine(lines, new int[]{}, new int[]{}, f, "$=$B");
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
                p.addLine(new int[]{}, new int[]{}, new int[]{}, identity, "$=$E");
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
                    if (curFormula == null) return ns;
                    if (orMode != null) {
                        // Choosing the formula given to setOrMode, or its equal box, still
                        // unextended, leaves without a new line.
                        if (curFormula.f.equals(orMode)) return ns;
                        else if (curFormula.f.op == opOR && (curFormula.f.get(0).equals(orMode) || curFormula.f.get(1).equals(orMode))) {
                            p.addLine(new int[]{p.curline}, new int[]{}, new int[]{}, new Formula(curFormula.f), "$v$E");
                        } else {
                            soundDing.play();
                            return this;
                        }
                    } else {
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
                if (lookup.isEmpty()) throw new RuntimeException("No instances");
                for (Button b : lookup.keySet()) {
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
                    formula.op = fn.op;
                    formula.value = fn.value;
                } else {
                    formula.op = fo.op;
                    formula.value = fo.value;
                }
                redraw();
                return this;
            }

            // replaces every occurrence of fo by fn and adds a toggle button for it
            public void number(Formula formula) {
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

        FormulaBox(Formula f, boolean brackets, boolean deletable, float x, int line) {
            super(brackets ? formatFormula(f, true) : formatFormula(f), x, 15.0f - 2.5f * line, 1.0f, 2.0f);
            this.f = f;
            this.deletable = deletable;
            this.w = max(2, ceil(myTextWidth(this.label) + 0.5f));
        }

        public void reset(float x, int line) {
            this.x = x;
            this.y = 15.0f - 2.5f * line;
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
        if (!consts.isEmpty() && vars.size() <= 3) {
            Formula constant = new Formula(opIndConst, consts.get(PApplet.parseInt(random(consts.size()))));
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
                int kind = PApplet.parseInt(random(20));
                if (kind < 5)
                    formula = new Formula(opIdentity, -1, new Formula[] { randIndConst(), randIndConst() });
                else if (kind < 10)
                    formula = new Formula(opRelation, PApplet.parseInt(random(numMarks(opRelation))), new Formula[] { randIndConst(), randIndConst() });
                else
                    formula = new Formula(opPredicate, PApplet.parseInt(random(numMarks(opPredicate))), new Formula[] { randIndConst() });
            }
        } else {
            int r = PApplet.parseInt(random(100)) - probNOT;
            if (r < 0)
                formula = generate(depth - 1).negate();
            else if ((r -= probFORALL) < 0)
                formula = ifPossibleQuantifyElseNegate(generate(depth - 1), opFORALL);
            else if ((r -= probEXISTS) < 0)
                formula = ifPossibleQuantifyElseNegate(generate(depth - 1), opEXISTS);
            else {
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
        fill(WHITE, 191);
        rect(0, 0, 32, 17);
        fill(LTGRAY);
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

class SyntaxTaskVariants extends SyntaxTask {
    SyntaxTaskVariants(String task, boolean brackets, Formula[] solutions) {
        super(task, brackets, solutions);
        for (int i = 0; i != solutions.length; i++)
            solutions[i] = solutions[i].normalizeQuantification();
    }
    public boolean check(Formula formula) {
        return super.check(formula.normalizeQuantification());
    }
}

class Syntax extends FormulaEditor {
    SyntaxTask[] tasks;
    boolean solutions;
    Progress p;
    Syntax(State old, String id, boolean propositional, boolean extended, SyntaxTask[] tasks, boolean brackets, boolean solutions) {
        super(old, propositional, extended, brackets);
        this.tasks = tasks;
        this.solutions = solutions;
        p = new Progress(id, tasks.length);
    }
    public State feedback(int option) {
        return option == 1 ? old : this;
    }
    public void paint() {
        fill(LTGRAY);
        rect(0, 0, 32, 0.5F);
        fill(BLUE);
        rect(0, 0, 32 * p.numCorrect() / (float)p.done.length, 0.5F);
        textFont(nFont);
        textAlign(LEFT);
        fill(BLACK);
        textWriter(tasks[p.cur].task + (p.checking ? (p.done[p.cur] ? " <<par>> Richtig!" : " <<par>> Richtig wäre: '" + formatFormula(tasks[p.cur].solutions[0], brackets) + "'") : ""), 32, 1);
        super.paint();
    }
    public State click(float posX, float posY) {
        if (!p.checking) {
            State result = super.click(posX, posY);
            if (result != old) return result;
            if (get() == null) {
                soundDing.play();
                return new Message(this, "Achtung", "Bitte Formel auswählen.", new String[] { "OK", "Abbruch" });
            }
            p.set(tasks[p.cur].check(get()));
        } else if (find(posX, posY) == buttonDone) {
            int previous = p.cur;
            p.next();
            if (p.done[p.cur])
                return old;
            if (previous != p.cur) {
                x = propositional ? 2.5F * numMarks(opSentence) : 12.5F;
                y = 1; 
                setFormula(null);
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

	/**
	 * A translation scheme used for translating formulas into German sentences
	 */
	class TranslationScheme {
		Map<Integer, String[]> predicates;
		Map<Integer, String[]> relations;
		Map<Integer, String> names;
		Map<Integer, Formula> sentences;

		private String evaluate(final Formula formula, final String leadIn, final char order) {
			String result;
			
			if (formula.isLiteral()) {
				result = evaluateLiteral(formula, leadIn, order);
			} else {
				Formula sf = (formula.op != opNOT ? formula : formula.get(0));
				if (sf.op == opFORALL) {
					result = reorder(new String[] {leadIn, trim("f\u00fcr " + (formula.op == opNOT ? "nicht" : "")) + " jede Person " + formatFormula(sf.get(0), false), "gilt", "", ""}, order) + ", dass " + evaluate(sf.get(1), "", '>');
				} else if (sf.op == opEXISTS) {
					result = reorder(new String[] {leadIn, "es", "gibt", "", (formula.op == opNOT ? "keine" : "mindestens eine") + " Person " + formatFormula(sf.get(0), false)}, order) + ", so dass " + evaluate(sf.get(1), "", '>');
				} else if (sf.op == opIOTA) {
					result = null;
				} else if (formula.op != opNOT) {
					String el[];
					String grp[][] = connectors.get(formula.op);
					// Draws random phrase variants. While a lead-in is pending, it retries
					// until el[0] is empty, so two lead-ins never stack. Every group must contain
					// such a variant, or the loop never ends.
					do {
						el = grp[(int)random(grp.length)];
					} while (!leadIn.equals("") && !el[0].equals(""));
					// work on a copy so that the shared phrase table stays unchanged
					el = el.clone();
					el[0] = trim(leadIn + " " + el[0]);
					result = evaluate(formula.get(0), el[0], el[1].equals("") ? order : el[1].charAt(0)) + ", " + evaluate(formula.get(1), el[2], el[3].equals("") ? order : el[3].charAt(0));
				} else {
					String el[] = new String[] {leadIn, "es", "ist", "", "nicht der Fall"};
					result = reorder(el, order) + ", dass " + evaluate(formula.get(0), "", '>');
				}
			}
			
			return result;
		}
		
		private String evaluateLiteral(final Formula formula, final String leadIn, final char order) {
			String result;
			
			Formula sf = (formula.op != opNOT ? formula : formula.get(0));
			if (sf.op == opSentence) {
				result = evaluate((formula.op == opNOT ? sentences.get(sf.value).negate() : sentences.get(sf.value)), leadIn, order);
			} else if (sf.op == opPredicate || sf.op == opRelation || sf.op == opIdentity) {
				String args[];

				if (sf.op == opPredicate) {
					Formula arg = sf.get(0);
					String el[] = predicates.get(sf.value);
					args = new String[] {leadIn, arg.op == opIndConst ? names.get(arg.value) : formatFormula(arg, false), el[0], "", el[1]};
				} else {
					Formula left = sf.get(0);
					Formula right = sf.get(1);
					String mid[];
					if (sf.op == opRelation) {
						mid = relations.get(sf.value);
					} else {
						mid = new String[] {"ist", "identisch mit"};
					}
					String leftstring = (left.op == opIndConst ? names.get(left.value) : formatFormula(left, false));
					String rightstring = (right.op == opIndConst ? names.get(right.value) : formatFormula(right, false));
					if (left.equals(right)) {
						rightstring = "sich selbst";
					}
					args = new String[] {leadIn, leftstring, mid[0], mid[1].equals("") ? rightstring : "", mid[1].equals("") ? "" : mid[1] + " " + rightstring};
				}
				
				if (formula.op == opNOT) {
					args[4] = trim("nicht " + args[4]);
				}

				return reorder(args, order);
			} else {
				result = null;
			}
			
			return result;
		}

		private String reorder(String args[], char order) {
			String nouns[] = new String[] {args[1], args[2], trim(args[3] + " " + args[4])};
			if (args[0].startsWith("*")) {
				nouns[2] = trim(args[0].substring(1) + " " + nouns[2]);
			}
			String restructured;
			if (order == '<') {
				// Verb first
				restructured = trim(nouns[1] + " " + trim(nouns[0] + " " + nouns[2]));
			} else if (order == '>') {
				// Verb last
				restructured = trim(nouns[0] + " " + trim(nouns[2] + " " + nouns[1]));
			} else {
				// Subject, verb, rest
				restructured = trim(nouns[0] + " " + trim(nouns[1] + " " + nouns[2]));
			}
			return args[0].startsWith("*") ? restructured : trim(args[0] + " " + restructured);
		}

		public String evaluate(final Formula formula) {
			String str = evaluate(formula, "", '-');
			return str.substring(0, 1).toUpperCase() + str.substring(1) + ".";
		}
	}

	/**
	 * Truth table representation as an internal class. This has all needed functionality for handling a truth table,
	 * including storing its information, expressing the order of formulas in terms of lookup tables and filling the
	 * truth table.
	 */
	class TruthTable {
		/**
		 * The order of the columns in the truth table
		 */
		Formula[] order;
		
		/**
		 * The map used for referencing propositions more easily
		 */
		Map<Integer, Integer> scolumn;
		/**
		 * The map used for referencing truth table columns in general more easily
		 */
		Map<Formula, Integer> column;
		/**
		 * Number of sentence letters and number of lines for this truth table
		 */
		int numSentences, numLines;
		/**
		 * Field of Booleans ordered as numLines * column + line
		 */
		boolean[] values;

		/**
		 * Initialize a new truth table for the given formula, by defining the order of columns (initOrder) which
		 * is used for deciding which subformulas have to have a column, and by filling the truth table (fill), which
		 * will make use of the order.
		 * @param formula The formula for which the truth table is to be generated.
		 */
		TruthTable(Formula formula) {
			initOrder(formula);

			numLines = 1 << numSentences;

			values = new boolean[order.length * numLines];
			for (int i = 0; i != numSentences; i++) {
				for (int j = 0; j != numLines; j++) {
					values[numLines * i + j] = ((j >> (numSentences - 1 - i)) % 2 == 0);
				}
			}

			fill();
		}

		/**
		 * Initialize a single-line truth table for the given formula, by defining the order of columns (initOrder)
		 * and by filling the truth table (fill), which will make use of the order.
		 * @param formula The formula for which the truth table is to be generated.
		 * @param w The set of column indices of the propositions which are true
		 */
		TruthTable(Formula formula, Set<Integer> w) {
			initOrder(formula);

			numLines = 1;

			values = new boolean[order.length];
			for (int i = 0; i != numSentences; i++) {
				values[i] = w.contains(i);
			}

			fill();
		}

		/**
		 * Fill all non-proposition columns in the truth table using a straightforward algorithm based on the order of
		 * the entries.
		 */
		public void fill() {
			for (int k = numSentences; k != order.length; k++) {
				Formula p = order[k];
				int pprefix = k * numLines;
				int subcol[] = new int[p.subformulas.length];
				for (int i = 0; i != p.subformulas.length; i++) {
					subcol[i] = numLines * getColumn(p.get(i));
				}
				
				for (int l = 0; l != numLines; l++) {
				
					if (p.op == opNOT) {
						values[pprefix + l] = (!values[subcol[0] + l]);
					} else
					if (p.op == opAND) {
						values[pprefix + l] = (values[subcol[0] + l] && values[subcol[1] + l]);
					} else
					if (p.op == opOR) {
						values[pprefix + l] = (values[subcol[0] + l] || values[subcol[1] + l]);
					} else
					if (p.op == opIFTHEN) {
						values[pprefix + l] = (!values[subcol[0] + l] || values[subcol[1] + l]);
					} else
					if (p.op == opIF) {
						values[pprefix + l] = (values[subcol[0] + l] || !values[subcol[1] + l]);
					} else
					if (p.op == opIFF) {
						values[pprefix + l] = (values[subcol[0] + l] == values[subcol[1] + l]);
					} else
					if (p.op == opXOR) {
						values[pprefix + l] = (values[subcol[0] + l] ^ values[subcol[1] + l]);
					} else
					if (p.op == opNAND) {
						values[pprefix + l] = (!values[subcol[0] + l] || !values[subcol[1] + l]);
					} else
					if (p.op == opNOR) {
						values[pprefix + l] = (!values[subcol[0] + l] && !values[subcol[1] + l]);
					}
				}
			}
		}

		/**
		 * Translate the given entry into an column index in the truth table
		 * @param p The given entry
		 * @return The index of the according column in the truth table
		 */
		public int getColumn(Formula p) {
			return (p.op == opSentence ? scolumn.get(p.value) : column.get(p));
		}

		/**
		 * Initialize the order of the entries (columns) by setting up the internal data structures
		 * @param formula The formula to be parsed/analyzed for defining the order
		 */
		public void initOrder(Formula formula) {
			List<Formula> formulas = new ArrayList<Formula>(); // contains the non-proposition subformulas, subformulas first
			Set<Integer> sentences = new HashSet<Integer>(); // contains the occurring proposition indeces

			parse(formula, sentences, formulas);

			order = new Formula[sentences.size() + formulas.size()];

			// Sentence letters come first
			{
				int i = 0;
				for (int s: sentences) {
					order[i] = new Formula(opSentence, s);
					i++;
				}
			}
			numSentences = order.length - formulas.size();

			// Followed by all occurring subformulas
			{
				int i = numSentences;
				for (Formula p: formulas) {
					order[i] = p;
					i++;
				}
			}

			// Sort the sentence letters by index
			for (int i = 0; i != numSentences; i++) {
				for (int j = i; j != 0 && order[j].value < order[j - 1].value; j--) {
					Formula aux = order[j];
					order[j] = order[j - 1];
					order[j - 1] = aux;
				}
			}

			scolumn = new HashMap<Integer, Integer>();
			for (int i = 0; i != numSentences; i++) {
				scolumn.put(order[i].value, i);
			}

			column = new HashMap<Formula, Integer>();
			for (int i = numSentences; i != order.length; i++) {
				column.put(order[i], i);
			}
		}

		/**
		 * Parse a given formula for subformulas and propositions
		 * @param formula The formula to be parsed
		 * @param sentences The output argument of sentences, i.e. propositions which have occurred. These are atoms.
		 * @param formulas The output argument of non-proposition subformulas which have occurred, each after its
		 *        own subformulas.
		 */
		public void parse(Formula formula, Set<Integer> sentences, List<Formula> formulas) {
			if (formula.op != opSentence) {
				for (Formula f: formula.subformulas) {
					parse(f, sentences, formulas);
				}
				formulas.add(formula);
			} else {
				if (!sentences.contains(formula.value)) {
					sentences.add(formula.value);
				}
			}
		}
	}

	/**
	 * Internal class for a generic truth table test, which corresponds to a truth table test level
	 */
	class TruthTableTest extends State {
		/**
		 * The state before the truth table test was started. If the test is left, we will restore this state.
		 */
		State old;
		
		/**
		 * The difficulty of the current truth table test
		 */
		int difficulty;

		/**
		 * Identifier of the task, marked as solved on success if not empty
		 */
		String id;

		/**
		 * Text shown when the task is solved
		 */
		String lesson;

		/**
		 * The truth table, as displayed during the exam
		 */
		TruthTable table;
		
		/**
		 * Current position of the cursor where the user has to enter the next truth value
		 */
		int curcol, curline;
		/**
		 * The entered mark for each cell of the truth table, '-' if empty
		 */
		char status[];
		/**
		 * The formula for which the truth table has to be filled
		 */
		Formula formula;
		/**
		 * Strings of the truth table header line
		 */
		List<String> marks;
		/**
		 * x-positions of the strings of the truth table header line
		 */
		List<Float> markpos;
		/**
		 * x-positions of the truth table columns, the current width of the header and the x-position of the
		 * separator line
		 */
		float col[], x, separator;

		TruthTableTest(State old, Formula formula, int difficulty, String id, String lesson) {
			// A copy, so that a subformula the editor used twice gets a column at each place.
			formula = new Formula(formula);
			marks = new ArrayList<String>();
			markpos = new ArrayList<Float>();

			this.old = old;
			this.formula = formula;
			this.difficulty = difficulty;
			this.id = id;
			this.lesson = lesson;

			table = new TruthTable(formula);

			textFont(nFont);
			textAlign(LEFT);

			col = new float[table.order.length];
			x = 0;
			for (int i = 0; i != table.numSentences; i++) {
				x += myTextWidth(" ");
				String str = formatFormula(table.order[i], true);
				float w = myTextWidth(str);
				marks.add(str);
				markpos.add(x);
				col[i] = x + w * 0.5f;
				x += w + myTextWidth(" ");
			}

			x += myTextWidth(" ");
			separator = x;
			x += myTextWidth("  ");
			fillCol(formula);
			x += myTextWidth(" ");
	
			status = new char[table.order.length * table.numLines];
			for (int i = 0; i != status.length; i++) {
				status[i] = '-';
			}
	
			curcol = table.order.length;

			if (difficulty < 6) {
				// prefill proposition columns
				for (int i = 0; i != table.numSentences * table.numLines; i++) {
					status[i] = markTruthValue(table.values[i]);
				}
				if (difficulty < 4) {
					curcol = table.numSentences;
				}
			}
			
			buttons.add(new Button(config.get(opTrue), 25, 0, 2, 2));
			buttons.add(new Button(config.get(opFalse), 25 + 2.5f, 0, 2, 2));
			buttons.add(new Button("Fertig", 25, 15, 7, 2));
			buttons.add(new Button("Tipp", 25 + 2.5f + 2.5f, 0, 2, 2));
			
			if (difficulty >= 2) {
				buttons.get(3).enabled = false;
			}
		}
		
		/**
		 * Check the current table for wrong and missing values.
		 * @return An empty string if the table is correct and complete, otherwise a message with the number of
		 *         errors and missing values.
		 */
		public String check() {
			int errors = 0, missing = 0;
			for (int i = 0; i != status.length; i++) {
				if (status[i] == config.get(opTrue).charAt(0) || status[i] == config.get(opFalse).charAt(0)) {
					if (status[i] != markTruthValue(table.values[i])) {
						errors++;
					}
				} else {
					missing++;
				}
			}
			return (errors == 0 && missing == 0 ? "" : "Es gibt <<red>> <<emph>> " + errors + " <<normal>> Fehler und <<blue>> <<emph>> " + missing + " <<normal>> fehlende Werte.");
		}
	
		@Override
		public State click(float x, float y) {
			if (buttons.get(0).inside(x, y)) {
				enter(true);
			} else
			if (buttons.get(1).inside(x, y)) {
				enter(false);
			} else
			if (buttons.get(3).inside(x, y)) {
				if (curcol < table.order.length) {
					enter(table.values[curcol * table.numLines + curline]);
				}
			} else
			if (buttons.get(2).inside(x, y)) {
				String msg = check();
				if (msg.equals("")) {
					if (!id.equals("")) {
						config.setSolved(id);
					}
					soundWin.play();
					return new Message(this, "Richtig", lesson, new String[] {"zur Aufgabe", "zum Men\u00fc"});
				} else {
					soundDing.play();
					return new Message(this, "Nicht ganz richtig", msg, new String[] {"zur Aufgabe", "zum Men\u00fc", "Korrektur"});
				}
			} else
			if (difficulty >= 3) {
				for (int i = 0; i < col.length; i++) {
					if (abs(x - col[i]) <= 0.5f) {
						int y0 = (int)y - 1;
						if (y0 >= 0 && y0 < table.numLines) {
							curcol = i;
							curline = y0;
							redraw();
						}
					}
				}
			}
			
			return this;
		}

		/**
		 * Enter some truth value into the current field of the truth table
		 * @param value The truth value to be entered
		 */
		public void enter(boolean value) {
			if (curcol < table.order.length) {
				if (difficulty < 3 && value != table.values[curcol * table.numLines + curline]) {
					soundDing.play();
				} else {
					status[curcol * table.numLines + curline] = markTruthValue(value);
					curline++;
					if (curline == table.numLines) {
						curline = 0;
						curcol = difficulty < 4 ? curcol + 1 : table.order.length;
								
					}
					redraw();
				}
			}
		}

		@Override
		public State feedback(int action) {
			State result = this;
			if (action == 1) {
				result = old;
			} else
			if (action == 2) {
				for (int i = 0; i != table.order.length; i++) {
					Formula p = table.order[i];
					List<Integer> next = new ArrayList<Integer>();
					for (Formula x: p.subformulas) {
						next.add(table.getColumn(x));
					}
					for (int j = 0; j != table.numLines; j++) {
						for (Integer k: next) {
							if (status[k * table.numLines + j] == '-') {
								status[table.numLines * i + j] = '-';
							}
						}
						if (status[table.numLines * i + j] != markTruthValue(table.values[table.numLines * i + j])) {
							status[table.numLines * i + j] = '-';
						}
					}
				}
			}
			return result;
		}

		public void fillCol(Formula p) {
			if (p.op == opSentence) {
				String str = formatFormula(p, true);
				marks.add(str);
				markpos.add(x);
				x += myTextWidth(str);
			} else {
				String str = config.get(p.op);
				float w = myTextWidth(str);
				if (p.op == opNOT) {
					x += myTextWidth(" ");
					col[table.getColumn(p)] = x + (w * 0.5f);
					marks.add(str);
					markpos.add(x);
					x += w;
					fillCol(p.get(0));
				} else {
					marks.add("(");
					markpos.add(x);
					x += myTextWidth("(");
					fillCol(p.get(0));
					marks.add(str);
					markpos.add(x);
					col[table.getColumn(p)] = x + (w * 0.5f);
					x += w;
					fillCol(p.get(1));
					marks.add(")");
					markpos.add(x);
					x += myTextWidth(")");
				}
			}
		}
		
		@Override
		public State key(char key) {
			if (key == 'w' || key == 'W' || key == 't' || key == 'T' || key == '1' || key == 'l') {
				enter(true);
			} else
			if (key == 'f' || key == 'F' || key == '0') {
				enter(false);
			} else {
				soundDing.play();
			}
			
			return this;
		}

		@Override
		public void paint() {
			noStroke();
	
			if (curcol < col.length) {
				// cursor column
				fill(LTRED);
				rect(col[curcol] - 0.5f, 1, 1, table.numLines);
				fill(RED);
				rect(col[curcol] - 0.5f, curline + 1, 1, 1);

				if (difficulty < 5) {
					Formula p = table.order[curcol];
					if (p.op != opSentence) {
						for (Formula x: p.subformulas) {
							fill(LTBLUE);
							rect(col[table.getColumn(x)] - 0.5f, 1, 1, table.numLines);
							fill(BLUE);
							rect(col[table.getColumn(x)] - 0.5f, curline + 1, 1, 1);
						}
					}
				}
			}
	
			fill(BLACK);
	
			// draw header line
			textFont(nFont);
			textAlign(LEFT);
			for (int i = 0; i != marks.size(); i++) {
				myText(marks.get(i), markpos.get(i), 0);
			}
	
			// draw values
			textAlign(CENTER);
			for (int i = 0; i != table.order.length; i++) {
				for (int j = 0; j != table.numLines; j++) {
					myText(status[table.numLines * i + j] + "", col[i], j + 1);
				}
			}
	
			textAlign(LEFT);
			// draw guidelines / hints if appropriate
			if (difficulty < 1 && table.numLines < 14 && curcol < col.length) {
				textWriter(guides.get(table.order[curcol].op), 24.5f, 15);
			}
	
			// draw auxiliary lines
			stroke(0);
			strokeCap(SQUARE);
			strokeWeight(strokeWeightH);
			line(0, 1, x, 1);
	
			strokeWeight(strokeWeightV);
			line(separator, 0, separator, table.numLines + 1);
	
			super.paint();
		}
	}

  // Truth table type.

  class TruthTableType extends TruthTableTest {
    Button buttonTrue = new Button("tautologisch", 25, 7.5f, 7, 2);
    Button buttonCont = new Button("kontingent", 25, 10, 7, 2);
    Button buttonFalse = new Button("kontradiktorisch", 25, 12.5f, 7, 2);

    TruthTableType(State old, Formula f, int difficulty, String id, String lesson) {
      super(old, f, difficulty, id, lesson);
      buttons.add(buttonTrue);
      buttons.add(buttonCont);
      buttons.add(buttonFalse);
    }

    public String check() {
      String result = super.check();
      if (!result.equals(""))
        return result;
      int numTrue = 0;
      int numFalse = 0;
      for (int l = 0; l != table.numLines; l++)
        if (table.values[(col.length - 1) * table.numLines + l])
          numTrue++;
        else
          numFalse++;
      boolean correct = true;
      if (correct && buttonTrue.mark != (numTrue == table.numLines))
        correct = false;
      if (correct && buttonFalse.mark != (numFalse == table.numLines))
        correct = false;
      if (correct && buttonCont.mark != (numTrue > 0 && numFalse > 0))
        correct = false;
      return correct ? "" : "Typ der Formel ist falsch.";
    }

    public State click(float mx, float my) {
      if (buttonTrue.inside(mx, my)) {
        buttonTrue.mark = true;
        buttonCont.mark = false;
        buttonFalse.mark = false;
      }
      else if (buttonCont.inside(mx, my)) {
        buttonTrue.mark = false;
        buttonCont.mark = true;
        buttonFalse.mark = false;
      }
      else if (buttonFalse.inside(mx, my)) {
        buttonTrue.mark = false;
        buttonCont.mark = false;
        buttonFalse.mark = true;
      }
      else
        return super.click(mx, my);
      redraw();
      return this;
    }

    public void paint() {
      textAlign(CENTER);
      textFont(nFont);
      fill(BLACK);
      noStroke();
      myText("logischer Status?", 28.5f, 6);
      super.paint();
    }
  }

  // Truth tree.

  class TruthTree extends State {
    Node root;
    Node curNode;
    int step = 0;
    int difficulty;
    State old;
    String id;
    String lesson;
    Button buttonDone = new Button("Fertig", 27.5f, 15, 4.5f, 2);
    Button buttonUndo = new Button("\u232b", 25, 15, 2, 2);

    TruthTree(State old, boolean propositional, Formula[] formulas, int difficulty, String id, String lesson) {
      this.old = old;
      root = new Node(formulas[0], null);
      Formula[][] c = { new Formula[formulas.length - 1] };
      for (int i = 1; i != formulas.length; i++)
        c[0][i - 1] = formulas[i];
      root.extend(c, 0);
      this.difficulty = difficulty;
      this.id = id;
      this.lesson = lesson;
      buttons.add(buttonDone);
      buttons.add(buttonUndo);
      buttons.add(new Button("K", 2.5f, 15, 2, 2));
      buttons.add(new Button("D", 7.5f, 15, 2, 2));
      buttons.add(new Button("I", 12.5f, 15, 2, 2));
      buttons.add(new Button("NK", 5, 15, 2, 2));
      buttons.add(new Button("ND", 10, 15, 2, 2));
      buttons.add(new Button("NI", 15, 15, 2, 2));
      buttons.add(new Button("DN", 0, 15, 2, 2));
      buttons.add(new Button("B", 17.5f, 15, 2, 2));
      buttons.add(new Button("NB", 20, 15, 2, 2));
      if (!propositional) {
        buttons.add(new Button("A", 0, 12.5f, 2, 2));
        buttons.add(new Button("E", 5, 12.5f, 2, 2));
        buttons.add(new Button("NA", 2.5f, 12.5f, 2, 2));
        buttons.add(new Button("NE", 7.5f, 12.5f, 2, 2));
      }
      setCurNode(null);
    }

    public State click(float mx, float my) {
      Button button = find(mx, my);
      if (button != null)
        if (button == buttonDone) {
          IntList steps = new IntList();
          root.incorrect(steps);
          if (steps.size() != 0) {
            soundDing.play();
            setCurNode(null);
            return new Message(this, "Inkorrekt", "Schritt " + steps.get(0) + " inkorrekt!", new String[] { "zur Aufgabe", "zum Menü" });
          }
          setCurNode(root.unfinished());
          if (curNode != null) {
            soundDing.play();
            return new Message(this, "Unvollständig", "Die markierte Formel muss ausgewertet werden.", new String[] { "zur Aufgabe", "zum Menü" });
          }
          if (!id.equals(""))
            config.setSolved(id);
          soundWin.play();
          return new Message(this, "Alles richtig", lesson, new String[] { "zur Aufgabe", "zum Menü" });
        }
        else if (button == buttonUndo) {
          if (step == 0) {
            soundDing.play();
            return this;
          }
          root.undo(step--);
          setCurNode(null);
          buttonUndo.enabled = step > 0;
        }
        else if (curNode == null) // Do nothing.
          ;
        else if (curNode.step > 0 || curNode.parentCloses() ||
                 difficulty < 2 && !button.label.equals(tableauType(curNode.formula))) {
          soundDing.play();
          return this;
        }
        else {
          if (curNode.execute(step + 1, button.label))
            step++;
          else
            soundDing.play();
          setCurNode(null);
          buttonUndo.enabled = step > 0;
        }
      else { // Click into the tree.
        Node node = inside(root, mx, my);
        if (node != null && curNode != null && curNode.step == 0 && node.formula.isLiteral() &&
            curNode.formula.isLiteral() && curNode.findUpwards(node) &&
            (difficulty >= 2 || invert(node.formula).equals(curNode.formula))) {
          curNode.step = ++step;
          curNode.closed = node;
          node.closing++;
          buttonUndo.enabled = step > 0;
          setCurNode(null);
        }
        else
          setCurNode(node);
      }
      redraw();
      return this;
    }

    public State feedback(int choice) {
      return choice == 1 ? old : this;
    }

    public Node inside(Node node, float mx, float my) {
      if (!(node.x <= mx && mx < node.x + node.w && 0 <= my && my < 1))
        for (Node child : node.children) {
          Node result = inside(child, mx, my - 1);
          if (result != null)
            return result;
        }
      else
        return node;
      return null;
    }

    public void paint() {
      fill(BLACK);
      textAlign(CENTER);
      paint(root, 0, true);
      super.paint();
    }

    public void paint(Node node, float y, boolean atRoot) {
      noStroke();
      if (node == curNode)
        fill(RED);
      else if (node.closed != null)
        fill(BLUE);
      else
        fill(GRAY);
      rect(node.x + 0.04f, y + 0.04f, node.w - 0.08f, 0.92f);
      if (node.closed != null) {
        int dist = 0;
        for (Node n = node; n != node.closed; n = n.parent)
          dist++;
        fill(BLUE);
        rect(node.x + 0.04f, y - dist + 0.04f, node.w - 0.08f, 0.92f);
        atRoot = false;
      }
      for (Node child : node.children)
        paint(child, y + 1, atRoot);
      String step = "";
      if (node.step > 0)
        step = "" + node.step;
      String stepSup = "";
      for (int k = 0; k != step.length(); k++)
        stepSup += superscriptDigit.charAt(step.charAt(k) - '0');
      String formulaFlat = formatFormula(node.formula);
      String r = node.rule;
      String ruleSup = "";
      for (int i = 0; i != r.length(); i++)
        ruleSup += superscriptLatin.charAt(r.charAt(i) - 'A');
      fill(BLACK);
      if (myTextWidth(stepSup + "  " + formulaFlat + "  " + ruleSup) < node.w - 0.16f) {
        textAlign(LEFT);
        myText(stepSup, node.x + 0.08f, y);
        textAlign(CENTER);
        myText(formulaFlat, node.x + node.w * 0.5f, y);
        textAlign(RIGHT);
        myText(ruleSup, node.x + node.w - 0.08f, y);
      }
      else if (node == curNode) {
        textAlign(CENTER);
        myText("*", node.x + node.w * 0.5f, y);
        textAlign(RIGHT);
        myText("*:  " + stepSup + " " + formulaFlat + "  " + ruleSup, 32, 13.5f);
      }
      else {
        textAlign(CENTER);
        myText("!", node.x + node.w * 0.5f, y);
      }
      if (node.children.isEmpty() && !atRoot) {
        textAlign(CENTER);
        myText("\u2717", node.x + node.w * 0.5f, y + 1);
      }
    }

    public void setCurNode(Node node) {
      curNode = node;
      if (difficulty == 0)
        for (int b = 2; b != buttons.size(); b++)
          buttons.get(b).enabled = curNode != null && buttons.get(b).label.equals(tableauType(curNode.formula));
    }

    class Node {
      List<Node> children = new ArrayList<>();
      Node parent;
      Node closed = null; // To node, maybe itself.
      int closing = 0;
      int step = 0;
      int made = 0;
      String rule = "";
      Formula formula;
      float x = 0; // Left position.
      float w = 32; // Width.

      Node(Formula f, Node p) {
        formula = f;
        parent = p;
        if (p != null)
          p.children.add(this);
      }

      private boolean parentCloses() {
        for (Node node = parent; node != null; node = node.parent)
          if (node.closed != null)
            return true;
        return false;
      }

      private boolean subtreeCloses() {
        if (closed != null)
          return true;
        for (Node node : children)
          if (!node.isClosed())
            return false;
        return !children.isEmpty();
      }

      public boolean execute(int s, String r) {
        Formula[][] c = null;
        // A literal takes no rule: the terms of a predicate atom are no subformulas.
        if (r.equals("S") || r.equals("NS") || formula.isLiteral())
          return false;
        Formula f = formula;
        if (f.op == opNOT)
          f = f.get(0);
        if (f.subformulas.length == 1) {
          if (r.equals("DN"))
            c = new Formula[][] { { f.get(0) } };
        }
        else if (f.isQuantification()) {
          if (r.equals("E") || r.equals("NA")) {
            Set<Integer> symbols = new TreeSet<>();
            for (Node node = parent; node != null; node = node.parent)
              node.formula.allTerminals(opIndConst, symbols);
            moreTerminals(symbols);
            // The new constant is the first one that the branch does not use yet.
            int fresh = 0;
            while (symbols.contains(fresh))
              fresh++;
            c = new Formula[][] {
              { new Formula(f.get(1), f.get(0), new Formula(opIndConst, fresh)) }
            };
            if (r.equals("NA"))
              c[0][0] = c[0][0].negate();
          }
          else if (r.equals("A") || r.equals("NE")) {
            Set<Integer> symbols = new TreeSet<>();
            for (Node node = parent; node != null; node = node.parent)
              node.formula.allTerminals(opIndConst, symbols);
            moreTerminals(symbols);
            // With no constants yet, one instance for constant 0 is still produced; otherwise one
            // instance per constant on the branch, all in a single branch.
            if (symbols.isEmpty())
              symbols.add(0);
            Integer[] constants = symbols.toArray(new Integer[0]);
            c = new Formula[1][symbols.size()];
            for (int k = 0; k != symbols.size(); k++) {
              c[0][k] = new Formula(f.get(1), f.get(0), new Formula(opIndConst, constants[k]));
              if (r.equals("NE"))
                c[0][k] = c[0][k].negate();
            }
          }
        }
        else if (f.subformulas.length == 2) {
          if (r.equals("K") || r.equals("NS"))
            c = new Formula[][] { { f.get(0), f.get(1) } };
          else if (r.equals("NK") || r.equals("S"))
            c = new Formula[][] {
              { f.get(0).negate() },
              { f.get(1).negate() }
            };
          else if (r.equals("D") || r.equals("NW"))
            c = new Formula[][] {
              { f.get(0) },
              { f.get(1) }
            };
          else if (r.equals("ND") || r.equals("W"))
            c = new Formula[][] {
              { f.get(0).negate(), f.get(1).negate() }
            };
          else if (r.equals("I"))
            c = new Formula[][] {
              { f.get(0).negate() },
              { f.get(1) }
            };
          else if (r.equals("NI"))
            c = new Formula[][] {
              { f.get(0), f.get(1).negate() }
            };
          else if (r.equals("C"))
            c = new Formula[][] {
              { f.get(0) },
              { f.get(1).negate() }
            };
          else if (r.equals("NC"))
            c = new Formula[][] {
              { f.get(0).negate(), f.get(1) }
            };
          else if (r.equals("B") || r.equals("NX"))
            c = new Formula[][] {
              { f.get(0), f.get(1) },
              { f.get(0).negate(), f.get(1).negate() }
            };
          else if (r.equals("X") || r.equals("NB"))
            c = new Formula[][] {
              { f.get(0), f.get(1).negate() },
              { f.get(0).negate(), f.get(1) }
            };
          else if (r.equals("NQ"))
            c = new Formula[][] {
              { new Formula(f.op == opFORALL ? opEXISTS : opFORALL, -1, new Formula[] { f.get(0), f.get(1).negate() }) }
            };
        }
        if (c != null) {
          extend(c, s);
          step = s;
          rule = r;
        }
        return c != null;
      }

      public void extend(Formula[][] g, int s) {
        if (closed != null) // No effect.
          ;
        else if (children.isEmpty()) {
          float ox = x;
          float ow = w / g.length;
          for (Formula[] branch : g) {
            Node node = this;
            for (Formula f : branch) {
              node = new Node(f, node);
              node.made = s;
              node.x = ox;
              node.w = ow;
            }
            ox += ow;
          }
        }
        else
          for (Node child : children)
            child.extend(g, s);
      }

      public boolean findUpwards(Node node) {
        for (Node n = this; n != null; n = n.parent)
          if (n == node)
            return true;
        return false;
      }

      public void incorrect(IntList steps) {
        if (step > 0 && (formula.isLiteral() && (!invert(formula).equals(closed.formula) || !findUpwards(closed)) ||
                         !formula.isLiteral() && !rule.equals(tableauType(formula))))
          steps.append(step);
        for (Node child : children)
          child.incorrect(steps);
      }

      public boolean isClosed() {
        return parentCloses() || subtreeCloses();
      }

      public void moreTerminals(Set<Integer> symbols) {
        formula.allTerminals(opIndConst, symbols);
        for (Node child : children)
          child.moreTerminals(symbols);
      }

      public void undo(int s) {
        if (step == s) {
          rule = "";
          if (closed != null)
            closed.closing--;
          closed = null;
          step = 0;
        }
        for (int j = children.size(); j > 0; j--)
          if (children.get(j - 1).made == s)
            children.remove(j - 1);
        for (Node child : children)
          child.undo(s);
      }

      public Node unfinished() {
        if (isClosed())
          return null;
        if (formula.isLiteral()) {
          for (Node node = parent; node != null; node = node.parent)
            if (invert(node.formula).equals(formula))
              return this;
        }
        else if (step == 0)
          return this;
        for (Node child : children) {
          Node result = child.unfinished();
          if (result != null)
            return result;
        }
        return null;
      }
    }
  }
}
