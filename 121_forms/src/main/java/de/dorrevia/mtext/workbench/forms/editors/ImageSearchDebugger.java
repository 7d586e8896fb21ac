package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.IInternalDebugger;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.NotImplementedException;
import de.dorrevia.mtext.editor.ui.CheckOpenInTimeDebugger;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This mtext debugger is used to find out resources (images) during formatting.
 * It has 3 purposes:
 *
 * 1) To check if the edited resource is used.
 * 2) To find out the elements (resource directive) which refer to the found resources
 * 3) To find out the part of the model (if any) which has inserted the resource
 */
public class ImageSearchDebugger extends CheckOpenInTimeDebugger implements IInternalDebugger
{
    private String mEditedResourceName;

    // contains all syntax elements for which images are searched
    private List<ISyntaxElement> mSyntaxElements;

    // provides the mapping between the found images and the syntax element which the image refers.
    private Map<AbstractDocumentPart, ISyntaxElement> mElementPartMap = new HashMap<AbstractDocumentPart, ISyntaxElement>();

    // for each model position range in which the edited resource is used,
    // such a range will be added here
    private List<ModelPositionRange> mModelRanges = new ArrayList<ModelPositionRange>();
    private ModelPositionRange mCurrentRange = null;
    private boolean mResourceFound;
    private int mLastModelPosition;
    private Set<String> mFieldTypes = new HashSet<String>();

    /**
     * The handler resolves no variables and only records field type names. notImplemented returns
     * null.
     */
    private final MTextDocumentSyntaxParser mSyntaxParser = new MTextDocumentSyntaxParser(
            new AbstractMTextDocumentSyntaxHandler()
            {
                public String resolveVariables(MTextCommand command, String value) throws MTextFormatException
                {
                    return value;
                }

                public NotImplementedException notImplemented(MTextCommand command, String description)
                {
                    return null;
                }

                public void handleFieldType(String name, String[] readUserGroups, String[] writeUserGroups, String[] denyReadUserGroups, String[] denyWriteUserGroups)
                {
                    mFieldTypes.add(name);
                }
            });

    public ImageSearchDebugger(String editedResourceName, List<ISyntaxElement> syntaxElements, int maxLoadTime)
    {
        super(null, null, getInitialWaitTime(maxLoadTime));
        mEditedResourceName = editedResourceName;
        // The list is copied, so clearing it in restartFormatting leaves the caller's list
        // untouched.
        mSyntaxElements = new ArrayList<ISyntaxElement>(syntaxElements);
    }

    private static int getInitialWaitTime(int maxLoadTime)
    {
        // if system property "dorrevia.env.debug" is set to true, do not limit the wait time
        if("true".equals(System.getProperty("dorrevia.env.debug")))
            return Integer.MAX_VALUE;
        else return maxLoadTime;
    }

    public void partAdded(IDebugContext context, AbstractDocumentPart part)
    {
        String resourceName = context.getResourceName();
        // Only parts created while the edited resource is formatted are mapped. Images always
        // count, document sections only when nested in another section.
        if(isEditedResourceName(resourceName))
        {
            if(part instanceof Image)
                addPartToMap(context, part);
            else if(part instanceof DocumentSection)
            {
                AbstractDocumentPart parent = part.getParent();
                if(parent instanceof AbstractDocumentSection)
                    addPartToMap(context, part);
            }
        }
    }

    public void restartFormatting(IDebugContext context, boolean manualRestart)
    {
        // On an automatic restart the search narrows to elements that already produced a part. The
        // map is cleared because those parts are created again. A manual restart keeps both.
        if(!manualRestart)
        {
            // compile a new list of elements to find
            mSyntaxElements.clear();
            for(ISyntaxElement e : mElementPartMap.values())
            {
                if(!mSyntaxElements.contains(e))
                    mSyntaxElements.add(e);
            }

            mElementPartMap.clear();
        }
    }

    private void addPartToMap(IDebugContext context, AbstractDocumentPart part)
    {
        // The context's line number is shifted down by one to match the directive line numbers of
        // the syntax elements.
        int lineNr = context.getCurrentLineNumber() - 1;
        ISyntaxElement element = findSyntaxElement(lineNr);
        // The first mapping of a part wins, and the part is hidden in the visibility filter only
        // at that moment.
        if(element != null && !mElementPartMap.containsKey(part))
        {
            mElementPartMap.put(part, element);
            // hide the new part in the document's visibility filter
            part.getDocument().getVisibilityFilter().addHiddenPart(part);
        }
    }

