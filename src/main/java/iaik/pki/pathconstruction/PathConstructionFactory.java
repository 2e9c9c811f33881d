/*
 * Hands out certification path constructors, a new one on every call, so that each PKIModule
 * gets its own with its own timeout.
 */
package iaik.pki.pathconstruction;

/**
 * Factory of {@link CertPathConstructor} instances.
 */
public class PathConstructionFactory {

  /**
   * Not to be instantiated.
   */
  protected PathConstructionFactory() {
  }

  /**
   * Returns a new certification path constructor.
   *
   * @return a new path constructor
   */
  public static CertPathConstructor getCertPathConstructor() {
    return new DefaultCertPathConstructor();
  }
}
