package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.operation.Operation;

/**
 * Interface for part refs that have a content with dynamic parts.
 */
public interface IsDataContentPartRef {

    String getDataContent();

    /**
     * Returns an Operation instead of setting the value directly.
     */
    Operation changeDataContent(String dataContent);

    boolean isDataContentPartRef();

}
