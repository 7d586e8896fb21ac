package de.dorrevia.mtext.api.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.FilterParseException;
import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.editor.UIWindowContext;

import java.util.Locale;

/**
 * Extension of {@link MText} for client specific needs.
 * <p>
 * The corresponding root instance for an {@link MTextClient} is <em>client based</em>,
 * that means it runs on client side. The client based result is intended for the use inside a
 * Swing environment.
 * The client based root instance is supplied by the {@link MTextFactory},
 * see also {@link MText}.
 */
public interface MTextClient extends MText
{
    /**
     * Creates a new client based job instance associated with this root instance.
     * 
     * @return new <em>client based</em> job instance
     * @throws MTextInstanceClosedException
     */
    ClientJob createJob () throws MTextInstanceClosedException;   
    
    /**
     * Creates a configurable template selection panel 
     * which can be added to application-specific user interfaces.
     * 
     * @param config the template selection panel configuration, see 
     *               {@link ClientConfigurationFactory#newTemplateSelectionPanelConfiguration()}
     *               for details on the supported configuration settings.
     */
	TemplateSelectionPanel newTemplateSelectionPanel (Configuration config)
		throws FilterParseException;


    /**
     * Shows a modal and hierarchical template selection dialog. The selection set
     * by this method call is similar to {@link TemplateSelectionPanel#getSelection()}.
     * 
     * @param config the template selection dialog configuration, see
     *               {@link ClientConfigurationFactory#newTemplateSelectionDialogConfiguration()}
     *               for details on the supported configuration settings.
     */
	DataBindingTemplate showTemplateSelectionDialog (Configuration config)
        throws FilterParseException;
        
        
    /**
     * Starts, parallel to the calling thread, a load job with the given set of templates that 
     * preloads, for the given {@link Locale}s, the editor or dependent component instances. 
     * The prevents the user from any delays perceived during a first edit session.<br>
     * 
     * The progress of the preloading may be tracked using an implementation of the {@link EditorPreloadProgressCallback}
     * interface that retrieves the corresponding preloading progress in the form of task captions (and progress informations of 
     * the single preloaded editor instances).
     * If no callback is provided, the preloading will bring up a standard progress dialog using a configurable (default) caption
     * and supports cancellation of the running background job. In case of provided preload callback, the client application
     * or the concrete callback implementation itself is responsible for allowing such cancellation.<br>
     * 
     * In case of errors occurring in one of the preload tasks, the state is set accordingly and 
     * a generic error message is shown to the user if no callback for tracking the load progress has been
     * specified. The cause of an error if retrieved using the corresponding {@link EditorPreloadProgressCallback}.
     * 
     * @param templateNames the editor instances are created using the default editor options, user properties 
     *                      and UI settings, but without any editor extensions. The given template names  
     *                      determine the document families for which these settings are relevant. 
     *                      If a document family is provided that does not exist or where not all editor instances
     *                      could be created and initialized for the given locale set, it is silently ignored.
     * @param locales the locales used for which the preloaded editor instances shall be created. 
     *                If <code>null</code> is provided, the default locale is used.
     * @param callback optional callback that allows the caller to be informed about the current loading progress
     *                 and that allows to cancel loading. If no callback is provided, a progress dialog is used 
     *                 for presenting the current load progress to the user.
     */  
    void preloadEditor (String[] templateNames, Locale[] locales,
        EditorPreloadProgressCallback callback);


    /**
     * Shows that user interface that can be used for complete document search
     * opposed to searching within a special document folder only.
     * 
     * @param config the user interface configuration, see {@link ClientConfigurationFactory#newShowDocumentListUIConfiguration()}.
     */
    void showDocumentListUI (Configuration config) 
        throws MTextInstanceClosedException, MTextClientException;
    
    
    /**
     * Closes all editor windows currently opened for some document of this MText instance.
     * Configuration parameter "editorVerySlowRendering" and setting <code>forceClose</code>
     * are used to adjust the time out for closing editor windows (<code>forceClose==false</code>
     * or waiting for end of synchronous edit persisting)
     * and to force a stop of the persisting thread and close all windows anyway
     * (<code>forceClose==true</code>). 
     * 
     * @param forceClose if <code>true</code> is provided, all open windows 
     *        being opened for editing are closed via the window listener
     *        mechanism (cp. the <code>OPEN_EDIT_WINDOW_LISTENER</code> configuration constant) 
     *        regardless whether the edited document is currently persisted or not.<br>
     *        This is semantically equivalent to a <em>Cancel</em> action that is performed 
     *        within the editor dialogs themselves.
     * @return <code>true</code> if all dialogs could be closed successfully within some blocking time 
     *         provided by system property 'editorVerySlowRendering' and <code>false</code> otherwise
     */
    boolean closeAllWindows (boolean forceClose) 
        throws MTextInstanceClosedException;
    
    
    /**
     * Returns an array of {@link UIWindowContext} objects identifying all active windows currently opened
     * for editing documents with MTextEdit.<br>
     * For each element in the list it is available:<br>
     * A string which contains the titles (the splitIds in fact) of the open edit-window and a reference to 
     * the opened window. 
     * 
     * @return An array (perhaps empty) of all root-away opened dialogwindows, except those for those are modal. 
     */
    UIWindowContext[] getWindows ()
        throws MTextInstanceClosedException;
}
