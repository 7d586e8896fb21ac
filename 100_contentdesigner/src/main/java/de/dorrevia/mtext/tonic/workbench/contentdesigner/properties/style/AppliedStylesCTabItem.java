package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractCellStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleCompositesFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractImageObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentElementObject;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This class is responsible for creating the 'applied styles' tab. This means first of all to find the applied styles
 * within the DOM for a selected object. So this tab should show all the styles which are available for the selected
 * content element. This task will be done via searching all these styles in the DOM of the content element. Some
 * different DOM elements can have styles.
 * <ol>
 * <li>on content element itself</li>
 * <li>on any ancestor (e.g. page, sequence again, chapter, ...)</li>
 * </ol>
 * Finally the anonymous default styles of the document are included.
 * <p>
 * Also the child and the base styles for the applied ones will be searched and shown.
 *
 */
public class AppliedStylesCTabItem extends AbstractStylesCTabItem {

    /**
     * Creates a new 'applied styles' tab item.
     *
     * @param parent The tab folder to which the tab item should be added.
     * @param formToolkit The form toolkit.
     * @param style The SWT-style of the tab item.
     * @param manager The style view manager to use.
     */
    public AppliedStylesCTabItem(CTabFolder parent, FormToolkit formToolkit, int style, StyleViewManager manager) {

        super(parent, formToolkit, style, manager, AbstractStylesCTabItem.StyleTabContext.APPLIED);
    }

    /**
     * Creates a new 'applied styles' tab item.
     *
     * @param parent The tab folder to which the tab item should be added.
     * @param formToolkit The form toolkit.
     * @param style The SWT-style of the tab item.
     * @param manager The style view manager to use.
     * @param index The index of the tab in the list of tabs. Important for the order of the tabs.
     */
    public AppliedStylesCTabItem(CTabFolder parent, FormToolkit formToolkit, int style, StyleViewManager manager, int index) {

        // The index fixes where this tab sits among the tabs of the folder.
        super(parent, formToolkit, style, manager, AbstractStylesCTabItem.StyleTabContext.APPLIED, index);
    }

    @Override
    protected String getTabLabel() { return Messages.getString("StyleView.TabAppliedStylesName"); }

    @Override
    protected AbstractStyleCompositesFactory createFactory() { return new AppliedStylesCompositesFactory(); }

    /**
     * This class is responsible for creating the composites for the applied style tab.
     */
    private class AppliedStylesCompositesFactory extends AbstractStyleCompositesFactory {

        @Override
        public <E extends ContentElement, S extends AbstractStyle<E>> void createStyleComposites() {
            // Composites are created in order, from the most specific to the least specific. The
            // order is: dynamic styles, the style itself, column styles for cells, parent styles,
            // numbering styles for paragraphs, ancestor styles, and finally the document defaults.
            // They appear in the same order.
            final AbstractObject object = mStyleViewManager.getActiveObject();

            // These stay null when the active selection has no content element. In that case
            // nothing beyond any inline chart styles is shown.
            S style = null;
            Class<S> styleType = null;
            E ce = null;

            final StyleCompositeCreationOptions options = new StyleCompositeCreationOptions();

            // Content element objects carry their own style and style class. Any other selection
            // falls back to the manager's active element.
            if (object instanceof ContentElementObject<?>) {
                @SuppressWarnings("unchecked") final ContentElementObject<E> ceObject = (ContentElementObject<E>) object;
                style = (S) ceObject.getStyle();
                // The raw cast is needed because getStyleClass is not typed with S.
                styleType = (Class<S>) (Class) ceObject.getStyleClass();
                ce = ceObject.getElement();

                // An image object can embed an inline chart. Its whole style chain is shown first,
                // ahead of the styles of the image element itself.
                if (ceObject instanceof AbstractImageObject) {
                    final Chart chart = ((AbstractImageObject) ceObject).getInlineChartContentElement();

                    if (chart != null) {
                        // show composites for all chart's dynamic styles
                        this.createDynamicStylesComposites((ContentElement) chart, chart.getStyleType(), options);

                        // show composites for all chart's style, but not it's children or parent (if needed)
                        this.createStyleComposite((Style) chart.getStyle(), (AbstractElement) chart, true, options);

                        // show composites for the chart's parent style if set
                        if (this.checkParentLoop((Style<?>) chart.getStyle()) == true) {
                            this.createCompositeForParentStyle(chart.getStyleType(), chart.getStyle().getParent(), (AbstractElement) chart,
                                    options);
                        }

                        // get next DOM-element
                        AbstractElement parent = StyleViewStyleHelper.getNextStyleElement((AbstractElement) chart);

                        // if next DOM-element found
                        if (parent != null) {
                            // show parent style's composites
                            this.createDOMParentStyleComposites(parent, chart.getStyleType(), options);
                        }
                        // The chart's default styles are looked up by the chart's style type, not
                        // by the image's.
                        this.createDefaultStylesComposites(chart.getStyleType(), options);
                    }
                }
            } else {
                // When the selection is not a content element object, the active DOM element is
                // used. Non-content elements yield no styles.
                final AbstractElement element = mStyleViewManager.getActiveElement();

                if (element instanceof ContentElement) {
                    @SuppressWarnings("unchecked") final E ce2 = (E) element;
                    ce = ce2;

                    style = (S) ce.getStyle();

                    // The style type drives every later filter, since only styles of exactly this
                    // class get their own composite.
                    styleType = (Class<S>) ce.getStyleType();
                }
            }

            // if some style found
            if ((style != null) && (ce != null)) {
                // show composites for all content element's dynamic styles
                this.createDynamicStylesComposites((ContentElement) ce, styleType, options);

                // show composites for all content element's style, but not it's children or parent (if needed)
                this.createStyleComposite((Style<?>) style, (AbstractElement) ce, true, options);

                // if element is a cell try to find its column style and show composites for them
                if (ce instanceof Cell) {
                    // get column for cell
                    final Column column = AbstractCellStyle.getColumn((Cell) ce);

                    // A cell with no resolvable column simply shows no column styles.
                    if (column != null) {
                        // show dynamic column styles, column styles themselfs and their parents
                        this.createColumnStyleComposites((ContentElement) ce, column, options);
                    }
                }

                // if there is a parent style
                if (this.checkParentLoop((Style<?>) style) == true) {
                    // show composite for parent style
                    this.createCompositeForParentStyle(styleType, style.getParent(), (AbstractElement) ce, options);
                }

                // if element is a par and has a numbering reference
                if (ce instanceof Par) {
                    // show composite for numbering style
                    this.createCompositeForNumberingStyle((Par) ce, styleType, options);
                }

                // get next DOM-element
                AbstractElement parent = StyleViewStyleHelper.getNextStyleElement((AbstractElement) ce);

                // if next DOM-element found
                if (parent != null) {
                    // show parent style's composites
                    this.createDOMParentStyleComposites(parent, styleType, options);
                }
                // The document defaults are added last, so they appear below all other applied
                // styles.
                this.createDefaultStylesComposites(styleType, options);
            }
        }

