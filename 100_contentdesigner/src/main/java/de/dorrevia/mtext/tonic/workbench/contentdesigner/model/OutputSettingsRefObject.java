/*
 * Presents an output-settings reference as an editor tree node and exposes its URI and four
 * settings of the referenced OutputSettings as editable properties. The URI is the single source
 * for everything about the target: the label suffix, the resolved workspace IFile, the document
 * name and the file opened in the default editor. The settings properties go through
 * getReferencedOutputSettings, and the others are handed to the superclass. Dirty state, the file
 * buffer and the Saveable all come from a ReferencedObjectManager that is built once in the
 * constructor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.Saveable;

public class OutputSettingsRefObject extends AbstractObject implements IReferenceObject {
	/**
	 * The wrapped DOM element; its URI is read again on each call, so a changed URI shows up at
	 * once in the label and in file lookups.
	 */
	private OutputSettingsRef mOutputSettingsRef;
	/**
	 * Owns the buffer, the dirty flag and the Saveable of the referenced resource; it is given the
	 * file resolved at construction time.
	 */
	private ReferencedObjectManager mRefObjectManager;
	
	public OutputSettingsRefObject(OutputSettingsRef aOutputSettingsRef, AbstractObject aParentObject, ContentDesigner aEditor) {
		super(aParentObject, aEditor);
		mOutputSettingsRef = aOutputSettingsRef;
		
		// mOutputSettingsRef must already be assigned here, because getReferencedFile reads its
		// URI, and mEditor, set by super, supplies the project for the lookup.
		mRefObjectManager = new ReferencedObjectManager(
				mEditor,
				getClass(),
				getReferencedFile(),
				null
				);
	}
	
	@Override
	public StyledString getLabel(boolean aContentDesigner, boolean aShowId) {
		String tLabel = getObjectName();
		
		StyledString tResult = new StyledString();
		Styler tNameStyle = getNameStyle();
		
		// The asterisk reflects the manager's dirty state, so unsaved changes to the referenced
		// resource are flagged on this node.
		if (isDirty()) {
			tResult.append("*"); //$NON-NLS-1$
		}
		tResult.append(tLabel, tNameStyle);
		
		// append the quoted name of the referenced file
		String tId = getReferencedFileName();
		// With an empty or missing URI no suffix is added, so the label is just the object name.
		if (!Utils.isEmpty(tId)) {
			
			tId = "\"" + tId + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			
			tResult.append(" " + tId, getIdStyle());  //$NON-NLS-1$
		}
		
		return tResult;
	}
	
	@Override
	protected Styler getNameStyle() {
		return new Styler() {
			@Override
			public void applyStyles(TextStyle textStyle) {
			    // Color and bold font are looked up by key in the shared JFace registries on each
			    // styling pass.
			    textStyle.foreground = JFaceResources.getColorRegistry().get("AbstractObject.NameColor"); //$NON-NLS-1$
			    textStyle.font = JFaceResources.getFontRegistry().getBold("AbstractObject.Font"); //$NON-NLS-1$
			}
		};
	}	
	
	private String getReferencedFileName() {
		// Strips the extension from the name, so the label shows the bare document name.
		return removeExt(getReferencedFileNameWithExtension());
	}
	
	/**
	 * @return name with extension of referenced file
	 */
	public String getReferencedFileNameWithExtension() {
		String tUri = mOutputSettingsRef.getUri();
		// Returns an empty string rather than null, so callers can test with Utils.isEmpty or
		// append the result without a null check.
		if (Utils.isEmpty(tUri)) {
			return ""; //$NON-NLS-1$
		}
		
		return DocumentName.fromResourceName(tUri).getName();
	}
	
	private Operation modifyUri(String aValue) {
		return mOutputSettingsRef.setUri(aValue);
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		return PropertyDescriptors.OutputSettingsRefPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@Override
	public boolean canExtractToModel() {
		return false;
	}

	@Override
	public Object getPropertyValue(Object aId) {
		// The URI is read from the reference itself, while the four settings below come from the
		// referenced OutputSettings object.
		if (PropertyDescriptors.URI_PROPERTY.equals(aId)) {
			return mOutputSettingsRef.getUri();
		} else if (PropertyDescriptors.STAPLE_PROPERTY.equals(aId)
				|| PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(aId)
				|| PropertyDescriptors.USER_DATA_KEYS_PROPERTY.equals(aId)
				|| PropertyDescriptors.RENDERER_METADATA_KEYS_PROPERTY.equals(aId)) {
			
			return getOutputSettingsPropertyValue(aId);
			
		} else {
			return super.getPropertyValue(aId);
		}
	}

	@Override
	public void applyPropertyValue(Object aId, Object aValue) {
		if (PropertyDescriptors.URI_PROPERTY.equals(aId)) {
			// A value that is not a String is ignored, and the URI stays as it was.
			if (aValue instanceof String) {
				changePropertyValue(modifyUri((String) aValue));
			}
		} else if (PropertyDescriptors.STAPLE_PROPERTY.equals(aId)
				|| PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(aId)
				|| PropertyDescriptors.USER_DATA_KEYS_PROPERTY.equals(aId)
				|| PropertyDescriptors.RENDERER_METADATA_KEYS_PROPERTY.equals(aId)) {
			
			applyOutputSettingsPropertyValue(aId, aValue);
		} else {
			super.applyPropertyValue(aId, aValue);
		}
	}
	
	private void applyOutputSettingsPropertyValue(Object aId, Object aValue) {
		OutputSettings tOutputSettings = getReferencedOutputSettings();

		// With no referenced settings the call does nothing, and none of the four values is
		// changed.
		if (tOutputSettings != null) {

			if (PropertyDescriptors.STAPLE_PROPERTY.equals(aId)) {
				// The cast assumes a Boolean; the three branches below assume a List. Any other
				// type throws ClassCastException.
				changePropertyValue(tOutputSettings.setStaple((Boolean) aValue));
				// Each settings change is followed by contentModified so the editor registers the
				// edit.
				mEditor.contentModified(this);
			} else if (PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(aId)) {
				changePropertyValue(tOutputSettings.setParameters((List) aValue));
				mEditor.contentModified(this);
			} else if (PropertyDescriptors.USER_DATA_KEYS_PROPERTY.equals(aId)) {
				changePropertyValue(tOutputSettings.setUserData((List) aValue));
				mEditor.contentModified(this);
			} else if (PropertyDescriptors.RENDERER_METADATA_KEYS_PROPERTY.equals(aId)) {
				changePropertyValue(tOutputSettings.setRenderMetadataKeys((List) aValue));
				mEditor.contentModified(this);
			}
		}
		
	}
	
	private Object getOutputSettingsPropertyValue(Object aId) {
		OutputSettings tOutputSettings = getReferencedOutputSettings();

		if (tOutputSettings != null) {
			if (PropertyDescriptors.STAPLE_PROPERTY.equals(aId)) {
				return tOutputSettings.getStaple();
			} else if (PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(aId)) {
				return tOutputSettings.getParameters();
			} else if (PropertyDescriptors.USER_DATA_KEYS_PROPERTY.equals(aId)) {
				return tOutputSettings.getUserData();
			} else if (PropertyDescriptors.RENDERER_METADATA_KEYS_PROPERTY.equals(aId)) {
				return tOutputSettings.getRendererMetadataKeys();
			}
		}
		
		// Also reached when no settings are referenced or the id matches none of the four, so the
		// property view gets an empty string, not null.
		return ""; //$NON-NLS-1$
	}

	@Override
	protected String getId() {
		// The reference carries no id, so the id, modifyId and the generated id all return null.
		return null;
	}
	
	@Override
	protected String getObjectName() {
		// The key is built from the element's runtime class name; for an OutputSettingsRef
		// instance it is "OutputSettingsRef.Label".
		String tKey = mOutputSettingsRef.getClass().getSimpleName() + ".Label"; //$NON-NLS-1$
		return Messages.getString(tKey);
	}	
	
	@Override
	protected Operation modifyId(String aValue) {
		return null;
	}	
	
	@Override
	public Long getGeneratedId() {
		return null;
	}
	
	@Override
	public OutputSettingsRef getElement() {
		return mOutputSettingsRef;
	}

	public OutputSettings getReferencedOutputSettings() {
		// Null only when no reference element is held; otherwise the result is whatever the
		// reference returns.
		if (mOutputSettingsRef != null) {
			return mOutputSettingsRef.getOutputSettings();
		}
		return null;
	}
	
	@Override
	public ITextFileBuffer getReferencedFileBuffer() {
		return mRefObjectManager.getBuffer();
	}
	
	@Override
	public Part getReferencedRootElement() { return null; }	

	@Override
	public DocumentName getReferencedDocumentName() {
		IFile tFile = getReferencedFile();
		if (tFile != null) {
			// The workspace path is converted by PathUtil before the DocumentName is built, and
			// with no resolvable file the result is null.
			return DocumentName.fromPath(PathUtil.toMTextPath(tFile.getFullPath(), false));
		}
		
		return null;
	}

	@Override
	public IFile getReferencedFile() {
		String tUri = mOutputSettingsRef.getUri();
		IFile tFile = null;
		if (!Utils.isEmpty(tUri)) {
			// The URI is first turned into a workspace path and then looked up in the project of
			// the file open in the editor, restricted to the output-settings resource type.
			IPath tPath = new Path(PathUtil.toWorkspacePath(tUri));
			try {
				IProject tProject = mEditor.getCurrentFile().getProject();
				tFile = WorkspaceResourceUtils.getResourceFile(tProject, tPath, getResourceType());
			} catch (IOException e) {
				// ignore
			}
		}
		return tFile;
	}

	@Override
	public IReferenceObject getChangesTargetReferenceObject() {
		return this;
	}

	private ResourceType getResourceType() {
		return ResourceType.TONIC_OUTPUT_SETTINGS;
	}
	
	@Override
	public boolean canAcceptChild(AbstractObject aChild) {
		return false;
	}

	@Override
	public boolean isDirty() {
		// Dirtiness refers to the referenced resource as tracked by the manager, not to this
		// element.
		return mRefObjectManager.isDirty();
	}

	@Override
	public Saveable getSaveable() {
		return mRefObjectManager.getSaveable();
	}

	@Override
	public void openReferencedResource() {
		IFile tFile = getReferencedFile();
		// Nothing opens when the URI is empty or cannot be resolved.
		if (tFile != null) {
			WorkspaceResourceUtils.openFileInDefaultEditor(tFile);
		} 
	}
}
