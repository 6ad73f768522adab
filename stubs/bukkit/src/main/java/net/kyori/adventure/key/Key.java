// Stand-in for Adventure's Key (reached by reflection through Paper): a `namespace:value` name.
package net.kyori.adventure.key;

public interface Key {
    static Key key(String namespace, String value) {
        return new SimpleKey(namespace, value);
    }
}

/** The one kind of key made here; equal when namespace and value are. */
record SimpleKey(String namespace, String value) implements Key {
    @Override
    public String toString() { return namespace + ":" + value; }
}
