package de.dorrevia.mtext.editor.device;

import java.util.Locale;

/**
 * Base for toolkit-specific widget creation. Locale, dialog configuration and help system are
 * fixed at construction, and subclasses supply every widget and the thread handling.
 */
public abstract class WidgetFactory
{
	private final Locale mLocale;
	private final IHelpSystemProvider mHelpSystem;
	private final DialogConfiguration mUIConfiguration;

	
	/**
	 * No argument is checked. A null help system is accepted and only turns enableHelpKey into a
	 * no-op.
	 */
	public WidgetFactory( final Locale locale, final DialogConfiguration uiConfiguration , final IHelpSystemProvider helpSystem)
	{
		super();
		mLocale = locale;
		mUIConfiguration = uiConfiguration;
		mHelpSystem = helpSystem;
	}
	
	public abstract IFramework getFramework();
	
	/**
	 * Each factory method takes the composite that will hold the new widget.
	 */
	public abstract IButton newButton( final IComposite container);
	public abstract IPanel newPanel( final IComposite container);
	public abstract IPanel newScrollablePanel( final IComposite container);
	public abstract IBevel newBevel( final IComposite container);
	public abstract IWindow newWindow( final IComposite container);
	public abstract IWindow newWindow( final Object userObj, final IComposite container);
	public abstract IDialog newDialog( final IComposite container);
	public abstract IDialog newDialog( final IComposite container,final DialogLocation location);
	public abstract IDialog newDialog( final Object userObj, final IComposite container);
	public abstract IEditField newEditField( final IComposite container);
	public abstract IDateField newDateField( final IComposite container);
	public abstract INumericField newNumericField( final IComposite container);
	public abstract IPasswordField newPasswordField( final IComposite container);
	public abstract IPasswordNumericField newPasswordNumericField( final IComposite container);
	public abstract ILabel newLabel( final IComposite owner);
	public abstract ICheckBox newCheckBox( final IComposite container);
	public abstract IThreeStateCheckBox newThreeStateCheckBox( final IComposite container);
	public abstract IRadioButton newRadioButton( final IComposite container);
	public abstract IListBox newListBox( final IComposite container);
	public abstract IComboBox newComboBox( final IComposite container);
	public abstract IRadioGroup newRadioGroup( final IComposite container);
	public abstract IImage newImage( final IComposite container);
	public abstract IGroupBox newGroupBox( final IComposite container);
	public abstract IMemoField newMemoField( final IComposite container);
	public abstract ISpinner newSpinner( final IComposite container);
	public abstract INumericSpinner newNumericSpinner( final IComposite container);
	
	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * Does nothing when no help system was given. Otherwise it registers the context under this
	 * factory's locale.
	 */
	public void enableHelpKey(final IControl control, final String helpContext) {
        if(mHelpSystem!=null) {
            mHelpSystem.enableHelpKey(getLocale(),control,helpContext);
        }
    }
	
	/**
	 * Returns the configuration exactly as passed to the constructor, which may be null.
	 */
	public DialogConfiguration getUIConfiguration()
	{
		return mUIConfiguration;
	}

	/**
	 * Allows to execute the given task in the UI modification thread. Implementors of new widgets that offer setter methods
	 * to modify the widget properties and do not provide an implementation e.g. for a widget enabled property should invoke this interface
	 * method to allow the UI mocks to properly execute the necessary operations e.g. in the UI modification thread if necessary.
	 * If no specific behaviour is necessary all setter methods of widget implementations should call this method as default.
	 * The usage of this interface method should not be overused because multithreading is in general less efficient than
	 * single threaded execution.
	 * @param task the task to be executed.
	 * @param async flag to indicate if the setter should return immediately after the invocation of the method without waiting for the
	 *   completion of the operation (true = asynchronous, false = synchronous).
	 */ 
	public abstract void modifyUI(final Runnable task, final boolean async);

	/**
	 * Allows to check if the current thread is the UI modification thread (also known as event thread) on which UI modification,
	 * e.g. changed requests e.g. via modifyUI, and events, e.g. of the core framework have to be executed.
	 * @return true if UI modification request and events are executed on this thread.
	 */
	public abstract boolean isUIModificationThread();
	
	/**
	 * Gets the width of the primary screen that is available for opening a main window ('usable area' depending on mobile device).
	 * For desktop implementation this method usually returns the size of the primary screen.
	 * When designing the GUI the handheld's usable area should be considered and not the size of the real screen.
	 * @return the with of the screen in pixel.
	 */
	public abstract int getScreenWidth();

	/**
	 * Gets the height of the primary screen that is available for opening a main window ('usable area' depending on mobile device).
	 * For desktop implementation this method usually returns the size of the primary screen.
	 * When designing the GUI the handheld's usable area should be considered and not the size of the real screen.
	 * @return the height of the screen in pixel.
	 */
	public abstract int getScreenHeight();
}
