/*
 * Stand-in for Play services' task completion listener (obfuscated in the app; in package unnamed with the
 * decompiled connectionless client callbacks).
 */
package unnamed;

public interface ResultCallback2<T> {
    void onResult(Result<T> result);
}
