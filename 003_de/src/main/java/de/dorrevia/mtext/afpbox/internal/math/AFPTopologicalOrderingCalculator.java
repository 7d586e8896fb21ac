package de.dorrevia.mtext.afpbox.internal.math;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This algorithm creates a topological ordering for a list of elements which contains dependencies by a
 * directed graph. If the algorithm detects cycles, it throws an AFPException to indicate that an topological
 * ordering is not possible.
 *
 * @param <N> the type of the nodes in the dependency map.
 */
public final class AFPTopologicalOrderingCalculator<N> {

    private static final Log log = LogFactory.getLog(AFPTopologicalOrderingCalculator.class);

    private final Map<N, Set<N>> mDependencyMap; // node => list of nodes which the node depends on
    private final List<N> mResult; // Final list of ordered nodes.

    // Temporary variables.
    private final Set<N> mTemporaryMarks;
    private final Set<N> mUnmarkedNodes;

    /**
     * The ordering is computed here, so a cycle surfaces as an exception from the constructor.
     * Each map value must be a non-null set, which may be empty.
     */
    public AFPTopologicalOrderingCalculator(Map<N, Set<N>> dependencyMap) throws AFPException {

        mResult = new ArrayList<N>();
        mTemporaryMarks = new HashSet<N>();
        mUnmarkedNodes = new HashSet<N>();

        if (log.isDebugEnabled()) {
            log.debug("Calculating topological ordering of dependencies.");
        }

        this.mDependencyMap = dependencyMap;

        this.mUnmarkedNodes.addAll(mDependencyMap.keySet());

        run();
    }

    private void run() throws AFPException {

        while (!mUnmarkedNodes.isEmpty()) {

            // The pick follows HashSet iteration order, so independent nodes may come out in any
            // order.
            N node = mUnmarkedNodes.iterator().next();

            visit(node);
        }
    }

    private void visit(N node) throws AFPException {

        // if node has a temporary mark, stop, since unfortunately
        // the dependency graph has a cycle.
        if (mTemporaryMarks.contains(node)) {
            // A node on the current path is still unmarked, so this check must come before the
            // unmarked test. Otherwise a cycle would recurse without end. A self-dependency counts
            // as a cycle.
            throw new AFPAssortedException("Cycle found in AFP references.");
        }

        // If node has not been visited.
        if (mUnmarkedNodes.contains(node)) {

            // mark node temporarily (use as "progress" indicator)
            mTemporaryMarks.add(node);

            // visit children
            for (N dependency : mDependencyMap.get(node)) {
                // Recursion depth grows with the longest dependency chain. A dependency that is
                // not a key is never in mUnmarkedNodes, so it is skipped and left out of the
                // result.
                visit(dependency);
            }

            // mark node permanently
            mTemporaryMarks.remove(node);

            // mark node as visited.
            mUnmarkedNodes.remove(node);

            // insert into result array.
            mResult.add(node);
        }
    }

    /**
     * Dependencies come before their dependents: if A depends on B, the result is [B, A].
     */
    public List<N> getResult() {
        return Collections.unmodifiableList(mResult);
    }
}
