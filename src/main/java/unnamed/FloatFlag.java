/*
 * A flag whose default is a Float; it only forwards the name and default to the base constructor.
 */
package unnamed;

final class FloatFlag extends Flag<Float> {
    FloatFlag(String name, Float defaultValue) {
        super(name, defaultValue);
    }
}
