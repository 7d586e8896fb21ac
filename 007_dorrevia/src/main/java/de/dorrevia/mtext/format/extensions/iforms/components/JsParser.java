/*
 * Parses a JavaScript source with Rhino and maps each function name to the source of its body
 * block, braces included. The map is rebuilt on every call and returned to JsEvent, which picks
 * one function out of it.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

public class JsParser {

    private HashMap<String, String> parsed;
    private String functionName = null;

    public HashMap<String, String> parseFunctions(Reader reader)
            throws IOException {
        parsed = new HashMap<String, String>();

        try {
            Parser parser = new Parser();
            AstNode node = parser.parse(reader, "", 1);

            class Visitor implements NodeVisitor {
                @Override
                public boolean visit(AstNode node) {
                    if (node instanceof FunctionNode) {
                        functionName = ((FunctionNode) node).getName();
                    }

                    // A function's name is held until the next Block is visited, which is its
                    // body. The name is then cleared so that blocks nested inside that body are
                    // not stored again. A later function with the same name overwrites the earlier
                    // entry.
                    if (node instanceof Block && functionName != null) {
                        parsed.put(functionName, node.toSource());
                        functionName = null;
                    }
                    return true;
                }
            }

            node.visit(new Visitor());
        }
        finally {
            // The reader is closed even when parsing fails.
            reader.close();
        }
        return parsed;
    }
}
