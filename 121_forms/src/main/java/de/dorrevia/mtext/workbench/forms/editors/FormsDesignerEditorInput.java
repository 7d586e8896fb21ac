/*
 * Editor input for one forms designer page. It carries the page info and the source file and hands
 * them out through getAdapter and getFile. exists() is false and getPersistable() is null, so the
 * input is not saved between sessions. getStorage wraps the same file.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;

public class FormsDesignerEditorInput implements IEditorInput, IAdaptable, IFileEditorInput {

	private final FormsDesignerPageInfo mPageInfo;
	private final ImageDescriptor mImageDescriptor;
	private final String mName;
	private final String mToolTip;
	private final IFile mSourceFile;

	public FormsDesignerEditorInput(FormsDesignerPageInfo pageInfo, IFile sourceFile,
									ImageDescriptor imageDescriptor, String name, String toolTip)
	{
		mSourceFile = sourceFile;
		mPageInfo = pageInfo;
		// A null descriptor is replaced by the missing-image descriptor, so getImageDescriptor
		// never returns null.
		mImageDescriptor = (imageDescriptor == null) ? ImageDescriptor.getMissingImageDescriptor() : imageDescriptor;
		mName = name;
		mToolTip = toolTip;
	}

	public boolean exists() {
		// we never exist
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return mImageDescriptor;
	}

	public String getName() {
		return mName;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return mToolTip;
	}

	/**
	 * FormsDesignerPageInfo yields the page info, IFile or IResource yields the source file, and
	 * any other class yields null.
	 */
	public Object getAdapter(Class adapter) {
		if (FormsDesignerPageInfo.class.equals(adapter)) {
			return mPageInfo;
		}
		else if (IFile.class.equals(adapter) || IResource.class.equals(adapter)) {
			return mSourceFile;
		}
		return null;
	}

	public IFile getFile() {
		return mSourceFile;
	}

	public IStorage getStorage() throws CoreException {
		// A new storage is made on each call. It delegates adapters back to this input. With no
		// source file it counts as read-only, and its name, path and contents are null.
		IStorage storage= new IStorage() {
			public Object getAdapter(Class adapter) {
				return FormsDesignerEditorInput.this.getAdapter(adapter);
			}

			public boolean isReadOnly() {
				if (mSourceFile != null) {
					return mSourceFile.isReadOnly();
				}
				return true;
			}

			public String getName() {
				if (mSourceFile != null) {
					return mSourceFile.getName();
				}
				return null;
			}

			public IPath getFullPath() {
				if (mSourceFile != null) {
					return mSourceFile.getFullPath();
				}
				return null;
			}

			public InputStream getContents() throws CoreException {
				if (mSourceFile != null) {
					return mSourceFile.getContents();
				}
				return null;
			}
		};
		return storage;
	}
}
