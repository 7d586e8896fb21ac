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

/**
 * A resolved mtx: reference made up of the document name, the folder from the base URI, the parsed
 * query and the fragment. Instances come only from resolveResourceLocation.
 */
public class ResourceLocation {
	public static final String MTX_SCHEME = "mtx";

	public static final String MTX_SCHEME_PREFIX = MTX_SCHEME + ":";

	/**
	 * A query entry that QueryParser does not consume itself. The value is null when the entry had
	 * no '='.
	 */
	public static class QueryKeyValuePair {
		private final String mKey;

		private final String mValue;

		public QueryKeyValuePair(final String key, final String value) {
			mKey = key;
			mValue = value;
		}

		public String getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Parses the query of an mtx: URI. The keys resourcetype, validat, validatts, globalts and
	 * hash are matched regardless of case and consumed. All other entries are kept in order.
	 */
	public static class QueryParser {
		/**
		 * GENERIC is the default; isResourceTypeSet tells it apart from an explicit
		 * resourcetype=GENERIC.
		 */
		private ResourceType mResourceType = ResourceType.GENERIC;

		private Date mValidAt = null;

		private Date mGlobalTs = null;

		private boolean mResourceTypeSet = false;

		private String mHash;

		private List<QueryKeyValuePair> mQueryParts = new ArrayList<>();

		public QueryParser(final String query) throws ParseException {
			parse(query);
		}

		/**
		 * Returns null instead of throwing once the tokenizer is exhausted, which ends the loops
		 * in parse.
		 */
		private String nextToken(final StringTokenizer tokenizer) {
			if (tokenizer.hasMoreElements()) {
				return tokenizer.nextToken();
			} else {
				return null;
			}
		}

		/**
		 * A null query leaves every default in place. StringTokenizer skips empty segments, so
		 * "a=1&&b=2" gives two entries. Only the first two '='-separated tokens are used: "k=a=b"
		 * gives key "k" and value "a".
		 */
		private void parse(final String query) throws ParseException {
			if (query == null) {
				return;
			}

			StringTokenizer queryTokenizer = new StringTokenizer(query, "&");
			String expr = null;
			while ((expr = nextToken(queryTokenizer)) != null) {
				StringTokenizer exprTokenizer = new StringTokenizer(expr, "=");
				String key = nextToken(exprTokenizer);
				String value = nextToken(exprTokenizer);
				parseExpr(key, value);
			}
		}

		/**
		 * For known keys, a later entry overrides an earlier one. A known key other than hash that
		 * has no value is kept as a plain query part instead.
		 */
		private void parseExpr(final String key, final String value) throws ParseException {
			String lowerKey = key.toLowerCase();

			if ("resourcetype".equals(lowerKey) && value != null) {
				// The match is case sensitive, and an unknown name raises
				// IllegalArgumentException, not ParseException.
				mResourceType = ResourceType.valueOf(value);
				mResourceTypeSet = true;
			} else if ("validat".equals(lowerKey) && value != null) {
				// validat holds a textual date and validatts holds epoch milliseconds. Both set
				// the same field, so whichever comes last wins.
				mValidAt = parseDate(value);
			} else if ("validatts".equals(lowerKey) && value != null) {
				mValidAt = new Date(Long.parseLong(value));
			} else if ("globalts".equals(lowerKey) && value != null) {
				// Long.parseLong throws NumberFormatException for a non-numeric value; a value of
				// 0 gives the epoch.
				mGlobalTs = new Date(Long.parseLong(value));
			} else if ("hash".equals(lowerKey)) {
				mHash = value;
			} else {
				mQueryParts.add(new QueryKeyValuePair(key, value));
			}
		}

