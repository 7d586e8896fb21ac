package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.DOMException;
import de.dorrevia.mtext.tonic.dom.DocumentNameContextDOM;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.List;

/**
 * This class represents a reference to a dynamic style of a {@link ContentElement}. The rules concerning this style reference
 * are defined in {@link #getVisibleIf()}: if a document is rendered with a given variant set, this Boolean expression is
 * evaluated. Only in case of the evaluation result being true for a style reference, this reference is visible.
 */
public class DynamicStyleRef {
    /**
     * Builder for {@link DynamicStyleRef} instances.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<DynamicStyleRef> {

        @Override
        protected DynamicStyleRef createInstance() {
            return new DynamicStyleRef();
        }

        /**
         * Sets the Boolean expression to determine whether the style reference is to be used for
         * resolving dynamic styles or not. This visibleIf expression is converted to a
         * {@link Script} object.
         *
         * @param visibleIf the visibleIf expression
         * @return the builder instance (for fluent interface)
         */
        public Builder setVisibleIf(String visibleIf) {
            // The string is converted to a Script when it is set, whereas setVisibleIfScript
            // stores the given Script as is.
            getBuiltInstance().mVisibleIf = Script.fromString(visibleIf);
            return this;
        }

        /**
         * Sets the Boolean expression script to determine whether the style reference is to be used.
         *
         * @return the builder instance (for fluent interface)
         * @see #setVisibleIf(String)
         */
        public Builder setVisibleIfScript(Script visibleIf) {
            getBuiltInstance().mVisibleIf = visibleIf;
            return this;
        }

        /**
         * Sets the parent element if the context is a {@link ContentElement}; other contexts are ignored.
         * The parent element is used to resolve the style name.
         *
         * @param context the context
         * @return the builder instance (for fluent interface)
         */
        public Builder setContext(Object context) {
            // A context that is not a ContentElement, including null, leaves any parent copied
            // earlier in place; clone depends on this.
            if (context instanceof ContentElement) {
                getBuiltInstance().mParentElement = (ContentElement) context;
            }
            return this;
        }

        /**
         * Sets the name of the style to use if the specified variant rules are fulfilled.
         * If variant rules are not fulfilled, this style is not taken into consideration.
         *
         * @param name the name of the style to use
         * @return the builder instance (for fluent interface)
         */
        public Builder setName(String name) {
            getBuiltInstance().mName = name;
            return this;
        }

        /**
         * Directly sets the style instance as nested within this dynamic style ref. If this method is
         * not used, the parent style reference is resolved using the specified name. See {@link #setName(String)}.
         *
         * @param style the parent style
         * @return the builder instance (for fluent interface)
         */
        public Builder setStyle(AbstractStyle style) {
            getBuiltInstance().mStyle = style;
            return this;
        }

