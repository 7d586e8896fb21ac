/*
 * Shows the current font name in a 120-pixel-wide label and lets the user change it. A double
 * click opens the font dialog through the editor when that action is visible for tool buttons. A
 * popup trigger shows a menu of font names when the font-name action is visible, and picking an
 * entry performs that action with the chosen name. Action failures are reported through Debug and
 * not rethrown.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SwingStatusLineFont extends StatusLineFont
  implements ISwingStatusLineComponent
{
  private SwingStatusLineLabelComponent mLabel;
  private JPopupMenu mPopupMenu = null;
  private final Editor mEditor;

  private static final int WIDTH = 120;

  public SwingStatusLineFont(Editor editor, StatusLine parent, Localizator localizator)
  {
    super(parent, localizator);

    mEditor = editor;
    mLabel = new SwingStatusLineLabelComponent();
    int height = parent.getStatusLineHeight();

    mLabel.setPreferredSize(new java.awt.Dimension(WIDTH, height));
    mLabel.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // Any click count of two or more opens the dialog; nothing happens when no editor was
        // passed.
        if (mEditor != null && e.getClickCount() >= 2)
        {
          if (mEditor.isActionVisible(EditorAction.FONT_DIALOG, null,
              ActionDependentComponents.TOOLBUTTONS))
          {
            try
            {
              mEditor.performAction(EditorAction.FONT_DIALOG, null);
            }
            catch (OperationFailedException ex)
            {
              Debug.reportException("Error setting font.", ex);
            }
          }
        }
      }

      // The trigger is checked on both press and release because platforms differ in which of the
      // two events reports isPopupTrigger.
      public void mousePressed(MouseEvent e)
      {
        checkPopupTrigger(e);
      }

      public void mouseReleased(MouseEvent e)
      {
        checkPopupTrigger(e);
      }

      private void checkPopupTrigger(MouseEvent e)
      {
        if (mEditor != null)
        {
          if (e.isPopupTrigger())
          {
            if (mEditor.isActionVisible(EditorAction.FONT_NAME, null,
                ActionDependentComponents.ALL))
            {
              getPopupMenu().show(mLabel, e.getX(), e.getY());
            }
          }
        }
      }
    });
  }

  /**
   * The menu is built once, on first use, from the editor's font list at that moment; later calls
   * reuse it, so fonts listed afterwards do not appear.
   */
  private JPopupMenu getPopupMenu()
  {
    if (mPopupMenu == null)
    {
      mPopupMenu = new SwingPopupMenu();
      List fonts = mEditor.listFontNames();
      Iterator it = fonts.iterator();
      while (it.hasNext())
      {
        // Each item's listener captures its own final font name, which becomes the argument of the
        // font-name action.
        final String font = (String) it.next();
        JMenuItem item = new JMenuItem();
        mPopupMenu.add(item);
        item.setText(font);
        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent actionEvent)
          {
            try
            {
              mEditor.performAction(EditorAction.FONT_NAME, font);
            }
            catch (OperationFailedException ex)
            {
              Debug.reportException("Error setting font.", ex);
            }
          }
        });
      }
    }

    return mPopupMenu;
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.StatusLineComponent#refresh()
   */
  public void refresh()
  {
    if (mLabel != null)
    {
      mLabel.setText(getText());
    }
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.ISwingStatusLineComponent#getSwingComponent()
   */
  public JComponent getSwingComponent()
  {
    return mLabel;
  }
}
