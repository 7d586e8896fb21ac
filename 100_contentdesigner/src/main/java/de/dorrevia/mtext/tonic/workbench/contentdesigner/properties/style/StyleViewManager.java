/*
 * Drives the content designer's style view for one designer page. It tracks the active object,
 * wraps style operations with their tab context and default style collection before passing them
 * to the controller, and finds, selects and scrolls to the matching composites in the view. It
 * also picks responsive style variants by the current content width, and finds constants in the
 * default style collections of the nearest root part above the active element. State is shared
 * through mActiveObject and the inherited composite and new-property fields. The view composite
 * must exist before any method that casts and uses it is called.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.workbench.common.properties.ConstantsEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractImageObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem.StyleTabContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class StyleViewManager extends AbstractStyleManager<StyleViewComposite> {

    /**
     * Object whose styles the view shows; null until setActiveObject runs and again after
     * clearActiveChange, so getters that dereference it expect an object to be set.
     */
    private AbstractObject mActiveObject;

    /**
     * Source of the controller, editor and UI that the other methods reach through.
     */
    private ContentDesignerPage mContentDesignerPage;

    /**
     * The page is stored before init because init calls getController, which reads this field.
     */
    public StyleViewManager(final ContentDesignerPage contentDesignerPage) {
        this.mContentDesignerPage = contentDesignerPage;
        init();
    }

    /**
     * Registers a controller listener that reloads the applied styles tab when responsive mode is
     * toggled, or when reformatting moves out of the current responsive context.
     */
    private void init() {
        getController().addControllerEventListener(new AbstractControllerEventListener() {

            // Carries the decision made in reformattingStarted over to reformattingFinished for
            // one reformatting round.
            private boolean mAppliedTabReloadNeeded = false;

            public void toggleResponsivePageMode(boolean enabled) {
                // The composite may not have been created yet, so the reload is skipped until it
                // exists.
                if (mStylesComposite != null) {
                    reloadAppliedStylesTab();
                }
            }

            public void reformattingStarted(boolean complete) {
                if (isResponsivePageModeActive()) {
                    // The applied styles tab shall only be updated if the new
                    // context is no longer matching the responsive page
                    // context.
                    mAppliedTabReloadNeeded = !getController().isStillMatchingResponsiveContext();
                }
            }

            public void reformattingFinished(boolean complete) {
                if (isResponsivePageModeActive()) {
                    if (mAppliedTabReloadNeeded) {
                        try {
                            if (mStylesComposite != null) {
                                reloadAppliedStylesTab();
                            }
                        } finally {
                            // The flag is cleared in finally, so a failing reload cannot make the
                            // next round reload as well.
                            mAppliedTabReloadNeeded = false;
                        }
                    }
                }
            }
        });
    }

    public AbstractObject getActiveObject() {
        return mActiveObject;
    }

    public AbstractElement getActiveElement() {
        // Requires an active object; the cast assumes its element is an AbstractElement.
        return (AbstractElement) mActiveObject.getElement();
    }

    /**
     * For a ChartStyle on an image object that holds an inline chart, this returns the chart
     * element, because that is where the chart style lives; every other case falls back to the
     * plain active element.
     */
    public AbstractElement getActiveElement(Style style) {
        if (style instanceof ChartStyle) {
            if (mActiveObject instanceof AbstractImageObject) {
                AbstractElement chart = (AbstractElement) ((AbstractImageObject) mActiveObject)
                        .getInlineChartContentElement();
                if (chart != null) {
                    return chart;
                }
            }
        }
        return getActiveElement();
    }

    public void setActiveObject(AbstractObject newActiveObject) {
        // Drawing is suspended while the change is handled, so the view repaints once;
        // enableDrawing runs in finally, so a failure cannot leave drawing off.
        try {
            ((StyleViewComposite) mStylesComposite).disableDrawing();

            // equals is called on the new object, so it must not be null; passing the current
            // object again fires nothing.
            if (!newActiveObject.equals(mActiveObject)) {
                this.mActiveObject = newActiveObject;
                fireActiveObjectChanged();
            }
        } finally {
            ((StyleViewComposite) mStylesComposite).enableDrawing();
        }
    }

    public void reloadAppliedStylesTab() {
        ((StyleViewComposite) mStylesComposite).reloadAppliedStylesTab(this);
    }

    /**
     * After clearing, the next setActiveObject always fires a change, because no object equals
     * null.
     */
    public void clearActiveChange() {
        mActiveObject = null;
    }

    /**
     * Lets the composite rebuild for the new object first, then lays it out and reflows it, so the
     * sizes fit the new content.
     */
    private void fireActiveObjectChanged() {
        ((StyleViewComposite) mStylesComposite).fireActiveObjectChanged(StyleViewManager.this);
        ((StyleViewComposite) mStylesComposite).layout();
        ((StyleViewComposite) mStylesComposite).reflow(true);
    }

    public ContentDesigner getActiveEditor() {
        return mContentDesignerPage.getContentDesigner();
    }

    public ContentDesignerController getController() {
        return mContentDesignerPage.getController();
    }

    public IProject getCurrentProject() {
        return getActiveEditor().getCurrentProject();
    }

    public PredefinedColors getPredefinedColors() {
        return mContentDesignerPage.getUI().getDocumentEditorUI().getPredefinedColors();
    }

    /**
     * The wrapper keeps the default style collection and tab context with the operation, so
     * whatever handles it later can read both from it.
     */
    public <S> void executeStyleViewOperation(AbstractStyleOperation<S> operation, StyleCollection defaultStyleCollection, StyleTabContext type) {
        StyleViewStyleOperation styleViewOperation = new StyleViewStyleOperation(operation, defaultStyleCollection, type);
        executeOperation(styleViewOperation);
    }

    public <CE extends ContentElement, S extends AbstractStyle<CE>, V extends AbstractStyleVariant<CE, S>> void executeStyleViewVariantOperation(
            StyleVariantOperation<CE, S, V> operation, StyleCollection defaultStyleCollection, StyleTabContext type) {
        StyleViewStyleVariantOperation styleViewOperation = new StyleViewStyleVariantOperation(operation, defaultStyleCollection, type);
        executeOperation(styleViewOperation);
    }

    public <S> void executeStyleViewOperation(AbstractDynamicStyleRefOperation operation, StyleTabContext type) {
        StyleViewDynamicStyleRefOperation styleViewOperation = new StyleViewDynamicStyleRefOperation(operation, type);
        executeOperation(styleViewOperation);
    }

    /**
     * After execution, creating a new constant also notifies the designer page of the active
     * object's editor; that path requires an active object.
     */
    public void executeOperation(Operation operation) {
        getController().executeOperation(operation);

        if (operation instanceof ConstantsEditor.CreateNewConstantOperation) {
            ContentDesigner editor = mActiveObject.getEditor();
            ContentDesignerPage designerPage = editor.getDesignerPage();
            designerPage.handleNewConstantCreated();
        }
    }

    /**
     * Expanded tree paths are kept per style element and tab context, so they can be restored
     * after the view is rebuilt.
     */
    public void storeTreeState(IStyleElement styleElement, List<StyleTreePath> expandedTreePaths, StyleTabContext type) {
        ((StyleViewComposite) mStylesComposite).storeTreeState(styleElement, expandedTreePaths, type);
    }

    public List<StyleTreePath> getTreeState(IStyleElement styleElement, StyleTabContext type) {
        return ((StyleViewComposite) mStylesComposite).getTreeState(styleElement, type);
    }

    /**
     * Only the first composite in the tab whose style element equals the given one gets the
     * selection; the search stops there.
     */
    public void selectProperty(IStyleElement styleElement, Property property, List<Integer> path, boolean activateCellEditor, boolean forceFocus,
            StyleTabContext type) {
        List<AbstractStyleComposite<StyleViewManager>> styleComposites = ((StyleViewComposite) mStylesComposite).getStyleComposites(type);
        for (AbstractStyleComposite<StyleViewManager> abstractStyleComposite : styleComposites) {
            if (abstractStyleComposite instanceof AbstractStyleViewStyleComposite) {
                AbstractStyleViewStyleComposite styleComposite = (AbstractStyleViewStyleComposite) abstractStyleComposite;
                if (styleComposite.getStyleElement().equals(styleElement)) {
                    styleComposite.selectPropertyObject(property, path, activateCellEditor, forceFocus);
                    break;
                }
            }
        }
    }

    /**
     * Searches only the DEFINED tab; composites of other tabs are ignored.
     */
    public void scrollToStyleComposite(IStyleElement styleElement) {
        List<AbstractStyleComposite<StyleViewManager>> styleComposites = ((StyleViewComposite) mStylesComposite)
                .getStyleComposites(StyleTabContext.DEFINED);

        for (AbstractStyleComposite<StyleViewManager> abstractStyleComposite : styleComposites) {
            if (abstractStyleComposite instanceof AbstractStyleViewStyleComposite) {
                AbstractStyleViewStyleComposite styleComposite = (AbstractStyleViewStyleComposite) abstractStyleComposite;
                if (styleComposite.getStyleElement().equals(styleElement)) {
                    ((StyleViewComposite) mStylesComposite).scrollToComposite(styleComposite);
                    break;
                }
            }
        }
    }

    /**
     * Same search as above, but it matches dynamic style reference composites by their reference.
     */
    public void scrollToStyleComposite(DynamicStyleRef dynamicStyleRef) {
        List<AbstractStyleComposite<StyleViewManager>> styleComposites = ((StyleViewComposite) mStylesComposite)
                .getStyleComposites(StyleTabContext.DEFINED);
        for (AbstractStyleComposite<StyleViewManager> abstractStyleComposite : styleComposites) {
            if (abstractStyleComposite instanceof DynamicStyleRefComposite) {
                DynamicStyleRefComposite dynamicStyleRefComposite = (DynamicStyleRefComposite) abstractStyleComposite;
                if (dynamicStyleRefComposite.getCompositeDynamicStyleRef().equals(dynamicStyleRef)) {
                    ((StyleViewComposite) mStylesComposite).scrollToComposite(dynamicStyleRefComposite);
                    break;
                }
            }
        }
    }

    public void scrollToItem(Tree stylesTree, TreeItem item) {
        ((StyleViewComposite) mStylesComposite).scrollToItem(stylesTree, item);
    }

    /**
     * The tab for the context is selected at the first composite matching the element, even if no
     * property is selected afterwards. The method returns true as soon as a matching composite
     * selects the named property, and false if none does or no composite matches.
     */
    public boolean selectAdditionalProperty(String additionalPropertyName, IStyleElement styleElement, StyleTabContext type) {
        boolean firstSelectionTab = true;
        List<AbstractStyleComposite<StyleViewManager>> styleComposites = ((StyleViewComposite) mStylesComposite).getStyleComposites(type);
        for (AbstractStyleComposite<StyleViewManager> abstractStyleComposite : styleComposites) {
            if (abstractStyleComposite instanceof AbstractStyleViewStyleComposite) {
                AbstractStyleViewStyleComposite styleComposite = (AbstractStyleViewStyleComposite) abstractStyleComposite;
                if (styleComposite.getStyleElement().equals(styleElement)) {
                    if (firstSelectionTab) { // select appropriate Style tab
                        AbstractStylesCTabItem tabByContext = ((StyleViewComposite) getStylesViewComposite()).getTabByContext(type);
                        CTabFolder parent = tabByContext.getParent();
                        parent.setSelection(tabByContext);

                        firstSelectionTab = false;
                    }

                    boolean select = styleComposite.selectAdditionalPropertyObject(additionalPropertyName);
                    if (select) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Consumes a pending request to add a property, stored in the inherited fields. If a variant
     * is set, the property goes to that variant's composite inside the matching style composite;
     * otherwise it goes to the style composite itself.
     */
    public void editNewPropertyIfRequired(StyleTabContext type) {
        if (mStyleForNewProperty == null) {
            return;
        }

        List<AbstractStyleComposite<StyleViewManager>> styleComposites = ((StyleViewComposite) mStylesComposite).getStyleComposites(type);
        styleComposites.forEach(c -> {
            if (c instanceof StyleComposite) {
                StyleComposite styleComposite = (StyleComposite) c;
                if (styleComposite.getStyleElement().equals(mStyleForNewProperty)) {
                    if (mVariantForNewProperty != null) {
                        StyleVariantComposite variantComposite = styleComposite.getVariantComposite(mVariantForNewProperty);
                        if (variantComposite != null) {
                            variantComposite.addNewStyleProperty();
                        }
                    } else {
                        styleComposite.addNewStyleProperty();
                    }
                }
            }
        });

        // Both fields are cleared even if no composite matched, so a request is acted on at most
        // once.
        mStyleForNewProperty = null;
        mVariantForNewProperty = null;
    }

    /**
     * Tries the contexts in array order and stops at the first one where the property was
     * selected; later contexts are not touched after a success.
     */
    public void selectAdditionalProperty(String additionalPropertyName, AbstractStyle style, StyleTabContext[] contexts) {
        for (StyleTabContext styleTabContext : contexts) {
            boolean aplliedSelect = selectAdditionalProperty(additionalPropertyName, style, styleTabContext);
            if (aplliedSelect) {
                break;
            }
        }
    }

    /**
     * Selects the named property in the first composite whose dynamic style reference equals the
     * given one.
     */
    public void selectDynamicRefProperty(DynamicStyleRef dynamicStyleRef, String dynamicStyleRefpropertyName, StyleTabContext styleTabType) {
        List<AbstractStyleComposite<StyleViewManager>> styleComposites = ((StyleViewComposite) mStylesComposite).getStyleComposites(styleTabType);
        for (AbstractStyleComposite<StyleViewManager> abstractStyleComposite : styleComposites) {
            if (abstractStyleComposite instanceof DynamicStyleRefComposite) {
                DynamicStyleRefComposite dynamicStyleRefComposite = (DynamicStyleRefComposite) abstractStyleComposite;
                if (dynamicStyleRefComposite.getCompositeDynamicStyleRef().equals(dynamicStyleRef)) {
                    dynamicStyleRefComposite.selectDynamicStyleRefPropertyObject(dynamicStyleRefpropertyName);
                    break;
                }
            }
        }
    }

    /**
     * True only if the style is the one set on the element that getActiveElement(style) resolves
     * to, which is the inline chart for chart styles.
     */
    public boolean isActiveStyle(Style style) {
        if (getActiveElement(style) instanceof ContentElement) {
            return style.equals(((ContentElement) getActiveElement(style)).getStyle());
        }
        return false;
    }

    public boolean isPartActive() {
        // Requires an active object.
        return mActiveObject.getElement() instanceof Part;
    }

    /**
     * Inner decorator for variant operations that carries the default style collection next to the
     * tab context held by its base class.
     */
    public class StyleViewStyleVariantOperation<T extends StyleVariantOperation> extends AbstractStyleViewOperation<T> {
        private StyleCollection mDefaultStyleCollection;

        protected StyleViewStyleVariantOperation(T operation, StyleCollection defaultStyleCollection, StyleTabContext type) {
            super(operation, type);
            this.mDefaultStyleCollection = defaultStyleCollection;
        }

        public StyleCollection getDefaultStyleCollection() {
            return mDefaultStyleCollection;
        }

        @Override
        public T getOperation() {
            // Unchecked cast back to the decorated type, so callers get the concrete operation
            // without casting it themselves.
            return (T) super.getOperation();
        }
    }

    /**
     * Same as the variant decorator, but for plain style operations.
     */
    public class StyleViewStyleOperation<T extends AbstractStyleOperation> extends AbstractStyleViewOperation<T> {
        private StyleCollection mDefaultStyleCollection;

        protected StyleViewStyleOperation(T operation, StyleCollection defaultStyleCollection, StyleTabContext type) {
            super(operation, type);
            this.mDefaultStyleCollection = defaultStyleCollection;
        }

        public StyleCollection getDefaultStyleCollection() {
            return mDefaultStyleCollection;
        }

        @Override
        public T getOperation() {
            return (T) super.getOperation();
        }
    }

    /**
     * Decorator for dynamic style reference operations; it carries only the tab context.
     */
    public class StyleViewDynamicStyleRefOperation<T extends AbstractDynamicStyleRefOperation> extends AbstractStyleViewOperation<T> {
        protected StyleViewDynamicStyleRefOperation(T operation, StyleTabContext type) {
            super(operation, type);
        }

        @Override
        public T getOperation() {
            return (T) super.getOperation();
        }
    }

    /**
     * Base decorator shared by the three wrappers above; it keeps the tab context that says which
     * tab started the operation.
     */
    public class AbstractStyleViewOperation<T extends Operation> extends AbstractOperationDecorator<T> {
        private StyleTabContext mType;

        public AbstractStyleViewOperation(T operation, StyleTabContext type) {
            super(operation);
            this.mType = type;
        }

        public StyleTabContext getType() {
            return mType;
        }
    }

    /**
     * @param style
     *            the style of a specific element
     * @return the 0..1 style variant matching the active responsive style context, null if no active
     *         responsive style context with matching style variant is present
     */
    public <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> V getActiveStyleVariant(S style) {
        // Copies the variants into a list and scans it from the last entry, so a later variant
        // wins. Example: variants with minimum widths 400 then 800 and a content width of 900 give
        // the 800 variant; a width of 500 gives the 400 one; a width of 300 gives null.
        if (isResponsivePageModeActive()) {
            // The current responsive content width in pixels is the only input that match compares
            // against.
            int contentWidth = getController().getResponsiveContentSizeProvider().provideContentWidth();
            Iterable<V> styleVariants = style.getVariants();
            List<V> styleVariantsList = new ArrayList<>();
            styleVariants.forEach(styleVariantsList::add);

            // iterate in reverse order to find matching MediaQuery in latest style variant first
            for (int i = styleVariantsList.size() - 1; i >= 0; i--) {
                V v = styleVariantsList.get(i);
                MediaQuery mediaQuery = v.getMediaQuery();
                if (match(mediaQuery, contentWidth)) {
                    return v;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * @param style
     *            the style of a specific element
     * @return the 0..n style variants matching the active responsive style context
     */
    public <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> List<V> getActiveStyleVariants(S style) {
        // Same scan as getActiveStyleVariant, but it collects every match in reverse order.
        // Example: minimum widths 400 then 800 and a width of 900 give [800-variant, 400-variant].
        // Outside responsive mode the list is empty.
        List<V> result = new ArrayList<>();

        if (isResponsivePageModeActive()) {
            int contentWidth = getController().getResponsiveContentSizeProvider().provideContentWidth();
            Iterable<V> styleVariants = style.getVariants();
            List<V> styleVariantsList = new ArrayList<>();
            styleVariants.forEach(styleVariantsList::add);

            // iterate in reverse order to find matching MediaQuery in latest style variant first
            for (int i = styleVariantsList.size() - 1; i >= 0; i--) {
                V v = styleVariantsList.get(i);
                MediaQuery mediaQuery = v.getMediaQuery();
                if (match(mediaQuery, contentWidth)) {
                    result.add(v);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Only the query's minimum width is checked, and it is inclusive. Example: a minimum of 400
     * matches px 400 but not 399; a query without a minimum width matches every width.
     */
    private boolean match(MediaQuery query, int px) {
        PixelValue minWidth = query.getMinMediaWidth();
        if (minWidth != null && !(minWidth.getValue() <= px)) {
            return false;
        }
        return true;
    }

    public boolean isResponsivePageModeActive() {
        return getController().getFormatterConfiguration().isResponsivePageMode();
    }

    /**
     * Returns the constants of the first default style collection of the root part above the
     * active element. It returns null when there is no active object, no such root part, or no
     * collection.
     */
    public Constants getConstants() {
        RootPart rootPart = findRootPart();
        List<StyleCollection> collections = getStylesCollections(rootPart);
        if (collections == null) {
            return null;
        }
        if (collections.isEmpty()) {
            return null;
        }
        return collections.get(0).getConstants();
    }

    /**
     * The walk starts at the element's parent, so the element itself is never returned even if it
     * is a RootPart; null results when nothing matches.
     */
    private RootPart findRootPart() {
        if (mActiveObject == null) {
            return null;
        }

        Object element = mActiveObject.getElement();
        if (element instanceof Element) {
            Element ancestor = ((Element) element).getParent();
            while (ancestor != null) {
                if (ancestor instanceof RootPart) {
                    return (RootPart) ancestor;
                }
                ancestor = ancestor.getParent();
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Never returns null: a null root part gives an empty list, otherwise a copy of its default
     * style collections in iteration order.
     */
    private List<StyleCollection> getStylesCollections(RootPart rootPart) {
        List<StyleCollection> result = new ArrayList<StyleCollection>();

        if (rootPart != null) {
            for (StyleCollection collection : rootPart.getDefaultStyles()) {
                result.add(collection);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * True only when a root part above the active element exists and has at least one default
     * style collection, which is the same condition under which getConstants can find constants.
     */
    public boolean areConstantsEnabled() {
        RootPart rootPart = findRootPart();
        if (rootPart != null && rootPart.getDefaultStyles().iterator().hasNext()) {
            return true;
        } else {
            return false;
        }
    }

    private FontMetricsManager getFontMetricsManager() {
        return getController().getFormatterFactory().getFontMetricsManager();
    }

    /**
     * For a style whose element is a table column, returns that column's minimum width, computed
     * from the table, the column's index and the formatter's font metrics. Any other style gives
     * -1.
     */
    public int getColumnMinWidth(IStyleObject styleObject) {
        Style style = styleObject.getStyle();
        if (style instanceof AbstractStyle) {
            ContentElement element = ((AbstractStyle) style).getElement();
            if (element instanceof Column) {
                int columnIndex = element.getIndex();
                // A column's parent is assumed to be a Table; the cast fails otherwise.
                Table table = (Table) element.getParent();
                return TableElementResizeParameter.getColumnMinWidth(table, columnIndex, getFontMetricsManager());
            }
        }
        return -1;
    }

    public Constants.StyleConstantsContext createConstantsContext() {
        // Unlike getConstants, this uses the document root's root part rather than the one above
        // the active element.
        List<StyleCollection> collections = getStylesCollections(mContentDesignerPage.getController().getDocument().getRoot().getRootPart());
        Constants.DefaultStyleConstantsContext styleConstantsContext = Constants.createContext(collections);

        // add main constants of active element
        styleConstantsContext.addConstants(getConstants());

        return styleConstantsContext;
    }

    /**
     * Returns the constants of every default style collection after the first, because
     * getConstants already covers the first. Example: three collections give the constants of the
     * second and third; with one or none, the superclass result is returned.
     */
    @Override
    public List<Constants> getRefConstants() {
        RootPart rootPart = findRootPart();
        List<StyleCollection> collections = getStylesCollections(rootPart);
        collections = collections.stream().skip(1).collect(Collectors.toList());
        if (!collections.isEmpty()) {
            List<Constants> result = new ArrayList<>();
            collections.forEach(c -> result.add(c.getConstants()));
            return result;
        } else {
            return super.getRefConstants();
        }
    }
}
