/*
 * The default logging set-up that Configurator.init applies before it configures the PKI. The
 * project logs on the channel "pki" through iaik.logging, which the stand-in for the outside
 * toolkit maps onto java.util.logging. This set-up only sets the level of that channel, and only
 * when one was given, so the default instance leaves the logging configuration as it is.
 */
package iaik.pki;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging set-up for the log channel "pki".
 */
public class DefaultLoggerConfig {

  // ---------------------------------------------------------------------------

  /**
   * The name of the log channel used throughout the project.
   */
  public static final String CHANNEL = "pki";

  /**
   * The level to set, or null to keep the configured one.
   */
  protected Level level_;

  // ---------------------------------------------------------------------------

  /**
   * Creates a set-up that leaves the logging configuration unchanged.
   */
  public DefaultLoggerConfig () {
    this (null);
  }

  /**
   * Creates a set-up that sets the level of the channel "pki".
   *
   * @param level the level to set, or null to keep the configured one
   */
  public DefaultLoggerConfig (final Level level) {
    level_ = level;
  }

  // ---------------------------------------------------------------------------

  /**
   * Returns the level this set-up sets.
   *
   * @return the level, or null if the configured one is kept
   */
  public Level getLevel () {
    return level_;
  }

  /**
   * Applies this set-up to the logging system.
   */
  public void apply () {
    if (level_ != null) {
      Logger.getLogger (CHANNEL).setLevel (level_);
    }
  }
}
