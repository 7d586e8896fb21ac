package org.apache.xmlgraphics.util.dijkstra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edge directory that holds the edges added to it. Several edges may join the same two vertices;
 * the one of lowest penalty counts.
 *
 * @param <V> the vertex type
 * @param <E> the edge type
 */
public class DefaultEdgeDirectory<V extends Vertex, E extends Edge<V>> implements EdgeDirectory<V> {

    /** start vertex, then end vertex, to the edges between them */
    private final Map<V, Map<V, List<E>>> edges = new LinkedHashMap<V, Map<V, List<E>>>();

    /**
     * @param edge the edge to add
     */
    public void addEdge(E edge) {
        Map<V, List<E>> byEnd = edges.get(edge.getStart());
        if (byEnd == null) {
            byEnd = new LinkedHashMap<V, List<E>>();
            edges.put(edge.getStart(), byEnd);
        }
        List<E> list = byEnd.get(edge.getEnd());
        if (list == null) {
            list = new ArrayList<E>();
            byEnd.put(edge.getEnd(), list);
        }
        list.add(edge);
    }

    /** {@inheritDoc} */
    public int getPenalty(V start, V end) {
        E edge = getBestEdge(start, end);
        return edge == null ? -1 : edge.getPenalty();
    }

    /** {@inheritDoc} */
    public Iterator<V> getDestinations(V origin) {
        Map<V, List<E>> byEnd = edges.get(origin);
        return byEnd == null ? Collections.<V>emptyList().iterator() : byEnd.keySet().iterator();
    }

    /**
     * @param origin the start vertex
     * @return all edges that start at origin
     */
    public Iterator<E> getEdges(V origin) {
        List<E> result = new ArrayList<E>();
        Map<V, List<E>> byEnd = edges.get(origin);
        if (byEnd != null) {
            for (List<E> list : byEnd.values()) {
                result.addAll(list);
            }
        }
        return result.iterator();
    }

    /**
     * @return the edge of lowest penalty from start to end, null if there is none
     */
    public E getBestEdge(V start, V end) {
        Map<V, List<E>> byEnd = edges.get(start);
        List<E> list = byEnd == null ? null : byEnd.get(end);
        E best = null;
        if (list != null) {
            for (E edge : list) {
                if (best == null || edge.getPenalty() < best.getPenalty()) {
                    best = edge;
                }
            }
        }
        return best;
    }
}
