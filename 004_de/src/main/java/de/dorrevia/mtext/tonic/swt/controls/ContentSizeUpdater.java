/*
 * Runnable that asks the given scrolling property page to recompute its content size each time it
 * runs.
 */
package de.dorrevia.mtext.tonic.swt.controls;

class ContentSizeUpdater implements Runnable {
    final PropertyAreaManager.ScrollingPropertyPage mPage;

    ContentSizeUpdater(PropertyAreaManager.ScrollingPropertyPage page) {
        mPage = page;
    }

    @Override
    public void run() {
        mPage.updateContentSize();
    }

}
