package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.FolderName;

/**
 * Data used to change the execute procedure action.
 */
public class ExecuteProcedureActionData implements Cloneable {
	
	/**
	 * Only the cua name is final. It alone defines equality, the hash and toString.
	 */
	private final String mCuaName;
	private String mExtraParam;
	private String mProcedureName;
	private String mMTextCommand;
	private String[] mParameters;
	private FolderName mProcedureBase;
	
	public ExecuteProcedureActionData(String cuaName, FolderName procedureBase, String procedureName) {
		// The short form uses an empty extra parameter, no parameters and no command.
		this(cuaName, "", procedureBase, procedureName, EMPTY_PARAMS, null);
	}
	
	/**
	 * The title is stored as the extra parameter.
	 */
	public ExecuteProcedureActionData(String cuaName, String title, FolderName procedureBase, String procedureName) {
		this(cuaName, title, procedureBase, procedureName, EMPTY_PARAMS, null);
	}
	
	public ExecuteProcedureActionData(String cuaName, String extraParam, FolderName procedureBase, String procedureName, String[] parameters, String mtextCommand) {
		super();
		mCuaName = cuaName;
		mExtraParam = extraParam;
		mProcedureBase = procedureBase;
		mProcedureName = procedureName;
		mParameters = parameters;
		mMTextCommand = mtextCommand;
    }
	
	/**
	 * Copy the values from the passed object into this object.
	 * Cua name is not changed.
	 * @param data to assign from
	 */
	void assign(ExecuteProcedureActionData data) {
		mExtraParam = data.mExtraParam;
		mProcedureBase = data.mProcedureBase;
		mProcedureName = data.mProcedureName;
		// The parameter array is shared with the source, not copied.
		mParameters = data.mParameters;
		mMTextCommand = data.mMTextCommand;
	}
	
	public Object clone() {
		// Shallow copy: the clone shares the parameter array and the folder name.
		return new ExecuteProcedureActionData(mCuaName, mExtraParam, mProcedureBase, mProcedureName, mParameters, mMTextCommand);
	}
	public String[] getParameters() {
		return mParameters;
	}
	public String toString() {
		return mCuaName;
	}

	/**
	 * Hash and equals use only the cua name, so two objects with different procedures or
	 * parameters are equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mCuaName == null) ? 0 : mCuaName.hashCode());
		return result;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ExecuteProcedureActionData other = (ExecuteProcedureActionData) obj;
		if (mCuaName == null) {
			if (other.mCuaName != null)
				return false;
		} else if (!mCuaName.equals(other.mCuaName))
			return false;
		return true;
	}

	/**
	 * Returns the procedureName
	 */
	public String getProcedureName() {
		return mProcedureName;
	}

	/**
	 * Shared default for the constructors. It has zero length, so callers cannot alter it.
	 */
	static final String[] EMPTY_PARAMS = new String[0];

	/**
	 * Returns the extraParam
	 */
	public String getExtraParam() {
		return mExtraParam;
	}

	/**
	 * Returns the cuaName
	 */
	public String getCuaName() {
		return mCuaName;
	}

	/**
	 * Sets the extraParam
	 */
	void setExtraParam(String title) {
		mExtraParam = title;
	}
	
	/**
	 * Sets the procedureName
	 */
	void setProcedureName(String procedureName) {
		// Procedure name and command exclude each other; setting one clears the other.
		mProcedureName = procedureName;
		mMTextCommand = null;
	}
	
	/**
	 * Returns the mtextCommand
	 */
	String getMTextCommand() {
		return mMTextCommand;
	}

	/**
	 * Sets the mTextCommand
	 */
	void setMTextCommand(String textCommand) {
		// Clears the procedure name, mirroring setProcedureName.
		mMTextCommand = textCommand;
		mProcedureName = null;
	}

	/**
	 * Returns the procedureBase
	 * @return the procedureBase
	 */
	public FolderName getProcedureBase() {
		return mProcedureBase;
	}

	/**
	 * Sets the procedureBase
	 * @param procedureBase the procedureBase to set
	 */
	public void setProcedureBase(FolderName procedureBase) {
		mProcedureBase = procedureBase;
	}

}
