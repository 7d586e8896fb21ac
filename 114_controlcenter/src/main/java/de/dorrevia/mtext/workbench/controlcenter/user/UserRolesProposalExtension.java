/*
 * Supplies code-assist proposals for user role tokens from the role definitions of a connected
 * user operation handler. getProposals reacts only to the USER_ROLE token type. It then picks the
 * current handler, or else the first connected one among all registered handlers. Each non-system
 * role becomes a proposal whose value is its dictionary path joined with dots and whose text is
 * its description. The list is sorted lexically and handed to the plugin as well as to the result.
 * With no connected handler, the plugin is asked for proposals instead.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;
import de.dorrevia.mtext.workbench.common.editor.SourceLineToken;
import de.dorrevia.mtext.workbench.common.editor.VariableProposal;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Extension for a code assist providing the user role proposals
 */
public class UserRolesProposalExtension implements ISyntaxProposalExtension
{
    public void dispose()
    {
    }

    /**
     * Compared with the chosen handler; the plugin is given the proposal list only when the two
     * differ.
     */
    private MUserOperationHandler mCurrentHandler;
    
    public void getProposals(ProposalType proposalType, IProject project,
            String[] parts, String prefix, MTextSourceToken tokenType,
            SourceLineToken token, List<Proposal> result)
    {
        if (MTextSourceToken.USER_ROLE.equals(tokenType))
            getUserRolesProposal(result);
    }

    private void getUserRolesProposal(List<Proposal> result)
    {
        MUserOperationsManager userOperations = ControlCenterPlugin.getDefault().getMUserOperations();
        MUserOperationHandler operationHandler = userOperations.getCurrentMUserOperationHandler();
        
        // Falls back to the handlers of all known connections; the iteration order of the
        // manager's hash map decides which one is used if several are connected.
        if (operationHandler == null || !operationHandler.isConnected())    
            for ( Iterator<MUserOperationHandler> it = userOperations.getUserOperationHandlers(); it.hasNext();)
            {
                MUserOperationHandler nextOperationHandler = it.next();
                if (nextOperationHandler.isConnected())
                {
                    operationHandler = nextOperationHandler;
                    break;
                }
            }            
        
        if (operationHandler != null && operationHandler.isConnected())
        {
            Collection<MUserRole> roleObjects = operationHandler.getMUserHelper().getRoleDefinitions();
            // If the handler returns no role collection, nothing is added and the plugin's
            // proposals are not read either.
            if (roleObjects != null )
            {
                Iterator<MUserRole> it = roleObjects.iterator();
                List<Proposal> roles = new ArrayList<Proposal>();
                while (it.hasNext())
                {
                    MUserRole role = (MUserRole)it.next();
                    // System configuration roles are never proposed.
                    if (MUserHelperImpl.isSystemConfigObject(role))
                        continue;
                    StringBuilder path = new StringBuilder(role.getName());
                    int key = role.getDictionaryKey();
                    // Prefixes the dictionary names, e.g. role Editor in dictionary Sales under
                    // Europe under the root gives Europe.Sales.Editor.
                    buildDictionaryPath(key, operationHandler.getMUserHelper(), path);
                    // Roles without a description get an empty string.
                    String description = role.getUserProperties().getStringPropertyValue(UserProperty.DESCRIPTION, "");
                    
                    roles.add(new Proposal(path.toString(), description));
                }
                
                // Sorted by value with the UI's lexical comparator, so proposals appear in path
                // order.
                Collections.sort(roles, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        String n1 = ((Proposal)o1).getValue();
                        String n2 = ((Proposal)o2).getValue();
                        Comparator comparator = UI.getInstance().getLexicalComparator();
                        return comparator.compare(n1, n2);
                    }
                });
                if (mCurrentHandler != operationHandler)
                {
                    ControlCenterPlugin.getDefault().storeUserRoleProposals(roles);
                }
                result.addAll(roles);
            }
        }
        else
            ControlCenterPlugin.getDefault().readUserRoleProposals(result);
    }

    /**
     * Walks up from the given dictionary key, inserting the dictionary name and a dot at the front
     * of the builder at each level. It stops at the root dictionary or at a key with no
     * dictionary, so the root's name never appears.
     */
    private void buildDictionaryPath(int dictionaryKey, IMUserHelper helper, StringBuilder builder)
    {        
        MUserDictionary dictionary = helper.getRoleDictionaryByKey(dictionaryKey);
        if (dictionary != null)
        {
            if(helper.getRoleDicitionaryRoot().equals(dictionary) == false) 
            {
            	builder.insert(0, '.');
            	builder.insert(0, dictionary.getName());
            	
            	buildDictionaryPath(dictionary.getParentKey(), helper, builder);
            }
        }
    }

    public void updateVariableProposals(IProject project,
            Set<VariableProposal> proposalSet, String prefix)
    {
    }    
}
