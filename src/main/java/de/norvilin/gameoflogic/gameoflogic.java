package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {
    static class Format {
    	int precedence; boolean associative;
        Format(int precedence, boolean associative) { this.precedence = precedence; this.associative = associative; }
    }

    static final char markCheck = '\u2713'; //  ✓
    static final char markBallow = '\u2717'; //  ✗

    static final String superscriptDigit = "\u2070\u00B9\u00B2\u00B3\u2074\u2075\u2076\u2077\u2078\u2079"; // ⁰¹²³⁴⁵⁶⁷⁸⁹
	/**
	 * Letters with no superscript form stay plain, so position i always holds the letter 'A' + i.
	 */
	static final String superscriptLatin = "\u1D2C\u1D2EC\u1D30\u1D31F\u1D33\u1D34\u1D35\u1D36\u1D37\u1D38\u1D39\u1D3A\u1D3C\u1D3EQ\u1D3FS\u1D40\u1D41V\u1D42XYZ"; // ᴬᴮCᴰᴱFᴳᴴᴵᴶᴷᴸᴹᴺᴼᴾQᴿSᵀᵁVᵂXYZ

    static final class Operator {
        char transition;
        Operator(char transition) { this.transition = transition; operatorLookup.put(transition, this); }
    }

    // must be initialized before the operator constants register themselves
    static Map<Character, Operator> operatorLookup = new HashMap<Character, Operator>();

    static final Operator opNIL = new Operator(' ');

    static final Operator opTrue = new Operator('T');
    static final Operator opFalse = new Operator('F');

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

    static final Operator opIndConstM = new Operator('b');
    static final Operator opIndVarM = new Operator('c');
    static final Operator opPredicateM = new Operator('B');
    static final Operator opRelationM = new Operator('C');
    static final Operator opSentenceM = new Operator('S');

    static HashMap<Operator, String> signatures = new HashMap<Operator, String>();
    static HashMap<Operator, Format> formats = new HashMap<Operator, Format>();

    public static void declareOperator(Operator operator, String signature, int precedence, boolean associative) {
    	signatures.put(operator, signature);
    	formats.put(operator, new Format(precedence, associative));
    }

    /**
     * In a signature the first character is the result type and the rest are the argument types;
     * '#' marks a numeric index argument, as filterFormula reads it. Precedence 0 means written in
     * prefix form, and a larger number binds more loosely. opNIL at 9 serves as the parent of a
     * top-level formula.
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

    	declareOperator(opNIL, "", 9, false);
    }

    static final Map<Operator, String[][]> connectors = initConnectors();
    static Map<Operator, String[]> markConfigKeys;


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

    static final String[] properNames = {
		"Adam", "Bettina", "Chris", "Dorothea", "Emil", "Fabrizia", "Gustav", "Hanna", "Ingo", "Jasmin", "Klaus",
		"Lena", "Martin", "Nadine", "Otto", "Paula", "Ronald", "Sabine", "Theresa", "Uwe", "Vera", "Wilbur", "Zora"
	};

	static final String[] adjectives = {
		"alt", "jung", "hübsch", "fleißig", "schlau", "geizig", "geschwätzig"
	};

	static final String[] verbsIntransitive = {
		"sitzt", "lacht", "läuft", "rennt"
	};

	static final String[] verbsTransitive = {
		"mag", "kennt"
	};

	static final String[][] verbsAdverbial = {
		{"tanzt", "mit"}, {"spricht", "mit"}, {"lästert", "über"}, {"geht", "zu"}
	};

	static final String[] truthTableTypeProblems = {
		"p0vp1", "&p0vp1-p0", "vp0vp1-p0", ">&>p0p1p1p0"
	};

    static public boolean contains(List<Formula> formulas, Formula formula) {
    	for (Formula f : formulas) {
    		// Compares with equals, so structurally equal formulas count as present.
    		if (f.equals(formula))
    			return true;
    	}
    	return false;
    }

    static public Formula invert(Formula formula) {
    	// Strips one negation instead of stacking a second one.
    	if (formula.op == opNOT)
    		return formula.get(0);
    	return formula.negate();
    }

    static public String tableauType(Formula formula) {
    	String t;

    	if (formula.op == opSentence)
    		t = "P";
    	else if (formula.op == opNOT) {
    		Formula sub = formula.get(0);
    		// A double negation gets its own code, and any other negation is "N" followed by the
    		// code of the negated part. Operators not listed yield "", so a negated one yields
    		// "N".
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

    static public String[] toArray(List<String> list) {
    	String[] array = new String[list.size()];
    	int i = 0;
    	for (String s : list) {
    		array[i] = s;
    		++i;
    	}
    	return array;
    }

    static public String[] toArray(JSONArray list) {
    	String[] array;
    	if (list != null) {
    		array = new String[list.size()];
	    	// A null array yields an empty result instead of failing.
	    	for (int i = 0; i != list.size(); ++i) {
	    		array[i] = list.getString(i);
	    	}
    	} else
    		array = new String[0];
    	return array;
    }

    static public List<String> toList(String[] array) {
    	List<String> list = new ArrayList<String>();
    	for (String s : array) {
    		list.add(s);
    	}
    	return list;
    }

    final float fontSize = 48;
    final float realAscent = 43;
    final float realDescent = 13;
    final float realHeightX = 56;
    final float strokeWeightV = 0.08485714f;
    final float strokeWeightH = 0.07114285f;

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

    Config config;
    PFont eFont;
    PFont nFont;
    SoundFile soundAchieve;
    SoundFile soundWin;
    SoundFile soundFail;
    SoundFile soundDing;
    SoundFile soundKey;

    State state;
    int startTime;
    HashMap<Operator, String> guides;
    JSONObject translations;

    boolean moved;
    float touchX;
    float touchY;

    boolean dirty = true;
    int old_width = 0;
    int old_height = 0;

    @Override
    public void backPressed() {
        exit();
    }

    class State {
        /**
         * Returns the first button in list order that contains the point, or null.
         */
        public Button find(float realX, float realY) {
            for (Button b : buttons) {
                if (b.inside(realX, realY))
                    return b;
            }
            return null;
        }

        /**
         * The default handlers return this, which keeps the current state.
         */
        public State key(char k) { return this; }

        public State click(float realX, float realY) { return this; }

        public void drag(float realX, float realY) {}

        public State feedback(int value) { return this; }

        public void paint() {
        	for (Button b : buttons)
        		b.paint();
        }

        List<Button> buttons = new ArrayList<Button>();
    }

    public String formatMark(Operator operator, int index) {
        String marks = config.get(operator);
        String subscript = "";
        // The mark cycles through the configured characters and the cycle count becomes a
        // subscript. With marks "pqr", index 7 gives 'q' (7 % 3) with subscript ₂ (7 / 3), and
        // index 0 gives 'p' with no subscript. The mark string must not be empty, or the division
        // throws.
        int pos = index / marks.length();
        while (pos > 0) {
		    // The digit is added to U+2080, subscript zero, and each new digit goes in front, so
		    // 12 becomes "₁₂".
		    subscript = PApplet.parseChar((pos % 10) + 0x2080) + subscript; // ₀₁₂₃₄₅₆₇₈₉
		    pos /= 10;
        }
        return "" + marks.charAt(index % marks.length()) + subscript;
    }



    /**
     * Only called for infix operators, since it reads two subformulas. A subformula with
     * precedence 0 never forces brackets.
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
     * Counts, through the whole tree, the parent–child pairs where a positive-precedence child
     * binds tighter than its infix parent. These are the places where full bracketing adds
     * brackets that precedence bracketing leaves out.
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
    	return formatFormula(formula, opNIL, true, false);
    }

    public String formatFormula(Formula formula, boolean mark) {
    	// Passing mark gives fully bracketed output with no precedence or associativity shortcuts.
    	return formatFormula(formula, opNIL, !mark, !mark);
    }

    public String formatFormula(Formula formula, Operator parent, boolean bracket, boolean sameOpRule) {
        String result;
        Format format = formats.get(formula.op);

        result = formatMark(formula.op, formula.value);

        String[] subformulas = new String[formula.subformulas.length];
        for (int i = 0; i != subformulas.length; ++i) {
            subformulas[i] = formatFormula(formula.get(i), formula.op, bracket, sameOpRule);
        }

        // A nonzero precedence marks an infix operator, which must have exactly two subformulas.
        if (format.precedence != 0) {
            result = subformulas[0] + "\u200A" + result + "\u200A" + subformulas[1];
            Format parentFormat = formats.get(parent);
			// A differing operator is bracketed when bracket mode is off, or when it binds no
			// tighter than its parent. opNIL has precedence 9, so the top level is bracketed only
			// when bracket mode is off. A repeated operator keeps its brackets unless sameOpRule
			// is on and it is associative, so "p∧q∧r" drops them but implication chains never do.
			if ((formula.op != parent && (!bracket || format.precedence >= parentFormat.precedence))
				|| (formula.op == parent && (!sameOpRule || !format.associative))) {
            	result = "(" + result + ")";
            }
        } else {
            // Without a bracket on the body, a hair space keeps the bound variable from running
            // into it. The body must be non-empty here, or charAt throws.
            if (formula.isQuantification() && subformulas[1].charAt(0) != '(') {
                subformulas[0] += "\u200A";
            }

            for (String s : subformulas) {
                result += s;
            }
        }

        return result;
    }

    public String formatImplication(Formula[] set, Formula implication) {
    	String result = formatFormulaSet(set);
    	// U+22A7 is the models sign, while formatProof uses U+22A6, the assertion sign.
    	result += '\u22A7';
    	result += formatFormula(implication);
    	return result;
    }

    public String formatFormulaSet(Formula[] set) {
    	// An empty set produces no braces at all, so the turnstile follows directly.
    	if (set.length != 0) {
	    	String result = "{" + formatFormula(set[0]);
	    	for (int i = 1; i != set.length; ++i)
	    		result += ", " + formatFormula(set[i]);
	    	result += "}";
	    	return result;
    	} else
    		return "";
    }

    public String formatProof(Formula[] set, Formula implication) {
    	String result = formatFormulaSet(set);
    	result += '\u22A6';
    	result += formatFormula(implication);
    	return result;
    }

    /**
     * '$' toggles formula mode. Inside it, each operator character is replaced by its configured
     * mark, and digits after an operator whose signature has '#' at position 1 are read as the
     * mark index. So "$S12$" yields formatMark(opSentenceM, 12). Unknown characters, and digits
     * after other operators, are copied unchanged. An unmatched '$' leaves the rest of the string
     * in formula mode.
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

    public Map<String, String[]> getStrings(String baseTag) {
    	Map<String, String[]> table = new HashMap<String, String[]>();
    	JSONArray tab = translations.getJSONArray(baseTag);
    	for (int i = 0; i != tab.size(); ++i) {
    		JSONArray e = tab.getJSONArray(i);
    		// The first element of each entry is the key and the rest are the values, so an empty
    		// entry would give a negative array size.
    		String[] s = new String[e.size()-1];
    		for (int j = 0; j != s.length; ++j)
    			s[j] = e.getString(j+1);
    		table.put(e.getString(0), s);
    	}
    	return table;
    }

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
     * Wraps from the last entry down to index 1, so contents[1] ends up outermost, and every Info
     * shares contents[0]. Null or fewer than two entries leave the state unchanged.
     */
    public State makeInfos(State state, String[] contents) {
    	if (contents == null || contents.length < 2)
    		return state;
        for (int i = contents.length-1; i != 0; --i)
        	state = new Info(state, contents[0], contents[i]);
        return state;
    }

    public Formula make(boolean sentence, boolean notation, int terminals, int depth) {
    	RandomFormula generator = new RandomFormula(numMarks(sentence ? opSentence : opIndConst), sentence, notation);
    	Formula formula;
    	Set<Integer> t;
    	// Regenerates until the number of distinct terminals matches exactly. The loop has no
    	// bound, so the count must be reachable at the given depth.
    	do {
    		formula = generator.generate(depth);
	    	t = new TreeSet<Integer>();
	    	formula.allTerminals(sentence ? opSentence : opIndConst, t);
    	} while (t.size() != terminals);
    	return formula;
    }

    @Override
    public void draw() {
        // Repaints only after a state change or a resize.
        if (dirty || old_width != width || old_height != height) {
            dirty = false;
            old_width = width;
            old_height = height;

		    background(WHITE);

			// Fits a virtual area 32 units wide into the window. width / 32 is integer division,
			// so 1000 pixels gives 31, not 31.25; at 1920×1080 the scale is min(60, 56.0) = 56.
			float scale = min(width / 32, height / 19.285715f);

			pushMatrix();
		    translate(width / 2, height / 2);
		    scale(scale);
		    translate(-16, -8.5f);

	        state.paint();

			popMatrix();
        }
    }
}
