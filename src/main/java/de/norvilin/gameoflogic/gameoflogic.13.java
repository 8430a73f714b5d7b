package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Main game class: contains all game logic
 */
public class gameoflogic extends PApplet {
	/**
	 * Set of operators used for formulas: the atom operators together with the logical operators (negation and binary
	 * connectives plus quantifiers)
	 */
	static final Operator
		opTrue     = new Operator('T'),
		opFalse    = new Operator('F'),
		opIndConst = new Operator('a'),
		opIdentity = new Operator('='),
		opPredicate= new Operator('P'),
		opRelation = new Operator('R'),
		opSentence = new Operator('p'),
		opNOT      = new Operator('-'),
		opAND      = new Operator('&'),
		opOR       = new Operator('v'),
		opIFTHEN   = new Operator('>'),
		opIFF      = new Operator('#'),
		opXOR      = new Operator('+'),
		opNAND     = new Operator('^'),
		opNOR      = new Operator('_'),
		opFORALL   = new Operator('A'),
		opEXISTS   = new Operator('E'),
		opIOTA     = new Operator('i');

	/**
	 * Phrase variants for each connective, used by the translation scheme.
	 */
	static final Map<Operator, String[][]> connectors = initConnectors();

	/**
	 * Map which provides a mapping between the operators and a text explaining their meaning. This is used for the
	 * truth table test interface.
	 */
	HashMap<Operator, String> guides;

	/**
	 * Game configuration, e.g. the symbols used for operators and the solved tasks.
	 */
	Config config;
	
	/**
	 * Font used for the visuals.
	 */
	PFont nFont;

