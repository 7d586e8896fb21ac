/*
 * Drives a style picker tool: the action's VALUES property supplies the list of styles, and its
 * PARAMETER property marks the chosen one. Each VALUES change rebuilds the model through the model
 * factory, while each PARAMETER change only moves the current index on the existing model. Models
 * render a preview of each style on demand, and the renderer records the fonts those previews need
 * in a set it shares with the factory. When one of those fonts finishes loading, the controller
 * rebuilds the model so the previews are drawn again. It stops listening to the font service once
 * every view is rendered and no font is pending.
 */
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
 * Listens to its own action for VALUES and PARAMETER changes, and to the font service for loaded
 * metrics.
 */
public abstract class AbstractStyleToolController<C extends AbstractToolController, M extends AbstractStyleToolController.AbstractStyleToolModel> extends AbstractToolController<C, M> implements PropertyChangeListener, FontServiceListener
{
	// Instance variables----------------------------------------------------------------------------------------------------
	private final FormatterFactory mFormatterFactory;
	private final AbstractModelFactory mModelFactory;
	/**
	 * Tells listeners whether the last model event came from a rebuild or a selection change. It
	 * is set before each event fires, so a listener reading getLastChangeType inside modelChanged
	 * sees the right kind.
	 */
	private ChangeType mType = ChangeType.VALUES;
	
	// Constructors----------------------------------------------------------------------------------------------------------
	/**
	 * Initializes a new instance.
	 */
	public AbstractStyleToolController( Action action, FormatterFactory formatterFactory, AbstractModelFactory modelFactory )
	{
		// The superclass needs a model before the fields are set, so this first model is built
		// with the constructor argument rather than the field. It has no defaults and no current
		// index, and the applyValues call at the end of the constructor replaces it.
		super( action, (M)modelFactory.createModel( formatterFactory, action.getProperty( Action.VALUES ) ) );
		
		mFormatterFactory = formatterFactory;
	    mModelFactory = modelFactory;
	    
	    action.addPropertyChangeListener( this );
	    final FontService fontService = formatterFactory.getFontMetricsManager().getFontService();
	    // With no font service, no font events arrive, so previews are never rebuilt for late
	    // fonts.
	    if( fontService != null )
	    	fontService.addFontServiceListener( this );
	    // Builds the real model: it fills in the default styles if the action has none and takes
	    // the current index from the action's parameter.
	    applyValues( action.getProperty( Action.VALUES ) );
	}
	
	protected FormatterFactory getFormatterFactory()
	{
		return(mFormatterFactory);
	}
	
	/**
	 * Removes the action listener and the font listener; the font listener may already have been
	 * removed in fontMetricLoaded once everything is loaded.
	 */
	public void dispose()
	{
		getAction().removePropertyChangeListener( this );
		final FontService fontService = mFormatterFactory.getFontMetricsManager().getFontService();
		if( fontService != null )
			fontService.removeFontServiceListener( this );
	}
	
	@Override
	public <T> void propertyChange( UIElement action, UIElement.Property<T> property, T oldValue, T newValue )
	{
		// A VALUES change rebuilds the whole model. A PARAMETER change keeps the model and only
		// moves the selection.
		if( Action.VALUES.equals( property ) )
			applyValues( (List<Object>)newValue );
		else if( Action.PARAMETER.equals( property ) )
		{
			// A null parameter clears the selection by setting the index to -1.
			if( newValue == null )
				setCurrent( -1 );	// No style selected
			else
				selectValue( action, (Style)newValue );
		}
	}
	
	protected void applyValues( List<Object> values )
	{
		// When the list is null or empty, the defaults are written back to the action.
		// getValueIndex searches the action's list, so its indices then match the new model.
		if( values == null || values.isEmpty() )
		{
			values = getDefaults();
			if( !Utils.isEmpty( values ) )
				getAction().setProperty( Action.VALUES, values, false );
		}
		
		// Each call makes a fresh model with an empty view cache, so every preview is rendered
		// again with the fonts available now.
		final M model = (M)mModelFactory.createModel( getFormatterFactory(), values );
		model.setCurrent( getValueIndex( getAction(), (Style)getAction().getParameter() ) );

		setModel( model );
	}
	
