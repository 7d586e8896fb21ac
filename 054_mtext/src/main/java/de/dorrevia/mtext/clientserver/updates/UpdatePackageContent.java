/*
 * Holds an optional PackageInfo and two UpdateLists, documents and removed documents, created in
 * init and indexed by the UpdateList type constants. Entries arrive through add, which picks the
 * list by entry type, through merging other content, or by loading: the zip loaders skip entries
 * until the command file entry and parse its XML with SAX, where UpdateContentXmlDirector drives
 * an UpdateContentBuilder that fills a fresh instance. writeXML writes the same shape back as
 * UTF-8. extract and getZipFolder group entries by the project library path taken from each
 * entry's zip folder.
 */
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
 * Content of an update package: the package info and the lists of documents to update and to remove.
 * 
 * It is written as a content element carrying the package info as attributes, followed by one
 * list element per update list.
 */
public class UpdatePackageContent {
    protected PackageInfo mPackageInfo = null;

    protected UpdateList[] mObjects;

    /**
     * Day.month.year with a 24-hour time, used only for the credate attribute.
     */
    protected DateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public UpdatePackageContent() {
        init();
    }

    public UpdatePackageContent(PackageInfo packageInfo) {
        mPackageInfo = packageInfo;
        init();
    }

    private void init() {
        // Slot i holds the list whose type is i, so list types can index the array directly.
        mObjects = new UpdateList[UpdateList.LIST_SIZE];
        mObjects[UpdateList.LIST_DOCUMENTS] = new UpdateList(UpdateList.LIST_NAME_DOCUMENTS,
                UpdateList.LIST_DOCUMENTS);
        mObjects[UpdateList.LIST_REMOVE_DOCUMENTS] = new UpdateList(UpdateList.LIST_NAME_REMOVE_DOCUMENTS,
                UpdateList.LIST_REMOVE_DOCUMENTS);
    }

    /**
     * With no package info the content element gets no attributes; with package info, null fields
     * are left out, while autocleanup and uncommitted are always written as "true" or "false". The
     * lists follow in index order, documents first. The stream is flushed but not closed, so the
     * caller still owns it.
     */
    public void writeXML(OutputStream out) throws IOException {
        final String CODE = "UTF-8";
        OutputStreamWriter writer = null;
        try {
            writer = CharsetHelper.newOutputStreamWriter(out, CODE);
        } catch (UnsupportedEncodingException ex) {
            // will never occur as code is hardcoded
            return;
        }
        XmlPrintWriter xml = new XmlPrintWriter(new PrintWriter(writer, true));
        xml.header(CODE);
        xml.startTag("content");
        if (mPackageInfo != null) {
            if (mPackageInfo.getName() != null) {
                xml.attribute("projectname", mPackageInfo.getName());
            }
            if (mPackageInfo.getVersionLabel() != null) {
                xml.attribute("version", mPackageInfo.getVersionLabel());
            }
            if (mPackageInfo.getDescription() != null) {
                xml.attribute("description", mPackageInfo.getDescription());
            }
            if (mPackageInfo.getCreateDate() != null) {
                xml.attribute("credate", mDateFormat.format(mPackageInfo.getCreateDate()));
            }
            if (mPackageInfo.getDepends() != null) {
                xml.attribute("depends", mPackageInfo.getDepends());
            }
            if (mPackageInfo.getType() != null) {
                // Types are compared by type value: COMPLETE is written as "F", any other type as
                // "U".
                if (PackageType.COMPLETE.getTypeValue() == mPackageInfo.getType().getTypeValue()) {
                    xml.attribute("packagetype", "F");
                } else {
                    xml.attribute("packagetype", "U");
                }
            }
            if (mPackageInfo.getCreatorName() != null) {
                xml.attribute("creatorname", mPackageInfo.getCreatorName());
            }
            if (mPackageInfo.getCreatorGUID() != null) {
                xml.attribute("creatorguid", mPackageInfo.getCreatorGUID());
            }
            xml.attribute("autocleanup", String.valueOf(mPackageInfo.isAutoCleanup()));
            xml.attribute("uncommitted", String.valueOf(mPackageInfo.containsUncommitted()));
        }

        for (int i = 0; i < mObjects.length; i++) {
            mObjects[i].writeXML(xml);
        }
        xml.closeTag();

        writer.flush();
    }

    /**
     * A type outside 0 to LIST_SIZE - 1, such as 2, throws instead of returning null.
     */
    public UpdateList getUpdateList(int type) {
        if (type >= 0 && type < UpdateList.LIST_SIZE) {
            return mObjects[type];
        }
        throw new RuntimeException("Invalid update list type " + type);
    }

