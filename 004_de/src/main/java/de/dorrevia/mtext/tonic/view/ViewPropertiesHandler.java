/*
 * Static helpers that read and write typed properties on layout views and on the styles of
 * paragraphs and spans, supplying defaults such as 0, 1 or false where a property is absent. Most
 * methods are one-line accessors. The less obvious part is geometry: getAbsolutePosition climbs
 * the parent chain. At each step it rotates the offset gathered so far by that ancestor's content
 * rotation, then adds the ancestor's own position. Several markers (header, footer, repeated
 * container, main content flow, attachment) share the single ElementProperties.TYPE slot, so
 * setting one replaces any other. The private constructor leaves the class usable only through its
 * static methods.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.dimension.DimensionMutable;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;
import de.dorrevia.mtext.tonic.format.line.helpers.ModifiedFontSize;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.propgroup.ElementProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;
import de.dorrevia.mtext.tonic.view.propgroup.ImageProperties;
import de.dorrevia.mtext.tonic.view.propgroup.InlineFieldProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;
import de.dorrevia.mtext.tonic.view.propgroup.StructureTreeProperties;
import de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.view.proptypes.BackgroundRect;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Map;

/**
 * Handles some simple accesses to {@link de.dorrevia.mtext.tonic.view.View} properties.
 * 
 */
public class ViewPropertiesHandler
{
	/**
	 * Not instantiable handler for view properties.
	 */
	private ViewPropertiesHandler()
	{
		// do nothing
	}
	
	/**
	 * Returns the stored size unchanged with no null check, whereas getSizeY maps a missing size
	 * to 0.
	 */
	public static Point getSizeProperty(ParentedView view)
	{
		return view.getSize();
	}
	
	/**
	 * Position and size are written through two separate calls on the same mutable dimension.
	 */
	public static void setDimensions(DimensionMutable dimMut, int left, int top, int width, int height)
	{
		dimMut.setPosition(left, top);
		dimMut.setSize(width, height);
	}
	
	public static void setDimensions(DimensionMutable dimMut, Point pos, int width, int height)
	{
		dimMut.setPosition(pos);
		dimMut.setSize(width, height);
	}
	
	/**
	 * A view without a size counts as zero high rather than throwing.
	 */
	public static int getSizeY(ParentedView view)
	{
		Point sizePoint = view.getSize();
		return sizePoint == null ? 0 : sizePoint.getY();
	}
	
	/**
	 * Only span views carry word spacing; any other view type yields null instead of failing on
	 * the cast.
	 */
	public static UnitValue getWordSpacing(ParentedView view)
	{
		return (view instanceof SpanView) ? ((SpanView) view).getWordSpacing() : null;
	}
	
	public static void setName(ParentedView view, String name)
	{
		view.setProperty(FormatterStyleProperties.NAME, name);
	}
	
	public static String getName(ParentedView view)
	{
		return view.getProperty(FormatterStyleProperties.NAME);
	}
	
	/**
	 * The paragraph's style must be a ParStyle.
	 */
	public static <T, X extends PropertyGroup> void setParProperty(Par par, Property<T, X> property, T value)
	{
		par.getStyle().setProperty(property, value);
	}
	
	public static <T, X extends PropertyGroup> T getParProperty(Par par, Property<T, X> property)
	{
		return par.getStyle().getProperty(property);
	}
	
	public static <T, X extends PropertyGroup> T getSpanProperty(Span span, Property<T, X> property)
	{
		return span.getStyle().getProperty(property);
	}
	
	/**
	 * The alignment is stored on the parent paragraph's style, not on the span, so any span of the
	 * same paragraph reads the same value back through getSpansParAlign.
	 */
	public static void setSpansParAlign(Span element, Align align)
	{
		Par par = element.getParentContentElement();
		setParProperty(par, AlignIndentProperties.ALIGN, align);
	}
	
	public static Align getSpansParAlign(Span element)
	{
		Par par = element.getParentContentElement();
		return getParProperty(par, AlignIndentProperties.ALIGN);
	}
	
	/**
	 * Position relative to the parent view; use getAbsoluteLeft or getAbsoluteTop for coordinates
	 * that include every ancestor.
	 */
	public static int getLeft(ParentedView view)
	{
		return view.getPosition().getX();
	}
	
	public static int getTop(ParentedView view)
	{
		return view.getPosition().getY();
	}
	
	/**
	 * Each call walks the whole ancestor chain, so fetching both left and top walks it twice.
	 */
	public static int getAbsoluteLeft(ParentedView view)
	{
		return getAbsolutePosition(view).getX();
	}
	