	protected void selectValue( UIElement action, Style style )
	{
		final int index = getValueIndex( action, style );
		setCurrent( index );
	}
	
	/**
	 * Finds the first entry whose style name equals the given style's name. Every entry must be a
	 * UIPropertyValue holding an AbstractStyle. Entries with a null name are skipped, and a null
	 * style or list gives -1. For example, the names [Heading, Body] with a style named Body give
	 * 1.
	 */
	private int getValueIndex( UIElement action, Style style )
	{
		// Find value
		if( style != null )
		{
			final List<Object> values = action.getProperty( Action.VALUES );
			if( values != null )
			{
				for( int i = 0; i < values.size(); i++ )
				{
					final AbstractStyle value = (AbstractStyle)((UIPropertyValue)values.get( i )).getPropertyValue();
					if( value.getName() != null && value.getName().equals( ((AbstractStyle)style).getName() ) )
					{
						return(i);
					}
				}
			}
		}
		
		return(-1);
	}
	
	/**
	 * Stores the chosen style as the action parameter and runs the action. It then sets the index
	 * on the model and fires a SELECTION event.
	 */
	public void select( int index )
	{
		setActionData( ((AbstractStyleToolModel)getModel()).getValue( index ) );
		performAction();
		setCurrent( index );
	}
	
	/**
	 * Changes the existing model in place instead of building a new one, so cached preview views
	 * stay.
	 */
	public void setCurrent( int index )
	{
		mType = ChangeType.SELECTION;
		
		final M model = getModel();
		model.setCurrent( index );
		fireModelChangedEvent( model );
	}
	
	/**
	 * Marks the change as VALUES before the superclass fires the event.
	 */
	@Override
	void setModel( M model )
	{
		mType = ChangeType.VALUES;
		super.setModel( model );
	}
	
	/**
	 * The list of available fonts needs no handling; only single loaded metrics matter here.
	 */
	@Override
	public void availableFontMetricsLoaded( Set<FontMetricsKey> font )
	{
	}
	
	@Override
	public void fontMetricLoaded( FontMetricsKey font, FontMetrics metric )
	{
		// requiresFont removes the font from the pending set, so each font rebuilds the model at
		// most once.
		if( mModelFactory.requiresFont( font ) )
			applyValues( getAction().getProperty( Action.VALUES ) );
		
		// The rebuild above reset the factory's all-views flag, so the listener is removed only
		// after the new model has rendered every view again.
		if( mModelFactory.isAllFontsLoaded() )
		{
	    	final FontService fontService = mFormatterFactory.getFontMetricsManager().getFontService();
		    fontService.removeFontServiceListener( this );
		}
	}
	
	public ChangeType getLastChangeType()
	{
		return(mType);
	}
	
	/**
	 * Wraps each default style in a LocalizedUIPropertyValue, using the style's name as its label.
	 */
	protected List<Object> getDefaults()
	{
		List<Object> result = new ArrayList<>();
		
		Collection<? extends Style> styles = getDefaultStyles();
		for( Style style : styles )
			result.add( new LocalizedUIPropertyValue( style.getName(), style ) );
		
		return(result);
	}
	
	protected abstract Collection<? extends Style> getDefaultStyles();

	// Public types----------------------------------------------------------------------------------------------------------
	/**
	 * Defines the type of change.
	 */
	public enum ChangeType
	{
		/**
		 * Indicates that some values have been changed (e.g. after loading new fonts).
		 */
		VALUES,
		
		/**
		 * Indicates that the selection has been changed.
		 */
		SELECTION
	}
	
	/**
	 * Keeps names and styles in two lists with matching indices, plus a cache of rendered
	 * previews.
	 */
	public static abstract class AbstractStyleToolModel<C extends AbstractToolController, S extends AbstractStyle> extends AbstractToolController.Model<C>
	{
		/**
		 * -1 means no style is selected.
		 */
		private int mCurrent = -1;
		private final List<S> mValues;
		private final List<String> mNames;
		/**
		 * This cache fills lazily and may be shorter than the style list. A null slot has not been
		 * rendered yet.
		 */
		private final List<DocumentView> mViews;
		private final AbstractModelFactory<? extends AbstractStyleToolModel, S> mFactory;
		
