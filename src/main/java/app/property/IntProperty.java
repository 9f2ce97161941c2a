package app.property;

public abstract class IntProperty<T> extends PropertyAccessor<T, Integer> {
    public abstract void setIntValue(T t, int i);

    public IntProperty(String str) {
        super(Integer.class, str);
    }

    @Override
    public final void setValue(T t, Integer num) {
        setIntValue(t, num.intValue());
    }
}
