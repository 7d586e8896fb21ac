/*
 * Holds resolve settings in the inherited configuration map: a recursive flag and the model lines
 * to explain. The lines may be stored as a single ModelLine, a Collection or an array.
 * getExplainModelLines normalizes them to an array, and getExplainModelLineNumbers turns that
 * array into sequence positions.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.clientserver.IResolveConfiguration;

import java.util.Collection;
import java.util.Iterator;

public class ResolveConfiguration extends ConfigurationImpl implements IResolveConfiguration {

    public ResolveConfiguration() {
        // A new instance is recursive; the false default in isRecursive applies only when the
        // entry is absent.
        setRecursive(true);
    }

    public void setRecursive(boolean recursive) {
        put("recursive", recursive ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Returns whether the resolve should be done recursively
     * @return <code>true</code> if recursive else <code>false</code>
     */
    public boolean isRecursive() {
        return getBooleanValue("recursive", false);
    }

    public ModelLine[] getExplainModelLines() {
        Object value = this.get("resolveModelLines");
        ModelLine[] result = null;
        // Any other stored type, or no entry at all, leaves the result null.
        if (value instanceof ModelLine) {
            ModelLine[] ret = {(ModelLine)value};
            result = ret;
        } else if (value instanceof Collection) {
            // Positions are kept: an element that is not a ModelLine becomes null, so a collection
            // holding a line and a string gives [line, null].
            Collection col = (Collection)value;
            Iterator it = col.iterator();

            result = new ModelLine[col.size()];
            Object next;
            int i = 0;

            while (it.hasNext()) {
                next = it.next();

                if (next instanceof ModelLine) {
                    result[i] = (ModelLine)next;
                } else {
                    result[i] = null;
                }
                i++;
            }
        } else if (value instanceof ModelLine[]) {
            // A stored array is returned directly.
            result = (ModelLine[])value;
        }
        return result;
    }

    /**
     *
     * @see de.dorrevia.mtext.clientserver.IResolveConfiguration#getExplainModelLineNumbers()
     * @return the line numbers of the lines to explain
     */
    public int[] getExplainModelLineNumbers() {

        ModelLine[] ret = getExplainModelLines();
        // Returns null rather than an empty array when there is nothing to explain.
        if (ret == null || ret.length == 0) {
            return null;
        }

        int[] result = new int[ret.length];
        for (int i = 0; i < ret.length; i++) {
            // Every non-null entry must be a ModelLineImpl or the cast throws ClassCastException.
            // Null entries map to -1, so [line at sequence 4, null] gives [4, -1].
            ModelLineImpl mod = (ModelLineImpl)ret[i];
            if (mod == null) {
                result[i] = -1;
            } else {
                result[i] = mod.getSequenceInDocument();
            }
        }
        return result;
    }


}
