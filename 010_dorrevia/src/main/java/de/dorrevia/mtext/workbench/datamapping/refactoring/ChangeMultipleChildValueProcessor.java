/*
 * Refactoring processor that changes a selected metadata node instance's value from its current
 * value to a new one in the metadata resources of projects that reference the edited resource's
 * folder. The constructor captures the old value and the UUID of the nearest ancestor whose node
 * is multiple. createChange builds one ChangeMultipleMetadataValueChange per dependent resource,
 * skipping the edited resource itself and, when filtering is on, every resource the change would
 * not affect.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;

/**
 * {@code ChangeMultipleChildValueProcessor}
 * 
 * 
 */
public class ChangeMultipleChildValueProcessor extends BaseMetadataProcessor
{
	/**
	 * Taken from the selected node at construction; setOldValue can replace it before createChange
	 * runs.
	 */
	private String mOldValue;

	public String getOldValue()
	{
		return mOldValue;
	}

	public void setOldValue(String oldValue)
	{
		this.mOldValue = oldValue;
	}

	public String getNewValue()
	{
		return mNewValue;
	}

	public void setNewValue(String newValue)
	{
		this.mNewValue = newValue;
	}

	private String mNewValue;
	/**
	 * UUID of the nearest multiple ancestor at construction, or null when there is none; in this
	 * class it is only read by hasMultipleParent.
	 */
	private UUID mUUID;
	/**
	 * When true, createChange drops changes whose isAffected returns false.
	 */
	private boolean mFilterResources;

	public ChangeMultipleChildValueProcessor(DocumentName documentName, IDataModelNodeHolder selected, String newValue,
			boolean filterResources)
	{
		super(documentName, selected);
		mNewValue = newValue;
		mFilterResources = filterResources;
		// The selection must be a MetadataNodeInstance, otherwise this cast throws
		// ClassCastException.
		MetadataNodeInstance node = (MetadataNodeInstance) selected;
		mOldValue = node.getValue();
		MetadataNodeInstance nearestMultipleParent = getNearestMultipleParent(node);
		mUUID = nearestMultipleParent == null ? null : nearestMultipleParent.getUUID();
	}

	/**
	 * Gets the metadata node instance's nearest multiple parent.
	 *
	 * @param node
	 *            to get the parent for.
	 * @return the node instance's nearest multiple parent, or {@code null} if there is none.
	 */
	public static MetadataNodeInstance getNearestMultipleParent(MetadataNodeInstance node)
	{
		// Tests ancestors only, starting at the direct parent; for a node under a non-multiple
		// parent whose own parent is multiple, the grandparent is returned, and null once the root
		// is passed.
		while (node.getParent() != null)
		{
			MetadataNodeInstance parent = (MetadataNodeInstance) node.getParent();
			if(parent.getNode().isMultiple())
				return parent;
			node = parent;
		}
		return null;
	}

	/**
	 * True if the metadata node has a parent node that is multiple
	 *
	 */
	public boolean hasMultipleParent()
	{
		// Reflects the ancestors as they were when the processor was built.
		if(mUUID != null)
			return true;
		else
			return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	/**
	 * Identifies the {@code ChangeMultipleChildValueProcessor}.
	 */
	
	public static final String IDENTIFIER =
			"de.dorrevia.mtext.workbench.datamapping.refactoring.ChangeMultiValueProcessor";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProcessorName()
	{
		return "Metadata multiple child node value processor";
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		List<ResourceInfo> metadataList = new ArrayList<ResourceInfo>();
		try
		{
			// Any failure while collecting dependent resources aborts with a CoreException
			// carrying the multiple-child-value failure message.
			getDependentMetadataResources(metadataList, mResource.getFolderName());
		}
		catch (Exception e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping",
					Messages.getString("ChangeMultipleChildValueProcessor.multiple_child_value_failed"),
					e));
		}

		CompositeChange result =
				new CompositeChange(Messages.getString("ChangeMultipleChildValueProcessor.multiple_child_value_change"));

		// Every change targets the same node path, taken from the selected instance's model node.
		String path = mSelected.getNode().getPath();
		for (ResourceInfo metadata : metadataList)
		{
			// The resource being edited is excluded; only other dependent resources receive a
			// change.
			if(!mResource.equals(metadata.getFullName()))
			{
				ChangeMultipleMetadataValueChange change =
						new ChangeMultipleMetadataValueChange(metadata.getFullName(),
								path,
								mNewValue,
								mOldValue);
				if(mFilterResources && !change.isAffected())
					continue;
				result.add(change);
			}
		}

		// Empty composite when no dependent resource qualifies.
		return result;
	}
}