        /**
         * Creates the composites for the numbering style of a given parargraph.
         *
         * @param par The paragraph (/list item) for which to show the numbering style.
         * @param styleType The style type.
         * @param options Additional options for the creation process.
         */
        private void createCompositeForNumberingStyle(Par par, Class styleType,
                StyleCompositeCreationOptions options) {
            // get numbering reference
            final NumberingRef numberingRef = par.getNumberingRef();

            // if numbering reference is found
            if (numberingRef != null) {
                // get the numbering
                final Numbering numbering = ElementFinder.getNumberingFor((Element) par, numberingRef.getNumberingId());

                // if numbering is found
                if (numbering != null) {
                    // create all composites for dynamic styles
                    this.createDynamicNumberingStylesComposites(numbering, par, styleType, options);

                    // get numbering style
                    @SuppressWarnings("unchecked") final NumberingStyle numberingStyle = (NumberingStyle) numbering.getStyle();

                    // This opens a window in which child styles carrying a paragraph numbering
                    // matcher are filtered against this paragraph. The finally block closes it
                    // again, so styles gathered outside the numbering are never filtered by a
                    // stale paragraph, even when creation throws.
                    try {
                        // set matcher accepted
                        options.setAcceptMatcher(true, par);

                        // create composites for all progress styles from numbering style and its children
                        this.createCompositesForChildrenStyles(styleType, (Style) numberingStyle, (AbstractElement) numbering, options);

                        // if there is a parent style
                        if (this.checkParentLoop((Style<?>) numberingStyle) == true) {
                            // show composite for parent style
                            this.createCompositeForParentStyle(styleType, numberingStyle.getParent(),
                                    (AbstractElement) numbering, options);
                        }

                    } finally {
                        // unset matcher accepted
                        options.setAcceptMatcher(false, null);
                    }
                }
            }
        }

