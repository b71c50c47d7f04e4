/*
 * Stand-in for Google Analytics' ExceptionParser (in package unnamed with the decompiled StackTraceFormatter): turns
 * a caught throwable into the short description an exception hit carries.
 */
package unnamed;

public interface ExceptionFormatter {
    String format(String description, Throwable throwable);
}
