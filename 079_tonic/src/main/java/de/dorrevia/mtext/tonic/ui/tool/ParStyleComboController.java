/*
 * Runs a combo box of paragraph styles, keeping its current entry in step with the style held in
 * the action's PARAMETER property. The constructor gives the base controller a ModelFactory, which
 * builds the Model and a Renderer that draws each style into a test document. Named styles are
 * matched against the combo entries by name. Unnamed styles are matched through the name of their
 * first child span style. The only special case is the PAR_STYLE_NONE constant, which selects the
 * first entry.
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

/**
 * UI-controller for paragraph-styles.
 */
public class ParStyleComboController
        extends AbstractStyleToolController<ParStyleComboController, ParStyleComboController.Model> {

    public ParStyleComboController(Action action, FormatterFactory formatterFactory, Point size, DefaultStylesProvider stylesProvider) {
        super(action, formatterFactory, new ModelFactory(size, stylesProvider));
    }

    @Override
    protected Collection<? extends Style> getDefaultStyles() {
        // Returns an empty list, so this controller adds no default styles of its own.
        return Collections.emptyList();
    }

    @Override
    protected void applyValues(List<Object> values) {
        super.applyValues(values);
        // The style is read only after the base class has applied the values, so the lookup
        // searches the new list; a null parameter changes no selection here.
        Style value = (Style) getAction().getProperty(Action.PARAMETER);
        if (value != null) {
            selectValue(getAction(), value);
        }
    }

    /**
     * Only unnamed entries are checked, using the name of their first child span style, and the
     * first match wins. Example: for entries [named "Body", unnamed with span "Emph"] and
     * styleName "Emph", the result is 1; with no match it is -1.
     */
    private static int getComboSpanStyleIndex(List<Object> values, String styleName) {
        for (int i = 0; i < values.size(); i++) {
            AbstractStyle style = (AbstractStyle) ((UIPropertyValue) values.get(i))
                    .getPropertyValue();
            if (style.getName() == null) {
                SpanStyle spanStyle = getChildSpanStyle(style);
                if (spanStyle != null && spanStyle.getName() != null
                        && spanStyle.getName().equals(styleName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void selectComboStyle(UIElement action, String styleName, boolean isSpanStyle) {
        List<Object> values = action.getProperty(Action.VALUES);
        // Without a VALUES list nothing can match, so the selection is cleared.
        if (values == null){
            setCurrent(-1);
            return;
        }
        if (isSpanStyle) {
            setCurrent(getComboSpanStyleIndex(values, styleName));
        } else {
            // The loop does not stop at a match, so with duplicate names the last matching index
            // wins; with no match nothing is selected (-1).
            int index = -1;
            for (int i = 0; i < values.size(); i++) {
                AbstractStyle value = (AbstractStyle) ((UIPropertyValue) values.get(i)).getPropertyValue();
                if (value.getName() != null && value.getName().equals(styleName)) {
                    index = i;
                }
            }
            setCurrent(index);
        }
    }

    /**
     * Returns the first child that is a SpanStyle, or null when the style has no child styles or
     * none of them is a SpanStyle.
     */
    private static SpanStyle getChildSpanStyle(AbstractStyle<?> style) {
        if (!style.hasChildElementStyles()) {
            return null;
        }
        for (Style<?> childStyle : style.getChildElementsStyles()) {
            if (childStyle instanceof SpanStyle) {
                return (SpanStyle) childStyle;
            }
        }
        return null;
    }

    @Override
    protected void selectValue(UIElement action, Style style) {
        // A named style is searched by its own name. An unnamed style is searched by the name of
        // its span child, or gives -1 when that span is unnamed. An unnamed style without a span
        // child is handled below.
        AbstractStyle test = (AbstractStyle) style;
        if (test.getName() == null) {
            SpanStyle spanStyle = getChildSpanStyle(test);
            if (spanStyle != null) {
                if (spanStyle.getName() != null) {
                    selectComboStyle(action, spanStyle.getName(), true);
                } else {
                    setCurrent(-1);
                }
            } else {
                // This is a reference comparison, so only the PAR_STYLE_NONE instance itself
                // selects entry 0; any other unnamed style without a span child selects nothing.
                setCurrent(style == ActionStateManager.PAR_STYLE_NONE ? 0 : -1);
            }
        } else {
            selectComboStyle(action, test.getName(), false);
        }
    }

    @Override
    protected void setActionData(Object data) {
        getAction().setProperty(Action.PARAMETER, data, false);
    }

    private static class ModelFactory
            extends AbstractStyleToolController.AbstractModelFactory<ParStyleComboController.Model, AbstractStyle> {
        private final Point mSize;

        ModelFactory(Point size, DefaultStylesProvider stylesProvider) {
            mSize = size;
            mStylesProvider = stylesProvider;
        }

        protected ParStyleComboController.Model createModel(List<String> styleNames, List<AbstractStyle> styles,
                                                            AbstractRenderer<AbstractStyle> renderer) {
            return new ParStyleComboController.Model(this, styleNames, styles, renderer, mSize);
        }

        protected AbstractRenderer<AbstractStyle> createRenderer(FormatterFactory formatterFactory,
                                                                 Set<FontMetricsKey> requiredFonts) {
            // The renderer keeps the configured height but gets Integer.MAX_VALUE as width, so
            // only the height limits a rendered sample; the Model still reports the unchanged
            // size.
            return new Renderer(formatterFactory, requiredFonts,
                    Point.valueOf(Integer.MAX_VALUE, mSize.getY()), mStylesProvider);
        }
    }

    private static class Renderer extends AbstractStyleToolController.AbstractRenderer<AbstractStyle> {

        private final Point mSize;

        Renderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts,
                        Point size, DefaultStylesProvider stylesProvider) {
            super(formatterFactory, requiredFonts, stylesProvider);
            mSize = size;
        }

        @Override
        protected Document createTestDocument(String styleName, AbstractStyle style) {
            return StyleToDocumentFactories.createDocument(styleName, style, mSize);
        }


        @Override
		protected Set<FontMetricsKey> getRequiredFonts(Document document, FontMetricsManager manager) {
        	// The fonts needed come from the first span of the test document: its family is mapped
        	// through the manager's font name, and its font style is added, giving one key. A
        	// document without spans falls back to the base class.
        	Span span = ElementFinder.findFirstSpan(document);
        	if (span != null) {
        		String family = span.getStyle().getFontFamily().getFamily();
        		return Collections.singleton(new FontMetricsKey(manager.getFontName(family), span.getStyle().getFontStyle().getStyle()));
        	}
        	return super.getRequiredFonts(document, manager);
		}
        
        
    }

    public static class Model extends AbstractStyleButtonToolModel<ParStyleComboController, AbstractStyle> {

        private final Point mSize;

        private Model(AbstractModelFactory<? extends AbstractStyleToolModel, AbstractStyle> factory,
                             List<String> styleNames, List<AbstractStyle> styles, AbstractRenderer<AbstractStyle> renderer, Point size) {
            super(factory, styleNames, styles, renderer);
            mSize = size;
        }

        public Point getButtonSize() {
            return mSize;
        }

    }
}
