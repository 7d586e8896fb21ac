package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.awt.Color;

import org.apache.fop.fo.expr.PropertyException;
import org.apache.fop.util.ColorUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * mix between display a color value as a string and also as a filled colored object
 */
public class ColorNodeEditor extends StringNodeEditor {
    
    /**
     * Last fallback when both the text and the value provider's default are empty, so the color
     * dialog always gets an initial color.
     */
    private static String DEFAULT_COLOR_VALUE = "#ffffff";
    
    private Control mSelectColorControl;
    
    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#doFillIntoGrid(org.eclipse.swt.widgets.Composite, org.eclipse.ui.forms.widgets.FormToolkit, int)
     */
    @Override
    protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
        // One column is kept back for the color canvas. getNumberOfControls adds one control to
        // match.
        super.doFillIntoGrid(parent, toolkit, numColumns - 1);
        
        Canvas canvas = new Canvas(parent, SWT.BORDER);
        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // The canvas acts as a button. The "..." marks it as clickable, and its background
                // shows the current color.
                e.gc.drawText("...", 3, 2);
            }
        });
        
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gd.widthHint = 16;
        gd.heightHint = 16;
        gd.horizontalSpan = 1;
        gd.horizontalIndent = 0;
        gd.minimumWidth = 16;
        canvas.setLayoutData(gd);
        
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent event) {
                String changePressed = changePressed();
                if (changePressed != null) {
                    // Writes the chosen color into the text. setControlValue is overridden here to
                    // refresh the canvas as well.
                    setControlValue(changePressed, false);
                }
            }
        });
        
        toolkit.paintBordersFor(canvas);
        
        mSelectColorControl = canvas;
        
        return 0;
    }

    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#getNumberOfControls()
     */
    @Override
    public int getNumberOfControls() {
        return super.getNumberOfControls() + 1;
    }
    
    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#setControlValue(java.lang.String, boolean)
     */
    @Override
    protected void setControlValue(String newValue, boolean forceOnly) {
        super.setControlValue(newValue, forceOnly);
        refreshColorControl();
    }
    
    /**
     * method that gets invoked if the select color button will be pressed.
     * If the current value is valid, that value will be set as selected
     * constraint to the color dialog.
     * 
     * @return the new color value as color string
     * or <code>null</code> if cancelled
     */
    protected String changePressed() {
        RGB rgb = getRGB();
        
        Shell shell = getShell();
        ColorDialog cd = new ColorDialog(shell, SWT.NONE);
        // If the current text does not parse as a color, the dialog opens without a preset.
        if (rgb != null) cd.setRGB(rgb);
        RGB newRGB = cd.open();
        // A null result from the dialog means it was cancelled, and the value stays unchanged.
        if (newRGB == null) return null;

        String result = getColorString(newRGB);
        return result;
    }
    
    /**
     * extends super functionality by checking for a valid rgb value.
     * 
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#isValid(java.lang.String)
     */
    @Override
    protected boolean isValid(String newValue) {
        boolean result;
        // Null is left to the base rule. Any non-null text, including empty, must parse as a
        // color.
        if (newValue == null) {
            result = super.isValid(newValue);
        } else {
            result = isValidRGB(newValue);
        }
        return result;
    }
    
    /**
     * @param newValue
     * @return true if the value can be parsed as a color
     */
    private boolean isValidRGB(String newValue) {
        RGB rgb = getRGB(newValue);
        if (rgb == null) return false;
        
        return true;
    }

    private RGB getRGB() {
        String text = getTextControl().getText();
        if (StringUtilities.isEmpty(text) && getValueProvider() != null) {
            text = getValueProvider().getDefaultValue();
        }
        if (StringUtilities.isEmpty(text)) {
            text = DEFAULT_COLOR_VALUE;
        }
        
        RGB rgb = getRGB(text);
        return rgb;
    }

    private RGB getRGB(String value) {
        Color awtColor;
        try {
            // Parsed with FOP's ColorUtil. Both a PropertyException and a null result count as
            // "not a color".
            awtColor = ColorUtil.parseColorString(null, value);
        } catch (PropertyException e) {
            return null;
        }
        if (awtColor == null) return null;
        
        RGB rgb = SWTUtils.resolveRGBFromAWTColor(awtColor);
        return rgb;
    }

    private String getColorString(RGB rgb) {
        Color awtColor = SWTUtils.convertRGBToAwtColor(rgb);
        String colorString = ColorUtil.colorToString(awtColor);
        return colorString;
    }
    
    /**
     * extends super functionality in using {@link #getValidTooltipTextForInvalidValue(String)}
     * for requesting tooltips.
     * 
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#getValidTooltip(java.lang.String)
     */
    @Override
    protected String getValidTooltip(String newValue) {
        // The tooltip is the invalid-value message for bad input, or null for a valid color.
        return getValidTooltipTextForInvalidValue(newValue);
    }
    
    /**
     * returns an error message if the value is not a valid color, else <code>null</code>
     * 
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#getValidTooltipTextForInvalidValue(java.lang.String)
     */
    @Override
    protected String getValidTooltipTextForInvalidValue(String newValue) {
        boolean valid = isValidRGB(newValue);
        if (!valid) return XMLEditorMessages.ERROR_MESSAGE_INVALID_COLOR_VALUE;
        return null;
    }

    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#repaintControls()
     */
    @Override
    protected void repaintControls() {
        super.repaintControls();
    }
    
    /**
     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor#afterChangeValue()
     */
    @Override
    protected void afterChangeValue() {
        // Keeps the canvas color in step with text typed directly into the field.
        refreshColorControl();
    }
    
    protected void refreshColorControl() {
        RGB rgb = getRGB();
        // If the text is not a valid color, the canvas keeps its previous background.
        if (rgb != null) {
            org.eclipse.swt.graphics.Color color = ResourceHelper.getColor(mSelectColorControl, rgb);
            mSelectColorControl.setBackground(color);
        }
    }
    
}
