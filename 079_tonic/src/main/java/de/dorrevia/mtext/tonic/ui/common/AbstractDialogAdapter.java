/*
 * Connects a DialogUI to a concrete dialog implementation. The constructor listens on the
 * DialogUI, and initUI copies title, modality, resizability and closability through the abstract
 * apply methods. The fire methods tell registered DialogHandlerListeners when the dialog is shown
 * or hidden. Property changes arrive but are ignored, so the dialog's state comes only from
 * initUI.
 */
package de.dorrevia.mtext.tonic.ui.common;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDialogAdapter implements PropertyChangeListener, DialogHandler 
{
	private final DialogUI mDialogUI;
	/**
	 * Listeners are notified in the order they were added; a listener added twice is called twice,
	 * and each remove drops one entry.
	 */
	private final List<DialogHandlerListener> mListeners = new ArrayList<DialogHandlerListener>();
	
	public AbstractDialogAdapter(DialogUI dialogUI)
	{
		mDialogUI = dialogUI;
		mDialogUI.addPropertyChangeListener(this);
	}
	
	public DialogUI getDialogUI() {return mDialogUI;}
	
	protected void initUI()
	{
		String title = mDialogUI.getProperty(UIElementContainer.TITLE);
		// The title is applied only when set; the three flags below are applied every time.
		if (title != null)
			applyTitle(title);		
		applyModal(mDialogUI.isModal());
		applyResizable(mDialogUI.isResizable());
		applyClosable(mDialogUI.isClosable());
	}
	
	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {}
	
	@Override
	public void addDialogHandlerListener(DialogHandlerListener listener) {mListeners.add(listener);}
	
	@Override
	public void removeDialogHandlerListener(DialogHandlerListener listener) {mListeners.remove(listener);}
	
	protected void fireDialogShow()
	{
		for (DialogHandlerListener handler : mListeners)
			handler.onDialogShow(this);
	}
	
	protected void fireDialogHide()
	{
		for (DialogHandlerListener handler : mListeners)
			handler.onDialogHide(this);
	}
	
	protected abstract void applyTitle(String title);
	protected abstract void applyModal(boolean modal);
	protected abstract void applyResizable(boolean resizable);
	protected abstract void applyClosable(boolean closable);
	protected abstract void init();
	protected abstract void build();
	protected abstract void show();
	protected abstract void hide();
}