        /**
         * Creates the composites for the (visible) dynamic styles of a given numbering.
         *
         * @param numbering The numbering for which to get the dynamic styles composites.
         * @param par The par for which to show the styles.
         * @param styleType The style type.
         * @param options Additional options for the creation process.
         */
        private void createDynamicNumberingStylesComposites(Numbering numbering, ContentElement par, Class styleType,
                StyleCompositeCreationOptions options) {
            // get all visible dynamic styles
            @SuppressWarnings("unchecked") final List<DynamicStyleRef> dsrs = numbering
                    .getAllVisibleDynamicStyleReferencesForAllInstances();

            // if there are styles to process
            if (Utils.isEmpty(dsrs) == false) {
                // for the referenced styles
                for (final DynamicStyleRef dsr : dsrs) {
                    // get the style
                    final AbstractStyle<?> style = dsr.getStyle();

                    // if there is a style and it has content styles
                    if ((style != null)
                            && (StyleHelper.hasStyleByType(style, styleType, options.isOnlyChildStylesFromParentStyles()) == true)) {
                        // create the further hierarchy parent composites
                        final DynamicStyleRefComposite composite = new DynamicStyleRefComposite(mTabComposite, getFormToolkit(),
                                dsr, mStyleViewManager, mInfoProvider, SWT.DOUBLE_BUFFERED, par);
                        // Input is set before storing so the composite is ready before later code
                        // reads it.
                        composite.setInput();
                        AppliedStylesCTabItem.this.storeStyleComposite(composite);

                        // Dynamic styles of a numbering are treated as numbering styles, and the
                        // cast fails for any other style class.
                        @SuppressWarnings("rawtypes") final NumberingStyle numberingStyle = (NumberingStyle) style;

                        // Everything created inside this block is marked dynamic and placed in the
                        // section client of the dynamic style composite rather than in the tab.
                        // Both settings are cleared in finally so that later siblings go back to
                        // the tab composite.
                        try {
                            // set options for dynamic style
                            options.setDynamic(true);
                            // The section client of the dynamic style composite becomes the parent
                            // for the styles nested under it.
                            options.setAlternativeParentComposite((Composite) composite.getSection().getClient());

                            // create composite for the dynamic styles parent styles
                            this.createNumberingStyleParentComposites(par, numberingStyle, styleType, options);

                        } finally {
                            // unset dynamic style
                            options.setAlternativeParentComposite(null);
                            options.setDynamic(false);
                        }
                    }
                }
            }
        }

        /**
         * Creates the composites for all parents of dynamic styles.
         *
         * @param ce The parent of the styles, normally the content element on which the DS-references has been set.
         * @param parentStyle The parent style whose composites should be created.
         * @param styleType The style type.
         * @param options Additional options for the creation process.
         */
        private void createNumberingStyleParentComposites(ContentElement ce, NumberingStyle parentStyle, Class styleType,
                StyleCompositeCreationOptions options) {
            // The recursion walks up the parent chain until a style has no parent. At each level
            // it shows the children of the requested type.
            if (parentStyle != null) {
                // create composite for all styles from parent style and its children
                this.createCompositesForChildrenStyles(styleType, (Style) parentStyle, (AbstractElement) ce, options);

                // create the further styles hierarchy (parents)
                this.createNumberingStyleParentComposites(ce, (NumberingStyle) parentStyle.getParent(), styleType, options);
            }
        }

        /**
         * Creates the composites for the (visible) dynamic styles of a given content element. A separate group if
         * created for a dynamic style reference, including the possible group for further style parents.
         *
         * @param ce The content element for which to get the dynamic styles composites.
         * @param styleType The style type.
         * @param options Additional options for the creation process.
         */
        private void createDynamicStylesComposites(ContentElement ce, Class styleType,
                StyleCompositeCreationOptions options) {
            // get all visible dynamic styles
            @SuppressWarnings("unchecked") final List<DynamicStyleRef> dsrs = ce
                    .getAllVisibleDynamicStyleReferencesForAllInstances();

            // if there are styles to process
            if (Utils.isEmpty(dsrs) == false) {
                // for the referenced styles
                for (final DynamicStyleRef dsr : dsrs) {
                    // get the style
                    final AbstractStyle<?> style = dsr.getStyle();

                    // if there is a style and it has content styles
                    if ((style != null)
                            && (StyleHelper.hasStyleByType(style, styleType, options.isOnlyChildStylesFromParentStyles()) == true)) {
                        // create the further hierarchy parent composites
                        final DynamicStyleRefComposite composite = new DynamicStyleRefComposite(mTabComposite, getFormToolkit(),
                                dsr, mStyleViewManager, mInfoProvider, SWT.DOUBLE_BUFFERED, ce);
                        // Each dynamic style reference gets its own group composite, created
                        // directly in the tab.
                        composite.setInput();
                        AppliedStylesCTabItem.this.storeStyleComposite(composite);

                        // Same scoping as for numbering dynamic styles. The parent chain of this
                        // dynamic style is nested under its composite, and the options are reset
                        // even if creation fails.
                        try {
                            // set options for dynamic style
                            options.setDynamic(true);
                            options.setAlternativeParentComposite((Composite) composite.getSection().getClient());

                            // create composite for the dynamic styles parent styles
                            this.createCompositeForParentStyle(styleType, style, (AbstractElement) ce, options);

                        } finally {
                            // unset dynamic style
                            options.setAlternativeParentComposite(null);
                            options.setDynamic(false);
                        }
                    }
                }
            }
        }

