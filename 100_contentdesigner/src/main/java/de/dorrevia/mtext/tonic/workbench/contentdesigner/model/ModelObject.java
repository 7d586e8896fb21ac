/*
 * Represents a PartRef that points to another model. The target can be a URI resolved to a
 * workspace file, a data URI, or inline data content. During construction the URI is resolved to
 * an IFile, and if one is found, a ReferencedObjectManager is created for it. That manager backs
 * the dirty flag, the file buffer and the saveable, which fall back to false or null without it.
 * The manager is created only once, so changing the URI later does not replace it. Label,
 * descriptors and lock state depend on whether a data URI or data content is present and on the
 * parent element.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IsDataContentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.resource.loader.InvalidResourceUriException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.DataUriPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.insertmenu.InsertMenuProvider;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.List;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.Saveable;

/**
 * The model object representing a <code>ModelRef</code>.
 * 
 * @param <E> The underlying element kind (model ref element kind).
 */
public class ModelObject<E extends PartRef> extends PartSelectorChildObject<E> implements IReferenceObject,
		ILockableAbstractPartObject {
	/**
	 * Null when no referenced file could be resolved at construction time; every method that uses
	 * it checks for null first.
	 */
	private final ReferencedObjectManager mRefObjectManager;
	/**
	 * Used only when the element has no data URI; otherwise isLocked derives the state from the
	 * children.
	 */
	private boolean mLocked = false;

	public ModelObject(E element, AbstractObject parent, ContentDesigner editor, boolean locked) {
		super(element, parent, editor);
		
		// initialize reference object manager
		IFile referencedFile = getReferencedFile();
		// getReferencedFile runs inside the constructor, so it depends on mEditor and the element
		// being set by the superclass. It also depends on the element's URI at that moment.
		// getClass() passes the runtime subclass to the manager.
		mRefObjectManager = referencedFile != null ? new ReferencedObjectManager(mEditor, getClass(), referencedFile, editor.getReferencedResourceSaveListener()) : null;
		
		mLocked = locked;
	}

	@Override
	public ITextFileBuffer getReferencedFileBuffer() {
		return mRefObjectManager != null ? mRefObjectManager.getBuffer() : null;
	}

	@Override
	protected StyledString prepareLabel(boolean expanded, StyledString result, boolean indent) {
		String name = getObjectName();
		
		// handle dirty indicator
		if (isDirty()) {
			// Label order: an optional "*" when dirty, the bold object name, then the first
			// available of these: the quoted resource name without extension, the raw data URI, or
			// the data content. A trailing space follows, and then whatever the superclass adds.
			result.append("*", getDirtyStyle());
		}
		
		result.append(name, getLabelStyle());
		
		String modelUriName = getResourceName(true);
		if (!Utils.isEmpty(modelUriName)) {
			modelUriName = "\"" + modelUriName + "\"";
			result.append(" " + modelUriName, getIdStyle());			
		} else if (DataUri.hasUriSet(mElement.getDataUri())) {
			// the model URI is not specified, but the data URI is set
			result.append(" " + mElement.getDataUri().getUri(), getIdStyle());
		} else if (mElement.isDataContentPartRef()) {
			// show data content
			result.append(" " + ((IsDataContentPartRef) mElement).getDataContent(), getIdStyle());
		}
		result.append(" ");

		return super.prepareLabel(expanded, result, indent);
	}

	protected StyledString.Styler getLabelStyle() {
		return new StyledString.Styler() {
			public void applyStyles(TextStyle textStyle) {
				textStyle.foreground = JFaceResources.getColorRegistry().get("AbstractObject.NameColor");
				// Uses the bold variant of the same symbolic font that other labels use, with the
				// colour taken from the JFace colour registry.
				textStyle.font = JFaceResources.getFontRegistry().getBold("AbstractObject.Font");
			}
		};
	}

	protected StyledString.Styler getDirtyStyle() {
		return new StyledString.Styler() {
			public void applyStyles(TextStyle textStyle) {
				textStyle.font = JFaceResources.getFontRegistry().getBold("AbstractObject.Font");
			}
		};
	}

	@Override
	protected String getObjectName() {
		String key = getClass().getSimpleName() + ".Label";
		return Messages.getString(key);
	}

	/**
	 * Return the resource name of the referenced model.
	 * 
	 * @param removeExt Indicates whether or not the file extension should be removed.
	 * @return The name, empty if the URI property of this object is not set.
	 */
	public String getResourceName(boolean removeExt) {
		String uri = getElement().getUri();
		// An empty URI gives "", which makes prepareLabel fall through to the data URI or data
		// content.
		if (Utils.isEmpty(uri)) {
			return "";
		}
		try {
			String name = PartRef.getResourceName(uri).getName();
			return removeExt ? removeExt(name) : name;
		} catch (InvalidResourceUriException e) {
			// When the URI cannot be parsed into a resource name, the raw URI is returned so the
			// label still shows something.
			return uri;
		}
	}

	@Override
	public boolean isDirty() {
		return mRefObjectManager != null ? mRefObjectManager.isDirty() : false;
	}

	@Override
	public IFile getReferencedFile() {
		// A disposed object resolves to no file, so the file-based methods such as
		// openReferencedResource and getReferencedDocumentName do nothing or return null.
		if (isDisposed()) {
			return null;
		}
		
		String uri = getElement().getUri();
		
		IFile result = null;
		if (!Utils.isEmpty(uri)) {
			// The reference is resolved relative to the project of the file open in the editor.
			IProject project = mEditor.getCurrentFile().getProject();
			
			// fragments stays null when the root, its root part instance or that instance's
			// fragment list is absent.
			String[] fragments = null;
			Root root = getElement().getRoot();
			if (root != null) {
				RootPartInstance rootPartInstance = root.getRootPartInstance();
				if (rootPartInstance != null) {
					List<String> fragmentsList = rootPartInstance.getFragmentsInstance();
					if (fragmentsList != null) {
						fragments = fragmentsList.toArray(new String[fragmentsList.size()]);
					}
				}
			}

			String filePath = WorkspaceResourceUtils.resolveResourceReference(project, fragments, uri, getResourceType(), true, true);
			// A null path means the reference could not be resolved, and no file is returned.
			if (filePath == null) {
				return null;
			}
			
			// The path is workspace-relative; IWorkspaceRoot.getFile returns a handle whether or
			// not the file exists.
			result = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(filePath));
		}
		
		return result;
	}

	/**
	 * Overridable hook that decides which kind of resource the URI is resolved as during file
	 * lookup.
	 */
	protected ResourceType getResourceType() {
		return ResourceType.TONIC_MODEL;
	}

	@Override
	public IReferenceObject getReferencedRoot() {
		// this object is the referenced root if a data URI is set or a referenced file exists
		if (DataUri.hasUriSet(mElement.getDataUri()) || getReferencedFile() != null) {
			return this; // deal this object as referenced root
		}

		return super.getReferencedRoot();
	}
	
	@Override
	public IReferenceObject getChangesTargetReferenceObject() {
		// Changes are attributed to the parent's referenced root even when this object is a
		// referenced root itself. Only a parentless object uses its own.
		return mParent != null ? mParent.getReferencedRoot() : getReferencedRoot();
	}

	@Override
	public void openReferencedResource() {
		IFile file = getReferencedFile();
		if (file != null) {
			WorkspaceResourceUtils.openFileInDefaultEditor(file);
		}
	}

	@Override
	public Part getReferencedRootElement() {
		return mElement.getPart();
	}

	@Override
	public DocumentName getReferencedDocumentName() {
		IFile file = getReferencedFile();
		if (file != null) {
			// The document name is built from the file's full workspace path converted by
			// PathUtil; without a file it is null.
			return DocumentName.fromPath(PathUtil.toMTextPath(file.getFullPath(), false));
		}
		return null;
	}

	@Override
	public Saveable getSaveable() {
		return mRefObjectManager != null ? mRefObjectManager.getSaveable() : null;
	}

	@Override
	public UIContributionModel getUIContributionModel() {
		List<AbstractObject> children = getChildren();
		// Only a first child that is a PartObject supplies the UI contribution model; any other
		// case gives null.
		if (children != null && children.size() > 0 && children.get(0) instanceof PartObject) {
			return ((PartObject)children.get(0)).getUIContributionModel();
		}
		return null;
	}

	/**
	 * Force closing and disconnecting of the file buffer (if connected so far).
	 */
	public void disconnectFileBuffer() {
		if (mRefObjectManager != null) {
			mRefObjectManager.disconnectFileBuffer();
		}
	}
	
	public String getDataUri() {
		// "" when no data URI object is set.
		return mElement.getDataUri() != null ? mElement.getDataUri().getUri() : "";
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		// Two tests choose among four descriptor sets: whether the element carries data content,
		// and whether its parent element is a PartSelector. For example, a data-content reference
		// inside a selector gets ModelWithDataContentSelectorChildPropertyDescriptors.
		Element parent = getElement().getParent();
		if (mElement instanceof IsDataContentPartRef) {
			if (parent != null && parent instanceof PartSelector) {
				return PropertyDescriptors.ModelWithDataContentSelectorChildPropertyDescriptors.INSTANCE.getPropertyDescriptors();
			} else {
				return PropertyDescriptors.ModelWithDataContentPropertyDescriptors.INSTANCE.getPropertyDescriptors();
			}
		} else {
			if (parent != null && parent instanceof PartSelector) {
				return PropertyDescriptors.ModelSelectorChildPropertyDescriptors.INSTANCE.getPropertyDescriptors();
			} else {
				return PropertyDescriptors.ModelPropertyDescriptors.INSTANCE.getPropertyDescriptors();
			}
		}
	}

	@Override
	public Object getPropertyValue(Object propertyId) {
		if (PropertyDescriptors.URI_PROPERTY.equals(propertyId)) {
			return mElement.getUri();
		} else if (PropertyDescriptors.DATA_URI_PROPERTY.equals(propertyId)) {
			DataUri dataUri = mElement.getDataUri();
			if (dataUri != null) {
				// The DataUri is wrapped in its own property source so that its fields appear as
				// nested sub-properties.
				return new DataUriPropertySource(dataUri, PropertyDescriptors.DataUriPropertySourcePropertyDescriptors.INSTANCE.getPropertyDescriptors());
			}
			return null;
		} else if (PropertyDescriptors.DATA_CONTENT_PROPERTY.equals(propertyId)) {
			// The cast requires the element to implement IsDataContentPartRef; any other element
			// throws ClassCastException here.
			return ((IsDataContentPartRef)mElement).getDataContent();
		} else if (PropertyDescriptors.MODEL_EDITING_TARGET_PROPERTY.equals(propertyId)) {
			return mElement.getModelEditingTarget();
		}
		return super.getPropertyValue(propertyId);
	}

	@Override
	public void applyPropertyValue(Object propertyId, Object value) {
		if (PropertyDescriptors.URI_PROPERTY.equals(propertyId)) {
			String uri = (String)value;
			changePropertyValue(changeUri(uri));
		} else if (PropertyDescriptors.DATA_URI_PROPERTY.equals(propertyId)) {
			changePropertyValue(changeDataUri((DataUri)value));
		} else if (PropertyDescriptors.DATA_CONTENT_PROPERTY.equals(propertyId)) {
			String dataContent = (String)value;
			// Empty data content is stored as null, so blank and missing content end up the same.
			if (Utils.isEmpty(dataContent)) {
				dataContent = null;
			}
			changePropertyValue(changeDataContent(dataContent));
		} else if (PropertyDescriptors.MODEL_EDITING_TARGET_PROPERTY.equals(propertyId)) {
			String modelEditingTarget = (String)value;
			// Unlike data content, the editing target is passed on without turning empty strings
			// into null.
			changePropertyValue(changeModelEditingTarget(modelEditingTarget));
		} else {
			super.applyPropertyValue(propertyId, value);
		}
	}
	
	private Operation changeUri(String uri) {
		return mElement.changeUri(uri);
	}

	private Operation changeDataUri(DataUri dataUri) {
		return mElement.changeDataUri(dataUri);
	}
	
	private Operation changeDataContent(String dataContent) {
		return ((IsDataContentPartRef)mElement).changeDataContent(dataContent);
	}

	private Operation changeModelEditingTarget(String modelEditingTarget) {
		return mElement.changeModelEditingTarget(modelEditingTarget);
	}
	
	@Override
	public InsertMenuProvider getInsertMenuProvider() {
		// delegate to the first child
		AbstractObject child = mChildren.isEmpty() ? null : mChildren.get(0);
		if (child != null) {
			return child.getInsertMenuProvider();
		}
		return super.getInsertMenuProvider();
	}
	
	@Override
	public boolean isLocked() {
		PartRef modelRef = getElement();
		// With a data URI, the constructor flag is ignored. The reference counts as locked when
		// any DynamicPartObject child is locked, so two children with one of them locked gives
		// true. Without a data URI, the stored flag decides.
		if (modelRef.getDataUri() != null) {
			// data uri set, therefore we have to analyze whether the children are locked or not
			for (AbstractObject child : mChildren) {
				if (child instanceof DynamicPartObject && ((DynamicPartObject) child).isLocked()) {
					return true; // at least one locked child exists
				}
			}
			return false;
		} else {
			return mLocked;
		}
	}

	@Override
	public boolean isLockingVisibilityOverride() {
		// With a parent, the result follows whether the parent can be edited; a parentless object
		// always answers true.
		AbstractObject parent = getParent();
		if (parent != null) {
			return parent.canBeEdited();
		}
		return true; // override children visibility of locking
	}
}
