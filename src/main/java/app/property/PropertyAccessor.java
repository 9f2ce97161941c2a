package app.property;

public abstract class PropertyAccessor<T, V> {
    private final String name;

    public PropertyAccessor(Class<V> valueType, String str) {
        this.name = str;
    }

    public abstract V getValue(T t);

    /**
     * Every property is read-only unless a subclass overrides this setter.
     */
    public void setValue(T t, V v) {
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    public String getName() {
        return this.name;
    }
}