	/**
	 * Colours used for drawing
	 */
	final int BLACK, RED, BLUE, LTRED, LTBLUE;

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
			for (Button b: buttons) {
				b.paint();
			}
		}
	}
	
	/**
	 * Current visual state of the program
	 */
	State state;
	
	/**
	 * Sound effects: the ding is played when the user did something incorrect, the win sound on a solved task
	 */
	SoundFile soundDing, soundWin;

	/**
	 * A translation scheme used for translating formulas into German sentences
	 */
	class TranslationScheme {
		Map<Integer, String[]> predicates;
		Map<Integer, String[]> relations;
		Map<Integer, String> names;
		Map<Integer, Formula> sentences;

		private String evaluate(final Formula formula, final String max, final char order) {
			String result;
			
			if (formula.isLiteral()) {
				result = evaluateLiteral(formula, max, order);
			} else {
				// Unwraps one negation, so negated quantifiers get their own phrasing. A negated
				// connective falls through to "es ist nicht der Fall, dass".
				Formula sf = (formula.op != opNOT ? formula : formula.get(0));
				if (sf.op == opFORALL) {
					result = reorder(new String[] {max, trim("f\u00fcr " + (formula.op == opNOT ? "nicht" : "")) + " jede Person " + formatFormula(sf.get(0), false), "gilt", "", ""}, order) + ", dass " + evaluate(sf.get(1), "", '>');
				} else if (sf.op == opEXISTS) {
					result = reorder(new String[] {max, "es", "gibt", "", (formula.op == opNOT ? "keine" : "mindestens eine") + " Person " + formatFormula(sf.get(0), false)}, order) + ", so dass " + evaluate(sf.get(1), "", '>');
				} else if (sf.op == opIOTA) {
					result = null;
				} else if (formula.op != opNOT) {
					String el[];
					String grp[][] = connectors.get(formula.op);
					// Draws random phrase variants. While a lead-in (max) is pending, it retries
					// until el[0] is empty, so two lead-ins never stack. Every group must contain
					// such a variant, or the loop never ends.
					do {
						el = grp[(int)random(grp.length)];
					} while (!max.equals("") && !el[0].equals(""));
					// work on a copy so that the shared phrase table stays unchanged
					el = el.clone();
					el[0] = trim(max + " " + el[0]);
					// Phrase layout: el[0] is the lead-in for the left part, el[1] its word order,
					// el[2] the lead-in for the right part, and el[3] its word order. An empty
					// order slot keeps the caller's order.
					result = evaluate(formula.get(0), el[0], el[1].equals("") ? order : el[1].charAt(0)) + ", " + evaluate(formula.get(1), el[2], el[3].equals("") ? order : el[3].charAt(0));
				} else {
					String el[] = new String[] {max, "es", "ist", "", "nicht der Fall"};
					result = reorder(el, order) + ", dass " + evaluate(formula.get(0), "", '>');
				}
			}
			
			return result;
		}
		
		private String evaluateLiteral(final Formula formula, final String max, final char order) {
			String result;
			
			Formula sf = (formula.op != opNOT ? formula : formula.get(0));
			if (sf.op == opSentence) {
				// A sentence letter is replaced by its stored formula, negated as a whole when
				// wrapped in NOT.
				result = evaluate((formula.op == opNOT ? sentences.get(sf.value).negate() : sentences.get(sf.value)), max, order);
			} else if (sf.op == opPredicate || sf.op == opRelation || sf.op == opIdentity) {
				String args[];

				if (sf.op == opPredicate) {
					Formula arg = sf.get(0);
					String el[] = predicates.get(sf.value);
					args = new String[] {max, arg.op == opIndConst ? names.get(arg.value) : formatFormula(arg, false), el[0], "", el[1]};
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
					// When both arguments are equal, the right one is rendered reflexively.
					if (left.equals(right)) {
						rightstring = "sich selbst";
					}
					// With an empty second relation phrase, the right term becomes the object.
					// Otherwise it follows that phrase in the rest slot, where a negation's
					// "nicht" is later prefixed.
					args = new String[] {max, leftstring, mid[0], mid[1].equals("") ? rightstring : "", mid[1].equals("") ? "" : mid[1] + " " + rightstring};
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
			// nouns holds subject, verb and object plus rest. args[0] is the lead-in.
			String nouns[] = new String[] {args[1], args[2], trim(args[3] + " " + args[4])};
			// A prefix starting with '*' does not open the clause. Without the star, it goes in
			// front of the object/rest part.
			if (args[0].startsWith("*")) {
				nouns[2] = trim(args[0].substring(1) + " " + nouns[2]);
			}
			String restructured;
			// With args {"wenn", S, "ist", "", "klug"}, '<' gives "wenn ist S klug", '>' gives
			// "wenn S klug ist", and any other char gives "wenn S ist klug".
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
			// Needs a non-empty result: substring(0, 1) fails on "" and on null.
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

			// Three letters give 1 << 3 = 8 lines.
			numLines = 1 << numSentences;

			values = new boolean[order.length * numLines];
			for (int i = 0; i != numSentences; i++) {
				for (int j = 0; j != numLines; j++) {
					// Row j sets bit (numSentences-1-i) of j for column i, so the first letter is
					// the most significant bit and a 0 bit means true. With two letters (4 lines),
					// column 0 reads T T F F and column 1 reads T F T F, so the first line is all
					// true.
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
				// Indices in w are column positions after sorting, i.e. the rank of a letter, not
				// its index.
				values[i] = w.contains(i);
			}

			fill();
		}

		/**
		 * Fill all non-proposition columns in the truth table using a straightforward algorithm based on the order of
		 * the entries.
		 */
		public void fill() {
			// Columns are filled left to right. This works only because parse puts every
			// subformula before its parent, so the columns read here are already filled. Operators
			// with no branch below leave their column false.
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
					if (p.op == opIFF) {
						values[pprefix + l] = (values[subcol[0] + l] == values[subcol[1] + l]);
					} else
					if (p.op == opXOR) {
						values[pprefix + l] = (values[subcol[0] + l] ^ values[subcol[1] + l] ? true : false);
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
			// Sentence letters are looked up by index and all other entries by the formula itself.
			// Both maps come from initOrder.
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
				// HashSet iteration order is unspecified, so the letters are sorted by value
				// below.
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
				// Insertion sort over only the first numSentences entries, ascending by sentence
				// index.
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
				// put replaces an earlier entry, so among entries equal under Formula.equals the
				// last index wins.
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
			// Each occurrence of a compound subformula is added, so a repeated subformula gets
			// several columns. Letters are recorded only once.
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
			marks = new ArrayList<String>();
			markpos = new ArrayList<Float>();

			TruthTableTest.this.old = old;
			TruthTableTest.this.formula = formula;
			TruthTableTest.this.difficulty = difficulty;
			TruthTableTest.this.id = id;
			TruthTableTest.this.lesson = lesson;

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
			// The formula part starts two spaces after the separator, and the letter columns lie
			// left of it.
			fillCol(formula);
			x += myTextWidth(" ");
	
			status = new char[table.order.length * table.numLines];
			for (int i = 0; i != status.length; i++) {
				status[i] = '-';
			}
	
			// order.length as curcol means no cursor. enter and paint then ignore it.
			curcol = table.order.length;

			// Difficulty rules: below 6 the letter columns are prefilled. Below 4 the cursor
			// starts at the first compound column and moves on by itself. From 4 on there is no
			// cursor until the user clicks a cell.
			if (difficulty < 6) {
				// prefill proposition columns
				for (int i = 0; i != table.numSentences * table.numLines; i++) {
					status[i] = markTruthValue(table.values[i]);
				}
				if (difficulty < 4) {
					curcol = table.numSentences;
				}
			}
			
			// Button indices are fixed: 0 true, 1 false, 2 done, 3 hint. click and the Tipp check
			// depend on this order.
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
				// Cells holding neither truth symbol, including '-', count as missing.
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
					// The hint enters the correct value, which also passes the difficulty check in
					// enter.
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
					return new Message(TruthTableTest.this, "Richtig", lesson, new String[] {"zur Aufgabe", "zum Men\u00fc"});
				} else {
					soundDing.play();
					return new Message(TruthTableTest.this, "Nicht ganz richtig", msg, new String[] {"zur Aufgabe", "zum Men\u00fc", "Korrektur"});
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
		 * @param B The truth value to be entered
		 */
		public void enter(boolean B) {
			if (curcol < table.order.length) {
				// Below difficulty 3 a wrong value is refused with a ding, and the cursor stays
				// put.
				if (difficulty < 3 && B != table.values[curcol * table.numLines + curline]) {
					soundDing.play();
				} else {
					status[curcol * table.numLines + curline] = markTruthValue(B);
					curline++;
					if (curline == table.numLines) {
						curline = 0;
						// From difficulty 4 on, finishing a column hides the cursor again.
						curcol = difficulty < 4 ? curcol + 1 : table.order.length;
								
					}
					redraw();
				}
			}
		}

		@Override
		public State feedback(int action) {
			State result = TruthTableTest.this;
			// Action 1 returns to the state saved when the test started. Action 2 keeps this test
			// open after clearing cells.
			if (action == 1) {
				result = old;
			} else
			if (action == 2) {
				// Columns are visited in order, subformulas first. A cell cleared here therefore
				// also clears every parent cell in the same line during this one pass. Wrong
				// entries are cleared as well.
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

		/**
		 * Lays out the header in formula order and records each connective's column centre. It
		 * uses getColumn, so the table must exist first. For equal subformulas the later position
		 * wins.
		 */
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
				// Coordinates are in text-line units. Row 0 is the header and row 1 the first
				// table line.
				rect(col[curcol] - 0.5f, 1, 1, table.numLines);
				fill(RED);
				rect(col[curcol] - 0.5f, curline + 1, 1, 1);

				if (difficulty < 5) {
					// Below difficulty 5 the columns of the current cell's direct subformulas are
					// highlighted.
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
			strokeWeight(0.07114285f);
			line(0, 1, x, 1);
	
			strokeWeight(0.08485714f);
			line(separator, 0, separator, table.numLines + 1);
	
			super.paint();
		}
	}

}
