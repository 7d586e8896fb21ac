/*
 * Shows model dialogs through Swing for the editor and tracks their enabled state and their
 * result. show builds a ModelDialogFactory, creates the dialog window on the first call and
 * updates it on later calls, and runs it through the widget framework. When the event queue
 * supplies a secondary loop, show then waits inside that loop until setResult posts its exit. The
 * close listener turns a window close into result 1 while the dialog is enabled. setDialogEnabled
 * blocks closing and greys out controls while remembering which controls were already disabled.
 * The class also measures label text with AWT fonts and creates the setup builder.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.IWindowListener;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.ModelDialogSetupBuilder;
import de.dorrevia.mtext.editor.util.ExtendedEventQueue;
import de.dorrevia.mtext.editor.util.SecondaryLoop;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.util.context.Context;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

class SwingModelDialogSetup extends ModelDialogSetup {

	/**
	 * Loop that show waits in; show sets it, and the runnable posted by setResult clears it, so
	 * exit runs at most once per loop.
	 */
	private SecondaryLoop mSecondaryLoop;
	private final AbstractWindow mParentWindow;
	private final MinimizeHandler mMinimizeHandler;
	private final DialogLocation mDialogLocation;
	/**
	 * Read by the close listener: closing the window yields result 1 only while this is true.
	 */
	private boolean mEnabled=true;
	/**
	 * Close operation saved when the dialog is disabled and put back when it is enabled.
	 */
	private int mOriginalCloseOp=WindowConstants.DISPOSE_ON_CLOSE;
	/**
	 * Controls that were already disabled when the dialog was disabled; null while the dialog is
	 * enabled, so re-enabling leaves those controls off.
	 */
	private HashSet<IControl> mDisabledControls;
	private IWindowListener mCloseListener;
	
	SwingModelDialogSetup(Context context,EditorConfiguration configuration,DialogFont dialogFont, 
		DocumentUserInformation currentUser, BitmapImageResolver bitmapImageResolver, FolderName imageBase,
		Color focusColor, AbstractWindow parentWindow,MinimizeHandler minimizeHandler,
		DialogLocation dialogLocation)
		{
		super(context,configuration,dialogFont,currentUser, bitmapImageResolver, imageBase, focusColor);
		mParentWindow=parentWindow;
		mMinimizeHandler=minimizeHandler;
		mDialogLocation=dialogLocation;
		}
	
	@Override
	int show(IWindow parent,WidgetFactory widgetFactory, Locale locale,
		MinimizeHandler minimizeHandler, ModelDialogFactory.BookmarkSearchCallback bookmarkSearchCallback)
		{
		ModelDialogFactory factory = new ModelDialogFactory(getConfiguration(), getBitmapImageResolver(),
			getImageBase(), getDialogFont(), locale, getFocusColor(),bookmarkSearchCallback,mDialogLocation);
		// The result starts at -1, and show maps every result other than 1 to 0, so a dialog that
		// ends without setting a result returns 0.
		setDone(true);
		setResult(-1);
		// The window is created once and reused on later calls. The close listener removes itself
		// when the window closes, so on reuse it is removed and added again, and is never
		// registered twice.
		if(mWindow==null)
			{
			mWindow=factory.createModelDialog(widgetFactory,parent,this,minimizeHandler);
			
			mCloseListener=getCloseListener();
			mWindow.addWindowListener(mCloseListener);
			}
		else
			{
			factory.updateModelDialog(mWindow, widgetFactory, this);
			mWindow.removeWindowListener(mCloseListener);
			mWindow.addWindowListener(mCloseListener);
			}
		// A null parent gives the secondary loop no owning component.
		Component c=parent == null ? null : (Component)parent.getNativeControl();
		mSecondaryLoop = ExtendedEventQueue.createSecondaryLoop(c);
		// Without a secondary loop the window is run with showAsync false and keeps its modal
		// setting.
		boolean showAsync = mSecondaryLoop != null;
		setShowAsynchronusly(showAsync);
		// In async mode the secondary loop keeps this call waiting while events still flow, so the
		// window itself is made non-modal.
		if(showAsync)
			mWindow.setModal(false);
		widgetFactory.getFramework().run(mWindow, showAsync);
		if (mParentWindow != null)
			mParentWindow.modelDialogOpened(mWindow);
		// blocks here while the dialog is shown asynchronously
		if(mSecondaryLoop!=null)
			mSecondaryLoop.enter();
		return getResult() == 1 ? 1 : 0;
		}
	
	/**
	 * Applies the flag recursively through composites. Disabling always applies, but enabling
	 * skips controls listed in mDisabledControls; their children are still visited and can be
	 * enabled.
	 */
	private void enableControl(IControl control,boolean enabled)
		{
		if(enabled==false ||
			mDisabledControls==null || mDisabledControls.contains(control)==false)
			control.setEnabled(enabled);
		if(control instanceof IComposite)
			{
			IComposite comp=(IComposite)control;
			int cnt=comp.getControlCount();
			for (int i = 0; i < cnt; i++)
				{
				enableControl(comp.getControl(i),enabled);
				}
			}
		}
	
	/**
	 * Collects every disabled control in the tree under control, nested composite children
	 * included.
	 */
	private void listDisabledControls(IControl control,Collection<IControl> disabledControls)
		{
		if(control.isEnabled()==false)
			disabledControls.add(control);
		
		if(control instanceof IComposite)
			{
			IComposite comp=(IComposite)control;
			int cnt=comp.getControlCount();
			for (int i = 0; i < cnt; i++)
				{
				listDisabledControls(comp.getControl(i),disabledControls);
				}
			}
		}
	
	@Override
	void setDialogEnabled(boolean enabled)
		{
		// Does nothing until show has created the window.
		if(mWindow != null)
			{
			mEnabled=enabled;
			Object nativeControl=mWindow.getNativeControl();
			
			if(nativeControl instanceof JDialog)
				{
				JDialog dlg=(JDialog)nativeControl;
				if(enabled == false)
				  {
				  // The current close operation is saved before it is switched to
				  // DO_NOTHING_ON_CLOSE, so the window ignores close requests while disabled.
				  mOriginalCloseOp=dlg.getDefaultCloseOperation();
				  }
				dlg.setDefaultCloseOperation(enabled ? mOriginalCloseOp : WindowConstants.DO_NOTHING_ON_CLOSE);
				}
			
			int cnt=mWindow.getControlCount();
			if(enabled==false)
				{
				// The snapshot must be taken before enableControl runs below, or every control
				// would already look disabled.
				mDisabledControls=new HashSet<IControl>();
				for (int i = 0; i < cnt; i++)
					{
					listDisabledControls(mWindow.getControl(i),mDisabledControls);
					}
				}
			for (int i = 0; i < cnt; i++)
				{
				enableControl(mWindow.getControl(i),enabled);
				}
			if(enabled)
				mDisabledControls=null;
			}
		}
	
	/**
	 * Stores the value, then posts the loop exit to the event queue. The runnable nulls the field
	 * before calling exit, so several setResult calls made before it runs still exit the loop only
	 * once, which lets show return.
	 */
	@Override
	void setResult(int value)
		{
		super.setResult(value);
		
		if(mSecondaryLoop!=null)
			{
			Runnable r=new Runnable()
			{
				@Override
				public void run()
				{
				SecondaryLoop secondaryLoop = mSecondaryLoop;
				if(secondaryLoop!=null)
					{
					mSecondaryLoop = null;
					secondaryLoop.exit();
					}
				}};
			EventQueue.invokeLater(r);
			}
		}

	IWindowListener getCloseListener()
		{
		return new IWindowListener()
		{

		@Override
		public void windowActivated(IWindow window)
			{
			}

		@Override
		public void windowOpened(IWindow window)
			{
			}

		@Override
		public void windowClosed(IWindow window)
			{
			if(mWindow != null)
				{
				mWindow.removeWindowListener(this);
				}
			}
		
		@Override
		public void windowClosing(IWindow window)
			{
			// While the dialog is disabled, a close attempt leaves the result unchanged.
			if(mEnabled)
				setResult(1);
			}

		@Override
		public void windowDeactivated(IWindow window)
			{
			}

		@Override
		public void windowRestored(IWindow window)
			{
			}

		@Override
		public void windowMinimized(IWindow window)
			{
			}
		};
		}

	@Override
	void close()
		{
		if(mWindow != null)
			{
			// The parent is notified before the window closes, as a counterpart to
			// modelDialogOpened in show.
			if(mParentWindow != null)
				mParentWindow.modelDialogClosed(mWindow);
			mWindow.close();
			}
		}
	
	/**
	 * Returns false only when the native component is a JComponent whose InputVerifier rejects its
	 * content; focus then moves to the control and shouldYieldFocus is called. Any other control
	 * passes.
	 */
	@Override
	protected boolean verifyVariableInput(IControl control)
		{
		Object nativeControl=control.getNativeControl();
		if(nativeControl instanceof JComponent)
			{
			JComponent component=(JComponent)nativeControl;
			InputVerifier verifier=component.getInputVerifier();
			if(verifier!=null)
				{
				if(verifier.verify(component)==false)
					{
					control.requestFocus();
					verifier.shouldYieldFocus(component);
					return false;
					}
				return true;
				}
			}
		return true;
		}

	private static final AffineTransform IDENTITY  = new AffineTransform();
    
	/**
	 * Shared measuring context with an identity transform, no anti-aliasing and no fractional
	 * metrics.
	 */
	private static final FontRenderContext CONTEXT = new FontRenderContext(IDENTITY, false, false);

	/**
	 * The point size is truncated to int, and so are the bounds: a 9.5 pt font is measured at 9
	 * pt, and bounds of 53.8 by 14.2 give Point(53, 14).
	 */
	@Override
	public Point getLabelSize(DialogFont font,String caption)
		{
		Font awtFont=new Font(font.getFontName(),font.getStyle(),(int)font.getPointSize());
		Rectangle2D bounds=awtFont.getStringBounds(caption, CONTEXT);
		return new Point((int)bounds.getWidth(),(int)bounds.getHeight());
		}

	/**
	 * The builder gets the current user's roles and the minimize handler from mMinimizeHandler,
	 * not the one passed to show.
	 */
	ModelDialogSetupBuilder newSetupBuilder(Editor editor, IWindow parent, WidgetFactory widgets,
		Locale locale,boolean resolveVariables) {
		return new ModelDialogSetupBuilderImpl(editor, this, parent, widgets, getCurrentUser().getUserRoles(), locale,
			resolveVariables,mMinimizeHandler);
		}
}
