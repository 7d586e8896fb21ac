/*
 * Lists the kinds of parameter source and converts between each constant and its configuration
 * label; the two switches are inverses, so changing one label means changing both.
 */
package de.dorrevia.moms.configuration.extension.stack;

public enum ParameterType {

	OMS,
	RUNTIME,
	RESOURCE,
	CONSTANT,
	COMPUTED;
	
	public static ParameterType valueOfConf(String name) {
		switch (name) {
		case "Constant-Parameter":
			return CONSTANT;

		case "Resource":
			return RESOURCE;

		case "Runtime-Parameter":
			return RUNTIME;

		case "M/OMS-Parameter":
			return OMS;

		case "Computed":
			return COMPUTED;

		// Unknown labels give null, and a null name throws NullPointerException in the string
		// switch.
		default:
			return null;
		}
	}

	public static String toConfValue(ParameterType type) {
		switch (type) {
		case OMS:
			return "M/OMS-Parameter";

		case RUNTIME:
			return "Runtime-Parameter";

		case RESOURCE:
			return "Resource";

		case CONSTANT:
			return "Constant-Parameter";

		case COMPUTED:
			return "Computed";

		default:
			return null;
		}
	}

}
