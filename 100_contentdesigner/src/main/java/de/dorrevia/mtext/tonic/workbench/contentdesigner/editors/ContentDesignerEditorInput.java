/*
 * Wraps a workspace file as editor input and also carries an optional test case and the editor
 * view to show when the editor opens.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.testcase.TestCase;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The <code>EditorInput</code> for the <code>ContentDesignerPage</code>.
 */
public class ContentDesignerEditorInput extends FileEditorInput
{
	public enum TargetEditorType
	{
		DESIGN,SOURCE,SCRIPTS,METADATA
	}
	
	private final TestCase mTestCase;
	private final TargetEditorType mTargetEditorType;
	
	/**
	 * Creates the <code>EditorInput</code> for the given file.
	 */
	public ContentDesignerEditorInput(IFile file)
	{
		// The file-only form has no test case, which leaves getTestCase returning null, and it
		// opens on the design view.
		this(file,null,TargetEditorType.DESIGN);
	}

	public TargetEditorType getTargetEditorType()
	{
		return mTargetEditorType;
	}
	
	/**
	 * Both extra values are stored as given, so testCase and targetEditorType may be null.
	 */
	public ContentDesignerEditorInput(IFile file,TestCase testCase,TargetEditorType targetEditorType)
	{
		super(file);
		mTestCase = testCase;
		mTargetEditorType = targetEditorType;
	}

	public TestCase getTestCase()
	{
		return mTestCase;
	}
	
	
}
