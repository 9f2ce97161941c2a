package app.property;

public abstract class FloatProperty<T> extends PropertyAccessor<T, Float> {
    public abstract void setFloatValue(T t, float f);

    public FloatProperty(String str) {
        super(Float.class, str);
    }

    @Override
    public final void setValue(T t, Float f) {
        setFloatValue(t, f);
    }
}
