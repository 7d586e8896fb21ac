/*
 * Describes one parameter handed to a started stack: the target parameter name, the kind of source
 * it comes from and the value. The same labels appear in the JSON output and in toString.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.viewmodel.stackcascade.json.AbstractJsonSerializable;
import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;

/**
 * Passed parameter of a stack start parameter
 */
public class PassedParameter extends AbstractJsonSerializable {
	/**
	 * The toString labels of the constants are what appear as sourceParameterType in both the JSON
	 * and toString.
	 */
	public enum SourceParameterType {
		CONSTANT {
			@Override
			public String toString() {
				return "constant value";
			}
		},
		MOMS_PARAMETER {
			@Override
			public String toString() {
				return "M/OMS-Parameter";
			}
		},
		RUNTIME_PARAMETER {
			@Override
			public String toString() {
				return "Runtime-Parameter";
			}
		}
	}
	private String targetParameterName;
	private SourceParameterType sourceParameterType;
	private String value;

	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	PassedParameter(String targetParameterName, SourceParameterType sourceParameterType, String value) {
		this.targetParameterName = targetParameterName;
		this.sourceParameterType = sourceParameterType;
		this.value = value;
	}

	@Override
	public void writeFields(JsonWriter jsonWriter) throws IOException {
		jsonWriter
			.stringField("targetParameterName", targetParameterName)
			.stringField("sourceParameterType", sourceParameterType.toString())
			.stringField("value", value);
	}

	@Override
	public String toString() {
		// For example, target "x", CONSTANT and value "5" give "x = constant value '5'".
		return targetParameterName+" = "+sourceParameterType+" '"+value+"'";
	}

	String getTargetParameterName() {
		return targetParameterName;
	}

	SourceParameterType getSourceParameterType() {
		return sourceParameterType;
	}

	String getValue() {
		return value;
	}
}
