/*
 * Maps the rearrange control XML onto Java objects with JAXB and checks that its page ranges form
 * a consistent layout. A rearrange root holds document elements, and each document or page group
 * can nest further pageGroup elements, all sharing the name and page-number attributes of a common
 * base class. loadFromFile only parses; validate must be called afterwards and walks the tree
 * recursively, requiring documents to cover pages from 1 onward without gaps and child groups to
 * stay inside their parent in ascending, non-overlapping order.
 */
package de.dorrevia.mtext.afpbox.tools.rearrange;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.helpers.DefaultValidationEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlRootElement(name = "rearrange")
@XmlAccessorType(XmlAccessType.FIELD)
public final class AFPRearrangeControlFile
{
    @XmlElement(name = "document", nillable = false)
    public List<AFPRearrangeDocument> mDocuments = new ArrayList<>();
    
    /**
     * No-argument constructor for JAXB, which creates the object first and then fills its fields
     * from the XML.
     */
    @SuppressWarnings("unused")
    public AFPRearrangeControlFile()
    {
    }

    /**
     * Used when building a control file in code rather than loading it; the given list's elements
     * are added to the field's own list.
     */
    public AFPRearrangeControlFile(List<AFPRearrangeDocument> documents)
    {
        mDocuments.addAll(documents);
    }
    
    /**
     * Checks in this order: at least one document, the first starts at page 1, each document is
     * valid on its own, then each next document starts right after the previous one ends, e.g.
     * documents 1-3 and 4-9 pass while 1-3 and 5-9 fail. The first failure throws.
     */
    public void validate() throws AFPException
    {
        // Must come before get(0), which would throw on an empty list.
        if (mDocuments.isEmpty()) {
            throw new AFPAssortedException("There are no documents in the control file.");
        }

        if (mDocuments.get(0).mFirstPageNumber != 1) {
            throw new AFPAssortedException("First document must start at the page 1.");
        }
        
        for (int i = 0; i < mDocuments.size(); i++) {
            try {
                mDocuments.get(i).validate();
            }
            catch (AFPException e) {
                // Wraps the nested error with the document's name or position, so messages chain
                // like Invalid document no. 2: Invalid page group ...: Inconsistent page numbers.
                throw new AFPAssortedException(String.format("Invalid document %s: %s",
                        makeDebugReference(mDocuments.get(i).mName, i), e.getMessage()),
                        e);
            }
        }
        
        // An empty document with last = first - 1 still fits: after 1-3, an empty document 4-3 is
        // accepted, and the next must then start at 4.
        for (int i = 0; i < mDocuments.size() - 1; i++) {
            if (mDocuments.get(i+1).mFirstPageNumber != mDocuments.get(i).mLastPageNumber+1) {
                throw new AFPAssortedException(
                        String.format("First page of the document %s must immediatelly follow after the last page of the previous document %s.",
                                makeDebugReference(mDocuments.get(i+1).mName, i+1), 
                                makeDebugReference(mDocuments.get(i).mName, i)));
            }
        }
    }

    /**
     * Uses the formatted name when present, otherwise the 1-based position, e.g. index 0 gives no.
     * 1.
     */
    private static String makeDebugReference(String name, int i)
    {
        if (name != null) {
            return FormatUtil.formatString(name);
        }
        return "no. " + (i+1);
    }

    @Override
    public String toString()
    {
        // Inserts four spaces after each newline of the nested output so its lines sit indented
        // under the header.
        return "AFPRearrangeControlFile [\n" +
               "    documents = " + Objects.toString(mDocuments).replace("\n", "\n    ") + "\n" +
               "]";
    }

