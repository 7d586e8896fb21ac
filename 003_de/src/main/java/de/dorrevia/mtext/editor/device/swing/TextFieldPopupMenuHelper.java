/*
 * Attaches a context menu offering cut, copy, paste, delete and select-all to a text component.
 * The static entry point creates a helper that registers a mouse listener and a key listener on
 * the component, and both of them open the menu. The menu is built on first use, and each time it
 * opens, the enabled state of its actions is refreshed from the current selection. Actions are
 * created once per type and cached, and each stores its type so that one shared handler can switch
 * on it. While the menu is visible, the Escape binding of the enclosing root pane is removed, and
 * it is restored when the menu hides.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TextFieldPopupMenuHelper
{
	private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

	private static final String ACTION_TYPE = "actionType";

	private enum StandardAction
	{
		CUT,
		COPY,
		PASTE,
		DELETE,
		SELECT_ALL
	}

	private JPopupMenu mPopupMenu;

	private final JTextComponent mComponent;

	private HashMap<StandardAction, Action> mActions = new HashMap<StandardAction, Action>();

	private TextFieldPopupMenuHelper(JTextComponent component)
	{
		mComponent = component;
		configureListeners(mComponent);
	}

	public static void configurePopupMenu(JTextComponent component)
	{
		new TextFieldPopupMenuHelper(component);
	}

	private void showPopupMenu(int x, int y)
	{
		if (mPopupMenu == null)
		{
			mPopupMenu = createPopupMenu();
		}
		updateActions();
		Font font = mComponent.getFont();
		FontMetrics metrics = mComponent.getFontMetrics(font);
		// Integer division snaps y to the line it falls in. With a row height of 16, y = 37 gives
		// 2*16+16 = 48, the bottom of the third line. From the context-menu key y is 0, so the
		// menu opens below the first line.
		int rowHeight = metrics.getHeight();

		// y auf die Unterkante der Textzeile setzen, in der die Position liegt
		y = (y / rowHeight) * rowHeight + rowHeight;

		mPopupMenu.show(mComponent, x, y);
	}

	private void updateActions()
	{

		// An empty selection has start equal to end. Paste and select-all are never disabled here.
		boolean selection = mComponent.getSelectionEnd() > mComponent.getSelectionStart();
		getAction(StandardAction.CUT).setEnabled(selection);
		getAction(StandardAction.COPY).setEnabled(selection);
		getAction(StandardAction.DELETE).setEnabled(selection);
	}

	private JPopupMenu createPopupMenu()
	{
		JPopupMenu result = new JPopupMenu();
		result.add(getAction(StandardAction.CUT));
		result.add(getAction(StandardAction.COPY));
		result.add(getAction(StandardAction.PASTE));
		result.add(getAction(StandardAction.DELETE));
		result.addSeparator();
		result.add(getAction(StandardAction.SELECT_ALL));
		// This lets the menu take focus without running input verification on the text component.
		result.setVerifyInputWhenFocusTarget(false);

		/* ---------- Hole ESCAPE-Behandlung aus den EingabeMaps des RootPane ---------- */
		result.addPopupMenuListener(new PopupMenuListener()
		{
			// Holds the Escape binding removed on show so it can be put back on hide. When it is
			// null, nothing is restored.
			Object mCancelActionName;

			/**
			 * Sucht das RootPane der Komponente.
			 */
			private JComponent findRootPane()
			{
				for (Component c = mComponent; c != null; c = c.getParent())
				{
					if (c instanceof RootPaneContainer)
					{
						return (((RootPaneContainer) c).getRootPane());
					}
				}
				return (null);
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				JComponent rootPane = findRootPane();
				if (rootPane != null)
				{
					InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
					mCancelActionName = inputMap.get(ESCAPE);
					// With this binding removed, Escape pressed while the menu is open does not
					// also fire the window-level cancel action.
					inputMap.remove(ESCAPE);
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				if (mCancelActionName != null)
				{
					JComponent rootPane = findRootPane();
					if (rootPane != null)
					{
						InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
						inputMap.put(ESCAPE, mCancelActionName);
					}
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
		return (result);
	}

	private Action getAction(StandardAction type)
	{
		// The menu items and updateActions share the same cached Action instance, so setEnabled
		// there changes the menu items too.
		Action result = mActions.get(type);
		if (result == null)
		{
			result = createAction(type);
			mActions.put(type, result);
		}
		return (result);
	}

	private Action createAction(final StandardAction type)
	{
		Action result = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The type comes from the ACTION_TYPE property set at creation, so one handler
				// class serves all five actions.
				StandardAction what = (StandardAction) getValue(ACTION_TYPE);
				switch (what)
				{
					case CUT:
						mComponent.cut();
						break;
					case COPY:
						mComponent.copy();
						break;
					case PASTE:
						mComponent.paste();
						break;
					case DELETE:
					{
						Document d = mComponent.getDocument();
						int from = mComponent.getSelectionStart();
						int to = mComponent.getSelectionEnd();
						// Only a non-empty selection in an editable component is removed. A
						// BadLocationException is dropped without effect.
						if (from < to && mComponent.isEditable())
						{
							try
							{
								d.remove(from, to - from);
							}
							catch (BadLocationException e1)
							{
								// ignored
							}
						}
					}
						break;
					case SELECT_ALL:
					{
						int length = mComponent.getText().length();
						// For empty text nothing is selected.
						if (length > 0)
						{
							mComponent.select(0, length);
						}
					}
						break;
				}
			}
		};
		// The caption key is built from the enum name, for example TextPopupMenu.CUT_CAPTION.
		String caption = Messages.getString("TextPopupMenu." + type + "_CAPTION");
		SwingLocalizator.setupActionLabel(result, caption);

		switch (type)
		{
			case CUT:
				result.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
				break;
			case COPY:
				result.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
				break;
			case PASTE:
				result.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
				break;
			case DELETE:
				result.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
				break;
			case SELECT_ALL:
				result.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
				break;
		}
		result.putValue(ACTION_TYPE, type);
		return (result);
	}

	private void configureListeners(JTextComponent component)
	{
		component.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				checkShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				checkShowPopup(e);
			}

			private void checkShowPopup(MouseEvent e)
			{
				// The check runs on both press and release because platforms differ on which of
				// the two events is the popup trigger.
				if (e.isPopupTrigger())
				{
					Point p = e.getPoint();
					showPopupMenu(p.x, p.y);
				}
			}
		});
		component.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU)
				{
					// The menu opens at the top-left, which showPopupMenu moves below the first
					// text line.
					showPopupMenu(0, 0);
				}
			}
		});
	}
}
