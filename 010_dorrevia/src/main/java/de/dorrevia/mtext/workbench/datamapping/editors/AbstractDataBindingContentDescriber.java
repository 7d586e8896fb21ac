/*
 * Parses the stream with SAX for the text of its first Template element, looks that text up as a
 * workspace path and hands the file found, or null, to checkTemplate for the verdict. Malformed
 * XML gives INVALID and any other failure gives INDETERMINATE, so checkTemplate is only reached
 * after a full parse.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Recognises data binding files by the template that they reference: the text of their Template
 * element, a workspace path. Subclasses decide from the template file (null when the binding
 * names none or the path does not lead to a file in the workspace).
 */
public abstract class AbstractDataBindingContentDescriber implements IContentDescriber
{
    private static final QualifiedName[] NO_OPTIONS = new QualifiedName[0];

    public int describe(InputStream contents, IContentDescription description) throws IOException
    {
        String templateName;
        try
        {
            templateName = readTemplateName(contents);
        }
        catch (SAXException e)
        {
            return INVALID;
        }
        catch (Exception e)
        {
            // Any other failure, such as an IOException from the stream or a parser setup error,
            // leaves the type undecided instead of rejecting it.
            return INDETERMINATE;
        }
        IFile template = null;
        // Text that is empty after trimming counts as no template.
        if (templateName != null && templateName.length() > 0)
        {
            IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(templateName));
            // findMember gives null for a missing path, or a folder or project for other members;
            // only a file is passed on.
            if (resource instanceof IFile)
            {
                template = (IFile) resource;
            }
        }
        return checkTemplate(template);
    }

    public QualifiedName[] getSupportedOptions()
    {
        return NO_OPTIONS;
    }

    protected abstract int checkTemplate(IFile template);

    private static String readTemplateName(InputStream contents) throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External general and parameter entities and the external DTD are not loaded while
        // describing.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Namespace awareness makes localName hold the element name without its prefix, which the
        // Template comparison depends on.
        factory.setNamespaceAware(true);
        final StringBuilder text = new StringBuilder();
        // found[0] is true while Template text is being collected, found[1] once that element has
        // ended; arrays let the anonymous handler change them.
        final boolean[] found = new boolean[2];
        factory.newSAXParser().parse(contents, new DefaultHandler()
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
            {
                // Each start tag sets found[0] anew, so collecting stops at a nested start tag,
                // and once found[1] is set no later Template element is read.
                found[0] = !found[1] && DocumentDataBindingHandler.TEMPLATE_TAG.equals(localName);
            }

            @Override
            public void characters(char[] ch, int start, int length)
            {
                if (found[0])
                {
                    // One run of text may arrive in several calls, so the pieces are appended.
                    text.append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
            {
                if (found[0])
                {
                    found[0] = false;
                    found[1] = true;
                }
            }
        });
        // For example, Template text of " /P/t.xml " gives /P/t.xml; without a closed Template
        // element the result is null.
        return found[1] ? text.toString().trim() : null;
    }
}
