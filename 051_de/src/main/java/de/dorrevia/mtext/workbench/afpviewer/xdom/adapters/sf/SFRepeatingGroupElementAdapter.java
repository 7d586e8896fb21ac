/*
 * Wraps one element of a repeating group as a numbered node. The constructor picks an adapter and
 * a detail formatter for the element through two factories. The name shows the element's 1-based
 * position, the value comes from the formatter, and createProperties hands the element adapter's
 * content to the builder.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFRepeatingGroupDetailFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.SFRepeatingGroupAdapterFactory;

public class SFRepeatingGroupElementAdapter <T> extends AdapterWithProperties {

    private final int mIndex;
    private final ObjectAdapter mElementAdapter;
    private final ValueFormatter mDetail;

    public SFRepeatingGroupElementAdapter(T element, int index) {

        mIndex = index;

        // Either factory may return null, and each use below checks for it, so an element with no
        // adapter gets no group name and no children.
        mElementAdapter = SFRepeatingGroupAdapterFactory.getAdapter(element);
        mDetail = SFRepeatingGroupDetailFactory.getDetail(element);
    }

    public String getRepeatingGroupName() {
        return mElementAdapter != null ? mElementAdapter.getPropertyName() : null;
    }

    @Override
    public String getPropertyName() {
        // The zero-based index is shown one higher; for example, index 2 gives the localized label
        // followed by 3.
        return String.format("%s %d", Messages.getXDomCustomString("sfContent.sfRepeatingGroupElement"),mIndex + 1);
    }

    @Override
    public String getPropertyValue() {
        return mDetail != null ? mDetail.getFormattedValue() : null;
    }

    @Override
    public boolean addPropertiesToParent() {
        return false;
    }

    @Override
    public void createProperties() {

        // An adapter with its own properties is flattened, so its children become this node's
        // children; otherwise the adapter itself is added as the single child.
        if (mElementAdapter != null) {
            if (mElementAdapter.hasProperties()) {
                mBuilder.addAllChildren(mElementAdapter);
            } else {
                mBuilder.add(mElementAdapter);
            }
        }
    }
}
