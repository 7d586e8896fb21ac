/*
 * Creates the renderer used to draw a form field in the designer. It picks a component and a
 * matching renderer by field type and places the renderer at the field's bounds, shifted inward by
 * half a border width. The field then copies its settings into the component. Fonts are looked up
 * through a wrapper that first applies the UI's font name aliases, and types without a case give
 * null.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedButton;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedCheckbox;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedCombobox;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedRadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedTextfield;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;

import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;

public class FormFieldRenderedComponentFactory {
    /**
     * The field is not consulted: the width always comes from the default line width, scaled by
     * 1000 and converted to screen units.
     */
    private static int getBorderWidth(AbstractFormFieldObject field) {
        LineWidth lw = LineWidth.DEFAULT;
        int lineWidthInTwips = (int) (lw.getPointWidth() * 1000);
        return (int) DesignerXYLayoutPolicy.modelToScreen(lineWidthInTwips);
    }

    public static RenderedComponent getRenderedComponent(AbstractFormFieldObject field) {
        Rectangle bounds = field.getBounds();
        // Integer division: a border of 3 screen units gives an inset of 1, and a border of 1
        // gives 0.
        int inset = getBorderWidth(field) / 2;

        FontManager fm = new FontManager() {
			@Override
			public FontData getFont(FontInformation font) {
				Map<String, String> fontAliases = UI.getInstance().getFontNameAliases();
				// Aliases are keyed by the MText font name. A hit rewrites the names on the passed
				// FontInformation itself before the shared UI font manager resolves it.
				String alias = fontAliases.get(font.getMTextName());
				if (alias != null) {
					font.setFontNames(alias, alias, font.getMTextName());
				}
				return UI.getInstance().getFontManager().getFont(font);
			}
        };

        FormComponent formComponent = null;
        RenderedComponent renderedComponent = null;
        switch (field.getType()) {
	        case TEXTFIELD: {
	            // Each component starts at 0,0 with a fixed name; its real settings come from
	            // setupFormComponent after the switch.
	            formComponent = new Textfield(0, 0, "textfield"); //$NON-NLS-1$
	            renderedComponent = new RenderedTextfield((Textfield) formComponent, fm,
	                    bounds.x + inset, bounds.y + inset, true, true);
	            break;
	        }
	        case COMBOBOX: {
	            formComponent = new Combobox(0, 0, "combobox"); //$NON-NLS-1$
	            renderedComponent = new RenderedCombobox((Combobox) formComponent, fm, bounds.x
	                    + inset, bounds.y + inset, true, true, false);
	            break;
	        }
	        case CHECKBOX: {
	            formComponent = new Checkbox(0, 0, "checkbox"); //$NON-NLS-1$
	            renderedComponent = new RenderedCheckbox((Checkbox) formComponent, fm, bounds.x + inset,
	                    bounds.y + inset, true, true);
	            break;
	        }
	        case BUTTON: {
	            formComponent = new Button(0, 0, "button"); //$NON-NLS-1$
	            renderedComponent = new RenderedButton((Button) formComponent, fm, bounds.x + inset,
	                    bounds.y + inset, true, true);
	            break;
	        }
	        case RADIOBUTTON: {
	            formComponent = new RadioButton(0, 0, "radiobutton", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// Unlike the other types, the component is set up before its renderer is
				// constructed. The early return keeps setupFormComponent from running a second
				// time below. The field is cast to RadioButtonObject to get its print
				// representation.
				field.setupFormComponent(formComponent);
	            renderedComponent = new RenderedRadioButton((RadioButton) formComponent, fm,
	                    bounds.x + inset, bounds.y + inset, true, true,
						((RadioButtonObject) field).getPrintRepresentation());
				return renderedComponent;
	        }
            case SIGNATURE: {
                formComponent = new FormSignature(0, 0, "signature");
                renderedComponent = new RenderedSignature((FormSignature) formComponent, fm,
                        bounds.x + inset, bounds.y + inset, true, true);
                break;
            }
			default:
				break;
        }

        // Only a handled type fills both variables; any other type returns null.
        if (renderedComponent != null && formComponent != null) {
            field.setupFormComponent(formComponent);
            return renderedComponent;
        } else {
            return null;
        }
    }
}