    private ISyntaxElement findSyntaxElement(int lineNr)
    {
       if(mSyntaxElements != null)
       {
           for(ISyntaxElement e : mSyntaxElements)
           {
               // Each syntax type has its own directive line. Elements of other types have no line
               // and never match, and the first match in list order is returned.
               Integer l = null;
               // get the line number of the resource related directive
               if(e instanceof BarcodeSyntax)
                   l = ((BarcodeSyntax) e).getEndCommandLineNumber();
               else if(e instanceof GrfBitmapSyntax)
                   l = ((GrfBitmapSyntax) e).getBitmapCommandLineNumber();
               else if(e instanceof BitmapImageSyntax)
                   l = ((BitmapImageSyntax) e).getBitmapCommandLineNumber();
               else if(e instanceof GrfVectorGraphicSyntax)
                   l = ((GrfVectorGraphicSyntax) e).getMGrafCommandLineNumber();
               else if(e instanceof TextFrameSyntax)
                   l = ((TextFrameSyntax) e).getStartLineNumber();
               else if(e instanceof FormFieldContainerSyntax)
                   l = ((FormFieldContainerSyntax) e).getEndLineNumber();

               if(l != null && l.equals(lineNr))
                   return e;
           }
       }

       return null;
    }

    /**
     * Waits for resume and then records the model position range of the edited resource
     * and the field types.
     *
     * @param context the debugger context
     */
    public void waitForResume(IDebugContext context)
    {
        // Blocks in the superclass until resumed, and only then records position and field type.
        super.waitForResume(context);

        String resourceName = context.getResourceName();
        if(isEditedResourceName(resourceName))
        {
            int documentPosition = context.getDocumentPosition();
            // Opens a range only if none is open, so consecutive positions in the resource share
            // one range.
            startRange(documentPosition);
            mResourceFound = true;
            mLastModelPosition = documentPosition;
            checkFieldType(context);
        }
        else
        {
            // continue field type checks until the edited resource has been found at least once
            if(!mResourceFound)
                checkFieldType(context);

            // The range ends at the last position seen inside the resource, not at the current
            // position.
            endRange(mLastModelPosition);
        }
    }

    public void checkFieldType(IDebugContext context)
    {
        String commandLine = context.getResolvedLine();
        MTextCommand cmd = MTextCommand.getCommand(commandLine);
        if(MTextCommand.FIELDTYPE.equals(cmd))
        {   // record the fieldtype name for later reference
            mSyntaxParser.parseCommand(cmd, commandLine);
        }
    }

    private boolean isEditedResourceName(String resourceName)
    {        
        // the resource name is a path name
        // so get the document name and then compare its string
        DocumentName name = DocumentName.fromPath(resourceName);
        // The path is converted to a document name so that its string form can be compared with
        // the edited name.
        return name.toString().equals(mEditedResourceName);
    }

    /**
     * Neither the syntax elements to search nor the last model position is reset here.
     */
    public void reset()
    {
        mElementPartMap.clear();
        mModelRanges.clear();
        mCurrentRange = null;
        mResourceFound = false;
        mFieldTypes.clear();
        super.reset();
    }

    public Map<AbstractDocumentPart, ISyntaxElement> getElementPartMap()
    {
        return mElementPartMap;
    }

    /**
     * Ends the open range at the given position. Does nothing if no range is open.
     */
    public void closeCurrentRange(int position)
    {
        if(mCurrentRange != null)
            endRange(position);
    }

    private void startRange(int position)
    {
        if(mCurrentRange == null)
        {
            mCurrentRange = new ModelPositionRange();
            mCurrentRange.mModelStartPosition = position;
        }
    }

    private void endRange(int position)
    {
        if(mCurrentRange != null)
        {
            mCurrentRange.mModelEndPosition = position;
            mModelRanges.add(mCurrentRange);
            mCurrentRange = null;
        }
    }

    public class ModelPositionRange
    {
        /**
         * -1 means not set. Ranges in mModelRanges always have both positions set.
         */
        public int mModelStartPosition = -1;
        public int mModelEndPosition = -1;
    }

    public List<ModelPositionRange> getModelRanges()
    {
        return mModelRanges;
    }

    public boolean isResourceFound()
    {
        return mResourceFound;
    }

    public String[] getFieldTypes()
    {
        // The names come without duplicates and in no defined order.
        return mFieldTypes.toArray(new String[mFieldTypes.size()]);
    }
}
