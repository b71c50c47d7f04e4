package unnamed;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Formatter that will extract the name of the {@link Throwable}, and, if possible, a short
 * description of the first stack frame that is part of a caller-indicated set of packages of
 * interest. If no such frame is found, the formatter will instead use the top stack frame as
 * fallback.
 * <p>
 * The reported description will contain a partial stack frame description and an optional
 * app-supplied descriptor as well.
 */
public class StackTraceFormatter implements ExceptionFormatter {

  private final TreeSet<String> knownPackages = new TreeSet<String>();

  /**
   * Construct a StackTraceFormatter.
   *
   * @param context Context for the application.
   * @param knownPackages List of package names to be treated as in-app.
   */
  public StackTraceFormatter(Context context, Collection<String> knownPackages) {
    setPackages(context, knownPackages);
  }

  /**
   * Formats the given throwable and returns the formatted version.
   *
   * @param description the situation in which the throwable was caught.
   * @param t the throwable to format.
   */
  @Override
  public String format(String description, Throwable t) {
    // Reports the deepest cause, not the wrapper that was caught. The result looks like
    // "IllegalStateException (@Foo:bar:42) {on click}".
    return buildMessage(
        rootCause(t), findAppFrame(rootCause(t)), description);
  }

  protected String buildMessage(Throwable rootCause,
                                StackTraceElement targetFrame,
                                String description) {
    StringBuilder message = new StringBuilder();
    message.append(rootCause.getClass().getSimpleName());

    if (targetFrame != null) {
      // Splits on a literal dot, so "a.b.Foo$Inner" yields "Foo$Inner". The line number may be
      // negative when the frame has none.
      String[] classHierarchy = targetFrame.getClassName().split("\\.");
      String className = "unknown";
      if (classHierarchy != null && classHierarchy.length > 0) {
        // Use just the class filename, without package.
        className = classHierarchy[classHierarchy.length - 1];
      }
      message.append(
          String.format(
              " (@%s:%s:%s)",
              className,
              targetFrame.getMethodName(),
              targetFrame.getLineNumber()));
    }
    // A null description leaves out the braces entirely.
    if (description != null) {
      message.append(String.format(" {%s}", description));
    }
    return message.toString();
  }

  protected Throwable rootCause(Throwable t) {
    // Follows getCause until it returns null, so a throwable with no cause is returned as is.
    while (t.getCause() != null) {
      t = t.getCause();
    }
    return t;
  }

  /**
   * Both arguments may be null. When a context is given, the application's package name is always
   * added.
   */
  public void setPackages(Context context, Collection<String> knownPackages) {
    this.knownPackages.clear();
    Set<String> packages = new HashSet<String>();
    if (knownPackages != null) {
      packages.addAll(knownPackages);
    }
    if (context != null) {
      packages.add(context.getApplicationContext().getPackageName());
    }
    // Find a compact list of packages to check during stack unwind:
    for (String pkg : packages) {
      boolean include = true;
      for (String existing : this.knownPackages) {
        if (pkg.startsWith(existing)) {
          // Package already covered by an existing entry.
          include = false;
          continue;
        }
        if (existing.startsWith(pkg)) {
          // Replace existing entry with shorter version.
          this.knownPackages.remove(existing);
        }
        // Stop at the first entry that does not cover the package.
        break;
      }
      if (include) {
        this.knownPackages.add(pkg);
      }
    }
  }

  /**
   * Analyze the given Throwable and try to find the first stack frame that is from one of the
   * packages the caller has identified as app-defined.
   *
   * @param t Throwable to be examined.
   * @return First stack frame from an app-defined package, if any. If none found, return the
   * top stack frame.
   */
  protected StackTraceElement findAppFrame(Throwable t) {
    StackTraceElement[] frames = t.getStackTrace();
    // A null result makes buildMessage leave out the location part.
    if (frames == null || frames.length == 0) {
      // No stack.
      return null;
    }
    for (StackTraceElement frame : frames) {
      String className = frame.getClassName();
      for (String pkg : knownPackages) {
        // This is a plain string prefix match, so "com.foo" also matches classes in "com.foobar".
        if (className.startsWith(pkg)) {
          // Return first frame from known package.
          return frame;
        }
      }
    }
    // No frames from app package, so just return the head frame.
    return frames[0];
  }
}
