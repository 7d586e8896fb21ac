/*
 * Maps occurrence types to layout names, picks the layout that applies to a given page and
 * resolves properties from it through a SectionLayoutManager. findFirstValidLayout tries the
 * occurrence types in enum declaration order, so FIRST ranks above LAST, ODD, EVEN, ALL_BUT_FIRST
 * and DEFAULT. The first type that is valid for the page and has a name assigned wins.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;

import java.util.HashMap;
import java.util.Map;

public class SectionLayoutProperty implements IPropertyValue {
    
    /**
     * The declaration order of this array sets the priority used by findFirstValidLayout.
     */
    private static final SectionLayoutOccurenceType[] VALUES = SectionLayoutOccurenceType.values();
    private Map<SectionLayoutOccurenceType, String> mLayouts;
    /**
     * Only stored and reported here; it has no effect on the lookups.
     */
    private final boolean mEmptyBackpageLayout;
    
    public SectionLayoutProperty() {
        this(false);
    }
    
    public SectionLayoutProperty(boolean emptyBackPageLayout) {
        mLayouts = new HashMap<SectionLayoutOccurenceType, String>();
        mEmptyBackpageLayout = emptyBackPageLayout;
    }
    
    /**
     * Returns the name previously assigned to the type, or null.
     */
    public String putLayoutDefintion(SectionLayoutOccurenceType occurenceType, String layout) {
        return mLayouts.put(occurenceType, layout);
    }
    
    public void removeLayoutDefinition(SectionLayoutOccurenceType occurenceType) {
        mLayouts.remove(occurenceType);
    }
    
    /**
     * Null when no type matches or the manager has no layout of that name; otherwise the value
     * comes from the layout's inheritance chain, including the default.
     */
    public <T> T getLayoutPropertyValue(SectionLayoutManager layoutManager, Property<T> property,
            PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        
        String layoutName = findFirstValidLayout(pagePosition, pageIndex);
        if (layoutName != null) {
            SectionLayout layout = layoutManager.getLayout(layoutName);
            if (layout != null) {
                return layout.getPropertyValue(property);
            }
        }
        return null;
    }
    
    public boolean isLayoutPropertySet(SectionLayoutManager layoutManager, Property property,
            PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        
        String layoutName = findFirstValidLayout(pagePosition, pageIndex);
        if (layoutName != null) {
            SectionLayout layout = layoutManager.getLayout(layoutName);
            if (layout != null) {
                return layout.isPropertySet(property);
            }
        }
        return false;
    }
    
    /**
     * For example, with EVEN and DEFAULT defined, page index 3 fails EVEN and gets the DEFAULT
     * name; index 0 on the first page with FIRST defined gets FIRST.
     */
    public String findFirstValidLayout(PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        for (SectionLayoutOccurenceType type : VALUES) {
            if (type.isValid(pagePosition, pageIndex)) {
                String layoutName = mLayouts.get(type);
                if (layoutName != null) {
                    return layoutName;
                }
            }
        }
        return null;
    }
    
    @Override
    public String getAsString() {
        return toMTextString();
    }
    
    @Override
    public String toString() {
        return toMTextString();
    }
    
    @Override
    public String toMTextString() {
        // Entries appear in HashMap iteration order, each as the MText type name, a space and the
        // layout name, separated by commas; an empty map gives "()".
        StringBuilder result = new StringBuilder("(");
        for (Map.Entry<SectionLayoutOccurenceType, String> e: mLayouts.entrySet()) {
            SectionLayoutOccurenceType type = e.getKey();
            String layout = e.getValue();
            if (result.length() > 1) {
                result.append(",");
            }
            result.append(type.toMTextString());
            result.append(" ");
            result.append(layout);
        }
        result.append(")");
        return result.toString();
    }
    
    public String getLayoutName(SectionLayoutOccurenceType type) {
        return mLayouts.get(type);
    }
    
    public boolean isEmptyBackpageLayout() {
        return mEmptyBackpageLayout;
    }
    
    public Iterable<SectionLayoutOccurenceType> getTypes() {
        // Returns the map's live key set view.
        return mLayouts.keySet();
    }
}
