/*
 * Names the page occurrences a section layout can apply to; isValid tests a page against them by
 * its page position or by the parity of its page index. The MText string form is the camel-case
 * name.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

public enum SectionLayoutOccurenceType implements IPropertyValue {
	FIRST, LAST, ODD, EVEN, ALL_BUT_FIRST, DEFAULT;
	
	public boolean isValid(PageNumberProvider.PagePosition pagePosition, int pageIndex) {
		switch (this) {
		case FIRST :
			return PageNumberProvider.PagePosition.FIRST.equals(pagePosition);
		case LAST :
			return PageNumberProvider.PagePosition.LAST.equals(pagePosition);
		case ODD : 
			// Index 0 counts as even, and a negative odd index such as -1 gives -1 % 2 = -1, so it
			// still counts as odd.
			if (pageIndex % 2 != 0) {
				return true;
			}
			return false;
		case EVEN : 
			if (pageIndex % 2 == 0) {
				return true;
			}
			return false;
		case ALL_BUT_FIRST :
			return !PageNumberProvider.PagePosition.FIRST.equals(pagePosition);
		// DEFAULT matches every page.
		default :
			return true;
		}
	}
	
	@Override
	public String getAsString() {
		return this.name();
	}
	
	@Override
	public String toMTextString() {
		return CamelCaseUtils.toCamelCase(this.name());
	}
	
	@Override
	public String toString() {
		return toMTextString();
	}
	
	public static String[] mtextValues(boolean includeLast) {
        SectionLayoutOccurenceType[] values = values(includeLast);
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].toMTextString();
        }
        return result;
    }
    
    public static String[] mtextValues() {
        return mtextValues(true);
    }
    
    /**
     * True drops ODD and EVEN and keeps LAST; false drops LAST; mtextValues() passes true.
     */
    public static SectionLayoutOccurenceType[] values(boolean emptyBackPage) {
        SectionLayoutOccurenceType[] result;
        if(!emptyBackPage) {
        	result = new SectionLayoutOccurenceType[]{FIRST, ODD, EVEN, ALL_BUT_FIRST, DEFAULT}; 
        } else {
        	result = new SectionLayoutOccurenceType[]{FIRST, LAST, ALL_BUT_FIRST, DEFAULT};
        }
        return result;
        
    }
}
