/*
 * Edits the input, output and edit value formats of a data definition as one tab of the definition
 * dialog. Formats are cached per data type in three maps, filled from the dialog's subtype, from
 * the existing definition, or from factory defaults. createPageContent rebuilds the properties
 * composite from those maps and records the formats it shows as active. The edit format can later
 * change through a listener. setupBuilder hands the active formats to the builder unless a subtype
 * is set and the composite reports it in use.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeFormatFactory;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

public class FormatDataDefDialogPage extends AbstractDataDefDialogPage
{
	public enum ScriptType
	{
		OUTPUT_FORMAT, INPUT_FORMAT
	}

	private ValueFormatPropertiesComposite mMainComposite;

	/**
	 * Cached per data type, so switching to another type and back finds the earlier format. Values
	 * are clones, not the subtype's or definition's own objects.
	 */
	private Map<DataType, AbstractValueFormat> mInputFormats;

	private Map<DataType, AbstractValueFormat> mOutputFormats;

	/**
	 * Unlike input and output, a type missing here gets no default, so the active edit format can
	 * be null.
	 */
	private Map<DataType, AbstractValueFormat> mEditFormats;

	private AbstractValueFormat mActiveInputFormat;

	private AbstractValueFormat mActiveOutputFormat;
	
	private AbstractValueFormat mActiveEditFormat;

	/**
	 * Guards map creation, so the caches survive repeated initValueFormats calls.
	 */
	private boolean mInitialized;
	
	/**
	 * One-shot flag: setSubtypeForceSelection sets it, and the next createPageContent uses it and
	 * resets it.
	 */
	private boolean mForceSubtypeSelection = false;

	public FormatDataDefDialogPage(CTabFolder parent, DataDefDialog dialog)
	{
		super(parent, dialog);
	}

	private void disposeOldContent(Composite parent)
	{
		// Nothing to dispose on the first build, or when the old content is already gone.
		if (mMainComposite == null || mMainComposite.isDisposed() || mMainComposite.getParent().isDisposed())
		{
			return;
		}

		// Disposes the old composite's parent, which also removes the composite with it.
		mMainComposite.getParent().dispose();
		if (parent != null)
		{
			parent.layout();
		}
	}

	@Override
	protected Composite createPageContent(Composite parent)
	{
		// Must run before the get*ValueFormat calls below, which read and fill the maps it
		// prepares.
		initValueFormats();

		disposeOldContent(parent);

		DataType dataType = mDialog.getDataType();
		String subtype = mDialog.getSubtype() != null ? mDialog.getSubtype().getName() : null;
		mLoading = true;

		ValueFormatPropertiesComposite.BrowseScriptClickListener browseScriptClickListener = new ValueFormatPropertiesComposite.BrowseScriptClickListener()
		{
			@Override
			public void browseScriptClicked(ScriptType scriptType)
			{
				// okPressed runs before the script editor opens. OUTPUT_FORMAT selects the output
				// script property, and any other type selects the input one.
				mDialog.okPressed();
				activateScriptEditor(ScriptType.OUTPUT_FORMAT.equals(scriptType) ? "OUTPUT_FORMAT_SCRIPT_PROPERTY"
						: "INPUT_FORMAT_SCRIPT_PROPERTY");
			}
		};

		ValueFormatPropertiesComposite.EditFormatChangeListener editFormatChangeListener = new ValueFormatPropertiesComposite.EditFormatChangeListener()
		{
			@Override
			public void editFormatChanged(AbstractValueFormat editFormat)
			{
				setEditValueFormat(editFormat);
			}
		};
		
		ValueFormatPropertiesComposite.DataNodeNameProvider nameProvider = new ValueFormatPropertiesComposite.DataNodeNameProvider()
		{
			@Override
			public String getName()
			{
				// Scans the sibling tab items for the general page and returns its variable name,
				// or null if there is none.
				for (CTabItem tabItem : getParent().getItems())
				{
					if (tabItem instanceof GeneralDataDefDialogPage)
					{
						GeneralDataDefDialogPage generalDialogPage = (GeneralDataDefDialogPage) tabItem;
						return generalDialogPage.getVariableName();
					}
				}
				return null;
			}
		};
		
		AbstractDataNodeDef definition = mDialog.getDefinition();
		boolean useSubtype = shouldBeSubtypeUsed(definition);
		// A new definition (null) always uses the subtype, although shouldBeSubtypeUsed returns
		// false for null.
		if (definition == null)
		{
			useSubtype = true;
		}
		mMainComposite = new ValueFormatPropertiesComposite(parent, SWT.NONE, dataType, getInputValueFormat(dataType),
				getOutputValueFormat(dataType), getEditValueFormat(dataType), getLanguage(), mFormToolkit, true,
				browseScriptClickListener, nameProvider, editFormatChangeListener, subtype, useSubtype || mForceSubtypeSelection);

		mLoading = false;
		// Reset so that a forced subtype selection applies to this build only.
		mForceSubtypeSelection = false;

		return mMainComposite;
	}

	private boolean shouldBeSubtypeUsed(AbstractDataNodeDef definition)
	{
		// True only for an existing definition that has none of the three original formats; a
		// definition with an original input format gives false.
		if (definition != null && definition.hasNoOrigInputFormat() && definition.hasNoOrigOutputFormat() && definition.hasNoOrigEditFormat())
		{
			return true;
		}
		return false;
	}
	
	public void setSubtypeForceSelection(boolean force)
	{
		mForceSubtypeSelection = force;
	}

	@Override
	protected void setDialogValidationListener(IDialogValidationListener dialogValidationListener)
	{
		super.setDialogValidationListener(dialogValidationListener);
		// Uses mMainComposite, so createPageContent must have run before this is called.
		mMainComposite.setValidationListener(mDialogValidationListener);
	}

	private AbstractValueFormat getInputValueFormat(DataType dataType)
	{
		// A missing entry gets a cloned factory default (false selects input), stored so later
		// calls return the same object. For example, the first call for an uncached type creates
		// and caches a default, and the second call returns that instance.
		AbstractValueFormat format = mInputFormats.get(dataType);
		if (format == null)
		{
			format = DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(dataType, false, getLanguage());
			format = format.clone();
			mInputFormats.put(dataType, format);
		}
		mActiveInputFormat = format;
		return format;
	}

	private AbstractValueFormat getOutputValueFormat(DataType dataType)
	{
		AbstractValueFormat format = mOutputFormats.get(dataType);
		if (format == null)
		{
			format = DataNodeFormatFactory.getInstance().createDefaultDataNodeFormat(dataType, true, getLanguage());
			format = format.clone();
			mOutputFormats.put(dataType, format);
		}

		mActiveOutputFormat = format;
		return format;
	}
	
	/**
	 * No default fallback; if the type has no cached edit format, the active edit format becomes
	 * null.
	 */
	private AbstractValueFormat getEditValueFormat(DataType dataType)
	{
		AbstractValueFormat format = mEditFormats.get(dataType);
		mActiveEditFormat = format;
		return format;
	}
	
	public void setEditValueFormat(AbstractValueFormat format)
	{
		mActiveEditFormat = format;
	}

	private void initValueFormats()
	{
		if (!mInitialized)
		{
			mInputFormats = new HashMap<DataType, AbstractValueFormat>();
			mOutputFormats = new HashMap<DataType, AbstractValueFormat>();
			mEditFormats = new HashMap<DataType, AbstractValueFormat>();
			mInitialized = true;
		}

		AbstractDataNodeDef definition = mDialog.getDefinition();
		DataNodeSubtype subtype = mDialog.getSubtype();
		// Subtype formats take precedence when a subtype is set and the definition is new or has
		// no original formats. Otherwise the definition's formats are loaded, and with neither,
		// the cached entries for the dialog's type are dropped so defaults are created afresh.
		if (subtype != null && (shouldBeSubtypeUsed(definition) || definition == null))
		{
			DataType dataType = subtype.getType();
			AbstractValueFormat inputFormat = subtype.getInputFormat();
			AbstractValueFormat outputFormat = subtype.getOutputFormat(getLanguage());
			AbstractValueFormat editFormat = subtype.getEditFormat();
			
			// Only non-null subtype formats overwrite, so a null one leaves any format cached
			// earlier for this type.
			if (inputFormat != null)
			{
				mInputFormats.put(dataType, inputFormat.clone());
			}
			if (outputFormat != null)
			{
				mOutputFormats.put(dataType, outputFormat.clone());
			}
			if (editFormat != null)
			{
				mEditFormats.put(dataType, editFormat.clone());
			}
		}
		else if (definition != null)
		{
			DataType dataType = definition.getDataType();
			AbstractValueFormat editFormat = definition.getEditFormat();
			// Input and output formats are cloned without a null check; only the edit format may
			// be absent.
			mInputFormats.put(dataType, definition.getInputFormat().clone());
			mOutputFormats.put(dataType, definition.getOutputFormat(getLanguage()).clone());
			if (editFormat != null)
			{
				mEditFormats.put(dataType, editFormat.clone());
			}
		}
		else
		{
			DataType dataType = mDialog.getDataType();
			mInputFormats.remove(dataType);
			mOutputFormats.remove(dataType);
			mEditFormats.remove(dataType);
		}
	}

	@Override
	protected String getPageName()
	{
		return Messages.getString("FormatDataDefDialogPage.name"); //$NON-NLS-1$
	}

	@Override
	public void setupBuilder(AbstractDataNodeDef.Builder builder) throws SerializationException
	{
		// When the subtype is in use, no format is set, so the builder keeps what it already
		// holds.
		if (mDialog.getSubtype() == null || !mMainComposite.isSubtypeUsed())
		{
			builder.setInputFormat(mActiveInputFormat);
			builder.setOutputFormat(mActiveOutputFormat);
			builder.setEditFormat(mActiveEditFormat);
		}
	}

	/**
	 * Validates inputs and return <code>Status.OK_STATUS</code> if inputs are valid or a error status with an up front
	 * description.
	 * 
	 * @return <code>Status.OK_STATUS</code> if inputs are valid or a error status with an up front description.
	 */
	@Override
	public Status validateInputs()
	{
		// Requires the composite, so createPageContent must have run first.
		return mMainComposite.validateInputs();
	}
}
