/*
 * Imports variable definitions from an XML document into a target directory by running two SAX
 * passes over the same file. The nested VariableCounter pass counts variable elements lying within
 * folder elements whose Name attributes begin with root, text, variables, and that count sizes the
 * progress steps. The second pass uses this handler itself: folder elements push and pop names on
 * a stack, a variable element opens a DictionaryVariable, nested attribute elements and text fill
 * in its settings and description, and the closing variable tag passes it to
 * VariableFactory.exportVariable under a path built from the folders below variables. runImport
 * must come first, since it sets the monitor, target and overwrite flag that the callbacks read.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.resource.VariableType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.datadictionary.Messages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.util.XMLAttributesImpl;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VariableImport extends DefaultHandler 
{
    /**
     * Two units go to parser creation and the counting pass, and the rest is spread evenly over
     * the counted variables.
     */
    private static final int MONITOR_TOTAL_WORK = 100000;

    private static final String PROGRESS_IMPORTING_VARIABLES = Messages.getString("VariableImport.IMPORT_PROGRESS_TITLE"); //$NON-NLS-1$
    
    private static final String PATH_SEPARATOR = String.valueOf('/'); //$NON-NLS-1$

    private static final String ATTR_STD_ITEM_LIST = "StdItemList"; //$NON-NLS-1$
    private static final String ATTR_STD_HEIGHT = "StdHeight"; //$NON-NLS-1$
    private static final String ATTR_STD_LEN = "StdLen"; //$NON-NLS-1$
    private static final String ATTR_STD_CHECK_LENGTH = "StdCheckLength"; //$NON-NLS-1$
    private static final String ATTR_STD_FIELD_LABEL = "StdFieldLabel"; //$NON-NLS-1$
    private static final String ATTR_STD_CHECK_VALUES = "StdCheckValues"; //$NON-NLS-1$
    private static final String ATTR_STD_CHECK = "StdCheck"; //$NON-NLS-1$
    private static final String ATTR_STD_MUST_FIELD = "StdMustField"; //$NON-NLS-1$
    private static final String ATTR_VALUE = "Value"; //$NON-NLS-1$
    private static final String ATTR_STD_FIELD = "StdField"; //$NON-NLS-1$

    private static final String NODE_ATTRIBUTE = "attribute"; //$NON-NLS-1$
    private static final String NODE_VARIABLE = "variable"; //$NON-NLS-1$
    private static final String ATTR_NAME = "Name"; //$NON-NLS-1$
    private static final String NODE_FOLDER = "folder"; //$NON-NLS-1$
    /**
     * Folder Name values, compared ignoring case, that must open the folder stack before a
     * variable element is imported or counted.
     */
    private static final String[] VARIABLE_NODE_PATH = new String[]{"root", "text", "variables"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Directory of the open variable relative to mTarget, always starting and ending with a slash,
	 * for example "/Customer/Address/" or just "/" for a variable directly under variables.
	 */
	private String varDir;
	
	/**
	 * Stack of folder Name values from the document root down to the current element. goInto
	 * pushes on each folder start and levelUp pops on each folder end, so well-formed XML keeps it
	 * balanced.
	 */
	private ArrayList<String> dirPos=new ArrayList<String>();

    private IProgressMonitor mMonitor;

    /**
     * Progress units per exported variable, possibly fractional, set in runImport from the
     * variable count.
     */
    private double mMonitorStep;

    /**
     * Fraction of progress not yet reported to the monitor. runImport does not reset it, so a
     * remainder from an earlier run on the same instance carries over.
     */
    private double mCurrentMonitorStep;

	/**
	 * Variable being built between a variable start tag and its end tag, valid only while varOpen
	 * is true.
	 */
	private DictionaryVariable mCurrentVariable;

	/**
	 * Collects the text of the open variable across characters calls, and is cleared when each
	 * variable starts.
	 */
	private final StringBuilder mDescription = new StringBuilder();

	private IPath mTarget;

	/**
	 * Passed to VariableFactory.exportVariable for every variable of the run.
	 */
	private boolean mOverwrite;

	public VariableImport()
	{
		varOpen=false;
	}
	
	private void levelUp()
	{
		dirPos.remove(dirPos.size()-1);
	}
	
	private void goInto(String node)
	{
		dirPos.add(node);
	}

	/**
	 * Returns the length of pos when the folder stack starts with all of pos, ignoring case, or -1
	 * otherwise. Examples: [root,text,variables,A] gives 3,
	 * [root,x] gives -1, and [root] gives -1.
	 */
	private int getPosition(String[] pos)
	{
		if (dirPos.isEmpty()) return -1;
		int i;
		for(i=0;i<dirPos.size() && i<pos.length;i++)
			if (!dirPos.get(i).equalsIgnoreCase(pos[i])) break;
		if (i<pos.length) return -1;
		return i;
	}

	/**
	 * True from a variable start tag inside the variables path until its end tag; attribute
	 * elements and text are only applied while it is set.
	 */
	private boolean varOpen;

	/**
	 * A sax handler that is used to determine the number of variables in the 
	 * document.
	 */
    private static class VariableCounter extends DefaultHandler
    {
        private int mVariableCount;

        private final ArrayList<String> mFolder=new ArrayList<String>();

        public VariableCounter()
        {
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
            // A folder without a Name attribute pushes null, which fails the case-insensitive
            // match below rather than throwing.
            if (NODE_FOLDER.equalsIgnoreCase(name))
                mFolder.add(attributes.getValue(ATTR_NAME));
            else if (NODE_VARIABLE.equalsIgnoreCase(name))
            {
                // The same prefix test that getPosition makes for the import pass, so both passes
                // agree on which variables are imported.
                if (mFolder.size()>=VARIABLE_NODE_PATH.length)
                {
                    boolean match=true;
                    for(int i=0;i<VARIABLE_NODE_PATH.length; i++)
                    {
                        if (!VARIABLE_NODE_PATH[i].equalsIgnoreCase(mFolder.get(i)))
                        {
                            match=false;
                            break;
                        }
                    }
                    if (match) mVariableCount++;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            if (NODE_FOLDER.equalsIgnoreCase(name))
                mFolder.remove(mFolder.size()-1);
        }

        int getVariableCount()
        {
            return mVariableCount;
        }
    };
	
	/**
	 * Run the import
	 * 
	 * @param dataFile
	 *            name of the file to import
	 * @param targetLocation
	 *            the directory to import into
	 */
	public void runImport(String dataFile, IPath targetLocation, boolean overwrite, IProgressMonitor mon)
	{
	    mMonitor = mon;
		mTarget = targetLocation;
		// Built from a system id, so each of the two parse calls below opens and reads the file
		// again.
		InputSource inputSrc = new InputSource(dataFile);
		mOverwrite=overwrite;
		
		mMonitor.beginTask(PROGRESS_IMPORTING_VARIABLES, MONITOR_TOTAL_WORK);
		try
		{
			SAXParser parser = createParser();
			mMonitor.worked(1);
			
			VariableCounter counter=new VariableCounter();
			// The counting pass reads the whole document once before any variable is exported.
			parser.parse(inputSrc, counter);
			mMonitor.worked(1);

			// With 5 variables the step is 99998 / 5 = 19999.6. With no variables it is infinite,
			// but then the second pass exports nothing and stepMonitor is never called.
			mMonitorStep = (double)(MONITOR_TOTAL_WORK-2) / (double)counter.getVariableCount();
			
			// Runs the import callbacks of this handler. A NumberFormatException from a
			// non-numeric Value is not caught by the handlers below, so it reaches the caller
			// after the finally block has called done.
			parser.parse(inputSrc,this);
		} catch (ParserConfigurationException e)
		{
			// Each failure is shown as an error message and ends the import; variables exported
			// before the failure stay written.
			CommonPlugin.errorMessage(getClass(), Messages.getString("VariableImport.IMPORT_ERROR_TITLE"), Messages.format("VariableImport.IMPORT_ERROR_PARSER_CONFIG_EXCEPTION", e.getLocalizedMessage())); //$NON-NLS-1$ //$NON-NLS-2$
            return;
		} catch (SAXException e)
		{
		    CommonPlugin.errorMessage(getClass(), Messages.getString("VariableImport.IMPORT_ERROR_TITLE"), Messages.format("VariableImport.IMPORT_ERROR_PARSER_EXCEPTION", e.getLocalizedMessage())); //$NON-NLS-1$ //$NON-NLS-2$
		    return;
		} catch (IOException e)
        {
            CommonPlugin.errorMessage(getClass(), Messages.getString("VariableImport.IMPORT_ERROR_TITLE"), Messages.format("VariableImport.IMPORT_ERROR_IO_EXCEPTION", e.getLocalizedMessage()));           //$NON-NLS-1$ //$NON-NLS-2$
            return;
        } finally
        {
            mMonitor.done();
        }
	}

    /**
     * Adds one variable's step and reports only its integer part, keeping the fraction. With a
     * step of 0.49999 the first two calls report nothing (0.49999, 0.99998), and the third reaches
     * 1.49997, reports 1 and keeps 0.49997. A total of exactly 1.0 waits for the next call.
     */
    private void stepMonitor()
    {
        mCurrentMonitorStep+=mMonitorStep;
        if (mCurrentMonitorStep>1)
        {
            int step = (int)mCurrentMonitorStep;
            mCurrentMonitorStep -= step;
            mMonitor.worked(step);
        }
    }

	/**
	 * Run the import
	 * 
	 * @param dataFile
	 *            the file to import
	 * @param targetLocation
	 *            the directory to import into
	 */
	public void runImport(File dataFile, IPath targetLocation, boolean overwrite, IProgressMonitor mon) 
	{
		runImport(dataFile.getAbsolutePath(),targetLocation, overwrite, mon);
	}

	private SAXParser createParser() throws ParserConfigurationException, SAXException 
	{
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // no external entities or DTDs are resolved from the imported file
	    spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
	    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
	    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
	    SAXParser parser = spf.newSAXParser();

	    return parser;
	}
	
	/**
	 * XML attribute normalization turns literal line breaks in a value into spaces, which would
	 * leave nothing for the item lists to be split on. For the Xerces SAX attributes proxy, the
	 * underlying XMLAttributesImpl is read through reflection to get the value as written. Any
	 * other Attributes class, or any exception during the reflection, falls back to the normalized
	 * getValue.
	 */
	private String getNonNormalizedAttributeValue(Attributes attributes, String name)
	{
	    Class clazz=attributes.getClass();
	    try
	    {
	        String className = clazz.getName();
	        if (className.equals("org.apache.xerces.parsers.AbstractSAXParser$AttributesProxy")) //$NON-NLS-1$
	        {
	            Field attrField = clazz.getDeclaredField("fAttributes"); //$NON-NLS-1$
	            attrField.setAccessible(true);
	            XMLAttributesImpl attrImpl = (XMLAttributesImpl)attrField.get(attributes);
	            int idx = attrImpl.getIndex(name);
	            return attrImpl.getNonNormalizedValue(idx);
	        }    
	    }
	    catch(Exception e)
	    {
	        return attributes.getValue(name);
	    }
	    return attributes.getValue(name);
	}
	
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
	    int dirLevel;
		
		// The folder is pushed before the path test, so the Name of this very folder already
		// counts toward the path and toward varDir.
		if (qName.equalsIgnoreCase(NODE_FOLDER))
		{
			String qn = attributes.getValue(ATTR_NAME);
			goInto(qn);
		}
		// getPosition gives 3 once the stack begins with root, text, variables, and -1 otherwise,
		// so this branch runs only inside that folder path.
		if ((dirLevel=getPosition(VARIABLE_NODE_PATH)) > 0)
		{
			if (qName.equalsIgnoreCase(NODE_VARIABLE))
			{
				String varName = attributes.getValue(ATTR_NAME);
				// Each variable starts as a String with a default edit field, so variables without
				// StdField or StdCheck attributes still get a type and a dialog field.
				mCurrentVariable = new DictionaryVariable(varName, null, null);
				mDescription.setLength(0);
				mCurrentVariable.setType(VariableType.String);
				mCurrentVariable.setDialogField(new EditFieldDialog(Messages.getString("VariableImport.DEFAULT_EDITOR_LABEL"), VariableFactory.DEFAULT_EDIT_FIELD_LENGTH)); //$NON-NLS-1$
				mMonitor.subTask(varName);
				
				varOpen = true;
				varDir=PATH_SEPARATOR;
				// Joins the folders below the variables path, so the stack [root, text, variables,
				// Customer, Address] with dirLevel 3 gives "/Customer/Address/".
				for(int i=dirLevel;i<dirPos.size();i++)
					varDir += dirPos.get(i)+PATH_SEPARATOR;
			}
			else if (varOpen)
			{
			    // Each attribute element carries a Name telling which setting it holds and a
			    // Value; names are compared ignoring case, and unknown names are skipped.
			    if (qName.equalsIgnoreCase(NODE_ATTRIBUTE))
                {
            		String attrName = attributes.getValue(ATTR_NAME);
            		if (attrName.equalsIgnoreCase(ATTR_STD_FIELD))
                    {
            		    DialogField dField=null;
                		// Codes 1 and 7 both give a date field. Codes outside 0 to 7 leave dField
                		// null, and that null is set on the variable.
                		int type = Integer.valueOf(attributes.getValue(ATTR_VALUE));
                		switch(type)
                		{
                		case 0: dField = (DialogField)new EditFieldDialog(); break;
                		case 1: dField = (DialogField)new DateFieldDialog(); break;
                		case 2: dField = (DialogField)new ComboboxDialog(); break;
                		case 3: dField = (DialogField)new ListboxDialog(); break;
                		case 4: dField = (DialogField)new CheckboxDialog(); break;
                		case 5: dField = (DialogField)new MemoFieldDialog(); break;
                		case 6: dField = (DialogField)new RadioGroupDialog(); break;
                		case 7: dField = (DialogField)new DateFieldDialog(); break;
                		}
                		mCurrentVariable.setDialogField(dField);
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_MUST_FIELD))
                    {
                        if (attributes.getValue(ATTR_VALUE).equalsIgnoreCase("1")) //$NON-NLS-1$
                            mCurrentVariable.setRequired(true);
                        else
                            mCurrentVariable.setRequired(false);
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_CHECK))
                    {
                        VariableType varType=null;
                        // Codes 3 and 7 both map to Date. Codes outside 0 to 8 leave varType null,
                        // and that null is set as the type.
                        int type = Integer.valueOf(attributes.getValue(ATTR_VALUE));
                        switch(type)
                        {
                        case 0: varType = VariableType.String; break;
                        case 1: varType = VariableType.Integer; break;
                        case 2: varType = VariableType.Float; break;
                        case 3: varType = VariableType.Date; break;
                        case 4: varType = VariableType.EDate; break;
                        case 5: varType = VariableType.PrinterName; break;
                        case 6: varType = VariableType.Enumeration; break;
                        case 7: varType = VariableType.Date; break;
                        case 8: varType = VariableType.Time; break;
                        }
                        mCurrentVariable.setType(varType);
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_CHECK_VALUES))
                    {
                        // The type is checked at the moment this attribute is read, so its items
                        // are only taken when a StdCheck with code 6 came earlier within the same
                        // variable.
                        if (mCurrentVariable.getType()==VariableType.Enumeration)
                        {
                            String attrItems = getNonNormalizedAttributeValue(attributes, ATTR_VALUE);
                            if (attrItems.length()>0)
                            {
                                /// there are some items defined.
                                String[] items = attrItems.split("\\\n"); //$NON-NLS-1$
                                for (String item: items)
                                {
                                    item = item.trim();
                                    if (item.length()>0)
                                    {
                                        mCurrentVariable.addItem(item);
                                    }
                                }
                            }
                        }
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_FIELD_LABEL))
                    {
                        String tempLabel = attributes.getValue(ATTR_VALUE);
                        DialogField df = mCurrentVariable.getDialogField(true);
                        if (df!=null) df.setLabel(tempLabel);
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_CHECK_LENGTH))
                    {
                        mCurrentVariable.setMaxLength(Integer.valueOf(attributes.getValue(ATTR_VALUE)));
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_LEN))
                    {
                        // Sets the field length on whatever dialog field the variable holds at
                        // this point, so an earlier StdField decides which field gets it.
                        mCurrentVariable.getDialogField(false).setLength(Integer.valueOf(attributes.getValue(ATTR_VALUE)));
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_HEIGHT))
                    {
                        DialogField dField = mCurrentVariable.getDialogField(false);
                        // Only dialog fields that implement HeightDialog take a height; for other
                        // fields the value is ignored.
                        if (dField instanceof HeightDialog)
                        {
                            HeightDialog heightDialog = (HeightDialog)dField;
                            heightDialog.setHeight(Integer.valueOf(attributes.getValue(ATTR_VALUE)));
                        }
                    }
                    else if (attrName.equalsIgnoreCase(ATTR_STD_ITEM_LIST))
                    {
                        DialogField dField = mCurrentVariable.getDialogField(false);
                        // Items are only added when the current dialog field implements
                        // ItemSource, so StdField must come before StdItemList within the
                        // variable.
                        if (dField instanceof ItemSource)
                        {
                            ItemSource itemSource = (ItemSource)dField;
                            String attrItems = getNonNormalizedAttributeValue(attributes, ATTR_VALUE);
                            if (attrItems.length()>0)
                            {
                                /// there are some items defined.
                                String[] items = attrItems.split("\\\n"); //$NON-NLS-1$
                                for (String item: items)
                                {
                                    item = item.trim();
                                    if (item.length()>0)
                                    {
                                        itemSource.addDBItem(item);
                                    }
                                }
                            }
                        }
                    }
                }
		    }
		}
	}

	/**
	 * Any non-blank text inside an open variable becomes its description. SAX may split one text
	 * into several calls, and the chunks are joined before trimming.
	 */
	public void characters (char ch[], int start, int length)
	throws SAXException
	{
		// Text anywhere inside the open variable counts, including text within its attribute child
		// elements, and whitespace-only text never replaces a description already set.
		if (varOpen)
		{
			mDescription.append(ch,start,length);
			String desc = mDescription.toString().trim();
			if (desc.length()>0)
				mCurrentVariable.setDescription(desc);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		// The folder is popped before the variable check, but a variable's end tag never closes a
		// folder, so varDir stays correct.
		if (qName.equalsIgnoreCase(NODE_FOLDER))
		{
			levelUp();
		}
		if (qName.equalsIgnoreCase(NODE_VARIABLE) && varOpen)
		{
			IPath varPath = mTarget.append(varDir);
			// If the appended folder path does not lie under mTarget, the import stops with a
			// SAXException carrying varDir, which runImport shows as a parser error.
			if (!mTarget.isPrefixOf(varPath))
				throw new SAXException(varDir);
			VariableFactory.exportVariable(mCurrentVariable, varPath, mOverwrite);
			// Cleared only after the export, so text or attribute elements after this end tag no
			// longer change the variable.
			varOpen = false;
			stepMonitor();
		}
	}
}
