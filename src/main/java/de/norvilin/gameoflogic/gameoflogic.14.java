package de.norvilin.gameoflogic;

import cassette.audiofiles.SoundFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.IntList;

public class gameoflogic extends PApplet {

  final static Operator opIndConst = new Operator('a'); // 0,1,2,...
  final static Operator opNOT = new Operator('-');
  final static Operator opFORALL = new Operator('A');
  final static Operator opEXISTS = new Operator('E');

  Config config;
  PFont nFont;
  SoundFile soundDing;
  SoundFile soundWin;
  State state;
  final int BLACK;
  final int GRAY;
  final int RED;
  final int BLUE;

  // States.

  class State {
    List<Button> buttons = new ArrayList<>();

    public State click(float mx, float my) {
      return this;
    }

    public void drag(float mx, float my) {
    }

    public State feedback(int choice) {
      return this;
    }

    public Button find(float mx, float my) {
      // Returns the first button in list order that contains the point, or null.
      for (Button button : buttons) {
        if (button.inside(mx, my))
          return button;
      }
      return null;
    }

    public State key(char k) {
      return this;
    }

    public void paint() {
      for (Button button : buttons)
        button.paint();
    }
  }

  // Truth table type.

  class TruthTableType extends TruthTableTest {
    Button buttonTrue = new Button("tautologisch", 25, 7.5f, 7, 2);
    Button buttonCont = new Button("kontingent", 25, 10, 7, 2);
    Button buttonFalse = new Button("kontradiktorisch", 25, 12.5f, 7, 2);

    TruthTableType(State old, Formula f, int d, String id, String msg) {
      super(old, f, d, id, msg);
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
      for (int l = 0; l != t.numLines; l++)
        if (t.values[(col.length - 1) * t.numLines + l])
          numTrue++;
        else
          numFalse++;
      // Exactly one button must match; with none marked the check fails, since every formula with
      // lines has one of the three types.
      boolean correct = true;
      if (correct && buttonTrue.mark != (numTrue == t.numLines))
        correct = false;
      if (correct && buttonFalse.mark != (numFalse == t.numLines))
        correct = false;
      if (correct && buttonCont.mark != (numTrue > 0 && numFalse > 0))
        correct = false;
      return correct ? "" : "Typ der Formel ist falsch.";
    }

    public State click(float mx, float my) {
      // The three buttons act as one choice: marking one clears the others.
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
    Integer step = 0;
    int difficulty;
    State old;
    String id;
    String lesson;
    Button buttonDone = new Button("Fertig", 27.5f, 15, 4.5f, 2);
    Button buttonUndo = new Button("\u232b", 25, 15, 2, 2);

    TruthTree(State old, boolean zeroOp, Formula[] g, int d, String id, String l) {
      this.old = old;
      root = new Node(g[0], null);
      // The remaining formulas hang below the root as one chain with step 0, e.g. three formulas
      // give the root and two nodes under it.
      Formula[][] c = { new Formula[g.length - 1] };
      for (int i = 1; i != g.length; i++)
        c[0][i - 1] = g[i];
      root.extend(c, 0);
      difficulty = d;
      this.id = id;
      lesson = l;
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
      if (!zeroOp) {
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
          // An empty id means the task is not recorded as solved.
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
          // Steps are numbered from 1, so the latest step is removed before the counter drops; at
          // 0 there is nothing to undo.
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
          // The step counter advances only when the rule produced children.
          if (curNode.execute(step + 1, button.label))
            step++;
          else
            soundDing.play();
          setCurNode(null);
          buttonUndo.enabled = step > 0;
        }
      else { // Click into the tree.
        Node node = inside(root, mx, my);
        // A closing click pairs the current unexpanded literal with a literal on its own path,
        // which may be itself; below difficulty 2 the pair must also be complements.
        if (node != null && curNode != null && curNode.step == 0 && node.formula.isLiteral() &&
            curNode.formula.isLiteral() && curNode.findUpwards(node) &&
            (difficulty >= 2 || invert(node.formula).equals(curNode.formula))) {
          curNode.step = ++step;
          curNode.closed = node;
          // Counts how many nodes close onto this one; undo decrements it again.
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
      // Choice 1 returns to the state this task was opened from.
      return choice == 1 ? old : this;
    }

    public Node inside(Node node, float mx, float my) {
      // Each tree level is one row high, so the search moves down by subtracting 1 from my per
      // level; a node covers x to x + w across and 0 to 1 in its own row.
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
      // A closed node also paints a box dist rows higher at the node it closes onto; leaves below
      // it then get a cross mark.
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
        stepSup += "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079".charAt(step.charAt(k) - '0');
      String formulaFlat = formatFormula(node.formula);
      String r = node.rule;
      String ruleSup = "";
      for (int i = 0; i != r.length(); i++)
        ruleSup += "\u1d2c\u1d2eC\u1d30\u1d31F\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3eQ\u1d3fS\u1d40\u1d41V\u1d42XYZ".charAt(r.charAt(i) - 'A');
      fill(BLACK);
      // When the full text does not fit, the current node shows "*" with its text repeated at a
      // fixed spot and others show "!".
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
        // A leaf that is not closed itself counts as open.
        return !children.isEmpty();
      }

      public boolean execute(int s, String r) {
        Formula[][] c = null;
        if (r.equals("S") || r.equals("NS"))
          return false;
        Formula f = formula;
        // A leading negation is stripped once, so the negated rules work on the inner formula's
        // parts.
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
            c = new Formula[][] {
              { new Formula(f.get(1), f.get(0), new Formula(opIndConst, symbols.size())) }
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
            // instance per index 0 to count - 1, all in a single branch.
            if (symbols.isEmpty())
              symbols.add(0);
            c = new Formula[1][symbols.size()];
            for (int k = 0; k != symbols.size(); k++) {
              c[0][k] = new Formula(f.get(1), f.get(0), new Formula(opIndConst, k));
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
        // Step and rule are recorded only when the rule applied; a rejected rule leaves the node
        // untouched.
        if (c != null) {
          extend(c, s);
          step = s;
          rule = r;
        }
        return c != null;
      }

      public void extend(Formula[][] g, int s) {
        // Closed nodes get no new children; otherwise every open leaf under this node receives all
        // branches.
        if (closed != null) // No effect.
          ;
        else if (children.isEmpty()) {
          float ox = x;
          // Branches split the width evenly, e.g. a leaf at x 0 and width 32 with two branches
          // gives children at x 0 and 16, each 16 wide; every node of one branch shares its x and
          // width.
          float ow = w / g.length;
          for (Formula[] branch : g) {
            Node node = this;
            for (Formula f : branch) {
              node = new Node(f, node);
              // Tags new nodes with the step that made them so undo can remove exactly those.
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
        // Reports closures not paired with a complement on the path and rules differing from the
        // tableau type; steps are collected in tree order, so the first reported need not be the
        // lowest number.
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
        // Walks backwards so removing by index does not skip the next child.
        for (int j = children.size(); j > 0; j--)
          if (children.get(j - 1).made == s)
            children.remove(j - 1);
        for (Node child : children)
          child.undo(s);
      }

      public Node unfinished() {
        // Depth first: skips closed subtrees, returns a literal whose complement is an ancestor,
        // or any unexpanded compound formula.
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
