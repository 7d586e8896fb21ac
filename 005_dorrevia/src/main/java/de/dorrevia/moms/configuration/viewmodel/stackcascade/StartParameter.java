/*
 * Links a parent cascade stack to the child stack it starts for one event and pass, with optional
 * select condition values, runtime parameters and a replacement select, and writes that link as
 * JSON fields. Lists that were never set stay null and are exposed as empty Optionals.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

@SuppressWarnings("serial")
public class StartParameter extends CfgRtStartParameter {

	private CascadeStack parentStack;
	private CascadeStack childStack;
	private List<PassedParameter> selectConditionValues;
	private List<PassedParameter> runtimeParameters;
	protected Select newSelect;
	
	StartParameter(final CascadeStack parentStack, final CascadeStack childStack, 
				   final StackEvent stackEvent, final int passNo, final boolean runParallel, 
				   final boolean runSynchronously, final Select newSelect) {
		super(stackEvent, passNo, runParallel, runSynchronously);
		this.parentStack = parentStack;
		this.childStack = childStack;
		this.newSelect = newSelect;
	}

	
	@Override
	public final void writeFields(final JsonWriter jsonWriter) throws IOException {
		// Both stack names come first, then the superclass fields, then each list only if set; the
		// select is written as its string form only when it has at least one condition, so an
		// empty select and a missing one produce the same output.
		jsonWriter.stringField("parentStack", parentStack.getName());
		jsonWriter.stringField("childStack", childStack.getName());
		super.writeFields(jsonWriter);
		if (selectConditionValues != null) {
			writeArray("selectConditionValues", selectConditionValues, jsonWriter);
		}
		if (runtimeParameters != null) {
			writeArray("runtimeParameters", runtimeParameters, jsonWriter);
		}
		if (newSelect != null && !newSelect.getConditions().isEmpty()) {
			jsonWriter.stringField("newSelect", newSelect.toString());
		}
	}

	
	@Override
	public String toString() {
		// Shows only the two stacks and the event, not the parameter lists or the select.
		return "StartParameter [parentStack=" + parentStack + ", childStack=" + childStack + ", stackEvent=" + super.getStackEvent() + "]";
	}
	
	
	
	/**
	 * Lets the placeholder child created from a stack name be swapped for the resolved stack; the
	 * parent is fixed at construction.
	 */
	void setChildStack(final CascadeStack realChildStack) {
		this.childStack = realChildStack;
	}
	
	
	public CascadeStack getParentStack() {
		return parentStack;
	}
	
	
	public CascadeStack getChildStack() {
		return childStack;
	}


	public void setSelectConditionValues(final List<PassedParameter> selectConditionValues) {
		this.selectConditionValues = selectConditionValues;
	}
			
	
	public Optional<List<PassedParameter>> getSelectConditionValues() {
		return Optional.ofNullable(selectConditionValues);
	}
	
	
	public Optional<List<PassedParameter>> getRuntimeParameters() {
		return Optional.ofNullable(runtimeParameters);
	}

	
	public void setRuntimeParameters(final List<PassedParameter> runtimeParameters) {
		// An empty list is stored as null, so getRuntimeParameters then returns an empty Optional
		// and writeFields leaves the field out.
		this.runtimeParameters = runtimeParameters == null || runtimeParameters.isEmpty() ? null : runtimeParameters;
	}
	
	
	public Optional<Select> getNewSelect() {
		return Optional.ofNullable(newSelect);
	}
}
