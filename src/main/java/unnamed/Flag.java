/*
 * A base class for named configuration flags of value type T; each instance keeps its name and
 * default value. Static factories create the Float, Integer, Long, String and Boolean subclasses.
 * The static lock, store, generation counter and permission name are shared by every flag.
 */
package unnamed;

public abstract class Flag<T> {
    private static int generation = 0;
    private static String gservicesPermission = "com.google.android.providers.gsf.permission.READ_GSERVICES";
    private static final Object lock = new Object();
    private static Flag.FlagStore store = null;
    private T cachedValue = null;
    protected final T defaultValue;
    protected final String name;

    protected Flag(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static Flag<Float> defineFloat(String name, Float value) {
        return new FloatFlag(name, value);
    }

    public static Flag<Integer> defineInteger(String name, Integer value) {
        return new IntegerFlag(name, value);
    }

    public static Flag<Long> defineLong(String name, Long value) {
        return new LongFlag(name, value);
    }

    public static Flag<String> defineString(String name, String value) {
        return new StringFlag(name, value);
    }

    /**
     * Takes a primitive boolean, which is autoboxed to a Boolean default.
     */
    public static Flag<Boolean> defineBoolean(String name, boolean value) {
        return new BooleanFlag(name, value);
    }

    interface FlagStore {
    }
}
