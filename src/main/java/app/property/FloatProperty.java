/*
 * Adapts PropertyAccessor to float values. The final setValue unboxes its Float, so a null value
 * throws NullPointerException, and forwards the result to setFloatValue.
 */
package app.property;

public abstract class FloatProperty<T> extends PropertyAccessor<T, Float> {
    public abstract void setFloatValue(T object, float value);

    public FloatProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public final void setValue(T object, Float value) {
        setFloatValue(object, value);
    }
}
