package org.apache.xmlgraphics.util.dijkstra;

import java.util.Iterator;

/** A collection of edges. */
public interface EdgeDirectory<V extends Vertex> {

    /**
     * Get the penalty to move from source to target.
     *
     * @param src the source vertex
     * @param dst the destination vertex
     * @return the penalty amount score, or a negative number if no edge can be found
     */
    int getPenalty(V src, V dst);

    /**
     * Get the destination vertexes from the source vertex.
     *
     * @param src the source vertex
     * @return an iterator for all possible destinations
     */
    Iterator<V> getDestinations(V src);

}
