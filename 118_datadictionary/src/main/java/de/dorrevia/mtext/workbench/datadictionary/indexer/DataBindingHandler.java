/*
 * Reads data binding files line by line and reports the template, the mapping and the produced
 * data model named in their tags to a dependency handler. canHandle selects files by workbench
 * resource type. prepare and finish are passed straight through to the wrapped handler, and
 * between them handleLine tries all three tag pairs on each line. A reference is found only when
 * its opening and closing tags sit on the same line.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class DataBindingHandler extends AbstractLineSourceHandler implements SourceParserHandler
    {
    //-----------------------------------------------------------------------------------------------------------------------
    private static final String TEMPLATE_END_TAG = "</Template>";
    /**
     * Matching is literal and case-sensitive, so a tag written with attributes or spaces inside
     * the brackets, such as "<Template >", is not recognised.
     */
    private static final String TEMPLATE_TAG = "<Template>";
    
    private static final String MAPPING_END_TAG = "</Mapping>";
    private static final String MAPPING_TAG = "<Mapping>";
    
    private static final String PRODUCES_END_TAG = "</Produces>";
    private static final String PRODUCES_TAG = "<Produces>";
    //-----------------------------------------------------------------------------------------------------------------------
    private final AbstractModelDependenciesHandler mDependencyIndexer;
    //-----------------------------------------------------------------------------------------------------------------------
    
    /**
     * Data binding file
     * <p><code>
     * &lt;?xml version=\"1.0\" encoding=\"{0}\"?&gt;
     * <br>&lt;Binding&gt;
     * <br>   &lt;Template&gt;{1}&lt;/Template&gt;
     * <br>   &lt;Mapping&gt;{2}&lt;/Mapping&gt;
     * <br>   &lt;Produces&gt;{3}&lt;/Produces&gt;
     * <br>   &lt;Format&gt;{4}&lt;/Format&gt; <span style="color:red">deprecated, not in use anymore</span>
     * <br>&lt;/Binding&gt;
     * <br>&lt;OutputDocument Name=\"{5}\"&gt;&lt;/OutputDocument&gt; <span style="color:red">deprecated, not in use anymore</span>
     * </code></p>
     * 
     * @param indexer the handler receiving the model references of the binding
     */
    public DataBindingHandler(AbstractModelDependenciesHandler indexer)
        {
        mDependencyIndexer = indexer;
        }
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType)
        {
        return WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(WorkbenchResourceType.getResourceType(source));
        }
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void prepare(IFile source) throws CoreException
        {
        // The dependency handler must be prepared for the same file before any line reaches
        // handleLine.
        mDependencyIndexer.prepare(source);
        }
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void handleLine(String line, int lineNumber, int lineOffset, int lineLength)
        {
        String value;
        // The three checks run independently, so a line holding several tags reports each of them.
        // For example, "<Template>a.tpl</Template>" reports "a.tpl" as a TEMPLATE reference,
        // together with the line's number, offset, length and text.
        value = checkTag(TEMPLATE_TAG, TEMPLATE_END_TAG, line);
        if (value != null)
            mDependencyIndexer.addModelReference(lineNumber, lineOffset, lineLength, ResourceType.TEMPLATE, value, line);
        value = checkTag(MAPPING_TAG, MAPPING_END_TAG, line);
        if (value != null)
            mDependencyIndexer.addModelReference(lineNumber, lineOffset, lineLength, ResourceType.DATA_MAPPING, value, line);
        value = checkTag(PRODUCES_TAG, PRODUCES_END_TAG, line);
        if (value != null)
            mDependencyIndexer.addModelReference(lineNumber, lineOffset, lineLength, ResourceType.DATA_MODEL, value, line);
        }
    //-----------------------------------------------------------------------------------------------------------------------
    private String checkTag(String tagStart, String tagEnd, String line)
        {
        // Only the first occurrence of each tag on the line counts.
        int pos = line.indexOf(tagStart);
        if (pos > -1)
            {
            int end = line.indexOf(tagEnd);
            // The closing tag must come after the opening one; "</Template><Template>" gives end <
            // pos and therefore null. "<Template></Template>" gives pos 0 and end 10, so
            // substring(10, 10) returns an empty value, which is still reported. Values are not
            // trimmed.
            if (end > pos)
                return line.substring(pos + tagStart.length(), end);
            }
        return null;
        }
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void finish() throws CoreException, IOException
        {
        // Ends the dependency handler's work on the file once the last line has been passed on.
        mDependencyIndexer.finish();
        }
    //-----------------------------------------------------------------------------------------------------------------------
    }
