package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.jsdt.internal.core.JavaProject;

/**
 * Writes the JavaScript declarations of a data model tree that the script editors read for
 * content assist: one constructor per node, whose properties are the node's children (arrays for
 * multiple children). With a declared root, the script also declares the context of a node script,
 * DataNodeContext, with the variables $root, $current and the root's own name.
 */
public class DataModelScriptGenerator
{
    /** The type of "this" in node scripts, which declares the node variables. */
    private static final String SUPER_TYPE_NAME = "DataNodeContext";

    private boolean mDisableMutable;

    /** The types that the last generated script declares */
    private final List<String> mDeclaredTypes = new ArrayList<String>();

    /** Node descriptions, by property name followed by the declaring type's name */
    private final Map<String, String> mDescriptions = new HashMap<String, String>();

    /** The properties that stand for child nodes */
    private final Set<String> mNamedChildren = new HashSet<String>();

    /** The variables that stand for the root of a data model, other than $root */
    private final Set<String> mNamedRoots = new HashSet<String>();

    public DataModelScriptGenerator()
    {
    }

    /**
     * @param javaProject the script project whose content assist reads the generated script; the
     *            declarations do not depend on it
     */
    public DataModelScriptGenerator(JavaProject javaProject)
    {
    }

    /**
     * @return the folder (in the plug-in's state location) that holds the generated scripts
     */
    public static IPath getLibraryRuntimePath()
    {
        IPath path = DataMappingPlugin.getDefault().getStateLocation().append("scriptLibrary");
        path.toFile().mkdirs();
        return path;
    }

    public List<String> getDeclaredTypes()
    {
        return mDeclaredTypes;
    }

    /**
     * @param key a property name followed by the name of the type that declares it
     * @return the description of the node the property stands for, or null
     */
    public String getDescription(String key)
    {
        return mDescriptions.get(key);
    }

    public String getSuperTypeName()
    {
        return SUPER_TYPE_NAME;
    }

    public boolean isNamedRoot(String name)
    {
        return mNamedRoots.contains(name);
    }

    public boolean isNamedChild(String name)
    {
        return mNamedChildren.contains(name);
    }

    /**
     * With mutable declarations disabled, the properties are declared read-only.
     */
    public void setDisableMutable(boolean disableMutable)
    {
        mDisableMutable = disableMutable;
    }

    /**
     * Without declareRoot, writes the declarations of the node and its descendants. With
     * declareRoot, writes those of the node's whole data model and the context of the node's
     * scripts: $root and the root's name hold the root, $current the node.
     */
    public void generateScript(DataModelNode node, Writer writer, boolean declareRoot) throws IOException
    {
        mDeclaredTypes.clear();
        mDescriptions.clear();
        mNamedChildren.clear();
        mNamedRoots.clear();
        if (!declareRoot)
        {
            writeType(node, typeName(node), writer);
            writer.flush();
            return;
        }

        DataModelNode root = node;
        while (root.getParentNode() != null)
        {
            root = root.getParentNode();
        }
        writeType(root, typeName(root), writer);

        String rootValue = "new " + typeName(root) + "()";
        String namedRoot = "$" + identifier(root.getName());
        mNamedRoots.add(namedRoot);
        writer.write("function " + SUPER_TYPE_NAME + "(){};\n");
        writer.write(SUPER_TYPE_NAME + ".prototype = new Object();\n");
        writer.write(SUPER_TYPE_NAME + ".prototype.$root = " + rootValue + ";\n");
        writer.write(SUPER_TYPE_NAME + ".prototype." + namedRoot + " = " + rootValue + ";\n");
        writer.write(SUPER_TYPE_NAME + ".prototype.$current = "
                + (node.getChildLength() > 0 ? "new " + typeNameOf(node) + "()" : "new String()") + ";\n");
        writer.flush();
    }

    /**
     * @return the name of the type that writeType declares for the node within its data model
     */
    private static String typeNameOf(DataModelNode node)
    {
        DataModelNode parent = node.getParentNode();
        return parent == null ? typeName(node) : typeNameOf(parent) + "_" + identifier(node.getName());
    }

    private void writeType(DataModelNode node, String type, Writer writer) throws IOException
    {
        mDeclaredTypes.add(type);
        writer.write("function " + type + "() {\n");
        for (DataModelNode child : node.getChildren())
        {
            String property = identifier(child.getName());
            mNamedChildren.add(property);
            if (child.getDescription() != null)
            {
                mDescriptions.put(property + type, child.getDescription());
            }
            String value = child.getChildLength() > 0 ? "new " + type + "_" + identifier(child.getName()) + "()" : "\"\"";
            if (child.isMultiple())
            {
                value = "[" + value + "]";
            }
            if (mDisableMutable)
            {
                writer.write("  Object.defineProperty(this, \"" + identifier(child.getName()) + "\", { value: " + value
                        + ", writable: false });\n");
            }
            else
            {
                writer.write("  this." + identifier(child.getName()) + " = " + value + ";\n");
            }
        }
        writer.write("}\n");
        for (DataModelNode child : node.getChildren())
        {
            if (child.getChildLength() > 0)
            {
                writeType(child, type + "_" + identifier(child.getName()), writer);
            }
        }
    }

    private static String typeName(DataModelNode node)
    {
        return "DataModel_" + identifier(node.getName());
    }

    private static String identifier(String name)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            result.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
        }
        return result.length() == 0 ? "_" : result.toString();
    }
}
