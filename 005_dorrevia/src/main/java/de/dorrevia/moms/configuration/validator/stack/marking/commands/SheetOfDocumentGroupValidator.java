package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import java.util.List;

/**
 * Validator for the sheet of document marking group. It requests and stores
 * no user data, parameters or resources, so every interface list is empty
 * ({@code null}).
 */
public class SheetOfDocumentGroupValidator extends GroupCommandValidator {

	/**
	 * Holds no state of its own.
	 */
	public SheetOfDocumentGroupValidator() {
	}

	/**
	 * Returns null, not an empty list, as every override here does, so callers of these getters
	 * must read null as no names.
	 */
	@Override
	public List<String> getKeyNamesOfRequestedUserData() {
		// no user data interface required
		return null;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData() {
		// not required
		return null;
	}

	@Override
	public List<String> getParameterNamesOfRequestedParameters() {
		// Parameter interface is not required
		return null;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters() {
		// Parameter interface is not required
		return null;
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources() {
		// Resource interface is not required
		return null;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources() {
		// Resource interface is not required
		return null;
	}

	@Override
	public List<String> getResourceNamesOfTransientPutResources() {
		// Resource interface is not required
		return null;
	}

	@Override
	public List<String> getDocumentParametersToSelect() {
		// Document parameter interface is not required
		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate() {
		// MOMS parameter interface is not required
		return null;
	}

}
