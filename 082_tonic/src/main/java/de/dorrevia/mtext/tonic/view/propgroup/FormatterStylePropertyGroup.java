/*
 * Typed read side of FormatterStyleProperties, with one getter per key in the same order and with
 * the same value type. Keys of type Boolean are read through is-methods. Every return type is an
 * object, so Integer and Boolean results can be null, and unboxing a null into int or boolean
 * throws NullPointerException.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.proptypes.Rectangle;

public interface FormatterStylePropertyGroup extends PropertyGroup {

	public String getName();

	public PageNumbers getPageNumbers();

	public PageLayout getPageLayout();

	public ResponsiveLayout getResponsivePageLayout();

	public PageType getPageType();

	public String getFirstSectionPageId();

	public Integer getColSpan();

	public Integer getRowSpan();

	public Rotation getContentRotation();

	public String getHyperlink();

	public String getAlt();

	public Boolean isSectionPageNumberContinues();

	public Boolean isHyperlinkUnderline();

	public VectorLineView getHyperlinkUnderlineView();

	public Integer getFirstSectionPageIndex();

	public Boolean isFillHeight();
	
	public Rectangle getBorderWidths();

	public Boolean isToxic();
	
	public String[] getHeaderCellIds();
}
