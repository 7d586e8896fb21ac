/*
 * Finds procedure resources by asking a resource provider in one or more projects.
 * getAutoexecProcedures picks which projects to search, processOneProject picks the name variants
 * to look up, and processOneProcedureType loads them and merges them into one shared result list,
 * skipping any document name already seen. The set of all available projects comes from an
 * IAvailableProjectProvider supplied by the caller.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.editor.common.IProjectInformation;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoexecProceduresLoader
{
    private static final String AUTOEXEC_PROCEDURE_NAME = "autoexec";

    private IResourceProvider mResourceProvider;
    private IAvailableProjectProvider mAvailableProjectProvider;

    public AutoexecProceduresLoader(IResourceProvider resourceProvider, IAvailableProjectProvider availableProjectProvider)
    {
        mResourceProvider = resourceProvider;
        mAvailableProjectProvider = availableProjectProvider;
    }

    /**
     * Lädt die Prozeduren. Bei autoexec Prozeduren mit Zieltyp wird zuerst die Prozedur mit dem Postfix des
     * Zieltyps gesucht, danach die allgemeine. Die folgenden Orte werden durchsucht:
     * <ol>
     * <li>Liegt der Folder in einem Projekt: dieses Projekt, und nur wenn dort nichts gefunden wird das
     * Configuration Projekt
     * <li>sonst das Configuration Projekt, und nur wenn dort nichts gefunden wird alle verfügbaren Projekte
     * </ol>
     */
    public IDocumentResource[] getAutoexecProcedures(FolderName folder, String procedureName, AutoexecProcedureTargetType targetType)
    {
        // The target suffix applies only when the name equals "autoexec", so a named procedure
        // such as "init" with EDITOR is looked up only as "init".
        if (procedureName == null || procedureName.length() == 0)
            procedureName = AUTOEXEC_PROCEDURE_NAME;

        boolean isAutoexecProcedure = AUTOEXEC_PROCEDURE_NAME.equals(procedureName);
        IProjectInformation[] projects = new IProjectInformation[0];

        List<IDocumentResource> procedures = new ArrayList<IDocumentResource>();
        // Shared by every lookup in this call, so a document name found in an earlier project or
        // name variant is not added again.
        Set<DocumentName> names = new HashSet<DocumentName>();
        if (folder.isProjectSubfolder())
        {
            processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures, folder);
            if (procedures.isEmpty())
                processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures,
                    FolderName.fromProjectName("Configuration"));
        }
        else
        {
            processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures, FolderName.fromProjectName("Configuration"));
            // The search widens to all available projects only when Configuration yields nothing.
            if (procedures.isEmpty())
            {
                try
                {
                    projects = mAvailableProjectProvider.getAvailableProjects(folder);
                }
                catch (SeriousStorageException e)
                {
                    // This branch is only reached while the result is still empty, so returning an
                    // empty array drops no procedures.
                    return new IDocumentResource[0];
                }
                for (IProjectInformation project : projects)
                {
                    try
                    {
                        FolderName projectBase = FolderName.fromProjectName(project.getName());
                        processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures, projectBase);
                    }
                    catch (InvalidFolderNameException e)
                    {
                        // shouldn't happen
                    }
                }
            }
        }

        return procedures.toArray(new IDocumentResource[0]);
    }

    /**
     * For autoexec with a target type, the suffixed name is looked up before the plain one; EDITOR
     * gives "autoexec.editor" and then "autoexec".
     */
    private void processOneProject(String procedureName, AutoexecProcedureTargetType targetType,
        boolean isAutoexecProcedure, Set<DocumentName> names, List<IDocumentResource> procedures,
        FolderName projectBase)
    {
        if (isAutoexecProcedure && targetType != null)
        {
            processOneProcedureType(procedureName + targetType.getProcedureTargetNamePostfix(), names, procedures, projectBase);
        }
        processOneProcedureType(procedureName, names, procedures, projectBase);
    }

    private void processOneProcedureType(String procedureName, Set<DocumentName> names,
        List<IDocumentResource> procedures, FolderName projectBase)
    {
        List<IDocumentResource> procResult = new ArrayList<IDocumentResource>();
        // A ProviderException drops only this name in this project; the search of other names and
        // projects continues.
        try
        {
            mResourceProvider.loadResources(projectBase, DocumentName.fromResourceName(procedureName), ResourceType.PROCEDURE, procResult);
            for (IDocumentResource proc : procResult)
            {
                if (!names.contains(proc.getName()))
                {
                    names.add(proc.getName());
                    // Inserting at index 0 reverses discovery order: with "autoexec.editor" found
                    // before "autoexec", the result lists "autoexec" first, and procedures from
                    // later projects come before those of earlier ones.
                    procedures.add(0, proc);
                }
            }
        }
        catch (ProviderException e)
        {
            // ignore
        }
    }

    /**
     * Supplies the projects searched when the Configuration project yields no procedure; a
     * SeriousStorageException from it ends the search with an empty result.
     */
    public interface IAvailableProjectProvider
    {
        IProjectInformation[] getAvailableProjects(FolderName folder) throws SeriousStorageException;
    }
}
