package org.apache.xmlgraphics.util.dijkstra;

/**
 * The edge of 2 vertices.
 * @param <V> the vertex class to walk
 */
public interface Edge<V extends Vertex> {
    /**
     * Return the starting vertex;
     * @return the starting vertex.
     */
    V getStart();

    /**
     * Return the destinating vertex.
     * @return the destinating vertex.
     */
    V getEnd();

    /**
     * Return the number of penalty points when moving across this edge.
     * <br>A short edge is usually preferable to a long one, and so this
     * method should return 1, but if you didn't want a particular
     * edge to be used for a shortest path, you could add a high penalty.
     *
     * @return the number of penalty points, zero or above
     */
    int getPenalty();
}