    /**
     * searchLists sets the order in which lists are searched, and the first hit wins;
     * {LIST_REMOVE_DOCUMENTS, LIST_DOCUMENTS} checks removals first. An empty array returns null,
     * and an invalid type throws from getUpdateList.
     */
    public UpdateInfo findByPath(String path, final int[] searchLists) {
        for (int i = 0; i < searchLists.length; i++) {
            UpdateInfo result = getUpdateList(searchLists[i]).findByPath(path);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public UpdateInfo findByPath(String folder, String name, final int[] searchLists) {
        for (int i = 0; i < searchLists.length; i++) {
            UpdateInfo result = getUpdateList(searchLists[i]).findByPath(folder, name);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        mPackageInfo = packageInfo;
    }

    @SuppressFBWarnings("SECXXESAX")
    public static UpdatePackageContent loadFromXml(InputStream inputStream) throws SAXException, IOException {
        final InputSource source = new InputSource(inputStream);
        // Forced to UTF-8, the same encoding writeXML uses.
        source.setEncoding("UTF-8");

        SAXParserFactory parserFactory = SourceConverter.getParserFactory();
        SAXParser parser = null;

        try {
            parser = parserFactory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // Wrapped so callers only have to handle SAXException and IOException.
            throw new SAXException(e);
        }

        // Create the parser chain
        UpdatePackageContent result = new UpdatePackageContent();
        // The builder fills result while the director receives the parser's events, so result is
        // complete once parse returns.
        UpdateContentBuilder builder = new UpdateContentBuilder(result);
        UpdateContentXmlDirector tempDirector = new UpdateContentXmlDirector(builder);

        // Parse the input
        parser.parse(source, tempDirector);

        return result;
    }

    /**
     * Extracts all elements of the specified location.
     * 
     * @param zipPath
     */
    public UpdatePackageContent extract(String zipPath) {
        UpdatePackageContent result = new UpdatePackageContent();
        // The path is normalized the same way before comparing it with each entry's project
        // library path; matching entries are added to the list of the same type as the same
        // objects, not as copies.
        zipPath = FolderPathNameValidator.makeProperPathName(zipPath);
        for (int j = 0; j < UpdateList.LIST_SIZE; j++) {
            final UpdateList list = mObjects[j];
            final UpdateList resultList = result.getUpdateList(j);

            for (int i = 0; i < list.size(); i++) {
                final UpdateInfo document = list.get(i);
                final String zipFolderNoPrefix = ActivationPackageUtils.extractProjectLibPath(document
                        .getZipFolderNoPrefix());

                if (zipFolderNoPrefix.equals(zipPath)) {
                    resultList.add(list.get(i));
                }
            }
        }

        return result;
    }

    /**
     * Returns the folder of the content or null if no updates information exist.
     * 
     * @return The folder of the update entry
     */
    public String getZipFolder() {
        // Takes the first entry of the first non-empty list, with documents checked before
        // removals, and returns null when both lists are empty.
        for (int j = 0; j < UpdateList.LIST_SIZE; j++) {
            final UpdateList list = mObjects[j];
            if (list.size() > 0) {
                UpdateInfo document = list.get(0);
                String folder = document.getZipFolderNoPrefix();
                return ActivationPackageUtils.extractProjectLibPath(folder);
            }
        }
        return null;
    }

    /**
     * Merges list by list through addList, so entries already present are skipped.
     */
    public void addUpdatePackageContent(UpdatePackageContent newContent) {
        for (int j = 0; j < UpdateList.LIST_SIZE; j++) {
            final UpdateList list = mObjects[j];
            final UpdateList sourceList = newContent.getUpdateList(j);

            list.addList(sourceList);
        }
    }

    public static UpdatePackageContent loadFromStream(final InputStream stream, final String messageNoEntryFound)
            throws SAXException, IOException {
        try {
            final ZipInputStream zipInput = new ZipInputStream(stream);
            return loadFromZipStream(zipInput, messageNoEntryFound);
        } finally {
            // The caller's stream is closed even when the zip has no command entry or parsing
            // fails.
            stream.close();
        }
    }

    public static UpdatePackageContent loadFromFile(final File file, final String messageNoEntryFound)
            throws SAXException, IOException {
        // The stream opened here is closed by loadFromStream.
        final FileInputStream input = new FileInputStream(file);
        return loadFromStream(input, messageNoEntryFound);
    }

    public static UpdatePackageContent loadFromZipStream(final ZipInputStream zipInput, final String messageNoEntryFound)
            throws SAXException, IOException {
        try {
            ZipEntry entry = null;
            // Advances until the command file entry is reached; hitting the end of the zip throws
            // an IOException with the caller's message. Once the entry is found, the zip stream
            // reads only that entry's data, so the parser sees only the command file.
            do {
                entry = zipInput.getNextEntry();
                if (entry == null) {
                    throw new IOException(messageNoEntryFound);
                }
            } while (ActivationPackageUtils.isCmdFileEntry(entry) == false);
            return loadFromXml(zipInput);
        } finally {
            zipInput.close();
        }
    }

    /**
     * True only when both lists are empty; the package info is not considered.
     */
    public boolean isEmpty() {
        for (int i = 0; i < mObjects.length; i++) {
            if (mObjects[i].size() > 0) {
                return false;
            }
        }
        return true;
    }

    public void add(final UpdateInfo info) {
        // Removal entries go to the removeDocuments list and every other entry goes to the
        // documents list.
        if (info instanceof RemoveDocumentUpdateInfo) {
            mObjects[UpdateList.LIST_REMOVE_DOCUMENTS].add(info);
        } else {
            mObjects[UpdateList.LIST_DOCUMENTS].add(info);
        }
    }
}