		protected final AbstractRenderer<S> mRenderer;
		
		
		protected AbstractStyleToolModel( AbstractModelFactory<? extends AbstractStyleToolModel, S> factory, List<String> styleNames, List<S> styles, AbstractRenderer<S> renderer )
		{
			mFactory = factory;
			mNames = styleNames;
			mValues = styles;
			mViews = new ArrayList<>();
			mRenderer = renderer;
		}
		
		void setCurrent( int index )
		{
			mCurrent = index;
		}
		
		public int getCurrent()
		{
			return(mCurrent);
		}
		
		public S getValue( int index )
		{
			return(mValues.get( index ));
		}
		
		public String getName( int index )
		{
			return(mNames.get( index ));
		}
		
		/**
		 * Renders a missing preview and pads the cache with nulls up to the index. For example,
		 * with an empty cache and index 2, three nulls are added and slot 2 is filled. If the
		 * renderer returns null, the slot stays null and the next call tries again.
		 */
		public ParentedView getView( int index )
		{
			DocumentView documentView = null;
			if( index < mViews.size() )
				documentView = mViews.get( index );
			
			if( documentView == null )
			{
				documentView = mRenderer.renderStyle( getName( index ), getValue( index ) );
				while( index >= mViews.size() )
					mViews.add( null );
				mViews.set( index, documentView );
				checkAllViewsLoaded();
			}
			
			return(documentView);
		}
		
		/**
		 * Tells the factory only when no slot is null and the cache is as long as the style list.
		 * For example, three styles with two cached views do not count as done.
		 */
		private void checkAllViewsLoaded()
		{
			for( int i = 0; i < mViews.size(); i++ )
			{
				if( mViews.get( i ) == null )
					return;
			}
			
			if( mViews.size() == mValues.size() )
				mFactory.setAllViewsLoaded();
		}
		
		public int size()
		{
			return(mValues.size());
		}
	}
	
	/**
	 * Outlives the models it builds. It holds the pending font set, which its renderers fill, and
	 * the flag that says whether the current model has rendered every view.
	 */
	protected static abstract class AbstractModelFactory<M extends AbstractStyleToolModel, S extends AbstractStyle>
	{
		private final Set<FontMetricsKey> mRequiredFonts = new HashSet<>();
		private boolean mAllViewsLoaded = false;
		protected DefaultStylesProvider mStylesProvider;
		
		/**
		 * Keeps only UIPropertyValue entries that hold an AbstractStyle and uses the property name
		 * as the display name. Other entries are dropped, and a null list gives an empty model.
		 */
		M createModel( FormatterFactory formatterFactory, List<Object> values )
		{
			final List<String> styleNames = new ArrayList<>();
			final List<S> styles = new ArrayList<S>();
			
			if( values != null )
			{
				for( Object value : values )
				{
					if( value instanceof UIPropertyValue )
					{
						final UIPropertyValue propertyValue = (UIPropertyValue)value;
						if( propertyValue.getPropertyValue() instanceof AbstractStyle )
						{
							styleNames.add( propertyValue.getPropertyName() );
							styles.add( (S)propertyValue.getPropertyValue() );
						}
					}
				}
			}

			// The renderer gets the factory's own set, so fonts recorded during rendering are seen
			// by requiresFont and isAllFontsLoaded.
			final AbstractRenderer<S> renderer = createRenderer( formatterFactory, mRequiredFonts );
			// The new model starts with no rendered views.
			mAllViewsLoaded = false;
			return(createModel( styleNames, styles, renderer ));
		}
		
		boolean requiresFont( FontMetricsKey key )
		{
			// remove returns true only if the key was pending, so fonts that were never needed are
			// ignored.
			return(!mRequiredFonts.isEmpty() && mRequiredFonts.remove( key ));
		}
		
		void setAllViewsLoaded()
		{
			mAllViewsLoaded = true;
		}
		
		boolean isAllFontsLoaded()
		{
			// Both conditions must hold: every view of the current model is rendered and no
			// required font is still pending.
			return(mAllViewsLoaded && mRequiredFonts.isEmpty());
		}
		