	public static int getAbsoluteTop(ParentedView view)
	{
		return getAbsolutePosition(view).getY();
	}
	
	public static Point getAbsolutePosition(ParentedView view)
	{
		/*
		 * when searching for the absolute position, one must cope with inverse rotation
		 * for example in landscape mode as the whole page frame is rotated.
		 *
		 * note: it may be possible that only specific ancestors of a view are rotated, for
		 * that we need to transform only the next x-values as well as the next y-values
		 * according to the given angle. Rotation alters positive values to negative values
		 * but this is handled automatically by transformDimension(..)
		 */
		int x = 0, y = 0;
		// Loop invariant: x and y hold the view's offset in the coordinate frame inside current.
		// Rotating by current's content rotation and then adding current's position moves it into
		// the parent's frame. Example: a view at (10,20) inside a parent at (100,0) with rotation
		// 90 gives (10,20), then (20,-10), then (120,-10). The starting view's own rotation acts
		// on (0,0) and so has no effect.
		ParentedView current = view;
		while (current != null)
		{
			Rotation rotation = getContentRotation(current);
			if (rotation != null && rotation != Rotation.NONE)
			{
				Point rotated = transformDimension(rotation.getAngle(), x, y);
				x = rotated.getX();
				y = rotated.getY();
			}
			
			// A view with no position is treated as sitting at (0,0) in its parent.
			Point pos = current.getPosition();
			if (pos != null)
			{
				x += pos.getX();
				y += pos.getY();
			}
			current = current.getParent();
		}
		return Point.valueOf(x, y);
	}
	
	/**
	 * Sums the rotation angles of the view and all its ancestors, wrapped to 0..359. Example: 90
	 * on the view and 270 on its parent gives (90 + 270) % 360 = 0. Unlike getAbsolutePosition,
	 * the view's own rotation does count here.
	 */
	public static int getAbsoluteRotation(ParentedView view)
	{
		int result = 0;		
		while (view != null)
		{
			Rotation rot = getContentRotation(view);
			if (rot != null)
				result = (result + rot.getAngle()) % 360;
			view = view.getParent();
		}
		return result;
	}
	
	/**
	 * Only the exact angles 90, 180 and 270 change the pair; any other value, including 0, is
	 * returned unchanged. Example: angle 90 with (10,20) gives (20,-10).
	 */
	static Point transformDimension(int rotation, int width, int height)
	{		
		switch(rotation)
		{
			case 90:
				// Width becomes Height
				return Point.valueOf(height, -width);
			case 180:
				// both signs are inverted
				return Point.valueOf(-width, -height);
			case 270:
				// Height becomes Width
				return Point.valueOf(-height, width);
		}
		return Point.valueOf(width, height);
	}
	
	/**
	 * Sets the element id of the given view.
	 */
	public static void setElementId(View info, String id)
	{
		info.setProperty(StructureTreeProperties.ELEMENT_ID, id);
	}
	
	/**
	 * Returns the element id of the given view.
	 *
	 * @param info the view
	 * @return the element id or null
	 */
	public static String getViewId(View info)
	{
		return info.getProperty(StructureTreeProperties.ELEMENT_ID);
	}
	
	public static void setNumberingLevel(NumberingView view, int level)
	{
		view.setProperty(StructureTreeProperties.LEVEL, level);
	}
	
	public static Integer getNumberingLevel(NumberingView view)
	{
		return view.getProperty(StructureTreeProperties.LEVEL);
	}

	/**
	 * Can only set the flag to true; nothing in this class clears it.
	 */
	public static void setIsNumberingRelated(ParView view)
	{
		view.setProperty(StructureTreeProperties.NUMBERING_RELATED, true);
	}
	
	public static boolean isNumberingRelated(ParView view)
	{
		// A view that was never marked counts as not numbering related.
		return Utils.booleanValue(view.getProperty(StructureTreeProperties.NUMBERING_RELATED), false);
	}
	
	public static void setNumberingType(NumberingView view, ListNumberingType type)
	{
		view.setProperty(StructureTreeProperties.NUMBERING_TYPE, type);
	}
	
	public static ListNumberingType getNumberingType(NumberingView view)
	{
		return view.getProperty(StructureTreeProperties.NUMBERING_TYPE);
	}
	
	public static void setNumberingStart(NumberingView view, Integer value)
	{
		view.setProperty(StructureTreeProperties.NUMBERING_START_VALUE, value);
	}
	
