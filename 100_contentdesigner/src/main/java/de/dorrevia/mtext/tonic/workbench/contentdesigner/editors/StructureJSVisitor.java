/*
 * Builds a tree of script completion proposals by walking a parsed JavaScript AST. Each assignment
 * arms a flag, and the next field access visited becomes a proposal under the result object. Any
 * later function declaration adds its JSdoc and parameter names to that proposal. When the
 * assignment's right-hand side text is a key of the resource map, the matching bundled script is
 * parsed and walked by a new visitor whose result is the new proposal, so its members nest beneath
 * it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.JavaScriptProposalObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.wst.jsdt.core.dom.ASTNode;
import org.eclipse.wst.jsdt.core.dom.ASTVisitor;
import org.eclipse.wst.jsdt.core.dom.Assignment;
import org.eclipse.wst.jsdt.core.dom.FieldAccess;
import org.eclipse.wst.jsdt.core.dom.FunctionDeclaration;
import org.eclipse.wst.jsdt.core.dom.JSdoc;
import org.eclipse.wst.jsdt.core.dom.VariableDeclaration;

@SuppressWarnings("restriction")
public class StructureJSVisitor
    extends ASTVisitor
{
    /**
     * Set by each assignment and cleared after the next field access. Only the first field access
     * visited after an assignment becomes a proposal, and the left-hand side is visited before the
     * right.
     */
    private boolean mExpectMethodName;
    private AbstractDataNodeDialogObject mResult;
    /**
     * Name of the latest proposal. Function declarations look up the child with this name to
     * attach their details.
     */
    private String mLastFunction;
    
    /**
     * Maps the source text of a right-hand side to the classpath path of a script describing that
     * object's members.
     */
    private static final Map<String, String> mReferencedResource;
    
    static
    {
        Map<String, String> referencedResourceMap = new HashMap<String, String>();
        referencedResourceMap.put("DOM", "/de/dorrevia/mtext/tonic/data/expression/DOMDoc.js");
        referencedResourceMap.put("Data", "/de/dorrevia/mtext/tonic/data/expression/dataDoc.js");
        referencedResourceMap.put("FormIO", "/de/dorrevia/mtext/tonic/data/expression/formIODoc.js");
        referencedResourceMap.put("Part", "/de/dorrevia/mtext/tonic/data/expression/partDoc.js");
        referencedResourceMap.put("PartInstance", "/de/dorrevia/mtext/tonic/data/expression/partInstanceDoc.js");
        mReferencedResource = Collections.unmodifiableMap(referencedResourceMap);
    }

    public StructureJSVisitor(AbstractDataNodeDialogObject result)
    {
        this.mResult = result;
    }
    
    @Override
    public boolean visit(Assignment assignment)
    {
        mExpectMethodName = true;
        return super.visit(assignment);
    }
    
    @Override
    public boolean visit(FieldAccess node)
    {
        if (mExpectMethodName)
        {
            mLastFunction = node.getName().toString();
            
            DataNodeDef def = DataNodeDef.builder().setName(mLastFunction).build();
            JavaScriptProposalObject node2 = new JavaScriptProposalObject(def);
            mResult.addChild(node2);
            
            if (node.getParent() instanceof Assignment)
            {
                Assignment assignment = (Assignment) node.getParent();
                String name = assignment.getRightHandSide().toString();
                // Example: for X.Data = Data the right-hand side text is Data, so dataDoc.js is
                // read and its members become children of the Data proposal.
                if (mReferencedResource.containsKey(name))
                {
                    try
                    {
                        String script;
                        // The resource stream is closed by try-with-resources once it has been
                        // read as UTF-8.
                        try (InputStream resource = getClass().getResourceAsStream(mReferencedResource.get(name)))
                        {
                            script = IOUtils.toString(resource, "UTF-8");
                        }
                        ASTNode rootNode = ContentDesignerScriptCompletionProposalComputer.getRootNode(script);
                        // A fresh visitor keeps its own flag and last name, so the nested walk
                        // leaves this visitor's state untouched.
                        rootNode.accept(new StructureJSVisitor(node2));
                    }
                    catch (IOException e)
                    {
                        // If reading fails, the error is logged and the proposal stays without
                        // children.
                        CommonPlugin.logError(getClass(), e.getMessage(), e);
                    }
                }
            }
        }
        // Cleared after any field access, so later field accesses add nothing until another
        // assignment is visited.
        mExpectMethodName = false;
        return super.visit(node);
    }
    
    @Override
    public boolean visit(FunctionDeclaration node)
    {
        // Nothing is attached until some proposal exists. The JSdoc text and parameter names go to
        // the child found by getChild under mLastFunction.
        if (mLastFunction != null)
        {
            JavaScriptProposalObject js = (JavaScriptProposalObject) mResult.getChild(mLastFunction);
            if (js != null)
            {
                JSdoc javadoc = node.getJavadoc();
                if (javadoc != null)
                {
                    String string = javadoc.toString();
                    js.setJSDoc(string);
                }
                
                // Names are appended, so each further function declaration before the next
                // proposal adds its parameters after the earlier ones.
                for (Object param : node.parameters())
                {
                    VariableDeclaration declaration = (VariableDeclaration) param;
                    js.getParameters().add(declaration.getName().toString());
                }
            }
        }

        return super.visit(node);
    }
}