		/**
		 * A ParseException from the last pattern propagates. A NumberFormatException there is
		 * wrapped in a ParseException at offset 0, so callers handle only one type.
		 */
		private Date parseDate(final String value) throws ParseException {
			try {
				DateFormat dateFormatDefault = DateFormat.getDateTimeInstance(DateFormat.FULL,
						DateFormat.FULL, Locale.ENGLISH);
				return dateFormatDefault.parse(value);
			} catch (ParseException | NumberFormatException excLevel1) {
				try {
					// fallback for Java 8
					DateFormat dateFormatJava8 =
							new SimpleDateFormat("EEEEE, MMM d, yyyy h:mm:ss a z", Locale.ENGLISH);
					return dateFormatJava8.parse(value);
				} catch (ParseException | NumberFormatException excLevel2) {
					try {
						// fallback for Java 11
						DateFormat dateFormatJava11 =
								new SimpleDateFormat("EEEEE, MMM d, yyyy 'at' h:mm:ss a zzzzz", Locale.ENGLISH);
						return dateFormatJava11.parse(value);
					} catch (NumberFormatException e) {
						ParseException parseException = new ParseException(e.getMessage(), 0);
						parseException.initCause(e);
						throw parseException;
					}
				}
			}
		}

		public ResourceType getResourceType() {
			return mResourceType;
		}

		public Date getValidAt() {
			return mValidAt;
		}

		public String getHash() {
			return mHash;
		}

		public Iterator<QueryKeyValuePair> getQueryParts() {
			return mQueryParts.iterator();
		}

		/**
		 * Rebuilds the unconsumed entries as key=value joined by '&' in their original order. For
		 * example, "x=1&hash=abc&y=2" gives "x=1&y=2".
		 */
		public String getQueryPartsString() {
			String result = "";
			Iterator it = mQueryParts.iterator();
			while (it.hasNext()) {
				QueryKeyValuePair part = (QueryKeyValuePair) it.next();
				if (result.length() > 0) {
					result += "&";
				}
				result += part.getKey() + (part.getValue() != null ? "=" + part.getValue() : "");
			}
			return result;
		}

		public boolean isResourceTypeSet() {
			return mResourceTypeSet;
		}

		public Date getGlobalTs() {
			return mGlobalTs;
		}
	}

	private final FolderName mBase;

	private final DocumentName mName;

	private final QueryParser mParser;

	private final String mFragment;

	private ResourceLocation(final FolderName base, final DocumentName name, final QueryParser parser, String
			fragment) {
		mBase = base;
		mName = name;
		mParser = parser;
		mFragment = fragment;
	}

	/**
	 * Returns the base of the URI
	 * 
	 * @return The base of the URI
	 */
	public FolderName getBase() {
		// Null when resolved without a base; the folder check then used the name's own folder.
		return mBase;
	}

	/**
	 * Returns the name of the URI
	 * 
	 * @return The document name of the URI
	 */
	public DocumentName getName() {
		return mName;
	}

	/**
	 * Returns the parser for the query of the URI
	 * 
	 * @return the parser for the query
	 */
	public QueryParser getParser() {
		return mParser;
	}

	/**
	 * Returns the fragment of the URI
	 * 
	 * @return fragment of the URI
	 */
	public String getFragment() {
		return mFragment;
	}

	/**
	 * Returns true, if href or base is a foreign resource (data: mailto:,
	 * external http: ...)
	 * 
	 * @param href
	 * @param base
	 * @return true for http/data/mailto, false for others
	 */
	public static boolean isForeignResource(final String href, final String base) {
		if (isForeignScheme(href)) {
			return true;
		}
		if (base != null && isForeignScheme(base)) {
			return true;
		}

		return false;
	}

	private static boolean isForeignScheme(final String uri) {

		int colonIndex = uri.indexOf(':');
		if (colonIndex < 0) {
			return false;
		}

		String scheme = uri.substring(0, colonIndex);
		char[] illegalChars = new char[] { '?', '#', '/' };
		for (char c : illegalChars) {
			if (scheme.indexOf(c) >= 0) {
				return false;
			}
		}

		return scheme.length() != 0 && !scheme.equalsIgnoreCase(MTX_SCHEME);
	}

