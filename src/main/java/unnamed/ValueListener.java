/*
 * Callback that receives the wrapped string value when it changes.
 */
package unnamed;

public interface ValueListener {
    void onValueChanged(StringWrapper value);
}
