/*
 * Models a paragraph whose regular children live in the superclass, with an optional list of
 * Translation elements keyed by Language and an optional numbering reference. Translations act as
 * virtual children placed after the regular ones: their overall index is the regular child count
 * plus their position in the translation list, and resolveChildElement, removeChild and
 * getChildElementIndex all use that scheme. Visiting and part collection read
 * TranslationLanguageContext to choose between the original content and one translation. Edits are
 * returned as Operation objects whose doRedo and doUndo resolve the paragraph from a TreePosition
 * against the given dom, instead of holding this instance. Helpers convert between character
 * offsets and span positions.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class Par extends NonLeafContentElement<ContainerElement, ParChild, Par, ParStyle, AbstractContainer> implements
        ContainerChild<ContainerElement, ParChild>, ParElement<ContainerElement, ParChild> {

    /**
     * Null means the paragraph is not numbered; the reference is only ever replaced as a whole,
     * through setNumberingRef or the Builder.
     */
    private NumberingRef mNumberingRef;
    /**
     * Created lazily by the first _addTranslation; both null and an empty list mean "no
     * translations", which is why hasTranslations checks both.
     */
    private DefaultElementList<Translation> mTranslations;

    /**
     * Instances are created through Builder.createInstance.
     */
    protected Par(ContainerElement parent) {
        super(parent);
    }

    /**
     * The shared empty list stands in when no list was ever created, so callers can iterate
     * without a null check; otherwise the live list is returned.
     */
    public ItemList<Translation> getTranslations() {
        return mTranslations == null ? DefaultElementList.NULLABLE_EMPTY_LIST : mTranslations;

    }

    public boolean hasTranslations() {
        return mTranslations != null && !mTranslations.isEmpty();
    }

    /**
     * Linear search comparing with equals; the first match wins. Language.NONE is rejected up
     * front, so it never selects a translation, which makes NONE mean "original content" in
     * visitChildren and getParts.
     */
    public Translation getTranslation(Language language) {
        if (mTranslations == null || language == Language.NONE) {
            return null;
        }
        for (Translation translation : mTranslations) {
            if (language.equals(translation.getLanguage())) {
                return translation;
            }
        }
        return null;
    }

    /**
     * Translations are numbered after the regular children: with 3 regular children, the
     * translation at list position 1 gets index 4.
     */
    public int getChildElementIndex(Element child) {
        if (child instanceof Translation) {
            return getChildCount() + mTranslations.indexOf((Translation) child);
        } else {
            return super.getChildElementIndex(child);
        }
    }

    /**
     * Inverse of getChildElementIndex: with 3 regular children, index 4 yields translation list
     * entry 1. Indices below the child count, and every index when no list exists, go to the
     * superclass.
     */
    public Element resolveChildElement(int index) {
        if (mTranslations == null || index < getChildCount()) {
            return super.resolveChildElement(index);
        } else {
            return mTranslations.get(index - getChildCount());
        }
    }

    @Override
    protected ParChild removeChild(int childIndex) {
        // Same numbering as resolveChildElement: an index at or beyond the regular child count is
        // turned into a translation list index by subtracting that count.
        if (childIndex >= getChildCount()) {
            return mTranslations.remove(childIndex - getChildCount());
        } else {
            return super.removeChild(childIndex);
        }
    }

    @Override
    protected void addChild(ParChild child) {
        // Translations never enter the regular child list; they are appended to the end of the
        // translation list.
        if (child instanceof Translation) {
            _addTranslation((Translation) child);
        } else {
            super.addChild(child);
        }
    }

    /**
     * Passes the undo flag to every translation so each can react to a change of the original
     * content.
     */
    protected void notifyOriginalChanged(boolean undo) {
        if (mTranslations != null) {
            for (Translation tr : mTranslations) {
                tr.notifyOriginalChanged(undo);
            }
        }
    }

    @Override
    protected void addChild(ParChild child, int index) {
        // The index is ignored for translations, which are always appended; only regular children
        // honour it.
        if (child instanceof Translation) {
            _addTranslation((Translation) child);
        } else {
            super.addChild(child, index);
        }
    }

    @Override
    protected void removeChild(ParChild child) {
        if (child instanceof Translation) {
            _removeTranslation((Translation) child);
        } else {
            super.removeChild(child);
        }
    }

    @Override
    public List<ExtensionDef> getExtensionDefinitions(boolean includePartRefs) {
        // The superclass list is extended in place, so extension definitions held inside
        // translations are reported together with the paragraph's own.
        List<ExtensionDef> result = super.getExtensionDefinitions(includePartRefs);
        getTranslations().forEach(t -> {
            result.addAll(t.getExtensionDefinitions(includePartRefs));
        });
        return result;
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitParStart(this, userData);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DOMVisitorResult visitChildren(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Three cases: with no list, or when the visitor disables translations, only the regular
        // children are visited. With visitAllTranslations, each translation is visited in list
        // order, returning early only on ABORT, and the regular children are visited afterwards.
        // Otherwise the translation for the context language replaces the regular children
        // entirely, falling back to them when none matches.
        if (mTranslations != null && !visitor.visitTranslationsDisabled()) {
            if (visitor.visitAllTranslations()) {
                DOMVisitorResult visitChildren = null;
                for (Translation translation : mTranslations) {
                    visitChildren = translation.visitChildren(visitor, userData);
                    if (visitChildren == DOMVisitorResult.ABORT) {
                        return visitChildren;
                    }
                }
            } else {
                Language language = TranslationLanguageContext.get();
                Translation translation = getTranslation(language);
                if (translation != null) {
                    return translation.visitChildren(visitor, userData);
                }
            }
        }
        return super.visitChildren(visitor, userData);
    }

    @Override
    public void getParts(List<AbstractPart> childrenList) {
        // Same choice as the single-language branch of visitChildren: parts come only from the
        // matching translation, or from the original children when none matches.
        if (mTranslations != null) {
            Language language = TranslationLanguageContext.get();
            Translation translation = getTranslation(language);
            if (translation != null) {
                translation.getParts(childrenList);
                return;
            }
        }
        super.getParts(childrenList);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitParEnd(this, currentResult);
    }

    public NumberingRef getNumberingRef() {
        return mNumberingRef;
    }

    /**
     * The id is looked up through ElementFinder starting from this element; null when the
     * paragraph has no reference.
     */
    public Numbering getReferencedNumbering() {
        if (mNumberingRef != null) {
            return ElementFinder.getNumberingFor(this, mNumberingRef.getNumberingId());
        }
        return null;
    }

    /**
     * Resolves the style named as "next style" by this paragraph's style. Every ContextSource from
     * this element up to the root is collected, innermost first, and activated through
     * callWithContexts; inside, the registered StyleRefResolvers are asked from the last to the
     * first and the first non-null answer wins. Returns null when no next style is named, no
     * resolver knows it, or a SerializationException occurs.
     */
    public ParStyle checkNextStyle() {
        String result = getStyle().getNextStyle();
        if (result != null) {
            // jump back to the nearest context source (inner most first) and
            // try to activate it
            ArrayList<ContextSource> contexts = new ArrayList<ContextSource>();
            for (Element e = this; e != null; e = e.getParent()) {
                if (e instanceof ContextSource) {
                    contexts.add((ContextSource) e);
                }
            }
            try {
                // A lambda cannot assign a local variable, so this one-element list carries the
                // resolved style out of the callback.
                final ArrayList<ParStyle> x = new ArrayList<ParStyle>();
                boolean found = ContextRegistry.getInstance().callWithContexts(() -> {
                    List<StyleRefResolver> styleRefResolvers = ContextRegistry.getInstance()
                            .getAll(StyleRefResolver.class);
                    for (int i = styleRefResolvers.size() - 1; i >= 0; i--) {
                        StyleRefResolver resolver = styleRefResolvers.get(i);
                        // Resolution is requested for the class of the current style, and the
                        // answer is cast to ParStyle.
                        Style<?> parent = resolver.resolveStyleReference(result, getStyle().getClass());
                        if (parent != null) {
                            x.add((ParStyle) parent);
                            return true;
                        }
                    }
                    return false;
                }, contexts.toArray(new ContextSource[contexts.size()]));
                if (!found) {
                    return null;
                }
                return x.get(0);
            } catch (SerializationException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected ParStyle createEmptyStyle() {
        return ParStyle.builder().setElement(this).build();
    }

    @Override
    public Class<ParStyle> getStyleType() {
        return ParStyle.class;
    }

    /**
     * Raw mutators used by the operations and the Builder; they neither build operations nor fire
     * change events.
     */
    void _addTranslation(Translation translation) {
        if (mTranslations == null) {
            mTranslations = new DefaultElementList<Translation>();
        }
        mTranslations.add(translation);
    }

    /**
     * The index is a position in the translation list, not an overall child index; undoing a
     * removal uses it to restore the original slot.
     */
    void _addTranslation(Translation translation, int index) {
        if (mTranslations == null) {
            mTranslations = new DefaultElementList<Translation>();
        }
        mTranslations.add(index, translation);
    }

    /**
     * Nothing changes until the operation runs; its redo builds an empty Translation for the
     * language and fills it with clones of the current content, inserting the prefix.
     */
    public Operation addTranslation(Language language, String spanPrefix) {
        return new AddTranslationOperation(false, new TreePosition(this), language, spanPrefix);
    }

    void _removeTranslation(Translation translation) {
        mTranslations.remove(translation);
    }

    public Operation removeTranslation(Language language) {
        return removeTranslation(language, false);
    }

    /**
     * Unless isEmpty is true, each child of the translation gets its own delete operation, queued
     * from the last child to the first, before the removal operation, which carries an undelete
     * snapshot so undo can rebuild the translation. When no translation exists for the language,
     * the complex operation stays empty.
     */
    public Operation removeTranslation(Language language, boolean isEmpty) {
        Translation translation = getTranslation(language);
        ComplexOperation result = new ComplexOperation(false);
        if (translation != null) {
            if (!isEmpty) {
                // remove all children
                ElementList<ParChild> children = translation.getChildren();
                for (int i = translation.getChildCount() - 1; i >= 0; i--) {
                    result.addOperation(translation.deleteChild(children.get(i)));

                }
            }
            result.addOperation(new RemoveTranslationOperation(false, new TreePosition(this), translation
                    .createUndelete(), language));
        }
        return result.unwind();
    }

    /**
     * Merges a translation into this paragraph. Without an existing translation in its language it
     * is inserted past all regular children and translations, for example at index 5 with 3
     * regular children and 2 translations, where addChild appends it to the list. Otherwise each
     * of its children becomes one insert into the existing translation at the existing child count
     * plus i. A null argument yields null.
     */
    public Operation adoptTranslation(Translation translation) {
        if (translation == null) {
            return null;
        }
        TreePosition position = new TreePosition(this);
        final Translation existing = getTranslation(translation.getLanguage());
        if (existing == null) {
            ItemList<Translation> translations = getTranslations();
            int count = translations == null ? 0 : translations.size();
            return insertChild(new TreePosition(position, getChildCount() + count), translation);
        } else {
            // Start and end position of the combined operation are both this paragraph.
            ComplexOperation operation = new ComplexOperation(false, position, position);
            TreePosition translationPosition = new TreePosition(existing);
            int index = existing.getChildCount();
            for (int i = 0; i < translation.getChildCount(); i++) {
                ParChild child = translation.getChildren().get(i);
                operation.addOperation(existing.insertChild(new TreePosition(translationPosition, index + i), child));
            }
            return operation.unwind();
        }
    }

    @Override
    public Builder getBuilder(ContainerElement parent) {
        return builder(parent);
    }

    public static Builder builder(ContainerElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends NonLeafContentElement.Builder<Par, Builder, ContainerElement> {
        private Builder(ContainerElement parent) {
            super(parent);
        }

        /**
         * Copies the numbering reference object as it is and clones each translation of the source
         * with the new instance as parent, so the copies belong to the new paragraph.
         */
        @Override
        public Builder setElement(Par element) {
            super.setElement(element).setNumberingRef(element.mNumberingRef);
            if (element.mTranslations != null) {
                for (Translation tr : element.mTranslations) {
                    getBuiltInstance()._addTranslation((Translation) tr.clone(getBuiltInstance()));
                }
            }
            return this;
        }

        public Builder setNumberingRef(NumberingRef numberingRef) {
            getBuiltInstance().mNumberingRef = numberingRef;
            return this;
        }

        public void addTranslation(Translation translation) {
            getBuiltInstance()._addTranslation(translation);
        }

        /**
         * The given list becomes the paragraph's list directly; it is not copied.
         */
        public Builder setTranslations(DefaultElementList<Translation> translations) {
            getBuiltInstance().mTranslations = translations;
            return this;
        }

        @Override
        protected Par createInstance() {
            return new Par(mParent);
        }

        @Override
        protected void initialize(Par builtInstance) {
            super.initialize(builtInstance);
        }

        @Override
        public Builder copyFrom(Par instanceToCopy) {
            super.copyFrom(instanceToCopy);
            return this;
        }
    }

    /**
     * Serves both adding and removing: the constructor with a reference passes false as inverted
     * flag, and the one without passes true and is what removeNumberingRef returns. Both
     * directions replace the reference of the enclosing Par and then reset the style properties of
     * its child elements.
     */
    private static class AddNumberingRefOperation extends AbstractOperation {

        private NumberingRef mReference;

        public AddNumberingRefOperation(TreePosition position, NumberingRef ref) {
            super(false, position);
            mReference = ref;
        }

        public AddNumberingRefOperation(TreePosition position) {
            super(true, position);
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // The resolved element is walked up to its enclosing Par. The current reference is
            // captured before being cleared, so a later doRedo sets that same reference again;
            // this is how the instance built without a reference gets one to restore.
            Par par = ElementFinder.getParentElement(getPosition().resolve(dom), Par.class);
            mReference = par.getNumberingRef();
            par.setNumberingRef(null);
            par.resetChildElementStyleProperties();
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            Par par = ElementFinder.getParentElement(getPosition().resolve(dom), Par.class);
            par.setNumberingRef(mReference);
            par.resetChildElementStyleProperties();
            return getPosition();
        }
    }

    /**
     * If a reference already exists, its removal is queued first, followed by adding the new one
     * with the given id and level; this paragraph is both start and end position.
     */
    public Operation addNumberingRef(String id, Integer level) {
        TreePosition position = new TreePosition(this);
        ComplexOperation operation = new ComplexOperation(false, position, position);
        if (mNumberingRef != null) {
            operation.addOperation(removeNumberingRef());
        }
        operation.addOperation(new AddNumberingRefOperation(position, new NumberingRef(id, level)));
        return operation.unwind();
    }

    public Operation removeNumberingRef() {
        return new AddNumberingRefOperation(new TreePosition(this));
    }

    /**
     * Steps the level by one; null when there is no reference. Validation may also yield null:
     * decreasing from level 1 asks for level 0, which changeNumberingRefLevel rejects.
     */
    public Operation increaseNumberingRefLevel() {
        return mNumberingRef == null ? null : changeNumberingRefLevel(mNumberingRef.getLevel() + 1);
    }

    public Operation decreaseNumberingRefLevel() {
        return mNumberingRef == null ? null : changeNumberingRefLevel(mNumberingRef.getLevel() - 1);
    }

    /**
     * Accepts levels from 1 to the number of levels defined in the referenced numbering's style;
     * with 3 levels, 3 is accepted and 4 returns null. Also returns null when there is no
     * reference or the numbering is not found. The result is a removal followed by re-adding the
     * same id at the new level.
     */
    public Operation changeNumberingRefLevel(int level) {
        if (mNumberingRef != null) {
            Numbering numbering = ElementFinder.getNumberingFor(this, mNumberingRef.getNumberingId());
            if (numbering == null) {
                return null;
            }
            Levels definition = numbering.getStyle().getLevels();
            if (level > 0 && level <= definition.getLevels().size()) {
                ComplexOperation operation = new ComplexOperation(false, new TreePosition(this), new TreePosition(this));
                operation.addOperation(removeNumberingRef());
                operation.addOperation(addNumberingRef(mNumberingRef.getNumberingId(), level));
                return operation;
            }
        }
        return null;
    }

    /**
     * Keeps the current level and replaces only the id.
     */
    public Operation changeNumberingRefId(String id) {
        ComplexOperation operation = new ComplexOperation(false, new TreePosition(this), new TreePosition(this));
        operation.addOperation(removeNumberingRef());
        operation.addOperation(addNumberingRef(id, mNumberingRef.getLevel()));
        return operation;
    }

    /**
     * Starts from the offset inside the span at childPosition and adds the length of each span
     * that ElementFinder.findNextElement yields from that span with its flag false. When the
     * span's parent is this paragraph, counting stops at the first span whose span parent differs;
     * when the parent is a translation, every span found is counted.
     */
    public int getTextPosition(TreePosition childPosition, AbstractPartInstance instance) {
        int result = childPosition.getOffset();
        // accumulated distance
        Span last = (Span) childPosition.resolve(this);
        ParElement parent = last.getSpanParent();
        // Language.NONE matches no translation, so pushing it makes language-dependent traversal
        // of this paragraph use the original children. The pop in finally repeats the same
        // condition and must agree with the push.
        if (parent == this && hasTranslations()) {
            ContextRegistry.getInstance().push(TranslationLanguageContext.class,
                    new TranslationLanguageContext(Language.NONE));
        }
        Span span = ElementFinder.findNextElement(parent, last, false);
        try {
            while (span != null && (parent != this || parent == span.getSpanParent())) {
                result += span.length(instance);
                span = ElementFinder.findNextElement(parent, span, false);
            }
        } finally {
            if (parent == this && hasTranslations()) {
                ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
            }
        }
        return result;
    }

    /**
     * Maps a character offset to a span position inside the translation for the language, or
     * inside this paragraph when the language is null or has no translation. Only spans that are
     * direct children of the chosen parent count, each subtracting its length until the offset
     * fits. With span lengths 4 and 6 and textPosition 7, the first leaves 3 and the result is
     * (second span, 3). An offset equal to a span's length lands at that span's end: textPosition
     * 4 gives (first span, 4). Null when the offset exceeds the total.
     */
    public TreePosition getSpanPosition(int textPosition, Language language, AbstractPartInstance instance) {
        // offset, which the search is done at, should be reduced as we
        // traverse through the DOM elements
        int offset = textPosition;

        ParElement parent = (language == null ? (ParElement) this : getTranslation(language));
        if (parent == null) {
            parent = this;
        }

        if (parent == this && hasTranslations()) {
            ContextRegistry.getInstance().push(TranslationLanguageContext.class,
                    new TranslationLanguageContext(Language.NONE));
        }

        // search first text element
        Span span = ElementFinder.findFirstSpan(parent);
        try {
            while (span != null) {
                // check only text elements, which are direct children
                if (parent == span.getSpanParent()) {
                    if (span.length(instance) >= offset) {
                        return new TreePosition(span, offset);
                    }
                    offset -= span.length(instance);
                }
                span = ElementFinder.findNextElement(parent, span, true);
            }
        } finally {
            if (parent == this && hasTranslations()) {
                ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
            }
        }

        return null;
    }

    /**
     * Sums getItemCount over every span the visitor reaches, so which content counts follows the
     * translation choice in visitChildren. The total is kept in a field of the anonymous visitor
     * and mirrored into the map under "count", which is how it leaves the visitor. Returns 0 when
     * no span was visited or the visit failed, which is logged.
     */
    public int getSpanItemCount() {
        DOMVisitorAdapter visitor = new DOMVisitorAdapter() {
            private int mResult = 0;

            @Override
            public DOMVisitorResult visitSpanStart(Span element, Map userData)
                    throws DOMVisitorException {
                mResult += element.getItemCount();
                userData.put("count", mResult);
                return super.visitSpanStart(element, userData);
            }

        };
        Map map = new HashMap();
        try {
            accept(visitor, map);
        } catch (DOMVisitorException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return 0;
        }
        // no span visited
        Integer count = (Integer) map.get("count");
        return count == null ? 0 : count;
    }

    /**
     * Lists only the regular children; translations and the numbering reference are not shown.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Par(");
        for (ParChild s : getChildren()) {
            result.append(s.toString());
        }
        result.append(")");
        return result.toString();
    }

    @Override
    public Undelete<Par> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Rebuilds a Par through a Builder with a null parent and adds the numbering reference to the
     * state restored by the superclass.
     */
    private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<Par, Builder> {

        protected UndeleteImpl(Par element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return builder(null);
        }

        @Override
        protected void initializeBuilder(Par element, Builder builder) {
            super.initializeBuilder(element, builder);
            builder.setNumberingRef(element.getNumberingRef());
        }
    }

    /**
     * Redo removes the translation for the language and records where it sat in the translation
     * list; undo rebuilds it from the snapshot and reinserts it at that index, keeping the order
     * of translations. mIndex is only meaningful after a redo has run.
     */
    private static class RemoveTranslationOperation extends AbstractOperation {

        private final Undelete<Translation> mUndelete;
        private final Language mLanguage;
        private int mIndex;

        protected RemoveTranslationOperation(boolean inverted, TreePosition position,
                Undelete<Translation> undelete, Language language) {
            super(inverted, position);
            mUndelete = undelete;
            mLanguage = language;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            Translation translation = mUndelete.create(dom);
            TreePosition position = getPosition();
            Par par = (Par) position.resolve(dom);
            par._addTranslation(translation, mIndex);
            return position;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            Par par = (Par) position.resolve(dom);
            Translation trn = par.getTranslation(mLanguage);
            if (trn != null) {
                // Overall child index minus the regular child count gives the list position, for
                // example 5 - 3 = 2.
                mIndex = par.getChildElementIndex(trn) - par.getChildCount();
                par._removeTranslation(trn);
            }
            return position;
        }

    }

    /**
     * Redo creates a translation for the language and fills it with clones of the paragraph's
     * content; undo removes the translation found for that language.
     */
    private static class AddTranslationOperation extends AbstractOperation {

        private final Language mLanguage;
        private final String mSpanPrefix;

        AddTranslationOperation(boolean inverted, TreePosition position, Language language,
                String spanPrefix) {
            super(inverted, position);
            mLanguage = language;
            mSpanPrefix = spanPrefix;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            Par par = (Par) getPosition().resolve(dom);
            Translation t = par.getTranslation(mLanguage);
            par._removeTranslation(t);
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();

            Par par = (Par) position.resolve(dom);
            // Appended before filling, so the translation already belongs to the paragraph while
            // content is cloned into it.
            Translation translation = Translation.builder(par).setLanguage(mLanguage).build();
            par._addTranslation(translation);

            // Add content via visitor copy
            fillWithClonedContent(par, translation);
            return position;
        }

        /**
         * Walks src with a visitor that clones content into the element on top of dsts; the stack
         * starts with dst and grows by one for each copied extension definition, so its content
         * lands inside it. Translations are disabled so existing translations of the source are
         * not copied. Span, part and part-ref visits return SKIP_CHILDREN, so each is handled once
         * at its own level.
         */
        private void fillWithClonedContent(final ParElement src, final ParElement dst)
                throws OperationFailedException {

            final Stack<ParElement> dsts = new Stack<ParElement>();
            dsts.push(dst);

            DOMVisitorAdapter visitor = new DOMVisitorAdapter() {

                // mNeedClone is false while a cloned part's children are revisited, so those spans
                // are already the clones and are changed in place; mNeedPrefix is true until the
                // prefix has been inserted once and is set again after each ParPart;
                // mExtensionDefCloned marks that a definition was pushed.
                private boolean mNeedClone = true;
                private boolean mNeedPrefix = true;
                private boolean mExtensionDefCloned = false;

                @Override
                public boolean visitTranslationsDisabled() {
                    return true;
                }

                @Override
                public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
                    // The clone is attached to the current destination; its return value is only
                    // needed for inserting the prefix.
                    Span copy = mNeedClone ? (Span) span.clone(dsts.peek()) : span;
                    // The prefix goes to offset 0 of the first non-empty text; a span without one
                    // leaves the flag set so the next span tries.
                    if (mNeedPrefix) {
                        if (mSpanPrefix != null) {
                            Text t = ElementOperator.getFirstNonEmptyText(copy);
                            if (t != null) {
                                t.replace(0, 0, mSpanPrefix);
                                mNeedPrefix = false;
                            }
                        }
                    }
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitParPartEnd(ParPart element, DOMVisitorResult currentResult)
                        throws DOMVisitorException {
                    // After each part the prefix is pending again, so the next span or part
                    // receives it as well.
                    mNeedPrefix = true;
                    return super.visitParPartEnd(element, currentResult);
                }

                @Override
                public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException {
                    // The part is cloned into the current destination; if the prefix is still
                    // pending, the clone's children are revisited with cloning turned off so the
                    // prefix lands in the clone. The finally block restores the previous flag.
                    if (mNeedClone) {
                        ParPart clone = (ParPart) element.clone(dsts.peek());
                        if (mNeedPrefix) {
                            boolean needClone = mNeedClone;
                            mNeedClone = false;
                            try {
                                clone.visitChildren(this, null);
                            } finally {
                                mNeedClone = needClone;
                            }
                        }
                    }
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData)
                        throws DOMVisitorException {
                    // Part references are copied as they are and never receive the prefix.
                    element.clone(dsts.peek());
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData)
                        throws DOMVisitorException {
                    // Only definitions for which an id in this language is generated are copied,
                    // as a new definition pushed onto dsts so their content is cloned into it; the
                    // others are skipped with their content.
                    String newId = element.generateIdForTranslation(mLanguage);
                    if (newId != null) {
                        ParExtensionDef newExtensionDef = ParExtensionDef.builder(dsts.peek()).setId(newId).build();
                        mExtensionDefCloned = true;
                        dsts.push(newExtensionDef);
                        return super.visitParExtensionDefStart(element, userData);
                    }
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitParExtensionDefEnd(ParExtensionDef element,
                        DOMVisitorResult currentResult) throws DOMVisitorException {
                    // Pops only a definition this visitor pushed, and fires a change event only
                    // when content was copied into it.
                    if (mExtensionDefCloned && dsts.peek() instanceof ParExtensionDef) {
                        if (((ParExtensionDef) dsts.peek()).getChildCount() > 0) {
                            fireElementChanged(dsts.peek());
                        }
                        dsts.pop();
                        mExtensionDefCloned = false;
                    }
                    return super.visitParExtensionDefEnd(element, currentResult);
                }

            };
            try {
                src.accept(visitor, null);
            } catch (DOMVisitorException e) {
                throw new OperationFailedException(e.getMessage(), e);
            }
        }

    }

    /**
     * Called by AddNumberingRefOperation; it changes no style properties by itself.
     */
    private void setNumberingRef(NumberingRef numberingRef) {
        mNumberingRef = numberingRef;
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent) {
        return builder(parent);
    }

    /**
     * Empty only if the regular content is empty after the deletions and every translation is in
     * the deleted set; a single surviving translation keeps the paragraph non-empty.
     */
    @Override
    public boolean isEmptyAfterDeletions(Set<Element> deleted) {
        if (!super.isEmptyAfterDeletions(deleted)) {
            return false;
        }
        if (mTranslations != null) {
            for (Translation tr : mTranslations) {
                if (!deleted.contains(tr)) {
                    return false;
                }
            }
        }
        return true;
    }

}
