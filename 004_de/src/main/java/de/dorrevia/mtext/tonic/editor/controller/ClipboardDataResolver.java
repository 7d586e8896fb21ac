/*
 * Builds editor model elements from pasted HTML, driven by a parser that calls one resolve method
 * per HTML element it visits: containers, paragraphs, spans, tables, table sections and lists. All
 * calls share mutable cursor state: the element new children attach to, the last span, the current
 * table with a stack of enclosing tables, the cell container and the active numbering. init must
 * run first, and finish last. Top-level results collect in one list, and finish then prunes empty
 * elements and wraps loose spans into paragraphs.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import com.google.gwt.dom.client.OListElement;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.google.gwt.dom.client.UListElement;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.css.ColorPropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.FontSizePropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.FontStylePropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.css.TextAlignPropertyConverter;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStyleProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.UUID;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ClipboardDataResolver {
	// nested
	private List<Element> mElements;
	/**
	 * Element that the next paragraph, span, table or numbering attaches to; null means top level.
	 */
	private Element mCurrent;

	// providers
	private Action mFontAction;
	private FontSet mFonts;
	
	// Tables
	private ContentElement mCurrentRow;
	private ContentElement mCurrentTable;
	/**
	 * Tables enclosing the current one, pushed when a table starts inside another and popped in
	 * tableEnded.
	 */
	private Stack<ContentElement> mOutterTables = new Stack<ContentElement>();
	/**
	 * Container inside the current table cell, or the last resolved container; paragraphs are
	 * parented to it when it is non-null.
	 */
	private ContentElement mCurrentCellContainer;
	
	// Styles
	private Map<String, Object> mContainerStyleProperties;

	/**
	 * Last span built, kept so a following newline-only text joins it instead of creating a new
	 * span.
	 */
	private Span mCurrentSpan;
	private Numbering mCurrentNubering;
	
	void setFontAction(Action font) {
		mFontAction = font;
	}
	
	void setFonts(FontSet fonts) {
		mFonts = fonts;
	}
	
	/**
	 * Must be called before any resolve method, since the result list is created only here.
	 */
	public void init() {
		mElements = new ArrayList<Element>();
		mCurrent = null;
		resetCurrentSpan();
	}

	public List<Element> getElements() {
		// Returns the list itself, so finish's changes are visible through it.
		return mElements;
	}

	public void resolveContainer(Map<String, Object> properties) {
		resetCurrentSpan();
		
		String backgroundColorProperty = (String)properties.get("background-color");
		Color backgroundColor = new ColorPropertyConverter("background-color").deconvert(backgroundColorProperty);
		
		ContainerStyle.Builder styleBuilder = ContainerStyle.builder();
		
		// A missing property sets the background to null explicitly; a value the converter cannot
		// read leaves the builder's background unset.
		if (backgroundColor != null || backgroundColorProperty == null) {
			styleBuilder.setBackgroundColor(backgroundColor);
		}
		
		// Containers may only nest under a ContainerParent; any other current element is dropped,
		// so the container becomes top-level.
		if (mCurrent != null && !(mCurrent instanceof ContainerParent)) {
			mCurrent = null;
		}
		
		Container.Builder builder;
		if (mCurrent == null) {
			builder = Container.builder(null);
		} else {
			builder = Container.builder((ContainerParent)mCurrent);
		}
		
		styleBuilder.setElement(builder.getBuiltInstance());
		ContainerStyle style = styleBuilder.build();
		builder.setStyle(style);
		
		Container container = builder.build();
		
		// While a list is active, the container is built but neither recorded nor made current, so
		// list paragraphs keep their previous parent.
		if (mCurrentNubering == null) {
			if (mCurrent == null) {
				mElements.add(container);
			}
			
			mCurrent = container;
		}
		
		// This is the new container, or, during a list, whatever was current before (null at top
		// level).
		mCurrentCellContainer = (ContentElement)mCurrent;
		
		// Kept so resolveSpanElement can style a paragraph it creates implicitly inside this
		// container.
		mContainerStyleProperties = properties;
	}
	
	public void resolveParElement(Map<String, Object> properties) {
		resetCurrentSpan();
		
		Par.Builder parBuilder = null;
		// Paragraphs inside a cell container are reached through it and are not added to the
		// result list.
		boolean inCell = mCurrentCellContainer != null;
		
		if (inCell) {
			parBuilder = Par.builder((ContainerElement)mCurrentCellContainer);
		} else {
			parBuilder = Par.builder(null);
		}
		
		ParStyle style = handleParStyle(properties, parBuilder);
	
		if (mCurrentNubering != null) {
			// Writes into the caller's map so resolveNumbering links this paragraph to the active
			// list.
			properties.put("data-num", mCurrentNubering);
			properties.put("data-num-id", mCurrentNubering.getId());
		}
		mCurrent = parBuilder.setStyle(style)
							 .setNumberingRef(resolveNumbering(properties))
							 .build();
		
		if (!inCell) {
			mElements.add(mCurrent);
		}
	}

	private ParStyle handleParStyle(Map<String, Object> properties,	Par.Builder parBuilder) {
		ParStyle.Builder styleBuilder = ParStyle.builder();
		
		if (properties != null) {
			String textAlignProperty = (String)properties.get("text-align");
			String backgroundColorProperty = (String)properties.get("background-color");
			
			Align align = new TextAlignPropertyConverter().deconvert(textAlignProperty);
			Color backgroundColor = new ColorPropertyConverter("background-color").deconvert(backgroundColorProperty);
			
			if (align != null) {
				styleBuilder.setAlign(align);
			}
			
			// Same rule as for containers: only a missing or readable background-color is applied.
			if (backgroundColor != null || backgroundColorProperty == null) {
				styleBuilder.setBackgroundColor(backgroundColor);
			}
			
			// Only set when properties exist; with a null map the style is built without an
			// element.
			styleBuilder.setElement(parBuilder.getBuiltInstance());
		}
		
		ParStyle style = styleBuilder.build();
		return style;
	}
	
	private NumberingRef resolveNumbering(Map<String, Object> properties) {
		Numbering numbering = (Numbering)properties.get("data-num");
		// A numbering passed in by the caller that differs from the active one is put first, so it
		// precedes the paragraphs referring to it.
		if (numbering != null && !numbering.equals(mCurrentNubering)) {
			mElements.add(0, numbering);
		}
		
		String value = (String)properties.get("data-num-id");
		if (!Utils.isEmpty(value)) {
			String level = (String)properties.get("data-num-level");
			// The level defaults to 1 when absent; a non-numeric level makes parseInt throw
			// NumberFormatException.
			return new NumberingRef(value, Utils.isEmpty(level) ? 1 : Integer.parseInt(level));
		}
		
		return null;
	}
	
	public void resetParentPar() {
		mCurrent = null;
		mContainerStyleProperties = null;
		resetCurrentSpan();
	}
	
	public void resetCurrentSpan() {
		mCurrentSpan = null;
	}
	
	public void resolveSpanElement(Map<String, String> properties, String content) {
		// Outside tables, empty text is skipped; inside tables even empty text yields a span so
		// cells get content.
		if (mCurrentTable == null && (content == null || content.length() == 0)) {
			return;
		}
		
		// With no current paragraph and a result list that already starts with a non-span, an
		// unstyled top-level paragraph is created; on an empty list or one starting with a span,
		// the span stays loose.
		if (mCurrent == null && !mElements.isEmpty() && !(mElements.get(0) instanceof Span)) {
			mCurrent = Par.builder(null).setStyle(ParStyle.builder().build()).build();
			mElements.add(mCurrent);
			resetCurrentSpan();
		} else if (mCurrent instanceof Container) {
			Par.Builder builder = Par.builder((ContainerElement)mCurrent);
			builder.setStyle(handleParStyle(mContainerStyleProperties, builder));
			mCurrent = builder.build();
			
			resetCurrentSpan();
		}
		
		Span result;
		// A newline following a span becomes another Text in that span rather than a new span.
		if ("\n".equals(content) && mCurrentSpan != null) {
			result = mCurrentSpan;
		} else {
			Span.Builder spanBuilder = Span.builder((ParElement)mCurrent);
			SpanStyle style = resolveSpanStyle(spanBuilder.getBuiltInstance(), properties);

			String hyperlink = properties.get("hyperlink");
			if (hyperlink != null) {
				// Hyperlinks are always underlined, and the link target is stored as a plain
				// string script.
				style.setProperty(HyperlinkStyleProperties.HYPERLINK_UNDERLINE, true);
				spanBuilder.setHyperlinkScript(new Script(hyperlink, null, ScriptType.STRING));
			}
			
			Font.setFontAttributes(style, resolveFont(properties));
			
			result = spanBuilder.setStyle(style).build();
	
			// Loose top-level spans go straight into the result list; checkCompatibleElements may
			// wrap them later.
			if (mCurrent == null) {
				mElements.add(result);
			}
		}
		
		Text.builder(result).setText(content).build();
		mCurrentSpan = result;
	}
	
	public void addElement(Element element) {
		mElements.add(element);
	}

	public void resolveTableElement(com.google.gwt.dom.client.Element element) {
		resetCurrentSpan();
		
		if (TableElement.is(element)) {
			// The table is parented to the current element, which must be a container or null.
			mCurrent = Table.builder((ContainerElement)mCurrent).build();
			if (mCurrentTable != null) {
				mOutterTables.add(mCurrentTable);
			} else if (mCurrent.getParent() == null) {
				mElements.add(mCurrent);
			}
				
			mCurrentTable = (ContentElement)mCurrent;
		}
		
		if (TableRowElement.is(element)) {
			// The current table may be a header or footer section, and then the row goes there.
			mCurrent = Row.builder((de.dorrevia.mtext.tonic.dom.TableElement)mCurrentTable).build();
			mCurrentRow = (ContentElement)mCurrent;
		}
		
		if (TableCellElement.is(element)) {
			mCurrent = Cell.builder((RowElement)mCurrentRow).build();
			// Each cell gets a container that becomes the current element and the cell container
			// for the cell's paragraphs.
			mCurrent = Container.builder((ContainerParent)mCurrent).build();
			mCurrentCellContainer = (ContentElement)mCurrent;
		}
	}
	
	public void resolveListElement(com.google.gwt.dom.client.Element element, InsertionContextProvider insertionContextProvider, Root root) {
		resetCurrentSpan();
		
		if (UListElement.is(element) || OListElement.is(element)) {
			// Parentless numbering used only as the subject of the style lookup below.
			mCurrentNubering = Numbering.builder(null).build();

			// determine existing numbering information
			Element caretElement = insertionContextProvider.getCaretPosition().resolve(root);
			ContainerElement parentContainerElement = ElementFinder.getParentContainerElement(caretElement);
			List<Numbering> numberings = ElementFinder.getNumberingsFor(caretElement);
			NumberingStyle numberingStyle = null;
			// Without a numbering at the caret, a new list is made; otherwise the first existing
			// one is reused.
			if (numberings.isEmpty()) {
				// the style lookup needs a PartInstancePath on the ContextRegistry
				try {
					ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(insertionContextProvider.getInstance()));
					PropertyValues values = new PropertyValues();
					AbstractStyle.getChildElementStyleProperties(values, (AbstractElement)parentContainerElement, mCurrentNubering);
					
					// When nothing is inherited, one level is defined: "%1." Arabic numerals for
					// ordered lists, a bullet for unordered ones, with a tab separator and 0 cm
					// indent.
					if (values.get(NumberingProperties.LEVELS) == null) {
						Levels levels = new Levels();
						
						if (OListElement.is(element)) {							
							levels.addLevel(new Level(1, new TextDefinition("%1.", NumberingFormat.ARABIC_NUMERALS), SeparatorType.TAB, null, 
									UnitValue.valueOf(0d, UnitValue.Unit.CM), null, null, null, null, null));
						} else {
							levels.addLevel(new Level(1, new SymbolDefinition(BulletSymbol.BULLET), SeparatorType.TAB, null, 
									UnitValue.valueOf(0d, UnitValue.Unit.CM), null, null, null, null, null));
						}
						numberingStyle = NumberingStyle.builder().setLevels(levels).build();
					}
					
					// The new list gets a fresh id, and numberingStyle stays null when levels were
					// inherited.
					mCurrentNubering = Numbering.builder((ContainerElement)mCurrent)
							                    .setId(UUID.uuid())
							                    .setStyle(numberingStyle)
							                    .build();
					if (mCurrent == null) {
						// Top-level lists are placed first so they precede the paragraphs that
						// reference them.
						mElements.add(0, mCurrentNubering);
					}
				} finally {
					// The pop runs even if the lookup throws, keeping the registry stack balanced.
					ContextRegistry.getInstance().pop(PartInstancePath.class);
				}
			} else {
				mCurrentNubering = numberings.get(0);
			}
		}
	}
	
	/**
	 * Protected so subclasses can change how span colors are mapped.
	 */
	protected SpanStyle resolveSpanStyle(Span span, Map<String, String> properties) {
		return SpanStyle.builder()
						.setTextColor(resolveTextColor(properties.get("color")))
						.setBackgroundColor(new ColorPropertyConverter("background-color").deconvert(properties.get("background-color")))
						.setElement(span)
						.build();
	}

	protected Color resolveTextColor(String converted) {
		return new ColorPropertyConverter("color").deconvert(converted);
	}
	
	private Font resolveFont(Map<String, String> properties) {
		String family = resolveFontFamily(properties.get("font-family"));
		
		Integer sizeMpt = new FontSizePropertyConverter().deconvert(properties.get("font-size"));
		
		Set<FontStyle> styles = EnumSet.noneOf(FontStyle.class);
		
		FontStylePropertyConverter converter = new FontStylePropertyConverter();
		addNotNull(styles, converter.deconvert(properties.get("font-weight")));
		addNotNull(styles, converter.deconvert(properties.get("font-style")));
		addNotNull(styles, converter.deconvert(properties.get("text-decoration")));
		addNotNull(styles, converter.deconvert(properties.get("vertical-align")));
		
		// A font-size that is missing or not convertible falls back to 12000.
		return new Font(sizeMpt == null ? 12000 : sizeMpt.intValue(), family, 
						styles.toArray(new FontStyle[styles.size()]));
	}

	private String resolveFontFamily(String family) {
		if (family != null && mFonts != null) {
			Set<String> available = mFonts.getAvailable();
			boolean found = false;
	
			for (String s: available) {
				// A family matches either an available name or the alias of an available name.
				if (s.equals(family) || family.equals(mFonts.getAliases().get(s))) {
					found = true;
					break;
				}
			}
			
			if (found) {
				return family;
			}
		}
	
		// Requires setFontAction first; an unknown or absent family falls back to the action's
		// current font, then to the default family.
		String current = (String)mFontAction.getParameter();
		if (current == null) {
			return TextFontProperties.FONT_FAMILY.getDefaultValue().getFamily();
		}
		
		return current;
	}

	private void addNotNull(Collection<FontStyle> collection, Integer value) {
		if (value != null) {
			for (FontStyle fs: FontStyle.values()) {
				// The converted integer may carry several styles, and each FontStyle it contains
				// is added; the EnumSet drops duplicates.
				if (fs.hasStyle(value)) {
					collection.add(fs);
				}
			}
		}
	}

	public void finish() {
		// Empty elements are pruned before wrapping, so wrapping sees only the elements that
		// remain.
		checkEmptyElements();
		checkCompatibleElements();
	}

	private void checkEmptyElements() {
		Iterator<Element> iterator = mElements.iterator();
		while (iterator.hasNext()) {
			Element element = iterator.next();
			if (!ElementFinder.hasContent(element, true)) {
				// Lists are kept even when empty, as paragraphs may refer to them.
				if (element instanceof Numbering) {
					continue;
				} else if (element instanceof Par) {
					// an empty paragraph is kept and gets an empty span
					Text.builder(Span.builder(((ParElement)element)).build())
						.build();
				} else {
					// Any other empty top-level element, such as a table or container, is dropped.
					iterator.remove();
				}
			}
		}
	}
	
	private void checkCompatibleElements() {
		// A single element, or a list of spans only, is left as is.
		if (mElements.size() > 1) {
			List<Span> spans = new ArrayList<Span>();
			boolean parElement = false;
			for (Element element: mElements) {
				if (element instanceof Span) {
					spans.add((Span)element);
				} else {
					parElement = true;
				}
			}
			
			if (parElement) {
				// loose spans mixed with other elements are wrapped into paragraphs,
				// consecutive spans share one paragraph
				Par par = null;
				// MIN_VALUE ensures the first span always starts a new paragraph. Trace [Par A,
				// s1, s2]: s1 at 1 gets new P1, and the list becomes [A, P1, s2] with index 1.
				// Then s2 sits at 2 = index+1, so it joins P1 and the result is [A, P1(s1, s2)].
				int index = Integer.MIN_VALUE;
				for (Span span: spans) {
					int i = mElements.indexOf(span);
					if (i != index + 1) {
						par = Par.builder(null).build();
					}
					
					mElements.remove(span);
					Span.builder(par).setElement(span).build();
					
					// Only the paragraph's first span inserts it at the span's old position; later
					// spans just join it, because removing them shifted the following indices
					// back.
					if (par != null && par.getChildCount() == 1) {
						mElements.add(i, par);
						index = i;
					}
				}
			}
		}
	}

	public void tableEnded() {
		resetCurrentSpan();
		mCurrentRow = null;
		
		// Leaves a thead/tfoot section first, so the table itself is what ends.
		leaveTableSection();

		if (mOutterTables.isEmpty()) {
			// For an outermost table, the cursor returns to the table's parent, or stays put if no
			// table was open.
			mCurrent = (mCurrentTable != null ? (ContentElement)mCurrentTable.getParent() : mCurrent);
			mCurrentTable = null;
			mCurrentCellContainer = null;
		} else {
			// For a nested table, its parent is the container of the outer cell, and container,
			// cell and row lead back to the outer row.
			mCurrent = (ContentElement)mCurrentTable.getParent();
			mCurrentCellContainer = (ContentElement)mCurrent;
			mCurrentRow = (ContentElement)mCurrentCellContainer.getParent().getParent();
			mCurrentTable = mOutterTables.pop();
		}
	}

	public void resolveSectionElement(TableSectionElement elem) {
		resetCurrentSpan();
		
		// Leaving any prior section first makes thead and tfoot siblings under the table, not
		// nested sections.
		leaveTableSection();
		
		// Other sections such as tbody leave rows attached to the table itself.
		if (elem.getTagName().equalsIgnoreCase("thead")) {
			mCurrentTable = (ContentElement)TableHeader.builder((Table)mCurrentTable).build();
		} else if (elem.getTagName().equalsIgnoreCase("tfoot")) {
			mCurrentTable = (ContentElement)TableFooter.builder((Table)mCurrentTable).build();
		}
	}

	/**
	 * A table header or footer that is still current is left for its table.
	 */
	private void leaveTableSection() {
		// Moves from a section back to its owning table.
		if (mCurrentTable instanceof TableFooter || mCurrentTable instanceof TableHeader) {
			mCurrentTable = (ContentElement)((de.dorrevia.mtext.tonic.dom.TableElement)mCurrentTable).getParent();
		}
	}

	public void resetCurrentNumbering() {
		mCurrentNubering = null;
	}
	
	public void resetParentContainer() {
		mCurrentCellContainer = null;
	}

}
