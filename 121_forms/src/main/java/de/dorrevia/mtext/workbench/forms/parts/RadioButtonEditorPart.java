/*
 * Edit part for a radio button in the form designer; it maps property-sheet ids to the
 * RadioButtonObject and its syntax elements. Reads of radio-specific ids come from the model and
 * its radio group syntax, and writes run a RadioButtonCommand before also passing through to the
 * superclass. The labels provider installed on the shared descriptors reads and rewrites the radio
 * group declarations that sit beside the button's syntax in its container. A model event from this
 * part's own model is relayed to every sibling radio button part so the whole set refreshes.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.EditableRadioGroupLabelsProvider;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadioGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadiobuttonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldRadioButtonSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IRequiredAtomFormFieldSyntax;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.ModelEvent;
import de.dorrevia.mtext.workbench.forms.model.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.FormFieldCommonPropertiesCommand;
import de.dorrevia.mtext.workbench.forms.model.command.RadioButtonCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class RadioButtonEditorPart extends AbstractFormFieldEditorPart {

	public RadioButtonEditorPart(SimpleObject model) {
		super(model);
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] propertyDescriptors = super
				.getPropertyDescriptors();
		setupMutablePropertyDescriptors(propertyDescriptors);
		return propertyDescriptors;
	}

	protected PropertySourceDescriptors getPropertySourceDescriptors() {
		// The descriptor set is a single INSTANCE, so each call replaces its labels provider with
		// a new one bound to this part's model. The labels therefore follow whichever part called
		// this last.
		PropertySourceDescriptors.RadioButtonPropertyDescriptors descriptors = PropertySourceDescriptors.RadioButtonPropertyDescriptors.INSTANCE;
		descriptors
				.setLabelsProvider(new EditableRadioGroupLabelsProvider() {
					// Both caches are null until first use; setRadioGroups replaces the groups and
					// clears the labels.
					private RadioGroup[] mRadioGroups = null;
					private String[] mLabels;

					public String[] getLabels() {
						if (mLabels == null) {
							// getRadioGroups() fills mRadioGroups before the loop reads that field
							// directly.
							mLabels = new String[getRadioGroups().length];
							for (int i = 0; i < mRadioGroups.length; i++)
								mLabels[i] = mRadioGroups[i].getName();
						}
						return mLabels;
					}

					public RadioGroup[] getRadioGroups() {
						if (mRadioGroups == null) {
							List<RadioGroup> groups = new ArrayList<RadioGroup>();
							RadioButtonObject radioModel = (RadioButtonObject) getModel();
							FormFieldRadioButtonSyntax syntax = (FormFieldRadioButtonSyntax) radioModel
									.getElement();
							// Groups are the radio group atoms that are direct children of the
							// button's parent container; any without a name are skipped.
							FormFieldContainerSyntax parent = (FormFieldContainerSyntax) syntax
									.getParent();
							for (int i = 0; i < parent.getChildCount(); i++) {
								ISyntaxElement child = parent.getChild(i);
								if (child instanceof AtomFormFieldRadioGroupSyntax) {
									String name = ((AtomFormFieldRadioGroupSyntax) child)
											.getName();
									if (name != null)
										groups
												.add(new RadioGroup(
														name,
														(((AtomFormFieldRadioGroupSyntax) child)
																.getAlternateName()),
														((AtomFormFieldRadioGroupSyntax) child)
																.getPrintRepresentation(),
														((AtomFormFieldRadioGroupSyntax) child)
																.getInteractiveRepresentation()));
								}
							}
							// The array is cached, so later syntax changes made outside
							// setRadioGroups are not seen here.
							mRadioGroups = groups.toArray(new RadioGroup[groups
									.size()]);
						}
						return mRadioGroups;
					}

					// Makes the container's group declarations match the given array. Existing
					// groups not in the array are removed, matched ones take the array's alternate
					// name, and leftover array entries become new syntax elements.
					public void setRadioGroups(RadioGroup[] groups) {
						List<RadioGroup> groupList = new ArrayList<RadioGroup>(
								Arrays.asList(groups));
						RadioButtonObject radioModel = (RadioButtonObject) getModel();
						FormFieldRadioButtonSyntax syntax = (FormFieldRadioButtonSyntax) radioModel
								.getElement();
						FormFieldContainerSyntax parent = (FormFieldContainerSyntax) syntax
								.getParent();
						// Walks backwards so that removing a child does not shift the indices of
						// the children still to be visited.
						for (int i = parent.getChildCount() - 1; i >= 0; i--) {
							ISyntaxElement child = parent.getChild(i);
							if (child instanceof AtomFormFieldRadioGroupSyntax) {
								String name = ((AtomFormFieldRadioGroupSyntax) child)
										.getName();
								String altName = ((AtomFormFieldRadioGroupSyntax) child)
										.getAlternateName();
								FormFieldProperty.PrintRepresentation printRepresentation = ((AtomFormFieldRadioGroupSyntax) child)
										.getPrintRepresentation();
								FormFieldProperty.PrintRepresentation interactiveRepresentation = ((AtomFormFieldRadioGroupSyntax) child)
										.getInteractiveRepresentation();
								RadioGroup rg = new RadioGroup(name, altName,
										printRepresentation,
										interactiveRepresentation);
								// A match is found through RadioGroup.equals against a group built
								// from the child's current values, and only the alternate name is
								// copied over. Removing the matched entry keeps it from being
								// created again below, and each duplicate entry can match only one
								// child.
								int index = groupList.indexOf(rg);
								if (index < 0)
									parent.remove(child, true);
								else {
									RadioGroup newGroup = groupList.get(index);
									String newName = newGroup
											.getAlternateName();
									((AtomFormFieldRadioGroupSyntax) child)
											.setAlternateName(newName);
									groupList.remove(index);
								}
							}
						}
						// The entries left here had no existing declaration; each is constructed
						// against the parent and its snippet.
						for (RadioGroup group : groupList) {
							new AtomFormFieldRadioGroupSyntax(parent, parent
									.getSnippet(), group.getName(), group
									.getAlternateName(), group
									.getPrintRepresentation(), group
									.getInteractiveRepresentation());
						}
						parent.fullUpdate();
						// Caches the array that was passed in and clears the labels, so getLabels
						// rebuilds them from it.
						mRadioGroups = groups;
						mLabels = null;
					}

				});
		return descriptors;
	}

	public Object getPropertyValue(Object id) {
		RadioButtonObject model = (RadioButtonObject) getModel();
		if ("SIZE_PROPERTY".equals(id))
			return new UnitValue(model.getBounds().width, UnitValue.INTERNAL);
		if ("CHECKED_PROPERTY".equals(id)) {
			return propertyToEditor(id, model.getChecked());
		} else if ("GROUP_PROPERTY".equals(id)) {
			String group = model.getGroup();
			// A null group is shown as an empty string.
			return group == null ? "" : group;
		} else if ("FORM_PRINT_REPRESENTATION_PROPERTY".equals(id)) {
			AtomFormFieldRadioGroupSyntax groupSyntax = model
					.getRadioGroupSyntax();
			// With no linked radio group syntax, null is handed to propertyToEditor.
			return propertyToEditor(id, groupSyntax == null ? null
					: groupSyntax.getPrintRepresentation());
		} else if ("INTERACTIVE_REPRESENTATION_PROPERTY".equals(id)) {
			AtomFormFieldRadioGroupSyntax groupSyntax = model
					.getRadioGroupSyntax();
			return propertyToEditor(id, groupSyntax == null ? null
					: groupSyntax.getInteractiveRepresentation());
		}
		return super.getPropertyValue(id);
	}

	public void setPropertyValue(Object id, Object value) {
		RadioButtonObject model = (RadioButtonObject) getModel();
		if ("CHECKED_PROPERTY".equals(id)
				|| "GROUP_PROPERTY".equals(id)
				|| "SIZE_PROPERTY".equals(id)
				|| "FORM_PRINT_REPRESENTATION_PROPERTY".equals(id)
				|| "INTERACTIVE_REPRESENTATION_PROPERTY".equals(id)) {
			// Before the group changes, the required flag is copied from the first radio button
			// found in the new group, searching from the parent of the container syntax. If no
			// such button exists, or the value is null, nothing is copied.
			if ("GROUP_PROPERTY".equals(id)) {
				ISyntaxElement root = model.getContainerSyntax().getParent();
				IRequiredAtomFormFieldSyntax formField = findRadioFormFieldByGroupName(
						root, (String) value);
				if (null != formField) {
					Boolean required = formField.getRequired();
					Object newRequired = propertyToEditor(
							"REQUIRED_PROPERTY",
							required);
					FormFieldCommonPropertiesCommand commandForm = new FormFieldCommonPropertiesCommand(
							model,
							newRequired,
							"REQUIRED_PROPERTY");
					commandForm.execute();
				}
			}
			// The converted value is both given to the command and passed on to
			// super.setPropertyValue below.
			value = editorToProperty(id, value);
			RadioButtonCommand command = new RadioButtonCommand(model, value,
					id);
			command.execute();
		}
		// Reached for every id, including the radio ids already handled above.
		super.setPropertyValue(id, value);
	}

	public void modelChanged(ModelEvent event) {
		DesignerObject source = event.getSource();
		// Only events from this part's own model are relayed: each RadioButtonEditorPart among the
		// parent's children, this one included, gets a PropertyChangeEvent fired on its model.
		// Events from any other source go to the superclass.
		if (getModel().equals(source)) {
			// notify all sibling radio buttons so they refresh as well
			EditPart parent = getParent();
			List kids = parent.getChildren();
			for (Object kid : kids) {
				if (kid instanceof RadioButtonEditorPart) {
					DesignerObject obj = ((RadioButtonEditorPart) kid)
							.getModel();
					obj.fireModelEvent(new PropertyChangeEvent(null));
				}
			}
		} else {
			super.modelChanged(event);
		}
	}

	/**
	 * Depth-first search for the first radio button syntax whose group equals groupName and that
	 * also implements IRequiredAtomFormFieldSyntax. Children of radio button elements are not
	 * searched, and a null name returns null at once.
	 */
	private IRequiredAtomFormFieldSyntax findRadioFormFieldByGroupName(
			ISyntaxElement root, String groupName) {

		if (null != groupName) {
			String foundName = null;
			if (!(root instanceof AtomFormFieldRadiobuttonSyntax)) {
				int cnt = root.getChildCount();
				for (int i = 0; i < cnt; i++) {
					IRequiredAtomFormFieldSyntax result = findRadioFormFieldByGroupName(
							root.getChild(i), groupName);
					if (result != null)
						return result;
				}
			} else {
				foundName = ((AtomFormFieldRadiobuttonSyntax) root).getGroup();
				if (null != foundName) {
					if (foundName.equals(groupName)
							&& root instanceof IRequiredAtomFormFieldSyntax) {
						return (IRequiredAtomFormFieldSyntax) root;
					}
				}
			}
		}
		return null;
	}
}
