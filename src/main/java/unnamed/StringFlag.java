/*
 * A flag whose default is a String; it only forwards the name and default to the base constructor.
 */
package unnamed;

final class StringFlag extends Flag<String> {
    StringFlag(String name, String defaultValue) {
        super(name, defaultValue);
    }
}
