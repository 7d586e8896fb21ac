package de.dorrevia.mtext.tonic.ui.common;

import java.sql.Timestamp;

/**
 * Interface to be implemented by a client that handles the resource rendering.
 */
public interface RenderableResource {

    /**
     * @return the resource icon
     */
    Enum getIcon();

    /**
     * @return the resource name
     */
    String getName();

    /**
     * @return the resource path
     */
    String getPath();

    /**
     * @return the resource description
     */
    String getDescription();

    /**
     * @return the creation date of the resource
     */
    Timestamp getCreationTime();

    /**
     * @return the user key that creates the resource
     */
    String getCreationUser();

    /**
     * @return the last modification date of the resource
     */
    Timestamp getLastModificationTime();

    /**
     * @return the last modification user of the resource
     */
    String getLastModificationUser();

    /**
     * @return the last printed date of the resource
     */
    Timestamp getLastPrintedTime();

    /**
     * @return the last printed user of the resource
     */
    String getLastPrintedUser();

    /**
     * Gets additional resource metadata (e.g. version or semantic score).
     *
     * @param semanticsAnalysisIndex 0, if first score should be displayed, 1 for second score
     * @return meta data
     */
    String getMetadata(int semanticsAnalysisIndex);
}
