/*
 * Adds pages to a PDFBox document in groups of at most 31 per page tree node. The first 31 go
 * straight into the root, then each further group goes into a new node that is linked under the
 * root as its parent and a kid.
 */
package de.dorrevia.mtext.fop.render.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;

public class PDFPageTreeBuilder
{
    private final PDDocument mDestination;
    private PDPageTree mCurrentChunk;

    public PDFPageTreeBuilder(PDDocument destination)
    {
        mDestination  = destination;
        mCurrentChunk = destination.getPages();
    }

    public void addPage(PDPage page)
    {
        // Start a new page tree node below the root once the current one holds 31 pages
        if (mCurrentChunk.getCount() >= 31)
        {
            mCurrentChunk = new PDPageTree();
            // Linking to the root both ways, as PARENT here and as a KIDS entry next, keeps the
            // new node inside the document's page tree.
            mCurrentChunk.getCOSObject().setItem(COSName.PARENT, mDestination.getPages());
            COSArray kids = (COSArray)mDestination.getPages().getCOSObject().getDictionaryObject(COSName.KIDS);
            kids.add(mCurrentChunk);
        }

        mCurrentChunk.add(page); // Increments the count field
    }
}