		protected abstract AbstractRenderer<S> createRenderer( FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts );
		
		protected abstract M createModel( List<String> styleNames,  List<S> styles, AbstractRenderer<S> renderer );
	}
	
	private static class ExceptionCollector extends ContextExceptionCollector implements PriorityExceptionHandler
	{
	}
	
	public static abstract class AbstractStyleButtonToolModel<C extends AbstractToolController, S extends AbstractStyle> extends AbstractStyleToolModel<C,S>
	{
		
		protected AbstractStyleButtonToolModel( AbstractModelFactory<? extends AbstractStyleToolModel,S> factory, List<String> styleNames, List<S> styles, AbstractRenderer<S> renderer )
		{
			super( factory, styleNames, styles, renderer );
		}
		
		public abstract Point getButtonSize();
	}
	
	public static abstract class AbstractRenderer<S extends AbstractStyle>
	{
		protected final FormatterFactory mFormatterFactory;
		private final Set<FontMetricsKey> mRequiredFonts;
		private Iterable<StyleCollection> mStyles;
		
		protected AbstractRenderer( FormatterFactory formatterFactory, Set<FontMetricsKey> requiredFonts, DefaultStylesProvider stylesProvider )
		{
			mFormatterFactory = formatterFactory;
			mRequiredFonts = requiredFonts;
			// The default styles are read once, when the renderer is created. The code treats them
			// as a list when it uses them.
			mStyles = (stylesProvider != null) ? stylesProvider.getDefaultStyles() : null;
		}
		
		/**
		 * Formats a small test document in preview mode and returns its view. The language comes
		 * from LanguageContext, or Language.DEFAULT if none is set. Formatting problems go to a
		 * collector pushed as the context exception handler. A FormatterException or a null test
		 * document gives null.
		 */
		protected DocumentView renderStyle( String styleName, S style )
		{
			// Computed once and checked again in the outer finally, so the style constants context
			// is popped only if it was pushed.
			boolean stylesDefined = !Utils.isEmpty( mStyles ) && ((List<StyleCollection>)mStyles).get( 0 ) != null;
			
			try
			{
				if( stylesDefined )
				{
					// Create the style constants context using the provided default styles
					final Constants.DefaultStyleConstantsContext context = Constants.createContext( (List<StyleCollection>)mStyles );
					ContextRegistry.getInstance().push( Constants.StyleConstantsContext.class, context );
				}
				final Document document = createTestDocument( styleName, style );
				
				if( document != null )
				{
					// Fonts are recorded before formatting, so they stay pending even if
					// formatting fails.
					mRequiredFonts.addAll( getRequiredFonts( document, mFormatterFactory.getFontMetricsManager() ) );
					
					final Language defaultLanguage = LanguageContext.get();
					final FormatterConfiguration config = new FormatterConfiguration( ((defaultLanguage != null) ? defaultLanguage : Language.DEFAULT) );
					config.setPreviewMode( true );
					final Formatter formatter = mFormatterFactory.createFormatter( config );
					final ExceptionCollector problems = new ExceptionCollector();
					
					try
					{
						ContextRegistry.getInstance().push( ContextExceptionHandler.class, problems );
						return(formatter.format( document, null, null ));
					}
					catch( FormatterException e )
					{
						// Formatting failed, no preview is rendered
					}
					finally
					{
						// Popping in finally keeps the context registry balanced whether
						// formatting returns, throws or is caught.
						ContextRegistry.getInstance().pop( ContextExceptionHandler.class );
					}
				}
				
				return(null);
			}
			finally
			{
				if( stylesDefined )
				{
					ContextRegistry.getInstance().pop( Constants.StyleConstantsContext.class );
				}
			}
		}
		
		/**
		 * By default no fonts are recorded, so no font load triggers a rebuild unless a subclass
		 * overrides this.
		 */
		protected Set<FontMetricsKey> getRequiredFonts( Document document, FontMetricsManager manager )
		{
			return(Collections.EMPTY_SET);
		}
		
		protected abstract Document createTestDocument( String styleName, S style );
	}
}
