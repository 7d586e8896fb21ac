/*
 * Drives a combo box of paragraph styles. A nested factory builds the model and a renderer that
 * previews each style at the configured height with unbounded width. The controller maps the
 * action's current style back to a combo index: named styles are matched by their own name,
 * unnamed ones by the name of their first child span style. Choosing an entry writes its data back
 * to the action's PARAMETER property, the same property applyValues reads to restore the
 * selection.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.ActionStateManager;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ParStyleComboController extends AbstractStyleToolController<ParStyleComboController, ParStyleComboController.Model>
{
    private static class ModelFactory extends AbstractStyleToolController.AbstractModelFactory<Model, AbstractStyle>
    {
        /**
         * Given to every model as its button size; the renderer uses only its height.
         */
        private final Point mSize;

        ModelFactory(Point size, DefaultStylesProvider stylesProvider)
        {
            mSize = size;
            // mStylesProvider is inherited rather than declared here; createRenderer passes it on
            // to each renderer.
            mStylesProvider = stylesProvider;
        }

        @Override
        protected Model createModel(List<String> styleNames, List<AbstractStyle> styles, AbstractRenderer<AbstractStyle> renderer)
        {
            return new Model(this, styleNames, styles, renderer, mSize);
        }

        @Override
        protected AbstractRenderer<AbstractStyle> createRenderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts)
        {
            // The preview width is Integer.MAX_VALUE and only the height comes from the configured
            // size, e.g. a size of 120x24 gives previews of MAX_VALUE x 24.
            return new Renderer(formatterFactory, requiredFonts, Point.valueOf(Integer.MAX_VALUE, mSize.getY()), mStylesProvider);
        }
    }

    /**
     * Constructor
     */
    public ParStyleComboController(Action action, FormatterFactory formatterFactory, Point size, DefaultStylesProvider stylesProvider)
    {
        super(action, formatterFactory, new ModelFactory(size, stylesProvider));
    }

    protected Collection<? extends Style> getDefaultStyles()
    {
        // This controller adds no default styles of its own.
        return Collections.emptyList();
    }

    @Override
    protected void applyValues(List<Object> values)
    {
        super.applyValues(values);
        // Selection runs after the base call, so it sees whatever list that call applied.
        Style value = (Style)getAction().getProperty(Action.PARAMETER);

        // With no PARAMETER style, the selection is left as the base call left it.
        if (value != null)
        {
            selectValue(getAction(), value);
        }
    }

    /**
     * Returns the first entry whose own name is null and whose first child span style is named
     * styleName, or -1. Entries [named "Body", unnamed with span "Emph"] and styleName "Emph" give
     * 1. Each value must be a UIPropertyValue holding an AbstractStyle, or the cast fails.
     */
    private static int getComboSpanStyleIndex(List<Object> values, String styleName)
    {
        for (int i = 0; i < values.size(); i++)
        {
            AbstractStyle style = (AbstractStyle)((UIPropertyValue)values.get(i)).getPropertyValue();
            // Named entries are skipped, so a paragraph style sharing the span style's name is
            // never chosen here.
            if (style.getName() == null)
            {
                SpanStyle spanStyle = getChildSpanStyle(style);
                if (spanStyle != null && spanStyle.getName() != null)
                {
                    if (spanStyle.getName().equals(styleName))
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private void selectComboStyle(UIElement action, String styleName, boolean isSpanStyle)
    {
        List<Object> values = action.getProperty(Action.VALUES);
        // Without a VALUES list there is nothing to match, so the selection is cleared.
        if (values == null)
        {
            setCurrent(-1);
        }
        else
        {
            // The loop does not break, so the last named match wins. If no entry matches,
            // nothing is selected (-1).
            if (!isSpanStyle)
            {
                int index = -1;
                for (int i = 0; i < values.size(); i++)
                {
                    AbstractStyle value = (AbstractStyle)((UIPropertyValue)values.get(i)).getPropertyValue();
                    if (value.getName() != null && value.getName().equals(styleName))
                    {
                        index = i;
                    }
                }
                setCurrent(index);
            }
            else
            {
                setCurrent(getComboSpanStyleIndex(values, styleName));
            }
        }
    }

    /**
     * Returns the first child style that is a SpanStyle, or null when there are no children or
     * none of them is a span style.
     */
    private static SpanStyle getChildSpanStyle(AbstractStyle style)
    {
        if (!style.hasChildElementStyles())
        {
            return null;
        }

        for (Style<?> childStyle : style.getChildElementsStyles())
        {
            if (childStyle instanceof SpanStyle)
            {
                return (SpanStyle)childStyle;
            }
        }

        return null;
    }

    @Override
    protected void selectValue(UIElement action, Style style)
    {
        // The cast requires every style passed in to be an AbstractStyle.
        AbstractStyle toSelect = (AbstractStyle)style;

        // An unnamed style can only be identified through its span child.
        if (toSelect.getName() == null)
        {
            SpanStyle spanStyle = getChildSpanStyle(toSelect);
            if (spanStyle != null)
            {
                if (spanStyle.getName() != null)
                {
                    selectComboStyle(action, spanStyle.getName(), true);
                }
                else
                {
                    // A span child without a name cannot be matched against any entry.
                    setCurrent(-1);
                }
            }
            else
            {
                // Only the PAR_STYLE_NONE constant itself, compared by identity, maps to index 0;
                // any other unnamed style without a span child clears the selection.
                setCurrent(style == ActionStateManager.PAR_STYLE_NONE ? 0 : -1);
            }
        }
        else
        {
            selectComboStyle(action, toSelect.getName(), false);
        }
    }

    @Override
    protected void setActionData(Object data)
    {
        getAction().setProperty(Action.PARAMETER, data, false);
    }

    public static class Model extends AbstractStyleButtonToolModel<ParStyleComboController, AbstractStyle>
    {
        private final Point mSize;

        private Model(AbstractModelFactory<? extends AbstractStyleToolModel, AbstractStyle> factory, List<String> styleNames, List<AbstractStyle> styles, AbstractRenderer<AbstractStyle> renderer, Point size)
        {
            super(factory, styleNames, styles, renderer);
            mSize = size;
        }

        /**
         * The full configured size is returned unchanged, unlike the renderer, which widens it.
         */
        @Override
        public Point getButtonSize()
        {
            return mSize;
        }
    }

    private static class Renderer extends AbstractStyleToolController.AbstractRenderer<AbstractStyle>
    {
        private final Point mSize;

        Renderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts, Point size, DefaultStylesProvider stylesProvider)
        {
            super(formatterFactory, requiredFonts, stylesProvider);
            mSize = size;
        }

        @Override
        protected Document createTestDocument(String styleName, AbstractStyle style)
        {
            return StyleToDocumentFactories.createDocument(styleName, style, mSize);
        }

        @Override
        protected Set<FontMetricsKey> getRequiredFonts(Document document, FontMetricsManager fontMetricsManager)
        {
            // Only the font of the first span is requested, as a single key; a document without
            // spans falls back to the base computation.
            Span span = ElementFinder.findFirstSpan(document);
            if (span != null)
            {
                String family = span.getStyle().getFontFamily().getFamily();
                // The key pairs the manager's font name for the span's family with the span's font
                // style.
                return Collections.singleton(new FontMetricsKey(fontMetricsManager.getFontName(family), span.getStyle().getFontStyle().getStyle()));
            }
            else
            {
                return super.getRequiredFonts(document, fontMetricsManager);
            }
        }
    }
}
