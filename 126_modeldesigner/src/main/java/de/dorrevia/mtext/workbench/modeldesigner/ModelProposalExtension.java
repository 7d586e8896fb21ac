/*
 * Supplies code-completion proposals for model names. getProposals filters on the token type and
 * proposal kind, then getModelProposals walks each related project recursively and adds matching
 * model files to the result list. A single allModels list is shared across the whole walk, so the
 * same proposal text found in several projects appears only once. The forceModelAbsolutePath
 * preference and the typed prefix decide whether the full reference form or the model name is
 * proposed.
 */
package de.dorrevia.mtext.workbench.modeldesigner;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;
import de.dorrevia.mtext.workbench.common.editor.SourceLineToken;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Extension-Implementierung fuer Models.
 */
public class ModelProposalExtension implements ISyntaxProposalExtension
{

    /**
     * Proposals are produced only for the three model-name token kinds and only when the proposal
     * type is ALL. In every other case, result is left unchanged.
     */
    public void getProposals(ProposalType proposalType, IProject rootProject, String[] fragments, String current,
            MTextSourceToken tokenType, SourceLineToken token, List<Proposal> result)
    {
        if (!MTextSourceToken.MODEL_NAME.equals(tokenType)
                && !MTextSourceToken.MODEL_NAME_OR_NONE.equals(tokenType)
                && !MTextSourceToken.MODEL_NAME_REF.equals(tokenType))
            return;
        
        if (!ProposalType.ALL.equals(proposalType))
            return;

        // For MODEL_NAME_OR_NONE, the literal "none" is offered first, ahead of all model entries.
        if (MTextSourceToken.MODEL_NAME_OR_NONE.equals(tokenType))
            result.add(new Proposal("none", null));
        
        List<String> allModels = new ArrayList<String>();
        List<IProject> projects = WorkspaceResourceUtils.getRelatedProjects(
                rootProject, fragments != null ? Arrays.asList(fragments) : null);
        IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
        boolean forceAbsolute = preferenceStore.getBoolean("forceModelAbsolutePath");
        // allowApos is false for MODEL_NAME_REF, so reference proposals are never wrapped in
        // apostrophes.
        for (IProject prj : projects)
            getModelProposals(allModels, prj, rootProject, current, result, !MTextSourceToken.MODEL_NAME_REF.equals(tokenType), forceAbsolute);
    }

    private void getModelProposals(List<String> allModels, IResource resource, IProject rootProject,
            String modelNameStart, List<Proposal> result, boolean allowApos, boolean forceAbsolute)
    {
        // The prefix is upper-cased so that the comparison below, which upper-cases both
        // candidates, ignores case.
        modelNameStart = modelNameStart.toUpperCase();
        
        try
        {
            if (resource instanceof IFile)
            {
                IFile file = (IFile)resource;
                
                if (WorkbenchResourceType.getResourceType(file) != WorkbenchResourceType.MODEL)
                    return;
                
                String fileExtension = file.getFileExtension();
                // Removes the extension and its dot, for example "#ORDER.mtxm" becomes "#ORDER".
                String modelName = file.getName().substring(0,
                    (file.getName().length() - fileExtension.length()) - 1);
                // Only names starting with "#" are proposed, and the four reserved names and
                // "#done." names are excluded.
                if (!modelName.startsWith("#"))
                    return;
                
                if ("#DOCUMENT_DEFAULTS".equals(modelName))
                    return;

                if ("#SGNEND".equals(modelName))
                    return;
                
                if ("#SGN".equals(modelName))
                    return;

                if (modelName.startsWith("#done."))
                    return;

                String modelNameFullPath = null;
                // The reference form is used when the preference forces it or when the typed
                // prefix starts with "#\\". Otherwise the model name form is used.
                if (forceAbsolute || modelNameStart.startsWith("#\\\\"))
                    modelNameFullPath = WorkspaceResourceUtils.getModelReference(file);
                else
                    modelNameFullPath = WorkspaceResourceUtils.getModelName(file);
                
                // The default extension mtxm stays implicit, while any other extension is
                // appended, so "x" becomes ".x".
                if (!StringUtilities.isEmpty(fileExtension) && !"mtxm".equals(fileExtension))
                    modelNameFullPath += "." + fileExtension;
                
                // The file is kept if the prefix matches either the proposed path or the bare file
                // name.
                if (!modelNameFullPath.toUpperCase().startsWith(modelNameStart)
                    && !modelName.toUpperCase().startsWith(modelNameStart))
                {
                    return;
                }
                
                // Names containing a space are quoted, for example "#MY MODEL" becomes "'#MY
                // MODEL'".
                if (allowApos && modelNameFullPath.indexOf(' ') > -1)
                    modelNameFullPath = "'" + modelNameFullPath + "'";
                
                // Duplicates are checked against the final text, including any quotes, because
                // that text is what gets added to allModels.
                if (!allModels.contains(modelNameFullPath))
                {
                    // An empty description is turned into a null hint.
                    String hint = file.getPersistentProperty(CommonPlugin.DESCRIPTION_QUALIFIED_NAME);
                    result.add(new Proposal(modelNameFullPath, StringUtilities.isEmpty(hint) ? null : hint));
                    allModels.add(modelNameFullPath);
                }
            }
            else if (resource instanceof IContainer)
            {
                IContainer container = (IContainer) resource;
                // members() can throw a CoreException. It is caught below, which ends the walk of
                // this branch, but proposals already added are kept.
                IResource[] resources = container.members();
                for (IResource r : resources)
                {
                    getModelProposals(allModels, r, rootProject, modelNameStart, result, allowApos, forceAbsolute);
                }
            }
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(ModelProposalExtension.class, "Error reading model proposals.", e);
        }
    }

    /**
     * This extension contributes no variable proposals.
     */
    public void updateVariableProposals(IProject project, Set<VariableProposal> proposals, String current)
    {
    }

    public void dispose()
    {
    }

}
