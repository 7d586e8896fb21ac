/*
 * Precomputes what a rearrange run needs from a control file: which documents and page groups
 * begin and end on each page, and a name for every one of them. The constructor validates first,
 * then takes the page count from the last document's last page, then gathers begin/end lists and
 * explicit names in one tree walk, and only then generates names, because generated names must
 * avoid every explicit name in the whole tree.
 */
package de.dorrevia.mtext.afpbox.tools.rearrange;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPNameFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class AFPRearrangePlan
{
    /**
     * Shared function for computeIfAbsent, creating a fresh list the first time a page number is
     * seen.
     */
    private static final Function<Integer, List<AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup>> FUNCTION_NEW_LIST =
            (key) -> new ArrayList<>();
    
    public final AFPRearrangeControlFile mControlFile;
    public final int mNumPages;

    public final Map<Integer, List<AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup>> mMapPageToBeginningObjects = new LinkedHashMap<>();
    public final Map<Integer, List<AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup>> mMapPageToEndingObjects = new LinkedHashMap<>();
    
    /**
     * Keyed by object identity, since the control-file classes do not override equals or hashCode;
     * two groups with equal fields get separate entries.
     */
    public final Map<AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup, String> mResolvedNames = new LinkedHashMap<>();
    private Set<String> mExplicitNames = new LinkedHashSet<>();
    private AFPNameFactory mDocumentNameFactory = new AFPNameFactory("D#");
    private AFPNameFactory mPageGroupNameFactory = new AFPNameFactory("Q#");

    public AFPRearrangePlan(AFPRearrangeControlFile controlFile) throws AFPException
    {
        mControlFile = controlFile;
        mControlFile.validate();
        mNumPages = mControlFile.mDocuments.get(mControlFile.mDocuments.size()-1).mLastPageNumber;
    
        gatheringPassOnControlFile();
        generateNamesOnControlFile();
    }
    
    private void gatheringPassOnControlFile()
    {
        for (AFPRearrangeControlFile.AFPRearrangeDocument document: mControlFile.mDocuments) {
            gatheringPassOnDocumentOrPageGroup(document);
        }
    }

    /**
     * Adds to the beginnings before recursing and to the endings after it, so lists are
     * parent-first at a start page and child-first at an end page: a document 1-5 with a group 1-2
     * gives page 1 [document, group], page 2 [group], page 5 [document].
     */
    private void gatheringPassOnDocumentOrPageGroup(AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup)
    {
        // Collect explicit names
        mExplicitNames.add(documentOrPageGroup.mName);

        // Collect group beginnings
        mMapPageToBeginningObjects.computeIfAbsent(documentOrPageGroup.mFirstPageNumber, FUNCTION_NEW_LIST)
                                  .add(documentOrPageGroup);
        
        // Recursion
        for (AFPRearrangeControlFile.AFPRearrangePageGroup pageGroup: documentOrPageGroup.mChildPageGroups) {
            gatheringPassOnDocumentOrPageGroup(pageGroup);
        }
        
        // Collect group endings
        mMapPageToEndingObjects.computeIfAbsent(documentOrPageGroup.mLastPageNumber, FUNCTION_NEW_LIST)
                               .add(documentOrPageGroup);
    }
    
    private void generateNamesOnControlFile()
    {
        for (AFPRearrangeControlFile.AFPRearrangeDocument document: mControlFile.mDocuments) {
            generateNamesOnDocumentOrPageGroup(document, mDocumentNameFactory);
        }
    }

    /**
     * Documents draw generated names from the D# factory and page groups at every depth from the
     * Q# factory; explicit names are kept as given.
     */
    private void generateNamesOnDocumentOrPageGroup(
            AFPRearrangeControlFile.AFPRearrangeDocumentOrPageGroup documentOrPageGroup,
            AFPNameFactory nameFactory)
    {
        // Generate names where none is given
        String name = documentOrPageGroup.mName;
        if (name == null) {
            name = generateUniqueName(nameFactory);
        }
        mResolvedNames.put(documentOrPageGroup, name);
        
        // Recursion
        for (AFPRearrangeControlFile.AFPRearrangePageGroup pageGroup: documentOrPageGroup.mChildPageGroups) {
            generateNamesOnDocumentOrPageGroup(pageGroup, mPageGroupNameFactory);
        }
    }

    /**
     * Draws names until one is not an explicit name, so a generated name never equals a name
     * written in the control file.
     */
    private String generateUniqueName(AFPNameFactory nameFactory)
    {
        String name = nameFactory.newName();
        while (mExplicitNames.contains(name)) {
            name = nameFactory.newName();
        }
        
        return name;
    }
}
