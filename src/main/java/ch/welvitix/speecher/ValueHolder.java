/*
 * Mutable one-value box used as an out parameter, so one call can return several results.
 */
package ch.welvitix.speecher;

public final class ValueHolder<E> {
    E value;

    public ValueHolder() {
        value = null;
    }
    public ValueHolder(E initialValue) {
        value = initialValue;
    }

    public E get () {
        return value;
    }
    public void set(E newValue) {
        value = newValue;
    }

    @Override
    public String toString() {
        // An empty holder yields null, not the string "null".
        if (value != null)
            return value.toString();
        else
            return null;
    }
}