        /**
         * Copies all values of the specified {@link DynamicStyleRef} instance.
         *
         * @param instanceToCopy the instance from which to copy, not null
         * @return the builder instance (for fluent interface)
         */
        public Builder copyFrom(DynamicStyleRef instanceToCopy) {
            // The copy shares the style, parent element and Script objects with the source rather
            // than duplicating them.
            getBuiltInstance().mStyle = instanceToCopy.mStyle;
            getBuiltInstance().mParentElement = instanceToCopy.mParentElement;
            setVisibleIfScript(instanceToCopy.getVisibleIfScript());
            setName(instanceToCopy.getName());
            setStyle(instanceToCopy.getStyle());
            return this;
        }
    }

    private DynamicStyleRef() {
    }

    /**
     * Sets only the name and the script, so the parent stays null. getScriptId always dereferences
     * the parent, and resolveReference does so whenever a name is set.
     */
    public DynamicStyleRef(String value, Script visibleIfScript) {
        mName = value;
        mVisibleIf = visibleIfScript;
    }

    protected Script mVisibleIf;
    protected String mName;
    protected ContentElement mParentElement;
    protected AbstractStyle mStyle;

    private static final String VISIBLE_IF_ID_POSTFIX = ".visibleIf";
    /**
     * Values returned by name() of the two nested operations.
     */
    public static final String CHANGE_DYNAMIC_STYLE_REF_PARENT_OPERATION = "DynamicStyleRef.ChangeDynamicStyleRefParentOperation";
    public static final String CHANGE_DYNAMIC_STYLE_VISIBLE_IF_OPERATION = "DynamicStyleRef.ChangeDynamicStyleVisibleIfOperation";

    /**
     * Returns the condition under which this style reference must be used.
     *
     * @return the visibleIf script text, or null if no script is set
     */
    public String getVisibleIf() {
        // Null-safe: an unset script yields null instead of throwing.
        return mVisibleIf == null ? null : mVisibleIf.getScript();
    }

    /**
     * Returns the script for this {@link DynamicStyleRef} instance.
     *
     * @return the script for this {@link DynamicStyleRef} instance
     */
    public Script getVisibleIfScript() {
        return mVisibleIf;
    }

    /**
     * The name of the dynamic style to reference.
     *
     * @return the name
     */
    @Attribute(name = "name")
    public String getName() {
        return mName;
    }

    public AbstractStyle getStyle() {
        return mStyle;
    }

    /**
     * The optional parent element object.
     *
     * @return the parent content element, e.g for resolving the style name, or null
     */
    public ContentElement getParent() {
        return mParentElement;
    }

    /**
     * Constructs an operation for changing the style reference to point to another style.
     *
     * @param position the position of the operation
     * @param value    the new style reference
     * @return the operation
     * @see ChangeDynamicStyleRefParentOperation
     */
    public AbstractDynamicStyleRefOperation changeDynamicStyleParent(TreePosition position, AbstractStyle value) {
        return new ChangeDynamicStyleRefParentOperation(position, value, this);
    }

    /**
     * Constructs an operation for changing the visibleIf condition of this style reference.
     *
     * @param position the position of the operation
     * @param value    the new visibleIf expression
     * @return the operation
     * @see ChangeDynamicStyleVisibleIfOperation
     */
    public AbstractDynamicStyleRefOperation changeDynamicStyleVisibleIf(TreePosition position, String value) {
        return new ChangeDynamicStyleVisibleIfOperation(position, value, this);
    }

    /**
     * Resolves the name to a target style object. The {@link StyleRefResolver} instances registered in the
     * {@link ContextRegistry} are consulted from the last to the first until one of them returns a style.
     * If no style is found, an error is reported to the global DOM exception handler.
     */
    public void resolveReference() {
        // Needs a parent element whenever mName is set, because its style type is passed to every
        // resolver.
        List<StyleRefResolver> styleRefResolvers = ContextRegistry.getInstance().getAll(StyleRefResolver.class);
        if (mName != null && styleRefResolvers != null) {
            // Cleared first so that a failed lookup does not leave an earlier resolved style in
            // place.
            mStyle = null;
            // Walks the registered list from the end, so a resolver registered later takes
            // precedence over earlier ones, and the first non-null result wins.
            for (int i = styleRefResolvers.size() - 1; i >= 0; i--) {
                StyleRefResolver resolver = styleRefResolvers.get(i);
                AbstractStyle parent = (AbstractStyle) resolver.resolveStyleReference(mName, mParentElement.getStyleType());
                if (parent != null) {
                    mStyle = parent;
                    break;
                }
            }

            // A failed lookup is handed to the global handler rather than thrown here. If mName is
            // null or no resolvers are registered, mStyle keeps its previous value.
            if (mStyle == null) {
                DOMException.globalHandler(new DOMException(EditorMessagesService.Instance.get().parentStyleNotFound(mName)));
            }
        }
    }

    /**
     * Generates the ID of the {@link Script} object. This method delegates to the {@link de.dorrevia.mtext.tonic.data.ScriptIdGenerator}
     * service, passing the {@link DocumentName} of the parent element, if available, and the raw ID from {@link #getScriptId()}.
     * <p>
     * The {@link DocumentName} context is retrieved from the {@link ContextRegistry}. If it is not available, null is passed as
     * document name.
     *
     * @return the ID of the script
     */
    public String generateScriptId() {
        // Assumes the registered DocumentNameContext is a DocumentNameContextDOM; any other
        // implementation would fail this cast.
        DocumentNameContextDOM documentNameContext =
                (DocumentNameContextDOM) ContextRegistry.getInstance().get(DocumentNameContext.class);

        DocumentName docName = null;
        if (documentNameContext != null) {
            docName = documentNameContext.getDocumentName(getParent());
        }
        return ServiceRegistry.getInstance().getService(ScriptIdGenerator.class).generateScriptId(docName, getScriptId());
    }

    /**
     * Returns the raw script ID. It consists of the log ID of the parent content element as returned by
     * {@link ContentElement#getLogId()}, followed by the index of this {@link DynamicStyleRef} within its parent's list of
     * dynamic style refs, a colon, the name of the style and the postfix ".visibleIf".
     *
     * @return the raw script ID for this {@link DynamicStyleRef}
     */
    public String getScriptId() {
        // indexOf compares with equals, which this class does not override, so it finds this exact
        // instance, and a ref missing from its parent's list gives -1. Example: log ID "p7", index
        // 2 and name "Bold" give "p72:Bold.visibleIf". Because the index is positional, reordering
        // the parent's refs changes the ID.
        int index = getParent().getDynamicStyleReferences().indexOf(this);
        return getParent().getLogId() + index + ":" + getName() + VISIBLE_IF_ID_POSTFIX;
    }

    /**
     * Operation to change the style instance associated with this reference to another style instance.
     */
    protected static class ChangeDynamicStyleRefParentOperation extends AbstractDynamicStyleRefOperation {
        private AbstractStyle mNewParentStyle;
        private AbstractStyle mOriginalParentStyle;
        private String mOriginalName;
        private DynamicStyleRef mDynamicStyleRef;

        /**
         * Constructor that gets the new parent style as an operation argument.
         *
         * @param position       the position of the operation
         * @param newParentStyle the new parent style
         * @param dynamicStyleRef the style reference to modify
         */
        protected ChangeDynamicStyleRefParentOperation(TreePosition position,
                                                       AbstractStyle newParentStyle,
                                                       DynamicStyleRef dynamicStyleRef) {
            super(false, position);
            mNewParentStyle = newParentStyle;
            mDynamicStyleRef = dynamicStyleRef;
        }

        /**
         * Restores the original style reference parent.
         *
         * @param dom the DOM where the operation is applied, not null
         * @return the updated position of the operation
         */
        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Relies on doRedo having run first to capture the original style and name.
            mDynamicStyleRef.mStyle = mOriginalParentStyle;
            mDynamicStyleRef.mName = mOriginalName;
            // Child element styles are reset so they are recomputed against the restored style.
            mDynamicStyleRef.mParentElement.resetChildElementStyleProperties();
            return getPosition();
        }

        /**
         * Sets the new parent style.
         *
         * @param dom the DOM where the operation is applied, not null
         * @return the updated position of the operation
         */
        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // The original is captured on every redo, so undo always returns to the state just
            // before the latest redo.
            mOriginalParentStyle = mDynamicStyleRef.getStyle();
            mOriginalName = mDynamicStyleRef.getName();
            mDynamicStyleRef.mStyle = mNewParentStyle;
            // The name follows the new style so that name and style stay consistent.
            mDynamicStyleRef.mName = mNewParentStyle.getName();
            mDynamicStyleRef.mParentElement.resetChildElementStyleProperties();
            return getPosition();
        }

        @Override
        public DynamicStyleRef getDynamicStyleRef() {
            return mDynamicStyleRef;
        }

        @Override
        public String name() {
            return CHANGE_DYNAMIC_STYLE_REF_PARENT_OPERATION;
        }

    }

    /**
     * Operation to change the visibleIf condition of this reference.
     */
    protected static class ChangeDynamicStyleVisibleIfOperation extends AbstractDynamicStyleRefOperation {
        private Script mNewValue;
        private Script mOriginalValue;
        private DynamicStyleRef mDynamicStyleRef;

        /**
         * Constructor that gets the new visibleIf expression as an operation argument.
         *
         * @param position    the position of the operation
         * @param newValue    the new visibleIf expression
         * @param dynamicStyleRef the style reference to modify
         */
        protected ChangeDynamicStyleVisibleIfOperation(TreePosition position,
                                                       String newValue,
                                                       DynamicStyleRef dynamicStyleRef) {
            super(false, position);
            // Parsed once here, so every redo installs the same Script object.
            mNewValue = Script.fromString(newValue);
            mDynamicStyleRef = dynamicStyleRef;
        }

        /**
         * Restores the original visibleIf script.
         *
         * @param dom the DOM where the operation is applied, not null
         * @return the updated position of the operation
         */
        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Restores the script captured by the last doRedo, which must have run first.
            mDynamicStyleRef.mVisibleIf = mOriginalValue;
            // The resolved ref cache is cleared because a changed condition may change which refs
            // apply. Child styles are then reset so they pick up the result.
            mDynamicStyleRef.mParentElement.resetResolvedDynamicStyleRefCache();
            mDynamicStyleRef.mParentElement.resetChildElementStyleProperties();
            return getPosition();
        }

        /**
         * Sets the new visibleIf script.
         *
         * @param dom the DOM where the operation is applied, not null
         * @return the updated position of the operation
         */
        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // Captured on each redo so that undo restores the value present just before it.
            mOriginalValue = mDynamicStyleRef.getVisibleIfScript();
            mDynamicStyleRef.mVisibleIf = mNewValue;
            mDynamicStyleRef.mParentElement.resetResolvedDynamicStyleRefCache();
            mDynamicStyleRef.mParentElement.resetChildElementStyleProperties();
            return getPosition();
        }

        @Override
        public DynamicStyleRef getDynamicStyleRef() {
            return mDynamicStyleRef;
        }

        @Override
        public String name() {
            return CHANGE_DYNAMIC_STYLE_VISIBLE_IF_OPERATION;
        }

    }

    //-----------------------------------------------------------------------
    // Builder pattern
    //-----------------------------------------------------------------------

    /**
     * Returns a <em>builder</em> for this class.
     *
     * @return the builder, not null.
     */
    public static Builder builder() {
        // The fully qualified name refers to the same nested Builder.
        return new de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef.Builder();
    }

    /**
     * Returns a copy of this instance using the specified context. See {@link Builder#setContext(Object)}.
     *
     * @param context the context of the copy
     * @return the new instance, not null
     */
    public DynamicStyleRef clone(Object context) {
        // copyFrom copies the source's parent, and setContext replaces it only when the context is
        // a ContentElement. Any other context leaves the copy with the source's parent.
        return DynamicStyleRef.builder().copyFrom(this).setContext(context).build();
    }
}
