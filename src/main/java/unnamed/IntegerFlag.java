/*
 * A flag whose default is an Integer; it only forwards the name and default to the base
 * constructor.
 */
package unnamed;

final class IntegerFlag extends Flag<Integer> {
    IntegerFlag(String name, Integer defaultValue) {
        super(name, defaultValue);
    }
}
