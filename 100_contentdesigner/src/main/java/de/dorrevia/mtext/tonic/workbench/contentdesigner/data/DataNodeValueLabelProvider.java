/*
 * Labels the value column of the data tree with text only and no image. Embedded-model parameters
 * without a provided value show their expression, output settings parameters show their reference
 * value, MultipleDataNodeParentObject rows show nothing, and all other rows show their value
 * formatted in mLanguage, with null turned into an empty string. updateTextStyle marks both
 * parameter kinds: italic when no value is provided, dark gray when one is.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

public class DataNodeValueLabelProvider extends AbstractDataNodeLabelProvider
{
    @Override
    public String getText(Object element)
    {
        if (element instanceof AbstractDataNodeObject)
        {
            AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;

            String value;
            // An embedded-model parameter with a provided value falls through to the formatted
            // value, so the provided value is shown instead of the expression.
            if (dataNodeObject.isParamOfEmbeddedModel() && !dataNodeObject.hasProvidedValue())
            {
                value = dataNodeObject.getParamExpression();
            }
            else if (dataNodeObject.isOutputSettingsParam())
            {
                value = dataNodeObject.getOutputSettingsRefParamValue();
            }
            else
            {
                if (element instanceof MultipleDataNodeParentObject)
                {
                    value = null;
                }
                else
                {
                    value = dataNodeObject.getFormattedValue(mLanguage);
                }
            }
            return value != null ? value : "";
        }
        else
        {
            return "";
        }
    }

    @Override
    protected Image getImage(Object element)
    {
        return null;
    }

    @Override
    protected void updateTextStyle(Object element, TextStyle textStyle)
    {

        if (element instanceof AbstractDataNodeObject)
        {
            AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;
            if (dataNodeObject.isParamOfEmbeddedModel() || dataNodeObject.isOutputSettingsParam())
            {
                if (!dataNodeObject.hasProvidedValue())
                {
                    // An italic font from the JFace registry marks a parameter that is still
                    // showing its expression or reference value.
                    textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
                }
                else
                {
                    textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
                }
            }
        }
    }
}
