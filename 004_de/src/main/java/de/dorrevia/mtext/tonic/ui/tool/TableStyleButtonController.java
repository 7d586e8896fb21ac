package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.TableView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Controller class for the table style tool.
 */
public class TableStyleButtonController extends AbstractStyleToolController<TableStyleButtonController, TableStyleButtonController.Model> {
    /**
     * Toolbar's model.
     */
    public static class Model extends AbstractStyleButtonToolModel<TableStyleButtonController, TableStyle> {

        /** Size (in 1/1000 point) of the button. */
        private final Point mButtonSize;

        /**
         * Creates new instance.
         * @param modelFactory data for the tool buttons
         * @param names       list of names that are shown to the user
         * @param styles      list of table styles
         * @param buttonSize  the size to use for the buttons
         * @param renderer    the document renderer to render the table style
         */
        public Model(AbstractModelFactory<? extends AbstractStyleToolModel, TableStyle> modelFactory, List<String> names, List<TableStyle> styles,
                     Point buttonSize, AbstractRenderer<TableStyle> renderer) {
            super(modelFactory, names, styles, renderer);
            mButtonSize = buttonSize;
        }

        @Override
        public Point getButtonSize() {
            return mButtonSize;
        }

        /**
         * {@inheritDoc}
         * <p>This method retrieves from the view of the model instance the first inner table view</p>
         */
        @Override
        public ParentedView getView(int index) {
            // The base view contains the demo document. The first table view inside it is
            // returned.
            final ParentedView containerView = super.getView(index);
            return ViewFinder.findFirstView(containerView, TableView.class);
        }
    }

    private static class ModelFactory extends AbstractModelFactory<Model, TableStyle> {
        /** Size of the buttons (in 1/1000 point). */
        private final Point mButtonSize;

        /**
         * Creates new instance.
         * @param buttonSize           size of the buttons used for this tool to choose the table style
         * @param defaultStylesProvider provider of the default styles
         */
        ModelFactory(Point buttonSize, DefaultStylesProvider defaultStylesProvider) {
            mButtonSize = buttonSize;
            // The field belongs to the base factory. It must be set here because createRenderer
            // passes it to every renderer.
            mStylesProvider = defaultStylesProvider;
        }

        @Override
        protected Model createModel(List<String> names, List<TableStyle> styles, AbstractRenderer<TableStyle> renderer) {
            return new Model(this, names, styles, mButtonSize, renderer);
        }

        @Override
        protected AbstractRenderer<TableStyle> createRenderer(FormatterFactory formatterFactory, Set<FontMetricsKey> fontKeys) {
            return new Renderer(formatterFactory, fontKeys, mStylesProvider);
        }
    }

    static class Renderer extends AbstractRenderer<TableStyle> {

        /**
         * Creates new instance.
         *
         * @param formatterFactory factory for formatters
         * @param fonts            fonts required by documents of the renderer
         * @param stylesProvider   provider of the default styles
         */
        Renderer(FormatterFactory formatterFactory, Set<FontMetricsKey> fonts, DefaultStylesProvider stylesProvider) {
            super(formatterFactory, fonts, stylesProvider);
        }

        @Override
        protected Document createTestDocument(String styleName, TableStyle tableStyle) {
            // Each style is previewed in a document built from its name and the style, with no
            // third argument.
            return StyleToDocumentFactories.createDocument(styleName, tableStyle, null);
        }
    }

    /**
     * Create new instance for the given styles.
     * @param action a table insertions action
     * @param formatterFactory factory for formatters
     * @param buttonExpectedWidth width of the button (where the table demo view is shown) in 1/1000 point
     * @param buttonExpectedHeight height of the button (where the table demo view is shown) in 1/1000 point
     * @param stylesProvider provider of the default styles
     */
    public TableStyleButtonController(Action action, FormatterFactory formatterFactory, int buttonExpectedWidth, int buttonExpectedHeight,
                                      DefaultStylesProvider stylesProvider) {
        // All buttons share one size in 1/1000 point, built from the expected width and height.
        super(action, formatterFactory, new ModelFactory(Point.valueOf(buttonExpectedWidth, buttonExpectedHeight), stylesProvider));
    }

    @Override
    protected Collection<? extends Style> getDefaultStyles() {
        // This tool offers no default table styles. The returned list is immutable.
        return Collections.EMPTY_LIST;
    }
}
