/*
 * Sets up a style button tool for numbering styles, whose previews are drawn into sample documents
 * of one fixed size. The constructor turns the given width and height into a Point and hands a
 * ModelFactory to the base controller. The factory passes that same size to every Model it creates
 * and to its Renderer, which builds one sample document per style. The Model narrows each preview
 * view to its first ContainerView.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NumberingStyleButtonController extends
        AbstractStyleToolController<NumberingStyleButtonController, NumberingStyleButtonController.Model>
{
    public NumberingStyleButtonController(
        Action action,
        FormatterFactory formatterFactory,
        int widthMpt,
        int heightMpt,
        DefaultStylesProvider stylesProvider)
    {
        // Width and height go unchanged into Point.valueOf, and the factory shares that single
        // Point between model and renderer, so button size and preview size stay equal.
        super(action, formatterFactory, new ModelFactory(Point.valueOf(widthMpt, heightMpt), stylesProvider));
    }

    @Override
    protected Collection<? extends Style> getDefaultStyles() {
        // The base controller takes its default styles from the numbering defaults.
        return Numbering.getNumberingDefaultStyles();
    }

    public static class Model
            extends AbstractStyleButtonToolModel<NumberingStyleButtonController, NumberingStyle>
    {
        private final Point mButtonSize;

        public Model(
            AbstractModelFactory<? extends AbstractStyleToolModel,
            NumberingStyle> factory,
            List<String> names,
            List<NumberingStyle> styles,
            Point buttonSize,
            AbstractRenderer<NumberingStyle> renderer)
        {
            super(factory, names, styles, renderer);
            mButtonSize = buttonSize;
        }

        public ParentedView getView(int index) {
            // Searches the base view for its first ContainerView and returns that instead of the
            // whole view.
            return ViewFinder.findFirstView(super.getView(index), ContainerView.class);
        }

        @Override
        public Point getButtonSize() {
            return mButtonSize;
        }
    }

    private static class ModelFactory
            extends AbstractModelFactory<NumberingStyleButtonController.Model, NumberingStyle>
    {
        private final Point mButtonSize;

        ModelFactory(Point buttonSize, DefaultStylesProvider stylesProvider) {
            mButtonSize = buttonSize;
            // Sets the inherited provider field, which createRenderer passes on to each Renderer.
            mStylesProvider = stylesProvider;
        }

        @Override
        protected NumberingStyleButtonController.Model createModel(
            List<String> styleNames,
            List<NumberingStyle> styles,
            AbstractRenderer<NumberingStyle> renderer)
        {
            // The factory passes itself, so each model refers back to the factory that made it.
            return new NumberingStyleButtonController.Model(
                this, styleNames, styles, mButtonSize, renderer);
        }

        @Override
        protected AbstractRenderer<NumberingStyle> createRenderer(
            FormatterFactory formatterFactory,
            Set<FontMetricsKey> requiredFonts)
        {
            // The renderer receives the same button size and styles provider held by this factory.
            return new Renderer(formatterFactory, requiredFonts, mButtonSize, mStylesProvider);
        }
    }

    static class Renderer extends AbstractRenderer<NumberingStyle> {
        private final Point mSize;

        Renderer(
            FormatterFactory formatterFactory,
            Set<FontMetricsKey> requiredFonts,
            Point size,
            DefaultStylesProvider stylesProvider)
        {
            super(formatterFactory, requiredFonts, stylesProvider);
            mSize = size;
        }

        @Override
        protected Document createTestDocument(String styleName, NumberingStyle style) {
            // Each style name and style become one sample document sized to mSize.
            return StyleToDocumentFactories.createDocument(styleName, style, mSize);
        }
    }
}
