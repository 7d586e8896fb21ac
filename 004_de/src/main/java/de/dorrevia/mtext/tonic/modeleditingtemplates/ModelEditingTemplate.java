/*
 * Holds one named editing template with an ordered list of target strings, filled through a nested
 * builder and compared by value. The builder writes straight into the instance it wraps and adds
 * targets in call order. The serializer reads the template back through getName, getTargets and
 * hasTargets.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Named model editing template with its list of <code>targets</code>.
 * </p>
 */
public class ModelEditingTemplate {

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ModelEditingTemplate> {
		public Builder(ModelEditingTemplates pEditingTemplates) {
		}

		@Override
		protected ModelEditingTemplate createInstance() {
			return new ModelEditingTemplate();
		}

		public Builder setName(String name) {
			getBuiltInstance().mName = name;
			return this;
		}

		/**
		 * Appends without checking for duplicates, so the same target added twice appears twice.
		 */
		public Builder addTarget(String pTarget) {
			getBuiltInstance().mTargets.add(pTarget);
			return this;
		}

	}

	private String mName;

	private List<String> mTargets = new ArrayList<>();

	@Attribute
	public String getName() {
		return mName;
	}

	/**
	 * Returns the live list itself, so a caller that changes it also changes this template's
	 * equality and hash code.
	 */
	public List<String> getTargets() {
		return mTargets;
	}

	public boolean hasTargets() {
		return Utils.isNotEmpty(mTargets);
	}

	public static Builder builder(ModelEditingTemplates pEditingTemplates) {
		return new Builder(pEditingTemplates);
	}

	/**
	 * Mixes name and targets with the factor 31. For a null name and no targets the result is
	 * 31*1+0 = 31, then 31*31+1 = 962, since an empty ArrayList hashes to 1.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mTargets == null) ? 0 : mTargets.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass never equals a plain
		// ModelEditingTemplate.
		if (getClass() != obj.getClass())
			return false;
		ModelEditingTemplate other = (ModelEditingTemplate) obj;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mTargets == null) {
			if (other.mTargets != null)
				return false;
		} else if (!mTargets.equals(other.mTargets))
			return false;
		return true;
	}

}
