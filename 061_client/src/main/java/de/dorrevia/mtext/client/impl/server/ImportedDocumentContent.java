/*
 * Collects the pieces of an imported document: a name, a folder, embedded objects and an ordered
 * list of lines. Lines are appended in call order and may be plain strings or ModelLine entries,
 * so readers of getLines must check each element's type. The line list starts empty, while name,
 * folder and embedded objects stay null until they are set.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportedDocumentContent
{
    private String mName = null;
    private String mFolder = null;
    private List   mLines = null;
    private EmbeddedObjects mEmbeddedObjects;
    
    public ImportedDocumentContent()
    {
        mName = null;
        mFolder = null;
        mLines = new ArrayList();
    }
    
    public void setName(String name)
    {
        mName = name;
    }
    
    public void setFolder(String folder)
    {
        mFolder = folder;
    }
    
    public void addTextLine(String text)
    {
        mLines.add(text);
    }
    
    public void addModelLine(String model, Object[] parameters)
    {
        // The parameters array is stored by reference, as given.
        mLines.add(new ModelLine(model, parameters));
    }

    public String getName()
    {
        return mName;
    }

    public String getFolder()
    {
        return mFolder;
    }

    /**
     * Yields a String for each addTextLine call and a ModelLine for each addModelLine call, in the
     * order they were added.
     */
    public Iterator getLines()
    {
        return mLines.iterator();
    }

    public EmbeddedObjects getEmbeddedObjects()
    {
        return mEmbeddedObjects;
    }

    public void setEmbeddedObjects(EmbeddedObjects embeddedObjects)
    {
        mEmbeddedObjects = embeddedObjects;
    }

    public static class ModelLine
    {
        private final String mModelName;
        private final Object[] mParameters;
        
        /**
         * Private, so outside this file a ModelLine is only created through addModelLine.
         */
        private ModelLine(String model, Object[] parameters)
        {
            mModelName = model;
            mParameters = parameters;
        }
        
        public String getModelName()
        {
            return mModelName;
        }
        
        public Object[] getParameters()
        {
            return mParameters;
        }
    }
}
