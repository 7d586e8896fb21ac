package de.dorrevia.mtext.util.escapers;

/**
 * An escaper for the String content to be used in style definitions.
 *
 * <p>This class handles only escaping mechanisms for style names and CSS text definitions,
 * other HTML-based escaping mechanisms have to be added if needed from other sources.
 *
 */
public class CSSEscaper {
  /**
   * Static utility class; it is never instantiated.
   */
  private CSSEscaper() {}

  /**
   * Returns true, if the passed style name is valid.
   * @param styleName The style name to check.
   * @return True, if style name is valid, otherwise false.
   */
  public static boolean isValidStyleName(String styleName) {
    if (styleName == null) return false;
    int len = styleName.length();
    if (len == 0) return false;

    // A space separates several style names, so each word after a space must again start with a
    // letter. "Big title" is valid, "Title 2a" is not.
    boolean firstChar = true;
    for (int i = 0; i < styleName.length(); i++) {
      char c = styleName.charAt(i);
      if (c == ' ') {
        firstChar = true;
        continue;
      }
      boolean basicLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
      // The "digit" group also covers underscore and hyphen. These may follow a letter but never
      // start a word.
      boolean digit = (c >= '0' && c <= '9') || (c == '_' || c == '-');
      if ((firstChar && !basicLetter) || (!(digit || basicLetter))) return false;
      firstChar = false;
    }
    return true;
  }

  /**
   * Returns true, if the passed value is a valid css identifier.
   * @param value The value to check.
   * @return True, if value is valid, otherwise false.
   */
  public static boolean isValidIdentifier(String value) {
    if (value == null) return false;
    int len = value.length();
    if (len == 0) return false;

    // Unlike isValidStyleName, a space is rejected here, so only a single word is accepted.
    boolean firstChar = true;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      boolean basicLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
      boolean digit = (c >= '0' && c <= '9') || (c == '_' || c == '-');
      if ((firstChar && !basicLetter) || (!(digit || basicLetter))) return false;
      firstChar = false;
    }
    return true;
  }

  /**
   * Normalizes the passed style name to a valid style name, replacing
   * invalid characters with valid ones, etc. <br>
   * If the passed style name is valid, the same name is returned.
   * @param styleName The style name to normalize.
   * @return The normalized style name.
   */
  public static String normalizeStyleName(String styleName) {
    // A valid name is returned unchanged, as the same reference.
    boolean valid = isValidStyleName(styleName);
    if (valid) return styleName;
    // first replace all unicode characters with base + accent form: á => a',
    // then fitler out the accent characters
    styleName = java.text.Normalizer.normalize(styleName, java.text.Normalizer.Form.NFD);

    StringBuilder result = new StringBuilder(styleName.length());
    boolean firstChar = true;
    for (int i = 0; i < styleName.length(); i++) {
      char c = styleName.charAt(i);
      if (c == ' ') {
        firstChar = true;
        result.append(' ');
        continue;
      }
      boolean basicLetter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
      boolean digit = (c >= '0' && c <= '9') || (c == '_' || c == '-');
      // A word starting with a digit, underscore or hyphen gets an 'A' prefix, e.g. "1st" becomes
      // "A1st".
      if (!basicLetter && (firstChar && digit)) {
        // a name must not start with a digit, so prefix it with a letter
        result.append('A');
        result.append(c);
        firstChar = false;
        continue;
      }
      // Other characters are dropped, such as accents split off by NFD. At a word start one 'A' is
      // kept in their place, so "#x" becomes "Ax".
      if (!digit && !basicLetter) {
        if (firstChar) result.append('A');
        firstChar = false;
        continue;
      }
      firstChar = false;
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Normalizes the passed value so that it can be used as an CSS ID.
   * @param value The unnormalized value.
   * @return The normalized value.
   */
  public static String normalizeCSSId(String value) {
   // Spaces become underscores first, so the result is one word, e.g. " a" becomes "_a" and then
   // "A_a". The value must not be null.
   return normalizeStyleName(value.replace(' ', '_'));
  }
  
  /**
   * Escapes the given string so that it can be used as a
   * string for css file definitions, e.g. content: "text here"
   * @param value The non-escaped string.
   * @return The escaped string.
   */
  public static String escapeCSSString(String value) {
    // Null and empty input are returned as they are.
    if (value == null || value.length() == 0) return value;
    StringBuilder result = new StringBuilder();

    int len = value.length();
    for (int i = 0; i < len; i++) {
      char c = value.charAt(i);
      if (needEscape(c)) {
        // a problematic character is quoted with a backslash,
        // followed by its hexadecimal unicode value
        result.append("\\");
        // Lowercase hex without padding, e.g. a double quote becomes \22.
        result.append(Integer.toHexString(c));

        // a space ends the escape if the next character could be read as part of it
        char next = (i + 1) < len ? value.charAt(i+1) : 0;
        // CSS takes one whitespace after a hex escape as its end, so a space is added before a hex
        // digit or a space. For example a"b becomes a\22 b. At the end of the string next is 0 and
        // nothing is added.
        if (next == ' ' || (next >= 'a' && next <= 'f')
                || (next >= 'A' && next <= 'F') || (next >= '0' && next <= '9')) {
          result.append(' ');
        }
      }
      else {
        result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Only quotes, angle brackets, backslash and line breaks are escaped; all others are copied
   * unchanged.
   */
  private static boolean needEscape(char c) {
    if (c == '\"' || c == '\'' || c == '<' || c == '>' || c == '\\'
            || c == '\n' || c == '\r' || c == '\f') return true;
    return false;
  }
}
