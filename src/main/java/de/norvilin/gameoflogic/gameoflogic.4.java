package de.norvilin.gameoflogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {
    static Map<Operator, String[]> markConfigKeys;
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
    Config config;
    PFont eFont;
    boolean moved;
    PFont nFont;
    int startTime;
    State state;
    float touchX;
    float touchY;
    JSONObject translations;
    final int BLACK;
    final int GRAY;
    final int RED;
    final int BLUE;
    final int TEXTGRAY;
    final int TEXTRED;
    final int TEXTBLUE;

    static final class Operator {
        char transition;

        Operator(char transition) {
            this.transition = transition;
            gameoflogic.operatorLookup.put(transition, this);
        }
    }

    class State {
        List<Button> buttons = new ArrayList<>();

        public State click(float x, float y) {
            return this;
        }

        public void drag(float x, float y) {}

        public State feedback(int code) {
            return this;
        }

        public Button find(float x, float y) {
            Iterator<Button> iterator = buttons.iterator();
            Button button;
            while (iterator.hasNext()) {
                button = iterator.next();
                if (button.inside(x, y)) {
                    return button;
                }
            }
            button = null;
            return button;
        }

        public State key(char ch) {
            return this;
        }

        public void paint() {
            for (Button button : buttons) {
                button.paint();
            }
        }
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
                    if (tag.equals("")) {
                        lineX = 0.0F;
                        y += 1.0F;
                    } else if (tag.equals("")) {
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

    // Only short taps are passed on as clicks.
    @Override
    public void touchEnded() {
        int millis = millis();
        if (millis - startTime >= 50 && millis - startTime < 200) {
            float min = min(width / 32, height / 19.285715F);
            if (state != null) {
                restate(state.click((mouseX - width * 0.5F) / min + 16.0F, (mouseY - height * 0.5F) / min + 8.5F));
            }
        }
    }

    @Override
    public void touchMoved() {
        moved = true;
        float min = min(width / 32, height / 19.285715F);
        if (state != null) {
            state.drag((mouseX - width * 0.5F) / min + 16.0F, (mouseY - height * 0.5F) / min + 8.5F);
        }
    }

    @Override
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
            gameoflogic.this.noStroke();
            if (mark) {
                gameoflogic.this.fill(gameoflogic.this.RED);
            } else if (done) {
                gameoflogic.this.fill(gameoflogic.this.BLUE);
            } else {
                gameoflogic.this.fill(gameoflogic.this.GRAY);
            }
            gameoflogic.this.myRect(x, y, w, h);
            if (enabled) {
                gameoflogic.this.fill(gameoflogic.this.BLACK);
            } else {
                gameoflogic.this.fill(gameoflogic.this.TEXTGRAY);
            }
            gameoflogic.this.textFont(gameoflogic.this.nFont);
            gameoflogic.this.textAlign(3);
            String[] lines = label.split("\n");
            for (int i = 0; i != lines.length; i++) {
                gameoflogic.this.myText(gameoflogic.this.filterFormula(lines[i]), x + w * 0.5F,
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
                config = gameoflogic.this.loadJSONObject(".gameoflogic");
            } catch (Exception e) {
                config = new JSONObject();
            }
            lookupUse.put(gameoflogic.opNAND, "useNAND");
            lookupUse.put(gameoflogic.opNOR, "");
            lookupUse.put(gameoflogic.opIF, "useIF");
            lookupUse.put(gameoflogic.opXOR, "useXOR");
            lookupUse.put(gameoflogic.opSentence, "useSmallSentenceLetters");
            marks = new HashMap<>();
            marks.put(gameoflogic.opIOTA, "");
            marks.put(gameoflogic.opSentence, getUse(gameoflogic.opSentence) ? "pqrst" : "ABCDE");
            marks.put(gameoflogic.opIndConst, "abcde");
            marks.put(gameoflogic.opIndVar, "");
            marks.put(gameoflogic.opPredicate, "");
            marks.put(gameoflogic.opRelation, "");
            marks.put(gameoflogic.opIdentity, "=");
            marks.put(gameoflogic.opIndConstM, "");
            marks.put(gameoflogic.opIndVarM, "");
            marks.put(gameoflogic.opPredicateM, "");
            marks.put(gameoflogic.opRelationM, "");
            marks.put(gameoflogic.opSentenceM, "");
            gameoflogic.markConfigKeys = gameoflogic.makeMarkConfigKeys();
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
            for (Map.Entry entry : gameoflogic.markConfigKeys.entrySet()) {
                marks.put((Operator) entry.getKey(),
                        get(((String[]) entry.getValue())[0], ((String[]) entry.getValue())[1]));
            }
        }

        public void save() {
            if (changed) {
                gameoflogic.this.saveJSONObject(config, ".gameoflogic");
                changed = false;
            }
        }

        public void saveMarks() {
            for (Map.Entry entry : gameoflogic.markConfigKeys.entrySet()) {
                set(((String[]) entry.getValue())[0], get((Operator) entry.getKey()));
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
                gameoflogic.this.saveJSONObject(config, ".gameoflogic");
            }
        }

        public void setUse(Operator operator, boolean use) {
            String key = lookupUse.get(operator);
            if (config.isNull(key) || config.getBoolean(key) != use) {
                config.setBoolean(key, use);
                changed = true;
                if (operator == gameoflogic.opSentence) {
                    marks.put(gameoflogic.opSentence, use ? "pqrst" : "ABCDE");
                }
            }
        }
    }

    class ConfigEdit extends State {
        Button buttonBig = new Button("", 6.0F, 15.0F, 4.5F, 2.0F);
        Button buttonSmall = new Button("", 11.0F, 15.0F, 4.5F, 2.0F);
        Button buttonSave = new Button(gameoflogic.this.translations.getString("buttonSave"), 17.5F, 15.0F, 7.0F, 2.0F);
        Button buttonDone = new Button(gameoflogic.this.translations.getString("buttonAbort"), 25.0F, 15.0F, 7.0F, 2.0F);
        State old;
        boolean useNAND;
        boolean useNOR;
        boolean useIF;
        boolean useXOR;
        boolean useSmall;

        ConfigEdit(State old) {
            super();
            this.old = old;
            addButtons(new Operator[]{gameoflogic.opTrue, gameoflogic.opFalse},
                    new char[][]{}, 15.5F, 0.0F);
            addButtons(new Operator[]{gameoflogic.opFORALL, gameoflogic.opEXISTS},
                    new char[][]{}, 32.0F, 0.0F);
            addButtons(new Operator[]{gameoflogic.opAND}, new char[][]{}, 15.5F,
                    2.5F);
            addButtons(new Operator[]{gameoflogic.opOR}, new char[][]{}, 15.5F, 5.0F);
            addButtons(new Operator[]{gameoflogic.opIFTHEN}, new char[][]{}, 15.5F,
                    7.5F);
            addButtons(new Operator[]{gameoflogic.opIFF}, new char[][]{}, 15.5F,
                    10.0F);
            addButtons(new Operator[]{gameoflogic.opNOT}, new char[][]{}, 15.5F, 12.5F);
            addButtons(new Operator[]{gameoflogic.opNAND}, new char[][]{}, 32.0F, 2.5F);
            addButtons(new Operator[]{gameoflogic.opNOR}, new char[][]{}, 32.0F, 5.0F);
            addButtons(new Operator[]{gameoflogic.opIF}, new char[][]{}, 32.0F, 7.5F);
            addButtons(new Operator[]{gameoflogic.opXOR}, new char[][]{},
                    32.0F, 10.0F);
            buttons.add(buttonBig);
            buttons.add(buttonSmall);
            buttons.add(buttonSave);
            buttons.add(buttonDone);
            useNAND = gameoflogic.this.config.getUse(gameoflogic.opNAND);
            useNOR = gameoflogic.this.config.getUse(gameoflogic.opNOR);
            useIF = gameoflogic.this.config.getUse(gameoflogic.opIF);
            useXOR = gameoflogic.this.config.getUse(gameoflogic.opXOR);
            useSmall = gameoflogic.this.config.getUse(gameoflogic.opSentence);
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
            boolean flag = false;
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
                gameoflogic.this.config.loadMarks();
                updateButtons();
                state = old;
            } else if (button == buttonSave) {
                gameoflogic.this.config.setUse(gameoflogic.opNAND, useNAND);
                gameoflogic.this.config.setUse(gameoflogic.opNOR, useNOR);
                gameoflogic.this.config.setUse(gameoflogic.opIF, useIF);
                gameoflogic.this.config.setUse(gameoflogic.opXOR, useXOR);
                gameoflogic.this.config.setUse(gameoflogic.opSentence, useSmall);
                gameoflogic.this.config.saveMarks();
                gameoflogic.this.config.save();
                state = old;
            } else {
                if (button != null && button instanceof MarkButton) {
                    MarkButton button1 = (MarkButton) button;
                    for (int i = 0; i != button1.ops.length; i++) {
                        gameoflogic.this.config.marks.put(button1.ops[i], "" + button1.values[i]);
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
                    useXOR = !useXOR ? true : flag;
                }
                gameoflogic.this.redraw();
            }
            return state;
        }

        public String makeLabel(char[] values) {
            String label = "" + values[0];
            for (int i = 1; i != values.length; i++) {
                label = new StringBuilder(String.valueOf(label)).append("/").append(values[i]).toString();
            }
            return label;
        }

        @Override
        public void paint() {
            gameoflogic.this.textFont(gameoflogic.this.nFont);
            gameoflogic.this.textAlign(21);
            gameoflogic.this.fill(gameoflogic.this.BLACK);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configTruthValues"), 0.0F, 0.5F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configAND"), 0.0F, 3.0F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configOR"), 0.0F, 5.5F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configCOND"), 0.0F, 8.0F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configBICOND"), 0.0F, 10.5F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configNOT"), 0.0F, 13.0F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configQuant"), 17.5F, 0.5F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configNAND"), 17.5F, 3.0F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configNOR"), 17.5F, 5.5F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configREPL"), 17.5F, 8.0F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configXOR"), 17.5F, 10.5F);
            gameoflogic.this.myText(gameoflogic.this.translations.getString("configSentenceLetters"), 0.0F, 15.5F);
            gameoflogic.this.textAlign(3);
            gameoflogic.this.myText(useNAND ? "" : "", 17.0F, 3.0F);
            gameoflogic.this.myText(useNOR ? "" : "", 17.0F, 5.5F);
            gameoflogic.this.myText(useIF ? "" : "", 17.0F, 8.0F);
            gameoflogic.this.myText(useXOR ? "" : "", 17.0F, 10.5F);
            super.paint();
        }

        public void updateButtons() {
            buttonBig.mark = !useSmall;
            buttonSmall.mark = useSmall;
            for (Button button : buttons) {
                if (button instanceof MarkButton) {
                    MarkButton button1 = (MarkButton) button;
                    button1.mark = true;
                    for (int i = 0; i != button1.ops.length; i++) {
                        if (((String) gameoflogic.this.config.marks.get(button1.ops[i])).charAt(0) != button1.values[i]) {
                            button1.mark = false;
                        }
                    }
                }
            }
        }

        class MarkButton extends Button {
            Operator[] ops;
            char[] values;

            MarkButton(Operator[] ops, char[] values, float x, float y) {
                super(ConfigEdit.this.makeLabel(values), x, y, 2.0F, 2.0F);
                this.ops = ops;
                this.values = values;
            }
        }
    }

    static class Format {
        int precedence;
        boolean associative;

        Format(int precedence, boolean associative) {
            this.precedence = precedence;
            this.associative = associative;
        }
    }
}
