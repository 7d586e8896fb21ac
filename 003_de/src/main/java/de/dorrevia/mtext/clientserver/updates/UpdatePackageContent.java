package de.dorrevia.mtext.clientserver.updates;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.clientserver.naming.ActivationPackageUtils;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.mtext.util.xml.SourceConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Defines the content of an update package regarding the files and the
 * current status within the version control.
 * Provides methods to read and write the file location XML descriptor file in the update package.
 */
public class UpdatePackageContent
{
    /**
     * Null until set by the constructor, setPackageInfo or the XML loader; writeXML then writes no
     * attributes on the content element.
     */
    protected PackageInfo mPackageInfo;

    /**
     * Index 0 holds documents to add or update and index 1 documents to remove. Each index matches
     * the type number passed to UpdateList, which getUpdateList and add rely on.
     */
    protected UpdateList mObjects[] = new UpdateList[2];

    /**
     * Each instance has its own formatter, so dates written by writeXML all use one pattern.
     */
    protected DateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public UpdatePackageContent()
    {
        mPackageInfo = null;
        init();
    }

    public UpdatePackageContent(PackageInfo packageInfo)
    {
        mPackageInfo = packageInfo;
        init();
    }

    /**
     * Prepares this instance for operation. Creates internal lists of update information objects.
     */
    private void init()
    {
        mObjects[0] = new UpdateList("documents", 0);
        mObjects[1] = new UpdateList("removeDocuments", 1);
    }

