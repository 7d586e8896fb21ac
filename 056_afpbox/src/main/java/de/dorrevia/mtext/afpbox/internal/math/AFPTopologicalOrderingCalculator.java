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
 * Takes a map of dependencies and returns a list of entities sorted in topological order, i.e. an entity
 * only depends on entities that precede it in the list.
 */
public final class AFPTopologicalOrderingCalculator<N> {

    private static final Log log = LogFactory.getLog(AFPTopologicalOrderingCalculator.class);

    private final Map<N, Set<N>> mDependencyMap;
    private final List<N> mResult;
    /**
     * These are the nodes on the current visiting path; meeting one of them again means a cycle.
     */
    private final Set<N> mTemporaryMarks;
    private final Set<N> mUnmarkedNodes;

    /**
     * Create a topological ordering calculator and run the algorithm for the given input.
     * 
     * @param dependencyMap with key node id and with list of target node ids for each dependency
     * @throws AFPException the given input contains loops
     */
    public AFPTopologicalOrderingCalculator(Map<N, Set<N>> dependencyMap) throws AFPException {

        mResult = new ArrayList<>();
        mTemporaryMarks = new HashSet<>();
        mUnmarkedNodes = new HashSet<>();

        if (log.isDebugEnabled()) {
            log.debug("Calculating topological ordering of dependencies.");
        }
        mDependencyMap = dependencyMap;
        mUnmarkedNodes.addAll(mDependencyMap.keySet());
        run();
    }

    /**
     * Calculate the topological ordering.
     * 
     * @throws AFPException the dependency map contains loops
     */
    private void run() throws AFPException {
        while (!mUnmarkedNodes.isEmpty()) {
            // Start nodes follow HashSet iteration order, so the order among independent nodes is
            // unspecified.
            N node = mUnmarkedNodes.iterator().next();
            visit(node);
        }
    }

    /**
     * Visit all dependencies.
     * 
     * @param node the root element
     * @throws AFPException a cycle was detected
     */
    private void visit(N node) throws AFPException {
        if (mTemporaryMarks.contains(node)) {
            // A node that depends on itself also counts as a cycle.
            throw new AFPAssortedException("Cycle found in AFP references.");
        } else if (mUnmarkedNodes.contains(node)) {
            mTemporaryMarks.add(node);

            // Only map keys are ever visited. A dependency that is not a key is skipped and never
            // appears in the result.
            for (N dependency : mDependencyMap.get(node)) {
                visit(dependency);
            }
            // The temporary mark is cleared before the node is marked done, so a later visit from
            // another path skips it instead of reporting a cycle.
            mTemporaryMarks.remove(node);
            mUnmarkedNodes.remove(node);
            // A node is added only after all its dependencies, so they precede it. For example,
            // A->{B} and B->{} gives [B, A].
            mResult.add(node);
        }
    }

    /**
     * Return the topological order.
     * 
     * @return a list of entities ordered as indicated by the dependency map.
     */
    public List<N> getResult() {
        // The returned list is a read-only view.
        return Collections.unmodifiableList(mResult);
    }

}
