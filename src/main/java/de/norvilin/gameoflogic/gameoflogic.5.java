package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.data.JSONObject;

@SuppressWarnings("serial")
public class gameoflogic extends PApplet {

	static final class Operator {
		char transition;
		Operator(char transition) {	
			this.transition = transition;
			operatorLookup.put(transition, this);
		}
	}
	
	/**
	 * Must stay above the operator constants: each Operator constructor registers itself here, and
	 * static fields initialise in source order, so moving this map below them would fail class
	 * initialisation.
	 */
	static Map<Character, Operator> operatorLookup = new HashMap<Character, Operator>();

	static final Operator opIndConst   = new Operator( 'a');
	static final Operator opIndVar     = new Operator( 'x');
	static final Operator opIdentity   = new Operator( '=');
	static final Operator opPredicate  = new Operator( 'P');
	static final Operator opRelation   = new Operator( 'R');
	static final Operator opSentence   = new Operator( 'p');
	static final Operator opNOT        = new Operator('-');
	static final Operator opAND        = new Operator('&');
	static final Operator opOR         = new Operator('v');
	static final Operator opIFTHEN     = new Operator('>');
	static final Operator opIF         = new Operator('<');
	static final Operator opIFF        = new Operator('#');
	static final Operator opXOR        = new Operator('+');
	static final Operator opNAND       = new Operator('^');
	static final Operator opNOR        = new Operator('_');
	static final Operator opFORALL     = new Operator('A');
	static final Operator opEXISTS     = new Operator('E');
	static final Operator opIOTA       = new Operator('i');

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
			// The first signature character is the kind this operator produces, and each later
			// character is one argument slot. '#' reads a number, and anything else reads a
			// subformula whose kind must match that character.
			for (int i=0;i!=sig.length()-1;i++) {
				if (sig.charAt(i+1)=='#') {						// Reading of a value
					// Reads decimal digits until a non-digit or the end. If no digit follows,
					// value ends up 0, not -1.
					for (value=0;pos<input.length()&&'0'<=input.charAt(pos);pos++)
						if (input.charAt(pos)<='9') 
							value=value*10+input.charAt(pos)-'0';
						else 
							break;	
				} else {										// Reading a subformula
					Formula f=new Formula(input.substring(pos));
					// Advances by the length of the re-rendered subformula, so toString must
					// reproduce exactly the text it consumed. For "&p0p1", parsing "p0p1" yields
					// "p0", and pos moves on by 2.
					pos+=f.toString().length();
					if (sig.charAt(i+1)!=signatures.get(f.op).charAt(0)) {
						// A kind mismatch is only reported, and parsing continues with the
						// subformula as read.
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
			// Only op and value come from the replacement; the children are always rebuilt from
			// input. A match therefore fully swaps only leaves without subformulas.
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
				// Copies the map so a binding is visible only inside this quantifier's subtree and
				// never to its siblings.
				vars=new HashMap<Integer,Integer>(vars);
				// The first child of a quantifier is its bound variable. It gets the next free
				// index, counted before the insert. For "Ax5Ex9…", x5 becomes 0 and x9 becomes 1,
				// whatever the original numbers.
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
			// Distinct values in ascending order, because they come from a TreeSet.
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
			// Only a single leading negation counts, so a double negation of an atom is not a
			// literal.
			Formula f=(op==opNOT?get(0):this);
			return f.isAtomic();
		}

		public boolean isQuantification() {
			return (op==opFORALL)||(op==opEXISTS)||(op==opIOTA);
		}

		/** Negated clone of the formula tree*/
		public Formula negate() {
			// The negated formula owns a deep copy, so later changes to this tree do not reach it.
			return new Formula(opNOT,-1,new Formula[]{new Formula(this)});
		}

		/** Normalize all bound variables */
		public Formula normalizeQuantification() {
			return normalizeQuantification(new HashMap<Integer,Integer>());
		}

		/** Display formula tree as string */
		@Override
		public String toString() {
			// A value of -1 means "no value" and is left out of the text.
			String res=op.transition+(value==-1?"":(""+value));
			for (Formula f:subformulas)
				res+=f.toString();
			return res;
		}
	}
	
	static HashMap<Operator,String> signatures = new HashMap<Operator,String>();
	Config config;
	SoundFile soundDing;
	State state;
	JSONObject translations;
	
	class State {
		List<Button> buttons;
		
		State() {
			buttons=new ArrayList<Button>();
		}
		
		public State click(float x,float y) {
			return this;
		}
		
		public void drag(float x, float y) {
			
		}
		
		public State feedback(int now) {
			return this;
		}

		public Button find(float x,float y) {
			for (Button b:buttons) {
				if (b.inside(x,y)) {
					return b;
				}
			}
			return null;
		}
		
		public State key(char now) {
			return this;
		}
		
		public void paint() { 
			for (Button b:buttons) {
				b.paint();
			}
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
				// Propositional mode starts with sentences 0 to numMarks-1 as boxes that cannot be
				// deleted.
				for (int i=0;i!=numMarks(opSentence);i++) {
					this.addFormula(new Formula(opSentence,i),false); //add starting sentences
				}
			} else {
				buttons.add(buttonIdentity);
				buttons.add(buttonPredicate);
				buttons.add(buttonRelation);
				buttons.add(buttonFORALL);
				buttons.add(buttonEXISTS);		
				// Row 1 sits at height 12.5, beside the predicate buttons, which end at x = 10 + 2
				// = 12. Boxes therefore start at 12.5.
				x=12.5f;
			}
			// Clears the mark that addFormula left on the last starting sentence.
			setFormula(null);
		}
		
		public void addFormula(Formula f,boolean deletable) {
			FormulaBox nw=new FormulaBox(f,brackets,deletable,x,y);
			// Wraps to the next row once a box would pass width 32. A box that is already at x = 0
			// stays put, so an over-wide box cannot wrap forever.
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
					// After a deletion, all remaining boxes are laid out again from the starting
					// position, using the same wrapping rule as addFormula.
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
					// A binary operator needs a selected left operand first. The box clicked next
					// becomes the right operand.
					if (curFormula!=null)
						setOperator(hit);
					else
						soundDing.play();
				} else if (hit==buttonFORALL) {
					// Building the quantifier selection may throw, which is answered with a sound
					// instead of a state change.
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
								// Matches the operator by its button label, so binary buttons must
								// keep the "$c$" form with c being the operator's character.
								if (curOperator.label.equals("$"+o.transition+"$")) {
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
			Button and=buttonAND,or=buttonOR,ifThen=buttonIFTHEN,onlyIf=buttonIF,iff=buttonIFF,xor=buttonXOR,nand=buttonNAND,nor=buttonNOR;
				nor.enabled=nand.enabled=xor.enabled=iff.enabled=onlyIf.enabled=ifThen.enabled=or.enabled=and.enabled=(curFormula!=null);
			Button forAll=buttonFORALL,exists=buttonEXISTS;
				// Quantifiers are offered only while the formula has fewer than 3 distinct
				// variables and at least one constant.
				exists.enabled=forAll.enabled=(curFormula!=null)&&(curFormula.f.allTerminals(opIndVar).size()<3)&&(!curFormula.f.allTerminals(opIndConst).isEmpty());
			if (curFormula!=null) 
				curFormula.mark=true;			
		}
		
		/** Set the operator to apply next */
		public void setOperator(Button op) {
			if (curOperator!=null) 
				curOperator.mark=false;
			curOperator=op;
			Button identity=buttonIdentity,predicate=buttonPredicate,relation=buttonRelation;
			// Atomic formula buttons are disabled while an operator is waiting for its operand.
			relation.enabled=predicate.enabled=identity.enabled=(curOperator==null);
			if (curOperator!=null) 
				curOperator.mark=true;
		}
	}

	class FormulaBox extends Button {
		Formula f;
		boolean deletable;
		
		FormulaBox(Formula formula,boolean brackets,boolean deletable,float x,int y) {
			// Row 0 is the operator bar at height 15, and each further row is 2.5 lower.
			super(brackets?formatFormula(formula,true):formatFormula(formula),x,(15.0f-2.5f*y),1.0f,2.0f);
			this.f=formula;
			this.deletable=deletable;
			// Width is the label width plus 0.5, rounded up, with a minimum of 2.
			w=max(2,ceil(myTextWidth(label)+0.5f));
		}

		public void reset(float xx, int yy) {
			this.x=xx;
			this.y=15.0f-2.5f*yy;
		}
	}

	class FormulaEditorTruthTableType extends FormulaEditor {
		
		FormulaEditorTruthTableType(State old) {
			super(old,true,true,false);
		}
		
		@Override
		public State click(float x, float y) {
			State res=super.click(x,y);
			// Done with a formula selected continues to the truth table. Done with none selected
			// returns to old.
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

}
