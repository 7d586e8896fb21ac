package de.dorrevia.mtext.fop.apps;

/**
 * Extends FOP's own MIME constants, so one import gives both FOP's standard types and the X-kw
 * types below. The X-kw strings are distinct from each other and from the standard types.
 */
public interface MimeConstants extends org.apache.fop.apps.MimeConstants
{
    /** MIME type: PCL */
    public static final String MIME_PCL_KW = "application/X-kw-pcl";

    /** MIME type: AFP */
    public static final String MIME_AFP_KW = "application/X-kw-afp";

    /** MIME type: PS */
    public static final String MIME_PS_KW = "application/X-kw-postscript";

    /** MIME type: PDF */
    public static final String MIME_PDF_KW = "application/X-kw-pdf";

    /** MIME type: MTXM */
    public static final String MIME_MTXM_KW = "application/X-kw-mtxm";

    /** MIME type: Text */
    public static final String MIME_TXT_KW = "application/X-kw-txt";

    /** MIME type: svg */
    public static final String MIME_SVG_KW = "application/X-kw-svg";

    /** MIME type: html */
    public static final String MIME_HTML_KW = "application/X-kw-html";

    /** MIME type: structured html */
    public static final String MIME_HTML_STRUCTURED_KW = "application/X-kw-html-structured";

}
