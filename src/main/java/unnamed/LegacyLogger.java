/*
 * A deprecated logging contract: set a tag, log info and warnings, and read a level.
 */
package unnamed;

/**
 * Deprecated logger interface.
 */
@Deprecated
public interface LegacyLogger {

  @Deprecated
  void setTag(String tag);

  @Deprecated
  void info(String info);

  @Deprecated
  void warn(String warn);

  @Deprecated
  int getLevel();
}
