/*
 * Supplies a style picker whose buttons preview table styles. The factory creates the renderer and
 * the model, and both receive the same defaults provider. The renderer builds a sample document
 * for each style, and the model exposes a fixed button size and the table view inside each
 * preview.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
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

public class TableStyleButtonController extends AbstractStyleToolController<TableStyleButtonController, TableStyleButtonController.Model>
{
	public TableStyleButtonController(Action action, FormatterFactory formatterFactory,
                                      final int widthMpt, final int heightMpt, DefaultStylesProvider stylesProvider)
	{
        // The width and height in mpt become the fixed size of every button.
        super(action, formatterFactory, new ModelFactory(Point.valueOf(widthMpt, heightMpt), stylesProvider));
	}

    @Override
    protected Collection<? extends Style> getDefaultStyles()
    {
        // No built-in styles are added, so only the styles passed to the model are offered.
        return Collections.EMPTY_LIST;
    }

    private static class ModelFactory extends AbstractModelFactory<Model, TableStyle>
    {
        private final Point mButtonSize;

        ModelFactory(Point buttonSize, DefaultStylesProvider stylesProvider)
        {
            mButtonSize = buttonSize;
            // Sets the defaults provider on a field that the base factory declares; createRenderer
            // hands it to each renderer.
            mStylesProvider = stylesProvider;
        }

        @Override
        protected Model createModel(List<String> styleNames, List<TableStyle> styles, AbstractRenderer<TableStyle> renderer)
        {
            return new Model(this, styleNames, styles, mButtonSize, renderer);
        }

        @Override
        protected AbstractRenderer<TableStyle> createRenderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts)
        {
            return new Renderer(formatterFactory, requiredFonts, mStylesProvider);
        }
    }

    static class Renderer extends AbstractRenderer<TableStyle>
    {
        Renderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts, DefaultStylesProvider stylesProvider)
        {
            super(formatterFactory, requiredFonts, stylesProvider);
        }

        protected Document createTestDocument(String styleName, TableStyle style)
        {
            // Each preview is a document built from the style name and the style, with null passed
            // as the third argument.
            return StyleToDocumentFactories.createDocument(styleName, (AbstractStyle) style, null);
        }
    }

    public static class Model extends AbstractStyleButtonToolModel<TableStyleButtonController, TableStyle>
    {
        private final Point mButtonSize;

        public Model(AbstractModelFactory<? extends AbstractStyleToolModel, TableStyle> factory,
                List<String> names, List<TableStyle> styles, Point buttonSize, AbstractRenderer<TableStyle> renderer)
        {
            super(factory, names, styles, renderer);
            mButtonSize = buttonSize;
        }

        @Override
        public Point getButtonSize()
        {
            return mButtonSize;
        }

        public ParentedView getView(int index)
        {
            // Returns the first TableView inside the base class's preview view rather than that
            // view itself.
            return ViewFinder.findFirstView(super.getView(index), TableView.class);
        }
    }
}
