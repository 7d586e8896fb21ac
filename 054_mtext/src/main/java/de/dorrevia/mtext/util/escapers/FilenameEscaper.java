package de.dorrevia.mtext.util.escapers;

/**
 * Escapes a String to be used as a filename.
 *
 */
public class FilenameEscaper {
  private static final CharEscaper INSTANCE;
  static {
    CharEscaperBuilder builder = new CharEscaperBuilder();
    // Each listed character gets the replacement "_" in filenames.
    builder.addEscapes("?*:/\\'\"\t\r\n|<>".toCharArray(), "_");
    INSTANCE = builder.toEscaper();
  }

  public static String escape(String value) {
    return INSTANCE.escape(value);
  }
  
  /**
   * This is an instance method, yet every object returns the same shared escaper.
   */
  public Escaper getInstance() {
    return INSTANCE;
  }
}
