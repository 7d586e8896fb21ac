/*
 * Keeps the ordered list of editing templates and, when the class is initialized, registers a
 * factory that builds it from a resource under the model_editing_templates key. Templates arrive
 * either through the builder, which appends every one, or through addModelEditingTemplate, which
 * keeps names unique by replacing in place.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates;

import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * List of configured ModelEditingTemplate's.
 * </p>
 */
public class ModelEditingTemplates {

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ModelEditingTemplates> {
		@Override
		protected ModelEditingTemplates createInstance() {
			return new ModelEditingTemplates();
		}

		/**
		 * Appends directly to the list, so unlike addModelEditingTemplate it keeps several
		 * templates with the same name.
		 */
		public Builder addModelEditingTemplate(ModelEditingTemplate pModelEditingTemplates) {
			getBuiltInstance().mModelEditingTemplates.add(pModelEditingTemplates);
			return this;
		}
	}

	public static final Resource.RepresentationKey<ModelEditingTemplates> MODEL_EDITING_TEMPLATES =
			new Resource.RepresentationKey<>("model_editing_templates");

	static {
		RepresentationFactoryRegistry.getInstance().register(
				new DeserializedObjectRepresentationFactory<>(ModelEditingTemplates.class, MODEL_EDITING_TEMPLATES, false));
	}

	private List<ModelEditingTemplate> mModelEditingTemplates = new ArrayList<>();

	public List<ModelEditingTemplate> getModelEditingTemplates() {
		// Falls back to an immutable empty list only when the field is null; otherwise the caller
		// gets the live list itself.
		return mModelEditingTemplates == null ? Collections.emptyList() : mModelEditingTemplates;
	}

	/**
	 * <p>
	 * Adds a new <code>pModelEditingTemplate</code> to the entry-list. If an mapping with the same
	 * <code>name</code> was already in the list, it will be replaced.
	 * </p>
	 * 
	 * @param pModelEditingTemplate
	 */
	public void addModelEditingTemplate(ModelEditingTemplate pModelEditingTemplate) {
		// Finds the first entry with the same name. With [A, B], adding a new B sets index 1 and
		// keeps the order, while adding C appends at index 2. The new template's name must not be
		// null, since equals is called on it.
		int targetIndex = -1;
		for (int i = 0; i < mModelEditingTemplates.size(); i++) {
			ModelEditingTemplate editingTemplate = mModelEditingTemplates.get(i);
			if (pModelEditingTemplate.getName().equals(editingTemplate.getName())) {
				targetIndex = i;
				break;
			}
		}
		if (targetIndex == -1) {
			mModelEditingTemplates.add(pModelEditingTemplate);
		} else {
			mModelEditingTemplates.set(targetIndex, pModelEditingTemplate);
		}
	}

	public static Builder builder() {
		return new Builder();
	}

}
