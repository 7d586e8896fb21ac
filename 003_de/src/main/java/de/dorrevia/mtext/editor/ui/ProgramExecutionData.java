/*
 * Value holders that describe a program to run. The base type carries nothing itself. One nested
 * subclass holds an executable with a parameter string and two flags; the other holds a Java class
 * name, two parameter arrays and a project folder. All fields are final and the constructors are
 * package-private, so instances are built only inside this package and are read back through
 * getters.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.FolderName;

public class ProgramExecutionData
{
	public static class KernelPgmExecutionData extends ProgramExecutionData
	{
		private final boolean mPgmHost;

		private final String mExecutable;

		private final String mParameters;

		private final boolean mForceOverwrite;

		KernelPgmExecutionData(String executable, String parameters)
		{
			// The two-argument form sets both the host flag and the force-overwrite flag to false.
			this(executable, parameters, false, false);
		}

		KernelPgmExecutionData(String executable, String parameters,
				boolean host, boolean forceOverwrite)
		{
			mExecutable = executable;
			mParameters = parameters;
			mPgmHost = host;
			mForceOverwrite = forceOverwrite;
		}

		public String getExecutable()
		{
			return mExecutable;
		}

		public String getParameters()
		{
			return mParameters;
		}

		public boolean isPgmHost()
		{
			return mPgmHost;
		}

		public boolean isForceOverwrite()
		{
			return mForceOverwrite;
		}
	}

	public static class JavaPgmExecutionData extends ProgramExecutionData
	{
		private final String mClassName;

		private final String[] mParameters;

		private final String[] mAposParameters;

		private final FolderName mProjectFolder;

		public FolderName getProjectFolder()
		{
			return mProjectFolder;
		}

		JavaPgmExecutionData(String className, String[] parameters,
				String[] aposParameters, FolderName projectFolder)
		{
			mClassName = className;
			mParameters = parameters;
			mAposParameters = aposParameters;
			mProjectFolder = projectFolder;
		}

		public String getClassName()
		{
			return mClassName;
		}

		/**
		 * The array is returned as stored, without copying.
		 */
		public String[] getParameters()
		{
			return mParameters;
		}

		/**
		 * Like getParameters, this hands out the stored array itself.
		 */
		public String[] getAposParameters()
		{
			return mAposParameters;
		}

	}

}
