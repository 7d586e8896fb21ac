/*
 * Models one stack of a stack cascade as a node with two link lists: start parameters for the
 * child stacks it starts, and start parameters through which parent stacks start it. It also holds
 * an optional select and the validation results found for the stack. writeFields adds the select
 * and error messages to the base-class JSON. equals and hashCode use only the name, so an
 * IntermediateChildStack placeholder equals the real stack of the same name; StackCascadesFactory
 * relies on this when it resolves placeholders with indexOf.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Stack of an stack cascade
 */
public class CascadeStack extends CfgRtCascadeStack {
	/**
	 * Null when built through the name-only constructor; getSelect exposes it as an Optional.
	 */
	private Select select;
	/**
	 * Outgoing links. The factory later swaps placeholder children here for the real stacks.
	 */
	protected List<StartParameter> childStackStartParameters = new ArrayList<>();
	/**
	 * Incoming links. StackCascadesFactory fills this list only while it resolves placeholder
	 * children into real stacks.
	 */
	private List<StartParameter> parentStackStartParameters = new ArrayList<>();
	/**
	 * Null after the name-only constructor, which is why containsErrors checks for null first.
	 */
	private List<InvalidConfigurationInfo> invalidConfigurationInfos;

	CascadeStack(String name, String description, Select select,
							 boolean startsParallelStacks, List<InvalidConfigurationInfo> invalidConfigurationInfos) {
		super(name, description, startsParallelStacks);
		this.select = select;
		this.invalidConfigurationInfos = invalidConfigurationInfos;
	}

	/**
	 * Used by IntermediateChildStack. It leaves select and the validation list null and
	 * startsParallelStacks false.
	 */
	protected CascadeStack(String name) {
		super(name);
	}

	public CascadeStack(String name, String description, Select select,
							 String onlineStackCronPattern, Integer onlineStackSleepSeconds,
							 boolean startsParallelStacks, List<InvalidConfigurationInfo> invalidConfigurationInfos) {
		super(name, description, onlineStackCronPattern, onlineStackSleepSeconds, startsParallelStacks);
		this.select = select;
		this.invalidConfigurationInfos = invalidConfigurationInfos;
	}

	@Override
	public final void writeFields(JsonWriter jsonWriter) throws IOException {
		super.writeFields(jsonWriter);
		// A select with no conditions is left out of the JSON, the same as a missing one.
		if (select != null && !select.getConditions().isEmpty()) {
			jsonWriter.stringField("select", select.toString());
		}
		// The configurationErrors array is written only when there are errors, so an error-free
		// stack has no such field.
		if (containsErrors()) {
			jsonWriter.startArrayField("configurationErrors");
			for (InvalidConfigurationInfo invalidConfigurationInfo : getErrors()) {
				jsonWriter.string(invalidConfigurationInfo.getLocalizedMessage());
			}
			jsonWriter.endArray();
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		// Any CascadeStack subclass with the same name matches, so a placeholder and a real stack
		// compare equal.
		if (o instanceof CascadeStack)
			return Objects.equals(name, ((CascadeStack) o).getName());

		return false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		// The result reads, for example, "A starts B (at <event> in pass 2) is started by P", and
		// each part appears only when its list is non-empty.
		StringBuilder str = new StringBuilder(name);
		if (childStackStartParameters.size() > 0) {
			str.append(" starts");
			for (StartParameter startParameter : childStackStartParameters) {
				str.append(" ").append(startParameter.getChildStack().getName())
					.append(" (at ").append(startParameter.getStackEvent()).append(" in pass ")
					.append(String.valueOf(startParameter.getPassNo())).append(")");
			}
		}
		if (parentStackStartParameters.size() > 0) {
			str.append(" is started by");
			for (StartParameter startParameter : parentStackStartParameters) {
				str.append(" ").append(startParameter.getParentStack().getName());
			}
		}
		return str.toString();
	}

	@Override
	public String getName() {
		return name;
	}

	public List<StartParameter> getChildStackStartParameters() {
		return childStackStartParameters;
	}

	public List<StartParameter> getParentStackStartParameters() {
		return parentStackStartParameters;
	}

	public Optional<Select> getSelect() {
		return Optional.ofNullable(select);
	}

	public boolean containsErrors() {
		return invalidConfigurationInfos != null && InvalidConfigurationInfo.doInvalidConfigurationInfoContainError(invalidConfigurationInfos);
	}

	/**
	 * writeFields calls this only after containsErrors returned true.
	 */
	public List<InvalidConfigurationInfo> getErrors() {
		return InvalidConfigurationInfo.getErrors(invalidConfigurationInfos);
	}
}
