package de.norvilin.gameoflogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {

  /**
   * Each operator is a single shared instance, so the evaluator compares operators with == rather
   * than by their character.
   */
  final static class Operator {
  
    char transition;

    /**
     * Registers the operator under its character so it can be found again from that character.
     */
    Operator(char c) {
      transition = c;
      operatorLookup.put(c, this);
    }
    
  }

  final static Operator opIndConst = new Operator('a');
  final static Operator opIndVar = new Operator('x');
  
  final static Operator opIdentity = new Operator('=');
  final static Operator opPredicate = new Operator('P');
  final static Operator opRelation = new Operator('R');
  
  final static Operator opSentence = new Operator('p');
  final static Operator opNOT = new Operator('-');
  final static Operator opAND = new Operator('&');
  final static Operator opOR = new Operator('v');
  final static Operator opIFTHEN = new Operator('>');
  final static Operator opIF = new Operator('<');
  final static Operator opIFF = new Operator('#');
  final static Operator opXOR = new Operator('+');
  final static Operator opNAND = new Operator('^');
  final static Operator opNOR = new Operator('_');
  final static Operator opFORALL = new Operator('A');
  final static Operator opEXISTS = new Operator('E');
  
  final int BLACK;

  PFont eFont;
  PFont nFont;

  Config config;
  State state;

  JSONObject translations;

  /********************************************

    States and problems

  ********************************************/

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

  class State {

    List<Button> buttons = new ArrayList<Button>();

    public State click(float x, float y) {
      return this;
    }

    public void drag(float x, float y) {
    }

    public State feedback(int value) {
      return this;
    }

    // returns the first button containing the point, or null
    public Button find(float x, float y) {
      for(Button b : buttons) {
        if(b.inside(x, y)) {
          return b;
        }
      }
      return null;
    }

    public State key(char c) {
      return this;
    }

    public void paint() {
      for(Button b : buttons) {
        b.paint();
      }
    }

  }

  /********************************************

    Logic

  ********************************************/
  
  class IntPair implements Comparable<IntPair> {
    
    int first;
    int second;
    
    IntPair(int first, int second) {
      this.first = first;
      this.second = second;
    }
    
    @Override
    public int compareTo(IntPair other) {
      // Orders by first, then by second; for example (1,5) comes before (2,0), and (2,0) before
      // (2,3).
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
    
    /**
     * Every predicate or relation index used in the formula must have an entry in the maps, and
     * every constant or variable must resolve in value(), or evaluation fails.
     */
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
        // Quantifiers work on a copy so the bound variable does not leak into the caller's
        // binding. Child 0 is the variable and child 1 is the body.
        Map<Integer, Integer> thisBinding = new HashMap<Integer, Integer>(binding);
        // Stops at the first counterexample. Over an empty universe FORALL is true and EXISTS is
        // false.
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
        // Any remaining operator is treated as binary. Both sides are evaluated before dispatch,
        // so an error in the right operand is raised even when the left alone would decide the
        // result.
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
        // Reads as "left if right", which is false only when right is true and left is false.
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
  
    /**
     * Constants resolve through the interpretation and variables through the current quantifier
     * binding. A free variable or an uninterpreted constant throws.
     */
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
      // Starts with no bindings, so only closed formulas can be evaluated without an exception.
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
      // Every button in the hub is a Planet, so the cast holds. A click outside all planets yields
      // null and clears the selection.
      Planet planet = (Planet)find(x, y);
      if(planet != null && planet == curPlanet) {
        // The first click selects a planet and the second click on it opens its problems. Update
        // is set so the percentage is recomputed at the next paint, after the player returns.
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
          // A problem with no requirements enables its planet on its own.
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
      textAlign(21);
      
      textFont(eFont);
      scale(2);
      myText("Hub", 0, 0);     
      // Undoes the doubling above so the following text is drawn at normal size.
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
    
    public void saveDependencies() {    
      List<String> data = new ArrayList<String>();
      // Writes the problem dependency graph in Graphviz dot format, with one cluster per planet. A
      // requirement points to the problem that needs it.
      data.add("strict digraph {");
      data.add("  rankdir=\"LR\"");
      data.add("  ranksep=\"2.5 equally\"");
      int cluster = 0;
      // Holds one colour per planet. The hub creates nine planets, and cluster indexes this array.
      int[] pastelNumbers = {8, 3, 9, 6, 4, 1, 7, 5, 2};
      for(Button b : buttons) {
        if(b instanceof Planet) {
          Planet p = (Planet)b;
          data.add("  subgraph cluster_" + cluster + " {");
          for(Problem[] ps : p.problems) {
            for(Problem q : ps) {
              // Entries with an empty id are not counted as problems; they are left out here and
              // in the percentage.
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
        // Uses integer percentage, so 2 of 3 solved shows 66%. With no counted problems, max(1,
        // ...) avoids division by zero and shows 0%.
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
      // An empty text is replaced by ten randomly generated formulas, one per line.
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
      // The only button is Next, which returns to the previous state.
      return buttons.get(0).inside(x, y) ? old : this;
    }
    
    @Override
    public void paint() {
      fill(BLACK);
      textAlign(21);      
      scale(2);
      textWriter("<<emph>> " + title, 16, 0);
      scale(0.5f);
      textWriter(info, 32, 3);
      super.paint();
    }
  
  }

}
