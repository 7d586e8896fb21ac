/*
 * Extends the WST XML property sheet configuration. Every override, covering input selection, the
 * property source provider, unconfiguration and action contributions, forwards its arguments to
 * the superclass and returns its result, so behavior matches the inherited configuration.
 */
package de.dorrevia.tools.xml.config.ui.texteditor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.wst.xml.ui.views.properties.XMLPropertySheetConfiguration;

/**
 * Property sheet configuration for XML.
 */
public class KwXMLPropertySheetConfiguration extends XMLPropertySheetConfiguration
{

   public KwXMLPropertySheetConfiguration()
   {
      super();
   }

   /* (non-Javadoc)
    * @see org.eclipse.wst.xml.ui.views.properties.XMLPropertySheetConfiguration#getInputSelection(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
    */
   public ISelection getInputSelection(IWorkbenchPart selectingPart, ISelection selection)
   {
      // Both the selecting part and the selection reach the superclass untouched, so the
      // superclass alone decides what input the property sheet receives.
      return super.getInputSelection(selectingPart, selection);
   }
   
   public IPropertySourceProvider getPropertySourceProvider(IPropertySheetPage page)
   {
      return super.getPropertySourceProvider(page);
   }

   /* (non-Javadoc)
    * @see org.eclipse.wst.xml.ui.views.properties.XMLPropertySheetConfiguration#unconfigure()
    */
   public void unconfigure()
   {
      // Teardown is left entirely to the superclass; this class holds no state of its own to
      // release.
      super.unconfigure();
   }
   
   /* (non-Javadoc)
    * @see org.eclipse.wst.xml.ui.views.properties.XMLPropertySheetConfiguration#addContributions(org.eclipse.jface.action.IMenuManager, org.eclipse.jface.action.IToolBarManager, org.eclipse.jface.action.IStatusLineManager)
    */
   public void addContributions(IMenuManager menuManager, IToolBarManager toolBarManager, IStatusLineManager statusLineManager)
   {
      // The menu, tool bar and status line managers are passed on as given, and nothing is added
      // here.
      super.addContributions(menuManager, toolBarManager, statusLineManager);
   }
   
}
