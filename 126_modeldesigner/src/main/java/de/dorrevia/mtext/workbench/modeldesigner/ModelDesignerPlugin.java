package de.dorrevia.mtext.workbench.modeldesigner;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.util.source.AbstractSyntaxElement;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.util.HashSet;
import java.util.List;

import javax.swing.UIManager;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ModelDesignerPlugin extends AbstractUIPlugin 
{

	//The plug-in ID
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.modeldesigner"; //$NON-NLS-1$

	//The shared instance
	private static ModelDesignerPlugin plugin;
    /**
     * Built when the plugin is constructed. PluginResource must be loadable as a class, or
     * construction fails.
     */
    private final Localizator mLocalizator = Localizator.getInstance(PluginResource.class.getName());

    /**
     * Sets the Swing look and feel for this VM. Any failure is swallowed, so the plugin still
     * starts with the default look and feel.
     */
    public ModelDesignerPlugin()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception ex)
		{ 
			// Ignorieren
		}
	}
	
	private Context mContext;

    /**
     * Created lazily. If loading fails, the error is logged and null is returned. The next call
     * tries again because the field stays unset.
     */
    public Context getContext()
    {
        if (mContext == null)
        {
        	try
			{
				mContext = SerieMContext.getInstance();
			}
			catch (ContextException ex)
			{
				logError(getClass(), "Unable to load context serie_m.ini", ex);
			}
        }
		return mContext;
	}

	/** 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     * @param context
     * @throws Exception
     */
	@Override
	public void start(BundleContext context) throws Exception 
    {
		super.start(context);
		// The shared instance is published only after super.start succeeds.
		plugin = this;
	}

    /** 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     * @param context
     * @throws Exception
     */
	@Override
	public void stop(BundleContext context) throws Exception 
    {
		// Cleared before super.stop, so getDefault returns null during and after shutdown.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return ModelDesignerPlugin
	 */
	public static ModelDesignerPlugin getDefault() 
    {
		return plugin;
	}

	public Localizator getLocalizator()
	{
	    return mLocalizator;
	}
	
	public static void logError(String className, String message, Throwable ex)
	{
		Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, className + ": " + message, ex));
	}

	/**
	 * Concatenating a Class uses its toString, giving "class a.b.C: message" rather than the bare
	 * name.
	 */
	public static void logError(Class className, String message, Throwable ex)
	{
		Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, className + ": " + message, ex));
	}

    public static class RemappedKey
    {
        private final String mOriginal;
        
        private final String mUpdated;
        
        public RemappedKey(String original, String updated)
        {
            mOriginal = original;
            mUpdated = updated;
        }
        
        public String getOriginal()
        {
            return mOriginal;
        }
        
        public String getUpdated()
        {
            return mUpdated;
        }
    }
    
    /**
	 * Remapped den uebersetzten Key (z.B. ID-Yyyy fuer Yyyy) aus textlichen Angaben. Remapping umfasst
	 * dabei nur freie (vom Projekt nicht verwendeten Keys).
	 * @param root Model
	 * @param entry Div-Knoten (oder Root)
	 * @param hasTranslation Translation-Element vorhanden? Nur dann werden freie Keys vergeben, sonst
	 *        werden sie annuliert.
     * @param result Liste der aktualisierten Keys, muss mindestens weitere Entries erlauben
	 */
	public void remapTranslatedKey(IRootSyntaxElement root, ISyntaxElement entry, boolean hasTranslation, List<RemappedKey> result)
	{
	    HashSet<String> existing = new HashSet<String>();
		CommonPlugin.getInstance().gatherTranslatedKeys(root, existing);
		remapTranslatedKey(root, entry, hasTranslation, result, existing);
	}
	
	/**
	 * Remapped den uebersetzten Key (z.B. ID-Yyyy fuer Yyyy) aus textlichen Angaben. Remapping umfasst
	 * dabei nur freie (vom Projekt nicht verwendeten Keys).
	 * @param root Model
	 * @param entry Div-Knoten (oder Root)
	 * @param hasTranslation Translation-Element vorhanden? Nur dann werden freie Keys vergeben, sonst
	 *        werden sie annuliert.
	 * @param result Liste der aktualisierten Keys, muss mindestens weitere Entries erlauben
     * @param usedKeys Liste der bereits verwnedeten Keys, wird bei der Remapping verwendet..
	 */
	private void remapTranslatedKey(IRootSyntaxElement root, ISyntaxElement entry, boolean hasTranslation, List<RemappedKey> result, HashSet<String> usedKeys)
	{
	    // Only syntax element classes listed in TRANSLATABLE have properties remapped. The cast
	    // assumes such entries are AbstractSyntaxElements.
	    String[] properties = (String[]) CommonPlugin.TRANSLATABLE.get(entry.getClass());
	    if (properties != null)
	    {
	        for (String property : properties)
	        {
	            Object value = ((AbstractSyntaxElement) entry).getPropertyValue(property);
	            if (value != null)
	            {
	                InternationalLabel label = new InternationalLabel(value.toString());
	                String resourceKey = label.getResourceKey();
	                if (resourceKey != null)
	                {
	                    String modifiedResourceKey;
	                    if (hasTranslation)
	                    {
		                    int freeIdx = getFreeTranslationResourceKeyIdx(root, usedKeys);
		                    modifiedResourceKey = CommonPlugin.formatResourceKey(freeIdx);
		                    // Recording the key at once keeps later properties and children from
		                    // receiving the same index.
		                    usedKeys.add(modifiedResourceKey);
                            result.add(new RemappedKey(resourceKey, modifiedResourceKey));
	                    }
	                    else
	                        modifiedResourceKey = null;
	                    
	                    label.setResourceKey(modifiedResourceKey);
                        ((AbstractSyntaxElement) entry).setPropertyValue(property, label.toString());
	                }
	            }
	        }
	    }

	    // Depth-first: the entry's own properties get lower indices than those of its children.
	    for (int i = 0; i < entry.getChildCount(); i++)
	    {
	        ISyntaxElement child = entry.getChild(i);
	        remapTranslatedKey(root, child, hasTranslation, result, usedKeys);
	    }
	}

    /**
     * Scans upward from 1 for the first unused formatted key. If keys for 1 and 2 are used, the
     * result is 3. A null root always yields 1 without checking.
     */
    private int getFreeTranslationResourceKeyIdx(IRootSyntaxElement root, HashSet<String> existing)
    {
        int freeIdx = 1;
        if (root != null)
        {
            // ersten Key suchen, der noch nicht vergeben ist
            while (true)
            {
                String result = CommonPlugin.formatResourceKey(freeIdx);
                if (!existing.contains(result))
                    break;
                freeIdx++;
            }
        }
        return freeIdx;
    }
    
	public ImageDescriptor getImageDescriptor(String path)
	{
		ImageDescriptor result = Messages.getImageDescriptor(path);
		// Dies fuellt nicht die placeHolder-Registry, sondern nur die normale Image-Registry
        ImageRegistry imageRegistry = getImageRegistry();
        // The descriptor's toString is the registry key. Only the first descriptor stored under a
        // key is kept.
        String imageKey = result.toString();
        if (imageRegistry.getDescriptor(imageKey) == null)
        	imageRegistry.put(imageKey, result);
		
		return result;
	}
	
	public static Image getImage(String resource)
	{
	    EditorPluginImageHelper imageHelper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
		Image result =  imageHelper.getImage(resource);
		return result;
	}
}