    /**
     * Parses the file into an object tree without calling validate. A new JAXBContext is made per
     * call; the DefaultValidationEventHandler stops unmarshalling at the first error, and any
     * JAXBException becomes an IOException naming the file. The stream is closed by
     * try-with-resources.
     */
    public static AFPRearrangeControlFile loadFromFile(File controlFile) throws IOException
    {
        try {
            JAXBContext jaxbContext;
            jaxbContext = JAXBContext.newInstance(AFPRearrangeControlFile.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            jaxbUnmarshaller.setEventHandler(new DefaultValidationEventHandler());

            try (InputStream in = new FileInputStream(controlFile)) {
                return (AFPRearrangeControlFile) jaxbUnmarshaller.unmarshal(in);
            }
        }
        catch (JAXBException e) {
            throw new IOException(String.format("Error parsing control file '%s'", controlFile), e);
        }
    }
    
    /**
     * Shared attributes and nesting rules for documents and page groups; validate recurses into
     * child groups, so the whole tree below a document is checked by one call.
     */
    public static abstract class AFPRearrangeDocumentOrPageGroup
    {
        @XmlAttribute(name = "name", required = false)
        public String mName;
        
        /**
         * Stays -1 if the attribute is never set, which validate rejects as not positive.
         */
        @XmlAttribute(name = "firstPageNumber", required = true)
        public int mFirstPageNumber = -1;
        
        @XmlAttribute(name = "lastPageNumber", required = true)
        public int mLastPageNumber = -1;

        @XmlElement(name = "pageGroup", nillable = false)
        public final List<AFPRearrangePageGroup> mChildPageGroups = new ArrayList<>();
        
        public AFPRearrangeDocumentOrPageGroup()
        {
        }

        public AFPRearrangeDocumentOrPageGroup(
                String name, 
                int firstPageNumber, 
                int lastPageNumber, 
                List<AFPRearrangePageGroup> pageGroups)
        {
            this.mName = name;
            this.mFirstPageNumber = firstPageNumber;
            this.mLastPageNumber = lastPageNumber;
            mChildPageGroups.addAll(pageGroups);
        }
        
        /**
         * Requires first >= 1 and last >= first - 1; the first and last child must lie within this
         * range, each child must be valid, and neighbouring children must not overlap.
         */
        public void validate() throws AFPException
        {
            if (mFirstPageNumber < 1) {
                throw new AFPAssortedException("Page numbers must be positive.");
            }
            // Allows last = first - 1 as an empty range, e.g. 5-4, while 5-3 is rejected.
            if (mLastPageNumber < mFirstPageNumber-1) {  /* Note - 1 means empty document */
                throw new AFPAssortedException("Inconsistent page numbers.");
            }
            
            if (mChildPageGroups.isEmpty()) {
                return;
            }
            
            // Just the basic validation of page groups here. 
            if (mChildPageGroups.get(0).mFirstPageNumber < mFirstPageNumber) {
                throw new AFPAssortedException("First page group must not start before the parent's first page.");
            }
            // Only the outer children are compared with the parent; the ones between are bounded
            // by the ascending, non-overlapping check below.
            if (mChildPageGroups.get(mChildPageGroups.size()-1).mLastPageNumber > mLastPageNumber) {
                throw new AFPAssortedException("Last page group must not end after the parent's last page.");
            }
            
            for (int i = 0; i < mChildPageGroups.size(); ++i) {
                try {
                    mChildPageGroups.get(i).validate();
                }
                catch (AFPException e) {
                    throw new AFPAssortedException(String.format("Invalid page group %s: %s", 
                            makeDebugReference(mChildPageGroups.get(i).mName, i), e.getMessage()), 
                            e);
                }
            }
            
            // Each group must start after the previous one ends: 2-4 then 5-6 passes, 2-4 then 4-6
            // fails.
            for (int i = 0; i < mChildPageGroups.size() - 1; i++) {
                if (mChildPageGroups.get(i+1).mFirstPageNumber <= mChildPageGroups.get(i).mLastPageNumber) {
                    throw new AFPAssortedException(
                            String.format("Page groups %s and %s must not overlap.",
                                    makeDebugReference(mChildPageGroups.get(i).mName, i), 
                                    makeDebugReference(mChildPageGroups.get(i+1).mName, i+1)));
                }
            }
        }
    }
    
    public static final class AFPRearrangeDocument extends AFPRearrangeDocumentOrPageGroup
    {
        @SuppressWarnings("unused")
        public AFPRearrangeDocument()
        {
            
        }

        public AFPRearrangeDocument(
                String name, 
                int firstPageNumber, 
                int lastPageNumber, 
                List<AFPRearrangePageGroup> childPageGroups)
        {
            super(name, firstPageNumber, lastPageNumber, childPageGroups);
        }

        @Override
        public String toString()
        {
            return "AFPRearrangeDocument [\n" +
                   "    name = " + FormatUtil.formatString(mName) + ",\n" +
                   "    firstPageNumber = " + mFirstPageNumber + ",\n" +
                   "    lastPageNumber = " + mLastPageNumber + ",\n" +
                   "    childPageGroups = " + Objects.toString(mChildPageGroups).replace("\n", "\n    ") + "\n" +
                   "]";
        }
    }
    
    public static final class AFPRearrangePageGroup extends AFPRearrangeDocumentOrPageGroup
    {
        @SuppressWarnings("unused")
        public AFPRearrangePageGroup()
        {
        }
     
        public AFPRearrangePageGroup(
                String name, 
                int firstPageNumber, 
                int lastPageNumber, 
                List<AFPRearrangePageGroup> pageGroups)
        {
            super(name, firstPageNumber, lastPageNumber, pageGroups);
        }

        @Override
        public String toString()
        {
            return "AFPRearrangePageGroup [\n" +
                   "    name = " + FormatUtil.formatString(mName) + ",\n" +
                   "    firstPageNumber = " + mFirstPageNumber + ",\n" +
                   "    lastPageNumber = " + mLastPageNumber + ",\n" +
                   "    childPageGroups = " + Objects.toString(mChildPageGroups).replace("\n", "\n    ") + "\n" +
                   "]";
        }
    }
}
