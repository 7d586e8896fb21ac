package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the JavaScript declarations of a data model tree that the script editors read for
 * content assist: one constructor per node, whose properties are the node's children (arrays for
 * multiple children).
 */
public class DataModelScriptGenerator
{
    private boolean mDisableMutable;

    /**
     * With mutable declarations disabled, the properties are declared read-only.
     */
    public void setDisableMutable(boolean disableMutable)
    {
        mDisableMutable = disableMutable;
    }

    /**
     * Writes the declarations of the node and its descendants; with declareRoot, also a global
     * variable named after the node that holds an instance of it.
     */
    public void generateScript(DataModelNode node, Writer writer, boolean declareRoot) throws IOException
    {
        writeType(node, typeName(node), writer);
        if (declareRoot)
        {
            writer.write("var " + identifier(node.getName()) + " = new " + typeName(node) + "();\n");
        }
        writer.flush();
    }

    private void writeType(DataModelNode node, String type, Writer writer) throws IOException
    {
        writer.write("function " + type + "() {\n");
        for (DataModelNode child : node.getChildren())
        {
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