        /**
         * Creates the style composites for the anonymous default styles of the document, including their children and
         * parent styles.
         *
         * @param styleType The style type.
         * @param options Additional options for the creation process.
         */
        private void createDefaultStylesComposites(Class styleType, StyleCompositeCreationOptions options) {
            // This assumes the controller's document has a RootPart as its parent. The default
            // style collections live on that root.
            final RootPart document = (RootPart) mStyleViewManager.getController().getDocument().getParent();
            // Default styles come last in the applied chain, after the element's own and its
            // ancestors' styles.
            final Iterable<StyleCollection> styles = document.getDefaultStyles();

            // for all style collections
            for (final StyleCollection styleCollection : styles) {
                // get all anonymous styles in the style collection
                final Iterable<Style<?>> anonStyles = styleCollection.getAnonymousStyles();

                // for all styles in the style collection
                for (final Style<?> style : anonStyles) {

                    // check if the style is of the specified type
                    if (style.getClass().equals(styleType) == true) {
                        // if yes - create its composite
                        this.createStyleComposite(style, document, false, options);
                    }

                    // if the style can be added to the children of the active element
                    if (StyleViewStyleHelper.canAcceptChildStyle((ContentElement) mStyleViewManager.getActiveElement(style), document,
                            style)) {
                        // check that the style has sub-styles and create their composites
                        this.createCompositesForChildrenStyles(styleType, style, document, options);
                    }

                    // check that the style has parent and create its composites
                    if (this.checkParentLoop(style) == true) {
                        // Parents of default styles are walked with the document as their element.
                        this.createCompositeForParentStyle(styleType, style.getParent(), document, options);
                    }
                }
            }
        }

        /**
         * Creates the style composites removed from the DOM-environment of the content element. The content element
         * itself is no longer a part of the hierarchy and so all the sub-styles for the further parents must be found.
         * The styles are separated to parent elements from the parent chain.
         *
         * @param abstractElement The element for which the search of styles should begin.
         * @param styleType The style type to process.
         * @param options Additional options for the creation process.
         */
        private void createDOMParentStyleComposites(AbstractElement abstractElement, Class styleType,
                StyleCompositeCreationOptions options) {
            // if get a content element
            if (abstractElement instanceof ContentElement) {
                // Dynamic styles of ancestors are only shown when their child styles, rather than
                // the styles themselves, hold the requested type. The flag is reset in finally.
                try {
                    // create composites for all dynamic styles
                    options.setOnlyChildStylesFromParentStyles(true);
                    this.createDynamicStylesComposites((ContentElement) abstractElement, styleType, options);
                } finally {
                    // Reset after the dynamic styles, so the ancestor's own style below is
                    // processed with the normal setting.
                    options.setOnlyChildStylesFromParentStyles(false);
                }

                // get style from element
                final Style<?> style = ((ContentElement) abstractElement).getStyle();

                // if there is a style
                if (style != null) {
                    // process it
                    this.processDOMStyle(abstractElement, styleType, style, options, false);
                }
            }
            // if get a part
            else if (abstractElement instanceof Part) {
                // get part's style collection
                final StyleCollection styleCollection = ((Part) abstractElement).getStyle();
                // for all styles in the collection
                for (final Style style : styleCollection.getAnonymousStyles()) {
                    // process style
                    this.processDOMStyle(abstractElement, styleType, style, options, true);
                }

            }
            // get next DOM-element
            abstractElement = StyleViewStyleHelper.getNextStyleElement(abstractElement);

            // if next DOM-element found
            if (abstractElement != null) {
                // create composites for its children and parents
                this.createDOMParentStyleComposites(abstractElement, styleType, options);
            }

        }

        /**
         * Processes the style on a DOM element:
         * <ol>
         * <li>The composites for the children styles will be created.</li>
         * <li>If the style type is equal to the content element style type and processStyle is set, the style
         * composite itself will be created (not only its group).
         * <li>The parent styles are processed, creating only child styles from them.</li>
         * </ol>
         *
         * @param abstractElement The element to process.
         * @param styleType The style type to process.
         * @param style The style to process.
         * @param options Additional options for the creation process.
         * @param processStyle Switch that enables the processing of the style itself despite testablity from root style.
         */
        private void processDOMStyle(AbstractElement abstractElement, Class styleType, Style<?> style,
                StyleCompositeCreationOptions options, boolean processStyle) {
            // if the style can be processed:
            if (this.canProcessDOMStyle(abstractElement, style) == true) {
                // check if the style is of the specified type
                if ((style.getClass().equals(styleType) == true) && (processStyle == true)) {
                    // if yes - create its composite
                    this.createStyleComposite(style, abstractElement, false, options);
                }
                // check that the style has sub-styles and create their composites
                this.createCompositesForChildrenStyles(styleType, style, abstractElement, options);

                // check that the style has parent and create its composites
                if (this.checkParentLoop(style) == true) {
                    // A parent style reached from an ancestor's style is not applied to the
                    // selected element itself. Only its child styles are shown.
                    try {
                        // create parent styles only from parent styles and not from children styles
                        options.setOnlyChildStylesFromParentStyles(true);
                        this.createCompositeForParentStyle(styleType, style.getParent(), abstractElement, options);

                    } finally {
                        // reset setting
                        options.setOnlyChildStylesFromParentStyles(false);
                    }
                }

                // Paragraphs on the ancestor chain also contribute the styles of their numbering.
                if (abstractElement instanceof Par) {
                    this.createCompositeForNumberingStyle((Par) abstractElement, styleType, options);
                }
            }
        }

