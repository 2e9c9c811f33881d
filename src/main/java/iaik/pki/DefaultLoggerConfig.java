/*
 * The default logging set-up that Configurator.init applies before it configures the PKI. The
 * project logs on the channel "pki" through iaik.logging, which the stand-in for the outside
 * toolkit maps onto java.util.logging; this set-up logs that channel from level INFO on.
 */
package iaik.pki;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging set-up for the log channel "pki".
 */
public class DefaultLoggerConfig {

  /**
   * Applies this set-up to the logging system.
   */
  public void apply () {
    Logger.getLogger ("pki").setLevel (Level.INFO);
  }
}
