/*
 * Loads a PostScript printer description file from the workbench resources and turns its features,
 * and the options of each feature, into name/value pairs for combo editors. A single shared
 * instance caches the last file name and the printer parsed from it, and a file is parsed again
 * only when a different non-null name is requested. Because every editor shares that cache through
 * INSTANCE, asking for one file replaces the printer held for another. The file name is found by
 * walking three parents up from an invocation node to the renderer element.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.fop.printer.featureprovider.ps.OptionKeyword;
import de.dorrevia.fop.printer.featureprovider.ps.PPDException;
import de.dorrevia.fop.printer.featureprovider.ps.PSPrinter;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PPDFileResolver 
{
    /**
     * Holds the name that mPPDFile was loaded from; it is compared before each load so the same
     * file is not parsed twice.
     */
    private String mPPDFileName = "";    
    /**
     * This is null when nothing has been loaded or when the last load failed.
     */
    private PSPrinter mPPDFile;
    public static final PPDFileResolver INSTANCE = new PPDFileResolver();
    
    private PPDFileResolver()
    {
    }
    
    /**
     * Each feature name serves as both the display name and the value; with no printer loaded, the
     * result is an empty list.
     */
    public List<NameValuePair> readPPDFileFeatures(String fn) 
    {
        readPPDFile(fn);
        if (mPPDFile != null) 
        {
            List<NameValuePair> result = new ArrayList<>();
            for (String f : mPPDFile.getSupportedFeatures()) 
            {
                result.add(new NameValuePair(f, f));
            }
            return result;
        }
        return Collections.emptyList();
    }

    private void readPPDFile(String fn)
    {
        // A null name leaves the cache untouched, so callers then get the data of the previously
        // loaded file, if there is one.
        if (fn != null && !fn.equals(mPPDFileName))
        {
            // The name is stored before the load, so a file that failed is not retried on the next
            // call with the same name; those calls return empty lists until a different name
            // arrives.
            mPPDFileName = fn;
            try 
            {
                DocumentName dn = DocumentName.fromPath(fn);
                IResource resource = CommonPlugin.getWorkbenchResourceProvider().loadResource(null, dn, ResourceType.GENERIC);
                mPPDFile = new PSPrinter(resource.getStream(), dn.getName());
            }
            catch (InvalidFolderNameException | ProviderException | PPDException | IOException e)
            {
                // do not keep the definitions of a previously loaded file
                mPPDFile = null;
                CommonPlugin.logWarning(getClass(), "Unable to load PPD definitions from " + fn + ":" + e.getMessage());
            }
        }
    }

    public List<NameValuePair> getPPDFileFeatures(Node pInvocation)
    {
        return readPPDFileFeatures(findPPDFileName(pInvocation));
    }
    
    /**
     * Walks from the invocation through the finishing preset and finishing presets to the
     * renderer, then returns the text of the first child whose local name is "ppd-file". It
     * returns null if any of these parents is missing or no such child exists.
     */
    public String findPPDFileName(Node pInvocation) 
    {
        if (pInvocation != null) 
        {
            Node finishingPreset = pInvocation.getParentNode();
            if (finishingPreset != null) 
            {
                Node finishingPresets = finishingPreset.getParentNode();
                if (finishingPresets != null) 
                {
                    Node renderer = finishingPresets.getParentNode();
                    if (renderer != null)
                    {
                        NodeList childNodes = renderer.getChildNodes();
                        for (int i = 0; i < childNodes.getLength(); i++)
                        {
                            Node n = childNodes.item(i);
                            if ("ppd-file".equals(n.getLocalName()))
                            {
                                return n.getTextContent();
                            }
                        }
                    }
                }
            }
        }
        return null;    
    }
    
    public List<NameValuePair> readFeatureOptions(String feature, Node pInvocation)
    {
        return getFeatureOptions(feature, findPPDFileName(pInvocation));
    }
    
    public List<NameValuePair> getFeatureOptions(String feature, String resourceName)
    {
        readPPDFile(resourceName);
        if (mPPDFile == null)
        {
            return Collections.emptyList();
        }

        // A null list means the printer does not know the feature, and this gives an empty result.
        List<OptionKeyword> values = mPPDFile.getFeatureOptionList(feature);
        if (values == null)
        {
            return Collections.emptyList();
        }

        List<NameValuePair> result = new ArrayList<>();
        for (OptionKeyword val : values)
        {
            String translation = val.getTranslation();
            // An option without a translation shows its raw data as its name; for example, data
            // "A4" with no translation gives the pair ("A4", "A4").
            if (translation == null || translation.isEmpty())
            {
                translation = val.getData();
            }
            result.add(new NameValuePair(translation, val.getData()));
        }
        return result;
    }
}
