/*
 * Keeps resolve options as entries of the inherited key/value configuration. The constructor
 * stores "recursive" as true. "resolveModelLines" may hold a single ModelLine, a Collection or a
 * ModelLine array. getExplainModelLines turns any of these into an array, and
 * getExplainModelLineNumbers maps that array to document sequence numbers.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.clientserver.IResolveConfiguration;

import java.util.Collection;
import java.util.Iterator;

/**
 * Holds the resolve configuration parameters.
 */
public class ResolveConfiguration extends ConfigurationImpl implements IResolveConfiguration {
	public ResolveConfiguration() {
		setRecursive(true);
	}
	
	public void setRecursive(boolean recursive) {
		put("recursive", recursive ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.clientserver.IResolveConfiguration#isRecursive()
	 */
	public boolean isRecursive() {
		return getBooleanValue("recursive", false);
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.clientserver.IResolveConfiguration#getExplainModelLines()
	 */
	public ModelLine[] getExplainModelLines() {
		Object value = get("resolveModelLines");
        ModelLine[] result = null;
        
		// A lone ModelLine is wrapped into a one-element array.
		if (value instanceof ModelLine) {
			ModelLine[] ret = {(ModelLine) value};
			result = ret;
		} else if (value instanceof Collection){
			Collection col = (Collection)value;
			Iterator it = col.iterator();
			result = new ModelLine[col.size()];
			
			int i = 0;
			while(it.hasNext()) {
				Object next = it.next();
				if (next instanceof ModelLine) {
					// Example: a collection [lineA, "x", lineB] gives an array of length 3 with
					// null at index 1. Positions stay aligned with the collection.
					result[i] = (ModelLine)next;
				} else {
					result[i] = null;
				}
				i++;
			}
		} else if (value instanceof ModelLine[]) {
			// The stored array itself is returned, so writes to it reach the configuration.
			result = (ModelLine[]) value;
		}
		
		// Null when the key is missing or holds any other type.
		return result;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.clientserver.IResolveConfiguration#getExplainModelLineNumbers()
	 */
	public int[] getExplainModelLineNumbers() {
		ModelLine[] ret = getExplainModelLines();
		// Both a missing value and an empty array give null, not an empty int array.
		if (ret == null || ret.length == 0) {
			return null;
		}
		
		int[] result = new int[ret.length];
		for (int i = 0; i < ret.length; i ++) {
			// The cast expects every non-null entry to be a ModelLineImpl. Any other ModelLine
			// type throws ClassCastException.
			ModelLineImpl mod = (ModelLineImpl)ret[i];
			if (mod == null) {
				// -1 marks the slots that were null in the line array.
				result[i] = -1;
			} else {
				result[i] = mod.getSequenceInDocument();
			}
		}

		return result;
	}
}
