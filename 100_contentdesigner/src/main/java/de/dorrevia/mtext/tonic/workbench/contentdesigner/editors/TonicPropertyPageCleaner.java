/*
 * Limits how many content designers keep a page in the Properties view. Designers are tracked in
 * order of most recent activation. When an activation pushes the count past four, the oldest are
 * reported to the PropertySheet as closed, which drops their pages, and they leave the list.
 * Closing a designer also removes it from the list.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import java.util.LinkedList;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.PropertySheet;

public class TonicPropertyPageCleaner
	implements IPartListener
{
	/**
	 * Number of allowed ContentDesigner property pages to
	 * keep open.
	 */
	private static final int CONTENT_DESIGNER_PROPERTY_PAGE_MAX_COUNT = 4;
	
	/**
	 * The head is the most recently activated designer. No designer appears twice, because
	 * activation removes it before adding it at the front.
	 */
	private LinkedList<ContentDesigner> mLastContentDesigners = new LinkedList<ContentDesigner>();
		
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener#partActivated(org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void partActivated(IWorkbenchPart _part)
	{
		// on activation of a designer, close the property pages of the
		// least recently activated designers beyond the allowed count
		if (_part instanceof ContentDesigner)
		{
			mLastContentDesigners.remove(_part);
			mLastContentDesigners.addFirst((ContentDesigner) _part);
			
			// Example: with D, C, B, A listed, activating E makes five entries, so A's page is
			// dropped and the list becomes E, D, C, B.
			while (mLastContentDesigners.size() > CONTENT_DESIGNER_PROPERTY_PAGE_MAX_COUNT)
			{
				ContentDesigner cd = mLastContentDesigners.getLast();
				
				// getPart(false) does not create the view, so a Properties view that was never
				// instantiated is left alone.
				IViewReference propertyView = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().
					findViewReference("org.eclipse.ui.views.PropertySheet");
				IWorkbenchPart propertyPart = propertyView != null ? propertyView.getPart(false) : null;
				if (propertyPart instanceof PropertySheet)
				{
					PropertySheet ps = (PropertySheet) propertyPart;
					ps.partClosed(cd);
				}

				// Removed even when no Properties view is found, so each pass shrinks the list and
				// the loop ends.
				mLastContentDesigners.remove(cd);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener#partBroughtToTop(org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void partBroughtToTop(IWorkbenchPart _part)
	{}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener#partClosed(org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void partClosed(IWorkbenchPart _part)
	{
		if (_part instanceof ContentDesigner)
		{
			mLastContentDesigners.remove(_part);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener#partDeactivated(org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void partDeactivated(IWorkbenchPart _part)
	{}


	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener#partOpened(org.eclipse.ui.IWorkbenchPart)
	 */
	@Override
	public void partOpened(IWorkbenchPart _part)
	{}
}
