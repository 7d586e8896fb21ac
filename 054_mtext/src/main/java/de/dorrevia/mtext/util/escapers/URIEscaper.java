package de.dorrevia.mtext.util.escapers;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Escapes a String to be used as an URI, including allowed characters
 * in path definitions.
 *
 */
public class URIEscaper {
  /**
   * The listed characters stay unencoded; false keeps spaces from becoming '+'.
   */
  private static final Escaper URI_ESCAPER = new PercentEscaper("-_.!~*'()@:$,;/?:=&", false /* do not encode into plus sign*/ ); 

  public static String escape(String uri) {
    // uri must not be null.
    return URI_ESCAPER.escape(uri.replace('\\', '/')); // also replace backslash with slash!
  }

  public static URI toUri(String str) throws URISyntaxException {
    URI uri;
    try {
      uri = new URI(str);
    }
    catch (URISyntaxException e) {
      // Only a string that fails to parse is escaped, so a valid URI is not encoded a second time.
      uri = new URI(escape(str));
    }
    return uri;
  }

  public static String toValidURIString(String str) {
    URI uri;
    try {
      uri =  toUri(str);
    }
    catch (URISyntaxException e) {
      // If even the escaped form fails to parse, the input is returned unchanged.
      return str;
    }
    return uri.toASCIIString();
  }
}
