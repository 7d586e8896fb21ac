package de.dorrevia.mtext.workbench.common.dnd;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComplexMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Help creating MText-based data providers when dropping data models
 */
public class DropDataModelUtils
{
    /**
     * Special path element reflecting a relative path in MText.
     */
    private static final String RELATIVE_DATA_PATH_NODE_NAME = "*"; //$NON-NLS-1$

    /**
     * This utility method uses the given path and looks for additional "uses" entries. This might
     * add new "uses" entries, create new aliases for existing models creating a specified path in
     * MText. Note that this method does *not* check the validity of the type or request. In other
     * words it creates a valid data provider name but for example does not adjust the request
     * properly.
     * 
     * @param node <code>DataModel</code> node to map
     * @param syntax Root node of model to update with the data node
     * @param command <code>CompoundCommand</code> to add commands to
     */
    public static String getDataProviderFullName(DataModelNode node, IFile dataModelFile,
        ISyntaxElement syntax, CompoundCommand command)
    {
        // Example: node path "/cust/addr/city" becomes "cust.addr.city" after the steps below.
        String text = node.getPath();
        boolean relativeSearch = false;
        DataModelNode relativeRoot = node;
        IProject project = EclipseUtils.getCurrentProject();

        if (text.startsWith("/"))
        {
            text = text.substring(1);
        }

        if (text.startsWith(RELATIVE_DATA_PATH_NODE_NAME + "/"))
        {
            text = text.substring(2);
            relativeSearch = true;

            /* Adjust data model to first node */
            relativeRoot = node;
            while ((relativeRoot.getParentNode() != null)
                && !RELATIVE_DATA_PATH_NODE_NAME.equals(relativeRoot.getParentNode().getName()))
            {
                relativeRoot = relativeRoot.getParentNode();
            }
        }

        text = text.replace('/', '.');

        /* Add uses text? */
        if (syntax != null)
        {
            // Only direct children of the root are searched for existing uses entries.
            syntax = syntax.getRoot();
            Map<UsesData, AtomUsesSyntax> uses = new HashMap<UsesData, AtomUsesSyntax>();

            // Collect all "USES" elements
            for (int i = 0; i < syntax.getChildCount(); i++)
            {
                ISyntaxElement e = syntax.getChild(i);

                if (e instanceof AtomUsesSyntax)
                {
                    AtomUsesSyntax atom = (AtomUsesSyntax) e;
                    uses.put(new UsesData(
                        atom.getModelResourceName(), atom.getModelPath(), atom.getProvider(), atom
                                .getKind()), atom);
                }
            }

            // Check if we already have a matching uses entry
            boolean found = false;
            // HashMap order is unspecified, so when several uses entries match, which one is taken
            // is not defined.
            for (UsesData u : uses.keySet())
            {
                String relativePath = text;
                DataModelNode relativeNode = relativeRoot;

                String modelPath = u.getModelPath();
                if (relativeSearch)
                {
                    // Check if the uses provides node is part of the relative search. If the dataprovider
                    // represents the first level below the relativeRoot (= data provider node) and the
                    // first level below search root = uses provider node, it is the right one

                    String path = u.getModelResource();
                    path = WorkspaceResourceUtils.resolveResourceReference(project, path,
                            ResourceType.DATA_MODEL, true, true);
                    // Entries whose model cannot be resolved or loaded are skipped rather than
                    // failing the drop.
                    if (path == null) { continue; }

                    IFile modelFile = WorkspaceResourceUtils.getFile(path);
                    DataModelNode root;
                    String subnode = modelPath;
                    try
                    {
                        root = DataModelLoader.loadDataModel(modelFile,
                                CommonPlugin.getWorkbenchResourceProvider());
                    }
                    catch (Exception e)
                    {
                        continue;
                    }

                    // Walks the uses path, for example "x.a", down the loaded model. A segment
                    // equal to relativeNode's name moves relativeNode to its first child and drops
                    // the first segment of relativePath.
                    while (subnode != null && subnode.length() > 0 && root != null)
                    {
                        String name;
                        int idx = subnode.indexOf('.');
                        if (idx > -1)
                        {
                            name = subnode.substring(0, idx);
                            subnode = subnode.substring(idx + 1);
                        }
                        else
                        {
                            name = subnode;
                            subnode = null;
                        }

                        // Advance another node?
                        if (name.equals(relativeNode.getName()))
                        {
                            if (relativeNode.getChildLength() > 0)
                            {
                                // Shift both down
                                relativeNode = relativeNode.getChild(0);
                                idx = relativePath.indexOf('.');
                                // Without a '.', idx is -1 and substring(0) keeps the whole path.
                                relativePath = relativePath.substring(idx + 1);
                            }
                        }

                        root = root.getChildByName(name);
                    }

                    // Matches when the model node reached by the uses path has a child named like
                    // relativeNode. The result is the provider, a '.' and the rest of the relative
                    // path.
                    if (root != null && root.getChildByName(relativeNode.getName()) != null) {
                        found = true;
                        text = u.getProvider().toMTextString() + '.' + relativePath;
                        AtomUsesSyntax usesSyntax = uses.get(u);
                        command.add(new UpdateUsesPositionCommand(usesSyntax));
                        break;
                    }
                }
                else
                {
                    // Check if model resource and path matches
                    String path = WorkspaceResourceUtils.fixFileExtension(PathUtil.toWorkspacePath(u
                            .getModelResource()), ResourceType.DATA_MODEL);
                    IResource usesResource = WorkspaceResourceUtils.getFile(path);
                    if (usesResource == null || !usesResource.exists())
                    {
                        // Try project-relative
                        usesResource = dataModelFile.getProject().findMember(path);
                    }

                    String nodePath = getNodePath(node);
                    // Only uses entries pointing at the same file as the dropped model can match.
                    if (dataModelFile.equals(usesResource))
                    {
                        // An empty model path means the uses entry covers the whole model, so the
                        // full node path is kept.
                        if (StringUtilities.isEmpty(modelPath))
                        {
                            found = true;
                        }
                        else if (nodePath.equals(modelPath) || nodePath.startsWith(modelPath + "."))
                        {
                            found = true;

                            // Remove "use" prefix
                            nodePath = nodePath.length() > modelPath.length() ? nodePath
                                    .substring(modelPath.length() + 1) : "";
                        }

                        if (found)
                        {
                            text = u.getProvider().toMTextString();
                            if (nodePath.length() > 0)
                            {
                                text += "." + nodePath;
                            }

                            AtomUsesSyntax usesSyntax = uses.get(u);
                            command.add(new UpdateUsesPositionCommand(usesSyntax));
                            break;
                        }
                    }
                }
            }

            // Found no reference - create a new USES
            if (!found)
            {
                // The first segment is taken as the model name. Example: "cust.addr.city" gives
                // "cust".
                int idx = text.indexOf('.');
                String modelName = idx > -1 ? text.substring(0, idx) : text;

                String ref;
                // A model in the current project is referenced by its project-relative path,
                // otherwise by its MText path.
                if (dataModelFile.getProject().equals(project))
                {
                    ref = dataModelFile.getProjectRelativePath().toString();
                }
                else
                {
                    ref = PathUtil.toMTextPath(dataModelFile.getFullPath(), true);
                }

                // In case we still do not have a reference: Check if model is inline and is linked
                // to a *.datamapping file
                if (StringUtilities.isEmpty(ref))
                {
                    // Falls back to the reference file of the node or an ancestor, and finally to
                    // the bare model name.
                    ref = getReferenceFile(node);
                    if (ref.length() == 0)
                    {
                        ref = modelName;
                    }
                }

                VariableName provider = getUniqueDataProviderName(modelName, uses.values());
                // Only queued. The source is unchanged until the caller executes the compound
                // command.
                command.add(new CreateUsesCommand(ref, provider, syntax));

                // A relative path keeps its full text after the provider. Otherwise the provider
                // replaces the model name, for example "cust.addr" becomes the provider followed
                // by ".addr".
                if (relativeSearch)
                {
                    text = provider.toMTextString() + "." + text;
                }
                else if (idx < 0)
                {
                    text = provider.toMTextString();
                }
                else
                {
                    text = provider.toMTextString() + text.substring(idx);
                }
            }
        }

        // The result always starts with "$". Without syntax it is just "$" plus the dotted path.
        if (!text.startsWith("$")) //$NON-NLS-1$
        {
            text = "$" + text; //$NON-NLS-1$
        }

        return text;
    }

