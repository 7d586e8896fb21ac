/*
 * Builds and caches, for one validation run over an AFP tree, the values that validation tasks get
 * injected: helper objects from every registered preprocessor, and lists of nodes selected by node
 * class and type ID. The constructor runs all preprocessors at once, so helpers exist before any
 * lookup. Node lists are computed on the first collectNodes call for a given class and ID set and
 * reused afterwards. A preprocessor failure is stored instead of thrown, so it only surfaces when
 * a task asks for that helper.
 */
package de.dorrevia.mtext.afpbox.validator.core;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationPreprocessor;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.AFPValidatorCrashedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

class ContextWithCache {
	private final AFPObjectNode mRoot;
	private final AFPValidationContextImpl mContext;
	private final AFPValidationConfig mConfig;

	/**
	 * The outer key is the node class and the inner key is the set of type IDs; each value is an
	 * unmodifiable list shared by every caller asking for the same pair.
	 */
	private final Map<Class<?>, Map<Set<Integer>, List<AFPNode>>> mCachedLists;
	private Map<Class<?>, ?> mHelpers;

	public ContextWithCache(AFPObjectNode root, AFPValidationContextImpl context, AFPValidationConfig config) {
		mRoot = root;
		mContext = context;
		mConfig = config;

		mCachedLists = new LinkedHashMap<>();
		mHelpers = initHelpers(root);
	}

	private Map<Class<?>, ?> initHelpers(AFPObjectNode root) {
		Map<Class<?>, Object> helpers = new LinkedHashMap<>();

		// This is a live read-only view: each preprocessor sees the helpers produced by those that
		// ran before it, but cannot change them.
		Map<Class<?>, Object> helpersUnmodifiable = Collections.unmodifiableMap(helpers);

		for (AFPValidationPreprocessor<?> preprocessor : AFPValidationPreprocessorLookup.getPreProcessors()) {
			Object result;
			try {
				result = preprocessor.process(root, mConfig, helpersUnmodifiable);
			} catch (Exception e) {
				// A failing preprocessor leaves its exception as the helper value, and findHelper
				// later turns it into a skip or a null.
				result = e;
			}
			helpers.put(preprocessor.getHelperType(), result);
		}

		return helpers;
	}

	public AFPObjectNode getRoot() {
		return mRoot;
	}

	public AFPValidationContextImpl getContext() {
		return mContext;
	}

	public AFPValidationConfig getConfig() {
		return mConfig;
	}

	@SuppressWarnings("unchecked")
	public <T> T findHelper(Class<T> helperClass, boolean required) {
		Object helper = mHelpers.get(helperClass);
		if (helper == null) {
			// fall back to a helper registered under a subtype of the requested class
			for (Map.Entry<Class<?>, ?> entry : mHelpers.entrySet()) {
				// The first entry in preprocessor order whose key is the requested class or one of
				// its subtypes wins.
				if (helperClass.isAssignableFrom(entry.getKey())) {
					helper = entry.getValue();
					break;
				}
			}
		}

		if (helper == null) {
			if (required) {
				throw new AFPValidatorCrashedException("Helper of type: " + helperClass.getName() + " not found");
			}
		} else if (helper instanceof Throwable) {
			if (required) {
				throw new AFPValidationSkippedException("Helper could not be initialized", (Throwable) helper);
			}
			return null;
		}

		return (T) helper;
	}

	public List<AFPNode> collectNodes(final int[] typeIDs, Class<? extends AFPNode> type) {
		// Order and duplicates in the array do not matter: {3, 1, 1} and {1, 3} give the same key
		// and share one cached list.
		Set<Integer> key = IntStream.of(typeIDs).boxed().collect(Collectors.toSet());

		Map<Set<Integer>, List<AFPNode>> lists = mCachedLists.computeIfAbsent(type, t -> new LinkedHashMap<>());
		List<AFPNode> cached = lists.get(key);
		if (cached == null) {
			// The search runs on a sorted copy so the caller's array is left untouched; an empty
			// array matches every node of the class.
			final int[] sorted = Arrays.copyOf(typeIDs, typeIDs.length);
			Arrays.sort(sorted);

			cached = AFPBoxDOMSearch.findDeepAll(mRoot, (node) -> {
				if (type.isInstance(node)) {
					if (sorted.length == 0) {
						return true;
					}
					if (sorted.length == 1) {
						return sorted[0] == node.getTypeID();
					}
					return Arrays.binarySearch(sorted, node.getTypeID()) >= 0;
				} else {
					return false;
				}
			});

			cached = Collections.unmodifiableList(cached);
			lists.put(key, cached);

		}

		return cached;
	}

}
