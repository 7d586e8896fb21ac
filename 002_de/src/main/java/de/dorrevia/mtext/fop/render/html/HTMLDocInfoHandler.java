package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.fop.util.VariableExpander;
import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.util.Calendar;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFException;

/**
 * The HTMLDocInfoHandler class handles the doc-info extension object and specifies
 * the HTML meta data information.
 */
public class HTMLDocInfoHandler {

    private String mTitle;
    private String mAuthor;
    private String mCopyright;
    private String mDescription;
    private String mProducer;
    private String mProject;
    private String mKeywords;

    /**
     * Creates a new HTMLDocInfoHandler object.
     * @param mDocInfo            the doc-info meta data
     * @param ua                the user agent
     * @param defaultTitle        the default title to be used if doc-info does
     *                             not specify a title
     * @param defaultAuthor        the default author to be used if doc-info does
     *                             not specify an author
     * @param defaultCopyright    the default copyright to be used if doc-info does
     *                             not specify a copyright
     */
    public HTMLDocInfoHandler(DocInfoObj mDocInfo, FOUserAgent ua,
                               String defaultTitle, String defaultAuthor,
                               String defaultCopyright) throws IFException {
        // Values are filled in three stages: doc-info first, then the user agent, then the
        // defaults passed in. A later stage only fills a value that is still blank.
        String title = null;
        String description = null;
        String author = null;
        String copyright = null;
        String producer = null;   // Used as "<meta name="generator" content="..."/>"
        String project = null;   // Used as "<meta name="project" content="..."/>"
        String keywords = null;

        // Take the values from doc-info, if defined
        if (mDocInfo != null)
        {
            title = mDocInfo.getTitle();
            description = mDocInfo.getDescription();
            author = mDocInfo.getAuthor();
            producer = mDocInfo.getProducer();
            // Only the name of the project folder is used. A null project leaves project null.
            FolderName projectName = mDocInfo.getProject();
            if (projectName != null ) {
                project = projectName.getName();
            }
        }
        
        // Fall back to the author, the producer and the keywords of the user agent
        if (HTMLDocumentHandler.stringEmpty(author)) {
        	// stringEmpty also treats whitespace-only text as blank, so an author of "  " from
        	// doc-info is replaced here.
        	author = ua.getAuthor();
        }

        if (HTMLDocumentHandler.stringEmpty(producer)) {
            producer = ua.getProducer();
        }

        // ua must not be null. keywords is never assigned before this point, so getKeywords() is
        // always called.
        if (HTMLDocumentHandler.stringEmpty(keywords)) {
            keywords = ua.getKeywords();
        }

        // Apply default values
        if (HTMLDocumentHandler.stringEmpty(title)) {
            title = defaultTitle;
        }
        if (HTMLDocumentHandler.stringEmpty(author)) {
            author = defaultAuthor;
        }

        if (HTMLDocumentHandler.stringEmpty(copyright)) {
            copyright = defaultCopyright;
        }
        
        // Expand variables in doc info strings
        VariableExpander expander = new VariableExpander.StandardExpander();
        // The year comes from the default calendar and time zone at construction time, as a
        // decimal string.
        String YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        // All variables are set before any field is expanded, so a field that refers to another
        // field sees that field's text as it was before expansion.
        expander.setVariable("year", YEAR);
        expander.setVariable("title", title);
        expander.setVariable("author", author);
        expander.setVariable("copyright", copyright);
        expander.setVariable("description", description);
        expander.setVariable("producer", producer);
        expander.setVariable("project", project);
        expander.setVariable("keywords", keywords);
        
        // Only these fields are read by writeToGenerator and appendToElement.
        mTitle = expander.expand(title);
        mAuthor = expander.expand(author);
        mCopyright = expander.expand(copyright);
        mDescription = expander.expand(description);
        mProducer = expander.expand(producer);
        mProject = expander.expand(project);
        mKeywords = expander.expand(keywords);
    }

    /**
     * Appends a meta tag to the given element, if the meta content is valid.
     * @param name                the name of the meta tag
     * @param content            the value of the "content" attribute
     * @param elementToAppendTo   the element to which the meta tag has to be appended to
     */
    private static void appendMeta(final String name, final String content, HTMLElement elementToAppendTo) {
        // Only null content is skipped here, so an empty or blank string still yields a meta
        // element, unlike in writeToGenerator.
        if (content != null) {
            if (elementToAppendTo != null) {
                HTMLElement newElem = new HTMLElement("meta");
                newElem.addAttribute("name", name);
                newElem.addAttribute("content", escapeHTML(content));
                elementToAppendTo.appendChild(newElem);
            }
        }
    }

    /**
     * Escapes the given string for use in HTML.
     * @param text   the string to escape
     * @return the escaped string
     */
    private static final String escapeHTML(final String text) {
        return HTMLGenerator.escapeHTML(text);
    }

    /**
     * Writes the HTML meta information to the generator
     * @param generator   the generator to write the information to
     * @throws IOException in case of an I/O exception
     */
    public void writeToGenerator(final HTMLGenerator generator) throws IOException {
        // Each tag is written only for a non-blank value. The order below is the order of the
        // lines in the head.
        if (!HTMLDocumentHandler.stringEmpty(mTitle)) {
            generator.writeln("<title>" + escapeHTML(mTitle) + "</title>");
        }

        if (!HTMLDocumentHandler.stringEmpty(mAuthor)) {
            generator.writeln("<meta name=\"author\" content=\"" + escapeHTML(mAuthor) + "\">");
        }

        if (!HTMLDocumentHandler.stringEmpty(mCopyright)) {
            generator.writeln("<meta name=\"copyright\" content=\"" + escapeHTML(mCopyright) + "\">");
        }

        if (!HTMLDocumentHandler.stringEmpty(mDescription)) {
            generator.writeln("<meta name=\"description\" content=\"" + escapeHTML(mDescription) + "\">");
        }

        if (!HTMLDocumentHandler.stringEmpty(mProducer)) {
            generator.writeln("<meta name=\"generator\" content=\"" + escapeHTML(mProducer) + "\">");
        }

        if (!HTMLDocumentHandler.stringEmpty(mProject)) {
            generator.writeln("<meta name=\"project\" content=\"" + escapeHTML(mProject) + "\">");
        }

        if (!HTMLDocumentHandler.stringEmpty(mKeywords)) {
            generator.writeln("<meta name=\"keywords\" content=\"" + escapeHTML(mKeywords) + "\">");
        }
    }

    /**
     * Appends the HTML meta information to the specified DOM element.
     * @param element The DOM element to append to.
     */
    public void appendToElement(HTMLElement element) {
        HTMLElement newElem;

        // The title element is always appended, even when mTitle is blank or null.
        newElem = new HTMLElement("title");
        newElem.setTextContent(escapeHTML(mTitle));
        element.appendChild(newElem);

        appendMeta("author", mAuthor, element);
        appendMeta("copyright", mCopyright, element);
        appendMeta("description", mDescription, element);
        appendMeta("generator", mProducer, element);
        appendMeta("project", mProject, element);
        appendMeta("keywords", mKeywords, element);
    }
}
