/*
 * A flag whose default is a Boolean; it only forwards the name and default to the base
 * constructor.
 */
package unnamed;

final class BooleanFlag extends Flag<Boolean> {
    BooleanFlag(String name, Boolean defaultValue) {
        super(name, defaultValue);
    }
}
