/*
 * FOP intermediate-format handler that ignores page content. It takes the document-info object and
 * the DOM root from extension objects, then at the end of the page sequence calls the subclass's
 * produce with both. It also holds the Freemarker template, the Freemarker options and the newline
 * style for subclasses to use.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.format.intermediate.DOMExtension;
import de.dorrevia.mtext.tonic.render.html.ftl.FreemarkerOptions;

import java.awt.Dimension;

import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

public abstract class AbstractTonicDocumentHandler extends AbstractBinaryWritingIFDocumentHandler {

	private DocInfoObj mDocInfoObj;
	private Root mRoot;
	/**
	 * Package-private, so classes in the same package can read the template and options directly.
	 */
	DocumentName mFreemarkerTemplate;
	FreemarkerOptions mFreemarkerOptions;
	private NewLineUnificationWriter.NewLineStyle mNewLineStyle;

	/**
	 * Returning false means pages must arrive in order.
	 */
	public boolean supportsPagesOutOfOrder() {
		return false;
	}
	
	@Override
	public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException {
		//Nothing to do here
	}

	@Override
	public void endPage() throws IFException {
		//Nothing to do here
	}

	@Override
	public void handleExtensionObject(Object extension) throws IFException {
		// A later extension of either type replaces the one stored earlier.
		if (extension instanceof DocInfoObj) {
			mDocInfoObj = (DocInfoObj)extension;
		}
		if(extension instanceof DOMExtension) {
			Root root = ((DOMExtension)extension).getRoot();
			mRoot = root;
		}		
	}

	@Override
	public void endPageSequence() throws IFException {
		// Production needs the DOM, so a sequence without a DOMExtension fails here.
		if (mRoot == null) {
			throw new IFException("TONIC DOM not found in the MFD. Cannot produce TONIC Scriptable output.", null);
		}
		// Push and pop are paired around produce, and the finally block pops even when produce
		// throws.
		mRoot.pushFrozenContext();
		try {
			produce(mRoot, mDocInfoObj);
		} catch (HTMLRendererDOMVisitor.HTMLRendererRuntimeException e) {
			// The renderer's runtime exception is turned into an IFException that carries the same
			// message and cause.
			throw new IFException(e.getMessage(), (Exception)e.getCause());
		} finally {
			mRoot.popFrozenContext();
		}
	}

	protected abstract void produce(Root root, DocInfoObj docInfo) throws IFException;

	protected IFPainter internalStartPageContent() throws IFException {
		// Pages get a dummy painter because the output is produced from the DOM instead.
		return new DummyIFPainter(this);
	}

	public void setFreemarkerTemplate(DocumentName freemarkerTemplate) {
		this.mFreemarkerTemplate = freemarkerTemplate;
	}

	public void setFreemarkerOptions(FreemarkerOptions freemarkerOptions) {
		this.mFreemarkerOptions = freemarkerOptions;
	}

	public FreemarkerOptions getFreemarkerOptions() {
		return mFreemarkerOptions;
	}

	/**
	 * Retrieve the new line style which was set externally or derive the system default setting
	 * from {@link System#lineSeparator()}.
	 *
	 * @return The new line style to use for this output.
	 */
	protected NewLineUnificationWriter.NewLineStyle getNewLineStyle() {
		// Worked out lazily and cached: "\r\n" gives CRLF, any other separator gives LF. A
		// setNewLineStyle call replaces the cached value.
		if(mNewLineStyle == null) {
			String lineSeparator = System.lineSeparator();
			mNewLineStyle = "\r\n".equals(lineSeparator) ? NewLineUnificationWriter.NewLineStyle.CRLF : NewLineUnificationWriter.NewLineStyle.LF;
		}

		return mNewLineStyle;
	}

	/**
	 * Set the new line style to use in the generated output.
	 * @param newLineStyle The new line style to be used.
	 */
	protected void setNewLineStyle(NewLineUnificationWriter.NewLineStyle newLineStyle) {
		this.mNewLineStyle = newLineStyle;
	}
	
}
