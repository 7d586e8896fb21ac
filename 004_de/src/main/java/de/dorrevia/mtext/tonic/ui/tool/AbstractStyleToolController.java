package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.format.Formatter;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.LocalizedUIPropertyValue;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base controller for tools which uses styles.
 * 
 * The logical styles are renedered by special renderers
 * which are created at the model.
 * 
 * Renderers report the fonts they need for rendering. When such a font
 * has been loaded, a fresh model is created from the current values
 * and the listeners are notified.
 * 
 * @param <M> model type
 */
public abstract class AbstractStyleToolController<C extends AbstractToolController, M extends AbstractStyleToolController.AbstractStyleToolModel>  extends AbstractToolController<C, M> implements PropertyChangeListener, FontServiceListener
{
    // ****** Inner Classes **********************
    public enum ChangeType
    {
        VALUES,
        SELECTION;
    }

    /**
     * Interface factory for concrete model objects.
     * 
     * A factory for creating render for a style class and a model object.
     * 
     * @param <M> model object to be created
     * @param <S> style object for which a renderer should be created
     */
    protected static abstract class AbstractModelFactory<M extends AbstractStyleToolModel, S extends AbstractStyle>
    {
        /**
         * Shared with every renderer this factory creates. Renderers add the fonts they report,
         * and requiresFont removes each font once it has loaded, so the set holds only the fonts
         * still pending.
         */
        private final Set<FontMetricsKey> mRequiredFonts = new HashSet<FontMetricsKey>();
        /**
         * Set once a model has rendered all its views and never reset. Until then, more fonts may
         * still be reported.
         */
        private boolean mAllViewsLoaded = false;
        
        protected DefaultStylesProvider mStylesProvider;

        /**
         * Only entries that are a UIPropertyValue holding an AbstractStyle are taken; others are
         * skipped. Null values give an empty model. styleNames and styles stay index-aligned.
         */
        M createModel(FormatterFactory formatterFactory, List<Object> values)
        {
            List<String> styleNames= new ArrayList<String>();
            List<S> styles = new ArrayList<S>();
            if (values != null)
            {
                for (Object o : values)
                {
                    if (o instanceof UIPropertyValue 
                            && ((UIPropertyValue)o).getPropertyValue() instanceof AbstractStyle)
                    {
                        UIPropertyValue<S> value = (UIPropertyValue<S>)o;
                        styleNames.add(value.getPropertyName());
                        styles.add(value.getPropertyValue());
                    }
                }
            }
            // The renderer gets this factory's own font set, not a copy, so fonts reported by any
            // model's renderer build up here.
            AbstractRenderer<S> renderer = createRenderer(formatterFactory, mRequiredFonts);
            return createModel(styleNames, styles, renderer);
        }
        
        /**
         * Get, if the font has been required for this factory.
         * If yes, the font is removed from the list of fonts required by this factory.
         * 
         * @param fontKey key of the loaded font
         * @return true if the font has been required for this factory
         */
        boolean requiresFont(FontMetricsKey fontKey)
        {
            // Removing the key makes this return true only once per font, even if the same load is
            // reported again.
            if (mRequiredFonts.isEmpty())
            {
                return false;
            }
            if (mRequiredFonts.remove(fontKey))
            {
                return true;
            }
            return false;
        }

        void setAllViewsLoaded()
        {
            mAllViewsLoaded = true;
        }
        
        boolean isAllFontsLoaded()
        {
            // Both are needed: while views are still unrendered, new fonts may yet be added to an
            // empty set.
            return mAllViewsLoaded && mRequiredFonts.isEmpty();
        }

        protected abstract AbstractRenderer<S> createRenderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts);
        
