/*
 * Prepares watermark documents for the forms designer. Its factory's resource provider reloads the
 * resource being edited and appends a ".GRF MGRAF FIX A0 A0" line to its text. getElementPartMap
 * pairs the first vector image of the first section with the first vector graphic syntax element
 * and hides that image. createPageInfo switches off generation of the MGRAF source line on the
 * page info.
 */
package de.dorrevia.mtext.workbench.watermark.editor;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractDocumentSection;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.ReaderInputStream;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.datadictionary.overview.ITestDocumentChangeListener;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerContentManager;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.resources.IFile;

//------------------------------------------------------------------------------
@SuppressWarnings("deprecation")
public class WatermarkDesignerContentManager extends FormsDesignerContentManager
{
    public WatermarkDesignerContentManager (
	    IFile editedFile, ModelProperties modelProperties, ITestDocumentChangeListener listener
	)
	{
		super(editedFile, modelProperties, listener);
	}

	//--------------------------------------------------------------------------

    protected DocumentProviderDocumentFactory createDocumentProviderDocumentFactory ()
    {
        // Supplies the watermark factory, whose resource provider rewrites the edited resource's
        // text.
        return new WatermarkDocumentProviderDocumentFactory();
    }

    @Override
    protected Map<AbstractDocumentPart, ISyntaxElement> getElementPartMap (MTextDocumentSyntax documentSyntax)
    {
        // Starts from the base mapping and adds at most one more entry to it.
        Map<AbstractDocumentPart, ISyntaxElement> result = super.getElementPartMap(documentSyntax);
        
        // get the first section and find the image with the vector image data
        AbstractDocumentSection firstSection = mDocument.getSection(0);    
    	AbstractDocumentPart part = null;
        
        // find the element of the first section with vector data
        for (int i = 0; i < firstSection.getChildCount(); i++)
        {
        	// Only the first Image whose data is VectorImageData is taken; bitmap images before it
        	// are skipped, and later vector images are ignored.
        	if (firstSection.getChild(i) instanceof Image)
        	{
        		AbstractDocumentPart image = (AbstractDocumentPart) firstSection.getChild(i);
        		if (((Image)image).getImageData() instanceof VectorImageData) 
        		{
        			part = image;
        			break;
        		}
        	}
        }
        
        // find the correspondent syntax tree
        ISyntaxElement grfVectorGraphics = null;
        for (int i = 0; i < documentSyntax.getChildCount(); i++)
        {
        	// Only the first GrfVectorGraphicSyntax among the direct children is used; if there is
        	// none, grfVectorGraphics stays null and the image is mapped to null.
        	if (documentSyntax.getChild(i) instanceof GrfVectorGraphicSyntax) 
        	{
        		grfVectorGraphics = documentSyntax.getChild(i);
        		break;
        	}
        }
        
        // add the part/syntax tree pair to the map if the part was found.
        if (part != null)
        {
        	// The image is registered as hidden in its own document's visibility filter before it
        	// is put into the map.
        	part.getDocument().getVisibilityFilter().addHiddenPart(part);
        	result.put(part, grfVectorGraphics);
        }
       
        return result;
    }

    @Override
    protected FormsDesignerPageInfo createPageInfo (
	    final MTextDocumentSyntax syntaxTreeRoot, int limitX, int limitY
	)
    {
        FormsDesignerPageInfo pageInfo = super.createPageInfo(syntaxTreeRoot, limitX, limitY);
        // The page info does not emit the GRF MGRAF source line here; the resource provider below
        // appends such a line to the edited resource's text itself.
        pageInfo.setGenerateGrfMGrafSourceCodeLine(false);
        
		return pageInfo;
    }

	//--------------------------------------------------------------------------
    
    class WatermarkDocumentProviderDocumentFactory extends DocumentProviderDocumentFactory
    {
        @Override
        public IResourceProvider getResourceProvider ()
        {
            // The decorated provider is built lazily, on the first call that finds
            // mResourceProvider unset.
            if (mResourceProvider == null)
            {
                {
                    final DocumentResourceProvider documentResourceProvider =
                        new DocumentResourceProvider(mRefresh)
                        {
                            @Override
                            public IResource loadResource (
                                FolderName base,
                                DocumentName name,
                                ResourceType resourceType,
                                String password,
                                Date validAt,
                                String versionHash) throws ProviderException {
                                    
                                    // Delegates the real load, then rewrites the result only when
                                    // it is a DocumentResource named like the resource being
                                    // edited; all other results pass through unchanged.
                                    Object o = super.loadResource(base, name, resourceType, password,
                                            validAt, versionHash);

                                    if (o instanceof DocumentResource)
                                    {
                                        // Compares the string form of the loaded name with the
                                        // enclosing content manager's mCurrentEditedResourceName.
                                        if (((IResource)o).getName().toString().equals(
                                                WatermarkDesignerContentManager.this.mCurrentEditedResourceName))
                                        {
                                            // append the required GRF MGRAF command
                                            Reader reader = ((DocumentResource) o).getTextContent();
                                            BufferedReader br = new BufferedReader(reader);
                                            String line;
                                            StringBuffer sb = new StringBuffer();
                                            try
                                            {
                                                // readLine drops line terminators, so each line is
                                                // rejoined with "\n"; e.g. "A\r\nB" becomes "A\nB\n"
                                                // before the command is added.
                                                while ((line = br.readLine()) != null)
                                                {
                                                	sb.append(line + "\n");
                                                }
                                                // The MGRAF command becomes the last line and gets
                                                // no trailing newline.
                                                sb.append(".GRF MGRAF FIX A0 A0");
                                            
                                                // Returns a new resource in place of the loaded one.
                                                // It keeps the type, name, title and description,
                                                // holds the rewritten text encoded as UTF-8, uses
                                                // the current time, and passes -1L for both long
                                                // arguments.
                                                return (IResource)
                                                    new DocumentResource(
                                                        ((IResource)o).getResourceType(),
                                                        ((IResource)o).getName(),
                                                        -1L,
                                                        ((DocumentResource) o).getTitle(),
                                                        ((DocumentResource) o).getDescription(),
                                                        new Content(new ReaderInputStream(new StringReader(sb.toString()), "UTF-8")),
                                                        "UTF-8",
                                                        -1L,
                                                        new Date(),
                                                        null
                                                    );
                                            }
                                            catch (IOException e)
                                            {
                                            	// fall back to the unchanged resource
                                            }
                                        }
                                    }
                                    // Reached for resources that do not match and after an
                                    // IOException while reading; the loaded object is returned as
                                    // is.
                                    return (IResource) o;
                            }
                        };
                    
                    // Combines the custom provider with the base factory's provider in
                    // FIRST_NONRESOLVING mode and stores the result in mResourceProvider, so this
                    // block is not run again.
                    mResourceProvider = ResourceProviderDecorator.decorate(
                        documentResourceProvider,
                        super.getResourceProvider(),
                        ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
                }

            }
            return super.getResourceProvider();
        }
    }
}
