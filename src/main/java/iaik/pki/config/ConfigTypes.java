package iaik.pki.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * List of valid configuration types that are supported by the ConfigurationFactory.
 */
public interface ConfigTypes {

   
  /** This type represents the plain configuration file type. */
  public static final String PLAIN = "plain";
  
  
  /** This type represents the xml configuration file type. */
  public static final String XML = "xml";
  
  
  /**
   * A set of all configuration types that are supported by the actual implementation.
   */
  public static final Set ALL = new HashSet(Arrays.asList(new String[] {PLAIN, XML}));
  
}
