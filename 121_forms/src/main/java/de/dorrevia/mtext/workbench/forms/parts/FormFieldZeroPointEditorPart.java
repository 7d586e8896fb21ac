/*
 * Edit part for a form field container's zero point. It shows a fixed icon, exposes the
 * container's position, anchor types and interactive-output flag as properties, and writes changes
 * back to the model. Position changes go through a bounds command, and anchor changes also request
 * that the container's syntax element be recreated. Every set ends with the superclass handler and
 * with property-change and bounds notifications. Related parts are the form field parts whose
 * container syntax is this element.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.FormFieldContainerObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.FormContainerCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetFormContainerBoundsCommand;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class FormFieldZeroPointEditorPart extends AbstractZeroPointEditorPart {
    public FormFieldZeroPointEditorPart(SimpleObject model) {
        super(model);
    }

	@Override
	protected Image getFigureImage() {
		Image image = FormsEditorPlugin.getImage("icons/zero_point_blue.gif");
		((FormFieldContainerObject) getModel()).updateBoundsFromImage(image);

		return image;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return PropertySourceDescriptors.FormFieldContainerPropertyDescriptors.INSTANCE
				.getPropertyDescriptors();
	}

	@Override
	protected PropertySourceDescriptors getPropertySourceDescriptors() {
		return PropertySourceDescriptors.FormFieldContainerPropertyDescriptors.INSTANCE;
	}

	@Override
	public Object getPropertyValue(Object id) {
		FormFieldContainerObject model = (FormFieldContainerObject) getModel();
		if ("X_POS_PROPERTY".equals(id)) {
            // Positions are reported in internal units, taken straight from the model bounds.
            return new UnitValue(model.getBounds().x, UnitValue.INTERNAL);
        }

		if ("Y_POS_PROPERTY".equals(id)) {
            return new UnitValue(model.getBounds().y, UnitValue.INTERNAL);
        }

		if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
			Anchor.Horizontal anchorX = model.getAnchorX();
			// Editor index: no anchor gives 0, a relative anchor 2 and any other anchor 1;
			// setPropertyValue maps 1 and 2 back.
			return anchorX == null ? Integer.valueOf(0) : anchorX.isRelative() ? Integer.valueOf(2)
					: Integer.valueOf(1);
		}

		if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
			return propertyToEditor(id, model.getAnchorY());
        }

		if ("INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY".equals(id)) {
			Boolean value = model.isInteractiveInOutputFormat();
			// Three states shifted by one: null gives 0, true gives 1 and false gives 2.
			int index = value == null ? -1 : (value.booleanValue() ? 0 : 1);
			return index + 1;
		}

		return super.getPropertyValue(id);
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		FormFieldContainerObject model = (FormFieldContainerObject) getModel();
		if ("X_POS_PROPERTY".equals(id) || "Y_POS_PROPERTY".equals(id)) {
			// The value is truncated to whole internal units, so 12.7 becomes 12.
			int intValue = (int) ((UnitValue) value).getValue(UnitValue.INTERNAL);
			applyPositionPropertyChange(model, id, intValue);
		} else if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
			Anchor.Horizontal horizontal = null;
			// Any index other than 1 or 2, such as 0, leaves the anchor null and so clears it.
			switch (((Integer) value).intValue()) {
				case 1:
					horizontal = Anchor.Horizontal.ABSOLUTE;
					break;
				case 2:
					horizontal = Anchor.Horizontal.RELATIVE;
					break;
			}
			applyPositionTypeXChange(model, horizontal);
		} else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
			Anchor.Vertical vertical = (Anchor.Vertical) editorToProperty(id, value);
			applyPositionTypeYChange(model, vertical);
		} else if ("INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY".equals(id)) {
			FormContainerCommand command = new FormContainerCommand(model, value, id);
			command.execute();
        }

        // Runs for every id, whether handled above or not, and the model then notifies both
        // property and bounds listeners.
        super.setPropertyValue(id, value);
		model.firePropertyChange();
		model.fireSetBounds();
	}

	private void applyPositionTypeXChange(FormFieldContainerObject model, Anchor.Horizontal value) {
		model.setAnchorX(value);

        // Recreate the model because the position type of the x-axis has changed
        ISyntaxElement element = model.getElement();
        fireRecreateModelRequest(new ISyntaxElement[] { element });
	}

	private void applyPositionTypeYChange(FormFieldContainerObject model, Anchor.Vertical value) {
		model.setAnchorY(value);

        // Recreate the model because the position type of the y-axis has changed
        ISyntaxElement element = model.getElement();
        fireRecreateModelRequest(new ISyntaxElement[] { element });
    }

    private void applyPositionPropertyChange(FormFieldContainerObject model, Object id, int intValue) {
        final boolean isPosX = "X_POS_PROPERTY".equals(id); // <- could be X or Y position
        // The current bounds coordinate is read before the command runs, so it can be handed over
        // as the old value.
        int oldValue = isPosX ? model.getBounds().x : model.getBounds().y; // <- could be X or Y position
        SetFormContainerBoundsCommand cmd = new SetFormContainerBoundsCommand(model, oldValue, intValue, isPosX);
        cmd.execute();
    }

    @Override
    protected void findRelatedParts(DesignerEditorPart parent, ISyntaxElement element, List<DesignerEditorPart> result) {
        // Any null argument ends the search without adding parts.
        if (parent == null || result == null || element == null) {
            return;
        }

        // Searches depth first. Every DesignerEditorPart child is searched recursively whether it
        // matched or not, so form field parts nested deeper are also found.
        for (Object child : parent.getChildren()) {
            if (child instanceof DesignerEditorPart) {
                DesignerEditorPart childPart = (DesignerEditorPart) child;
                if (childPart.getModel() instanceof AbstractFormFieldObject) {
                    AbstractFormFieldObject model = (AbstractFormFieldObject) childPart.getModel();
                    if (element.equals(model.getContainerSyntax())) {
                        result.add(childPart);
                    }
                }
                findRelatedParts(childPart, element, result);
            }
        }
    }
}