	public static Integer getNumberingStart(NumberingView view)
	{
		return view.getProperty(StructureTreeProperties.NUMBERING_START_VALUE);
	}
	
	public static void setUri(View view, String uri)
	{
		view.setProperty(MetadataProperties.URI, uri);
	}

	public static String getUri(View view)
	{
		return view.getProperty(MetadataProperties.URI);
	}
	
	public static void setHeader(HeaderFooterView view)
	{
		view.setProperty(ElementProperties.TYPE, ElementType.HEADER);
	}
	
	/**
	 * Calling equals on the constant keeps this from throwing when no type is set; the boxed
	 * result is then false, never null.
	 */
	public static Boolean isHeader(ParentedView info)
	{
		return ElementType.HEADER.equals(info.getProperty(ElementProperties.TYPE));
	}
	
	public static void setFooter(HeaderFooterView view)
	{
		view.setProperty(ElementProperties.TYPE, ElementType.FOOTER);
	}
	
	public static Boolean isFooter(ParentedView info)
	{
		return ElementType.FOOTER.equals(info.getProperty(ElementProperties.TYPE));
	}
	
	public static void setRowspan(CellView view, int rowspan)
	{
		view.setProperty(FormatterStyleProperties.ROW_SPAN, rowspan);
	}
	
	/**
	 * An unmarked cell spans one row; getColspan uses the same default of 1.
	 */
	public static int getRowspan(CellView view)
	{
		return Utils.intValue(view.getProperty(FormatterStyleProperties.ROW_SPAN), 1);
	}
	
	public static void setColspan(CellView view, int colspan)
	{
		view.setProperty(FormatterStyleProperties.COL_SPAN, colspan);
	}
	
	public static int getColspan(CellView view)
	{
		return Utils.intValue(view.getProperty(FormatterStyleProperties.COL_SPAN), 1);
	}
	
	/**
	 * Overwrites any header, footer or other type already held in the shared TYPE slot.
	 */
	public static void setRepeatedContainer(ContainerView view)
	{
		view.setProperty(ElementProperties.TYPE, ElementType.REPEATED_CONTAINER);
	}
	
	public static boolean isRepeatedContainer(ContainerView view)
	{
		return ElementType.REPEATED_CONTAINER.equals(view.getProperty(ElementProperties.TYPE));
	}
	
	public static boolean isFootnoteContainer(ContainerView view)
	{
		return ElementType.FOOTNOTES_CONTAINER.equals(view.getProperty(ElementProperties.TYPE));
	}
	
	public static void setElementType(ParentedView view, ElementType type)
	{
		view.setProperty(ElementProperties.TYPE, type);
	}
	
	public static ElementType getElementType(ParentedView view)
	{
		return view.getProperty(ElementProperties.TYPE);
	}
	
	/**
	 * Identity comparison on the enum constant; a view without a type gives false.
	 */
	public static boolean isAttachment(ParentedView info)
	{
		if(ElementType.ATTACHMENT == getElementType(info))
			return true;
		return false;
	}
	
	/**
	 * Null when the page carries no PageNumbers; getDocumentPageNumber behaves the same way.
	 */
	public static Integer getSectionPageNumber(PageView page)
	{
		PageNumbers pageNumbers = page.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
		return pageNumbers == null ? null : pageNumbers.getSectionPageNumber();
	}
	
	public static Integer getDocumentPageNumber(PageView page)
	{
		PageNumbers pageNumbers = page.getProperty(FormatterStyleProperties.PAGE_NUMBERS);
		return pageNumbers == null ? null : pageNumbers.getDocumentPageNumber();
	}
	
