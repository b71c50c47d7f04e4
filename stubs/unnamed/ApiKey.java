/*
 * Stand-in for Play services' API key (obfuscated in the app; in package unnamed with the decompiled connectionless
 * client callbacks): names one Play services API; keys with the same name are equal.
 */
package unnamed;

public final class ApiKey<O> {
    private final String name;

    public ApiKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApiKey && ((ApiKey<?>) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
