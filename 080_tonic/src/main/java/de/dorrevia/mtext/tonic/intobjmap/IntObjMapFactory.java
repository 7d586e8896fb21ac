package de.dorrevia.mtext.tonic.intobjmap;

/**
 * A Factory for creating IntObjMaps. Use this Factory if you depend on a specific class of IntObjMap.
 */
public interface IntObjMapFactory {
    /**
     * AbstractIntObjMap rejects size <= 0 and fillFactor outside (0, 1).
     */
    IntObjMap create(int size, float fillFactor);
}
