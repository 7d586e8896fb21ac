/*
 * Extends the WST XML outline configuration and overrides the content provider, label provider and
 * menu listener getters. Each override passes the viewer to the superclass and returns its result
 * unchanged.
 */
package de.dorrevia.tools.xml.config.ui.texteditor;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.wst.xml.ui.views.contentoutline.XMLContentOutlineConfiguration;

public class KwXMLContentOutlineConfiguration extends XMLContentOutlineConfiguration
{
   /**
    * Only invokes the superclass constructor.
    */
   public KwXMLContentOutlineConfiguration()
   {
      super();
   }

   /*
    *(non-Javadoc)
    * @see org.eclipse.wst.xml.ui.views.contentoutline.XMLContentOutlineConfiguration#getContentProvider(org.eclipse.jface.viewers.TreeViewer)
    */
   public IContentProvider getContentProvider(TreeViewer viewer)
   {
      // The provider is held in a local variable before it is returned, but it is not altered, so
      // the outline gets exactly what the inherited provider supplies.
      IContentProvider result = super.getContentProvider(viewer);
      return result;
   }
   
   /*
    *(non-Javadoc)
    * @see org.eclipse.wst.xml.ui.views.contentoutline.XMLContentOutlineConfiguration#getLabelProvider(org.eclipse.jface.viewers.TreeViewer)
    */
   public ILabelProvider getLabelProvider(TreeViewer viewer)
   {
      return super.getLabelProvider(viewer);
   }

   /*
    *(non-Javadoc)
    * @see org.eclipse.wst.xml.ui.views.contentoutline.XMLContentOutlineConfiguration#getMenuListener(org.eclipse.jface.viewers.TreeViewer)
    */
   public IMenuListener getMenuListener(TreeViewer viewer)
   {
      return super.getMenuListener(viewer);
   }
}
