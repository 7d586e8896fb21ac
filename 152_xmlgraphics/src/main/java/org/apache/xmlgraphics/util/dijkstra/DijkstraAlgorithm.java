package org.apache.xmlgraphics.util.dijkstra;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Finds the paths of lowest penalty from a start vertex (Dijkstra's algorithm). With a set of
 * destinations the search stops at the first, i.e. cheapest, destination that it settles; that
 * vertex is then available from {@link #getEndVertex()}.
 *
 * @param <V> the vertex type
 */
public class DijkstraAlgorithm<V extends Vertex> {

    /** Penalty of a vertex that cannot be reached. */
    public static final int INFINITE = Integer.MAX_VALUE;

    private final EdgeDirectory<V> edgeDirectory;

    private final Map<V, Integer> shortestDistances = new HashMap<V, Integer>();

    private final Map<V, V> predecessors = new HashMap<V, V>();

    private final Set<V> settledVertices = new HashSet<V>();

    private V endVertex;

    /**
     * @param edgeDirectory the edges of the graph
     */
    public DijkstraAlgorithm(EdgeDirectory<V> edgeDirectory) {
        this.edgeDirectory = edgeDirectory;
    }

    /**
     * @return the penalty of the edge from start to end
     */
    protected int getPenalty(V start, V end) {
        return this.edgeDirectory.getPenalty(start, end);
    }

    /**
     * @return the vertices that edges lead to from origin
     */
    protected Iterator<V> getDestinations(V origin) {
        return this.edgeDirectory.getDestinations(origin);
    }

    /**
     * Runs the search from start until destination is settled, or over the whole graph if
     * destination is null.
     */
    public void execute(V start, V destination) {
        execute(start, destination == null ? null : Collections.singleton(destination));
    }

    /**
     * Runs the search from start until the first vertex of destinations is settled, or over the
     * whole graph if destinations is null.
     */
    public void execute(V start, Set<V> destinations) {
        shortestDistances.clear();
        predecessors.clear();
        settledVertices.clear();
        endVertex = null;

        PriorityQueue<QueueEntry<V>> queue = new PriorityQueue<QueueEntry<V>>(11, new Comparator<QueueEntry<V>>() {
            @SuppressWarnings("unchecked")
            public int compare(QueueEntry<V> e1, QueueEntry<V> e2) {
                if (e1.distance != e2.distance) {
                    return e1.distance < e2.distance ? -1 : 1;
                }
                return e1.vertex.compareTo(e2.vertex);
            }
        });
        shortestDistances.put(start, 0);
        queue.add(new QueueEntry<V>(start, 0));
        while (!queue.isEmpty()) {
            QueueEntry<V> entry = queue.poll();
            V vertex = entry.vertex;
            if (!settledVertices.add(vertex)) {
                continue; // an older entry of a vertex reached more cheaply since
            }
            if (destinations != null && destinations.contains(vertex)) {
                endVertex = vertex;
                return;
            }
            Iterator<V> it = getDestinations(vertex);
            while (it.hasNext()) {
                V next = it.next();
                if (settledVertices.contains(next)) {
                    continue;
                }
                int distance = entry.distance + getPenalty(vertex, next);
                if (distance < getLowestPenalty(next)) {
                    shortestDistances.put(next, distance);
                    predecessors.put(next, vertex);
                    queue.add(new QueueEntry<V>(next, distance));
                }
            }
        }
    }

    /**
     * @return the destination settled by the last {@link #execute(Vertex, Set)}, null if none was
     *         reached
     */
    public V getEndVertex() {
        return endVertex;
    }

    /**
     * @return the lowest penalty found from the start to vertex, {@link #INFINITE} if not reached
     */
    public int getLowestPenalty(V vertex) {
        Integer distance = shortestDistances.get(vertex);
        return distance == null ? INFINITE : distance;
    }

    /**
     * @return the vertex before vertex on the path of lowest penalty, null for the start vertex
     *         and for vertices not reached
     */
    public V getPredecessor(V vertex) {
        return predecessors.get(vertex);
    }

    private static final class QueueEntry<V> {
        private final V vertex;
        private final int distance;

        QueueEntry(V vertex, int distance) {
            this.vertex = vertex;
            this.distance = distance;
        }
    }
}
