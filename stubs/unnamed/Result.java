/*
 * Stand-in for Play services' task result (obfuscated in the app; in package unnamed with the decompiled
 * connectionless client callbacks): a value, or the exception that kept it from being had.
 */
package unnamed;

public final class Result<T> {
    private final T value;
    private final Exception exception;

    private Result(T value, Exception exception) {
        this.value = value;
        this.exception = exception;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> failure(Exception exception) {
        return new Result<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
