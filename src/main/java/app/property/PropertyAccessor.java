/*
 * Names a property that can be read from an object of type T. Writing throws
 * UnsupportedOperationException unless a subclass overrides setValue.
 */
package app.property;

public abstract class PropertyAccessor<T, V> {
    private final String name;

    public PropertyAccessor(Class<V> valueType, String name) {
        this.name = name;
    }

    public abstract V getValue(T object);

    public void setValue(T object, V value) {
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    public String getName() {
        return this.name;
    }
}
