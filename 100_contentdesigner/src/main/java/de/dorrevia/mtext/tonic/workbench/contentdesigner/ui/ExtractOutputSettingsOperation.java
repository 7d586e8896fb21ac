package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.expression.CandidateParamAttributes;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.expression.ExpressionExtractor;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Operation for extracting oms-elements from a design-tree.
 *
 */
public class ExtractOutputSettingsOperation extends ComplexOperation
{
	/**
	 * The name of the operation.
	 */
	public static final String NAME = "ExtractOutputSettingsOperation.Name";

	/**
	 * The output settings to be extracted.
	 */
	private OutputSettings mInlineOutputSettings;

	/**
	 * The outputsettings parent element.
	 */
	private Element mOutputSettingsParent;

	/**
	 * The operation used to persist the new outputsettings file.
	 */
	private CreateNewExtractedResourceFileOperation mCreateFileOperation;

	/**
	 * Extractor collecting the data node candidates used by the output settings.
	 */
	private ExpressionExtractor mExpressionExtractor;

	/**
	 * Designer the outputsettings is edited in.
	 */
	private ContentDesigner mDesigner;

	/**
	 * Default constructor for creating a new instance of the ExtractOutputSettingsOperation.
	 *
	 * @param outputSettings
	 *            The output settings to be extracted
	 * @param containerName
	 *            The container name to be persisted in.
	 * @param fileName
	 *            The file name for persisting.
	 * @param designer
	 *            The current designer.
	 */
	public ExtractOutputSettingsOperation(final OutputSettings outputSettings, final String containerName, final String fileName,
			final ContentDesigner designer)
	{
		super(false);
		setInstantiate(true);

		// One extractor is shared with the file operation created below. The candidates it
		// collects in doExecute are read both there and in createOutputSettingsRef.
		mExpressionExtractor = new ExpressionExtractor();

		mInlineOutputSettings = outputSettings;
		// The parent is captured at construction and is where insertOutputSettingsRef later places
		// the reference.
		mOutputSettingsParent = mInlineOutputSettings.getParent();

		String titleFileName = Utils.getFileNameWithoutExtension(fileName);
		String title = Messages.getString("ExtractOutputSettings.Title") + " (" + titleFileName + ")"; //$NON-NLS-1$  //$NON-NLS-2$//$NON-NLS-3$
		setTitle(title);

		mCreateFileOperation = new CreateNewOutputSettingsFileOperation(containerName, fileName, designer, mInlineOutputSettings,
				mExpressionExtractor);
		mDesigner = designer;
	}

	/**
	 * Overwritten method to retrieve the name of the operation.
	 *
	 * @return The name of the operation.
	 */
	@Override
	public String name()
	{
		return NAME;
	}

	/**
	 * Overwritten method to execute the ExtractOutputSettingsOperation. First the outputsettings element is persiseted in a new
	 * outputsettings file, then a reference to the outputesettings file is inserted.
	 *
	 * @param dom
	 *            the dom which is affected by the operation.
	 *
	 * @throws OperationFailedException
	 *             Thrown if the operation failed.
	 */
	@Override
	protected TreePosition doExecute(final Element dom) throws OperationFailedException
	{
		// Extraction must come first, because the file operation and the reference parameters both
		// depend on the candidates it collects.
		mExpressionExtractor.extract(mInlineOutputSettings);
		// The file is created before the reference, whose uri is built from this file.
		mCreateFileOperation.execute(dom);
		OutputSettingsRef ref = createOutputSettingsRef();
		insertOutputSettingsRef(ref);
		return super.doExecute(dom);
	}

	/**
	 * Overwritten method to undo the ExtractOutputSettingsOperation. First the reference is removed, then the outputsettings file is
	 * deleted.
	 *
	 * @param dom
	 *            the dom which is affected by the operation.
	 *
	 * @throws OperationFailedException
	 *             Thrown if the operation failed.
	 */
	@Override
	protected TreePosition doUndo(final Element dom) throws OperationFailedException
	{
		// Undo reverses execute: the inserted reference is removed first, then the file operation
		// is undone.
		super.doUndo(dom);
		return mCreateFileOperation.doUndo(dom);
	}

	/**
	 * Overwritten method to redo the ExtractOutputSettingsOperation. Before the reference gets inserted, the outputsettings file is
	 * created again.
	 *
	 * @param dom
	 *            the dom which is affected by the operation.
	 *
	 * @throws OperationFailedException
	 *             Thrown if the operation failed.
	 */
	@Override
	protected TreePosition doRedo(final Element dom) throws OperationFailedException
	{
		// Redo repeats the execute order, so the file exists again before the reference is
		// reinserted.
		mCreateFileOperation.doRedo(dom);
		return super.doRedo(dom);
	}

	/**
	 * Creates the OutputSettingsRef based on a newly created file and the values contained in the model.
	 *
	 * @return The new outputsettings ref.
	 *
	 * @throws OperationFailedException
	 *             Thrown if a serialization error occurred.
	 */
	private OutputSettingsRef createOutputSettingsRef() throws OperationFailedException
	{
		OutputSettingsRef.Builder builder;
		Map<AbstractDataNodeDef, CandidateParamAttributes> mDataNodeDefinitionsCandidates = mExpressionExtractor
				.getDataNodeDefinitionsCandidates();
		List<Param> params = new ArrayList<Param>();
		Iterator<AbstractDataNodeDef> iterator = mDataNodeDefinitionsCandidates.keySet().iterator();
		while (iterator.hasNext())
		{
			AbstractDataNodeDef candidate = iterator.next();
			CandidateParamAttributes candidateParamAttributes = mDataNodeDefinitionsCandidates.get(candidate);
			// The candidate path is prefixed with "$", e.g. "customer/name" becomes
			// "$customer/name".
			String candidatePath = "$" + candidateParamAttributes.getPath(); //$NON-NLS-1$

			try
			{
				// Without an alias, the parameter is named after the data node definition and
				// takes the "$" path as its value. With an alias, it is named by getAliasName and
				// takes the alias as its value.
				params.add(candidateParamAttributes.getAlias().isEmpty() ? Param.newParam(candidate.getName(), candidatePath) : Param
						.newParam(candidateParamAttributes.getAliasName(), candidateParamAttributes.getAlias()));
			}
			catch (SerializationException e)
			{
				// The serialization error is rethrown as the operation failure, keeping its
				// message and cause.
				throw new OperationFailedException(e.getMessage(), e);
			}
		}

		// The parent is read from the inline settings at call time, not taken from
		// mOutputSettingsParent.
		builder = OutputSettingsRef.builder((Element) mInlineOutputSettings.getParent());
		IFile file = mCreateFileOperation.getFile();
		builder.setUri(PathUtil.toMTextPath(
				mDesigner.getCurrentProject().equals(file.getProject()) ? file.getProjectRelativePath() : file.getFullPath(), true));
		// A parameter list is set only when at least one candidate was found.
		if (!params.isEmpty())
		{
			builder.setParameters(new DefaultItemList(params));
		}

		return builder.build();
	}

	/**
	 * Inserts the output settings ref.
	 *
	 * @param ref
	 *            The output settings ref.
	 */
	private void insertOutputSettingsRef(final OutputSettingsRef ref)
	{

		// If the parent is not an OutputSettingsHolder, no reference operation is added. The file
		// operation has still run.
		if (mOutputSettingsParent instanceof OutputSettingsHolder)
		{
			addOperation(((OutputSettingsHolder) mOutputSettingsParent).insertOutputSettingsRef(ref));
		}
	}

}
