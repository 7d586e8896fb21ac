/*
 * Model node holding a list of value sources, which is null until set and is stored and returned
 * as given, without copying.
 */
package de.dorrevia.moms.configuration.model.stack.runtimeparameters;

import de.dorrevia.moms.configuration.model.Node;

import java.util.List;

public class ValueSources extends Node {
	private List<ValueSource> valueSources;

	public List<ValueSource> getValueSources() {
		return valueSources;
	}

	public void setValueSources(List<ValueSource> valueSources) {
		this.valueSources = valueSources;
	}
}
