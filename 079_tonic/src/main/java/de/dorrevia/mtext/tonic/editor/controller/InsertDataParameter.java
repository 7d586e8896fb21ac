/*
 * Carries the part instance and extension definition for a data insertion, whether metadata is to
 * be refreshed, and an optional predicate deciding which data nodes are accepted. The two-argument
 * constructor sets the refresh flag to false; the predicate stays null until setAcceptPredicate is
 * called, and it alone can change after construction.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.function.Predicate;

public class InsertDataParameter {

	private final AbstractPartInstance mInstance;
	private final ExtensionDef mExtensionDef;
	private final boolean mRefreshMetadata;
	private Predicate<DataNode> mAcceptPredicate;
	
	public InsertDataParameter(AbstractPartInstance instance, ExtensionDef extensionDef) {
		this(instance, extensionDef, false);
	}
	
	public InsertDataParameter(AbstractPartInstance instance, ExtensionDef extensionDef, boolean refreshMetadata) {
		mExtensionDef = extensionDef;
		mInstance = instance;
		mRefreshMetadata = refreshMetadata;
	}

	public AbstractPartInstance getInstance() {
		return mInstance;
	}

	public ExtensionDef getExtensionDef() {
		return mExtensionDef;
	}
	
	public boolean isRefreshMetadata() {
	    return mRefreshMetadata;
	}

	public Predicate<DataNode> getAcceptPredicate() {
		return mAcceptPredicate;
	}

	public void setAcceptPredicate(Predicate<DataNode> predicate) {
		this.mAcceptPredicate = predicate;
	}

}
