package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.expression.AbstractExtractModelOperation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * The operation performed if an element in the design tree has been extracted by the user.
 */
public class ExtractModelOperation extends AbstractExtractModelOperation
{
	/**
	 * The parent designer.
	 */
	private ContentDesigner mDesigner;

	/**
	 * The operation used to persist the new model file.
	 */
	protected CreateNewModelFileOperation mCreateModelFileOperation;

	/**
	 * Creates a new extract operation for model elements.
	 * 
	 * @param elements
	 *            The elements to be extracted.
	 * @param parent
	 *            The parent element.
	 * @param elementOperator
	 *            The operator used to execute the operation.
	 * @param type
	 *            The type used to determine the class.
	 * @param containerName
	 *            The name of the container the new model file should be stored in.
	 * @param fileName
	 *            The file name of the model file.
	 * @param designer
	 *            The current designer.
	 */
	public ExtractModelOperation(final List<Element> elements, final AbstractElement parent, final ElementOperator elementOperator,
			final Class type, final String containerName, final String fileName, final ContentDesigner designer)
	{
		// mExpressionExtractor belongs to the base class and is only usable after this call, so
		// the file operation below must be created after it.
		super(elements, parent, elementOperator, type);
		mDesigner = designer;

		// The file operation gets the same extractor as this operation, so both work from one set
		// of collected expressions.
		mCreateModelFileOperation = new CreateNewModelFileOperation(containerName, fileName, type, elements, elementOperator, designer,
				mExpressionExtractor);
		// Position of the first extracted element among the parent's children; the new element is
		// later inserted there. For children [a, b, c, d] and elements [b, c] this is 1. An empty
		// element list throws here, and a first element that is not a child of mParent gives -1.
		mFirstElementIndex = mParent.getChildren().indexOf(mElements.get(0));

		setOperationTitle(fileName);
	}

	/**
	 * Executes the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @throws OperationFailedException
	 *             Thrown if the operation execution failed.
	 */
	@Override
	protected TreePosition doExecute(final Element dom) throws OperationFailedException
	{
		// The model file is written before the referencing element is inserted. If writing fails,
		// no insert operation is added.
		mCreateModelFileOperation.execute(dom);
		AbstractElement insertedElement = createElementToInsert();
		// The insert is only queued here; super.doExecute runs it together with the base class's
		// operations.
		addOperation(mOperator.insertElement(new TreePosition(mParent), insertedElement, mFirstElementIndex));
		return super.doExecute(dom);
	}

	/**
	 * Redoes the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @throws OperationFailedException
	 *             Thrown if the operation redo failed.
	 */
	@Override
	protected TreePosition doRedo(final Element dom) throws OperationFailedException
	{
		// Redo follows the execute order: the file is recreated before the tree changes are
		// reapplied.
		mCreateModelFileOperation.doRedo(dom);
		return super.doRedo(dom);
	}

	/**
	 * Undoes the operation.
	 * 
	 * @param dom
	 *            the dom which is affected by the operation.
	 * @throws OperationFailedException
	 *             Thrown if the operation undo failed.
	 */
	@Override
	protected TreePosition doUndo(final Element dom) throws OperationFailedException
	{
		// Undo runs in reverse order: the tree changes are undone first, then the file operation.
		super.doUndo(dom);
		return mCreateModelFileOperation.doUndo(dom);
	}

	/**
	 * Sets the operation title.
	 * 
	 * @param fileName
	 *            The file name.
	 */
	private void setOperationTitle(final String fileName)
	{
		String titleFileName = Utils.getFileNameWithoutExtension(fileName);
		String title = Messages.getString("ExtractModelOperation.title") + " (" + titleFileName + ")"; //$NON-NLS-1$  //$NON-NLS-2$//$NON-NLS-3$
		setTitle(title);
	}

	/**
	 * Creates the uri used to reference the extracted model file.
	 * 
	 * @return The heuristically resolved model uri.
	 */
	protected String getModelUri()
	{
		// getFile is reached through the CreateNewExtractedResourceFileOperation type, so
		// mCreateModelFileOperation must be one.
		IFile modelFile = ((CreateNewExtractedResourceFileOperation) mCreateModelFileOperation).getFile();
		boolean isReferencingProjects = WorkspaceResourceUtils.isReferencedProject(mDesigner.getCurrentProject(), modelFile);
		// If the file is in a referenced project, the uri uses the project-relative path (e.g.
		// "models/a.xml"). Otherwise it uses the full workspace path (e.g. "/Other/models/a.xml").
		return PathUtil.toMTextPath(isReferencingProjects ? modelFile.getProjectRelativePath() : modelFile.getFullPath(), true);
	}

}
