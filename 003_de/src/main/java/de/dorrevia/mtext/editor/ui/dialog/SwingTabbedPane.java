/*
 * A tabbed pane that keeps a help key for each tab component and, whenever the selected tab
 * changes, passes that tab's key to the help system. Every constructor calls init, which also
 * rebinds Ctrl+Tab to step to the next tab. Only tabs added through the three-argument addTab get
 * a help key; selecting any other tab leaves the help system untouched.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.IHelpSystemProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwingTabbedPane extends JTabbedPane {

   private static final long serialVersionUID = 7878850285268941568L;
   /**
    * Maps a tab component to its help key. A lookup for a tab added without a key returns null,
    * and enableHelpKey is then skipped.
    */
   private final HashMap mHelpKeys = new HashMap();

   public void addTab(String title, Component component, String helpKey) {
      super.addTab(title, component);
      mHelpKeys.put(component, helpKey);
   }

   public SwingTabbedPane(IHelpSystemProvider helpSystem) {
      super();
      init(helpSystem);
   }

   public SwingTabbedPane(int tabPlacement, IHelpSystemProvider helpSystem) {
      super(tabPlacement);
      init(helpSystem);
   }

   public SwingTabbedPane(int tabPlacement, int tabLayoutPolicy, IHelpSystemProvider helpSystem) {
      super(tabPlacement, tabLayoutPolicy);
      init(helpSystem);
   }

   void init(final IHelpSystemProvider helpSystem) {

      // The action is stored in the action map under its own name, and that name is bound to
      // Ctrl+Tab in both input maps. The shortcut therefore works whether focus is inside the pane
      // or anywhere else in its window.
      Action action = getCtrlTabAction();
      String actionName = (String)action.getValue(AbstractAction.NAME);
      getActionMap().put(actionName, action);
      KeyStroke ctrlTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK);
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlTab, actionName);
      getInputMap(WHEN_IN_FOCUSED_WINDOW).put(ctrlTab, actionName);

      // Ctrl+Tab is removed from the forward focus traversal keys; otherwise focus traversal would
      // consume it before the bindings above see it. The set is copied because the set returned
      // here is unmodifiable.
      Set focusKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
      focusKeys = new HashSet(focusKeys);
      focusKeys.remove(ctrlTab);
      focusKeys = Collections.unmodifiableSet(focusKeys);
      setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, focusKeys);

      addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            String helpKey = (String)mHelpKeys.get(getSelectedComponent());
            if (helpKey != null) {
               helpSystem.enableHelpKey(SwingTabbedPane.this, helpKey);
            }
         }
      });
   }

   private Action getCtrlTabAction() {
      AbstractAction result = new AbstractAction() {

         private static final long serialVersionUID = -3844448250188082546L;

         public void actionPerformed(ActionEvent e) {
            // With no tabs getSelectedIndex is -1, so the action does nothing.
            if (getTabCount() > 0) {

               int index = getSelectedIndex();
               // Wraps from the last tab to the first: with 3 tabs, index 2 goes to 0.
               setSelectedIndex(index == getTabCount() - 1 ? 0 : index + 1);
            }
         }

      };
      result.putValue(Action.NAME, "ctrlTabAction");
      return result;
   }

}
