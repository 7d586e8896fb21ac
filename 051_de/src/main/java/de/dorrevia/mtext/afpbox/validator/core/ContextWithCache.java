/*
 * Holds per-run state shared by the runner and injected into tasks: the root, the validation
 * context, the config, helper objects and cached node lists. Helpers are built eagerly in the
 * constructor by running every registered preprocessor once over the root. A failing preprocessor
 * stores its exception in place of the helper, and findHelper turns that into a skip or a null.
 * collectNodes searches the tree once per distinct type and ID set and reuses the result for the
 * rest of the run.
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
  private final Map<List<Object>, List<AFPNode>> mCachedLists;
  private Map<Class<?>, ?> mHelpers;

  public ContextWithCache(AFPObjectNode root, AFPValidationContextImpl context,
      AFPValidationConfig config) {
    mRoot = root;
    mContext = context;
    // mConfig must be set before initHelpers runs, because it is passed to every preprocessor.
    mConfig = config;
    mCachedLists = new LinkedHashMap<>();
    mHelpers = initHelpers(root);
  }

  private Map<Class<?>, ?> initHelpers(AFPObjectNode root) {
    Map<Class<?>, Object> helpers = new LinkedHashMap<>();
    // The view is live, so each preprocessor sees the helpers produced before it but cannot change
    // them.
    Map<Class<?>, Object> helpersUnmodifiable = Collections.unmodifiableMap(helpers);

    for (AFPValidationPreprocessor<?> preprocessor : AFPValidationPreprocessorLookup
        .getPreProcessors()) {
      Object result;
      try {
        result = preprocessor.process(root, mConfig, helpersUnmodifiable);

      } catch (Exception e) {
        // The exception is kept as the helper value, so only tasks that ask for this helper are
        // affected.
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
    // An exact type match is tried first, then the first stored helper whose type is a subtype, in
    // preprocessor order.
    Object o = mHelpers.get(helperClass);

    if (o == null) {
      for (Map.Entry<Class<?>, ?> entry : mHelpers.entrySet()) {
        if (helperClass.isAssignableFrom(entry.getKey())) {
          o = entry.getValue();
          break;
        }
      }
    }

    if (o == null) {
      // A missing helper is a setup error and crashes the run when required; otherwise null is
      // returned.
      if (required) {
        throw new AFPValidatorCrashedException("Helper of type: " + helperClass.getName() + " not found");
      }

    } else if (o instanceof Throwable) {
      // A helper whose preprocessor failed skips the method that requires it, with the failure as
      // the cause.
      if (required) {
        throw new AFPValidationSkippedException("Helper could not be initialized", (Throwable) o);
      }
      return null;
    }

    return (T) o;
  }

  public List<AFPNode> collectNodes(int[] ids, Class<? extends AFPNode> type) {
    // A set makes order and duplicates irrelevant, so ids {3,1} and {1,3,3} share one cache entry.
    Set<Integer> idSet = IntStream.of(ids).boxed().collect(Collectors.toSet());
    // The node type is part of the key, object and leaf lookups may use the same IDs
    List<Object> key = Arrays.asList(type, idSet);
    List<AFPNode> cached = mCachedLists.get(key);

    if (cached == null) {
      // Copy IDs and sort them
      int[] sorted = Arrays.copyOf(ids, ids.length);
      // Sorting is needed for the binary search below; the copy leaves the caller's array
      // unchanged.
      Arrays.sort(sorted);

      cached = AFPBoxDOMSearch.findDeepAll(mRoot, node -> {
        if (type.isInstance(node)) {
          // An empty ID list matches every node of the requested type. For example, sorted [2,5]
          // matches a node with ID 5 because binarySearch returns index 1.
          if (sorted.length == 0) {
            return true;

          } else if (sorted.length == 1) {
            if (sorted[0] == node.getTypeID()) {
              return true;
            }

          } else {
            if (Arrays.binarySearch(sorted, node.getTypeID()) >= 0) {
              return true;
            }
          }
        }

        return false;
      });

      // Made unmodifiable because the same list instance is handed to every task that asks for it.
      cached = Collections.unmodifiableList(cached);
      mCachedLists.put(key, cached);
    }

    return cached;
  }

}
