/*
 * Carries a view factory together with a parent box view; both are fixed at construction and only
 * read back through the getters.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ViewFactory;

public class BorderBoxContext implements Context {

    private final ViewFactory mFactory;
    private final BoxView mParent;

    public BorderBoxContext(ViewFactory factory, BoxView parent) {
        mFactory = factory;
        mParent = parent;
    }

    public ViewFactory getFactory() {
        return mFactory;
    }

    public BoxView getParent() {
        return mParent;
    }

}
