package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CookieUtil {
  public enum CookiesSecure {
    TRUE,
    FALSE,
    AUTO
  }

  private static boolean mAddSameSiteNone = true;
  private static CookiesSecure mCookiesSecure = CookiesSecure.AUTO;

  private CookieUtil() {}

  public static Response.ResponseBuilder cookie(
      Response.ResponseBuilder builder, HttpServletRequest request, NewCookie... cookies) {
    if (cookies != null) {
      for (NewCookie cookie : cookies) builder.header("Set-Cookie", cookieToString(cookie, request));
    } else builder.header("Set-Cookie", null);
    return builder;
  }

  private static String cookieToString(NewCookie cookie, HttpServletRequest request) {
    StringBuilder result = new StringBuilder();
    result.append(cookie.toString());

    if (mAddSameSiteNone && canAddSameSiteNone(request)) {
      // SameSite=none must be accompanied by Secure so need to append Secure if the original
      // cookie was not secure
      result.append(";SameSite=none");
      if (!cookie.isSecure()) result.append(";Secure");
    }
    return result.toString();
  }

  private static boolean canAddSameSiteNone(HttpServletRequest request) {
    if (!isSecure(request)) return false;
    String userAgent = request.getHeader("User-Agent");
    if (userAgent != null && !isSameSiteNoneIncompatible(userAgent)) return true;
    return false;
  }

  private static boolean isSecure(HttpServletRequest request) {
    // check if request is on https. It may be possible that application server handles both http
    // and https so we have to check the protocol in the request. In addition the protocol may
    // indicate http only if reverse proxy is handling the process.
    // There maybe a load balancer in front of the server.
    String scheme = request.getScheme();
    switch (mCookiesSecure) {
      case TRUE:
        return true;
      case FALSE:
        return false;
      default:
        {
          if ("https".equalsIgnoreCase(scheme)) return true;
          String header1 = request.getHeader("X-Forwarded-Proto");
          String header2 = request.getHeader("Forwarded");
          return header1 != null && "https".equalsIgnoreCase(header1)
              || header2 != null && header2.toLowerCase().contains("proto=https");
        }
    }
  }

  static boolean isSameSiteNoneIncompatible(String /*nonnull*/ userAgent) {
    return hasWebKitSameSiteBug(userAgent) || dropsUnrecognizedSameSiteCookies(userAgent);
  }

  // exposes isSecure for tests
  static boolean isSecureTest(HttpServletRequest request) {
    return isSecure(request);
  }

  private static boolean hasWebKitSameSiteBug(String /*nonnull*/ userAgent) {
    return isIosVersion(12, userAgent)
        || isMacosxVersion(10, 14, userAgent)
            && (isSafari(userAgent) || isMacEmbeddedBrowser(userAgent));
  }

  private static final Pattern IOS_VERSION_REGEX =
      Pattern.compile(
          // Example agent fragment, where # denotes the version
          // (iP#; CPU OS #_#_# like Mac OS X) AppleWebKit/#.# (KHTML, like Gecko) CriOS/#.# Mobile/#
          // note that a check after the apple webkit fragment leads to false negatives
          "\\(iP.+; CPU .*OS (\\d+)[_\\d]*.*\\) AppleWebKit\\/");
  private static boolean isIosVersion(int major, String /*nonnull*/ userAgent) {
    Matcher matcher = IOS_VERSION_REGEX.matcher(userAgent);
    if (!matcher.find()) return false;
    String version = matcher.group(1);
    return Integer.toString(major).equals(version);
  }

  private static final Pattern MAXOSX_VERSION_REGEX =
      Pattern.compile(
          // Example agent fragment, where # denotes the version
          // (Macintosh; Intel Mac OS X #_#_#) AppleWebKit/#.# (KHTML, like Gecko) Version/#.#
          // note that a check after the apple webkit fragment leads to false negatives
          // This is intended to match desktop mac including Applebot UAs.
          "\\(Macintosh;.*Mac OS X (\\d+)_(\\d+)[_\\d]*.*\\) AppleWebKit\\/");
  private static boolean isMacosxVersion(int major, int minor, String /*nonnull*/ userAgent) {
    Matcher matcher = MAXOSX_VERSION_REGEX.matcher(userAgent);
    if (!matcher.find()) return false;
    String majorVersion = matcher.group(1);
    String minorVersion = matcher.group(2);
    return Integer.toString(major).equals(majorVersion)
        && Integer.toString(minor).equals(minorVersion);
  }

  private static final Pattern IS_SAFARI_REGEX =
      Pattern.compile(
          // Example agents:
          // Mobile:
          // (iPhone; CPU iPhone OS 13_4_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko)
          // Version/13.0.5 Mobile/15E148 Safari/604.1
          // (iPod touch; CPU iPhone OS 12_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko)
          // Mobile/16C101 Version/12.1.4 Safari/604.1
          // Tablet:
          // (iPad; CPU OS 12_0 like Mac OS X) AppleWebKit/604.1.34 (KHTML, like Gecko) Version/12.0
          // Mobile/15E5154f Safari/604.1
          "Version\\/.* Safari\\/");
  private static boolean isSafari(String /*nonnull*/ userAgent) {
    Matcher matcher = IS_SAFARI_REGEX.matcher(userAgent);
    return matcher.find() && !isChromiumBased(userAgent);
  }

  private static final Pattern IS_MAC_EMBEDDED_BROWSER_REGEX =
      Pattern.compile(
          // Example agent:
          // Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_4) AppleWebKit/603.3.8 (KHTML, like Gecko)
          "^Mozilla\\/[\\.\\d]+ \\(Macintosh;.*Mac OS X [_\\d]+\\) "
              + "AppleWebKit\\/[\\.\\d]+ \\(KHTML, like Gecko\\)$");
  private static boolean isMacEmbeddedBrowser(String /*nonnull*/ userAgent) {
    Matcher matcher = IS_MAC_EMBEDDED_BROWSER_REGEX.matcher(userAgent);
    return matcher.find();
  }

  private static boolean dropsUnrecognizedSameSiteCookies(String /*nonnull*/ userAgent) {
    if (isUcBrowser(userAgent)) return !isUcBrowserVersionAtLeast(12, 13, 2, userAgent);

    // Chromium/Chrome specific logic.
    return isChromiumBased(userAgent)
        && isChromiumVersionAtLeast(51, userAgent)
        && !isChromiumVersionAtLeast(67, userAgent);
  }

  private static final Pattern IS_UC_BROWSER = Pattern.compile("UCBrowser\\/");
  private static boolean isUcBrowser(String /*nonnull*/ userAgent) {
    // Example UC Browser agent strings:
    // "Mozilla/5.0 (Linux; U; Android 9; zh-CN; MI 9 Build/PKQ1.181007.001) "
    //     + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 "
    //     + "Chrome/57.0.2987.108 UCBrowser/12.13.2.1206 Mobile Safari/537.36"
    // "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) "
    //     + "Chrome/57.0.2987.108 UBrowser/6.2.4094.1 Safari/537.36"
    return IS_UC_BROWSER.matcher(userAgent).find();
  }

  private static final Pattern UC_BROWSER_VERSION_REGEX =
      Pattern.compile(
          // The version was added at the end: "<name>/<version> ".
          // A regular expression could be used to also support other UC Browsers but the above
          // check makes it redundant.
          "UCBrowser\\/(\\d+)\\.(\\d+)\\.(\\d+)[\\.\\d]* ");
  private static boolean isUcBrowserVersionAtLeast(
      int major, int minor, int build, String /*nonnull*/ userAgent) {
    Matcher matcher = UC_BROWSER_VERSION_REGEX.matcher(userAgent);
    if (!matcher.find()) return false;
    int majorVersion = getVersion(matcher.group(1));
    if (majorVersion < 0) return false;
    int minorVersion = getVersion(matcher.group(2));
    if (minorVersion < 0) return false;
    int buildVersion = getVersion(matcher.group(3));
    if (buildVersion < 0) return false;

    if (majorVersion != major) return majorVersion > major;
    if (minorVersion != minor) return minorVersion > minor;
    // This will return true if the versions are the same and buildVersion == build
    return buildVersion >= build;
  }

  private static int getVersion(String group) {
    if (group != null) {
      try {
        return Integer.parseInt(group);
      } catch (NumberFormatException e) {
      }
    }
    return -1;
  }

  private static final Pattern IS_CHROMIUM_REGEX = Pattern.compile("Chrom(e|ium)");
  private static boolean isChromiumBased(String /*nonnull*/ userAgent) {
    return IS_CHROMIUM_REGEX.matcher(userAgent).find();
  }

  private static final Pattern CHROMIUM_VERSION =
      Pattern.compile(
          // Chrome on iOS does not have its own engine
          // and instead relies on Apple's WebKit engine.
          // This regex works fo Linux, Mac and others though.
          // Example matching agents:
          // Mozilla/5.0 (Linux; U; Android 9; zh-CN; MI 9 Build/PKQ1.181007.001) "
          //     + "AppleWebKit/537.36 (KHTML, like Gecko) "
          //     + "Version/4.0 Chrome/57.0.2987.108 UCBrowser/12.3.2.999 Mobile Safari/537.36"
          "Chrom[^ \\/]+\\/(\\d+)[\\.\\d]* ");
  private static boolean isChromiumVersionAtLeast(int major, String /*nonnull*/ userAgent) {
    Matcher matcher = CHROMIUM_VERSION.matcher(userAgent);
    if (matcher.find()) {
      int majorVersion = getVersion(matcher.group(1));
      if (majorVersion < 0) return false;
      return majorVersion >= major;
    }
    return false;
  }

  public static void addCookie(
      HttpServletResponse response, HttpServletRequest request, NewCookie cookie) {
    // use manual creation to simply add "SameSite=none" if applicable and not contained in
    // cookie.toString()
    String cookieToString = cookieToString(cookie, request);
    if (!response.getHeaders("Set-Cookie").contains(cookieToString))
      response.addHeader("Set-Cookie", cookieToString);
  }

  public static boolean isAddSameSiteNone() {
    return mAddSameSiteNone;
  }

  public static void setAddSameSiteNone(boolean addSameSite) {
    mAddSameSiteNone = addSameSite;
  }

  public static void setCookiesSecure(String cookiesSecure) {
    if (cookiesSecure == null) {
      mCookiesSecure = CookiesSecure.AUTO;
    } else if ("true".equalsIgnoreCase(cookiesSecure)) {
      mCookiesSecure = CookiesSecure.TRUE;
    } else if ("false".equalsIgnoreCase(cookiesSecure)) {
      mCookiesSecure = CookiesSecure.FALSE;
    } else {
      mCookiesSecure = CookiesSecure.AUTO;
    }
  }
}
