/*
 * Maps occurrence rules to layout names for one section and resolves, for a given page, which
 * named layout applies and what property value it yields. findFirstValidLayout picks the name, the
 * SectionLayoutManager passed in turns the name into a SectionLayout, and that layout resolves the
 * value through its inheritance. toMTextString writes the mapping as a list in parentheses.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;

import java.util.HashMap;
import java.util.Map;

public class SectionLayoutProperty implements IPropertyValue {
    /**
     * Rules are tried in declaration order, so FIRST is checked before LAST, ODD, EVEN and
     * ALL_BUT_FIRST, and DEFAULT is the last fallback.
     */
    private static final SectionLayoutOccurenceType[] VALUES = SectionLayoutOccurenceType.values();

    private Map<SectionLayoutOccurenceType, String> mLayouts = new HashMap<SectionLayoutOccurenceType, String>();

    private final boolean mEmptyBackpageLayout;

    public SectionLayoutProperty() {
        this(false);
    }

    public SectionLayoutProperty(boolean emptyBackPageLayout) {
        mEmptyBackpageLayout = emptyBackPageLayout;
    }

    public String putLayoutDefintion(SectionLayoutOccurenceType occurenceType, String layout) {
        // Returns the name previously mapped to the rule, or null.
        return mLayouts.put(occurenceType, layout);
    }

    public void removeLayoutDefinition(SectionLayoutOccurenceType occurenceType) {
        mLayouts.remove(occurenceType);
    }

    /**
     * Returns null when no rule with a layout matches the page or the manager does not know the
     * name. Otherwise it returns the layout's resolved value, which may come from parent layouts
     * or the default.
     */
    public <T> T getLayoutPropertyValue(SectionLayoutManager layoutManager, Property<T> property, PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        String layoutName = findFirstValidLayout(pagePosition, pageIndex);
        if (layoutName != null) {
            SectionLayout layout = layoutManager.getLayout(layoutName);
            if (layout != null)
                return layout.getPropertyValue(property);
        }
        return null;
    }

    public boolean isLayoutPropertySet(SectionLayoutManager layoutManager, Property property, PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        String layoutName = findFirstValidLayout(pagePosition, pageIndex);
        if (layoutName != null) {
            SectionLayout layout = layoutManager.getLayout(layoutName);
            if (layout != null)
                return layout.isPropertySet(property);
        }
        return false;
    }

    public String findFirstValidLayout(PageNumberProvider.PagePosition pagePosition, int pageIndex) {
        // Example: on a FIRST page with index 3 where only ODD and DEFAULT are mapped, FIRST has
        // no name, LAST is not valid, and ODD supplies the layout. A rule that matches but has no
        // name is skipped and does not end the search.
        for (SectionLayoutOccurenceType type : VALUES) {
            if (type.isValid(pagePosition, pageIndex)) {
                String layoutName = mLayouts.get(type);
                if (layoutName != null)
                    return layoutName;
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
        // Entries come in HashMap order, so their order in the text can vary. A length above 1
        // means an entry already follows the opening parenthesis, so a comma is needed.
        StringBuilder result = new StringBuilder("(");
        for (Map.Entry<SectionLayoutOccurenceType, String> e : mLayouts.entrySet()) {
            SectionLayoutOccurenceType type = e.getKey();
            String layout = e.getValue();
            if (result.length() > 1)
                result.append(",");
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
        return mLayouts.keySet();
    }
}