        /**
         * Checks if the style can be processed:
         * <ol>
         * <li>Styles without name should be processed always.</li>
         * <li>Otherwise only the style referenced in the element will be processed.</li>
         * </ol>
         *
         * @param abstractElement The element to process.
         * @param style The style to process.
         * @return True if the style can be processed, else false.
         */
        private boolean canProcessDOMStyle(AbstractElement abstractElement, Style<?> style) {
            // Unnamed styles are matched structurally, so they always take part.
            if (Utils.isEmpty(style.getName()) == true) {
                return true;
            }
            if (abstractElement instanceof ContentElement) {
                // A named style only counts when it is the style this content element itself
                // references.
                return ((ContentElement) abstractElement).getStyle().equals(style);
            }
            // Named styles in a part's collection are never processed here.
            return false;
        }

        /**
         * Creates composites for all styles of the given type from the given style and all its children styles.
         *
         * @param styleType The style type.
         * @param style The parent style from which the child styles should be found.
         * @param styleElement The element for which the styles should be created.
         * @param options Additional options for the creation process.
         */
        private void createCompositesForChildrenStyles(Class styleType, Style<?> style, AbstractElement styleElement,
                StyleCompositeCreationOptions options) {

            // if the style element is a table (and it will be checked if columns must be processed)
            if ((styleElement instanceof Table) && (options.isSearchInColumnStyle() == true)) {
                // get active object
                final AbstractObject activeObject = mStyleViewManager.getActiveObject();
                // Column styles only apply when the active selection lies inside a cell of this
                // very table.
                final Object object = activeObject.getElement();

                // if its element is a content element
                if (object instanceof ContentElement) {
                    // get its parent cell
                    final Cell parentCell = ElementFinder.getParentCell((Element) ((ContentElement) object));

                    // if the cell exists and it has the same parentTable
                    if ((parentCell != null) && (parentCell.getParentTable().equals(styleElement))) {
                        // get the column for the parent cell
                        final Column column = AbstractCellStyle.getColumn(parentCell);

                        // create column composites
                        try {
                            // Clearing this flag stops re-entry. The recursive call below passes
                            // the table again as styleElement, which would reach this branch and
                            // call it again without end. The finally block turns the column search
                            // back on for the sibling styles that follow.
                            options.setSearchInColumnStyle(false);

                            this.createCompositesForColumnChildrenStylesComposites(styleType, (ContentElement) styleElement,
                                    (ColumnStyle) column.getStyle(), column, options);
                        } finally {
                            // set searching for column
                            options.setSearchInColumnStyle(true);
                        }
                    }
                }
            }

            // for all sub-styles
            for (final AbstractStyle<?> substyle : (Iterable<AbstractStyle<?>>) (Iterable<?>) style.childElementsStylesByPriority()) {
                // if the numbering of the parent style is accepted:
                if ((this.numberingMatcherAccepted(substyle, options) == true)
                        // if the style has no name
                        && (Utils.isEmpty(substyle.getName()) == true)
                        // if the style can be added
                        && (StyleViewStyleHelper.canAcceptChildStyle(
                                (ContentElement) mStyleViewManager.getActiveElement(substyle), styleElement, substyle) == true)) {
                    // check if the style is of the specified type
                    if ((substyle.getClass().equals(styleType) == true)
                            // or if column style in possible in cell
                            || ((substyle instanceof ColumnStyle) && (CellStyle.class.equals(styleType)))) {
                        // if yes - create its composite
                        this.createStyleComposite(substyle, styleElement, false, options);
                    }

                    // check that the style has sub-styles and create their composites
                    this.createCompositesForChildrenStyles(styleType, substyle, styleElement, options);

                    // check that the style has parent and create its composites
                    if (this.checkParentLoop(substyle) == true) {
                        this.createCompositeForParentStyle(styleType, substyle.getParent(), styleElement,
                                options);
                    }
                }
            }
        }

