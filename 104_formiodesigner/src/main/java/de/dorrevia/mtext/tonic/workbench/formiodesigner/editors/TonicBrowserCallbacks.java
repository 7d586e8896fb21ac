package de.dorrevia.mtext.tonic.workbench.formiodesigner.editors;

import com.teamdev.jxbrowser.js.JsAccessible;

import org.eclipse.core.runtime.ListenerList;

/**
 * Callback class for the Java Script browser to communicate with this Java class
 */
@JsAccessible
public class TonicBrowserCallbacks
{
    /**
     * ListenerList ignores equal duplicates, and iteration works on a snapshot, so adding a
     * listener while builderChanged runs is allowed.
     */
    private ListenerList<ChangeListener> mChangeListeners = 
        new ListenerList<ChangeListener>();
    
    /**
     * Call back triggered when the form builder change the data 
     * @param json The new JSON formbuilder text
     */
    @JsAccessible
    public void builderChanged(String json)
    {
        // Called from JavaScript with the builder's JSON; every registered listener receives the
        // text unchanged.
        for (ChangeListener listener : mChangeListeners)
        {
            listener.onChange(json);
        }
    }
    
    /**
     * Register a new change listener
     * @param listener The listener to register
     */
    @JsAccessible
    public void addChangeListener(ChangeListener listener)
    {
        mChangeListeners.add(listener);
    }

    /**
     * Change listener for the JavaScript
     */
    public interface ChangeListener
    {
        /**
         * Notification callback 
         * @param json The new JSON source text
         */
        void onChange(String json);
    }
}