    /**
     * Writes the content of this file list descriptor to the specified output stream.
     * @param out stream to write the XML data to
     */
    public void writeXML(OutputStream out) throws IOException
    {
        // The writer is flushed but never closed, so the caller keeps ownership of the output
        // stream.
        OutputStreamWriter writer = null;

        try
        {
            writer = CharsetHelper.newOutputStreamWriter(out, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // unreachable in any real life scenario
            return;
        }

        XmlPrintWriter xml = new XmlPrintWriter(new PrintWriter(writer, true));
        xml.header("UTF-8");
        xml.startTag("content");

        // Attributes belong to the open content tag, so they must be written before the lists
        // write their child elements.
        if(mPackageInfo != null)
        {
            if(mPackageInfo.getName() != null)
            {
                xml.attribute("projectname", mPackageInfo.getName());
            }
            if(mPackageInfo.getVersionLabel() != null)
            {
                xml.attribute("version", mPackageInfo.getVersionLabel());
            }
            if(mPackageInfo.getDescription() != null)
            {
                xml.attribute("description", mPackageInfo.getDescription());
            }
            if(mPackageInfo.getCreateDate() != null)
            {
                xml.attribute("credate", mDateFormat.format(mPackageInfo.getCreateDate()));
            }
            if(mPackageInfo.getDepends() != null)
            {
                xml.attribute("depends", mPackageInfo.getDepends());
            }
            if(mPackageInfo.getType() != null)
            {
                // Compares type values, not instances. Only COMPLETE gives "F"; every other type
                // gives "U".
                if(PackageType.COMPLETE.getTypeValue() == mPackageInfo.getType().getTypeValue())
                {
                    xml.attribute("packagetype", "F");
                }
                else
                {
                    xml.attribute("packagetype", "U");
                }
            }
            if(mPackageInfo.getCreatorName() != null)
            {
                xml.attribute("creatorname", mPackageInfo.getCreatorName());
            }
            if(mPackageInfo.getCreatorGUID() != null)
            {
                xml.attribute("creatorguid", mPackageInfo.getCreatorGUID());
            }
            // Unlike the optional attributes above, these two are always written as "true" or
            // "false" whenever package info exists.
            xml.attribute("autocleanup", String.valueOf(mPackageInfo.isAutoCleanup()));
            xml.attribute("uncommitted", String.valueOf(mPackageInfo.containsUncommitted()));
        }

        for(int i = 0; i < mObjects.length; i++)
        {
            mObjects[i].writeXML(xml);
        }

        xml.closeTag();
        // The auto-flushing PrintWriter flushes only on println, so this flush is needed to push
        // the buffered bytes to the stream.
        writer.flush();
    }

    /**
     * Returns a list of update information objects for the specified type.
     * @param type type of the object
     * @return list of objects for the given type
     */
    public UpdateList getUpdateList(int type)
    {
        // Only 0 and 1 are valid, matching the slots created in init.
        if(type < 0 || type >= mObjects.length)
        {
            throw new RuntimeException("Invalid update list type " + type);
        }

        return mObjects[type];
    }

    /**
     * Searches and returns the update information for a file or folder with the specified path within
     * the specified update object lists.
     * @param path path of the file/folder
     * @param searchLists list types to search
     * @return Update information object for the given name or null if the file/folder does not exist
     */
    public UpdateInfo findByPath(String path, int searchLists[])
    {
        // The order of searchLists sets the priority: the first list with a match wins. An empty
        // array gives null, and an invalid type throws.
        for(int i = 0; i < searchLists.length; i++)
        {
            UpdateInfo result = getUpdateList(searchLists[i]).findByPath(path);
            if(result != null)
            {
                return result;
            }
        }
        return null;
    }

    public UpdateInfo findByPath(String folder, String name,  int searchLists[])
    {
        for(int i = 0; i < searchLists.length; i++)
        {
            UpdateInfo result = getUpdateList(searchLists[i]).findByPath(folder, name);
            if(result != null)
            {
                return result;
            }
        }
        return null;
    }

    public PackageInfo getPackageInfo()
    {
        return mPackageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo)
    {
        mPackageInfo = packageInfo;
    }

    /**
     * Reads the file list descriptor from the specified input stream.
     * @param inputStream stream to read the XML data from
     */
    @SuppressFBWarnings("SECXXESAX")
    public static UpdatePackageContent loadFromXml(InputStream inputStream)
        throws SAXException, IOException
    {
        InputSource source = new InputSource(inputStream);
        // Forced to UTF-8 to match the encoding writeXML uses.
        source.setEncoding("UTF-8");

        // Security: for XML parsing
        SAXParserFactory factory = SourceConverter.getParserFactory();

        SAXParser parser;
        try
        {
            parser = factory.newSAXParser();
        }
        catch(ParserConfigurationException e)
        {
            // Wrapped so callers handle one exception type for parser setup and parse errors.
            throw new SAXException(e);
        }
        // Starts with null package info and empty lists; the builder fills this instance while
        // parsing. The input stream is not closed here.
        UpdatePackageContent result = new UpdatePackageContent();
        UpdateContentBuilder builder = new UpdateContentBuilder(result);
        UpdateContentXmlDirector handler = new UpdateContentXmlDirector(builder);

        parser.parse(source, handler);
        return result;
    }

    /**
     * Extracts a sub-tree of this package and return it as a newly created package content instance.
     * @param zipPath defines the sub-tree to be extracted
     */
    public UpdatePackageContent extract(String zipPath)
    {
        UpdatePackageContent result = new UpdatePackageContent();

        // Matching is exact, so only entries whose folder equals the given path are taken, not
        // entries in its subfolders. Package info is not carried over to the result.
        zipPath = FolderPathNameValidator.makeProperPathName(zipPath);
        for(int j = 0; j < mObjects.length; j++)
        {
            UpdateList list = mObjects[j];
            // Uses the same index, so each entry stays in the same kind of list, add or remove.
            UpdateList resultList = result.getUpdateList(j);
            for(int i = 0; i < list.size(); i++)
            {
                UpdateInfo document = list.get(i);
                String zipFolderNoPrefix = ActivationPackageUtils.extractProjectLibPath(document.getZipFolderNoPrefix());
                if(zipFolderNoPrefix.equals(zipPath))
                {
                    resultList.add(list.get(i));
                }
            }
        }
        return result;
    }

    public String getZipFolder()
    {
        // The documents list is checked first; the remove list supplies the folder only when there
        // are no documents.
        for(int j = 0; j < mObjects.length; j++)
        {
            UpdateList list = mObjects[j];
            if(list.size() > 0)
            {
                UpdateInfo document = list.get(0);
                String folder = document.getZipFolderNoPrefix();
                return ActivationPackageUtils.extractProjectLibPath(folder);
            }
        }
        // empty update package
        return null;
    }

    public void addUpdatePackageContent(UpdatePackageContent newContent)
    {
        // Appends list by list, keeping adds and removes apart. The package info of newContent is
        // not merged.
        for(int j = 0; j < mObjects.length; j++)
        {
            UpdateList list = mObjects[j];
            UpdateList sourceList = newContent.getUpdateList(j);
            list.addList(sourceList);
        }
    }

    /**
     * Loads the first cmd.xml descriptor file deployed as entry within the given zip input stream.
     * Wraps the input stream with a {@link ZipInputStream} and parses the contained cmd.xml file.
     * @param stream input stream to read the XML data from
     * @param messageNoEntryFound error message to be used if no entry was found
     * @return the parsed cmd.xml descriptor
     * @throws IOException failed to read descriptor file. Or if no descriptor entry was found.
     */
    public static UpdatePackageContent loadFromStream(InputStream stream, String messageNoEntryFound)
        throws SAXException, IOException
    {
        try
        {
            ZipInputStream zipInput = new ZipInputStream(stream);
            return loadFromZipStream(zipInput, messageNoEntryFound);
        }
        finally
        {
            // The stream is always closed, on success or failure, so loadFromFile relies on this
            // to release its FileInputStream.
            stream.close();
        }
    }

    public static UpdatePackageContent loadFromFile(File file, String messageNoEntryFound)
        throws SAXException, IOException
    {
        FileInputStream input = new FileInputStream(file);
        return loadFromStream(input, messageNoEntryFound);
    }

    /**
     * Loads the first cmd.xml descriptor file deployed as entry within the given zip input stream.
     * Same as {@link #loadFromStream(InputStream, String)} but expects an instance of {@link ZipInputStream}
     * and does not wrap it.
     * @param zipInput input stream to read the XML data from
     * @param messageNoEntryFound error message to be used if no entry was found
     * @return the parsed cmd.xml descriptor
     * @throws IOException failed to read descriptor file. Or if no descriptor entry was found.
     */
    public static UpdatePackageContent loadFromZipStream(ZipInputStream zipInput, String messageNoEntryFound)
        throws SAXException, IOException
    {
        try
        {
            ZipEntry entry = null;
            do
            {
                // Skips entries until the first cmd file. Running out of entries throws
                // IOException with the caller's message.
                entry = zipInput.getNextEntry();
                if(entry == null)
                {
                    throw new IOException(messageNoEntryFound);
                }
            }
            while(!ActivationPackageUtils.isCmdFileEntry(entry));

            // Parses from the current entry position, so only the matched entry is read.
            return loadFromXml(zipInput);
        }
        finally
        {
            // Closing here also closes the underlying stream, so no further entries can be read
            // afterwards.
            zipInput.close();
        }
    }


    public boolean isEmpty()
    {
        for(int i = 0; i < mObjects.length; i++)
        {
            if(mObjects[i].size() > 0)
            {
                return false;
            }
        }
        // True only when both the add and remove lists are empty.
        return true;
    }

    public void add(UpdateInfo info)
    {
        // Removals go to slot 1; every other kind of update goes to slot 0.
        if(info instanceof RemoveDocumentUpdateInfo)
        {
            mObjects[1].add(info);
        }
        else
        {
            mObjects[0].add(info);
        }
    }

}