	/**
	 * Resolves the URI to a resource location. The href is an URI such as <code>/test/Test.text.jsp</code> or
	 * <code>../Test.text.jsp</code>. This method converts it to an URI consisting of the container project
	 * and the real document name, in this the previous URI within the project <code>Templates</code>
	 * would be converted to one consisting of the project <code>Templates</code> and the document name
	 * <code>/test/Test.text.jsp</code>.
	 * 
	 * @param href
	 *            The URI which should be resolved.
	 * @param base
	 *            The base URI which is used to resolve the previous URI.
	 * 
	 * @return The URI, consisting of the container project and the real
	 *         document name. Returns <code>null</code> if the URI does not
	 *         point to an internal resource (http, mailto, ...).
	 * @throws URISyntaxException
	 *             If a syntax error occurs while parsing the URI.
	 * @throws ParseException
	 *             If a syntax error occurs while parsing the query clause of
	 *             the URI.
	 */
	public static ResourceLocation resolveResourceLocation(final String href, String base)
			throws URISyntaxException, ParseException {

		if ("".equals(base)) {
			// an empty base is treated like no base, so relative urls work with mtx-uris
			base = null;
		}
		if (isForeignResource(href, base)) {
			// Some other resource than mtx:
			return null;
		}
		URI baseUri = null;
		String scheme = null;
		if (base != null) {
			baseUri = URIEscaper.toUri(base);
			scheme = baseUri.getScheme();
		}

		// The query and fragment are read from the full href. The path is then re-parsed from the
		// text before the first '?', so "mtx:/P/a.xml?hash=1#f" resolves to "/P/a.xml".
		URI hrefUri = URIEscaper.toUri(href);
		String query = hrefUri.getQuery();
		String fragment = hrefUri.getFragment();

		// resolve the path without the query part
		int queryIndex = href.indexOf('?');
		if (queryIndex != -1) {
			String hrefWithoutQuery = href.substring(0, queryIndex);
			hrefUri = URIEscaper.toUri(hrefWithoutQuery);
		}

		// In effect the href's scheme is used when it has one, otherwise the base's. With base
		// "mtx:/P/x" and href "a.xml", the scheme is mtx.
		if (baseUri == null) {
			scheme = hrefUri.getScheme();
		} else {
			if (scheme != null && hrefUri.getScheme() != null) {
				if (!scheme.equals(hrefUri.getScheme())) {
					scheme = hrefUri.getScheme();
				}
			}
		}

		// A null scheme passes, so a plain path such as "/P/a.xml" is handled as an mtx:
		// reference.
		if (scheme != null && !scheme.equalsIgnoreCase(MTX_SCHEME)) {
			return null;
		}

		// The query is parsed before the name is checked, so a bad query throws even where the
		// name would later be rejected.
		QueryParser parser = new QueryParser(query);

		FolderName baseFolder = null;
		if (baseUri != null) {
			// The folder and document name parsers are given backslash separators here, so '/' is
			// replaced first.
			baseFolder = FolderName.fromResourcePath(baseUri.getSchemeSpecificPart()
					.replace('/', '\\'));
			baseFolder = baseFolder.resolveFragmentName();
		}

		String schemeSpecificPart = hrefUri.getSchemeSpecificPart();

		DocumentName name;
		try {
			name = DocumentName.fromResourceName(schemeSpecificPart.replace('/', '\\'));
		} catch (InvalidFolderNameException e) {
			// schemeSpecificPart is not a valid folder location, therefore the
			// resource is ignored.
			return null;
		}

		// With a base, only the base folder must be absolute. The stored name is built from the
		// href alone, and the base is kept separately in getBase.
		FolderName folder;
		if (baseFolder != null) {
			folder = baseFolder;
		} else {
			folder = name.getFolderName();
		}

		if (folder == null || !folder.isAbsolute()) {
			// mtx: is valid only if folder is absolute, otherwise
			// don't throw exception but ignore mtx-reference
			return null;
		}

		return new ResourceLocation(baseFolder, name, parser, fragment);
	}

}
