/*
 * Designer tree object for a footnote container that supplies the container's style class and its
 * property descriptors and opts out of extraction to a model, inheriting everything else from the
 * non-leaf content base.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class FootnoteContainerObject extends NonLeafContentElementObject<FootnoteContainer>
{
    public FootnoteContainerObject(FootnoteContainer element,
            AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
        return FootnoteContainerStyle.class;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.FootnotePropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canExtractToModel()
    {
        // Returning false keeps footnote containers out of any extract-to-model action that
        // consults this flag.
        return false;
    }
}
