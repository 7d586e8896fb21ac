/*
 * Resolves style properties for document elements and edits styles through undoable operations. A
 * property lookup tries these sources in order: the element's dynamic style references, the active
 * media-query variant, the style's own values, the parent style chain, the paragraph's numbering
 * styles, and then the child element styles declared on the element's ancestors and parts. Those
 * child element values are collected per PartInstancePath into a cache. Styles form two
 * structures: a parent chain resolved from mParentName, and a list of child element styles chosen
 * by type, ElementMatcher and priority. The derived caches must be cleared after a change, which
 * setProperty, clearProperty and the inner operations do. Inner operations act on the enclosing
 * style; their Column variants are positioned at the column's parent and report the column as
 * their element.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DOMException;
import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AffectingTemporaryRegionsOperation;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementStyleContext;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.matcher.AndElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIdMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIndexMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.InlineFieldTypeMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ParNumberingLevelMatcher;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.XMLComment;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of styles. A style holds local property values, an optional parent style,
 * child element styles and responsive variants.
 */
public abstract class AbstractStyle<E extends ContentElement> implements 
	Style<E>, Nullable, StyleParent<AbstractStyle>, IStyleElement {
	
	/**
	 * Fluent builder that writes straight into the instance being built, so each setter returns B
	 * for chaining. The parent element style is held in the builder and applied only in
	 * initialize.
	 */
	public static abstract class Builder<T extends AbstractStyle<E>, B extends Builder, E extends ContentElement> extends
	de.dorrevia.mtext.tonic.utils.shared.builder.Builder<T> {
		
		/**
		 * Style that will receive the built instance as a child element style. It is applied in
		 * initialize, after the instance is fully set up.
		 */
		private AbstractStyle<?> mParentElementStyle;
		
		protected Builder() {}
		
		@SuppressWarnings("unchecked")
		public B setName(String name) {
			getBuiltInstance().mName = name;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setParentName(String parentName) {
			getBuiltInstance().mParentName = parentName;
			return (B) this;
		}
		
		/**
		 * Stores both the parent's name and the resolved reference, so no later resolveParentStyle
		 * is needed. The parent must not be null, since its name is read.
		 */
		@SuppressWarnings("unchecked")
		public B setParent(Style<E> parent) {
			getBuiltInstance().mParentName = parent.getName();
			getBuiltInstance().mParent = parent;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setElementMatcher(ElementMatcher elementMatcher) {
			getBuiltInstance().mElementMatcher = elementMatcher;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setParentElementStyle(AbstractStyle<?> parentElementStyle) {
			mParentElementStyle = parentElementStyle;
			return (B) this;
		}
		
		/**
		 * Appends rather than replaces, so calling it twice adds two entries, including the same
		 * style twice.
		 */
		@SuppressWarnings("unchecked")
		public B setChildElementStyle(AbstractStyle<?> childElementStyle) {
			getBuiltInstance().needChildElementStyles().add(childElementStyle);
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setElement(E element) {
			getBuiltInstance().mElement = element;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setHideInEditor(Boolean value) {
			getBuiltInstance().mHideInEditor = value;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setTitle(Localizable title) {
			getBuiltInstance().mTitle = title;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B addVariant(AbstractStyleVariant<?, ?> variant) {
			getBuiltInstance().addVariant((AbstractStyleVariant<E, AbstractStyle<E>>) variant);
			return (B) this;
		}
		
		/**
		 * Chooses the role by runtime type: a style becomes the parent element style, and a
		 * content element becomes the bound element. Any other context object is ignored.
		 */
		@SuppressWarnings("unchecked")
		public void setContext(Object context) {
			if (context instanceof AbstractStyle) {
				setParentElementStyle((AbstractStyle<?>) context);
			} else if (context instanceof ContentElement) {
				setElement((E) context);
			}
		}
		
		/**
		 * After the base initialization, the built instance is appended to the parent element
		 * style's children. Its variants are then sorted so that getActiveVariant can scan them
		 * from the end.
		 */
		@Override
		protected void initialize(T builtInstance) {
			super.initialize(builtInstance);
			if (mParentElementStyle != null) {
				mParentElementStyle.needChildElementStyles().add(builtInstance);
			}
			if (builtInstance.mVariants != null) {
				// A null comparator sorts by natural ordering, so every variant must be Comparable
				// to its siblings.
				builtInstance.mVariants.sort(null);
			}
		}
		
		/**
		 * Merges the given values into the built instance's existing local values rather than
		 * replacing the whole set.
		 */
		@SuppressWarnings("unchecked")
		public B setProperties(PropertyValues properties) {
			getBuiltInstance().mProperties.addAll(properties);
			return (B) this;
		}
		
	}
	
	/**
	 * Base of all inner operations. It binds each operation to the enclosing style instance, which
	 * getStyle returns unless a subclass overrides it.
	 */
	public abstract class StyleOperation extends AbstractStyleOperation<AbstractStyle>
			implements IStyleElementOperation<AbstractStyle>{

		protected StyleOperation(boolean inverted, TreePosition position) {
			super(inverted, position);
		}

		public StyleOperation(boolean inverted, TextSelection selection,
				TextSelection selectionAfter) {
			super(inverted, selection, selectionAfter);
		}

		public StyleOperation(boolean inverted, TreePosition position,
				TextSelection selection, TextSelection selectionAfter) {
			super(inverted, position, selection, selectionAfter);
		}

		@Override
		public AbstractStyle getStyle() {
			return AbstractStyle.this;
		}
		
		@Override
		public AbstractStyle getStyleElement() {
			return getStyle();
		}

		/**
		 * Sets usedExtensionDef attribute in changed element, if operation has one.
		 */
		@Override
		protected void fireElementChanged(Element changedElement) {
			super.fireElementChanged(changedElement);
			setUsedExtensionDefinition(changedElement);
		}

	}
	
	/**
	 * Orders child element styles by descending priority, then by name, so more specific styles
	 * are applied first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static final class ChildElementsStylesComparator implements Comparator<Style<?>> {
		
		@Override
		public int compare(Style<?> style1, Style<?> style2) {
			// The operands are swapped so that higher priority comes first. For example,
			// priorities 5 and 3 give 3 - 5 = -2, which puts the priority-5 style before the
			// other. Two distinct unnamed styles of equal priority compare as 0, and the stable
			// Collections.sort then keeps them in list order.
			int result = getStylePriority(style2) - getStylePriority(style1);
			if (result == 0) {
				if (!style1.equals(style2)) {
					String n1 = style1.getName(); 
					if (n1 == null) {
						n1 = "";
					}
					String n2 = style2.getName();
					if (n2 == null) {
						n2 = "";
					}
					return n1.compareTo(n2);
				}
			}
			return result;
		}
		
		// Priority is the matcher's priority, or 0 when there is no matcher, plus
		// getPriorityIncrease for AbstractStyle instances. A style without a matcher therefore
		// sorts after any matcher of positive priority.
		private int getStylePriority(Style<?> style) {
			int result = 0;
			if (style.getElementMatcher() != null) {
				result = style.getElementMatcher().getPriority();
			}
			if (style instanceof AbstractStyle) {
				result += ((AbstractStyle) style).getPriorityIncrease();
			}
			return result;
		}
		
	}
	
	/**
	 * Operation to set the numbering level matcher of this one.
	 */
	protected class ChangeStyleNumberingLevelOperation extends AbstractStyle<E>
			.AbstractChangeStyleMatcherOperation<Integer> {


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param numberingLevel Numbering level to match
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 */
		public ChangeStyleNumberingLevelOperation(TreePosition position, Integer numberingLevel, 
				AbstractStyle parent, AbstractElement styleElement) {
			super(position, numberingLevel, parent, styleElement);			
		}
		
		/**
		 * A null level yields no new matcher, and doRedo then removes any numbering-level matcher
		 * from the style.
		 */
		@Override
		protected ElementMatcher createMatcher(Integer value) {
			if (value != null) {
				return new ParNumberingLevelMatcher(value);
			}
			return null;
		}
		
		@Override
		protected boolean canAcceptMatcher(ElementMatcher matcher) {
			return matcher instanceof ParNumberingLevelMatcher;
		}
	
	}
	
	/**
	 * Operation to set the index matcher of this one.
	 */
	protected class ChangeStyleIndexOperation extends AbstractStyle<E>
			.AbstractChangeStyleMatcherOperation<String> {


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param index Index to match
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 */
		protected ChangeStyleIndexOperation(TreePosition position, String index, 
				AbstractStyle parent, AbstractElement styleElement) {
			super(position, index, parent, styleElement);			
		}

		
		/**
		 * When Utils.isNotEmpty rejects the value, no matcher is created, and doRedo drops any
		 * index matcher from the style.
		 */
		@Override
		protected ElementMatcher createMatcher(String value) {
			if (Utils.isNotEmpty(value)) {
				return new ElementIndexMatcher(value);
			}
			return null;
		}
		
		@Override
		protected boolean canAcceptMatcher(ElementMatcher matcher) {
			return matcher instanceof ElementIndexMatcher;
		}
		
		@Override
		public String name() {
			return CHANGE_STYLE_INDEX_OPERATION;
		}
		
	}
	
	/**
	 * Operation to set the id matcher of this one.
	 */
	protected class ChangeStyleIdOperation extends AbstractStyle<E>.AbstractChangeStyleMatcherOperation<String> {

		/**
		 * Constructor.
		 * @param position Initial position
		 * @param id Id to match
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 */
		protected ChangeStyleIdOperation(TreePosition position, String id, 
				AbstractStyle parent, AbstractElement styleElement) {
			super(position, id, parent, styleElement);			
		}


		@Override
		protected ElementMatcher createMatcher(String value) {
			// Same rule as the index operation: a value that Utils.isNotEmpty rejects clears any
			// id matcher instead of setting one.
			if (Utils.isNotEmpty(value)) {
				return new ElementIdMatcher(value);
			}
			return null;
		}
		
		@Override
		protected boolean canAcceptMatcher(ElementMatcher oldMatcher) {
			return oldMatcher instanceof ElementIdMatcher;
		}
		
		@Override
		public String name() {
			return CHANGE_STYLE_ID_OPERATION;
		}
		
	}
	
	protected class ChangeStyleFieldTypeOperation extends AbstractStyle<E>
			.AbstractChangeStyleMatcherOperation<InlineFieldType[]> {


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param numberingLevel Field types to match
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 */
		public ChangeStyleFieldTypeOperation(TreePosition position, InlineFieldType[] numberingLevel, 
				AbstractStyle parent, AbstractElement styleElement) {
			super(position, numberingLevel, parent, styleElement);			
		}
		
		@Override
		protected ElementMatcher createMatcher(InlineFieldType[] value) {
			// A null array clears the field-type matcher. A non-null array, even an empty one,
			// creates a matcher.
			if (value != null) {
				return new InlineFieldTypeMatcher(value);				
			}
			return null;
		}
		
		@Override
		protected boolean canAcceptMatcher(ElementMatcher matcher) {
			return matcher instanceof InlineFieldTypeMatcher;
		}
	
	}
	
	/**
	 * Own property values of this style. The object itself is never replaced; it is only filled,
	 * edited or cleared in place.
	 */
	protected final PropertyValues mProperties = new PropertyValues();
	
	/**
	 * Cache of the values contributed by ancestors' child element styles, keyed by the
	 * PartInstancePath from the context. It is null until the first lookup, is cleared by
	 * resetCachedChildElementStyleProperties, and is also cleared when getProperty fails.
	 */
	private Map<PartInstancePath, PropertyValues> mChildElementStyleProperties;
	/**
	 * Most recently cached child element values. When a new computation for another path gives
	 * equal properties, this object is stored again, so those paths share one PropertyValues
	 * instance.
	 */
	private PropertyValues mLastCachedChildElementStyleValues;
	
	protected String mName;
	
	protected String mParentName;
	
	/**
	 * Resolved parent. It can be null while mParentName is set, until resolveParentStyle or
	 * resolveParentStyleFromSiblingStyles finds the parent.
	 */
	protected Style<E> mParent;
	
	/**
	 * Child element styles in declaration order. It is null until needChildElementStyles or the
	 * builder creates it, and a non-null empty list makes isEmpty false.
	 */
	protected List<Style<?>> mChildElementsStyles;
	
	/**
	 * Unmodifiable, priority-sorted copy of mChildElementsStyles. It is rebuilt only when it is
	 * null or its size differs from the source list.
	 */
	protected List<Style<?>> mChildElementsStylesByPriority;

	/**
	 * Numbering reference for which mCachedNumRefProps were computed. The cache is valid only
	 * while the paragraph returns this same instance, compared with ==.
	 */
	private NumberingRef mCachedNumRef;

	private PropertyValues mCachedNumRefProps;
	
	/**
	 * Optional extra condition, beyond the element type, deciding whether this style applies. Its
	 * priority also orders the style among its siblings.
	 */
	protected ElementMatcher mElementMatcher;
	
	protected Localizable mTitle;
	
	/**
	 * Responsive variants in natural order. It is null when there are none, and only addVariant
	 * creates it.
	 */
	protected List<AbstractStyleVariant<E, AbstractStyle<E>>> mVariants;
	
	/**
	 * Element this style is bound to. Child element styles cloned through cloneFor(null) have
	 * none, so the matcher checks and the child-style lookup that use it are skipped for them.
	 */
	protected E mElement;

	/**
	 * Three states: null means not set, and only null leaves isEmpty true.
	 */
	protected Boolean mHideInEditor = null;
	
	/**
	 * Technical property that collects the named styles applied while child element styles are
	 * gathered. checkPropertyValid accepts it in every style regardless of its group.
	 */
	public static final Property<List<Style<?>>, ?> APPLIED_CHILD_ELEMENT_STYLES = new Property<>("_technical_", "APPLIED_CHILD_ELEMENT_STYLES", (Class) List.class,  
			Collections.EMPTY_LIST, null, null, 1);
	
	/**
	 * Stateless, so one shared instance serves all sorts.
	 */
	private static final Comparator<Style<?>> CHILD_ELEMENTS_STYLES_COMPARATOR = new ChildElementsStylesComparator();
	
	public E getElement() {
		return mElement;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public Localizable getTitle() {
		return mTitle;
	}
	
	/**
	 * Allows an increase to the default priority of a style
	 * @return the priority increase
	 */
	protected int getPriorityIncrease() {
		return 0;
	}
	
	@Override
	public String getParentName() {
		return mParentName;
	}
	
	@Override
	public Style<E> getParent() {
		return mParent;
	}
	
	/**
	 * Returns the live list when present, so callers see later additions.
	 */
	public Iterable<Style<?>> getChildElementsStyles() {
		if (mChildElementsStyles != null) {
			return mChildElementsStyles;
		}
		return Collections.emptyList();
	}
	
	@Override
	public boolean hasChildElementStyles() {
		if ((mChildElementsStyles != null) && !mChildElementsStyles.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The size check catches additions and removals but not a reorder, a same-size replacement or
	 * a matcher change. For those cases the operations call clearCachedChildrenByPriority.
	 * Example: moving A in [A, B] keeps the size at 2, so without the clear the old order would be
	 * reused.
	 */
	@Override
	public Iterable<Style<?>> childElementsStylesByPriority() {
		if ((mChildElementsStyles != null) && !mChildElementsStyles.isEmpty()) {
			if ((mChildElementsStylesByPriority == null) || (mChildElementsStyles.size() != mChildElementsStylesByPriority.size())) {
				List<Style<?>> stylesByPriority = new ArrayList<>(mChildElementsStyles.size());
				stylesByPriority.addAll(mChildElementsStyles);
				Collections.sort(stylesByPriority, CHILD_ELEMENTS_STYLES_COMPARATOR);
				mChildElementsStylesByPriority = Collections.unmodifiableList(stylesByPriority);
			}
			return mChildElementsStylesByPriority;
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Returns the mutable list of child style elements.
	 * @return the child element styles, created on demand
	 */
	protected Collection<Style<?>> needChildElementStyles() {
		if (mChildElementsStyles == null) {
			mChildElementsStyles = new ArrayList<>();
		}
		return mChildElementsStyles;
	}
	
	/**
	 * Returns the element matcher, if set, or null otherwise. An element matcher
	 * is used to decide if the style is to apply to a particular object.
	 * @return the element matcher
	 */
	@Override
	public ElementMatcher getElementMatcher() {
		return mElementMatcher;
	}
	
	/**
	 * Unchecked cast of the variant list. When there are no variants, a shared empty list is
	 * returned instead of null.
	 */
	@Override
	public <V extends AbstractStyleVariant<E, ?>> Iterable<V> getVariants() {
		return mVariants == null ? DefaultItemList.NULLABLE_EMPTY_LIST : (Iterable<V>) (Iterable) mVariants;
	}
	
	/**
	 * Natural order is required by getActiveVariant and getActiveVariantByWidth, which treat each
	 * later variant's query as the upper bound of the earlier one.
	 */
	protected void sortVariants() {
		if (mVariants != null) {
			mVariants.sort(null);
		}
	}
	
	/**
	 * Appends without sorting. Callers such as Builder.initialize and AddStyleVariantOperation
	 * sort afterwards.
	 */
	void addVariant(AbstractStyleVariant<E, AbstractStyle<E>> variant) {
		if (mVariants == null) {
			mVariants = new ArrayList<>();
		}
		mVariants.add(variant);
	}
	
	/**
	 * Rejects properties whose group this concrete style does not support by throwing
	 * IllegalArgumentException.
	 */
	protected <T, X extends PropertyGroup> void checkPropertyValid(Property<T, X> property) {
		if (property != APPLIED_CHILD_ELEMENT_STYLES) {
			if (!isPropertyGroupSupported(property.getGroup())) {
				throw new IllegalArgumentException("Property " + property 
						+ " is not supported by " + getClass());
			}
		}
	}
	
	/**
	 * Top-level lookup: dynamic styles are consulted, and the bound element, if any, is the one
	 * matched.
	 */
	@Override
	public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
		return getPropertyValue(property, true, null);
	}

	/**
	 * Starts a fresh visited set, which the parent-chain recursion uses to detect loops.
	 */
	public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property, boolean resolveDynamicStyles, E elementToMatch) {
		return getPropertyValue(property, resolveDynamicStyles, elementToMatch, new HashSet<>());
	}

	/**
	 * Returns null when no source has a value; getProperty then falls back to the defaults.
	 * Recursive calls to the parent pass false for resolveDynamicStyles, so dynamic references are
	 * taken only from the element where the lookup started.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property, boolean resolveDynamicStyles, E elementToMatch, Set<Style> checkedStyles) {
		checkPropertyValid(property);
		T result = null;
		// Dynamic style references of the bound element take precedence over every other source.
		if (resolveDynamicStyles) {
			result = getDynamicStylesPropertyValue(property);
		}
		if (result == null) {
			// If this style's type or matcher rejects the element, its own values, its variants
			// and its parents are all skipped. Only the child element lookup below can still
			// supply a value.
			if (isCheckMatcher(elementToMatch)) {
				// Overriding properties from Media Query:
				AbstractStyleVariant<E, AbstractStyle<E>> activeVariant = getActiveVariant();
				if (activeVariant != null) {
					result = activeVariant.getProperty(property);
				}
				if (result == null) {
					result = mProperties.get(property);
				}
				if (result == null) {
					try {
						Style<E> parent = getParent();
						if (parent != null) {
							// This style is recorded before its parent is checked, so a chain A to
							// B to A is caught: the visited set is {A, B} when B finds A as its
							// parent.
							checkedStyles.add(this);
							if (checkedStyles.contains(parent)) {
								DOMMessagesService messages = DOMMessagesService.Instance.get();
								throw new LoopReferenceException(messages.loopReferenceExceptionInStyle(getName()));
							}
							// The parent is tested against the same element, either the given one
							// or this style's own. That keeps a parent's matcher consistent with
							// the element being styled.
							result = (T) ((AbstractStyle) parent).getPropertyValue(property, false, 
									elementToMatch != null ? elementToMatch : mElement, checkedStyles);
						}
					} catch (LoopReferenceException e) {
						// A loop is reported to the global handler and the lookup continues with a
						// null result, so later sources can still answer.
						LoopReferenceException.globalHandler(e);
					}
				}
				if (result == null) {
					// Numbering styles contribute only to a style bound to a paragraph, and only
					// at the top level. When another element is being matched, they are not
					// consulted.
					if (mElement instanceof Par) {
						if (elementToMatch == null) {
							NumberingRef numRef = ((Par) mElement).getNumberingRef();
							if (numRef != null) {
								// A cache hit needs the same NumberingRef instance. A new
								// reference object, even with equal content, forces the numbering
								// values to be rebuilt.
								if ((mCachedNumRefProps != null) && (mCachedNumRef == numRef)) {
									// use cached properties from cache
								} else {
									// clear and re-evaluate cache
									mCachedNumRefProps = new PropertyValues();
									mCachedNumRef = numRef;
									findInNumberingStyles(mCachedNumRefProps, (Par) mElement, mElement);
								}
								result = mCachedNumRefProps.get(property);
							}
						}
					}
				}
			}
			// Values from ancestors' child element styles are the last source. They are used only
			// for bound styles and only when no other element is being matched.
			if ((result == null) && (mElement != null) && (elementToMatch == null)) {
				result = getChildElementStylesProperty(property);
			}
		}
		// Values that support constants are resolved against the constants of the
		// StyleConstantsContext, or against null when no such context is registered.
		if (result instanceof Constants.SupportsConstants) {
			Constants.StyleConstantsContext styleConstantsContext = 
					ContextRegistry.getInstance().get(Constants.StyleConstantsContext.class);
			try {
				result = (T) ((Constants.SupportsConstants) result).resolve(
						styleConstantsContext != null ? styleConstantsContext.getConstants() : null);
			} catch (SerializationException e) {
				// A resolution failure is reported only when a constants context or a designer
				// context is present. Otherwise it is ignored and the unresolved value is
				// returned.
				if ((styleConstantsContext != null) 
						|| (ContextRegistry.getInstance().get(DesignerContext.class) != null)) {
					SerializationException.globalHandler(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Scans the variants from last to first, testing each query with the next later query as its
	 * upper bound. The first match is stored in the context and returned. If none matches, an
	 * empty query bounded by the earliest variant's query is tested and recorded, but null is
	 * still returned so that the base values apply.
	 */
	@Override
	public AbstractStyleVariant<E, AbstractStyle<E>> getActiveVariant() {
		if ((mVariants != null) && (mVariants.size() > 0)) {
			MediaQueryContext context = ContextRegistry.getInstance().get(MediaQueryContext.class);
			if (context != null) {
				MediaQuery nextQuery = null;
				for (int i = mVariants.size() - 1; i >= 0; i--) {
					AbstractStyleVariant<E, AbstractStyle<E>> v = mVariants.get(i);
					MediaQuery mediaQuery = v.getMediaQuery();
					if (context.match(mediaQuery, nextQuery)) {
						context.storeMatch(this, mediaQuery, nextQuery);
						return v;
					}
					nextQuery = mediaQuery;
				}
				// This records the case below all variants. It runs only if the earliest query is
				// not a null query.
				if ((nextQuery != null) && (!nextQuery.isNull())) {
					if (context.match(MediaQuery.EMPTY, nextQuery)) {
						context.storeMatch(this, MediaQuery.EMPTY, nextQuery);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Picks a variant by a fixed width without the media query context, with bounds taken from min
	 * widths. Example: min widths [300, 800] in list order. Width 500 fails 800 and then matches
	 * 300 with upper bound 800, so the first variant is chosen. Width 900 matches 800 with no
	 * bound. Width 100 gives null.
	 */
	public AbstractStyleVariant<E, AbstractStyle<E>> getActiveVariantByWidth(int width) {
		if ((mVariants != null) && (mVariants.size() > 0)) {
			MediaQuery nextQuery = null;
			for (int i = mVariants.size() - 1; i >= 0; i--) {
				AbstractStyleVariant<E, AbstractStyle<E>> v = mVariants.get(i);
				MediaQuery mediaQuery = v.getMediaQuery();
				PixelValue minWidth = mediaQuery.getMinMediaWidth();
				PixelValue maxWidth = nextQuery == null ? null : nextQuery.getMinMediaWidth();
				if (((minWidth == null) || (minWidth.getValue() <= width)) 
						&& ((maxWidth == null) || (maxWidth.getValue() > width))) {
					return v;
				}
				nextQuery = mediaQuery;
			}
				
		}
		return null;
	}
	
	/**
	 * A style bound to no element, asked without an element, applies unconditionally. Otherwise
	 * the given element is preferred over the bound one.
	 */
	private boolean isCheckMatcher(E elementToMatch) {
		if (elementToMatch != null) {
			return matchesElement(elementToMatch);
		} else {
			if (mElement != null) {
				return matchesElement(mElement);
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Collects a paragraph's numbering-related values in this order: the numbering's visible
	 * dynamic styles, the numbering style's child element styles along its parent chain, and then
	 * the numbering style's parent together with that parent's own chain. Values are merged
	 * through addAllMissing, so call order sets which source is consulted first.
	 */
	private static <X extends ContentElement> void findInNumberingStyles(PropertyValues values,
			Par par, X element) {
		NumberingRef numberingRef = par.getNumberingRef();
		if (numberingRef != null) {
			Numbering numbering = ElementFinder.getNumberingFor(
					par, numberingRef.getNumberingId()); 
			if (numbering != null) {
				findInDynamicStyles(values,
						numbering.getAllVisibleDynamicStyleReferences(), element, numbering);
				NumberingStyle numberingStyle = numbering.getStyle();
				numberingStyle.findInChildElementStyles(values, element, numbering);
				Style<Numbering> numberingStyleParent = numberingStyle.getParent();
				if (numberingStyleParent != null) {
					findInElementStyleParent(values, element, numberingStyleParent, numbering);
				}
			}
		}
	}
	
	/**
	 * Walks the element's visible dynamic references in list order and returns the first non-null
	 * value. Each referenced style is asked with resolveDynamicStyles false and is matched against
	 * this style's element.
	 */
	private <T, X extends PropertyGroup> T getDynamicStylesPropertyValue(
			Property<T, X> property) {
		if (mElement != null) {
			List<DynamicStyleRef> visibleDynamicReferences = mElement.getAllVisibleDynamicStyleReferences(); 
			for (DynamicStyleRef dynamicStyleRef : visibleDynamicReferences) {
				Style<E> style = dynamicStyleRef.getStyle();
				if (style != null) {
					try {
						// A reference to a style with the same non-null name as this one is
						// treated as self-reference. It is reported and skipped, and the remaining
						// references are still tried.
						if (this.getName() != null && style.getName() != null && this.getName().equals(style.getName())) {
							throw new LoopReferenceException("Style " + this.getName() + " cannot be referenced by itself");
						}
						T result = (T) ((AbstractStyle) style).getPropertyValue(property, false, mElement);
						if (result != null) {
							return result;
						}
					} catch (LoopReferenceException e) {
						LoopReferenceException.globalHandler(e);
					}
				}
				
			}
		}
		return null;
	}
	
	/**
	 * True if this style or any style up its parent chain holds a local value for the property.
	 * Child element styles and variants are not considered.
	 */
	boolean isPropertySet(Property property) {
		if (mProperties.contains(property)) {
			return true;
		}
		for (Style<E> parentStyle = getParent(); parentStyle != null; 
				parentStyle = parentStyle.getParent()) {
			if (parentStyle.getLocalPropertyValues().contains(property)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the property's group is supported and the value is set along the parent chain, the result
	 * is true. Otherwise the child element styles are searched recursively, each cast to
	 * AbstractStyle.
	 */
	boolean isPropertySetIncludeChildren(Property property) {
		if ((!isPropertyGroupSupported(property.getGroup())) || !isPropertySet(property)) {
			if (Utils.isNotEmpty(mChildElementsStyles)) {
				for (Style<?> style : mChildElementsStyles) {
					if (((AbstractStyle<?>) style).isPropertySetIncludeChildren(property)) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The public lookup that never returns null for a property with a default. On any failure the
	 * per-path cache is dropped before the exception is rethrown, so the next call recomputes it
	 * from scratch.
	 */
	@Override
	public <T, X extends PropertyGroup> T getProperty(Property<T, X> property) {
		T result = null;
		try {
			result = getPropertyValue(property);
		} catch (Exception e) {
			mChildElementStyleProperties = null;
			throw e;
		}
		if (result == null) {
			result = getDefaultValue(property);
		}
		return result;
	}
	
	/**
	 * Defaults are taken in this order: the overrides registered for this exact runtime class,
	 * then the translation language for the LANGUAGE property, then the property's own default.
	 */
	public <T, X extends PropertyGroup> T getDefaultValue(Property<T, X> property) {
		// The map is keyed by getClass(), so overrides registered for a superclass are not seen by
		// its subclasses.
		PropertyValues propertyValues = mDefaultsOverrides.get(getClass());
		if (propertyValues != null) {
			T defaultValue = propertyValues.get(property);
			if (defaultValue != null) {
				return defaultValue;
			}
		}
		if (HyphenationSpellcheckingProperties.LANGUAGE.equals(property)) {
			T defaultValue = (T) TranslationLanguageContext.get();
			if (defaultValue != null) {
				return defaultValue;
			}
		}
		return property.getDefaultValue();
	}
	
	/**
	 * Shared by all styles in the process and keyed by concrete style class. It is a plain HashMap
	 * without synchronization.
	 */
	protected final static Map<Class<? extends AbstractStyle>, PropertyValues> mDefaultsOverrides = 
			new HashMap<>();
	
	/**
	 * Internal marker. Its presence in a collected value set stops getChildElementStylesProperty
	 * from caching that set.
	 */
	private static final Property<Boolean, PropertyGroup> NOT_CACHABLE = new Property<>("", "NOT_CACHABLE",
			Boolean.class, false, "NOT_CACHABLE", null, Integer.MAX_VALUE);
	
	public static final String CHANGE_PARENT_STYLE_OPERATION = "AbstractStyle.ChangeParentStyleOperation";
	public static final String ADD_PARENT_STYLE_NAME_OPERATION = "AbstractStyle.AddParentStyleNameOperation";
	public static final String CHANGE_STYLE_NAME_OPERATION = "AbstractStyle.changeStyleNameOperation";
	public static final String CHANGE_STYLE_TITLE_OPERATION = "AbstractStyle.changeStyleTitleOperation";
	public static final String ADD_CHILD_STYLE_OPERATION = "AbstractStyle.AddChildStyleOperation";
	public static final String CHANGE_STYLE_PROPERTY_OPERATION = "AbstractStyle.ChangeStylePropertyOperation";
	public static final String CHANGE_STYLE_ID_OPERATION = "AbstractStyle.ChangeStyleIdOperation";
	public static final String CHANGE_STYLE_INDEX_OPERATION = "AbstractStyle.ChangeStyleIndexOperation";
	public static final String CHANGE_STYLE_NUMBERING_LEVEL_OPERATION = "AbstractStyle.ChangeStyleNumberingLevelOperation";
	public static final String CHANGE_STYLE_FIELD_TYPE_OPERATION = "AbstractStyle.ChangeStyleFieldTypeOperation";
	public static final String INSERT_STYLE_PROPERTY_OPERATION = "AbstractStyle.InsertStylePropertyOperation";
	public static final String ADD_STYLE_VARIANT_OPERATION = "AbstractStyle.AddStyleVariantOperation";
	public static final String MOVE_CHILD_STYLE_OPERATION = "AbstractStyle.MoveChildStyleOperation";
	
	/**
	 * Hook for collected values that depend on more than the instance path. Marked sets are
	 * recomputed on every lookup.
	 */
	protected void setNotCachable(PropertyValues values) {
		values.put(NOT_CACHABLE, true);
	}
	
	private boolean isCachable(PropertyValues values) {
		if (values.get(NOT_CACHABLE) == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns one property from the values contributed by the ancestors' child element styles, and
	 * computes and caches that whole set for the current PartInstancePath on a miss.
	 */
	private <T, X extends PropertyGroup> T getChildElementStylesProperty(Property<T, X> property) {
		// retrieve the properties
		PartInstancePath instancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
		// A null instance path is a valid key, since HashMap allows null keys.
		if (mChildElementStyleProperties != null) {
			PropertyValues values = mChildElementStyleProperties.get(instancePath);
			if (values != null) {
				return values.get(property);
			}
		}
		PropertyValues values = new PropertyValues();
		// The walk starts at the parent style element, so the bound element's own style is not
		// applied a second time here.
		getChildElementStyleProperties(values, mElement.getParentStyleElement());
		// The first cache creation flags the element, so that resetElementCachedProps will later
		// visit it and clear the cache.
		if (mChildElementStyleProperties == null) {
			mChildElementStyleProperties = new HashMap<>();
			mElement.setNeedResetChildElementStyleProperties();
		}
		// Sets marked not cachable are returned without being stored, so the next lookup
		// recomputes them.
		if (isCachable(values)) {
			if (mLastCachedChildElementStyleValues != null) {
				if (mLastCachedChildElementStyleValues.equalProperties(values)) {
					values = mLastCachedChildElementStyleValues;
				} else {
					mLastCachedChildElementStyleValues = values;
				}
			} else {
				mLastCachedChildElementStyleValues = values;
			}
			// The path is copied before it is used as a key, so that later changes to the
			// context's path object cannot alter the stored key.
			mChildElementStyleProperties.put(instancePath == null ? null : instancePath.copy(), values);
		}
		return values.get(property);
	}

	private <PE extends AbstractElement> void getChildElementStyleProperties(PropertyValues values, 
			PE parent) {
		getChildElementStyleProperties(values, parent, mElement);
	}
	
	/**
	 * Collects values from each ancestor, nearest first, and recurses outward through
	 * getParentStyleElement until it reaches null. For a content element it uses the dynamic
	 * styles, the style's child element styles and, for a paragraph, the numbering styles. For a
	 * part it uses the anonymous styles of the part's collection and, in the root part, those of
	 * each default collection.
	 */
	public static <PE extends AbstractElement, X extends ContentElement> void getChildElementStyleProperties(PropertyValues values, 
			PE parent, X element) {
		if (parent != null) {
			if (parent instanceof ContentElement) {
				findInDynamicStyles(values, ((ContentElement) parent).getAllVisibleDynamicStyleReferences(), element, (ContentElement) parent);
				Style<?> style = ((ContentElement) parent).getStyle();
				if (style != null) {
					style.findInChildElementStyles(values, element, (ContentElement) parent);
				}
				if (parent instanceof Par) {
					findInNumberingStyles(values, (Par) parent, element);
				}
			} else if (parent instanceof Part) {
				StyleCollection partStyleCollection = ((Part) parent).getStyle();
				findInChildElementStyles(values, element, partStyleCollection.getAnonymousStyles(), parent);
				if (parent instanceof RootPart) {
					Iterable<StyleCollection> styleCollections = ((RootPart) parent).getDefaultStyles();
					for (StyleCollection styleCollection : styleCollections) {
						findInChildElementStyles(values, element, styleCollection.getAnonymousStyles(), parent);
					}
				}
			}
			// The recursion continues above the current ancestor, so the values of nearer elements
			// are merged before those of outer ones.
			getChildElementStyleProperties(values, parent.getParentStyleElement(), element);
		}
	}

	/**
	 * Applies each referenced dynamic style's child element styles in reference order. Null or
	 * empty reference lists are skipped.
	 */
	protected static <X extends ContentElement, SE extends AbstractElement> void findInDynamicStyles(PropertyValues values,
			List<DynamicStyleRef> allVisibleDynamicStyleReferences, X element, SE styleElement) {
		if (Utils.isNotEmpty(allVisibleDynamicStyleReferences)) {
			for (DynamicStyleRef dynamicStyleRef : allVisibleDynamicStyleReferences) {
				AbstractStyle style = dynamicStyleRef.getStyle();
				if (style != null) {
					style.findInChildElementStyles(values, element, styleElement);
				}
			}
		}
	}
	
	/**
	 * Applies the child element styles of this style, then those of its parent, grandparent and so
	 * on. The visited set, created lazily, stops the walk without an error when the chain loops:
	 * for A to B to A, A and B are visited and the walk then breaks.
	 */
	@Override
	public <Y extends ContentElement, SE extends AbstractElement> void findInChildElementStyles(
			PropertyValues values, Y element, SE styleElement) {
		Style<E> style = this;
		Set<Style> checkedStyles = null;
		Iterable<Style<?>> childElementsStyles;
		while (true) {
			childElementsStyles = style.childElementsStylesByPriority();
			findInChildElementStyles(values, element, childElementsStyles, styleElement);
			Style<E> styleParent = style.getParent();
			// The walk stops at the root of the chain or at the first repeated style.
			if ((styleParent == null) || ((checkedStyles != null) && checkedStyles.contains(styleParent))) {
				break;
			}
			if (checkedStyles == null) {
				checkedStyles = new HashSet<>();
			}
			checkedStyles.add(style);
			style = styleParent;
		}
	}

	/**
	 * Collects all properties of child element styles matching the given selected element and parent style element.
	 */
	protected static final <Y extends ContentElement, SE extends AbstractElement> 
			void findInChildElementStyles(
			PropertyValues values, Y element, Iterable<Style<?>> childElementsStyles, SE styleElement) {
		for (Style<?> childElementStyle : childElementsStyles) {
			// Only unnamed child element styles are evaluated here; named ones in the list are
			// skipped.
			if (childElementStyle.getName() == null) {
				// Applies when the child style targets the element's own type, or when a column
				// style meets a cell, which takes the values of its column's style.
				if (childElementStyle.isFor(element) 
						|| ((childElementStyle instanceof ColumnStyle) && (element instanceof Cell))) {
					if (childElementStyle.matchesElement(element)) {
						addAllMissingProperties(values, childElementStyle);
						// For a cell, the column style's own nested child styles are also applied
						// to the cell's content.
						if (((childElementStyle instanceof ColumnStyle) && (element instanceof Cell))) {
							findInChildElementStyles(values, element, 
									childElementStyle.childElementsStylesByPriority(), styleElement);
						}
						// The matched child style's parent chain adds its values after the child's
						// own values.
						Style<?> childElementStyleParent = childElementStyle.getParent();
						if (childElementStyleParent != null) {
							findInElementStyleParent(values, element, childElementStyleParent, styleElement);
						}
					}
				} else {
					// The child style targets some container type, so the loop climbs from the
					// element toward the style element. The first ancestor the style matches
					// causes its nested child styles to be applied to the element. Example: a
					// table child style that holds a paragraph child style gives values to a
					// paragraph inside a matching table.
					ContentElement parent = getParentToCheck(element, element, styleElement);
					while (parent != null) {
						// Reaching the element that holds these styles ends the climb, so
						// containers above it are never tested against them.
						if (!parent.equals(styleElement)) {
							if (childElementStyle.matchesElement(parent)) {
								findInChildElementStyles(values, element, 
										childElementStyle.childElementsStylesByPriority(), styleElement);
								Style<?> childElementStyleParent = childElementStyle.getParent();
								if (childElementStyleParent != null) {
									findInElementStyleParent(values, element, childElementStyleParent, styleElement);
								}
								break;
							}
						} else {
							break;
						}
						// The climb advances through getParentToCheck, which maps a table to the
						// column of the cell being styled.
						parent =  getParentToCheck(parent, element, styleElement);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the next container to test while climbing. A column steps to its tree parent. Other
	 * elements step to their parent style content element, and when that is a table, the column in
	 * that table whose cell contains the element is returned instead. If no such cell is found,
	 * the table itself is returned.
	 */
	private static <Y extends ContentElement, SE extends AbstractElement> ContentElement getParentToCheck(
			ContentElement startingElement, Y element, SE styleElement) {
		ContentElement parentContentElement = null;
		if (startingElement instanceof Column) {
			parentContentElement = (ContentElement) startingElement.getParent();
		} else {
			parentContentElement = (ContentElement) startingElement.getParentStyleContentElement();
			// for cell styles, the correct table column has to be found
			if ((parentContentElement != null) && (parentContentElement instanceof Table)) {
				Column tableColumn = null;
				Element sourceElement = element;
				// Searches outward through nested cells. When the nearest cell's column belongs to
				// an inner table, the search continues from that cell's parent until it reaches a
				// cell of the target table or runs out of cells.
				while (tableColumn == null) {
					Cell parentCell = ElementFinder.getParentCell(sourceElement);
					if (parentCell != null) {
						Column column = AbstractCellStyle.getColumn(parentCell);
						if (column.getParent().equals(parentContentElement)) {
							tableColumn = column;
						} else {
							sourceElement = parentCell.getParent();
						}
					} else {
						break;
					}
				}
				if (tableColumn != null) {
					parentContentElement = tableColumn;
				}
				return parentContentElement;
			}
		}
		return parentContentElement;
	}
	
	/**
	 * The active variant's values are merged before the style's own values, so responsive values
	 * take precedence among the values of this style. Named styles are also appended to the
	 * APPLIED_CHILD_ELEMENT_STYLES list, which is created on first use and then grown in place.
	 */
	private static void addAllMissingProperties(PropertyValues values, Style<?> style) {
		AbstractStyleVariant<?, ?> activeVariant = style.getActiveVariant();
		if (activeVariant != null) {
			values.addAllMissing(activeVariant.getProperties());
		}
		values.addAllMissing(style.getLocalPropertyValues());
		if (style.getName() != null) {
			List<Style<?>> list = values.get(APPLIED_CHILD_ELEMENT_STYLES);
			if (list == null) {
				list = new ArrayList<>();
				values.put(APPLIED_CHILD_ELEMENT_STYLES, list);
			}
			list.add(style);
		}
	}


	/**
	 * Starts the parent-chain application with a fresh visited set for each top-level call.
	 */
	private static <Y extends ContentElement, SE extends AbstractElement> void findInElementStyleParent(
			PropertyValues values, Y element, Style<?> style, SE styleElement) {
		findInElementStyleParent(values, element, style, new HashSet<>(), styleElement);
	}
	
	/**
	 * Applies a parent style to the element if its type and matcher fit, then applies its child
	 * element styles, then repeats for its own parent. A style seen twice ends the walk with
	 * IllegalArgumentException, which is not caught here.
	 */
	private static <Y extends ContentElement, SE extends AbstractElement> void findInElementStyleParent(
			PropertyValues values, Y element, Style<?> style, Set<Style> checkedStyles, SE styleElement) {
		if ((style.isFor(element)) 
				|| (((style instanceof ColumnStyle) && (element instanceof Cell)))) {
			if (style.matchesElement(element)) {
				addAllMissingProperties(values, style);				
			}
		}
		findInChildElementStyles(values, element, style.childElementsStylesByPriority(), styleElement);
		checkedStyles.add(style);
		Style<?> parentStyle = style.getParent();
		if (parentStyle != null) {
			if (checkedStyles.contains(parentStyle)) {
				DOMMessagesService messages = DOMMessagesService.Instance.get();
				throw new IllegalArgumentException(messages.loopReferenceExceptionInStyle(style.getName()));
			}
			findInElementStyleParent(values, element, parentStyle, checkedStyles, styleElement);
		}
	}
	
	/**
	 * The element type check comes first. A style with no matcher then matches every element of
	 * its type.
	 */
	@Override
	public <Y extends ContentElement> boolean matchesElement(Y element) {
		if (!isFor(element)) {
			return false;
		}
		ElementMatcher elementMatcher = getElementMatcher();
		boolean matchesElement;
		if (elementMatcher != null) {
			matchesElement = elementMatcher.matches(element);
		} else {
			matchesElement = true;
		}
		return matchesElement;
	}
	
	@Override
	public PropertyValues getLocalPropertyValues() {
		return mProperties;
	}

	@Override
	public <T, X extends PropertyGroup> T getLocalProperty(Property<T, X> property) {
		return mProperties.get(property);
	}

	/**
	 * Validates the group, stores the value, and then clears this style's caches along with those
	 * in the bound element's subtree, since any of them may hold the old value.
	 */
	@Override
	public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value) {
		checkPropertyValid(property);
		mProperties.put(property, value);
		resetCachedChildElementStyleProperties();
	}
	
	/**
	 * Removing a property is not validated, so clearing one of an unsupported group is allowed.
	 */
	@Override
	public <T, X extends PropertyGroup> void clearProperty(Property<T, X> property) {
		mProperties.remove(property);
		resetCachedChildElementStyleProperties();
	}
	
	/**
	 * Stores the value where it is supported. That is this style if it supports the group, else
	 * the first child element style that supports it, else a new child style made by the factory.
	 * A null value clears instead of setting. When no style supports the group and the value is
	 * null, nothing is created.
	 */
	@SuppressWarnings("unchecked")
	public <T, X extends PropertyGroup, BT extends AbstractStyle<BE>, B extends Builder, BE extends ContentElement> void setProperty(
			BuilderFactory<BT, B, BE> builderFactory, Property<T, X> property, T value) {
		boolean found = false;
		if (isPropertyGroupSupported(property.getGroup())) {
			if (value == null) {
				clearProperty(property);
			} else {
				setProperty(property, value);
			}
			found = true;
		} else if (mChildElementsStyles != null) {
			for (Style<?> style : mChildElementsStyles) {
				if (style.isPropertyGroupSupported(property.getGroup())) {
					if (value == null) {
						style.clearProperty(property);
					} else {
						style.setProperty(property, value);
					}
					found = true;
					break;
				}
			}
		}
		// The new style becomes a child of this one through setParentElementStyle, which
		// Builder.initialize applies. It then receives the value.
		if (!found && (value != null)) {
			Builder<BT, B, BE> builder = builderFactory.builder();
			builder.setParentElementStyle(this);
			BT style = builder.build();
			style.setProperty(property, value);
		}
		resetCachedChildElementStyleProperties();
	}
	
	public void resetCachedChildElementStyleProperties() {
		resetCachedChildElementStyleProperties(true);
	}
	
	/**
	 * Clears the per-path cache and the numbering cache. The caches of the bound element's subtree
	 * are cleared only when requested and when the style is bound.
	 */
	public void resetCachedChildElementStyleProperties(boolean includeChildElements) {
		mChildElementStyleProperties = null;
		mCachedNumRef = null;
		mCachedNumRefProps = null;
		if ((mElement != null) && includeChildElements) {
			resetElementCachedProps(mElement);
		}
	}
	
	/**
	 * Runs only for elements flagged when their values were cached, so subtrees without cached
	 * values are skipped. Content children clear their own style's caches, which recurse through
	 * their own elements. Other children are visited directly. The flag is cleared last.
	 */
	protected void resetElementCachedProps(Element<?, ?> element) {
		if (((AbstractElement) element).needResetChildElementStyleProperties()) {
			ElementList<?> children = element.getChildren();
			if (!children.isEmpty()) {
				for (Element<?, ?> child : children) {
					if (child instanceof ContentElement) {
						Style style = ((ContentElement) child).getStyle();
						if (style instanceof AbstractStyle) {
							((AbstractStyle) style).resetCachedChildElementStyleProperties();
						}
					} else {
						resetElementCachedProps(child);
					}
				}
			}
			if (element instanceof ContentElement) {
				((ContentElement) element).resetCaches();
			}
			((AbstractElement) element).setNeedResetChildElementStyleProperties(false);
		}
	}
	
	/**
	 * Forces childElementsStylesByPriority to re-sort on its next call, which is needed after
	 * changes the size check cannot see.
	 */
	public void clearCachedChildrenByPriority() {
		mChildElementsStylesByPriority = null;
	}
	
	/**
	 * Returns the live local values, the same object as getLocalPropertyValues.
	 */
	PropertyValues getProperties() {
		return mProperties;
	}
	
	/**
	 * Merges the source's local values into this style. Variants, title and child styles are not
	 * copied here.
	 */
	public void copyProperties(AbstractStyle sourceStyle) {
		PropertyValues sourceProperties = sourceStyle.getProperties();
		mProperties.addAll(sourceProperties);
	}

	@Override
	public abstract boolean isPropertyGroupSupported(String groupName);
	
	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}
	
	/**
	 * Supplies an empty instance of the concrete class for cloneFor and clone.
	 */
	protected abstract AbstractStyle<E> createInstance();
	
	/**
	 * The copy gets the name, the parent name, the parent reference, the matcher (shared, not
	 * copied) and the local values, and is bound to the given element. Child element styles are
	 * cloned recursively as unbound styles. Title, hide-in-editor flag and variants are not
	 * carried over.
	 */
	public AbstractStyle<E> cloneFor(E element) {
		AbstractStyle<E> result = createInstance();
		result.mName = mName;
		result.mParentName = mParentName;
		result.mElementMatcher = mElementMatcher;
		result.mElement = element;
		result.mParent = mParent;
		result.copyProperties(this);
		if (mChildElementsStyles != null) {
			for (Style cStyle : mChildElementsStyles) {
				result.needChildElementStyles().add(((AbstractStyle) cStyle).cloneFor(null));
			}
		}
		return result;
	}
	
	/**
	 * Same copy as cloneFor, but the result stays bound to this style's element.
	 */
	@Override
	public AbstractStyle<E> clone() {
		AbstractStyle<E> result = createInstance();
		result.mName = mName;
		result.mParentName = mParentName;
		result.mElementMatcher = mElementMatcher;
		result.mElement = mElement;
		result.mParent = mParent;
		result.copyProperties(this);
		if (mChildElementsStyles != null) {
			for (Style cStyle : mChildElementsStyles) {
				result.needChildElementStyles().add(((AbstractStyle) cStyle).cloneFor(null));
			}
		}
		return result;
	}
	
	/**
	 * Only a bound style with no content counts as null. An unbound empty style is not null.
	 */
	@Override
	public boolean isNull() {
		if (isEmpty()) {
			if (mElement != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every field that holds content must be unset. An empty but non-null child list or variant
	 * list already makes the style non-empty.
	 */
	public boolean isEmpty() {
		if ((mName == null) 
				&& (mParentName == null)
				&& (mElementMatcher == null)
				&& (mChildElementsStyles == null)
				&& mProperties.isEmpty()
				&& (mHideInEditor == null)
				&& (mVariants == null)
				&& (mTitle == null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the raw three-state value for serialization; isHideInEditor maps null to false.
	 */
	@Attribute
	public Boolean getHideInEditor() {
		return mHideInEditor;
	}
	
	@Override
	public boolean isHideInEditor() {
		return Boolean.TRUE.equals(mHideInEditor);
	}
	
	/**
	 * Resolves the parent by name through the registered resolvers, then resolves each child
	 * element style, trying its siblings first.
	 */
	@Override
	public void resolveParentStyle(boolean force) {
		List<StyleRefResolver> styleRefResolvers = ContextRegistry.getInstance().getAll(StyleRefResolver.class);
		if ((mParentName != null) && (styleRefResolvers != null)) {
			// Cleared first, so a failed resolution leaves no stale parent behind.
			mParent = null;
			// Resolvers are tried from the last registered to the first, and the first non-null
			// answer wins.
			for (int i = styleRefResolvers.size() - 1; i >= 0; i--) {
				StyleRefResolver resolver = styleRefResolvers.get(i);
				Style<E> parent = resolver.resolveStyleReference(mParentName, getClass());
				if (parent != null) {
					mParent = parent;
					break;
				}
			}
			// A missing parent is reported through the element style context if one is registered,
			// otherwise through the global DOM handler. The style is left with no parent.
			if (mParent == null) {
				ElementStyleContext elementStyleContext = ContextRegistry.getInstance().get(ElementStyleContext.class);
				String message = EditorMessagesService.Instance.get().parentStyleNotFound(mParentName);
				if (elementStyleContext != null) {
					elementStyleContext.handleException(message);
				} else {
					DOMException.globalHandler(new DOMException(message));
				}
			}
		}
		// Siblings are tried first, so a child can reference another child of the same style by
		// name.
		if (mChildElementsStyles != null) {
			NamedChildElementsStyleResolver resolver = new NamedChildElementsStyleResolver(mChildElementsStyles);
			for (Style<?> childStyle : mChildElementsStyles) {
				boolean found = childStyle.resolveParentStyleFromSiblingStyles(resolver);
				if (!found) {
					childStyle.resolveParentStyle(force);
				}
			}
		}
	}
	
	/**
	 * On a miss the current parent is left unchanged and false tells the caller to fall back.
	 */
	@Override
	public boolean resolveParentStyleFromSiblingStyles(NamedChildElementsStyleResolver resolver) {
		Style<E> parent = resolver.resolveStyleReference(mParentName, getClass());
		if (parent != null) {
			mParent = parent;
			return true;
		}
		return false;
	}
	
	/**
	 * Without a selection, the operation uses the caret position. With one, it uses the selection
	 * start. The style to change is resolved from the element position when the operation runs.
	 */
	@SuppressWarnings("unchecked")
	public <S extends AbstractStyle<E>> AbstractStyle<E>
			.StyleOperation changeReferencedStyle(TreePosition elementPosition, 
			TreePosition caretPosition, TextSelection selection, S style, boolean overrideProperties) {
		return selection == null 
				? new ChangeStyleParentOperation(elementPosition, caretPosition, style, overrideProperties)
				: new ChangeStyleParentOperation(elementPosition, selection, style, overrideProperties);
	}
	
	public <S extends AbstractStyle<E>> AbstractStyle<E>
			.StyleOperation changeReferencedStyle(AbstractElement element, S style, boolean overrideProperties) {
		// For a column, the operation is positioned at the column's parent. Override is passed as
		// false here, whatever the argument says.
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeStyleParentColumnElementOperation(
					new TreePosition(col.getParent()), this, style, false, col);
		} else if ((element == null) && (mElement == null)) {
			// No element was given and this style is bound to none, so the operation targets this
			// style directly and has no position.
			return new ChangeStyleParentOperation(this, style, overrideProperties);
		}
		return new ChangeStyleParentOperation(
				new TreePosition(element), this, style, overrideProperties);		
	}
	
	/**
	 * Creates an operation changing the title of this style.
	 * @param element element at which the operation is positioned, may be null
	 * @param title the new title
	 * @param styleElement element holding the style, may be null
	 * @return the operation
	 */
	public AbstractStyle<E>
	.StyleOperation changeStyleTitle(AbstractElement element, Localizable title, AbstractElement styleElement) {
		return new ChangeStyleTitleOperation(element != null ? new TreePosition(element) : null, title, styleElement);
	}
	
	public AbstractStyle<E>
	.StyleOperation changeReferencedStyleName(AbstractElement element, String name) {
		// Column edits are positioned at the column's parent and carry the column, which the
		// operation reports through getElement.
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeStyleParentNameColumnElementOperation(
					new TreePosition(col.getParent()), name, col);
		}
		return new ChangeStyleParentNameOperation(
				element != null ? new TreePosition(element) : null, name);
	}
	
	/**
	 * A null or empty index clears the index matcher when the operation runs. The parent style is
	 * the one whose priority cache must be cleared.
	 */
	public AbstractStyle<E>.StyleOperation changeStyleIndexProperty(AbstractElement element, String value, 
			AbstractStyle parent, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeStyleIndexColumnElementOperation(new TreePosition(col.getParent()), value, 
					parent, styleElement, col);
		}
		return new ChangeStyleIndexOperation(element != null ? new TreePosition(element) : null, value, 
				parent, styleElement);
	}
	
	/**
	 * The id matcher is replaced, combined or cleared by the shared matcher logic when the
	 * operation runs, not when it is created.
	 */
	public AbstractStyle<E>.StyleOperation changeStyleIDProperty(AbstractElement element, String value, 
			AbstractStyle parent, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeStyleIdColumnElementOperation(new TreePosition(col.getParent()), value, 
				parent, styleElement, col);
		}
		return new ChangeStyleIdOperation(element != null ? new TreePosition(element) : null, 
				value, parent, styleElement);
	}
	
	/**
	 * Hide-in-editor changes have no style element, so no caches are reset and no change event is
	 * fired.
	 */
	public AbstractStyle<E>.StyleOperation changeHideInEditorProperty(AbstractElement element, Boolean value) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeHideInEditorColumnElementOperation(new TreePosition(col.getParent()), value, col);
		}
		return new ChangeHideInEditorOperation(element != null ? new TreePosition(element) : null, value);
	}

	/**
	 * A null level removes the numbering-level matcher from the style.
	 */
	public AbstractStyle<E>.StyleOperation changeNumberingLevelProperty(AbstractElement element, Integer value, 
			AbstractStyle parent, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeStyleNumberingLevelColumnElementOperation(new TreePosition(col.getParent()), value, 
					parent, styleElement, col);
		}
		return new ChangeStyleNumberingLevelOperation(element != null ? new TreePosition(element) : null, 
				value, parent, styleElement);
	}
	
	/**
	 * There is no column variant here, so a column is treated like any other element.
	 */
	public AbstractStyle<E>.StyleOperation changeStyleFieldTypeProperty(AbstractElement element, InlineFieldType[] value, 
			AbstractStyle parent, AbstractElement styleElement) {
		return new ChangeStyleFieldTypeOperation(
				element != null ? new TreePosition(element) : null, value, 
				parent, styleElement);
	}
	
	/**
	 * Adds the child at the end, or at the recorded index when redone after an undo.
	 */
	@Override
	public AbstractStyle<E>.StyleOperation addChildStyle(AbstractElement element, Style style, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new AddChildStyleColumnElementOperation(false, 
					new TreePosition(col.getParent()), style, styleElement, col);
		}
		return new AddChildStyleOperation(false, 
				element != null ? new TreePosition(element) : null, style, styleElement);
	}
	
	/**
	 * The same add operation built with inverted set, so it removes the given child.
	 */
	@Override
	public AbstractStyle<E>.StyleOperation removeChildStyle(AbstractElement element, Style style, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new AddChildStyleColumnElementOperation(true, 
					new TreePosition(col.getParent()), style, styleElement, col);
		}
		return new AddChildStyleOperation(true, 
				element != null ? new TreePosition(element) : null, style, styleElement);
	}
	
	@Override
	public AbstractStyle<E>.StyleOperation moveChildStyle(Style style, int targetIndex) {
		return new MoveChildStyleOperation(false, style, targetIndex);
	}
	
	/**
	 * The property is written on the given style, which need not be this one. The original value
	 * is kept for undo.
	 */
	public <T, X extends PropertyGroup> AbstractStyle<E>.StyleOperation changeStyleProperty(AbstractElement element,
			Style style, Property<T, X> property, T originalValue, T newValue, AbstractElement styleElement, List<Integer> sourceValuePath) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeColumnStylePropertyOperation(
				new TreePosition(col.getParent()), style, property, originalValue, newValue, styleElement, sourceValuePath, col);
		}
		return new ChangeStylePropertyOperation(
				element != null ? new TreePosition(element) : null, style, property, originalValue, newValue, styleElement, sourceValuePath);
	}

	public AbstractStyle<E>.StyleOperation insertStyleProperty(AbstractElement element,
			Property property, Object defaultValue, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new InsertStylePropertyColumnElementOperation(
					new TreePosition(col.getParent()), property, defaultValue, styleElement, false, col);
		}
		return new InsertStylePropertyOperation(
				element != null ? new TreePosition(element) : null, property, defaultValue, styleElement, false);
	}
	
	/**
	 * The insert operation built with inverted set, which removes the property.
	 */
	public AbstractStyle<E>.StyleOperation deleteStyleProperty(AbstractElement element,
			Property property, Object defaultValue, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new InsertStylePropertyColumnElementOperation(
					new TreePosition(col.getParent()), property, defaultValue, styleElement, true, col);
		}
		return new InsertStylePropertyOperation(
				element != null ? new TreePosition(element) : null, property, defaultValue, styleElement, true);
	}
	
	/**
	 * When a style element is given, styles referencing the old name are updated with the rename.
	 */
	public AbstractStyle<E>.StyleOperation changeStyleName(AbstractElement element, 
			String name, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new ChangeStyleNameColumnElementOperation(
					new TreePosition(col.getParent()), name, styleElement, col);
		}
		return new ChangeStyleNameOperation(
				element != null ? new TreePosition(element) : null, name, styleElement);
	}
	
	/**
	 * The variant is inserted and the variants are re-sorted, so its position follows natural
	 * order, not insertion order.
	 */
	public <S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> 
	AbstractStyle<E>.StyleOperation addStyleVariant(AbstractElement element, 
			V styleVariant, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new AddStyleVariantColumnElementOperation(false, 
					new TreePosition(col.getParent()), styleVariant, styleElement, col);
		}
		return new AddStyleVariantOperation(
				false, element != null ? new TreePosition(element) : null, styleVariant, styleElement);
	}
	
	/**
	 * The add-variant operation built with inverted set.
	 */
	public <S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> 
	AbstractStyle<E>.StyleOperation removeStyleVariant(AbstractElement element, 
			V styleVariant, AbstractElement styleElement) {
		if ((element != null) && (element instanceof Column)) {
			Column col = (Column) element;
			return new AddStyleVariantColumnElementOperation(true, 
					new TreePosition(col.getParent()), styleVariant, styleElement, col);
		}
		return new AddStyleVariantOperation(
				true, element != null ? new TreePosition(element) : null, styleVariant, styleElement);
	}
	
	
	/**
	 * Operation to change the parent style referenced by a style.
	 */
	protected class ChangeStyleParentOperation<CE extends ContentElement, S extends AbstractStyle<CE>>
			extends AbstractStyle<E>.StyleOperation implements AffectingTemporaryRegionsOperation{
		
		/**
		 * Position returned after doing and undoing. Constructors that receive an original style
		 * set it to null, so getPosition is used instead.
		 */
		private final TreePosition mCaretPosition;
		
		/**
		 * Style whose parent changes. When null, it is resolved from the element at the
		 * operation's position the first time the operation runs.
		 */
		private S mOriginal;
		private S mOriginalParent;
		private String mOriginalParentName;
		private final S mReferenced;
		private boolean mOverrideProperties;
		/**
		 * Local values removed because the new parent sets them. They are restored on undo.
		 */
		private final PropertyValues mPropertyBackup = new PropertyValues();
		
		public ChangeStyleParentOperation(TreePosition elementPosition, S referenced, boolean overrideProperties) {
			super(false, elementPosition);
			mCaretPosition = elementPosition;
			mReferenced = referenced;
			mOverrideProperties = overrideProperties;
		}
		
		public ChangeStyleParentOperation(S original, S referenced, boolean overrideProperties) {
			super(false, (TreePosition) null);
			mOriginal = original;
			mCaretPosition = null;
			mReferenced = referenced;
			mOverrideProperties = overrideProperties;
		}
		
		public ChangeStyleParentOperation(TreePosition elementPosition, S original, S referenced, boolean overrideProperties) {
			super(false, elementPosition);
			mOriginal = original;
			mCaretPosition = null;
			mReferenced = referenced;
			mOverrideProperties = overrideProperties;
		}
		
		public ChangeStyleParentOperation(TreePosition elementPosition, TreePosition caretPosition, S referenced, boolean overrideProperties) {
			super(false, elementPosition);
			mCaretPosition = caretPosition;
			mReferenced = referenced;
			mOverrideProperties = overrideProperties;
		}
		
		public ChangeStyleParentOperation(TreePosition elementPosition, TextSelection selection, S referenced, boolean overrideProperties) {
			super(false, elementPosition, selection, selection);
			mCaretPosition = selection == null ? elementPosition : selection.getStartPosition();
			mReferenced = referenced;
			mOverrideProperties = overrideProperties;
		}
		
		/**
		 * Keeps mParentName in step with the reference, since a null style gives a null name. It
		 * then clears the caches, which still hold values from the old parent.
		 */
		private void apply(S style) {
			mOriginal.mParent = style;
			mOriginal.mParentName = style == null ? null : style.getName();
			mOriginal.resetCachedChildElementStyleProperties();
		}
		
		/**
		 * Works only once, when the original is unknown. The position must resolve to a
		 * ContentElement.
		 */
		@SuppressWarnings("unchecked")
		private void resolveCurrentStyleByPosition(Element dom) {
			if ((mOriginal == null) && (dom != null)
					&& (getPosition() != null)) {
				mOriginal = (S) ((ContentElement) getPosition().resolve(dom)).getStyle();
			}
		}
		
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			resolveCurrentStyleByPosition(dom);
			apply(mOriginalParent);
			// Written after apply, because apply takes the name from the parent object. A parent
			// that was only named and never resolved would otherwise lose its name on undo.
			mOriginal.mParentName = mOriginalParentName;
			if (mOverrideProperties) {
				// restore backed up properties that have been removed when setting the referenced style
				mOriginal.getProperties().addAll(mPropertyBackup);
			}
			return mCaretPosition != null ? mCaretPosition : getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			resolveCurrentStyleByPosition(dom);
			// Captured on each redo, so undo restores the state that held just before this run.
			mOriginalParent = (S) mOriginal.getParent();
			mOriginalParentName = mOriginal.mParentName;
			if (mOverrideProperties) {
				if (mReferenced != null) {
					ArrayList<Property> toRemove = new ArrayList<>();
					// With override on, local values that the new parent chain also sets are moved
					// into the backup. Example: a local colour red under a new parent that sets a
					// colour is removed, so the parent's colour shows. Undo puts red back.
					for (Property p : mOriginal.getProperties().keysIterable()) {
						if (mReferenced.isPropertySet(p)) {
							toRemove.add(p);
							mPropertyBackup.put(p, mOriginal.getProperties().get(p));
						}
					}
					mOriginal.getProperties().removeAll(toRemove);
				}
			}
			apply(mReferenced);
			return mCaretPosition != null ? mCaretPosition : getPosition();
		}

		@Override
		public String name() {
			return CHANGE_PARENT_STYLE_OPERATION;
		}

		/**
		 * Returns the changed style rather than the enclosing one, so anything the base class does
		 * through getStyle targets the style that was actually changed.
		 */
		@Override
		public AbstractStyle getStyle() {
			return mOriginal;
		}
		
		@Override
		public boolean isAffectingTemporaryRegions() {
			return mOriginal instanceof SectionStyle;
		}
		
		/**
		 * Inside the designer this always returns true. Otherwise it is true when the base class
		 * requires instantiation or when the new parent chain or its children set a marker name.
		 */
		@Override
		public boolean isInstantiationRequired() {
			DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
			if (designerContext != null) {
				// always required in the designer
				return true;
			}
			
			if (super.isInstantiationRequired()
					|| ((mReferenced != null) && mReferenced.isPropertySetIncludeChildren(MarkerProperties.MARKER_NAME))) {
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * Changes only the stored parent name and drops the resolved parent in both directions,
	 * leaving resolution to a later resolveParentStyle.
	 */
	protected class ChangeStyleParentNameOperation<CE extends ContentElement, S extends AbstractStyle<CE>>
			extends AbstractStyle<E>.StyleOperation implements IAffectParentStyleOperation {

		
		private String mNewParentName;
		private String mOriginalParentName;
		
		public ChangeStyleParentNameOperation(TreePosition caretPosition, String name) {
			super(false, caretPosition);
			mNewParentName = name;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			getStyle().mParentName = mOriginalParentName;
			getStyle().mParent = null;
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			mOriginalParentName = getStyle().mParentName;
			getStyle().mParentName = mNewParentName;
			getStyle().mParent = null;
			return getPosition();
		}

		@Override
		public AbstractStyle getStyle() {
			return AbstractStyle.this;
		}

		@Override
		public String name() {
			return ADD_PARENT_STYLE_NAME_OPERATION;
		}

	}
	
	/**
	 * Operation to change the name of a style.
	 */
	protected class ChangeStyleNameOperation 
			extends AbstractStyle<E>.StyleOperation implements IAffectParentStyleOperation {

		
		/**
		 * New name, and the name captured at redo for undo.
		 */
		private String mNewName;
		private String mOriginalName;
		
		private AbstractElement mParentElement;
		/**
		 * Nested operation that renames references to this style. It exists only when a parent
		 * element is given.
		 */
		private UpdateReferencedStylesNameOperation mUpdateReferencedStylesNameOperation;
		
		public ChangeStyleNameOperation(TreePosition caretPosition, String name, AbstractElement parentElement) {
			super(false, caretPosition);
			mNewName = name;
			mParentElement = parentElement;
			if (parentElement != null) {
				mUpdateReferencedStylesNameOperation = new UpdateReferencedStylesNameOperation(
						null, getStyle(), parentElement);
			}
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			getStyle().mName = mOriginalName;
			if (mParentElement != null) {
				// restore referenced style names
				if (mUpdateReferencedStylesNameOperation.isExecuted()) {
					mUpdateReferencedStylesNameOperation.undo(dom);
				}
				if (mParentElement != null) {
					mParentElement.resetChildElementStyleProperties();
				}
			}
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			mOriginalName = getStyle().mName;
			getStyle().mName = mNewName;
			if (mParentElement != null) {
				// update the styles referencing the renamed style
				if (!Utils.isEmpty(mNewName)) {
					// A redo after an undo replays the nested operation. On the first run, its
					// steps are built and then executed.
					if (mUpdateReferencedStylesNameOperation.isUndone()) {
						mUpdateReferencedStylesNameOperation.redo(dom);
					} else {
						mUpdateReferencedStylesNameOperation.createOperations();
						mUpdateReferencedStylesNameOperation.execute(dom);
					}
				}
				// The part's collection is rebuilt from its own children after the rename.
				if (mParentElement instanceof Part) {
					// rebuild the style collection of the part
					StyleCollection styleCollection = ((Part) mParentElement).getStyle();
					Iterable<Style> children = styleCollection.getChildren();
					styleCollection.clear();
					styleCollection.add(children);
				}
				// Cached child element values may depend on the old name, so the holder's caches
				// are cleared.
				mParentElement.resetChildElementStyleProperties();
			}
			return getPosition();
		}

		@Override
		public String name() {
			return CHANGE_STYLE_NAME_OPERATION;
		}
		
	}
	
	/**
	 * Operation to change the title of a style.
	 *
	 */
	protected class ChangeStyleTitleOperation extends AbstractStyle<E>.StyleOperation {

		/**
		 * Title set by redo, and the title captured at redo for undo.
		 */
		private Localizable mNewTitle;
		private Localizable mOriginalTitle;
		
		private AbstractElement mStyleElement;
		
		public ChangeStyleTitleOperation(TreePosition caretPosition, Localizable title, AbstractElement styleElement) {
			super(false, caretPosition);
			mNewTitle = title;
			mStyleElement = styleElement;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			getStyle().mTitle = mOriginalTitle;
			if (mStyleElement != null) {
				fireElementChanged(mStyleElement);
			}
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			mOriginalTitle = getStyle().mTitle;
			getStyle().mTitle = mNewTitle;
			if (mStyleElement != null) {
				fireElementChanged(mStyleElement);
			}
			return getPosition();
		}
		
		/**
		 * With a style element, the change events are fired manually for that element. Without
		 * one, the base class manages them itself.
		 */
		@Override
		protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
			return mStyleElement == null ? AbstractOperation.ElementChangedManagementType.SELF : AbstractOperation.ElementChangedManagementType.MANUAL;
		}

		@Override
		public String name() {
			return CHANGE_STYLE_TITLE_OPERATION;
		}
		
	}
	
	/**
	 * Operation to add a child element style to the style.
	 */
	protected class AddChildStyleOperation extends AbstractStyle<E>.StyleOperation 
			implements IInsertChildStyleOperation {
		
		/**
		 * Style added on redo and removed on undo. With inverted set, the operation acts as a
		 * removal.
		 */
		private Style mNewChildStyle;
		
		private AbstractElement mParentElement;
		
		// this is used if operation is undone to restore previous insertion index:
		private int mChildIndex = -1;
		
		public AddChildStyleOperation(boolean inverted, TreePosition caretPosition, Style newChildStyle, AbstractElement parentElement) {
			super(inverted, caretPosition);
			mNewChildStyle = newChildStyle;
			mParentElement = parentElement;
		}

		@Override
		public String name() {
			return ADD_CHILD_STYLE_OPERATION;
		}

		/**
		 * The source-track comments are moved before the list removal, because moveComments needs
		 * the removed style's current index. The index is then recorded so that redo can reinsert
		 * the style in the same place.
		 */
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			removeSourceTrackInfo(mNewChildStyle);
			List<Style<?>> childElementStyles = (List<Style<?>>) needChildElementStyles();
			mChildIndex = childElementStyles.indexOf(mNewChildStyle);
			childElementStyles.remove(mNewChildStyle);
			// The size changes anyway, but clearing is explicit so the priority list is rebuilt on
			// the next lookup.
			clearCachedChildrenByPriority();
			if (mParentElement != null) {
				mParentElement.resetChildElementStyleProperties();
			}
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			ArrayList<Style<?>> childElementStyles = (ArrayList<Style<?>>) needChildElementStyles();
			// The recorded index is -1 until the first undo, so the first run appends.
			if (mChildIndex != -1) {
				childElementStyles.add(mChildIndex, mNewChildStyle);
			} else {
				childElementStyles.add(mNewChildStyle);
			}
			clearCachedChildrenByPriority();
			if (mParentElement != null) {
				mParentElement.resetChildElementStyleProperties();
			}
			return getPosition();
		}

		@Override
		public Style getChildStyle() {
			return mNewChildStyle;
		}
		
		/**
		 * An unnamed child that sets no marker name anywhere in itself or its children needs no
		 * instantiation.
		 */
		@Override
		public boolean isInstantiationRequired() {
			if (!Utils.isNotEmpty(mNewChildStyle.getName())
					&& !((AbstractStyle<?>) mNewChildStyle).isPropertySetIncludeChildren(MarkerProperties.MARKER_NAME)) {
				return false;
			}
			return true;
		}
		
		/**
		 * Runs only in the designer, where comments around the removed style must survive. Its
		 * comments are handed on to a neighbour.
		 */
		private void removeSourceTrackInfo(Style removedChildStyle) {
			DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
			if (designerContext != null) {
				// remove the given child style from the source track
				SourceTrack sourceTrack = designerContext.getSourceTrack(mParentElement);
				if (sourceTrack != null) {
					SourceTrack.Info info = sourceTrack.remove(removedChildStyle);
					if (info != null) {
						// check if comments have to be moved to previous or next style
						moveComments(removedChildStyle, sourceTrack, info, true);
						moveComments(removedChildStyle, sourceTrack, info, false);
					}
				}
			}
		}

		/**
		 * Comments before the removed style go after the end of the previous sibling, or after
		 * this style's start when there is none. Comments after it go before the next sibling's
		 * start, or before this style's end. Example: removing A from [A, B, C] puts A's leading
		 * comments inside this style's start and its trailing comments before B.
		 */
		private void moveComments(Style removedChildStyle, SourceTrack sourceTrack, SourceTrack.Info info, boolean up) {
			SourceTrack.CommentsPosition sourcePosition = up ? SourceTrack.CommentsPosition.BEFORE_START_ELEMENT : SourceTrack.CommentsPosition.AFTER_END_ELEMENT;
			List<XMLComment> sourceComments = info.getCommentsForPosition(sourcePosition);
			if (!sourceComments.isEmpty()) {
				List<Style<?>> childElementStyles = (List<Style<?>>) needChildElementStyles();
				// The index is -1 when the style is absent, which falls into the no-sibling
				// branch.
				int siblingIndex = childElementStyles.indexOf(removedChildStyle) + (up ? -1 : 1);
				if ((siblingIndex < 0) || (siblingIndex >= childElementStyles.size())) {
					// no sibling found - use this style
					moveCommentsToElement(sourceTrack, sourceComments, getStyle(), 
							up ? SourceTrack.CommentsPosition.AFTER_START_ELEMENT : SourceTrack.CommentsPosition.BEFORE_END_ELEMENT);
				} else {
					AbstractStyle sibling = (AbstractStyle) childElementStyles.get(siblingIndex);
					moveCommentsToElement(sourceTrack, sourceComments, sibling, 
							up ? SourceTrack.CommentsPosition.AFTER_END_ELEMENT : SourceTrack.CommentsPosition.BEFORE_START_ELEMENT);
				}
			}
		}

		/**
		 * Creates tracking info for the target if it has none. Comments placed before an element
		 * are inserted at the front in their order, and comments placed after are appended.
		 * Example: target [x] and source [a, b] give [a, b, x] before, and [x, a, b] after.
		 */
		private void moveCommentsToElement(SourceTrack sourceTrack, List<XMLComment> sourceComments,
				SourceTrack.SourceTrackAware sourceTrackAware, SourceTrack.CommentsPosition targetPosition) 
		{
			SourceTrack.Info targetInfo = sourceTrack.get(sourceTrackAware);
			if (targetInfo == null) {
				targetInfo = new SourceTrack.Info();
				sourceTrack.put(sourceTrackAware, targetInfo);
			}
			List<XMLComment> targetComments = targetInfo.getCommentsForPosition(targetPosition);
			if (!targetPosition.isAfterElement()) {
				for (int i = 0; i < sourceComments.size(); i++) {
					targetComments.add(i, sourceComments.get(i));
				}
			} else {
				targetComments.addAll(sourceComments);
			}
		}
		
	}
	
	/**
	 * Operation to change a style property.
	 *
	 */
	public class ChangeStylePropertyOperation<T, X extends PropertyGroup>
			extends AbstractStyle<E>.StyleOperation implements 
			IStylePropertyOperation, AffectingTemporaryRegionsOperation {

		private final Property<T, X> mProperty;
		private final T mOriginalValue;
		private final T mNewValue;
		
		/**
		 * Style actually written, which may differ from the enclosing style.
		 */
		private Style mStyle;

		private AbstractElement mParentElement;

		private List<Integer> mSourceValuePath;

		protected ChangeStylePropertyOperation(TreePosition position,
				Style style, Property<T, X> property, T originalValue, T newValue, 
				AbstractElement parentElement, List<Integer> sourceValuePath) {
			super(false, position);
			mProperty = property;
			mOriginalValue = originalValue;
			mNewValue = newValue;
			mStyle = style;
			mParentElement = parentElement;
			mSourceValuePath = sourceValuePath;
		}

		/**
		 * Redo and undo both pass through here, so the cache clearing and change event follow each
		 * direction.
		 */
		protected void changeStyleProperty(Property<T, X> property, T value) {
			mStyle.setProperty(property, value);
			if (mParentElement != null) {
				mParentElement.resetChildElementStyleProperties();
				fireElementChanged(mParentElement);
			}
		}
		
		@Override
		protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
			return mParentElement == null ? AbstractOperation.ElementChangedManagementType.SELF : AbstractOperation.ElementChangedManagementType.MANUAL;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			changeStyleProperty(mProperty, mNewValue);
			return getPosition();
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			changeStyleProperty(mProperty, mOriginalValue);
			return getPosition();
		}

		@Override
		public Property<T, X> getProperty() {
			return mProperty;
		}
		
		public List<Integer> getSourceValuePath() {
			return mSourceValuePath;
		}

		@Override
		public String name() {
			return CHANGE_STYLE_PROPERTY_OPERATION;
		}
		
		/**
		 * Only page layouts, region references and responsive layout references affect temporary
		 * regions.
		 */
		@Override
		public boolean isAffectingTemporaryRegions() {
			if (SectionProperties.PAGE_LAYOUTS.equals(mProperty) 
					|| RegionProperties.REGION_REF.equals(mProperty) 
					|| ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF.equals(mProperty)) {
				return true;
			}
			return false;
		}
		
		@Override
		public boolean isInstantiationRequired() {
			if (super.isInstantiationRequired()
					|| MarkerProperties.MARKER_NAME.equals(mProperty)) {
				return true;
			}
			return false;
		}
		
		/**
		 * True only when the change switches to a constant-backed value from a plain one. For
		 * example, a constant replacing a literal counts, while one constant replacing another
		 * does not.
		 */
		public boolean isSetToConstantValue() {
			if (mNewValue instanceof Constants.SupportsConstants) {
				if (!(mOriginalValue instanceof Constants.SupportsConstants)) {
					return true;
				}
			}
			return false;
		}
		
	}
	
	protected abstract class AbstractChangeStyleMatcherOperation<T> 
			extends AbstractStyle<E>.StyleOperation {

		private T mValue;
		
		/**
		 * The old matcher is captured once, at construction, so it is the matcher the style had
		 * when the operation was created.
		 */
		private ElementMatcher mOldMatcher = null;
		private ElementMatcher mNewMatcher = null;
		
		// reference to the parent style whose children cache must be cleared in case of a change:
		private AbstractStyle mParentStyle;
		
		/**
		 * Element whose caches are cleared and whose change event is fired. Without one, the base
		 * class handles the events.
		 */
		private AbstractElement mStyleElement;

		/**
		 * Constructor.
		 * @param position Initial position
		 * @param value Value to match
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 */
		protected AbstractChangeStyleMatcherOperation(TreePosition position,
				T value, AbstractStyle parent, AbstractElement styleElement) {
			super(false, position);
			mValue = value;
			mParentStyle = parent;
			mStyleElement = styleElement;
			init();
		}
		
		private void init() {
			mNewMatcher = createMatcher(mValue);
			mOldMatcher = getStyle().mElementMatcher;
		}

		/**
		 * Builds the matcher this operation sets, or null to remove matchers of its kind.
		 */
		abstract protected ElementMatcher createMatcher(T value);
		
		/**
		 * True when the given matcher is of the kind this operation manages, so doRedo replaces it
		 * rather than combining with it.
		 */
		abstract protected boolean canAcceptMatcher(ElementMatcher oldMatcher);
		
		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Restores the captured matcher object, including any And combination, instead of
			// recomputing it.
			getStyle().mElementMatcher = mOldMatcher;
			if (mParentStyle != null) {
				mParentStyle.clearCachedChildrenByPriority();
			}
			if (mStyleElement != null) {
				mStyleElement.resetChildElementStyleProperties();
				fireElementChanged(mStyleElement);
			}
			return getPosition();
		}
		
		@Override
		protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
			return mStyleElement == null ? AbstractOperation.ElementChangedManagementType.SELF : AbstractOperation.ElementChangedManagementType.MANUAL;
		}

		/**
		 * If there is no old matcher, or it is of the kind this operation sets, the new one
		 * replaces it; a null new matcher clears it. In an AndElementMatcher, matchers of this
		 * kind are replaced by the new one, or dropped when it is null, and a single remaining
		 * matcher is unwrapped. Any other old matcher is combined with the new one, or kept alone
		 * when the new one is null. Example:
		 * And(id, index "1") set to index "2" gives And(id, index "2"); set to a null index it
		 * gives the id matcher alone.
		 */
		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			ElementMatcher result = null;
			if ((mOldMatcher != null) && !canAcceptMatcher(mOldMatcher)) {
				List<ElementMatcher> subMatchers = new ArrayList<>();
				if (mOldMatcher instanceof AndElementMatcher) {
					ElementMatcher[] matchers = ((AndElementMatcher) mOldMatcher).getMatchers();
					for (int i = 0; i < matchers.length; i++) {
						if (canAcceptMatcher(matchers[i])) {
							if (mNewMatcher != null) {
								subMatchers.add(mNewMatcher);
							}
						} else {
							subMatchers.add(matchers[i]);
						}
					}
					result = subMatchers.size() > 1 ? 
							new AndElementMatcher(subMatchers.toArray(new ElementMatcher[subMatchers.size()])) : subMatchers.get(0);
				} else {
					result = mNewMatcher != null ? new AndElementMatcher(mOldMatcher, mNewMatcher) : mOldMatcher;
				}
			} else {
				result = mNewMatcher;
			}
			getStyle().mElementMatcher = result;
			// Same cache clearing and event firing as undo, so both directions leave the caches
			// consistent.
			if (mParentStyle != null) {
				mParentStyle.clearCachedChildrenByPriority();
			}
			if (mStyleElement != null) {
				mStyleElement.resetChildElementStyleProperties();
				fireElementChanged(mStyleElement);
			}
			return getPosition();
		}

	}
	
	/**
	 * Writes the enclosing style's flag directly. No caches are cleared and no change event is
	 * fired here.
	 */
	protected class ChangeHideInEditorOperation extends AbstractStyle<E>.StyleOperation {

		private final Boolean mValue;
		private Boolean mOldValue;
		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param value Hide in editor flag to set
		 */
		public ChangeHideInEditorOperation(TreePosition position, Boolean value) {
			super(false, position);
			mValue = value;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			mHideInEditor = mOldValue;
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// The old value is captured at redo, so undo restores whatever was set just before
			// that run.
			mOldValue = mHideInEditor;
			mHideInEditor = mValue;
			return getPosition();
		}

	}
	
	
	/**
	 * Operation to insert a style property.
	 *
	 */
	public class InsertStylePropertyOperation extends AbstractStyle<E>.StyleOperation 
			implements IStylePropertyOperation {

		private Property mProperty;

		private AbstractElement mStyleElement;
		
		private Object mValue;
		
		/**
		 * Writes the local values directly, so checkPropertyValid and the cache clearing in
		 * setProperty are bypassed. Caches are cleared only through the style element.
		 */
		protected InsertStylePropertyOperation(TreePosition position, Property property,
				Object value, AbstractElement styleElement, boolean inverted) {
			super(inverted, position);
			mProperty = property;
			mValue = value;
			mStyleElement = styleElement;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Undo removes the property outright, whether or not it had a value before the insert.
			getStyle().getLocalPropertyValues().remove(mProperty);
			if (mStyleElement != null) {
				mStyleElement.resetChildElementStyleProperties();
				fireElementChanged(mStyleElement);
			}
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			getStyle().getLocalPropertyValues().put(mProperty, mValue);
			if (mStyleElement != null) {
				mStyleElement.resetChildElementStyleProperties();
				fireElementChanged(mStyleElement);
			}
			return getPosition();
		}
		
		@Override
		protected AbstractOperation.ElementChangedManagementType getElementChangedManagementType() {
			return mStyleElement == null ? AbstractOperation.ElementChangedManagementType.SELF : AbstractOperation.ElementChangedManagementType.MANUAL;
		}

		@Override
		public Property getProperty() {
			return mProperty;
		}

		@Override
		public String name() {
			return INSERT_STYLE_PROPERTY_OPERATION;
		}
		
		@Override
		public boolean isInstantiationRequired() {
			if (super.isInstantiationRequired()
					|| MarkerProperties.MARKER_NAME.equals(mProperty)) {
				return true;
			}
			return false;
		}

		
	}
	
	/**
	 * Property change for a column's style. It is positioned at the column's parent and reports
	 * the column through getElement, and otherwise behaves like its superclass.
	 */
	private class ChangeColumnStylePropertyOperation<T, X extends PropertyGroup>
			extends ChangeStylePropertyOperation<T, X> implements IColumnOperation {
		
		private Column mColumn;
		
		private ChangeColumnStylePropertyOperation(TreePosition position,
				Style style, Property<T, X> property, T originalValue,
				T newValue, AbstractElement parentElement, List<Integer> sourceValuePath,
				Column column) {
			super(position, style, property, originalValue, newValue, parentElement, sourceValuePath);
			mColumn = column;
		}

		@Override
		public AbstractElement getElement() {
			return mColumn;
		}
		
	}
	
	/**
	 * Column form of property insert and delete; getElement returns the column instead of the
	 * positioned element.
	 */
	private class InsertStylePropertyColumnElementOperation extends InsertStylePropertyOperation implements IColumnOperation {
		
		private Column mColumn;

		private InsertStylePropertyColumnElementOperation(TreePosition position,
				Property property, Object value, AbstractElement styleElement, boolean inverted,
				Column column) {
			super(position, property, value, styleElement, inverted);
			mColumn = column;
		}

		@Override
		public AbstractElement getElement() {
			return mColumn;
		}
		
	}
	
	/**
	 * Column form of the rename; reference updates and the part rebuild come from the superclass.
	 */
	private class ChangeStyleNameColumnElementOperation extends ChangeStyleNameOperation 
			implements IColumnOperation {
		
		private Column mColumn;
		

		/**
		 * @param caretPosition Initial position
		 * @param name Name to set
		 * @param parentElement Element holding the style
		 * @param column Column to change style of
		 */
		private ChangeStyleNameColumnElementOperation(TreePosition caretPosition, String name, AbstractElement parentElement, Column column) {
			super(caretPosition, name, parentElement);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}

	}
	
	/**
	 * Column form of the id matcher change. The parent passed in is the parent element style, not
	 * the column style.
	 */
	private class ChangeStyleIdColumnElementOperation extends ChangeStyleIdOperation
			implements IColumnOperation {
		
		private Column mColumn;


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param id Id to set
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 * @param column Column to change style of
		 */
		private ChangeStyleIdColumnElementOperation(TreePosition position, String id, AbstractStyle parent, 
				AbstractElement styleElement, Column column) {
			super(position, id, parent, styleElement);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}

	}
	
	/**
	 * Column form of the index matcher change; the matcher logic is inherited unchanged.
	 */
	private class ChangeStyleIndexColumnElementOperation extends ChangeStyleIndexOperation
			implements IColumnOperation {
		
		private Column mColumn;


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param index Index to set
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 * @param column Column to change style of
		 */
		private ChangeStyleIndexColumnElementOperation(TreePosition position, String index, 
				AbstractStyle parent, AbstractElement styleElement, Column column) {
			super(position, index, parent, styleElement);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}

	}
	
	/**
	 * Column form of the numbering-level matcher change.
	 */
	private class ChangeStyleNumberingLevelColumnElementOperation extends ChangeStyleNumberingLevelOperation
			implements IColumnOperation {
		
		private Column mColumn;


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param numberingLevel Numbering level to set
		 * @param parent Parent Element Style (not column style!)
		 * @param styleElement Element holding the style
		 * @param column Column to change style of
		 */
		private ChangeStyleNumberingLevelColumnElementOperation(TreePosition position, Integer numberingLevel, 
				AbstractStyle parent, AbstractElement styleElement, Column column) {
			super(position, numberingLevel, parent, styleElement);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}

	}

	
	/**
	 * Column form of the hide-in-editor change, which exposes the column to IColumnOperation
	 * consumers.
	 */
	private class ChangeHideInEditorColumnElementOperation extends ChangeHideInEditorOperation
			implements IColumnOperation {
		
		private Column mColumn;


		
		/**
		 * Constructor.
		 * @param position Initial position
		 * @param value Hide in editor flag to set
		 * @param column Column to change style of
		 */
		private ChangeHideInEditorColumnElementOperation(TreePosition position, Boolean value, 
				Column column) {
			super(position, value);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}

	}
	
	/**
	 * Operation to change the parent style referenced by a column style.
	 */
	private class ChangeStyleParentColumnElementOperation<CE extends ContentElement, S extends AbstractStyle<CE>> 
			extends ChangeStyleParentOperation<CE, S> implements IColumnOperation {

		
		private Column mColumn;

		
		/**
		 * Used by changeReferencedStyle for columns. With no original given, the style is resolved
		 * from the position when the operation runs.
		 */
		private ChangeStyleParentColumnElementOperation(TreePosition elementPosition, S referenced,
				boolean overrideProperties, Column column) {
			super(elementPosition, referenced, overrideProperties);
			mColumn = column;
		}
		
		/**
		 * Constructor.
		 * @param elementPosition Initial position
		 * @param original Style whose parent is changed
		 * @param referenced New parent style
		 * @param overrideProperties Whether properties set in the new parent are removed locally
		 * @param column Column to change style of
		 */
		public ChangeStyleParentColumnElementOperation(TreePosition elementPosition, S original, S referenced,
				boolean overrideProperties, Column column) {
			super(elementPosition, original, referenced, overrideProperties);
			mColumn = column;
		}

		@Override
		public AbstractElement getElement() {
			return mColumn;
		}
		
	}
	
	/**
	 * Column form of adding and removing a child style, with the inverted flag passed through.
	 */
	private class AddChildStyleColumnElementOperation extends AddChildStyleOperation
			implements IColumnOperation {
		
		private Column mColumn;

		private AddChildStyleColumnElementOperation(boolean inverted, 
				TreePosition caretPosition, Style newChildStyle, AbstractElement parentElement, Column column) {
			super(inverted, caretPosition, newChildStyle, parentElement);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}
		
	}
	
	/**
	 * Column form of the parent-name change.
	 */
	private class ChangeStyleParentNameColumnElementOperation 
			extends ChangeStyleParentNameOperation
			implements IColumnOperation {
		
		
		
		private Column mColumn;


		
		/**
		 * Constructor.
		 * @param caretPosition Initial position
		 * @param name Parent style name to set
		 * @param column Column to change style of
		 */
		public ChangeStyleParentNameColumnElementOperation(TreePosition caretPosition, String name, Column column) {
			super(caretPosition, name);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}

	}

	/**
	 * Operation to add a style variant.
	 *
	 */
	protected class AddStyleVariantOperation<V extends AbstractStyleVariant<E, AbstractStyle<E>>>
			extends AbstractStyle<E>.StyleOperation implements IAffectingResponsiveContextOperation, 
				IInsertStyleVariantOperation<E, AbstractStyle<E>, V> {

		/**
		 * Variant inserted on redo and removed on undo. With inverted set, the roles swap.
		 */
		private V mStyleVariant;
		
		private AbstractElement mStyleElement;


		
		public AddStyleVariantOperation(boolean inverted, 
				TreePosition position, V styleVariant, AbstractElement styleElement) {
			super(inverted, position);
			mStyleVariant = styleVariant;
			mStyleElement = styleElement;
		}

		@Override
		public String name() {
			return ADD_STYLE_VARIANT_OPERATION;
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// Removal uses equals on the enclosing style's list, and an empty list is left alone.
			// The remaining variants are then re-sorted and the media query caches cleared.
			if (Utils.isNotEmpty(mVariants)) {
				mVariants.remove(mStyleVariant);
			}
			getStyle().sortVariants();
			if (mStyleElement != null) {
				mStyleElement.resetCachedMediaQueryProperties();
			}
			return getPosition();
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Appended first, then sorted, so the variant's final index follows natural order.
			addVariant(mStyleVariant);

			getStyle().sortVariants();
			if (mStyleElement != null) {
				mStyleElement.resetCachedMediaQueryProperties();
			}
			return getPosition();
		}

		@Override
		public V getStyleVariant() {
			return mStyleVariant;
		}
		
	}

	/**
	 * Column form of adding and removing a variant.
	 */
	private class AddStyleVariantColumnElementOperation<V extends AbstractStyleVariant<E, AbstractStyle<E>>>
			extends AbstractStyle<E>.AddStyleVariantOperation<V> implements IColumnOperation {
		
		private Column mColumn;

		private AddStyleVariantColumnElementOperation(boolean inverted, 
				TreePosition position, V styleVariant, AbstractElement styleElement, Column column) {
			super(inverted, position, styleVariant, styleElement);
			mColumn = column;
		}
		
		@Override
		public AbstractElement getElement() {
			return mColumn;
		}
		
	}
	
	/**
	 * Supplies a fresh builder each time setProperty has to create a child style to hold a
	 * property.
	 */
	public static abstract class BuilderFactory<T extends AbstractStyle<E>, B extends Builder, E extends ContentElement> {
		
		public abstract Builder<T, B, E> builder();
		
	}
	
	/**
	 * Checks if a style causes a loop reference
	 * @param styleToCheck style to be checked
	 * @return true if style causes loop reference, false if not
	 */
	public static boolean isLoopReference(Style<?> styleToCheck) {
		return isLoopReference(styleToCheck, null);
	}
	
	/**
	 * Checks if a style, if put at a certain parent, causes a loop reference
	 * @param styleToCheck style to be checked
	 * @param possibleParent possible parent for the style
	 * @return true if style causes loop reference, false if not
	 */
	public static boolean isLoopReference(Style<?> styleToCheck, Style<?> possibleParent) {
		// A null style forms no loop, and a style proposed as its own parent always does.
		if (styleToCheck == null) {
			return false;
		}
		if ((possibleParent != null) && (styleToCheck == possibleParent)) {
			return true;
		}
		
		// Without a proposed parent, the style's existing chain is checked for a cycle. With one,
		// the proposed parent's chain is walked looking for the style itself. Example: B's parent
		// is A, and A gets B as parent: walking from B reaches A, which is already marked, so this
		// returns true.
		if (possibleParent == null) {
			return isLoop(styleToCheck, null);
		} else {
			return isLoop(possibleParent, styleToCheck);
		}
	}
	
	/**
	 * Walks the parent chain, marking each style. Reaching a root returns false, and reaching any
	 * marked style, whether the excluded one or a repeat, returns true.
	 */
	private static boolean isLoop(Style<?> style, Style<?> excludedStyle) {
		final Set<Style<?>> visitedStyles = new HashSet<Style<?>>();
		if (excludedStyle != null) {
			visitedStyles.add(excludedStyle);
		}
		if (style == null) {
			return false;
		}
		Style<?> tmp = style;
		while (!visitedStyles.contains(tmp)) {
			if (tmp.getParent() == null) {
				return false;
			}
			visitedStyles.add(tmp);
			tmp = tmp.getParent();
		}
		return true;
	}
	
	/**
	 * Operation to move a style (reorder within a style structure).
	 *
	 */
	public class MoveChildStyleOperation extends AbstractStyle<E>.StyleOperation 
			implements IMoveChildStyleOperation {
		
		private Style mChildStyle;
		private int mTargetIndex;
		private int mChildStyleIndex;
		
		/**
		 * The source index is found when the operation is created, by equals, and is -1 if the
		 * style is not in the list.
		 */
		public MoveChildStyleOperation(boolean inverted, Style style, int index) {
			super(inverted, (TreePosition) null);
			mChildStyle = style;
			mTargetIndex = index;
			mChildStyleIndex = getIndex(style);
		}

		@Override
		protected TreePosition doUndo(Element dom) throws OperationFailedException {
			// A move, not a swap: [A, B, C] moving A to 2 gives [B, C, A]. Undo moves the style
			// back from the target index to its old index.
			mChildElementsStyles.add(mChildStyleIndex, mChildElementsStyles.remove(mTargetIndex));
			clearCachedChildrenByPriority();
			resetCachedChildElementStyleProperties();
			return null;
		}

		@Override
		protected TreePosition doRedo(Element dom) throws OperationFailedException {
			// Removes the style from its old index and inserts it at the target index, so it ends
			// up there. Example: moving C from index 2 to 0 in [A, B, C] gives [A, B] and then [C,
			// A, B]. The priority cache is cleared because the size does not change.
			mChildElementsStyles.add(mTargetIndex, mChildElementsStyles.remove(mChildStyleIndex));
			clearCachedChildrenByPriority();
			resetCachedChildElementStyleProperties();
			return null;
		}

		@Override
		public Style getChildStyle() {
			return mChildStyle;
		}

		/**
		 * Reports where the moved style now sits: its old index after an undo, otherwise the
		 * target.
		 */
		@Override
		public int getIndex() {
			if (isUndone()) {
				return mChildStyleIndex;
			} else {
				return mTargetIndex;
			}
		}
		
		/**
		 * Linear search by equals, returning the first match or -1.
		 */
		private int getIndex(Style style) {
			int i = 0;
			for (Style child : mChildElementsStyles) {
				if (child.equals(style)) {
					return i;
				}
				i++;
			}
			return -1;
		}
		
		@Override
		public String name() {
			return MOVE_CHILD_STYLE_OPERATION;
		}
		
	}
	
}
