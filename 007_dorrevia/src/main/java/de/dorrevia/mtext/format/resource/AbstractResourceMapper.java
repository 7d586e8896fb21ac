package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.format.render.resource.ResourceSetupMapper;

import java.util.ArrayList;

import org.apache.xmlgraphics.image.loader.util.ImageUtil;

/**
 * Common base class that provides the basic functionality for making/searching
 * the {@link ResourceSetupMapper} object list.
 *
 */
public class AbstractResourceMapper
	{
	/**
	 * Hold an ordered list of {@link ResourceSetupMapper} objects.
	 */
	protected final ArrayList<ResourceSetupMapper> mMapping = new ArrayList<>();

	/**
	 * Helper class that holds the result of the search for an uri.
	 */
	public static class ResourceSetupSearchResult
		{
		/** Found resource setup */
		private final ResourceSetupMapper	mSetup;
		/** Provided resource name within setup */
		private final String				mName;
		/** Page number (1 based) or null if none */
		private final Integer				mPage;
		/** Part of the uri that encodes the options */
		private final String				mOptionsPart;
		/** Resource name that can be used in the provider stores*/
		private final String				mMappedName;

		/**
		 * Initialize instance.
		 *
		 * @param setup
		 *          resource setup that was used as mapping.
		 * @param name
		 *          resource name within the setup scope.
		 * @param page
		 *          page number (1 based) or null if no page given
		 * @param optionsPart
		 *          part of the uri that encodes the options. The returned part consists of
		 *          <p>
		 *          <ul>
		 *          <li>An optional first param behind the uri name part. This is
		 *          dependent on the used separator in the scope uri.</li>
		 *          <li>Separated by the ampersand character followed by all remaining
		 *          params. Every param can have an optional name followed by an
		 *          equal character</li>
		 *          </ul>
		 *          <p>
		 *          Example with using comma like separator character:
		 *          ,artdir=scope/art/,javadir=scope/java&page=2
		 * @param mappedName
		 * 		  resource name that is created by replacing the matching mapping
		 * 		  part in the given uri name by its output value (resource folder
		 * 		  in the target document store).
		 */
		public ResourceSetupSearchResult(ResourceSetupMapper setup, String name, Integer page, String optionsPart, String mappedName)
			{
			mSetup = setup;
			mName = name;
			mPage = page;
			mOptionsPart = optionsPart;
			mMappedName = mappedName;
			}

		/**
		 * Get resource setup that mapped the uri name.
		 *
		 * @return Resource setup from the list that matches the requested name.
		 */
		public ResourceSetupMapper getSetup()
			{
			return mSetup;
			}

		/**
		 * Get resource name within setup scope. This name is the name that would
		 * be found within the resource providers for the setups source directory.
		 *
		 * @return Resource name to read within the scope of the setup.
		 */
		public String getName()
			{
			return mName;
			}

		/**
		 * Get page number (1 based).
		 *
		 * @return Page number or null if no page was specified.
		 */
		public Integer getPage()
			{
			return mPage;
			}

		/**
		 * Get uri part for options (may be empty string when no options where found).
		 *
		 * @return Part of the uri that encodes the options. The returned part consists of
		 *         <p>
		 *         <ul>
		 *         <li>An optional first param behind the uri name part. This is
		 *         dependent on the used separator in the scope uri.</li>
		 *         <li>Separated by the ampersand character followed by all remaining
		 *         params. Every param can have an optional name followed by an
		 *         equal character</li>
		 *         </ul>
		 *         <p>
		 *         Example with using comma like separator character:
		 *         ,artdir=scope/art/,javadir=scope/java&page=2
		 */
		public String getOptionsPart()
			{
			return mOptionsPart;
			}

		/**
		 * Get the mapped name. The mapped name is created by replacing the matching
		 * mapping part in the given uri name by its output value (resource folder
		 * in the target document store).
		 *
		 * @return Resolved resource name
		 */
		public String getMappedName()
			{
			return mMappedName;
			}
		}

	/**
	 * Search resource setup for the given uri name.
	 *
	 * @param uri
	 *          URI describing name and optional parameters.
	 * @return null if not found
	 */
	public ResourceSetupSearchResult getResourceSetup(String uri)
		{
		// data: URIs carry their content inline, so they never map to a setup and are rejected
		// before any parsing.
		if (uri.startsWith("data:"))
			return null;

		String name;
		String optionsPart;
		Integer page;
		// A query '?' wins over a fragment '#'; the name is everything before the first '?', or
		// before the first '#' if there is no '?'.
		int idx = uri.indexOf('?');
		if (idx < 0)
			idx = uri.indexOf('#');
		if (idx < 0)
			{
			name = uri;
			page = null;
			optionsPart = "";
			}
		else
			{
			name = uri.substring(0, idx);
			// ImageUtil returns a 0-based page index (or null), so it is incremented to the
			// 1-based page the setups use.
			page = ImageUtil.getPageIndexFromURI(uri);
			if (page != null)
				page++;
			optionsPart = uri.substring(idx);
			}


		// A name without a page that matches nothing is retried as page 1, so a page-bound setup
		// still maps a plain name; the result then reports page 1.
		ResourceSetupMapper result = findResourceSetup(name, page);
		if (result == null && page == null)
			{
			page = 1;
			result = findResourceSetup(name, page);
			}

		if (result != null)
			{
			// Only setups flagged for it drop "page=", but timestamps and hash are always stripped
			// so they do not vary the mapped resource name.
			if (result.isRemovePageNumber())
				optionsPart = removeFromOptions("page", optionsPart);
			optionsPart = removeFromOptions("validAtTS", optionsPart);
			optionsPart = removeFromOptions("globalTs", optionsPart);
			optionsPart = removeFromOptions("hash", optionsPart);

			// The mapped name is built from the name without options and the possibly defaulted
			// page.
			return new ResourceSetupSearchResult(result, name, page, optionsPart, result.createMappedName(name, page));
			}
		return null;
		}

	/**
	 * Remove the given attribute from the options so that it is not used within
	 * the resource name of the link result.
	 *
	 * @param attribute
	 * 		  attribute to remove from the options part of the uri
	 * @param optionsPart
	 *        option part to parse for the attribute.
	 * @return option part after removing the attribute.
	 */
	protected String removeFromOptions(String attribute, String optionsPart)
		{
		// Only the first occurrence is removed. Examples: removing "page" from "?page=2&hash=ab"
		// gives "?hash=ab"; removing "hash" from it gives "?page=2" (the trailing '&' goes too);
		// removing "page" from "?page=2" leaves "?", which becomes "".
		attribute += "=";
		int pi = optionsPart.indexOf(attribute);
		if (pi > -1)
			{
			int end = optionsPart.indexOf('&', pi);
			if (end > -1)
				optionsPart = optionsPart.substring(0, pi) + optionsPart.substring(end + 1);
			else
				{
				if (pi > 0 && optionsPart.charAt(pi - 1) == '&')
					pi--;
				optionsPart = optionsPart.substring(0, pi);
				}
			if (optionsPart.length() == 1)
				optionsPart = "";
			}
		return optionsPart;
		}

	/**
	 * Find resource setup.
	 *
	 * @param name
	 *          resource name
	 * @param page
	 *          resource page number (1 based) or null if name is without page number.
	 * @return null if no matching setup found.
	 */
	protected ResourceSetupMapper findResourceSetup(String name, Integer page)
		{
		// The first match in list order wins, so insertion order sets precedence.
		for (ResourceSetupMapper item : mMapping)
			if (item.matches(name, page))
				return item;
		return null;
		}

	/**
	 * Add all mappings from the given instance to the own instance.
	 * @param source
	 * 		  source instance to read mapping list from.
	 */
	public void addAllMappings(AbstractResourceMapper source)
		{
		// Source mappings are appended after the own ones and keep lower precedence; the mapper
		// instances are shared, not copied.
		mMapping.addAll(source.mMapping);
		}
	}
