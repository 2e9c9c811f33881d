/*
 * Platform constants shared by the whole library.
 */
package iaik.pki.utils;

/**
 * Constants of the platform the library runs on.
 */
public interface Constants {

  /**
   * The line separator of the platform.
   */
  public static final String LINE_SEPARATOR = System.getProperty ("line.separator");

  /**
   * The file separator of the platform.
   */
  public static final String FILE_SEPARATOR = System.getProperty ("file.separator");
}
