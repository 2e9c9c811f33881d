package iaik.pki.config.plain;

import iaik.pki.config.ParserException;

/**
 * Abstract class providing functionality to parse and instantiate configuration Objects from Plain
 * config files.
 */
abstract class AbstractPlainLoader {
  

  /**
   * Read a string parameter value from a section of a plain config file.
   *
   * @param section the section to read the parameter from
   * @param param the parameter to read
   * @param canBeNull if the value to read can also be null
   * @return the string value of the param
   * @throws ParserException if canBeNull==false and the value  of the param is null
   */
  protected static String readString(Section section, String param, boolean canBeNull) throws ParserException {
    // A null section yields null even when canBeNull is false. The other readers do not check the
    // section.
    if (section == null) {
      return null;
    }
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        return null;
      }
      throw new ParserException(
        new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must not be null.").toString(),
        null,
        "PlainConfigFactory:0");
    }
    return section.getParameter(param);
  } 
  

  /**
   * Read an integer parameter value from a section of a plain config file.
   *
   * @param section the section to read the parameter from
   * @param param the parameter to read
   * @param canBeNull if the value to read can also be null
   * @param mustBePositive if the value to read also must be positive or zero
   * @return the int value of the param or -1 if canBeNull==true and value is null
   * @throws ParserException <br> if canBeNull==false and the value for the param is null <br> if the value is
   * not a valid integer <br> if mustBePositive and the value is negative
   */
  protected static int readInt(Section section, String param, boolean canBeNull, boolean mustBePositive) throws ParserException {
    // -1 marks an absent value. Only when mustBePositive is also set can callers tell it apart
    // from a value written in the file.
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        return -1;
      }
      throw new ParserException(
          new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must not be null.").toString(),
          null,
          "PlainConfigFactory:0");
    }
    else {
      try {
        // Text outside int range, e.g. "3000000000", throws NumberFormatException and is reported
        // as not a valid integer.
        int ret = Integer.parseInt(section.getParameter(param));
        // Zero passes; only values below zero are rejected.
        if (mustBePositive && ret< 0) {
          throw new ParserException(
            new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must not be negative.").toString(),
            null,
            "PlainConfigFactory:1");
        }
        return ret;
      }
      // This will happen if the value for the parameter can not be parsed to an integer value.
      catch (NumberFormatException ex) {
        throw new ParserException(
          new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must is not a valid integer.").toString(),
          null,
          "PlainConfigFactory:2");
      }
    }
  } 
  
  
  /**
   * Read a long parameter value from a section of a plain config file.
   *
   * @param section the section to read the parameter from
   * @param param the parameter to read
   * @param canBeNull if the value to read can also be null
   * @return the long value of the param or -1 if canBeNull==true and value is null
   * @throws ParserException <br> if canBeNull==false and the value for the param is null <br> if the value is
   * not a valid long
   */
  protected static long readLong(Section section, String param, boolean canBeNull) throws ParserException {
    // As in readInt, -1L marks absence. With no sign check, an explicit -1 looks the same as a
    // missing value.
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        return -1L;
      }
      throw new ParserException(
              new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must not be null.").toString(),
              null,
              "PlainConfigFactory:0");
    }
    else {
      try {
        return Long.parseLong(section.getParameter(param));
      }
      // This will happen if the value for the parameter can not be parsed to a long value.
      catch (NumberFormatException ex) {
        // Code "PlainConfigFactory:1" is also used by readInt for a negative value.
        throw new ParserException(
          new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must is not a valid long value.").toString(),
          null,
          "PlainConfigFactory:1");
      }
    }
  } 
  

  /**
   * Read a boolean parameter value from a section of a plain config file.
   *
   * @param section the section to read the parameter from
   * @param param the parameter to read
   * @param canBeNull if the value to read can also be null
   * @return the boolean value of the param or false if canBeNull==true and value is null
   * @throws ParserException if canBeNull==false and the value  of the param is null
   */
  protected static boolean readBoolean(Section section, String param, boolean canBeNull) throws ParserException {
    if (section.getParameter(param) == null) {
      if (canBeNull) {
        return false;
      }
      throw new ParserException(
        new StringBuffer("Parameter ").append(param).append(" of section ").append(section.getName()).append(" must not be null.").toString(),
        null,
        "PlainConfigFactory:0");
    }
    // Only "true" in any case gives true. "yes", "1" or a typo silently read as false.
    return Boolean.valueOf(section.getParameter(param)).booleanValue();
  } 
  

}
