/*
 * Wraps a Span in the object tree. Its label shows the span's text shortened to 60 characters, in
 * double quotes and in a registry font, instead of the usual object label. It hides the general
 * tonic properties, uses span styles and accepts span items as children. It reads and writes the
 * hyperlink and alternate text properties itself, storing them as scripts built from strings.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

public class SpanObject extends ContentElementObject<Span> implements ISpanItemParentObject {

    public SpanObject(Span span, AbstractObject parent, ContentDesigner editor) {
        super(span, parent, editor);
    }

    @Override
    public StyledString getLabel(boolean link, boolean showStructureLink) {
        // The text comes from the span's items through StructureTreeUtils and is cut by cutString
        // to a limit of 60 before the quotes are added.
        String text = StructureTreeLabelDecorator.cutString(StructureTreeUtils.getSpanItemParentText(mElement), 60, true);
        text = "\"" + text + "\"";
        StyledString result = new StyledString();
        result.append(text, getTextStyle());
        return result;
    }

    private StyledString.Styler getTextStyle() {
        // A new styler is created for each label; it sets only the font, taken from the JFace font
        // registry under the AbstractObject.Font key.
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.font = JFaceResources.getFont("AbstractObject.Font"); //$NON-NLS-1$
            }
        };
    }

    @Override
    public boolean showTonicProperties() {
        return false;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.SpanPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Class<? extends Style> getStyleClass() {
        return SpanStyle.class;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        if (child.getElement() instanceof SpanItem) {
            return true;
        }
        return super.canAcceptChild(child);
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
        if (PropertyDescriptors.HYPERLINK_PROPERTY.equals(propertyId)) {
            return mElement.getHyperlink();
        }
        if (PropertyDescriptors.ALTERNATE_TEXT_PROPERTY.equals(propertyId)) {
            return mElement.getAlt();
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void applyPropertyValue(Object id, Object value) {
        // Only String values are converted here; a hyperlink or alternate text value of any other
        // type skips this branch and goes only to the superclass.
        if (PropertyDescriptors.HYPERLINK_PROPERTY.equals(id) && value instanceof String) {
            this.changePropertyValue(mElement.setHyperlink(Script.fromString((String) value)));
        }
        if (PropertyDescriptors.ALTERNATE_TEXT_PROPERTY.equals(id) && value instanceof String) {
            this.changePropertyValue(mElement.setAlt(Script.fromString((String) value)));
        }

        // Reached for every id, including hyperlink and alternate text after they are handled
        // above, unlike SectionObject, which uses an else branch.
        super.applyPropertyValue(id, value);
    }
}
