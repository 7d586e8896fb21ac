package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A default implementation of a resolver for references in AFP streams. It is able to resolve undocumented coded font
 * substitutions where coded font names start with any of X1-X4 and the second letter may also be replaced by 0.
 */
public final class DefaultReferenceResolver implements ReferenceResolver {
	/** Pattern matching coded font names for X1, X2, X3 and X4 */
	private static final Pattern PATTERN_CODED_FONT = Pattern.compile("X[1-4].*");

	private final ResourceExistenceCallback mResourceExistenceCallback;

	/**
	 * Creates a default reference mapper that is able to map references using a set of names of documents, resource
	 * groups, and resources.
	 * 
	 * @param availableNames the documents, resource groups, and resource names to use with this resolver
	 */
	public DefaultReferenceResolver(Set<String> availableNames) {
		// The set is queried on each lookup, not copied, so later changes to it are seen.
		this(new ResourceExistenceCallback() {
			@Override
			public boolean resourceExists(String name) {
				return availableNames.contains(name);
			}
		});
	}

	/**
	 * Creates a reference mapper using a callback to determine whether given names are valid or not.
	 * 
	 * @param resourceExistenceCallback callback
	 */
	public DefaultReferenceResolver(ResourceExistenceCallback resourceExistenceCallback) {
		mResourceExistenceCallback = resourceExistenceCallback;
	}

	/** {@inheritDoc} */
	@Override
	public final List<String> resolveFQN(FQNTriplet fqnTriplet) throws IOException {
		// Only candidates the callback reports as existing are returned. The list may be empty,
		// and it is a fresh mutable list.
		List<String> substitutions = resolvePossibleNamesForFQN(fqnTriplet);
		retainAll(substitutions, mResourceExistenceCallback);
		return substitutions;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> resolveTokenName(int typeID, String tokenName) throws IOException {
		List<String> substitutions = resolvePossibleNamesForTokenName(typeID, tokenName);
		retainAll(substitutions, mResourceExistenceCallback);
		return substitutions;
	}

	/**
	 * Resolve the token name of a structured field to resource names it may eventually reference.
	 * 
	 * @param typeID SF type id to which the token name belongs
	 * @param tokenName token name
	 * @return possible names the given token name is referencing
	 */
	protected List<String> resolvePossibleNamesForTokenName(int typeID, String tokenName) {
		if (tokenName == null) {
			return new ArrayList<>();
		}

		// The X1–X4 substitution applies to token names only for this type id. For other type ids
		// the token name is the sole candidate.
		if (typeID == 13873546) {
			if (PATTERN_CODED_FONT.matcher(tokenName).matches()) {
				return resolveUndocumentedCodedFontSubstitution(tokenName);
			}
		}

		List<String> result = new ArrayList<>();
		result.add(tokenName);
		return result;
	}

	/**
	 * Resolve the FQN triplet to other resource names this document may eventually reference.
	 * 
	 * @param fqnTriplet fqn triplet
	 * @return possible names the given FQN triplet is referencing
	 */
	protected List<String> resolvePossibleNamesForFQN(FQNTriplet fqnTriplet) {
		FQNTriplet.FQNType fqnType = fqnTriplet.mFQNType;
		FQNTriplet.FQNValue fqnValue = fqnTriplet.mValue;
		String fqnValueName = fqnValue.getName();
		// A value without a name, such as a code, resolves to nothing rather than failing.
		if (fqnValueName == null) {
			return new ArrayList<>();
		}
		if (fqnType == FQNTriplet.FQNType.CODED_FONT_NAME_REFERENCE) {
			if (PATTERN_CODED_FONT.matcher(fqnValueName).matches()) {
				return resolveUndocumentedCodedFontSubstitution(fqnValueName);
			}
		}

		List<String> result = new ArrayList<>();
		result.add(fqnValueName);
		return result;
	}

	/**
	 * The pattern guarantees at least two characters. Example: "X1ABC" gives ["X1ABC", "X0ABC"],
	 * in that order.
	 */
	private List<String> resolveUndocumentedCodedFontSubstitution(String name) {
		// the name itself and the name with its second letter replaced by 0
		char[] chars = name.toCharArray();
		chars[1] = '0';

		ArrayList<String> result = new ArrayList<>();
		result.add(name);
		result.add(new String(chars));
		return result;
	}

	/**
	 * The order of the surviving names is kept. RenameReferencesSFHandler renames using the first
	 * survivor.
	 */
	private void retainAll(Collection<String> names, ResourceExistenceCallback resourceExistenceCallback) throws IOException {
		// This reduces the amount of substitutions possible for undocumented coded fonts
		Iterator<String> it = names.iterator();
		while (it.hasNext()) {
			String name = it.next();
			if (!resourceExistenceCallback.resourceExists(name)) {
				it.remove();
			}
		}
	}

	/**
	 * Callback to determine whether a given resource name is available in a document.
	 */
	public static interface ResourceExistenceCallback {
		/**
		 * Determine whether given name is available
		 * 
		 * @param name name
		 * @return whether given name exists
		 * @throws IOException if an i/o error occurs
		 */
		public boolean resourceExists(String name) throws IOException;
	}
}