        protected abstract M createModel(List<String> styleNames, List<S> styles, AbstractRenderer<S> renderer);
    }

    /**
     * Collector for problems appearing while formatting the style preview.
     */
    private static class ExceptionCollector extends ContextExceptionCollector implements PriorityExceptionHandler
    {
    }

    /**
     * Renderer which analyzes a style and builds a dummy document.
     * 
     * This document will be used for style preview in style UI elements.
     * 
     * @param <S> Type of corresponding style
     */
    public static abstract class AbstractRenderer<S extends AbstractStyle>
    {
        protected final FormatterFactory mFormatterFactory;
        private final Set<FontMetricsKey> mRequiredFonts;

        /**
         * Styles for tool model which can be used for constants context if necessary.
         */
        private Iterable<StyleCollection> mStyles;
        
        protected AbstractRenderer(FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts,
                DefaultStylesProvider stylesProvider)
        {
            mFormatterFactory = formatterFactory;
            mRequiredFonts = requiredFonts;
            mStyles = stylesProvider != null ? stylesProvider.getDefaultStyles() : null;
        }

        /**
         * Render the passed style.
         * 
         * @param styleName name of property which holds the style.
         * @param style style to be rendered
         * @return rendered style or null if the style can't be formated.
         */
        protected DocumentView renderStyle(String styleName, S style)
        {
            // mStyles is cast to a List. A list whose first entry is null counts as having no
            // styles.
            boolean stylesDefined = !Utils.isEmpty(mStyles) && ((List<StyleCollection>)mStyles).get(0) != null;
            try
            {
                if (stylesDefined)
                {
                    final Constants.StyleConstantsContext constantsContext = Constants.createContext((List<StyleCollection>)mStyles);
                    // Style constants must resolve while the test document is built and formatted.
                    // The matching pop in the finally runs only when this push happened, which
                    // keeps the registry balanced.
                    ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, constantsContext);
                }
                Document document = createTestDocument(styleName, style);
                if (document != null)
                {
                    // Fonts are recorded before formatting, so a font that is still loading later
                    // triggers a rebuild with a fresh render.
                    mRequiredFonts.addAll(getRequiredFonts(document, mFormatterFactory.getFontMetricsManager()));
                    Language defaultLanguage = LanguageContext.get();
                    // Without a language in the context, Language.DEFAULT is used.
                    FormatterConfiguration config = new FormatterConfiguration(
                            defaultLanguage != null ? defaultLanguage : Language.DEFAULT);
                    config.setPreviewMode(true);
                    Formatter formatter = mFormatterFactory.createFormatter(config);
                    final ExceptionCollector problems = new ExceptionCollector();
                    try
                    {
                        // Formatting problems go to this collector for the duration of the call.
                        // It is popped in the finally even when format throws.
                        ContextRegistry.getInstance().push(ContextExceptionHandler.class, problems);
                        return formatter.format(document, null, null);
                    }
                    catch (FormatterException e)
                    {
                        // A null result is not cached as rendered, so getView tries to render this
                        // style again on its next access.
                        return null;
                    }
                    finally
                    {
                        ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                    }
                }
                return null;
            }
            finally
            {
                if (stylesDefined)
                {
                    ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
                }
            }
        }
        
        protected Set<FontMetricsKey> getRequiredFonts(Document document, FontMetricsManager manager)
        {
            return Collections.EMPTY_SET;
        }
        
        protected abstract Document createTestDocument(String styleName, S style);
    }
    
    /**
     * Base model for a tool can be used for style builders and lists.
     * 
     * C controller type of the tool (needed to pass data object between controller and model)
     * S style class of this model class
     */
    public static abstract class AbstractStyleToolModel<C extends AbstractToolController, S extends AbstractStyle> extends AbstractToolController.Model<C>
    {
        /**
         * -1 means no entry is selected.
         */
        private int mCurrent = -1;

        private final List<S> mValues;
        private final List<String> mNames;
        /**
         * Filled lazily and may be shorter than mValues. A null entry means not yet rendered or
         * rendering failed.
         */
        private final List<DocumentView> mViews;

        protected final AbstractRenderer<S> mRenderer;
        private final AbstractModelFactory<? extends AbstractStyleToolModel, S> mFactory;

        protected AbstractStyleToolModel(AbstractModelFactory<? extends AbstractStyleToolModel, S> factory, List<String> styleNames, List<S> styles, AbstractRenderer<S> renderer)
        {
            mFactory = factory;
            mNames = styleNames;
            mValues = styles;
            mViews = new ArrayList<DocumentView>();
            mRenderer = renderer;
        }

        void setCurrent(int index)
        {
            mCurrent = index;
        }

        public int getCurrent()
        {
            return mCurrent;
        }

        public S getValue(int index)
        {
            return mValues.get(index);
        }

        public String getName(int index)
        {
            return mNames.get(index);
        }

        /**
         * Return the view for the specified choice (containing a style rendered).
         * The style is rendered on first access or if its former rendering failed.
         * 
         * @param index index of the choice
         * @return rendered view or null if the style can't be formated
         */
        public ParentedView getView(int index)
        {
            DocumentView documentView = null; 
            if (index < mViews.size())
            {
                documentView = mViews.get(index);
            }
            if (documentView == null)
            {
                documentView = mRenderer.renderStyle(getName(index), getValue(index));
                // Pads with nulls so set(index) is valid. For example, size 2 and index 4 adds
                // three nulls, giving size 5.
                while (index >= mViews.size())
                {
                    mViews.add(null);
                }
                mViews.set(index, documentView);
                // Runs after every render, so the factory learns as soon as the last view exists.
                checkAllViewsLoaded();
                return documentView;
            }
            return documentView;
        }

        private void checkAllViewsLoaded()
        {
            for (int i = 0; i < mViews.size(); i++)
            {
                if (mViews.get(i) == null)
                {
                    // one view has not been rendered yet
                    return;
                }
            }
            // Reached only when no view is null, so a style that failed to render keeps the
            // factory from ever being marked all-loaded.
            if (mViews.size() == mValues.size())
            {
                mFactory.setAllViewsLoaded();
            }
        }

        public int size()
        {
            return mValues.size();
        }
    }
    
    public static abstract class AbstractStyleButtonToolModel<C extends AbstractToolController, S extends AbstractStyle> extends AbstractStyleToolModel<C, S>
    {
        protected AbstractStyleButtonToolModel(AbstractModelFactory<? extends AbstractStyleToolModel, S> factory, List<String> styleNames, List<S> styles, AbstractRenderer<S> renderer)
        {
            super(factory, styleNames, styles, renderer);
        }

        public abstract Point getButtonSize();
    }

    // ****** Instance variables  ******************
    private final FormatterFactory mFormatterFactory;
    private final AbstractModelFactory mModelFactory;
    private ChangeType mType = ChangeType.VALUES;
    
    /**
     * 
     * @param modelFactory factory for creating the style model and the renderer
     */
    public AbstractStyleToolController(Action action, FormatterFactory formatterFactory, AbstractModelFactory modelFactory)
    {
        // The model built from the raw VALUES may be empty. applyValues below replaces it with one
        // that has defaults and the current selection applied.
        super(action, modelFactory.createModel(formatterFactory, action.getProperty(Action.VALUES)));
        
        mFormatterFactory = formatterFactory;
        mModelFactory = modelFactory;

        action.addPropertyChangeListener(this);
        
        FontService fontService = formatterFactory.getFontMetricsManager().getFontService();
        if (fontService != null)
        {
            // Without a font service, no font listener is registered and models are never rebuilt
            // on font loads.
            fontService.addFontServiceListener(this);
        }

        // No listeners can be registered yet, so this model change reaches nobody.
        applyValues(action.getProperty(Action.VALUES));
    }
    
    protected FormatterFactory getFormatterFactory()
    {
        return mFormatterFactory;
    }

    public void dispose()
    {
        getAction().removePropertyChangeListener(this);
        FontService fontService = mFormatterFactory.getFontMetricsManager().getFontService();
        if (fontService != null)
        {
            fontService.removeFontServiceListener(this);
        }
    }
    
    @Override
    public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
    {
        if (Action.VALUES.equals(property))
        {
            // Any change of VALUES rebuilds the whole model, including its renderer and views.
            applyValues((List<Object>)newValue);
        }
        else if (Action.PARAMETER.equals(property))
        {
            if (newValue == null)
            {
                // A null parameter clears the selection.
                setCurrent(-1);
            }
            else
            {
                selectValue(action, (Style)newValue);
            }
        }
    }

    protected void applyValues(List<Object> values)
    {
        if (values == null || values.isEmpty())
        {
            values = getDefaults();
            if (!Utils.isEmpty(values))
            {
                // Written back to the action because getValueIndex reads VALUES from the action,
                // not from the local list.
                getAction().setProperty(Action.VALUES, values, false);
            }
        }
        M model = (M)mModelFactory.createModel(getFormatterFactory(), values);
        // The selection survives a rebuild by matching the parameter style's name against the new
        // values.
        model.setCurrent(getValueIndex(getAction(), (Style)getAction().getParameter()));
        setModel(model);
    }

    protected void selectValue(UIElement action, Style style)
    {
        int index = getValueIndex(action, style);
        setCurrent(index);
    }

    private int getValueIndex(UIElement action, Style style)
    {
        if (style != null)
        {
            List<Object> values = action.getProperty(Action.VALUES);
            if (values != null)
            {
                for (int i = 0; i < values.size(); i++)
                {
                    // Every VALUES entry is cast to a UIPropertyValue holding a style. A style
                    // without a name never matches.
                    UIPropertyValue<AbstractStyle> value = (UIPropertyValue<AbstractStyle>)values.get(i);
                    if (value.getPropertyValue().getName() != null && value.getPropertyValue().getName().equals(((AbstractStyle)style).getName()))
                    {
                        // Index into the action's VALUES list.
                        return i;
                    }
                }
                // no value with the name of the style
                return -1;
            }
        }
        return -1;
    }
    
    public void select(int index)
    {
        // The chosen style is set as the action parameter before perform, so the action runs with
        // it.
        setActionData(((AbstractStyleToolModel)getModel()).getValue(index));
        performAction();
        setCurrent(index);
    }

    public void setCurrent(int index)
    {
        // Lets listeners tell a selection change from a values change through getLastChangeType.
        mType = ChangeType.SELECTION;
        M model = getModel();
        model.setCurrent(index);
        fireModelChangedEvent(model);
    }
    
    /**
     * Set the model and mark the last change as a change of the values.
     * 
     * @param model new model
     */
    @Override
    void setModel(M model)
    {
        // Set before super.setModel fires the event, so listeners already see VALUES.
        mType = ChangeType.VALUES;
        super.setModel(model);
    }

    // ***** Implementation of FontServiceListener  *****************
    @Override
    public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics)
    {
        // nothing to do
    }

    @Override
    public void fontMetricLoaded(FontMetricsKey font, FontMetrics metric)
    {
        // True only for fonts this factory still waits for. Rebuilding creates new renderers, so
        // the views render again with the loaded font.
        if (mModelFactory.requiresFont(font))
        {
            // set the new values => a new model will be created with initalization of the renderers (no dependency necessary anymore)
            applyValues((List<Object>)getAction().getProperty(Action.VALUES));
        }
        if (mModelFactory.isAllFontsLoaded())
        {
            // if we need no more fonts unregister listener
            FontService fontService = mFormatterFactory.getFontMetricsManager().getFontService();
            // The font service is non-null here because this listener is only registered when one
            // exists.
            fontService.removeFontServiceListener(this);
        }
    }

    // ****** Public methods ***********************
    public ChangeType getLastChangeType()
    {
        return mType;
    }

    // ***** Implemented template methods ************************
    
    protected List<Object> getDefaults()
    {
        List<Object> result = new ArrayList<Object>();
        for (Style style : getDefaultStyles())
        {
            // Each default style is wrapped under its own name, so the name doubles as the
            // property name.
            result.add(new LocalizedUIPropertyValue(style.getName(), style));
        }
        return result;
    }

    // ******* Abstract template methods **********
    
    protected abstract Collection<? extends Style> getDefaultStyles();
}