        /**
         * Creates the composite for a parent style and its further parents.
         *
         * @param styleType The style type.
         * @param styleParent The parent style to process.
         * @param abstractElement The element for which the further styles should be created.
         * @param options Additional options for the creation process.
         */
        private void createCompositeForParentStyle(Class styleType, Style<?> styleParent, AbstractElement abstractElement,
                StyleCompositeCreationOptions options) {
            // The parent walk ends when a style has no parent.
            if (styleParent != null) {
                // if get a parent style of a specified type
                if ((styleParent.getClass().equals(styleType) == true) && (options.isOnlyChildStylesFromParentStyles() == false)) {
                    // create its composite
                    this.createStyleComposite(styleParent, abstractElement, true, options);
                }

                // set state of the option variable
                final boolean onlyChildStylesFromParentStyles = options.isOnlyChildStylesFromParentStyles();

                // The caller's flag is saved and cleared only for the children of this parent
                // style, then restored. If a caller set it, the parent styles further up are still
                // not shown as composites themselves, but their children always are.
                try {
                    // reset option
                    options.setOnlyChildStylesFromParentStyles(false);

                    // create composites for the styles children
                    this.createCompositesForChildrenStyles(styleType, styleParent, abstractElement, options);
                } finally {
                    // revert settings
                    options.setOnlyChildStylesFromParentStyles(onlyChildStylesFromParentStyles);
                }

                // get parent style and create its composites
                this.createCompositeForParentStyle(styleType, styleParent.getParent(), abstractElement, options);
            }
        }

        /**
         * Creates and stores a style composite. If responsive page mode is active, the composites for the active style
         * variants are created first. An empty style (no local property values, no parent, no matcher and no variants)
         * is skipped unless createEmpty is set.
         *
         * @param style The style for which the input should be set.
         * @param styleElement The element for which the style is created.
         * @param createEmpty If true, the style will be created even it does not have properties.
         * @param options Additional options for the creation process.
         */
        private void createStyleComposite(Style<?> style, AbstractElement styleElement, boolean createEmpty,
                StyleCompositeCreationOptions options) {

            // if style is empty then return
            if ((createEmpty == false) && (style.getLocalPropertyValues().isEmpty() == true) // check property values
                    && (Utils.isEmpty(style.getParentName()) == true) // check parent
                    && (style.getElementMatcher() == null) // check matcher
                    // check variants
                    && (style.getVariants().iterator().hasNext() == false)) {
                // Styles with no local values, no parent name, no element matcher and no variants
                // add nothing to the view. They are dropped unless the caller asks for them, as it
                // does for the element's own style and for parent styles.
                return;
            }

            // get additional flags
            final boolean dynamic = options.isDynamic();
            // Inside a dynamic style scope the composite goes into that scope's section client,
            // otherwise into the tab itself.
            final Composite parentComposite = (options.getAlternativeParentComposite() != null)
                    ? options.getAlternativeParentComposite() : mTabComposite;

            // get style info for the style
            final StyleInfo styleInfo = StyleViewStyleHelper.findStyleInfo(style, styleElement);

            // save style - style info relationship
            AppliedStylesCTabItem.this.storeStyleInfo(style, styleInfo);

            // Variant composites are added to the same parent before the style's own composite, so
            // they appear ahead of it.
            if (mStyleViewManager.isResponsivePageModeActive())
                createStyleVariantsComposites((AbstractStyle) style, parentComposite, dynamic);

            // create style composite
            StyleComposite styleComposite = null;

            // if the style's element is a part
            if (styleInfo.getElement() instanceof Part) {
                // Styles whose info points to a part come from a style collection and get the
                // collection-specific composite. All other styles get the plain style composite.
                styleComposite = new StyleCollectionStyleComposite<>(parentComposite, getFormToolkit(), mStyleViewManager,
                        (AbstractStyle) style, mInfoProvider, SWT.DOUBLE_BUFFERED, dynamic);
            } else {
                styleComposite =
                        new StyleComposite<>(parentComposite, getFormToolkit(), mStyleViewManager, (AbstractStyle) style,
                                mInfoProvider, SWT.DOUBLE_BUFFERED, dynamic);
            }
            // Input is set only after construction. The composite is then stored so the tab can
            // keep track of everything it created.
            styleComposite.setInput();

            // store the composite in the collection
            AppliedStylesCTabItem.this.storeStyleComposite(styleComposite);
        }

        /**
         * Creates style-variant composites if responsive page is activated.
         *
         * @param <E> The content element type.
         * @param <S> The style type.
         * @param <V> The style variant type.
         * @param style The style whose active variants are shown.
         * @param parentComposite The composite to add the variant composites to.
         * @param dynamic Whether the style comes from a dynamic style reference.
         */
        private <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void createStyleVariantsComposites(
                S style, Composite parentComposite, boolean dynamic) {

            // The manager decides which variants are active. An empty list creates nothing.
            @SuppressWarnings("unchecked")
            List<V> activeStyleVariants = mStyleViewManager.getActiveStyleVariants(style);
            for (V styleVariant : activeStyleVariants) {
                StyleVariantComposite<E, S, V> styleVariantComposite = new StyleVariantComposite<>(mStyleViewManager, parentComposite,
                        getFormToolkit(), styleVariant, style, mInfoProvider, SWT.DOUBLE_BUFFERED, dynamic);
                // Each variant composite gets its input and is stored like a style composite.
                styleVariantComposite.setInput();

                // store the composite in the collection
                AppliedStylesCTabItem.this.storeStyleComposite(styleVariantComposite);
            }
        }

