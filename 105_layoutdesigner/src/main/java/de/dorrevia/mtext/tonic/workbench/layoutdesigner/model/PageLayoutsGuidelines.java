/*
 * Holds one Guidelines object per PageType in an EnumMap, with shortcuts for the first, front,
 * back and default page types.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;

import java.util.EnumMap;
import java.util.Map;

public class PageLayoutsGuidelines {

    /**
     * EnumMap keeps entries in PageType order and rejects a null key but accepts null values.
     */
    private final Map<PageType, Guidelines> mPageLayoutsGuidelines = new EnumMap<>(PageType.class);

    public PageLayoutsGuidelines() {
        super();
    }

    /**
     * Null arguments are stored as null entries, so the matching getter returns null just as for
     * an unset type.
     */
    public PageLayoutsGuidelines(Guidelines first, Guidelines front, Guidelines back, Guidelines defaultPageLayout) {
        this.setGuidelines(PageType.FIRST, first);
        this.setGuidelines(PageType.FRONT, front);
        this.setGuidelines(PageType.BACK, back);
        this.setGuidelines(PageType.DEFAULT, defaultPageLayout);
    }

    public Guidelines getGuidelines(PageType pageType) {
        return mPageLayoutsGuidelines.get(pageType);
    }

    public void setGuidelines(PageType pageType, Guidelines guidelines) {
        mPageLayoutsGuidelines.put(pageType, guidelines);
    }

    public Guidelines getFirst() {
        return getGuidelines(PageType.FIRST);
    }

    public Guidelines getFront() {
        return getGuidelines(PageType.FRONT);
    }

    public Guidelines getBack() {
        return getGuidelines(PageType.BACK);
    }

    public Guidelines getDefaultPageLayout() {
        return getGuidelines(PageType.DEFAULT);
    }

}
