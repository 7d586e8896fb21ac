/*
 * Base for section styles that, after resolving the parent style, also resolve the references held
 * in two locally set section properties.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;

public abstract class AbstractSectionStyle<T extends AbstractSection> extends AbstractStyle<T>
        implements SectionPropertyGroup {

    @Override
    public void resolveParentStyle(boolean force) {
        super.resolveParentStyle(force);

        // Only page layouts set on this style itself are resolved, with the same force flag;
        // inherited values are not touched here.
        PageLayouts pageLayouts = getLocalProperty(SectionProperties.PAGE_LAYOUTS);
        if (pageLayouts != null) {
            pageLayouts.resolveParentRef(force);
        }

        // The referenced responsive layout is loaded each time the parent style is resolved, as
        // long as this style sets the reference itself.
        ResponsiveLayoutRef responsiveLayoutRef = getLocalProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF);
        if (responsiveLayoutRef != null) {
            responsiveLayoutRef.loadReferencedResponsiveLayout();
        }
    }

}
