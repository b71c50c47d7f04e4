/*
 * A flag whose default is a Long; it only forwards the name and default to the base constructor.
 */
package unnamed;

final class LongFlag extends Flag<Long> {
    LongFlag(String name, Long defaultValue) {
        super(name, defaultValue);
    }
}