        /**
         * Creates the composites for a column: its dynamic styles, its style and the style's parents.
         *
         * @param styleElement The element for which to fetch the column.
         * @param column The column element for which to get the styles.
         * @param options Additional options for the creation process.
         */
        private void createColumnStyleComposites(ContentElement styleElement, Column column,
                StyleCompositeCreationOptions options) {
            // create column dynamic styles
            this.createDynamicColumnStylesComposites(styleElement, column, options);

            // get style from column and create its composite
            final ColumnStyle columnStyle = (ColumnStyle) column.getStyle();
            // The column style itself is skipped when empty. Its parents are always shown.
            this.createStyleComposite((Style) columnStyle, (AbstractElement) styleElement, false, options);

            // get parent style from it and create its composite
            this.createColumnStyleParentComposites(styleElement, (ColumnStyle) columnStyle.getParent(), options);
        }

        /**
         * Creates the dynamic styles for column.
         *
         * @param styleElement The element for which to fetch the column.
         * @param column The column element for which to get the styles.
         * @param options Additional options for the creation process.
         */
        private void createDynamicColumnStylesComposites(ContentElement styleElement, Column column,
                StyleCompositeCreationOptions options) {
            // get all the column's dynamic styles
            final List<DynamicStyleRef> dsrs = column.getAllVisibleDynamicStyleReferencesForAllInstances();

            // Unlike content element dynamic styles, column dynamic styles are not filtered by
            // style type. Every non-null one gets a group.
            if (Utils.isEmpty(dsrs) == false) {
                // for the referenced styles
                for (final DynamicStyleRef dsr : dsrs) {
                    // get the style
                    final AbstractStyle style = dsr.getStyle();

                    // A reference whose style cannot be resolved is skipped.
                    if ((style != null)) {
                        // create the dynamic styles composite
                        final DynamicStyleRefComposite composite = new DynamicStyleRefComposite(mTabComposite, getFormToolkit(),
                                dsr, mStyleViewManager, mInfoProvider, SWT.DOUBLE_BUFFERED, styleElement);
                        composite.setInput();
                        AppliedStylesCTabItem.this.storeStyleComposite(composite);

                        // Column dynamic styles nest their parent chain under their own composite.
                        // The dynamic flag and the alternative parent are reset afterwards.
                        try {
                            // set options for dynamic style
                            options.setDynamic(true);
                            options.setAlternativeParentComposite((Composite) composite.getSection().getClient());

                            // create composite for the dynamic styles parent styles
                            this.createColumnStyleParentComposites(styleElement, (ColumnStyle) style, options);

                        } finally {
                            // unset dynamic style
                            options.setAlternativeParentComposite(null);
                            options.setDynamic(false);
                        }
                    }
                }
            }
        }

        /**
         * Creates column's parent style.
         *
         * @param styleElement The element for which the further styles should be created.
         * @param parentStyle The parent column style to process.
         * @param options Additional options for the creation process.
         */
        private void createColumnStyleParentComposites(ContentElement styleElement, ColumnStyle parentStyle,
                StyleCompositeCreationOptions options) {
            // The column parent chain is walked to its end, and each parent is shown even if it
            // has no properties.
            if (parentStyle != null) {
                // create parent style's composite
                this.createStyleComposite((Style) parentStyle, (AbstractElement) styleElement, true, options);

                // get the further column's style parent
                this.createColumnStyleParentComposites(styleElement, (ColumnStyle) parentStyle.getParent(), options);
            }
        }

        /**
         * Creates the composites for the children styles of a column style and of its parent styles, including the
         * column's dynamic styles if not already processing a dynamic style.
         *
         * @param styleType The style type.
         * @param styleElement The style element whose styles should be shown.
         * @param style The column style from which to get the children styles.
         * @param column The column which has the styles.
         * @param options Additional options for the creation process.
         */
        private void createCompositesForColumnChildrenStylesComposites(Class styleType, ContentElement styleElement,
                ColumnStyle style, Column column, StyleCompositeCreationOptions options) {
            // if it is not a dynamic style
            if (options.isDynamic() == false) {
                // show composites for dynamic children styles
                this.createColumnDynamicChildrenStylesComposites(styleElement, styleType, column, options);
            }

            // create composites for children styles
            this.createCompositesForChildrenStyles(styleType, (Style) style, (AbstractElement) styleElement, options);

            // create composites for parent style parents
            this.createColumnStyleParentChildrenStylesComposites(styleType, (AbstractElement) styleElement,
                    (ColumnStyle) style.getParent(), options);
        }

