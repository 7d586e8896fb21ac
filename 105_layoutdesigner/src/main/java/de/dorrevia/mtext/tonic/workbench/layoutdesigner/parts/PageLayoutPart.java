/*
 * Edit part for the page-layout root. It draws the page as a white rounded rectangle with an XY
 * layout, optionally overlaid with a translucent background image, and its children are the
 * model's ordered regions. In the property sheet, the page size is shown as a compound
 * PageSizePropertySource. Setting the parent reference reloads the parent page layout while an
 * exception handler and a resource-loader context are pushed onto the context registry. A
 * background image path is normalised to an mtx: URI. refreshVisuals pushes page data into each
 * region and rebuilds the SWT background image through a preview cache and a lazily built resource
 * provider; the native image is disposed whenever it is replaced or removed, and on deactivate.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.ViewportTracker;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.ResourceLoaderHelper;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerPageTypeExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerResourceErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerEditDomain;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutAdditionalProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property.PageSizePropertySource;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

public class PageLayoutPart extends AbstractPart<PageLayoutModel> implements IPropertySource
{
	/**
	 * Resolves the background image at the pixel size requested in refreshVisuals.
	 */
	private ImagePreviewCache mImageCache = new ImagePreviewCache();
	/**
	 * Native SWT image owned by this part; it is created and disposed only in refreshVisuals and
	 * deactivate, and the figure reads it while painting.
	 */
	private Image mBackGroundImage;
	/**
	 * Built lazily on first use in getResourceProvider and reused afterwards.
	 */
	private IResourceProvider mResourceProvider;
	
	public PageLayoutPart(PageLayoutModel model)
	{
		super(model);	
	}
	
	protected IFigure createFigure()
	{
		// The anonymous figure reads mBackGroundImage at paint time, so refreshVisuals only has to
		// swap the image and request a repaint.
		IFigure result = new RoundedRectangle() 
		{
			/**
			 * Überschrieben um wahlweise das Hintergrundbild zeichnen zu können
			 */
			public void paintFigure(Graphics graphics)
			{
				super.paintFigure(graphics);

				if (mBackGroundImage != null)
				{
					Rectangle targetRect = getBounds().getCopy();
	        		org.eclipse.swt.graphics.Rectangle imgBox = mBackGroundImage.getBounds();
        			// pushState and popState in finally restore the alpha even if drawing throws,
        			// so later painting is not left translucent.
        			graphics.pushState();
        			try
        			{
        				// An alpha of 64 out of SWT's 0 to 255 range draws the image at about a
        				// quarter opacity.
        				graphics.setAlpha(64);
        				// The whole source image is stretched over the figure's full bounds,
        				// whatever its aspect ratio.
        				graphics.drawImage(mBackGroundImage, 0, 0, imgBox.width, imgBox.height, targetRect.x, targetRect.y, targetRect.width, targetRect.height);
        			}
        			finally
        			{
        				graphics.popState();
        			}
				}

			}
		};
		// XYLayout places the region children by their constraints.
		result.setLayoutManager(new XYLayout());
		result.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		return result;
	}
	
	protected void createEditPolicies() 
	{
		// allow no removal of the root shape
		installEditPolicy(EditPolicy.NODE_ROLE, null);
		// A null policy leaves these roles uninstalled, so the root has no node or
		// selection-feedback behaviour.
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
		installEditPolicy(EditPolicy.SNAP_FEEDBACK_ROLE, new SnapFeedbackPolicy());
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		// Handles moving, resizing and creating regions, converting screen values to model units.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new LayoutDesignerXYPolicy());		
	}
	
	protected List getModelChildren()
	{
		// The order of this list decides the order of the child parts.
		return getTypedModel().getOrderedRegions();
	}
	
	public Object getEditableValue() 
	{
		PageLayoutModel model = (PageLayoutModel)getModel();
		return model;
	}
	
	public Object getPropertyValue(Object id) 
	{
		if (((Property)id).equals(PageLayoutProperties.PAGESIZE))
		{
			PageLayoutModel model = (PageLayoutModel)getModel();
			// Page size and the landscape flag are combined into one nested property source.
			return new PageSizePropertySource((PageSize)model.get(PageLayoutProperties.PAGESIZE),
					                          (Boolean)model.get(PageLayoutProperties.LANDSCAPE));
			
		}
		
		return super.getPropertyValue(id);
	}
	
	public void setPropertyValue(Object id, Object value) 
	{
		if (((Property)PageLayoutProperties.PARENTREF).equals(id))
		{
			// An empty string is normalised to null, so clearing the field is treated as having no
			// parent.
			if ((value != null) && value instanceof String && ((String)value).isEmpty())
			{
				value = null;
			}
			// The parent is reloaded only while some editor is active; the value is stored by
			// super.setPropertyValue in either case.
			if (getActiveEditorInput() != null) 
			{
				// This runs before super.setPropertyValue, so the model still holds the old parent
				// reference while the reload happens.
				updateModelParent((PageLayoutModel) getModel(),(String) value);
			}
		}
		else
		if (((Property)PageLayoutAdditionalProperties.BACKGROUND_IMAGE).equals(id))
		{
			// UNC-Pfad mit "/" statt "\" konvertieren
			value = documentNameToUri((String)value);
		}
		
		// Every branch ends here and stores the possibly converted value.
		super.setPropertyValue(id, value);
	}	

	/**
	 * Überschrieben, um alle Childs mit dem passenden Verweisstatus zu versehen
	 */
	protected void refreshVisuals()
	{
		super.refreshVisuals();

		// Each child is cast to RegionPart; its region model is updated from this page layout
		// before the child refreshes, so it draws with the current reference status.
		List reorderChildren = getChildren();
		for (Object child:reorderChildren) 
		{
			((RegionModel)((RegionPart)child).getModel()).updateAdditionalProperties(
		        (PageLayoutModel)getModel());
			
			((AbstractPart)child).refreshVisuals();
		}

		// A repaint is requested only when the background image was replaced or removed.
		boolean needRepaint = false;

		// Bilddatei aufbereiten...
		String backgroundImageUri = (String)((PageLayoutModel)getModel()).get(PageLayoutAdditionalProperties.BACKGROUND_IMAGE);
		if (Utils.isNotEmpty(backgroundImageUri))
		{
			ViewportTracker viewportTracker = new ViewportTracker();
			Rectangle targetRect = getBounds().getCopy();
			// The figure's width and height are passed through the ViewportTracker conversions to
			// request the image at that pixel size.
			BufferedImage backGroundImage = resolveBackgroundImage(backgroundImageUri, viewportTracker.mptToScreenX(targetRect.width), viewportTracker.mptToScreenY(targetRect.height));
			if (backGroundImage != null)
			{
				ImageData swtBackGroundImageData = CommonFigureHelper.convertImageToSWT(backGroundImage);
				if (mBackGroundImage != null)
				{
					// The previous native image is disposed before it is replaced, so it is not
					// leaked.
					mBackGroundImage.dispose();
				}
				mBackGroundImage = new Image(Display.getCurrent(), swtBackGroundImageData);
				needRepaint = true;
			}
			else
			if (mBackGroundImage != null)
			{
				mBackGroundImage.dispose();
				mBackGroundImage = null;
				needRepaint = true;
			}
			
		}
		else
		if (mBackGroundImage != null)
		{
			mBackGroundImage.dispose();
			mBackGroundImage = null;
			needRepaint = true;
		}
		
		if (needRepaint)
		{
			getFigure().repaint();
		}
	}
	
	private void updateModelParent(PageLayoutModel model, String value)
	{
		// Reaches the editor through the viewer's edit domain; the casts require the
		// layout-designer domain and editor types.
		LayoutDesignerEditDomain editDomain = (LayoutDesignerEditDomain) getRoot().getViewer().getEditDomain();
		LayoutDesignerGraphicalEditor editor = (LayoutDesignerGraphicalEditor) editDomain.getEditorPart();

		// für die evtl. auftretenden Fehler beim Laden der
		// Layout - Vorlage einen ExceptionHandler anlegen
		LayoutDesignerExceptionHandler exceptionHandler = editor.getExceptionHandler();

		// With a page-type handler, any stored error for the still-current parent reference is
		// moved to the previous list; any other handler has its resource exceptions reset.
		if (exceptionHandler instanceof LayoutDesignerPageTypeExceptionHandler)
		{
			String parentRef = (String) model.get(PageLayoutProperties.PARENTREF);
			if (parentRef != null)
			{
				DocumentName documentName = DocumentName.fromPath(parentRef);
				// exceptionInfo mit DokName aus den gespeicherten Exceptions suchen
				LayoutDesignerResourceErrorMarkerInfo layoutDesignerResourceInfo = exceptionHandler.findResourceLoaderInfo(documentName);
				// gefundene Exception in die Liste der Previous - Exceptions eintragen
				if (layoutDesignerResourceInfo != null) 
				{
					exceptionHandler.addToPrevious(layoutDesignerResourceInfo);
				}
			}
		}
		else
		{
			exceptionHandler.initResourcesExceptions();
		}

		// Handler fuer DokumentFehler auf dem Stack registrieren
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionHandler);

		// haengt den ResourceLoader Context des Actives Editors mit an
		ContextRegistry.getInstance().push(ResourceLoaderContext.class,
				ResourceLoaderHelper.getResourceLoaderContext(getActiveEditorInput()));

		// The try and finally ensure that both contexts pushed above are popped in reverse order
		// and the error markers are refreshed, even if loading or updateStructure throws.
		try
		{
			PageLayout parent = null;
			// Parent-Document Name (kanonische Pfad-URI)
			DocumentName resolvedParentDocumentName = null;
			// A null or empty value leaves parent null, which detaches the model from any parent.
			if (value != null && (!value.equals("")))
			{
				// laden des  Parent Elementes
				ResourceLoaderContext loader = (ResourceLoaderContext) ContextRegistry
						.getInstance().get(ResourceLoaderContext.class);

				// Without a registered loader context, nothing is loaded and the parent is
				// cleared.
				if (loader != null) 
				{
					try 
					{
						DocumentName parentName = DocumentName.fromPath(value);
						Resource resource = loader.loadResource(null , parentName);
						// The loader's resolved name is kept and stored on the loaded parent.
						resolvedParentDocumentName = resource.getName();
						parent = (PageLayout) resource.getRepresentation(PageLayout.PAGE_LAYOUT);
					} 
					catch (ResourceLoaderException e)
					{
						// A load failure goes to the global handler and leaves parent null, so the
						// model ends up without a parent.
						ResourceLoaderException.globalHandler(e, false);
					}
				}	
			}
			if (parent != null) 
			{
				parent.setResolvedDocumentName(resolvedParentDocumentName);
			}
			// das geladene Layout wird als Parent PageLayout gesetzt
			model.setParent(parent);
			// überprüft die Widerspruchsfreiheit der Regionen
			model.updateStructure();
		}
		finally
		{
			ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			
			// Markers are updated after the contexts are popped, so errors collected during the
			// load are shown.
			exceptionHandler.updateErrorMarkers();
		}
	}

	/**
	 * Liefert das aktuell aktive Editor Inputobjekt oder null, falls kein Editor aktiv ist
	 */
	private IEditorInput getActiveEditorInput()
	{
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IEditorPart editor = page.getActiveEditor();

		// Null when the active page has no active editor.
		if (editor != null)
		{
			IEditorInput input = editor.getEditorInput();
			return input;
		}

		return null;
	}
	
	/**
	 * Konvertiert einen Dokumentnamen zur Verwendung als Uri
	 */
	private String documentNameToUri(String docName)
	{
		// Null or empty names are returned unchanged.
		String result = docName;

		if (!Utils.isEmpty(docName))
		{
			// Backslashes become slashes and the mtx: prefix is added only when it is missing:
			// "a\\b.png" becomes "mtx:a/b.png", while "mtx:a\\b" becomes "mtx:a/b".
			result = docName.replace('\\', '/');
			if (!docName.startsWith("mtx:"))
			{
				result = "mtx:" + result;
			}
		}
			
		return result;		
	}
	
	/**
	 * Liefert das Hintergrundbild in der angegebenen Größe oder null
	 */
	private BufferedImage resolveBackgroundImage(String imageUri, int width, int height)
	{
		// With no base folder, a null base is passed to the cache.
		FolderName baseFolder = BaseContext.checkBase(null);
		final String base = baseFolder == null ? null : baseFolder.toMTextString(false);
		
		if (imageUri != null) 
		{
			try 
			{
				return mImageCache.resolveBufferedImage(getResourceProvider(), base, imageUri, null, null, null, width, height);
			} 
			catch (ImageCacheException e) 
			{
				// Cache errors are logged and the method returns null, which refreshVisuals treats
				// as no image.
				CommonPlugin.logError(PageLayoutPart.class, e.getMessage(), e);
			}
		}
	    return null;		

	}	
	    
	public IResourceProvider getResourceProvider()
	{
		// Built once. It decorates a document provider limited to the image resource type with a
		// default provider over the plugin's resource caches, in FIRST_NONRESOLVING mode.
		if (mResourceProvider == null)
		{
			// Provider für das Laden der Bilder erzeugen
			mResourceProvider = ResourceProviderDecorator.decorate(
			        new DocumentResourceProvider(null, 
			        		Arrays.asList(ResourceType.IMAGE), 
			        		Arrays.asList(ResourceType.IMAGE)),
					new DefaultResourceProvider(CommonPlugin.getInstance().getResourceCaches()), 
					ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);
		}
		
		return mResourceProvider;
		
	}    

	@Override
	public void deactivate()
	{
		// Releases the native image when the part is deactivated; the figure then paints without
		// it.
		if (mBackGroundImage != null)
		{
			mBackGroundImage.dispose();
			mBackGroundImage = null;
		}
		super.deactivate();
	}
	
}
