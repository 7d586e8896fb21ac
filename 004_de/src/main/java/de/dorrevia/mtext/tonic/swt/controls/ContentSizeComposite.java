package de.dorrevia.mtext.tonic.swt.controls;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite that updates the content size of its page after each layout.
 */
class ContentSizeComposite extends Composite {
    final PropertyAreaManager.ScrollingPropertyPage mPage;

    ContentSizeComposite(PropertyAreaManager.ScrollingPropertyPage page, Composite parent, int style) {
        super(parent, style);
        mPage = page;
    }

    @Override
    public void layout(boolean changed) {
        // The content size is updated only after the superclass has laid out the children, so it
        // sees their new sizes.
        super.layout(changed);
        mPage.updateContentSize();
    }
}
