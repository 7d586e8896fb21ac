/*
 * Resolves a resource reference, given as an href and an optional base, into a base folder, a
 * document name, the parsed query and the fragment. Any scheme other than mtx on the href or the
 * base gives null, as do names rejected as invalid folder names and names whose folder is not
 * absolute. QueryParser reads known keys case-insensitively and keeps every other pair in order
 * for rebuilding.
 */
package de.dorrevia.mtext.resource;

import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ResourceLocation
{
  public static final String MTX_SCHEME = "mtx";
  public static final String MTX_SCHEME_PREFIX = MTX_SCHEME + ":";

  /**
   * The value is null for an expression that has no '=' part.
   */
  public static class QueryKeyValuePair
  {
    private final String mKey;
    private final String mValue;

    public QueryKeyValuePair(String key, String value)
    {
      super();
      mKey = key;
      mValue = value;
    }

    public String getKey()
    {
      return mKey;
    }

    public String getValue()
    {
      return mValue;
    }
  }

  public static class QueryParser
  {
    private ResourceType mResourceType;
    private Date mValidAt;
    private Date mGlobalTs;
    private String mHash;
    private List<QueryKeyValuePair> mQueryParts;
    private boolean mResourceTypeSet;

    public QueryParser(String query) throws ParseException
    {
      mResourceType = ResourceType.GENERIC;
      mValidAt = null;
      mGlobalTs = null;
      mResourceTypeSet = false;
      mQueryParts = new ArrayList<QueryKeyValuePair>();
      parse(query);
    }

    /**
     * Returns null instead of throwing when no tokens remain, which is how a missing key or value
     * shows up.
     */
    private String nextToken(StringTokenizer tokenizer)
    {
      if (tokenizer.hasMoreElements())
        return tokenizer.nextToken();
      else
        return null;
    }

    private void parse(String query) throws ParseException
    {
      if (query == null)
        return;

      // StringTokenizer skips empty tokens, so "a&&b" yields two expressions and "k==v" gives key
      // k and value v. In "k=v=w" the third token w is dropped.
      StringTokenizer queryTokenizer = new StringTokenizer(query, "&");
      String expr;
      while ((expr = nextToken(queryTokenizer)) != null)
      {
        StringTokenizer exprTokenizer = new StringTokenizer(expr, "=");
        String key = nextToken(exprTokenizer);
        String value = nextToken(exprTokenizer);
        parseExpr(key, value);
      }
    }

    private void parseExpr(String key, String value) throws ParseException
    {
      // A later occurrence of a key overwrites an earlier one, and validat and validatts both set
      // the same date, so the last one wins. A known key without a value, other than hash, is kept
      // as an ordinary part with a null value.
      String lowerKey = key.toLowerCase();

      if ("resourcetype".equals(lowerKey) && value != null)
      {
        // The enum lookup is case-sensitive and throws IllegalArgumentException for an unknown
        // name. The timestamp branches below throw NumberFormatException on non-numeric text, and
        // neither exception is caught here.
        mResourceType = ResourceType.valueOf(value);
        mResourceTypeSet = true;
      }
      else if ("validat".equals(lowerKey) && value != null)
      {
        mValidAt = parseDate(value);
      }
      else if ("validatts".equals(lowerKey) && value != null)
      {
        mValidAt = new Date(Long.parseLong(value));
      }
      else if ("globalts".equals(lowerKey) && value != null)
      {
        mGlobalTs = new Date(Long.parseLong(value));
      }
      else if ("hash".equals(lowerKey))
      {
        mHash = value;
      }
      else
      {
        mQueryParts.add(new QueryKeyValuePair(key, value));
      }
    }

    /**
     * Tries a full English date-time format and then two fixed patterns in turn. Only the last
     * pattern's ParseException reaches the caller, and a NumberFormatException from it is
     * rewrapped as a ParseException at offset 0.
     */
    private Date parseDate(String value) throws ParseException
    {
      try
      {
        DateFormat dateFormatDefault = DateFormat
            .getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);

        return dateFormatDefault.parse(value);
      }
      catch (ParseException | NumberFormatException e1)
      {
        try
        {
          // Friday, Dec 14, 2018 1:37:46 PM UTC
          // Java 8
          DateFormat dateFormatJava8 = new SimpleDateFormat("EEEEE, MMM d, yyyy h:mm:ss a z", Locale.ENGLISH);

          return dateFormatJava8.parse(value);
        }
        catch (ParseException | NumberFormatException e2)
        {
          try
          {
            DateFormat dateFormatJava11 = new SimpleDateFormat("EEEEE, MMM d, yyyy 'at' h:mm:ss a zzzzz",
                Locale.ENGLISH);

            return dateFormatJava11.parse(value);
          }
          catch (NumberFormatException e3)
          {
            ParseException parseException = new ParseException(e3.getMessage(), 0);
            parseException.initCause(e3);
            throw parseException;
          }
        }
      }
    }

    public ResourceType getResourceType()
    {
      return mResourceType;
    }

    public Date getValidAt()
    {
      return mValidAt;
    }

    public String getHash()
    {
      return mHash;
    }

    public Iterator<QueryKeyValuePair> getQueryParts()
    {
      return mQueryParts.iterator();
    }

    /**
     * Joins the kept parts as key=value with '&' in their original order; a part without a value
     * is written with the text null.
     */
    public String getQueryPartsString()
    {
      String result = "";
      for (QueryKeyValuePair part : mQueryParts)
      {
        if (result.length() > 0)
          result += "&";
        result += part.getKey() + "=" + part.getValue();
      }

      return result;
    }

    public boolean isResourceTypeSet()
    {
      return mResourceTypeSet;
    }

    public Date getGlobalTs()
    {
      return mGlobalTs;
    }
  }

  private final FolderName mBase;
  private final DocumentName mName;
  private final String mFragment;
  private final QueryParser mParser;

  private ResourceLocation(FolderName base, DocumentName name, QueryParser parser, String fragment)
  {
    mBase = base;
    mName = name;
    mParser = parser;
    mFragment = fragment;
  }

  public FolderName getBase()
  {
    return mBase;
  }

  public DocumentName getName()
  {
    return mName;
  }

  public QueryParser getParser()
  {
    return mParser;
  }

  public String getFragment()
  {
    return mFragment;
  }

  public static boolean isForeignResource(String href, String base)
  {
    if (isForeignScheme(href))
      return true;
    if (base != null)
    {
      if (isForeignScheme(base))
        return true;
    }

    return false;
  }

  private static boolean isForeignScheme(String uri)
  {
    int pos = uri.indexOf(':');
    if (pos < 0)
    {
      return false;
    }
    String scheme = uri.substring(0, pos);
    for (char c : new char[] { '?', '#', '/' })
    {
      if (scheme.indexOf(c) >= 0)
      {
        return false;
      }
    }

    if (scheme.length() == 0 || scheme.equalsIgnoreCase(MTX_SCHEME))
      return false;
    else
      return true;
  }

  public static ResourceLocation resolveResourceLocation(String href, String base)
      throws URISyntaxException, ParseException
  {
    // An empty base is treated like no base.
    if (base != null && base.equals(""))
    {
      base = null;
    }

    if (isForeignResource(href, base))
    {
      return null;
    }

    String scheme = null;
    URI baseUri = null;
    if (base != null)
    {
      baseUri = URIEscaper.toUri(base);

      scheme = baseUri.getScheme();
    }

    // Query and fragment are read from the full href. The href is then re-parsed from the text
    // before its first '?', so the scheme-specific part used for the name carries no query.
    URI hrefUri = URIEscaper.toUri(href);
    String query = hrefUri.getQuery();
    String fragment = hrefUri.getFragment();

    int queryIndex = href.indexOf('?');
    if (queryIndex != -1)
    {
      String hrefPath = href.substring(0, queryIndex);
      hrefUri = URIEscaper.toUri(hrefPath);
    }
    // Without a base, the href's scheme is used. With a base, the base's scheme holds unless the
    // href names a different one, so base "mtx:x" and a scheme-less href resolve as mtx.
    if (baseUri == null)
    {
      scheme = hrefUri.getScheme();
    }
    else if (scheme != null && hrefUri.getScheme() != null && !scheme.equals(hrefUri.getScheme()))
    {
      scheme = hrefUri.getScheme();
    }

    if (scheme == null || scheme.equalsIgnoreCase(MTX_SCHEME))
    {
      QueryParser parser = new QueryParser(query);

      FolderName baseFolder = null;
      if (baseUri != null)
      {
        // Both the base path and the href path have '/' replaced by '\' before they are turned
        // into names.
        baseFolder = FolderName.fromResourcePath(baseUri.getSchemeSpecificPart().replace('/', '\\'));
        baseFolder = baseFolder.resolveFragmentName();
      }

      DocumentName name;
      String schemeSpecificPart = hrefUri.getSchemeSpecificPart();
      try
      {
        name = DocumentName.fromResourceName(schemeSpecificPart.replace('/', '\\'));
      }
      catch (InvalidFolderNameException e)
      {
        return null;
      }

      // Absoluteness is checked on the base folder when there is one, otherwise on the name's own
      // folder. The returned location's base is the base folder either way, so it is null when no
      // base was given.
      FolderName folder;
      if (baseFolder != null)
        folder = baseFolder;
      else
        folder = name.getFolderName();
      if (folder != null && folder.isAbsolute())
      {
        return new ResourceLocation(baseFolder, name, parser, fragment);
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }
}
