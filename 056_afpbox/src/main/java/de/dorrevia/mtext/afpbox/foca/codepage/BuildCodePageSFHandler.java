/*
 * Collects the structured fields of one code page as an AFPProcessor reports them, and on close
 * assembles them into an AFPExplicitCodePage. onStructuredField keeps the latest descriptor and
 * control, and appends each index in the order it arrives. An index can only be parsed once a
 * control has been seen, because the control is passed to it. getResult returns null until close
 * has run without throwing.
 */
package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a code page from the parse results.
 */
public final class BuildCodePageSFHandler implements AFPProcessor.StructuredFieldHandler {

    private CodePageDescriptor mCodePageDescriptor;
    private CodePageControl mCodePageControl;
    /**
     * Indexes in arrival order; close accepts this list even when it is empty.
     */
    private List<CodePageIndex> mCodePageIndexes = new ArrayList<>();
    private AFPCodePage mCodePage;

    public AFPCodePage getResult() {
        return mCodePage;
    }

    @Override
    public void onStructuredField(int sfid, AFPProcessor processor) throws IOException {
        // The ids match those that CodePageDescriptor and CodePageControl pass to their
        // superclass. Any other sfid is ignored, and a repeated descriptor or control replaces the
        // earlier one.
        if (sfid == 13870727) {
            mCodePageDescriptor = new CodePageDescriptor(processor);
        } else if (sfid == 13870983) {
            mCodePageControl = new CodePageControl(processor);
        } else if (sfid == 13864071) {
            // The order matters: an index arriving before any control fails here.
            if (null == mCodePageControl) {
                throw new AFPDataException("Error parsing Code Page: Missing Code Page Control.");
            }

            CodePageIndex codePageIndex = new CodePageIndex(processor, mCodePageControl);
            mCodePageIndexes.add(codePageIndex);
        }
    }

    @Override
    public void close() throws IOException {
        // Both fields are required, so mCodePage stays null whenever this throws.
        if (null == mCodePageDescriptor || null == mCodePageControl) {
            throw new AFPDataException("Error parsing Code Page: Missing Code Page Descriptor or Code Page Control.");
        }

        mCodePage = new AFPExplicitCodePage(mCodePageDescriptor, mCodePageControl, mCodePageIndexes);
    }
}
