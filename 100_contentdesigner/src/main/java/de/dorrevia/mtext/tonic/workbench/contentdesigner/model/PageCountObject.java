/*
 * Tree node for a page-count marker whose page-number scope is edited as a list index. The scope
 * enum travels to the property view as its ordinal, with -1 meaning no scope set. A chosen index
 * is mapped back through PageNumberScope.values() and applied together with the enclosing span.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class PageCountObject extends AbstractSpanItemObject<PageCount> {

    public PageCountObject(PageCount aElement, AbstractObject aParent, ContentDesigner aEditor) {
        super(aElement, aParent, aEditor);
    }

    @Override
    public Long getGeneratedId() {
        // Page-count markers get no generated id.
        return null;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.PageCountPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object aId) {
        if (PropertyDescriptors.PAGE_NUMBER_SCOPE_PROPERTY.equals(aId)) {
            PageNumberScope tPageNumberScope = mElement.getScope();
            // Example: a scope with ordinal 1 is shown as 1, and a null scope as -1.
            return tPageNumberScope == null ? -1 : tPageNumberScope.ordinal();
        } 
        return super.getPropertyValue(aId);
    }

    @Override
    public void applyPropertyValue(Object aId, Object aValue) {
        if (PropertyDescriptors.PAGE_NUMBER_SCOPE_PROPERTY.equals(aId)) {
            int tPageNumberScopeIndex = ((Integer) aValue);
            // -1 stands for "no choice" and leaves the scope unchanged. Any other index must be
            // within the range of PageNumberScope.values().
            if (tPageNumberScopeIndex != -1) {
                PageNumberScope tPageNumberScope = PageNumberScope.values()[tPageNumberScopeIndex];
                // The setter also takes the enclosing span, so the change is made in the span's
                // context.
                changePropertyValue(mElement.setScope(getSpan(), tPageNumberScope));
            }
        } 
        
        // Runs for every property, the scope included, once the branch above has finished.
        super.applyPropertyValue(aId, aValue);
    }
}
