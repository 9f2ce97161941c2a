/*
 * Adapts PropertyAccessor to int values. The final setValue unboxes its Integer, so a null value
 * throws NullPointerException, and forwards the result to setIntValue.
 */
package app.property;

public abstract class IntProperty<T> extends PropertyAccessor<T, Integer> {
    public abstract void setIntValue(T object, int value);

    public IntProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public final void setValue(T object, Integer value) {
        setIntValue(object, value);
    }
}
