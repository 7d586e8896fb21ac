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

/**
 * Loads autoexec procedures from the projects.
 */
public class AutoexecProceduresLoader {

    private static final String AUTOEXEC_PROCEDURE_NAME = "autoexec";
    private IResourceProvider mResourceProvider;
    private AutoexecProceduresLoader.IAvailableProjectProvider mAvailableProjectProvider;

    public interface IAvailableProjectProvider {
        IProjectInformation[] getAvailableProjects(FolderName folder) throws SeriousStorageException;
    }

    public AutoexecProceduresLoader(IResourceProvider resourceProvider, IAvailableProjectProvider availableProjectProvider) {
        mResourceProvider = resourceProvider;
        mAvailableProjectProvider = availableProjectProvider;
    }

    /**
     * Finds and loads the procedures with the given name (default "autoexec"); for autoexec
     * procedures also the variant for the given target type. Searched are the working project and
     * the configuration project, or the configuration project and then all available projects.
     *
     * @param folder working folder
     * @param procedureName procedure name, "autoexec" if empty
     * @param targetType target type, may be null
     * @return the found procedures
     */
    public IDocumentResource[] getAutoexecProcedures(FolderName folder,String procedureName,AutoexecProcedureTargetType targetType) {
        // A null or empty name means "autoexec".
        if ((procedureName == null) || (procedureName.length() == 0))
            procedureName = "autoexec";
        // Only the autoexec procedure gets a target-type variant lookup.
        boolean isAutoexecProcedure = AUTOEXEC_PROCEDURE_NAME.equals(procedureName);
        IProjectInformation[] projects = new IProjectInformation[0];
        List<IDocumentResource> procedures = new ArrayList<>();
        // Holds the names already taken. A procedure whose name was found earlier, in an earlier
        // variant or project, is not added again, so the first occurrence wins.
        Set<DocumentName> names = new HashSet<>();
        if (folder.isProjectSubfolder()) {
            // current working project, configuration project when nothing was found there
            processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures, folder);
            if (procedures.isEmpty())
                processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures, FolderName.fromProjectName("Configuration"));
        } else {
            // configuration project
            processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures, FolderName.fromProjectName("Configuration"));
            // all projects when nothing was found in configuration
            if (procedures.isEmpty()) {
                try {
                    projects = mAvailableProjectProvider.getAvailableProjects(folder);
                } catch (SeriousStorageException e) {
                    // Nothing has been found at this point, so a storage failure yields an empty
                    // result.
                    return new IDocumentResource[0];
                }
                for (IProjectInformation project : projects) {
                    try {
                        FolderName projectBase = FolderName.fromProjectName(project.getName());
                        processOneProject(procedureName, targetType, isAutoexecProcedure, names, procedures,projectBase);
                    } catch (InvalidFolderNameException e) {
                        // skip project name with not-allowed characters
                    }
                }
            }
        }
        return procedures.toArray(new IDocumentResource[0]);
    }

    /**
     * The target-specific variant is searched before the plain name. Their names differ, so both
     * can end up in the result.
     */
    private void processOneProject(String procedureName, AutoexecProcedureTargetType targetType, boolean isAutoexecProcedure, Set<DocumentName> names, List<IDocumentResource> procedures, FolderName projectBase) {
        // procedure for specific target type
        if (isAutoexecProcedure && (targetType != null)) {
            processOneProcedureType(procedureName + targetType.getProcedureTargetNamePostfix(), names, procedures, projectBase);
        }
        // procedure without target type postfix
        processOneProcedureType(procedureName, names, procedures, projectBase);
    }

    private void processOneProcedureType(String procedureName,Set<DocumentName> names,List<IDocumentResource> procedures,FolderName projectBase) {
        List<IDocumentResource> procResult = new ArrayList<>();
        try {
            mResourceProvider.loadResources(projectBase,DocumentName.fromResourceName(procedureName),ResourceType.PROCEDURE,procResult);
            for (IDocumentResource proc : procResult) {
                if (!names.contains(proc.getName())) {
                    names.add(proc.getName());
                    // Inserting at the front reverses discovery order. Procedures found later,
                    // such as the plain name after its variant or later projects, come first in
                    // the returned array.
                    procedures.add(0, proc);
                }
            }
        } catch (ProviderException e) {
        }
    }

}
