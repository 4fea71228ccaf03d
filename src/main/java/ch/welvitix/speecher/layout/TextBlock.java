/*
 * Holds one entry: its number, source description and enabled flag, plus the title and conditions
 * that TextBlockParser extracts from the description during construction. Each block gets a fresh
 * id from SpeechDatabaseHelper.nextId.
 */
package ch.welvitix.speecher.layout;

import ch.welvitix.speecher.cache.SpeechDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class TextBlock {
    public String title;
    public int id;
    public int number;
    public String numberText;
    public List<Condition> conditions;
    public String type;
    public int scalePercent;
    public boolean enabled;
    public String source;
	private MenuManager owner;

    TextBlock(MenuManager owner, int entryNumber, String titleText, String descriptionText) {
        this.owner = owner;
        this.id = SpeechDatabaseHelper.nextId();
        this.number = entryNumber;
        this.source = descriptionText;
        this.numberText = String.valueOf(entryNumber);
        this.conditions = new ArrayList<>();
        this.type = "text";
        this.scalePercent = 100;
        this.enabled = true;
        this.owner = owner;
        // Parsing runs last because it sets title and adds to conditions, which must exist by
        // then.
        new TextBlockParser(this).parse(descriptionText);
    }

    public Condition newCondition(int conditionNumber) {
        return new Condition(conditionNumber);
    }
 
    /**
     * The index holds the number from the cond_ key; the parser fills in start, label and detail.
     */
    final class Condition {
        int start;
        String label;
        int index = 0;
        String detail;

        private Condition(int counter) {
            this.index = counter;
        }
    }

    public boolean updateEnabled(boolean enable) {
        // Returns true only on a real change: with enabled already true, passing true returns
        // false.
        boolean changed = (this.enabled != enable);
        if (changed) {
            this.enabled = enable;
        }
        return changed;
    }

    public Condition findConditionById(int id) {
        // Matches on start, not index, and returns the first match or null.
        for (Condition condition : conditions) {
            if (condition.start == id) {
                return condition;
            }
        }
        return null;
    }
}
