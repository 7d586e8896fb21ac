/*
 * Value source that names a list of possible values and, when resolved, passes that name to the
 * resolver's valuePack callback.
 */
package de.dorrevia.moms.configuration.model.stack.runtimeparameters;

public class PossibleValueListReference extends ValueSource {
	private String listName;

	public String getListName() {
		return listName;
	}

	public void setListName(String packName) {
		this.listName = packName;
	}

	@Override
	public void resolve(PossibleValueResolver resolver) {
		resolver.valuePack(listName);
	}
}
