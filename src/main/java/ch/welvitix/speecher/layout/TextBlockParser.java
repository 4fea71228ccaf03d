/*
 * Parses a description such as key=value;key=value into its TextBlock. A txt key sets the title
 * from a LanguageCache entry, and each cond_N key adds a condition from a value like
 * (start,labelId,detail). parse calls parseAttribute for one pair at a time, feeding its return
 * value back in as the next start position, and passes each pair to applyEntry.
 */
package ch.welvitix.speecher.layout;

import ch.welvitix.speecher.ValueHolder;
import ch.welvitix.speecher.cache.LanguageCache;

public class TextBlockParser {
    TextBlock owner;

    TextBlockParser(TextBlock owner) {
        this.owner = owner;
    }

    /**
     * Returns the index just after the pair's ';', -1 when the pair ends the string, or -2 when no
     * '=' remains, in which case the holders are left untouched. The key runs from startPos to the
     * first '=', so "a;b=c" gives the key "a;b". For "txt=5;cond_1=(3,7,x)" the first call returns
     * 6 and the second returns -1.
     */
    private int parseAttribute(String descr, int startPos, ValueHolder<String> out_key, ValueHolder<String> out_value) {
        int descriptionIndex = startPos;
        int n = descr.length();

        if (descriptionIndex < n) {
            while (descriptionIndex < n && descr.charAt(descriptionIndex) != '=') {
                descriptionIndex++;
            }

            if (descriptionIndex == n) {
                descriptionIndex = startPos;

                while (descriptionIndex < n && descr.charAt(descriptionIndex) != ';') {
                    descriptionIndex++;
                }

                if (descriptionIndex < n) {
                    while (++descriptionIndex < n && descr.charAt(descriptionIndex) != '=');
                }
            }
        }

        if (descriptionIndex == n) {
            descriptionIndex = -2;
        } else {
            out_key.set(descr.substring(startPos, descriptionIndex));
            descriptionIndex++;
            startPos = descriptionIndex;

            while (descriptionIndex < n && descr.charAt(descriptionIndex) != ';') {
                descriptionIndex++;
            }

            out_value.set(descr.substring(startPos, descriptionIndex));

            if (++descriptionIndex >= n) {
                descriptionIndex = -1;
            }
        }

        return descriptionIndex;
    }

    private void parseCondition(String key, String value) {
        try {
            int prefixLength = "cond_".length();
            // A non-numeric suffix after cond_ throws; the exception is swallowed below and the
            // condition is dropped.
            int condition_number = Integer.parseInt(key.substring(prefixLength));
            TextBlock.Condition condition = owner.newCondition(condition_number);
            int start = 1;
            int n = value.length();
            boolean conditionValid = true;
            int pos = 1;
            if (value.charAt(0) != '(') {
                conditionValid = false;
            }
            while (conditionValid && pos < n && value.charAt(pos) != ',') {
                pos++;
            }
            // Empty fields keep their defaults: "(,,)" is valid with start 0 and a null label and
            // detail, while "(3,7,x)" gives start 3, the text of entry 7 and detail "x".
            if (pos == n) {
                conditionValid = false;
            } else if (pos != 1) {
                condition.start = Integer.parseInt(value.substring(1, pos));
            }
            start = ++pos;
            while (conditionValid && pos < n && value.charAt(pos) != ',') {
                pos++;
            }
            if (pos != n) {
                if (pos != start) {
                    int labelId = Integer.parseInt(value.substring(start, pos));
                    condition.label = LanguageCache.peekInstance().findEntry(labelId).text;
                }
            } else {
                conditionValid = false;
            }

            start = ++pos;

            while (conditionValid && pos < n && value.charAt(pos) != ')') {
                pos++;
            }

            if (pos != n) {
                if (pos != start) {
                    condition.detail = value.substring(start, pos);
                }
            } else {
                conditionValid = false;
            }
            // Only a value with '(', two commas and ')' in that order is added; an empty value
            // throws at charAt and is ignored.
            if (conditionValid) {
                owner.conditions.add(condition);
            }
        } catch (Exception ignored) {

        }
    }

    private void applyEntry(String key, String value) {
        if (key == null || value == null) {
            return;
        }

        if (key.equals("txt")) {

            try {

                int textRowNumber = Integer.parseInt(value);
                // A non-numeric value is ignored, and title keeps its previous value.
                owner.title = LanguageCache.peekInstance().findEntry(textRowNumber).text;
            } catch (Exception ignored) {
            }

            return;
        }
        if (key.startsWith("cond_")) {
            parseCondition(key, value);
        }

    }

    void parse(String descr) {
        int pos = 0;
        ValueHolder<String> key = new ValueHolder<>();
        ValueHolder<String> value = new ValueHolder<>();
        while (pos >= 0) {
            pos = parseAttribute(descr, pos, key, value);
            // A result of -2 is not applied because the holders still contain the previous pair;
            // -1 applies the last pair and ends the loop.
            if (pos >= -1) {
                applyEntry(key.get(), value.get());
            }
        }
    }
}
