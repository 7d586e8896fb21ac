/*
 * Compiles dynamic document templates during a build. Each compile call loads the template's
 * properties and keeps them, then runs a syntax check that uses the metadata file belonging to the
 * template's test data binding. All syntax checks share one reusable search handle access.
 * getAffectedResources names the test data binding file as a dependent resource unless the
 * template was removed. finish is called after the compiles; it ends the shared search handle
 * access and releases every kept properties object.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxCheckCompilator;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Compiler for a MText dynamic document template.
 */
public class MTextDocumentTemplateCompiler implements MTextCompiler
{
    private final MTextSyntaxCheckCompilator.ReusableSearchHandleAccess mSearchHandleAccess = new MTextSyntaxCheckCompilator.ReusableSearchHandleAccess();
    /**
     * Keeps the properties loaded in compile so they stay loaded until finish releases them.
     */
    private final ArrayList<TemplateProperties> mTemplatePropertiesPreload = new ArrayList<TemplateProperties>();
    
    public MTextDocumentTemplateCompiler()
    {
        super();
    }

    
    /**
     * Resolves the metadata file in the test document's project, and returns null when no test
     * document is given.
     */
    public static IFile getTestMetadataSource(IProject currentProject, IFile testDocument)
    {
        if (testDocument==null)
            return null;
        // For a test document in project "Demo" this is "/Demo/" followed by the metadata file
        // name. The path is absolute, so it is resolved against the workspace root, and
        // currentProject is used only for a relative path.
        IPath path=new Path(testDocument.getProject().getFullPath().addTrailingSeparator().toString()+MetadataBuilder.METADATAFILENAME);
        if (path.isAbsolute())
            return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        else
            return currentProject.getFile(path);
    }

    public void compile(IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException
    {
        TemplateProperties props=TemplateProperties.getTemplateProperties(file);
        if (props!=null)
            mTemplatePropertiesPreload.add(props);
        MTextSyntaxCheckCompilator compilator=new MTextSyntaxCheckCompilator(file, mSearchHandleAccess);
        // The test data binding file can be null, and then the static helper yields a null
        // metadata source.
        compilator.setTestMetadataSource(MTextDocumentTemplateCompiler.getTestMetadataSource(file.getProject(), TemplateProperties.getTestDataBindingFile(file)));
        compilator.compile();
    }

    public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException
    {
        // A removed template affects nothing. Otherwise the result is a one-element array with the
        // test binding file, or null when the template has none.
        if (change==ChangeType.REMOVED)
            return null;
        
        IFile testFile=TemplateProperties.getTestDataBindingFile(file);
        if (testFile!=null)
            return new IFile[] {testFile};
        
        return null;
    }
    

    public void finish()
    {
        mSearchHandleAccess.finish();
        Iterator<TemplateProperties> iterator=mTemplatePropertiesPreload.iterator();
        while (iterator.hasNext())
        {
            TemplateProperties templateProperties=iterator.next();
            templateProperties.release();
        }
    }
}