    /**
     * Create a new, unique data provider name based on the given model name.
     */
    private static VariableName getUniqueDataProviderName(String modelName, Collection<AtomUsesSyntax> uses)
    {
        VariableName result = VariableName.newDataProviderName(modelName);

        // Example: if "cust" is taken, "cust1" is tried, then "cust2", checked only against the
        // collected uses entries.
        int i = 1;
        while (!isUniqueDataProviderName(result, uses))
        {
            result = VariableName.newDataProviderName(modelName + i);
            ++i;
        }

        return result;
    }

    /**
     * Return whether the given data provider name is unique in the current scope
     */
    private static boolean isUniqueDataProviderName(VariableName dataProviderName, Collection<AtomUsesSyntax> uses)
    {
        for (AtomUsesSyntax syntax : uses)
        {
            if (dataProviderName.equals(syntax.getProvider()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Path relative the root of the data model
     */
    private static String getNodePath(DataModelNode node)
    {
        // The root's own name is never part of the result. Example: root/a/b gives "a.b", and the
        // root itself gives "".
        if (node == null || node.getParentNode() == null) { return ""; }

        String result = node.getName();
        node = node.getParentNode();

        while (node != null && node.getParentNode() != null)
        {
            result = node.getName() + "." + result;
            node = node.getParentNode();
        }

        return result;
    }

    /**
     * @return Return a reference to the model file including relative paths
     */
    private static String getReferenceFile(DataModelNode node)
    {
        // Walks up the ancestors until one carries a reference file. Returns "" if none does.
        String ref = node.getRefFile();
        if (ref.length() == 0)
        {
            DataModelNode parent = node.getParentNode();
            if (parent == null)
            {
                return "";
            }

            return getReferenceFile(parent);
        }

        // Remove last part
        int idx = ref.lastIndexOf('.');
        // A reference without any '.' gives "". Otherwise everything from the last '.' is cut, for
        // example "models/cust.xml" becomes "models/cust".
        if (idx < 0)
        {
            return "";
        }
        ref = ref.substring(0, idx);

        if (ref.startsWith("\\\\"))
        {
            // Drops the first component after a leading "\\". Example: "\\srv\share\m" becomes
            // "share\m".
            idx = ref.indexOf('\\', 2);
            ref = ref.substring(idx + 1);
        }

        return ref;
    }

    /**
     * Update the position of the given uses MText element. The uses element is placed before the
     * first {@link ModelDialogSyntax} or {@link FormPageSyntax} in the root element
     */
	public static void updateUsesSyntaxPosition(ISyntaxElement uses, ISyntaxElement root)
	{
		ISourceSnippet snippet = uses == null ? null : uses.getSnippet();
		// No-op for a null uses element or an empty snippet.
		if(snippet == null || snippet.size() <= 0) {
			return;
		}
		
		// Find the best location
		ISourceCodeLine line = snippet.get(0);
		ISourceCode source = snippet.getSource();
		
		// Starts at the uses line's own position and only lowers it, so the line is moved up,
		// never down.
		int usesIndex = source.indexOf(line);
		for(int i = 0; i < root.getChildCount(); i++) {
			ISyntaxElement element = root.getChild(i);
			if(element instanceof ModelDialogSyntax || element instanceof FormPageSyntax) {
			
				ISourceCodeLine[] lines = ((ComplexMTextSyntax)element).getLines();
				if(lines.length > 0) {
					int index = source.indexOf(lines[0]);
					// When the uses line is not in the source (-1), the first dialog or form page
					// line found is taken as the target.
					if(index != -1 && (usesIndex == -1 || usesIndex > index)) {
						usesIndex = index;
					}
				}
			}
		}
		
		if(usesIndex != source.indexOf(line)) {
			// The line sits after usesIndex, so removing it first does not shift the insertion
			// index.
			source.remove(line);
			source.insert(usesIndex, line);
		}
	}
}
