/*
 * Extends paragraph properties with left and right indents per level and two flags for tabs.
 */
package de.dorrevia.mtext.editor.model;

public interface ResolvedParagraphProperties extends ParagraphProperties {

    public boolean isTextThroughEmptyTabs();
    
    public int getLeftIndent(int level);
    
    public int getRightIndent(int level);
    
	public boolean isUnderlineThroughTabs();
}
