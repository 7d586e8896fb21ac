/*
 * Forwards each call to the descriptors' realLabelsProvider, reading it again on every call so
 * that a provider set later is still used. When none is set, the getters return null and
 * setRadioGroups does nothing.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.workbench.common.property.EditableRadioGroupLabelsProvider;

/**
 * Wrapper for radio button labels provider of PropertySourceDescriptors.
 * 
 */
class RadioButtonLabelsProvider implements EditableRadioGroupLabelsProvider {

	/**
	 * Holder of the realLabelsProvider field; only that field is read here.
	 */
	final PropertySourceDescriptors.RadioButtonPropertyDescriptors descriptors;

	RadioButtonLabelsProvider(
			PropertySourceDescriptors.RadioButtonPropertyDescriptors descriptors) {
		this.descriptors = descriptors;
	}

	public String[] getLabels() {
		if (descriptors.realLabelsProvider != null)
			return descriptors.realLabelsProvider.getLabels();
		else
			return null;
	}

	public void setRadioGroups(RadioGroup[] groups) {
		if (descriptors.realLabelsProvider != null)
			descriptors.realLabelsProvider.setRadioGroups(groups);
	}

	public RadioGroup[] getRadioGroups() {
		if (descriptors.realLabelsProvider != null)
			return descriptors.realLabelsProvider.getRadioGroups();
		else
			return null;
	}

}
