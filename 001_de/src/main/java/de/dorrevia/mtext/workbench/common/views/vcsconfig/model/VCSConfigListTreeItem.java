/*
 * A labeled tree node that is itself an ArrayList of typed children, carrying a label looked up
 * through Messages and an id. Equality and hashing combine the list contents with the label and
 * type, but not the id.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VCSConfigListTreeItem<T> extends ArrayList<T> implements IVCSConfigLabeledItem {

	private final Class<T> mType;
	private final String   mLabel;
	private final String   mId;

	public VCSConfigListTreeItem(Class<T> clazz, String id) {
		this.mType = clazz;
		mId = id;
		mLabel = Messages.getString(id);
	}

	public VCSConfigListTreeItem(Class<T> clazz, String id, List<T> list) {
		super(list);
		mType = clazz;
		mLabel = Messages.getString(id);
		mId = id;
	}

	/**
	 * The label is the id's message formatted with roleName, and the id is their concatenation,
	 * giving each role its own id.
	 */
	public VCSConfigListTreeItem(Class<T> clazz, String id, String roleName, List<T> list) {
		super(list);
		mType = clazz;
		mLabel = Messages.format(id, roleName);
		mId = id+roleName;
	}

	@Override
	public String getItemId() {
		return mId;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	public Class<T> getType() {
		return mType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mLabel, mType);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Reached only after super.equals succeeded, so obj is a non-null List; this check rejects
		// plain lists that have equal elements.
		if (getClass() != obj.getClass()) {
			return false;
		}
		VCSConfigListTreeItem<?> other = (VCSConfigListTreeItem<?>) obj;
		if (Objects.equals(mLabel, other.mLabel) && Objects.equals(mType, other.mType)) {
			return true;
		} else {
			return false;
		}
	}


}
