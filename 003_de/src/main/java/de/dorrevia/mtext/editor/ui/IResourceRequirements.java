/*
 * Six string key constants sit beside six boolean queries whose names match them one to one:
 * sandbox mode, CS, local model cache, printer definition, INI configuration and components.
 */
package de.dorrevia.mtext.editor.ui;

public interface IResourceRequirements {
	String SANDBOX_MODE = "sandboxMode";
	String REQUIRED_CS = "requiredCS";
	String REQUIRED_LOCAL_MODEL_CACHE = "requiredLocalModelCache";
	String REQUIRED_PRINTER_DEF = "requiredPrinterDefinition";
	String REQUIRED_INI_CONFIG = "requiredINIConfiguration";
	String REQUIRED_COMPONENTS = "requiredComponents";

	boolean isSandboxMode();

	boolean isRequiredLocalModelCache();

	boolean isRequiredPrinterDefinition();

	boolean isRequiredCS();

	boolean isRequiredINIConfiguration();

	boolean isRequiredComponents();
}
