package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.ModelLine;

/**
 * Encapsulates various mutual parameters to send to the server while resolving.
 *
 */
public interface IResolveConfiguration {

    /**
     * Setter paired with isRecursive.
     */
    void setRecursive(boolean recursive);
    
    boolean isRecursive();
    
    /**
     * Model lines to explain, alongside the plain line numbers from getExplainModelLineNumbers.
     */
    ModelLine[] getExplainModelLines();

    /**
     * Gets the line numbers that should be analyzed. For each ?ELEM node whose "modLn" attribute contains one of these
     * line numbers, "MTF::APPL" nodes are generated that designate the destinations that are called due to this event.
     *
     * @return line numbers to analyze
     */
    int[] getExplainModelLineNumbers();
}
