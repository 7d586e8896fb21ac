/*
 * Promise-backed parameter describing one save: content or target path, plus flags for replacing,
 * confirmation, explicit save, autosave, deleting the original and saving despite a conflict. The
 * constructors choose the starting flags, and setters can change any of them afterwards.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.FunctionProp;

public class SaveDocumentActionParameter extends AbstractPromiseActionParameter
{
	/**
	 * Shared instance with no content, no path, no promise callbacks and confirmation required.
	 */
	public static final SaveDocumentActionParameter EMPTY = new SaveDocumentActionParameter();

	private String mPath;
	private String mContent;
	private boolean mReplace;
	/**
	 * Flags that a constructor does not set keep these initial values; mDeleteOriginal and
	 * mAllowSaveAnywayInConflict start false as Java defaults.
	 */
	private boolean mConfirmRequired = false;
	private boolean mExplicitSave = false;
	private boolean mDeleteOriginal;
	private boolean mAutosave = false;
	private boolean mAllowSaveAnywayInConflict;

	private SaveDocumentActionParameter()
	{
		super(null, null, null);
		mPath = null;
		mContent = null;
		mReplace = false;
		mConfirmRequired = true;
	}

	/**
	 * The content-only and promise variants both require confirmation and leave the path null and
	 * replacing off.
	 */
	public SaveDocumentActionParameter(String content)
	{
		super(null, null, null);
		mContent = content;
		mPath = null;
		mReplace = false;
		mConfirmRequired = true;
	}

	public SaveDocumentActionParameter(JavaScriptObject promise, FunctionProp promiseResolveFunc,
			FunctionProp promiseRejectFunc, String content)
	{
		super(promise, promiseResolveFunc, promiseRejectFunc);
		mContent = content;
		mPath = null;
		mReplace = false;
		mConfirmRequired = true;
	}

	/**
	 * Unlike the content constructors, this one leaves confirmation off and content null, so
	 * isConfirmRequired reports false unless setConfirmRequired is called.
	 */
	public SaveDocumentActionParameter(String path, boolean replace)
	{
		super(null, null, null);
		mPath = path;
		mReplace = replace;
	}

	public void setContent(String content)
	{
		mContent = content;
	}

	public String getContent()
	{
		return mContent;
	}

	public void setPath(String path)
	{
		mPath = path;
	}

	public String getPath()
	{
		return mPath;
	}

	public void setReplaceAllowed(boolean replace)
	{
		mReplace = replace;
	}

	public boolean isReplaceAllowed()
	{
		return mReplace;
	}

	public void setConfirmRequired(boolean required)
	{
		mConfirmRequired = required;
	}

	public boolean isConfirmRequired()
	{
		return mConfirmRequired;
	}

	public void setExplicitSave(boolean explicitSave)
	{
		mExplicitSave = explicitSave;
	}

	public boolean isExplicitSave()
	{
		return mExplicitSave;
	}

	public void setDeleteOriginal(boolean deleteOriginal)
	{
		mDeleteOriginal = deleteOriginal;
	}

	public boolean getDeleteOriginal()
	{
		return mDeleteOriginal;
	}

	public void setAutosave(boolean autosave)
	{
		mAutosave = autosave;
	}

	public boolean isAutosave()
	{
		return mAutosave;
	}

	/**
	 * Resolves with an empty argument array.
	 */
	@Override
	public Object[] createPromiseResolveParameters()
	{
		return new Object[0];
	}

	public boolean getAllowSaveAnywayInConflict()
	{
		return mAllowSaveAnywayInConflict;
	}

	public void setAllowSaveAnywayInConflict(boolean value)
	{
		mAllowSaveAnywayInConflict = value;
	}
}
