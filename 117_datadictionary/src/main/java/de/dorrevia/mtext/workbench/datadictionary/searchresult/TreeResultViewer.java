/*
 * Shows a variable search result as a tree, wiring a TreeResultContentProvider bound to this
 * viewer, a label provider and a default sorter in its constructor. The label provider names
 * occurrences by their localized line number and resources by their name. It picks the workbench's
 * decorated icon for files, shared folder and project images, and the data dictionary's variable
 * icon for occurrences.
 */
package de.dorrevia.mtext.workbench.datadictionary.searchresult;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Localizator;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Ein Tree-Viewer, welcher das Ergebnis einer {@link VariableSearchResult}
 * darstellt.
 */
public class TreeResultViewer extends TreeViewer
{
	/**
	 * @see TreeViewer#TreeViewer(Composite)
	 */
	public TreeResultViewer(Composite parent)
	{
		super(parent);

		setContentProvider(new TreeResultContentProvider(this));
		setLabelProvider(new ViewLabelProvider());
		// NameSorter adds nothing to ViewerSorter, so siblings follow the default label-based
		// ordering.
		setSorter(new NameSorter());
		// Starts with no input, which makes the content provider clear the tree and drop any
		// search result.
		setInput(null);
	}

	private class NameSorter extends ViewerSorter
	{
	}

	/**
	 * Der Label-Provider stellt Zeichenketten und Bilder für die einzelnen
	 * Knoten des Baumes zur Verfügung.
	 */
	class ViewLabelProvider extends LabelProvider
	{
		private final Localizator mLocalizator;

		public ViewLabelProvider()
		{
			super();
			
      DataDictionary datadic = DataDictionary.getDefault();
      mLocalizator = datadic.getLocalizator(); 
    }
    
		/**
		 * @see LabelProvider#dispose()
		 */
		public void dispose()
		{
			super.dispose();
		}

		/**
		 * @see ILabelProvider#getText(Object)
		 */
		public String getText(Object obj)
		{
			if (obj instanceof VariableOccurrence)
			{
        VariableOccurrence variable = (VariableOccurrence) obj;
        // Occurrences show only their line number in the localized pattern; the file, folders and
        // project appear as their ancestors.
        return mLocalizator.formatString("LOCATION_LINE_NUMBER", 
            Integer.valueOf(variable.getLineNumber()));
			}
			else if ( obj instanceof IResource )
			{
    		return ((IResource) obj).getName();
      }
		
			return obj.toString();
		}

		/**
		 * @see ILabelProvider#getImage(Object)
		 */
		public Image getImage(Object obj)
		{
			// Default key, kept for resources whose type is neither file, folder nor project, such
			// as the workspace root.
			String imageKey = "IMG_OBJ_ELEMENTS";

			if (obj instanceof IResource)
			{
				IResource node = (IResource) obj;
				
				switch ( node.getType() )
				{
					case IResource.FILE:
					  return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(obj);
					case IResource.FOLDER:
						imageKey = "IMG_OBJ_FOLDER";
						break;
					case IResource.PROJECT:
						imageKey = "IMG_OBJ_PROJECT";
						break;
				}
			}
			else if (obj instanceof VariableOccurrence)
			{
        DataDictionary datadic = DataDictionary.getDefault();
        return datadic.getSmallIcon("VARIABLE_NODE_ICON");
      }
			else
			{
				// Any other element, such as the search result itself, gets the folder image.
				imageKey = "IMG_OBJ_FOLDER";
			}

			return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
		}
	}
}
