package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.module.Action;

import java.util.ArrayList;

/**
 * Abstract controller used to control tools. It provides a {@link Model} with all required data to
 * update the state of the tool.
 *
 * @param <C> the class of the controller
 * @param <M> the class of the model
 */
public abstract class AbstractToolController<C extends AbstractToolController, M extends AbstractToolController.Model>
{
	// Instance variables----------------------------------------------------------------------------------------------------
	private final ArrayList<Listener<C,M>> mListeners = new ArrayList<Listener<C,M>>();
	/**
	 * The action links the tool to the user's interaction; it receives PARAMETER data and is
	 * performed from here.
	 */
	private final Action mAction;
	private M mModel;
	
	// Constructors----------------------------------------------------------------------------------------------------------
	/**
	 * Initializes a new instance.
	 * @param action the action used to link the controller to the users action (e.g. click on button, click on item in a
	 *               combobox).
	 * @param model the initial model
	 */
	public AbstractToolController( Action action, M model )
	{
		mAction = action;
		mModel = model;
	}
	
	/**
	 * Returns the current model.
	 * @return the model
	 */
	public M getModel()
	{
		return(mModel);
	}
	
	/**
	 * Returns the used action.
	 * @return the action
	 */
	protected Action getAction()
	{
		return(mAction);
	}
	
	/**
	 * Replaces the model and always notifies listeners, even if the model is unchanged.
	 */
	void setModel( M model )
	{
		mModel = model;
		fireModelChangedEvent (model);
	}
	
	protected void fireModelChangedEvent( M model )
	{
		// The event is built only when someone listens, and one instance is shared by all
		// listeners.
		if( !mListeners.isEmpty() )
		{
			// The unchecked cast assumes C is the concrete controller class.
			final ModelChangedEvent<C,M> event = new ModelChangedEvent<C,M>( (C)this, model );
			for( Listener<C,M> listener : mListeners )
				listener.modelChanged( event );
		}
	}
	
	protected void fireCloseEvent()
	{
		if( !mListeners.isEmpty() )
		{
			final Event<C> event = new Event<C>( (C)this );
			for( Listener<C,M> listener : mListeners )
				listener.close( event );
		}
	}
	
	protected void performAction()
	{
		mAction.perform();
	}
	
	/**
	 * Sets the PARAMETER property, so the action's own property listeners are notified of the
	 * change.
	 */
	protected void setActionData( Object data )
	{
		mAction.setProperty( Action.PARAMETER, data );
	}
	
	/**
	 * Adds a listener.
	 *
	 * @param listener the listener
	 */
	public void addListener( Listener<C,M> listener )
	{
		// Duplicates are not filtered, and listeners cannot be removed.
		mListeners.add( listener );
	}
	
	// Public types----------------------------------------------------------------------------------------------------------
	/**
	 * A basic event caused by the controller and published to a {@link Listener}.
	 *
	 * @param <C> the class of the controller
	 */
	public static class Event<C extends AbstractToolController>
	{
		// Instance variables------------------------------------------------------------------------------------------------
		private final C mSource;
		
		// Constructors------------------------------------------------------------------------------------------------------
		Event( C source )
		{
			mSource = source;
		}
		
		/**
		 * Returns the controller which created the event.
		 *
		 * @return the controller
		 */
		public C getSource()
		{
			return(mSource);
		}
	}
	
	/**
	 * An event with {@link Model} indicating that the model has been modified.
	 *
	 * @param <C> the class of the controller
	 * @param <M> the class of the model
	 */
	public static class ModelChangedEvent<C extends AbstractToolController, M extends AbstractToolController.Model> extends Event<C>
	{
		// Instance variables------------------------------------------------------------------------------------------------
		private final M mModel;
		
		// Constructors------------------------------------------------------------------------------------------------------
		ModelChangedEvent( C source, M model )
		{
			super( source );
			mModel = model;
		}
		
		/**
		 * Returns the updated model.
		 *
		 * @return the model
		 */
		public M getModel()
		{
			return(mModel);
		}
	}
	
	/**
	 * Listener which get notified by a {@link AbstractToolController} through the tool.
	 */
	public static interface Listener<C extends AbstractToolController, M extends Model>
	{
		/**
		 * Called whenever the model has been changed.
		 *
		 * @param event the event with the new model
		 */
		void modelChanged( ModelChangedEvent<C, M> event );
		
		/**
		 * Called whenever the tool should be closed.
		 *
		 * @param event the event
		 */
		void close( Event<C> event );
	}
	
	/**
	 * Base class for all tool models.
	 */
	public static abstract class Model<C extends AbstractToolController>
	{
	}
}
