/*
 * Walks a DOM tree and collects the region names referenced by containers, in visiting order.
 * Plain, static and optional containers all go through checkRegion. A container that names a
 * region adds one entry and its descendants are not visited, so a region named inside such a
 * container is not reported.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegionSearch extends DOMVisitorAdapter {

    /**
     * Filled only by checkRegion; a region named by several separate containers appears once per
     * container.
     */
    private final List<String> mResult = new ArrayList<String>();

    public RegionSearch(PartInstancePath currentInstancePath) {
        super(true, currentInstancePath);
    }

    @Override
    public DOMVisitorResult visitContainerStart(AbstractContainer element, Map userData) throws DOMVisitorException {
        return checkRegion(element);
    }

    @Override
    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData)
                    throws DOMVisitorException {
        return checkRegion(element);
    }

    @Override
    public DOMVisitorResult visitOptionalContainerStart(OptionalContainer element, Map userData)
                    throws DOMVisitorException {
        return checkRegion(element);
    }

    private DOMVisitorResult checkRegion(AbstractContainer element) {
        String region = (String)element.getStyle().getProperty(RegionProperties.REGION_REF);
        if(region != null) {
            // Spaces become underscores, so a region named "main text" is stored as "main_text";
            // other characters are kept.
            region = region.replace(' ', '_');
            mResult.add(region);
            // The region's container has been recorded, so nothing below it is examined.
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        // Without a region the children are visited, so containers nested inside it are checked
        // too.
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Returns the list itself, so it shows whatever the walk has collected so far.
     */
    public List<String> getResult() {
        return mResult;
    }

}
