package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.module.Action;

import java.util.ArrayList;

/**
 * Abstract base controller for tools with model and views.
 */
public abstract class AbstractToolController<C extends AbstractToolController, M extends AbstractToolController.Model>
{
    // ***** Inner Classes **************************
    public static class Event<C extends AbstractToolController>
    {
        private final C mSource;

        Event(C source)
        {
            mSource = source;
        }

        public C getSource()
        {
            return mSource;
        }
    }

    public static class ModelChangedEvent<C extends AbstractToolController, M extends Model> extends Event<C>
    {
        private final M mModel;

        ModelChangedEvent(C source, M model)
        {
            super(source);
            mModel = model;
        }

        public M getModel()
        {
            return mModel;
        }
    }

    public static interface Listener<C extends AbstractToolController, M extends Model>
    {
        /**
         * Is called if the model has changed (rest model, new values, new selection point etc).
         */
        void modelChanged(ModelChangedEvent<C, M> event);

        /**
         * Is called if the controller wants to close.
         */
        void close(Event<C> event);
    }

    /**
     * Marker for a model for AbstractToolController.
     * 
     * The model is the information which should be shown in UI.
     */
    public abstract static class Model<C extends AbstractToolController>
    {
    }

    // ***** Instance variables *********************
    
    private final ArrayList<Listener<C, M>> mListeners = new ArrayList<Listener<C, M>>();

    private final Action mAction;
    
    /** Model holding the values to display in the controlled view. */
    private M mModel;
    
    public AbstractToolController(Action action, M model)
    {
        // Subclasses may pass a model built before their own fields are set.
        mAction = action;
        mModel = model;
    }
    
    public M getModel()
    {
        return mModel;
    }

    protected Action getAction()
    {
        return mAction;
    }

    void setModel(M model)
    {
        mModel = model;
        // Every model replacement notifies all listeners.
        fireModelChangedEvent(model);
    }

    protected void fireModelChangedEvent(M model)
    {
        // No event object is built when nobody listens.
        if (!mListeners.isEmpty())
        {
            // One event instance is shared by all listeners, which are called in registration
            // order.
            final ModelChangedEvent<C, M> event = new ModelChangedEvent(this, model);
            for (Listener<C, M> l : mListeners)
            {
                l.modelChanged(event);
            }
        }
    }

    protected void fireCloseEvent()
    {
        if (!mListeners.isEmpty())
        {
            // Unchecked cast: a subclass must declare itself as C.
            final Event<C> event = new Event<C>((C)this);
            for (Listener<C, M> l : mListeners)
            {
                l.close(event);
            }
        }
    }
    
    protected void performAction()
    {
        mAction.perform();
    }
    
    protected void setActionData(Object data)
    {
        mAction.setProperty(Action.PARAMETER, data);
    }
    
    public void addListener(Listener<C, M> l)
    {
        // No duplicate check, so a listener added twice is notified twice.
        mListeners.add(l);
    }
}
