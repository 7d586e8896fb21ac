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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * An MText paragraph.
 */
public class Par extends NonLeafContentElement<ContainerElement, ParChild, Par, ParStyle, AbstractContainer>
        implements ContainerChild<ContainerElement, ParChild>, ParElement<ContainerElement, ParChild> {

    private NumberingRef mNumberingRef;
    private DefaultElementList<Translation> mTranslations;

    /**
     * Implementation of the Undelete interface for this element.
     */
    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<Par, Builder> {

        protected UndeleteImpl(Par base, Element parent) {
            super(base, parent);
        }

        @Override
        protected Builder createBuilder() {
            return builder(null);
        }

        @Override
        protected void initializeBuilder(Par base, Builder builder) {
            super.initializeBuilder(base, builder);
            // Only the numbering ref is restored here, on top of what the base class initializes.
            builder.setNumberingRef(base.getNumberingRef());
        }
    }

    /**
     * Builder for paragraphs.
     */
    public static class Builder extends NonLeafContentElement.Builder<Par, Builder, ContainerElement> {
        private Builder(ContainerElement parent) {
            super(parent);
        }

        @Override
        public Builder setElement(Par element) {
            // The numbering ref object is assigned as is, while each translation is cloned with
            // the new instance as its parent.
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

        public Builder setTranslations(DefaultElementList<Translation> translations) {
            // Replaces the translation list as a whole, including with null.
            getBuiltInstance().mTranslations = translations;
            return this;
        }

        @Override
        protected Par createInstance() {
            return new Par((ContainerElement) mParent);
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
     * Operation that adds a new translation to this paragraph.
     */
    static class AddTranslationOperation extends AbstractOperation {

        final Language mLanguage;
        final String mSpanPrefix;

        AddTranslationOperation(boolean inverted, TreePosition position, Language language, String spanPrefix) {
            super(inverted, position);
            mLanguage = language;
            mSpanPrefix = spanPrefix;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            Par par = (Par) position.resolve(dom);
            // The translation is found by language. If several translations share a language, the
            // first one is removed.
            Translation t = par.getTranslation(mLanguage);
            par._removeTranslation(t);
            return position;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            Par par = (Par) position.resolve(dom);
            Translation translation = Translation.builder(par).setLanguage(mLanguage).build();
            // The translation is added before it is filled, so the clones get a parent that is
            // already attached to the paragraph.
            par._addTranslation(translation);
            // fill new translation with copies of the paragraph's content
            fillWithClonedContent(par, translation);
            return position;
        }

        /**
         * Clone content from {@code src} and add clones as children of {@code dst}.
         *
         * @param src     source for content clones.
         * @param dst     target for content clones.
         * @throws OperationFailedException if something goes wrong.
         */
        private void fillWithClonedContent(ParElement src, ParElement dst) throws OperationFailedException {

            // Stack of clone targets: the top is where the next clone is attached. It starts with
            // the new translation, and each cloned ParExtensionDef is pushed on top while its
            // children are visited.
            final Stack<ParElement> dsts = new Stack<>();
            dsts.push(dst);

            DOMVisitorAdapter visitor = new DOMVisitorAdapter() {
                // False while the children of a freshly cloned ParPart are visited, because those
                // spans are already part of the clone and only need the prefix, not a second copy.
                private boolean mNeedClone = true;
                // The prefix is written once, into the first non-empty Text found, and is armed
                // again at the end of every ParPart.
                private boolean mNeedPrefix = true;
                private boolean mExtensionDefCloned = false;

                // Returning true makes Par.visitChildren skip all translations, so only the
                // original content is cloned and the new translation, already added in doRedo, is
                // never visited and cloned into itself.
                @Override
                public boolean visitTranslationsDisabled() {
                    return true;
                }

                @Override
                public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException {
                    // The span's content comes with the clone, so its children are skipped. When
                    // cloning is off, the span already belongs to the clone and gets the prefix in
                    // place.
                    Span copy = mNeedClone ? (Span) span.clone(dsts.peek()) : span;
                    if (mNeedPrefix && mSpanPrefix != null) {
                        Text firstNonEmptyText = ElementOperator.getFirstNonEmptyText(copy);
                        if (firstNonEmptyText != null) {
                            firstNonEmptyText.replace(0, 0, mSpanPrefix);
                            mNeedPrefix = false;
                        }
                    }
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitParPartEnd(ParPart element, DOMVisitorResult currentResult) throws DOMVisitorException {
                    mNeedPrefix = true;
                    return super.visitParPartEnd(element, currentResult);
                }

                @Override
                public DOMVisitorResult visitParPartStart(ParPart element, Map userData) throws DOMVisitorException {
                    // A ParPart is cloned as a whole. Its clone's children are visited only to
                    // place a pending prefix, and the original's children are skipped so nothing
                    // is cloned twice.
                    if (mNeedClone) {
                        ParPart clone = (ParPart) element.clone(dsts.peek());
                        if (mNeedPrefix) {
                            // The flag is saved and restored in finally so that an exception
                            // inside the nested visit cannot leave cloning switched off for the
                            // rest of the walk.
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
                public DOMVisitorResult visitParPartRefStart(ParPartRef element, Map userData) throws DOMVisitorException {
                    // References are cloned without visiting their children and never receive the
                    // prefix.
                    element.clone(dsts.peek());
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitParExtensionDefStart(ParExtensionDef element, Map userData) throws DOMVisitorException {
                    // A null id drops this extension definition and all of its content from the
                    // translation.
                    String newId = element.generateIdForTranslation(mLanguage);
                    if (newId != null) {
                        ParExtensionDef newExtensionDef = ParExtensionDef.builder(dsts.peek()).setId(newId).build();
                        mExtensionDefCloned = true;
                        dsts.push(newExtensionDef);
                        return super.visitParExtensionDefStart(element, userData);
                    } else {
                        return DOMVisitorResult.SKIP_CHILDREN;
                    }
                }

                @Override
                public DOMVisitorResult visitParExtensionDefEnd(ParExtensionDef element, DOMVisitorResult currentResult) throws DOMVisitorException {
                    // The pop happens only if a definition was pushed in the start callback.
                    // Otherwise the stack would lose the translation itself.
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

    protected Par(ContainerElement parent) {
        super(parent);
    }

    /**
     * Get the translations for this paragraph.
     *
     * @return non empty list of translations, if present, otherwise empty list.
     */
    public ItemList<Translation> getTranslations() {
        // Without a translation list, a shared empty list is returned and never null.
        return mTranslations == null ? DefaultElementList.NULLABLE_EMPTY_LIST : mTranslations;
    }

    public boolean hasTranslations() {
        // The list may exist but be empty, because removing translations never resets it to null.
        return mTranslations != null && !mTranslations.isEmpty();
    }

    /**
     * Get translation for a specific language.
     *
     * @param language language to get the translation for.
     * @return translation, if present, otherwise {@code null}.
     */
    public Translation getTranslation(Language language) {

        // Language.NONE never matches, which is why pushing a NONE context forces the original
        // content to be used.
        if (mTranslations == null || language == Language.NONE) {
            return null;
        }

        // Duplicate languages are not rejected when adding, so the first translation in list order
        // wins.
        for (Translation trn : mTranslations) {
            if (language.equals(trn.getLanguage())) {
                return trn;
            }
        }
        return null;
    }

    @Override
    public int getChildElementIndex(Element child) {
        if (child instanceof Translation) {
            // Translations are numbered after the regular children. With 3 children, the
            // translation at list index 1 has child index 4. resolveChildElement and
            // removeChild(int) use the same mapping.
            return getChildCount() + mTranslations.indexOf((Translation) child);
        } else {
            return super.getChildElementIndex(child);
        }
    }

    @Override
    public Element resolveChildElement(int index) {
        // Any index at or beyond the regular child count points into the translation list. For
        // example, with 3 children, index 3 is the first translation.
        if (mTranslations != null && index >= getChildCount()) {
            return mTranslations.get(index - getChildCount());
        }
        return super.resolveChildElement(index);
    }

    @Override
    protected ParChild removeChild(int childIndex) {
        if (childIndex >= getChildCount()) {
            return mTranslations.remove(childIndex - getChildCount());
        } else {
            return super.removeChild(childIndex);
        }
    }

    @Override
    protected void addChild(ParChild child) {
        if (child instanceof Translation) {
            _addTranslation((Translation) child);
        } else {
            super.addChild(child);
        }
    }

    protected void notifyOriginalChanged(boolean undo) {
        // Each translation is notified whenever the original content changes.
        if (mTranslations != null) {
            for (Translation tr : mTranslations) {
                tr.notifyOriginalChanged(undo);
            }
        }
    }

    @Override
    protected void addChild(ParChild child, int index) {
        if (child instanceof Translation) {
            // A translation is always appended to the end of the translation list, and index is
            // only used for regular children.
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
        List<ExtensionDef> result = super.getExtensionDefinitions(includePartRefs);
        // The definitions of translations are appended after the paragraph's own definitions.
        getTranslations().forEach(t -> result.addAll(t.getExtensionDefinitions(includePartRefs)));
        return result;
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitParStart(this, userData);
    }

    @Override
    public DOMVisitorResult visitChildren(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        if (mTranslations != null) {
            if (!visitor.visitTranslationsDisabled()) {
                // Visits the children of every translation first, then the original. Only ABORT
                // stops the loop early, and any other result from a translation is not returned.
                if (visitor.visitAllTranslations()) {
                    DOMVisitorResult visitChildren = null;
                    for (Translation translation : mTranslations) {
                        visitChildren = translation.visitChildren(visitor, userData);
                        if (visitChildren == DOMVisitorResult.ABORT) {
                            return visitChildren;
                        }
                    }
                    return super.visitChildren(visitor, userData);
                } else {
                    // Only the translation for the current context language is visited, in place
                    // of the original. With no match, or with Language.NONE, the original content
                    // is visited.
                    Language language = TranslationLanguageContext.get();
                    Translation translation = getTranslation(language);
                    if (translation != null) {
                        return translation.visitChildren(visitor, userData);
                    }
                }
            }
        }
        return super.visitChildren(visitor, userData);
    }

    @Override
    public void getParts(List<AbstractPart> childrenList) {
        if (mTranslations != null) {
            // Returns the parts of the context-language translation instead of the original's, or
            // the original's when there is no such translation.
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

    /**
     * Get numbering information for this paragraph.
     *
     * @return numbering information, or {@code null} if no numbering available.
     * @see #getReferencedNumbering()
     */
    public NumberingRef getNumberingRef() {
        return mNumberingRef;
    }

    /**
     * Get referenced {@link Numbering} for this paragraph.
     *
     * @return referenced {@link Numbering} or {@code null}, if either no {@link Numbering} is available for the reference
     * key or no {@link Numbering} is referenced at all.
     */
    public Numbering getReferencedNumbering() {
        if (mNumberingRef != null) {
            return ElementFinder.getNumberingFor(this, mNumberingRef.getNumberingId());
        } else {
            return null;
        }
    }

    /**
     * Converts the next style (i.e. the id) into a {@link ParStyle} instance.
     *
     * @return an instance of {@link ParStyle} or {@code null} if next style is not set or associated with the current style.
     */
    public ParStyle checkNextStyle() {
        final String result = getStyle().getNextStyle();
        if (result != null) {
            // find the contexts in which to look for the next style
            List<ContextSource> contexts = new ArrayList<>();
            Element e = this;
            // Collects ContextSource ancestors from this paragraph up to the root, nearest first.
            while (e != null) {
                if (e instanceof ContextSource) {
                    contexts.add((ContextSource) e);
                }
                e = e.getParent();
            }
            // call the registered style-ref-resolvers with the required contexts
            try {
                // Holder list, because the lambda cannot assign a local variable. It receives at
                // most one style.
                final List<ParStyle> x = new ArrayList<>();
                boolean found = (boolean) ContextRegistry.getInstance().callWithContexts(() -> {
                    List<StyleRefResolver> styleRefResolvers = ContextRegistry.getInstance().getAll(StyleRefResolver.class);
                    // Resolvers are asked in reverse registration order, so the most recently
                    // registered one wins. The first non-null result is returned.
                    for (int i = styleRefResolvers.size() - 1; i >= 0; i--) {
                        StyleRefResolver resolver = styleRefResolvers.get(i);
                        Style<?> parent = resolver.resolveStyleReference(result, getStyle().getClass());
                        if (parent != null) {
                            x.add((ParStyle) parent);
                            return true;
                        }
                    }
                    return false;
                }, contexts.toArray(new ContextSource[contexts.size()]));
                if (found) {
                    return x.get(0);
                }
            } catch (SerializationException e1) {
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

    void _addTranslation(Translation translation) {
        // The list is created lazily on the first translation.
        if (mTranslations == null) {
            mTranslations = new DefaultElementList<>();
        }
        mTranslations.add(translation);
    }

    void _addTranslation(Translation translation, int index) {
        if (mTranslations == null) {
            mTranslations = new DefaultElementList<>();
        }
        mTranslations.add(index, translation);
    }

    /**
     * Add a new translation for this paragraph. The new translation receives clones of this paragraph's content.
     *
     * @param language   language of the new translation, must not be {@link Language#NONE}.
     * @param spanPrefix an optional prefix, which will be added to the first item in the {@link Span}s given to the
     *                   translation. Can be {@code null}, in which case no prefix is added.
     * @return {@link Operation} with undo/redo functionality for the new translation.
     */
    public Operation addTranslation(Language language, String spanPrefix) {
        return new AddTranslationOperation(false, new TreePosition(this), language, spanPrefix);
    }

    void _removeTranslation(Translation translation) {
        // Requires that a translation was added before, since the list is only created on the
        // first addition.
        mTranslations.remove(translation);
    }

    /**
     * Remove a translation from this paragraph. If the translation is not empty, all children will be deleted
     * before removing the element.
     *
     * @param language language of the translation to remove, must not {@link Language#NONE}.
     */
    public Operation removeTranslation(Language language) {
        return removeTranslation(language, false);
    }

    /**
     * Remove a translation from this paragraph.
     *
     * @param language language of the translation to remove, must not {@link Language#NONE}.
     * @param isEmpty  if {@code true} the translation is considered to be empty, i.e. no children are deleted before
     *                 removing it.
     */
    public Operation removeTranslation(Language language, boolean isEmpty) {
        Translation translation = getTranslation(language);
        ComplexOperation result = new ComplexOperation(false);
        if (translation != null) {
            if (!isEmpty) {
                ElementList<ParChild> children = translation.getChildren();
                // Children are deleted from last to first so that each remaining index still
                // refers to the same child.
                for (int i = translation.getChildCount() - 1; i >= 0; i--) {
                    result.addOperation(translation.deleteChild(children.get(i)));
                }
            }
            // The translation is removed only after its children, so undoing runs in reverse and
            // recreates it before refilling it. If no translation has the language, the result is
            // an empty operation.
            result.addOperation(new RemoveTranslationOperation(false, new TreePosition(this),
                    translation.createUndelete(), language));
        }
        return result.unwind();
    }

    /**
     * Adopt a translation as a child of this paragraph, i.e. the translation will become a child of this paragraph.
     *
     * @param translation translation to adopt.
     * @return {@link Operation} with undo/redo functionality.
     */
    public Operation adoptTranslation(Translation translation) {
        if (translation == null) {
            return null;
        }
        TreePosition position = new TreePosition(this);
        Translation existing = getTranslation(translation.getLanguage());
        // A new language is inserted at child index childCount + translationCount, which appends
        // it to the translation list.
        if (existing == null) {
            ItemList<Translation> translations = getTranslations();
            int count = translations == null ? 0 : translations.size();
            return insertChild(new TreePosition(position, getChildCount() + count), translation);
        } else {
            // a translation for this language exists already: append all children of the given translation to it
            ComplexOperation operation = new ComplexOperation(false, position, position);
            TreePosition translationPosition = new TreePosition(existing);
            int index = existing.getChildCount();
            for (int i = 0; i < translation.getChildCount(); ++i) {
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

    /**
     * Add a numbering ref.
     *
     * @param levelId  specifies the element id for the numbering, must be not {@code null}.
     * @param levelNum level for numbering, must be {@code null} or at least {@code 1}.
     * @return {@link Operation} with undo/redo functionality. The implementation will always return a valid
     * operation.
     */
    public Operation addNumberingRef(String levelId, Integer levelNum) {

        TreePosition position = new TreePosition(this);
        ComplexOperation operation = new ComplexOperation(false, position, position);
        // An existing reference is removed as its own step so that undo restores the previous
        // numbering.
        if (mNumberingRef != null) {
            operation.addOperation(removeNumberingRef());
        }
        operation.addOperation(new AddNumberingRefOperation(position, new NumberingRef(levelId, levelNum)));
        return operation.unwind();
    }

    /**
     * Remove the numbering refs from this paragraph.
     *
     * @return {@link Operation} with undo/redo functionality.
     */
    public Operation removeNumberingRef() {
        // Built as inverted with no reference, so performing it clears the reference and undoing
        // it restores the value saved when it was cleared.
        return new AddNumberingRefOperation(new TreePosition(this));
    }

    /**
     * Increase the numbering level for this paragraphs numbering ref.
     *
     * @return {@link Operation} with undo/redo functionality or {@code null} if numbering has not been set.
     */
    public Operation increaseNumberingRefLevel() {
        return mNumberingRef == null ? null : changeNumberingRefLevel(mNumberingRef.getLevel() + 1);
    }

    /**
     * Decrease the numbering level for this paragraphs numbering ref.
     *
     * @return {@link Operation} with undo/redo functionality or {@code null} if numbering has not been set.
     */
    public Operation decreaseNumberingRefLevel() {
        return mNumberingRef == null ? null : changeNumberingRefLevel(mNumberingRef.getLevel() - 1);
    }

    /**
     * Change the numbering level for this paragraphs numbering ref.
     *
     * @param newLevel new level for numbering.
     * @return {@link Operation} with undo/redo functionality or {@code null} if numbering has not been set or {@code newLevel}
     * is invalid.
     */
    public Operation changeNumberingRefLevel(int newLevel) {
        if (mNumberingRef != null) {
            Numbering numbering = ElementFinder.getNumberingFor(this, mNumberingRef.getNumberingId());
            if (numbering == null) {
                return null;
            }
            Levels definition = numbering.getStyle().getLevels();
            // Valid levels run from 1 to the number of levels defined in the numbering's style.
            // With 3 levels, increasing from 3 or decreasing from 1 returns null.
            if (newLevel > 0 && newLevel <= definition.getLevels().size()) {
                ComplexOperation operation = new ComplexOperation(false, new TreePosition(this),
                        new TreePosition(this));
                operation.addOperation(removeNumberingRef());
                operation.addOperation(addNumberingRef(mNumberingRef.getNumberingId(), newLevel));
                return operation;
            }
        }
        return null;
    }

    /**
     * Change the numbering id for this paragraphs numbering ref.
     *
     * @param newNumberingId new numbering id to use.
     * @return {@link Operation} with undo/redo functionality.
     */
    public Operation changeNumberingRefId(String newNumberingId) {
        ComplexOperation operation = new ComplexOperation(false, new TreePosition(this),
                new TreePosition(this));
        operation.addOperation(removeNumberingRef());
        operation.addOperation(addNumberingRef(newNumberingId, mNumberingRef.getLevel()));
        return operation;
    }

    /**
     * Get the absolute text position inside this paragraph. Absolute text position locates a certain character inside
     * the whole text, not inside a single {@link Span}.
     *
     * @param childPosition  {@link InlineChild}-connected {@link TreePosition} to get absolute position for.
     * @param instance       part instance to resolve dynamic {@link Span}s, can be {@code null}.
     * @return the absolute text position starting with {@code 0} for the first character.
     */
    public int getTextPosition(TreePosition childPosition, AbstractPartInstance instance) {
        int result = childPosition.getOffset();

        Span last = (Span) childPosition.resolve(this);

        ParElement parent = last.getSpanParent();

        // Ensure whole text is considered for calculation, i.e. do not visit any translation if not within one...
        if (parent == this && hasTranslations()) {
            ContextRegistry.getInstance().push(TranslationLanguageContext.class,
                    new TranslationLanguageContext(Language.NONE));
        }

        Span span = ElementFinder.findNextElement(parent, last, false);
        try {
            // Inside a translation every span counts. Inside the paragraph the loop stops at the
            // first span whose span parent is not this paragraph. For example, offset 2 plus
            // visited span lengths 5 and 3 gives 10.
            while (span != null && (parent != this || parent == span.getSpanParent())) {
                result += span.length(instance);
                span = ElementFinder.findNextElement(parent, span, false);
            }
            return result;
        } finally {
            if (parent == this && hasTranslations()) {
                ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
            }
        }
    }

    /**
     * Get the {@link TreePosition} within this {@link Par} for the given text position in relation to the
     * {@link Par}'s translation with the given {@link Language}.
     *
     * @param textPosition a text position as commonly derived from the offset within a text string.
     * @param language     {@link Language} of the translation to use, or {@code null} to use the original.
     * @param instance     part instance to resolve dynamic {@link Span}s, can be {@code null}.
     * @return {@link TreePosition} to the {@link Span} in this {@link Par}'s child hierarchy or {@code null},
     * if {@code textPosition} is greater than the text length.
     */
    public TreePosition getSpanPosition(final int textPosition, final Language language, AbstractPartInstance instance) {
        int offset = textPosition;

        // A null language or a language without a translation both fall back to the original
        // content.
        ParElement parent = (language == null ? this : getTranslation(language));
        if (parent == null) {
            parent = this;
        }

        if (parent == this && hasTranslations()) {
            ContextRegistry.getInstance().push(TranslationLanguageContext.class,
                    new TranslationLanguageContext(Language.NONE));
        }

        // Ensure first span is within parent
        Span span = ElementFinder.findFirstSpan(parent);
        try {
            while (span != null) {
                // Spans belonging to another span parent are skipped without consuming offset, and
                // the walk continues.
                if (parent == span.getSpanParent()) {
                    // ">=" places a position equal to a span's length at the end of that span, not
                    // at the start of the next one. With spans of length 4 and 6, position 4 gives
                    // (span 1, 4) and position 7 gives (span 2, 3).
                    if (span.length(instance) >= offset) {
                        return new TreePosition(span, offset);
                    } else {
                        offset -= span.length(instance);
                    }
                }
                span = ElementFinder.findNextElement(parent, span, true);
            }
            // The text position is beyond the total length of the chosen content.
            return null;
        } finally {
            if (parent == this && hasTranslations()) {
                ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
            }
        }
    }

    /**
     * Get the total number of {@link Item}s directly or indirectly contained in this {@link Par}.
     *
     * @return number of {@link Item}s.
     */
    public int getSpanItemCount() {
        DOMVisitorAdapter visitor = new DOMVisitorAdapter() {

            private int mResult = 0;

            @Override
            public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
                mResult += element.getItemCount();
                // The running total is stored in userData so it can be read after accept(). The
                // last span visited leaves the full sum.
                userData.put("count", mResult);
                return super.visitSpanStart(element, userData);
            }
        };
        Map map = new HashMap();
        try {
            accept(visitor, map);
        } catch (DOMVisitorException e) {
            // A failed visit is logged and reported as zero items.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return 0;
        }
        // no span visited means no items
        Integer count = (Integer) map.get("count");
        return count == null ? 0 : count;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Only the original children are shown, not the translations.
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
            Element element = getPosition().resolve(dom);
            // The paragraph is located as the Par ancestor of the resolved position.
            Par par = ElementFinder.getParentElement(element, Par.class);
            // The current reference is saved before clearing so that a later redo restores exactly
            // what was removed.
            mReference = par.getNumberingRef();
            par.setNumberingRef(null);
            // let child styles reflect the changed numbering
            par.resetChildElementStyleProperties();
            return getPosition();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            Element element = getPosition().resolve(dom);
            Par par = ElementFinder.getParentElement(element, Par.class);
            par.setNumberingRef(mReference);
            // let child styles reflect the changed numbering
            par.resetChildElementStyleProperties();
            return getPosition();
        }
    }

    /**
     * Operation that removes a translation from this paragraph. Undo will re-create the translation.
     */
    private static class RemoveTranslationOperation extends AbstractOperation {

        private final Undelete<Translation> mUndelete;
        private final Language mLanguage;
        private int mIndex;

        protected RemoveTranslationOperation(boolean inverted, TreePosition position, Undelete<Translation> undelete, Language language) {
            super(inverted, position);
            mUndelete = undelete;
            mLanguage = language;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Recreates the translation from the snapshot taken when the remove operation was
            // built.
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
                // Stores the translation's place within the translation list so undo reinserts it
                // there. For example, child index 4 with 3 regular children gives mIndex 1.
                mIndex = par.getChildElementIndex(trn) - par.getChildCount();
                par._removeTranslation(trn);
            }
            return position;
        }
    }

    private void setNumberingRef(NumberingRef numberingRef) {
        this.mNumberingRef = numberingRef;
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent) {
        return builder(parent);
    }

    @Override
    public boolean isEmptyAfterDeletions(Set<Element> deleted) {
        // Counts as empty only if the original content is empty and every translation is in the
        // deleted set.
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
