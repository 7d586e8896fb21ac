/*
 * Holds a project's template folders and templates and moves them through the client-server stream
 * format. The base class's list factories are overridden so that both lists are parseable and can
 * read and write themselves. Reading and writing both handle folders, then templates, then the
 * project name, and the two methods must keep this order to stay compatible. Document templates
 * and data binding templates share one list and are told apart by type when they are iterated.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.DataBindingTemplate;
import de.dorrevia.mtext.api.DocumentTemplate;
import de.dorrevia.mtext.api.DocumentTemplateFolder;
import de.dorrevia.mtext.api.DocumentTemplateRoot;
import de.dorrevia.mtext.clientserver.ParseableClassList;
import de.dorrevia.mtext.clientserver.ParseableList;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.StreamParserReadWrite;
import de.dorrevia.mtext.docstore.model.project.TemplateBase;
import de.dorrevia.mtext.docstore.model.project.TemplateFolderBase;
import de.dorrevia.mtext.docstore.model.project.TemplateRootBase;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;

import java.util.ArrayList;
import java.util.Iterator;

public class TemplateRoot extends TemplateRootBase implements StreamParserReadWrite, IDocumentTemplateRoot, DocumentTemplateRoot
{
    public TemplateRoot()
    {
        // The project name stays null until it is read from a stream.
        this(null);
    }
    
    public TemplateRoot(String projectName)
    {
        super(projectName);
    }
  
    /**
     * Redefines method from base class to use an {@link ParseableClassList}
     * to store the templates.
     */
    protected ArrayList<TemplateBase> createTemplateList()
    {
        // The raw ArrayList lets the parseable list be returned as an ArrayList<TemplateBase>.
        ArrayList result = new ParseableClassList<>();
        return result;
    }   
    
    /**
     * Redefines method from base class to use an {@link ParseableList}
     * to store the template folders.
     */
    protected ArrayList<TemplateFolderBase> createTemplateFolderList()
    {
        // The anonymous subclass supplies a new TemplateFolder for each folder item it creates.
        ArrayList result = new ParseableList<TemplateFolder>() {
            public TemplateFolder createItemInstance()
            {
                return new TemplateFolder();
            }           
        };
        return result;
    }
    
	public Iterator getTemplates() 
	{
		// DocumentTemplate.class tells the iterator which entries of the shared template list to
		// return.
		return new SelectiveIterator(mTemplates, DocumentTemplate.class);
	}
	
    public Iterator getDataBindings() 
    {
        return new SelectiveIterator(mTemplates, DataBindingTemplate.class);
    }

	public Iterator<DocumentTemplateFolder> getTemplateFolders()
	{
		return mTemplateFolders.iterator();
	}
	
    /**
     * The casts rely on the lists created by the two factory methods above.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        ((StreamParserReadWrite)mTemplateFolders).readFromStreamParser(parser);
        ((StreamParserReadWrite)mTemplates).readFromStreamParser(parser);
        // The project name comes last, matching the write order.
        mProjectName = parser.readStringData();
    }
    
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        ((StreamParserReadWrite)mTemplateFolders).writeToStreamParser(parser);
        ((StreamParserReadWrite)mTemplates).writeToStreamParser(parser);
        parser.writeStringData(mProjectName);       
    }
}
