package org.apache.fop.render.pdf;

import java.util.Map;

import org.apache.xmlgraphics.xmp.schemas.pdf.PDFVTAdapter;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.pdf.vt.PdfVtHints;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
/**
 * Passes the PDF settings of the renderer configuration that FOP's own configuration doesn't know
 * (PDF/UA, PDF/VT, finishing presets, ZUGFeRD) to the rendering run: they are kept in the renderer
 * options of the user agent, like the other PDF options (see {@link PDFConfigurationConstants}).
 */
public class PDFConfigurationHelper {

    /** renderer option: PDF/UA mode, Boolean */
    public static final String PDF_UA_MODE = "pdf-ua-mode";
    /** renderer option: PDF/VT version, PDFVTAdapter.Version */
    public static final String PDF_VT = "pdf-vt";
    /** renderer option: PDF/VT hints, PdfVtHints */
    public static final String PDF_VT_HINTS = "pdf-vt-hints";
    /** renderer option: PDF/VT job template, String */
    public static final String PDF_VT_JOB_TEMPLATE = "pdf-vt-job-template";
    /** renderer option: PDF/VT group template, String */
    public static final String PDF_VT_GROUP_TEMPLATE = "pdf-vt-group-template";
    /** renderer option: PDF/VT paper sources, String */
    public static final String PDF_VT_PAPER_SOURCES = "pdf-vt-paper-sources";
    /** renderer option: PDF/VT document template, String */
    public static final String PDF_VT_DOCUMENT_TEMPLATE = "pdf-vt-document-template";
    /** renderer option: finishing presets (name to PDF/VT finishing template URI), Map */
    public static final String FINISHING_PRESETS = "finishing-presets";
    /** renderer option: ZUGFeRD, Boolean */
    public static final String ZUGFERD = "zugferd";

    private final FOUserAgent userAgent;

    /**
     * Creates a helper that writes to the renderer options of the given user agent.
     * @param userAgent the user agent
     */
    public PDFConfigurationHelper(FOUserAgent userAgent) {
        this.userAgent = userAgent;
    }

    private void put(String key, Object value) {
        userAgent.getRendererOptions().put(key, value);
    }

    /** @param enabled true for PDF/UA output */
    public void setPdfUAMode(boolean enabled) {
        put(PDF_UA_MODE, Boolean.valueOf(enabled));
    }

    /** @param version the PDF/VT version */
    public void setPdfVt(PDFVTAdapter.Version version) {
        put(PDF_VT, version);
    }

    /** @param hints the PDF/VT hints */
    public void setPdfVtHints(PdfVtHints hints) {
        put(PDF_VT_HINTS, hints);
    }

    /** @param template the PDF/VT job template */
    public void setPdfVtJobTemplate(String template) {
        put(PDF_VT_JOB_TEMPLATE, template);
    }

    /** @param template the PDF/VT group template */
    public void setPdfVtGroupTemplate(String template) {
        put(PDF_VT_GROUP_TEMPLATE, template);
    }

    /** @param paperSources the PDF/VT paper sources */
    public void setPdfVtPaperSources(String paperSources) {
        put(PDF_VT_PAPER_SOURCES, paperSources);
    }

    /** @param template the PDF/VT document template */
    public void setPdfVtDocumentTemplate(String template) {
        put(PDF_VT_DOCUMENT_TEMPLATE, template);
    }

    /** @param finishingPresets the finishing presets: name to PDF/VT finishing template URI */
    public void setFinishingPresets(Map<String, String> finishingPresets) {
        put(FINISHING_PRESETS, finishingPresets);
    }

    /** @param enabled true for ZUGFeRD output */
    public void setZugferdEnabled(boolean enabled) {
        put(ZUGFERD, Boolean.valueOf(enabled));
    }
}