	/**
	 * The flag is derived purely from whether an id is stored; any non-null id makes this true.
	 */
	public static boolean isFirstSectionPage(PageView page)
	{
		return page.getProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID) != null;
	}
	
	public static String getFirstSectionPageId(PageView page)
	{
		return page.getProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID);
	}
	
	public static RoleType getElementRole(View view)
	{
		return view.getProperty(AccessibilityProperties.ROLE);
	}
	
	public static String getElementAltText(View view)
	{
		return view.getProperty(FormatterStyleProperties.ALT);
	}

	/**
	 * Alt text is preferred. When Utils.isEmpty judges it empty, a name derived from the view's
	 * URI is used instead.
	 */
	public static String getImageLabel(ImageView image)
	{
		String text = getElementAltText(image);
		if (Utils.isEmpty(text))
			text = Utils.getNameFromUri(getUri(image));

		return text;
	}

	/**
	 * Gets the font property of the given view.
	 * @param view the view for which to get the font.
	 * @return the font description, possibly scaled
	 */
	public static Font getFont(ContentView view)
	{
		return view.getProperty(TextFontProperties.FONT);
	}
	
	/**
	 * Method which returns the original default font (the default font that is not scaled).
	 * @param view the view for which to get the font.
	 * @return the original font description
	 */
	public static Font getOriginalFont(ContentView view)
	{
		// When the size is a ModifiedFontSize wrapper, a new Font is built from the unwrapped
		// original size, keeping family, style and base size. Otherwise the stored instance is
		// returned as is. The stored property is never modified.
		Font result = view.getProperty(TextFontProperties.FONT);
		if (result != null && result.getSizeType() instanceof ModifiedFontSize)
		{
			FontSize size = ((ModifiedFontSize) result.getSizeType()).getOriginal();
			result = new Font(size, result.getFamilyType(), result.getStyleType(), result.getBaseSize());
		}
		
		return result;
	}
	
	public static void setFont(View view, Font font)
	{
		view.setProperty(TextFontProperties.FONT, font);
	}
	
	public static void setLanguage(View view, Language language)
	{
		view.setProperty(HyphenationSpellcheckingProperties.LANGUAGE, language);
	}

	public static Language getLanguage(View view)
	{
		return view.getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
	}
	
	/**
	 * Method to resolve the displayable title of a View which represents a controlfield. If the 
	 * view itself has no title the view is asked for the DataNodeElement. The title is resolved via the node definition
	 */
	public static String resolveFieldTitle(View view)
	{
		// An explicit title wins. Otherwise the label comes from the data node's definition in the
		// view's language, and the result is null when there is neither a title nor a data node.
		String title = view.getProperty(InlineFieldProperties.TITLE);
		if(Utils.isEmpty(title))
		{
			DataNode dnElement = view.getProperty(InlineFieldProperties.DATA_NODE);
			if(dnElement != null)
			{
				return dnElement.getDefinition().getInputAreaLabel(getLanguage(view));
			}
			else
			{
				return null;
			}
		}
		else
		{
			return title;
		}
	}
	
	public static void setSpellCheck(View view, Boolean enabled)
	{
		view.setProperty(HyphenationSpellcheckingProperties.SPELLCHECKING, enabled);
	}
	
	public static Boolean getSpellCheck(View view)
	{
		return view.getProperty(HyphenationSpellcheckingProperties.SPELLCHECKING);
	}
	
	public static void setMainContentFlow(RegionView view)
	{
		view.setProperty(ElementProperties.TYPE, ElementType.MAIN_CONTENT_FLOW);
	}
	
	public static boolean isMainContentFlow(RegionView view)
	{
		return ElementType.MAIN_CONTENT_FLOW.equals(view.getProperty(ElementProperties.TYPE));
	}
	
	/**
	 * Returns whether the view is marked as a DOM style break.
	 */
	public static boolean isDomStyleBreak(ParentedView view)
	{
		// An unmarked view is not a break; setDomStyleBreak only ever sets the flag to true.
		return Utils.booleanValue(view.getProperty(FormattingProcessProperties.DOM_STYLE_BREAK), false);
	}
	
	/**
	 * Marks the view as a DOM style break.
	 */
	public static void setDomStyleBreak(ParentedView view)
	{
		view.setProperty(FormattingProcessProperties.DOM_STYLE_BREAK, true);
	}
	
	/**
	 * Method to get the background position of the given element.
	 */
	public static Point getBackgroundPosition(ContentView element)
	{
		// Null when the element has no background rectangle.
		BackgroundRect backgroundRect = element.getBackgroundRect();
		return backgroundRect == null ? null : element.getBackgroundRect().getPosition();
	}
	
	/**
	 * Method to get the background size of the given element.
	 */
	public static Point getBackgroundSize(ParentedView view)
	{
		// Only content views carry a background rectangle; every other view type gives null.
		if(view instanceof ContentView)
		{
			ContentView element = (ContentView) view;
			BackgroundRect backgroundRect = element.getBackgroundRect();		
			return backgroundRect == null ? null : backgroundRect.getSize();
		}
		else
		{
			return null;
		}
	}
	
	public static void setContentRotation(ParentedView view, Rotation rotation)
	{
		view.setProperty(FormatterStyleProperties.CONTENT_ROTATION, rotation);
	}
	
	/**
	 * getAbsolutePosition and getAbsoluteRotation read this value on every ancestor.
	 */
	public static Rotation getContentRotation(ParentedView view)
	{
		return view.getProperty(FormatterStyleProperties.CONTENT_ROTATION);
	}
	
	public static void setImageType(View view, String type)
	{
		view.setProperty(ImageProperties.IMAGE_TYPE, type);
	}

	public static String getImageType(View view)
	{
		return view.getProperty(ImageProperties.IMAGE_TYPE);
	}
	
	public static void setInlineImageData(View view, String data)
	{
		view.setProperty(ImageProperties.INLINE_IMAGE_DATA, data);
	}
	
	public static String getInlineImageData(View view)
	{
		return view.getProperty(ImageProperties.INLINE_IMAGE_DATA);
	}
	
	public static void setInlineImageParams(View view, Map<String, String> params)
	{
		view.setProperty(ImageProperties.INLINE_IMAGE_PARAMS, params);
	}
	
	public static Map<String, String> getInlineImageParams(View view)
	{
		return view.getProperty(ImageProperties.INLINE_IMAGE_PARAMS);
	}
	
	public static void setSectionPageNumberContinues(PageView view, boolean sectionPageNumberContinues)
	{
		view.setProperty(FormatterStyleProperties.SECTION_PAGE_NUMBER_CONTINUES, sectionPageNumberContinues);
	}
	
	/**
	 * A missing flag means the section page number does not continue.
	 */
	public static boolean isSectionPageNumberContinues(PageView page)
	{
		Boolean prop = page.getProperty(FormatterStyleProperties.SECTION_PAGE_NUMBER_CONTINUES);
		return prop == null ? false : prop;
	}
	
	/**
	 * A missing spacing gives 0. Otherwise the distance is converted to an int by
	 * FormatterUtils.getUnitMptValue with a second argument of 0. getSpaceAfterDistance works the
	 * same way.
	 */
	public static int getSpaceBeforeDistance(View view)
	{
		Spacing spacing = view.getProperty(BackgroundBorderProperties.SPACE_BEFORE);
		return spacing == null ? 0 : FormatterUtils.getUnitMptValue(spacing.getDistance() , 0);
	}
	
	public static int getSpaceAfterDistance(View view)
	{
		Spacing spacing = view.getProperty(BackgroundBorderProperties.SPACE_AFTER);
		return spacing == null ? 0 : FormatterUtils.getUnitMptValue(spacing.getDistance() , 0);
	}

	public static void setFillHeight(BoxView view, boolean fillHeight)
	{
		view.setProperty(FormatterStyleProperties.FILL_HEIGHT, fillHeight);
	}

	/**
	 * An unset flag reads as false.
	 */
	public static boolean isFillHeight(BoxView view)
	{
		Boolean prop = view.getProperty(FormatterStyleProperties.FILL_HEIGHT);
		return prop == null ? false : prop;
	}
	/**
	 * A null view is ignored. Stores the Boolean.TRUE instance, which isToxic compares by
	 * reference.
	 */
	public static void setToxic(ParentedView view) 
	{ 
		if(view != null)
			view.setProperty(FormatterStyleProperties.TOXIC, Boolean.TRUE); 
	}

	/**
	 * Starts at the view itself, so a ParView marks itself. Otherwise only the nearest ParView
	 * ancestor is marked, and nothing is marked if no ParView exists up the chain.
	 */
	public static void setParToxic(ParentedView view) 
	{
		while(view != null)
		{
			if(view instanceof ParView)
			{
				setToxic(view);
				return;
			}
			else
			{
				view = view.getParent();
				continue;
			}
		}	
	}

	/**
	 * The && binds before ?:, so the result is false only for a non-null view whose property is
	 * not the Boolean.TRUE instance. A null view therefore reports true, as does a view marked by
	 * setToxic.
	 */
	public static boolean isToxic(ParentedView view) 
	{ 
		return view != null && view.getProperty(FormatterStyleProperties.TOXIC) != Boolean.TRUE ? false : true; 
	}
	
	/**
	 * The array is handed to the view's property store unchanged, and getHeaderCellIds returns
	 * whatever was stored there.
	 */
	public static void setHeaderCellIds(CellView cell, String[] cellIds)
	{
		cell.setProperty(FormatterStyleProperties.HEADER_CELL_IDS, cellIds); 
	}
	
	public static String[] getHeaderCellIds(CellView cell)
	{
		return cell.getProperty(FormatterStyleProperties.HEADER_CELL_IDS); 
	}
}
