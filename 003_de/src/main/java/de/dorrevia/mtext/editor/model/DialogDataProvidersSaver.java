/*
 * Writes values entered in a dialog into the document's data providers and recomputes derived
 * values afterwards. save resets the per-run state, hands control to the values handler, which may
 * call back saveValue, and recomputes every collected root instance if any write changed a value.
 * saveValue resolves a field name to a provider at a document position and normalises the text
 * through the node's value format. It mirrors searchable nodes into user-defined properties and
 * system fields, and records the old value with the handler when the write changes something.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.util.MultiProperties;

import java.util.HashSet;
import java.util.Set;

public abstract class DialogDataProvidersSaver {
	private final Document mDocument;
	private final DialogDataProviderValuesHandler mValuesHandler;
	private CommandList mCommands;
	/**
	 * Set by saveValue when any write changes a provider; reset at the start of each save.
	 */
	private boolean mDataProviderChanged;
	/**
	 * Created in save; saveValue relies on it when it meets a node instance, so it runs inside a
	 * save call.
	 */
	private Set<DataModelNodeInstance> mToReset;
	
	public boolean isDataProviderChanged() {
		return mDataProviderChanged;
	}
	
	public DialogDataProvidersSaver(Document document, DialogDataProviderValuesHandler valuesHandler, CommandList commands) {
		mDocument = document;
		mValuesHandler = valuesHandler;
		mCommands = commands;
		// Without a command list the document's own is used, given the provider manager returned
		// by copyGlobalProviders.
		if (mCommands == null) {
			mCommands = document.getCommands();
			mCommands.setDataProviderManager(document.getDataProviderManager().copyGlobalProviders());
		}
	}
	
	public void save() throws ScriptEvalException {
		mToReset = new HashSet<DataModelNodeInstance>();
		mDataProviderChanged = false;
		
		// delegate to the values handler
		mValuesHandler.saveDataProviderValues(this);
		
		// now may need to recalculate rules in dependent instances
		if (mDataProviderChanged) {
			for (DataModelNodeInstance instance : mToReset) {
				instance.resetComputed();
				instance.computeAll(mDocument.getDataProviderManager(), mDocument.getResourceProvider(),
						mDocument.getEmbeddedObjects());
			}
		}
	}
	
	public void saveValue(String fullName, String value, Object magicLink, int currentPosition) {
		MultiProperties userDefinedProperties = mDocument.getUserDefinedProperties();
		DataProviderManager dataProviderManager = mCommands.getDataProviderManager();
		AbstractDocumentPart parent = mDocument.getPartAtPosition(currentPosition);
		// If parse returns null, nothing is written or recorded.
		DataProviderManager.ParseResult provider = dataProviderManager.parse(currentPosition, fullName, mCommands, parent);
		if (provider != null) {
			DataProvider dataProvider = CommandWith.unwrap(provider.getProvider());
			boolean isDataModelNodeInstance = (dataProvider instanceof DataModelNodeInstance);
			if (isDataModelNodeInstance) {
				DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
				DataModelNode node = instance.getNode();
				AbstractValueFormat valueFormat = getValueFormat(magicLink, node);
				// For node instances the entered text is first normalised by the node's value
				// format; that parsed value is what gets written and mirrored.
				value = DataModelNodeValueParser.parse(valueFormat, value);
				updateUserDefinedProperty(userDefinedProperties, node, value);
				// The root is queued even if the write later turns out not to change anything.
				mToReset.add(instance.getRootInstance(false));
			}
			
			// Read before setValue so it can be stored as the original.
			String oldValue = provider.getValue();
			boolean valueChanged = provider.setValue(value);
			if (valueChanged) {
				if (mValuesHandler.canSaveOriginalValues()) {
					// Records the provider from the parse result, not the unwrapped one, under the
					// name the caller passed.
					mValuesHandler.putOriginalValue(fullName, (WritableDataProvider) provider.getProvider(), oldValue);
				}
				if (isDataModelNodeInstance) {
					DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
					instance.setValueModified(true);
				}
			}
			
			// OR-ed, so one changed field keeps the flag set for the rest of the run.
			mDataProviderChanged |= valueChanged;
		}
	}
	
	public void updateUserDefinedProperty(MultiProperties userDefinedProperties, DataModelNode node, String value) {
		if (node.isSearchable()) {
			String propertyName;
			// Turns the node path into a dotted name without its first character: "/order/total"
			// becomes ".order.total", then "order.total".
			propertyName = node.getPath().replace('/', '.').substring(1);
			// Multiple nodes store the value under the node's instance index, in both the system
			// field and the property.
			if (node.isMultiple()) {
				int index = node.getInstanceIndex();
				VariableName variableName = VariableName.newVariableName(CommandList.getUserDefinedPropertyVariable(propertyName), index);
				mCommands.setSystemFieldValue(variableName, value);
				userDefinedProperties.setProperty(propertyName, index, value);
			}
			else {
				mCommands.setSystemFieldValue(CommandList.getUserDefinedPropertyVariable(propertyName), value);
				userDefinedProperties.setProperty(propertyName, value, true);
			}
		}
	}
	
	public abstract AbstractValueFormat getValueFormat(Object magicLink, DataModelNode node);
}
