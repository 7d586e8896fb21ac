/*
 * Resolve task built on the transfer task. It carries optional override properties, a recursive
 * flag, and an optional list of model line numbers that limits which model lines are resolved.
 * configure fills the flag and the list from an IResolveConfiguration. isResolveAll and
 * isResolveModelLine answer from the list, treating null or empty as all lines. On the stream come
 * the properties, then the flag, then a count followed by that many ints, with -1 standing for a
 * null list.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.ObjectStreamField;
import java.util.ArrayList;

/**
 * <p>
 * override named properties in a document, if recursive, then resolve elements etc.
 * </p>
 */

public class TaskResolveDocumentData extends TaskTransferDocumentData
{
    protected MultiProperties mProperties = null;
    protected boolean mRecursive;
    /**
     * Raw list of Integer values; null or empty means every model line is resolved.
     */
    protected ArrayList mResolveModelLineNumbers;
    private static final ObjectStreamField[] serialPersistentFields = {new ObjectStreamField("mProperties",
            MultiProperties.class), new ObjectStreamField("mRecursive", boolean.class),
            new ObjectStreamField("mResolveModelLineNumbers", ArrayList.class)};

    public TaskResolveDocumentData()
    {
        super(55);
        mProperties = null;
        mRecursive = true;
        mResolveModelLineNumbers = null;
        // Only the public constructor asks for content transfer; subclasses that use the protected
        // constructor do not get this call.
        setTransferContent(true);
    }

    protected TaskResolveDocumentData(int execId)
    {
        super(execId);
        mProperties = null;
        mRecursive = true;
        mResolveModelLineNumbers = null;
    }

    /**
     * Returns the properties that a document is resolved with.
     *
     * @return null, if no properties are to be overwritten, a MultiProperties otherwise.
     */
    public MultiProperties getProperties()
    {
        return mProperties;
    }

    /**
     * Sets the properties by which the resolved document is to be resolved.
     *
     * @param props the properties to be set.
     */
    public void setProperties(MultiProperties props)
    {
        mProperties = props;
    }

    public void configure(Configuration config)
    {
        // Properties are not touched here; only the recursive flag and the line list come from the
        // configuration.
        if (config instanceof IResolveConfiguration)
        {
            IResolveConfiguration resolveConfig = (IResolveConfiguration) config;
            setRecursive(resolveConfig.isRecursive());
            // A new list is made even when the configuration returns no numbers, which
            // isResolveAll treats the same as null; for example {4, 9} gives [4, 9].
            mResolveModelLineNumbers = new ArrayList();
            int[] lineNumbers = resolveConfig.getExplainModelLineNumbers();
            if (lineNumbers != null)
            {
                for (int i = 0; i < lineNumbers.length; i++)
                    mResolveModelLineNumbers.add(Integer.valueOf(lineNumbers[i]));
            }
        }
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mProperties = parser.readPropertiesData();
        mRecursive = parser.readBooleanData();
        int count = parser.readIntData();
        // Any negative count restores null; a count of zero gives an empty list, which still means
        // resolve all.
        if (count < 0)
        {
            mResolveModelLineNumbers = null;
        }
        else
        {
            mResolveModelLineNumbers = new ArrayList();
            for (int i = 0; i < count; i++)
                mResolveModelLineNumbers.add(Integer.valueOf(parser.readIntData()));
        }
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writePropertiesData(mProperties);
        parser.writeBooleanData(mRecursive);
        // For example [3, 7] is written as 2, 3, 7, and a null list as the single value -1.
        if (mResolveModelLineNumbers == null)
        {
            parser.writeIntData(mResolveModelLineNumbers == null ? -1 : mResolveModelLineNumbers.size());
        }
        else
        {
            parser.writeIntData(mResolveModelLineNumbers.size());
            for (int i = 0; i < mResolveModelLineNumbers.size(); i++)
            {
                Integer val = (Integer)mResolveModelLineNumbers.get(i);
                parser.writeIntData(val.intValue());
            }
        }
    }

    public int getStreamParseableId()
    {
        return 1036;
    }

    public boolean isRecursive()
    {
        return mRecursive;
    }

    public void setRecursive(boolean recursive)
    {
        mRecursive = recursive;
    }

    public ArrayList getResolveModelLineNumbers()
    {
        return mResolveModelLineNumbers;
    }

    public void setResolveModelLineNumbers(ArrayList explainModelLineNumbers)
    {
        // Keeps a shallow copy made with ArrayList.clone, so later changes to the caller's list do
        // not reach the task; the getter above still returns the stored list itself.
        mResolveModelLineNumbers = explainModelLineNumbers == null ? null : (ArrayList) explainModelLineNumbers.clone();
    }

    public boolean isResolveAll()
    {
        return mResolveModelLineNumbers == null || mResolveModelLineNumbers.isEmpty();
    }

    public boolean isResolveModelLine(Integer modelNr)
    {
        // Uses Integer equals: with [3, 7], 7 gives true and 5 false; with a null or empty list
        // any number gives true.
        return isResolveAll() || mResolveModelLineNumbers.contains(modelNr);
    }
}
