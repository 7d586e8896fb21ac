/*
 * Callbacks from a data view provider about instance and language changes, finished validation,
 * operations to run, tree state, and test case manager changes.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;

public interface IDataViewProviderListener
{
	void currentInstanceChanged(DataInstance currentInstance, boolean structureChanged);

	void languageChanged(Language language);

	void dataNodeValidationFinished();

	void executeOperation(DataViewOperation dataViewOperation);

	boolean storeTreeState();

	void restoreTreeState();

	void testCasesManagerChanged();

}
