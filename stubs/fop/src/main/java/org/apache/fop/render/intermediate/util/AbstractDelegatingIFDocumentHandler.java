/*
 * Each event method loops over mDelegates only while delegating() holds, that is, mIsDelegating is
 * set and there is at least one delegate. setResult reaches just the first delegate, and the
 * page-sequence group events reach only the delegates that implement IFGroupAwareDocumentHandler.
 * The context and font info are also kept in fields, so getContext always answers from its field
 * and getFontInfo falls back to its field when not delegating. startPageContent calls
 * createPagePainter even with an empty list, and supportsPagesOutOfOrder asks every delegate
 * whatever mIsDelegating is, giving true when there are none.
 */
package org.apache.fop.render.intermediate.util;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.Result;

import org.apache.fop.accessibility.StructureTreeEventHandler;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFDocumentNavigationHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFGroupAwareDocumentHandler;
import org.apache.fop.render.intermediate.IFPainter;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a document handler that hands every event on to its delegates, in order, while mIsDelegating is
 * set. Questions about the output (MIME type, configurator, fonts, navigation) go to the first
 * delegate. Each page's painters are joined by createPagePainter.
 */
public abstract class AbstractDelegatingIFDocumentHandler
        implements IFDocumentHandler, DelegatingIFDocumentHandler, IFGroupAwareDocumentHandler {

    /** the handlers the events go to */
    protected final IFDocumentHandler[] mDelegates;

    /** false to keep the events from the delegates */
    protected boolean mIsDelegating = true;

    private IFContext mContext;

    private FontInfo mFontInfo;

    /** @param delegates the handlers the events go to */
    public AbstractDelegatingIFDocumentHandler(IFDocumentHandler... delegates) {
        mDelegates = delegates == null ? new IFDocumentHandler[0] : delegates;
    }

    /**
     * Joins the painters of the delegates for one page.
     * @param painters the delegates' page painters
     * @return the painter of the page
     * @throws IFException if a painter cannot be made
     */
    protected abstract IFPainter createPagePainter(List<IFPainter> painters) throws IFException;

    /** @return the handlers the events go to */
    public IFDocumentHandler[] getDelegates() {
        return mDelegates;
    }

    public IFDocumentHandler getDelegateHandler() {
        return mDelegates.length > 0 ? mDelegates[0] : this;
    }

    private boolean delegating() {
        return mIsDelegating && mDelegates.length > 0;
    }

    public void setContext(IFContext context) {
        mContext = context;
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.setContext(context);
            }
        }
    }

    public IFContext getContext() {
        return mContext;
    }

    public void setResult(Result result) throws IFException {
        if (delegating()) {
            mDelegates[0].setResult(result);
        }
    }

    public void setFontInfo(FontInfo fontInfo) {
        mFontInfo = fontInfo;
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.setFontInfo(fontInfo);
            }
        }
    }

    public FontInfo getFontInfo() {
        return delegating() ? mDelegates[0].getFontInfo() : mFontInfo;
    }

    public void setDefaultFontInfo(FontInfo fontInfo) {
        mFontInfo = fontInfo;
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.setDefaultFontInfo(fontInfo);
            }
        }
    }

    public IFDocumentHandlerConfigurator getConfigurator() {
        return delegating() ? mDelegates[0].getConfigurator() : null;
    }

    public StructureTreeEventHandler getStructureTreeEventHandler() {
        return delegating() ? mDelegates[0].getStructureTreeEventHandler() : null;
    }

    public IFDocumentNavigationHandler getDocumentNavigationHandler() {
        return delegating() ? mDelegates[0].getDocumentNavigationHandler() : null;
    }

    public boolean supportsPagesOutOfOrder() {
        for (IFDocumentHandler delegate : mDelegates) {
            if (!delegate.supportsPagesOutOfOrder()) {
                return false;
            }
        }
        return true;
    }

    public String getMimeType() {
        return delegating() ? mDelegates[0].getMimeType() : null;
    }

    public void startDocument() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startDocument();
            }
        }
    }

    public void endDocument() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endDocument();
            }
        }
    }

    public void setDocumentLocale(Locale locale) {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.setDocumentLocale(locale);
            }
        }
    }

    public void startDocumentHeader() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startDocumentHeader();
            }
        }
    }

    public void endDocumentHeader() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endDocumentHeader();
            }
        }
    }

    public void startDocumentTrailer() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startDocumentTrailer();
            }
        }
    }

    public void endDocumentTrailer() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endDocumentTrailer();
            }
        }
    }

    public void startPageSequenceGroup() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                if (delegate instanceof IFGroupAwareDocumentHandler) {
                    ((IFGroupAwareDocumentHandler) delegate).startPageSequenceGroup();
                }
            }
        }
    }

    public void endPageSequenceGroup() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                if (delegate instanceof IFGroupAwareDocumentHandler) {
                    ((IFGroupAwareDocumentHandler) delegate).endPageSequenceGroup();
                }
            }
        }
    }

    public void startPageSequence(String id) throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startPageSequence(id);
            }
        }
    }

    public void endPageSequence() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endPageSequence();
            }
        }
    }

    public void startPage(int index, String name, String pageMasterName, Dimension size)
            throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startPage(index, name, pageMasterName, size);
            }
        }
    }

    public void endPage() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endPage();
            }
        }
    }

    public void startPageHeader() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startPageHeader();
            }
        }
    }

    public void endPageHeader() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endPageHeader();
            }
        }
    }

    public IFPainter startPageContent() throws IFException {
        List<IFPainter> painters = new ArrayList<IFPainter>();
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                painters.add(delegate.startPageContent());
            }
        }
        return createPagePainter(painters);
    }

    public void endPageContent() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endPageContent();
            }
        }
    }

    public void startPageTrailer() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.startPageTrailer();
            }
        }
    }

    public void endPageTrailer() throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.endPageTrailer();
            }
        }
    }

    public void handleExtensionObject(Object extension) throws IFException {
        if (delegating()) {
            for (IFDocumentHandler delegate : mDelegates) {
                delegate.handleExtensionObject(extension);
            }
        }
    }
}
