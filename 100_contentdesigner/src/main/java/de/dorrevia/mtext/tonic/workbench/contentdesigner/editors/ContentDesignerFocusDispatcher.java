/*
 * Remembers which registered control last gained focus or got a mouse press, and moves focus back
 * to it on request. Controls join through addControl, which hooks one shared FocusTracker as their
 * focus and mouse listener and unhooks it on dispose. setFocus forces focus onto the remembered
 * control, deferring to the default display when called off the UI thread. The move is skipped
 * when that control already has focus or belongs to a different designer than the focused control.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.swt.FocusDispatchStrategy;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ContentDesignerFocusDispatcher implements FocusDispatchStrategy
{
	private final FocusTracker mFocusTracker = new FocusTracker();
	
	@Override
	public boolean setFocus()
	{
		final Control activeControl = mFocusTracker.getActiveControl();
		if (activeControl != null)
		{
			// A null current display means the caller is off the UI thread, so the check and the
			// focus change are queued with asyncExec.
			if (Display.getCurrent() == null)
			{
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						if (needsFocus(activeControl))
						{
							activeControl.forceFocus();
						}
					}
				});
			}
			else
			{
				if (needsFocus(activeControl))
				{
					activeControl.forceFocus();
				}
			}
			// This is true whenever a control is remembered, even if focus is not moved or the
			// move has only been queued.
			return true;
		}
		return false;
	}
	
	public boolean needsFocus(Control activeControl)
	{
		// This needs a current display, so it must run on the UI thread; focusControl may be null
		// when nothing has focus.
		Control focusControl = Display.getCurrent().getFocusControl();
		if (activeControl == focusControl)
		{
			return false;
		}

		/*
		 * Don't activate control if it is from another designer (like the text editor for example)
		 */
		ContentDesigner activeDesigner = getDesigner(activeControl, false);
		ContentDesigner focusDesigner = getDesigner(focusControl, false);
		// When either control lies outside any designer, focus is moved.
		if (activeDesigner != null && focusDesigner != null && activeDesigner != focusDesigner)
		{
			return false;
		}
		return true;
	}
	
	private ContentDesigner getDesigner(Control control, boolean onlyContentDesignerPage)
	{
		Control ctrl = control;
		// This climbs from the control itself through its parents. With the flag false it stops at
		// the first ContentDesignerComposite or ContentDesignerPage, and with the flag true only
		// at a ContentDesignerPage.
		while (ctrl != null && (!onlyContentDesignerPage && (ctrl instanceof ContentDesignerComposite) || (ctrl instanceof ContentDesignerPage)) == false)
		{
			ctrl = ctrl.getParent();
		}

		if (ctrl instanceof ContentDesignerComposite)
		{
			return ((ContentDesignerComposite) ctrl).getContentDesigner();
		}
		else if (ctrl instanceof ContentDesignerPage)
		{
			return ((ContentDesignerPage) ctrl).getContentDesigner();
		}
		return null;
	}
	
	public void addControl(final Control control)
	{
		control.addFocusListener(mFocusTracker);
		control.addMouseListener(mFocusTracker);
		control.addDisposeListener(e ->
		{
			control.removeFocusListener(mFocusTracker);
			control.removeMouseListener(mFocusTracker);
			// Clearing the remembered control on dispose keeps setFocus from targeting a disposed
			// widget.
			if (mFocusTracker.mActiveControl == control)
			{
				mFocusTracker.mActiveControl = null;
			}
		});
	}
	
	private static class FocusTracker extends FocusAdapter implements FocusListener,MouseListener
	{
		private Control mActiveControl;

		public FocusTracker()
		{
		}
		
		@Override
		public void focusGained(FocusEvent e)
		{
			activateControl(e);
		}
		
		private void activateControl(TypedEvent e)
		{
			if (e.widget instanceof Control)
			{
				if (e.widget != mActiveControl)
				{
					mActiveControl = (Control)e.widget;
				}
			}
		}

		public Control getActiveControl()
		{
			return mActiveControl;
		}
		
		@Override
		public void mouseDoubleClick(MouseEvent e)
		{
		}
		@Override
		public void mouseDown(MouseEvent e)
		{
			// A mouse press also records the control, so a click counts even on a widget that
			// raises no focus event.
			activateControl(e);
		}
		@Override
		public void mouseUp(MouseEvent e)
		{
		}
	}
}