        /**
         * Shows children column styles when column has dynamic styles.
         *
         * @param styleElement The content element on which this children column styles (and their parents) should be
         *            shown.
         * @param styleType The style type.
         * @param column The column which has styles.
         * @param options Additional options for the creation process.
         */
        private void createColumnDynamicChildrenStylesComposites(ContentElement styleElement, Class styleType, Column column,
                StyleCompositeCreationOptions options) {
            // get column dynamic styles composites
            final List<DynamicStyleRef> dsrs = column.getAllVisibleDynamicStyleReferencesForAllInstances();

            // if column has such styles
            if (Utils.isEmpty(dsrs) == false) {
                // for all column's dynamic styles
                for (final DynamicStyleRef dsr : dsrs) {
                    // get the style
                    final AbstractStyle<?> style = dsr.getStyle();

                    // if style is not null and is column style
                    if ((style != null) && (style instanceof ColumnStyle)) {
                        // create separate composites group for the dynamic style
                        final DynamicStyleRefComposite composite = new DynamicStyleRefComposite(mTabComposite, getFormToolkit(),
                                dsr, mStyleViewManager, mInfoProvider, SWT.DOUBLE_BUFFERED, styleElement);
                        composite.setInput();
                        AppliedStylesCTabItem.this.storeStyleComposite(composite);

                        // Nested children are created with the dynamic flag set. This is what
                        // keeps the recursive call from walking the column's dynamic styles a
                        // second time.
                        try {
                            // set options for dynamic style
                            options.setDynamic(true);
                            options.setAlternativeParentComposite((Composite) composite.getSection().getClient());

                            // create children styles composites
                            this.createCompositesForColumnChildrenStylesComposites(styleType, styleElement, (ColumnStyle) style,
                                    column, options);

                        } finally {
                            // unset dynamic style
                            options.setAlternativeParentComposite(null);
                            options.setDynamic(false);
                        }
                    }
                }
            }
        }

        /**
         * Shows column's children style's parent styles.
         *
         * @param styleType The style type.
         * @param styleElement The element for which to show the styles.
         * @param parentStyle The parent style to process.
         * @param options Additional options for the creation process.
         */
        private void createColumnStyleParentChildrenStylesComposites(Class styleType, AbstractElement styleElement,
                ColumnStyle parentStyle, StyleCompositeCreationOptions options) {
            // Only the children of each column parent style are shown here, not the parent styles
            // themselves.
            if (parentStyle != null) {
                // create parent styles children styles composites
                this.createCompositesForChildrenStyles(styleType, (Style) parentStyle, styleElement, options);

                // create parent styles parents styles composites
                this.createColumnStyleParentChildrenStylesComposites(styleType, styleElement,
                        (ColumnStyle) parentStyle.getParent(), options);
            }
        }

        /**
         * Tests if a style is testable due to the numbering matcher. If the style has a numbering matcher set and the
         * matcher has to be tested, it will be only accepted if it is a paragraph style and the matcher accepts the
         * paragraph from which this style has been called.
         *
         * @param style The style which is tested for acceptance.
         * @param options Additional options for the creation process.
         * @return True if the style is/can be accepted, else false.
         */
        public boolean numberingMatcherAccepted(Style<?> style, StyleCompositeCreationOptions options) {
            // if we have to test, if it is possible for paragraph to reference the style
            if ((options.shouldAcceptMatcher() == true) && (StyleHelper.isParNumberingMatcherSet(style) == true)) {
                // if style is not a para-child style
                if ((style instanceof ParStyle) == false) {
                    // numbering matcher cannot be used so the style will be not accepted
                    return false;
                }
                // if the paragraph to accept exists
                final Par parToAccept = options.getParToAccept();

                // Without a paragraph to test against, a ParStyle with a numbering matcher is
                // accepted.
                if ((parToAccept != null) && (style.getElementMatcher().matches(parToAccept) == false)) {
                    // numbering matcher is set but does not accept the paragraph so the style will be not accepted
                    return false;
                }
            }
            // Styles without a paragraph numbering matcher, or any style outside a numbering
            // scope, are always accepted.
            return true;
        }

        /**
         * Checks that the parent of the style is not the style itself in order to prevent looping.
         *
         * @param style Style to check.
         * @return False if the style is its own parent, else true.
         */
        private boolean checkParentLoop(Style<?> style) {
            // if recursion
            if (style.equals(style.getParent()) == true) {
                // Returning false makes every caller skip the parent walk, so a self-parented
                // style does not recurse forever.
                return false;
            }
            // Only a style that is its own direct parent is caught here. Longer parent chains are
            // walked by the recursive callers until getParent returns null.
            return true;
        }
    }

}
