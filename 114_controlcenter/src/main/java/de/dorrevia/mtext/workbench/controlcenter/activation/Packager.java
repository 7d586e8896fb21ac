/*
 * Builds activation update packages as zip archives. addToPackage writes one zip entry per file.
 * Text files in another charset are re-encoded to UTF-8 and other files are copied byte for byte,
 * while a file that no longer exists becomes a removal entry with a fixed two-byte body. Each
 * entry's CRC comes from a Crc32OutputStream wrapping the zip, and a matching UpdateInfo with
 * description, title and, for models, per-variable details is appended to the shared
 * UpdatePackageContent. finishPackage must come last, because it serialises that collected content
 * into a metadata entry.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.charset.XMLCharsetConvertWriter;
import de.dorrevia.mtext.clientserver.naming.ActivationPackageUtils;
import de.dorrevia.mtext.clientserver.updates.DocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.ModelVarUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.RemoveDocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.util.ResourceInfoLoader;
import de.dorrevia.mtext.resource.Crc32OutputStream;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.VariableType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextNature;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.common.util.DataBindingFactory;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;

public class Packager {
	/**
	 * Call only after every file has been added, since the XML reflects whatever packageInfo holds
	 * at this moment.
	 */
	public void finishPackage(ZipOutputStream zip, UpdatePackageContent packageInfo) throws IOException {
		addToPackage(packageInfo, zip);
	}

	/**
	 * Recurses depth-first, collecting accepted files and descending only into accepted folders,
	 * so a rejected folder drops its whole subtree.
	 */
	private void listActivationFiles(IResource[] resources, ArrayList<IFile> files) throws IOException {
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] instanceof IFile) {
				IFile file = (IFile) resources[i];
				if (isActivationFile(file)) {
					files.add(file);
				}
			}
			else if (resources[i] instanceof IFolder) {
				IFolder folder = (IFolder) resources[i];
				if (isActivationFolder(folder)) {
					listActivationFiles(folder, files);
				}
			}
		}
	}

	private void listActivationFiles(IFolder folder, ArrayList<IFile> files) throws IOException {
		try {
			IResource[] resources = folder.members();
			listActivationFiles(resources, files);
		}
		catch (CoreException e) {
			// CoreException is rethrown as an IOException subtype so callers handle one exception
			// family.
			throw new PackagerException(e.getMessage(), e.getLocalizedMessage());
		}
	}

	/**
	 * Reuses a caller's buffer when one exists and allocates 4096 chars only on first use.
	 */
	private char[] createBuffer(char[] buffer) {
		return (buffer == null) ? new char[4096] : buffer;
	}

	private byte[] createBuffer(byte[] buffer) {
		return (buffer == null) ? new byte[4096] : buffer;
	}

	public static boolean isResourceTypeAllowedInPackage(IFile file) {
		WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
		return isResourceTypeAllowedInPackage(resourceType);
	}

	/**
	 * Variable and metadata resources are never packaged, and every other workbench type is
	 * allowed.
	 */
	protected static boolean isResourceTypeAllowedInPackage(WorkbenchResourceType resourceType) {
		switch (resourceType) {
			case VARIABLE:
			case METADATA:
				return false;
			default:
				return true;

		}
	}

	/**
	 * For existing files this yields a DocumentUpdateInfo, which addResourceInfo relies on when it
	 * casts.
	 */
	private UpdateInfo createUpdateInfo(WorkbenchResourceType workbenchResourceType, boolean isRemoving) {
		UpdateInfo result = null;
		ResourceType resourceType = workbenchResourceType.getResourceType();
		if (isRemoving) {
			result = new RemoveDocumentUpdateInfo(resourceType);
		}
		else {
			result = new DocumentUpdateInfo(resourceType);
		}
		return result;
	}

	/**
	 * Runs after the file's zip entry is written, so zipLocation and crc describe bytes already in
	 * the archive.
	 */
	private void addResourceInfo(IProject project, IFile file, String zipLocation, UpdatePackageContent packageInfo, long crc,
			String revision) throws IOException, CoreException, InvalidFolderNameException {
		WorkbenchResourceType workbenchResourceType = WorkbenchResourceType.getResourceType(file);
		if (!isResourceTypeAllowedInPackage(workbenchResourceType)) {
			return;
		}

		// A missing file produces a removal record and skips all content parsing below.
		boolean isRemoving = file.exists() == false;
		UpdateInfo info = createUpdateInfo(workbenchResourceType, isRemoving);

		if (isRemoving == false) {
			DocumentUpdateInfo model = (DocumentUpdateInfo) info;
			switch (workbenchResourceType) {
				case MODEL:
				case DOCUMENT:
					MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
					MTextDocumentSyntax syntax = syntaxFactory.resolveSyntax(file, null, false);
					String dsc = syntax.getDescription();
					model.setDescription(dsc);
					model.setResourceTitle(syntax.getModelTitle());

					// Only models carry variable information, taken from the top-level children of
					// their dialog.
					if (workbenchResourceType == WorkbenchResourceType.MODEL) {
						ModelDialogSyntax dialog = syntax.getModelDialog();
						if (dialog != null) {
							VariableName var = dialog.getMaxVariable();
							if (var != null) {
								// The highest variable number becomes the count that addFieldInfo
								// uses as its upper bound; without a max variable no field info is
								// recorded.
								int varNum = var.getNumericName();
								model.setVarCount(varNum);

								int cnt = dialog.getChildCount();
								for (int i = 0; i < cnt; i++) {
									ISyntaxElement e = dialog.getChild(i);
									if (e instanceof AbstractEditFieldSyntax) {
										AbstractEditFieldSyntax fld = (AbstractEditFieldSyntax) e;
										addFieldInfo(model, fld);
									}
								}
							}
						}
					}
					break;
				case DOCUMENT_DATA_BINDING:
					readDataBindingDescription(model, file);
					break;
				case TONIC_TEMPLATE:
					// Template metadata is read directly from the file contents into info.
					ResourceInfoLoader.readResourceInfo(file.getContents(), ResourceType.TONIC_TEMPLATE, info, true);
					break;
				default:
					break;
			}
		}

		if (info != null) {
			info.setZipLocation(zipLocation);
			info.setCrc(crc);
			info.setRevision(revision);
		}

		packageInfo.add(info);
	}

	private void readDataBindingDescription(DocumentUpdateInfo model, IFile file) throws CoreException {
		DataBindingDefinition binding = DataBindingFactory.loadDataBinding(file);
		model.setDescription(binding.getDescription());
		model.setResourceTitle(binding.getTitle());
	}

	/**
	 * Adds one variable description unless the field's target number lies outside 0..varCount; for
	 * example, with varCount 12 a field targeting variable 13 is dropped.
	 */
	private void addFieldInfo(DocumentUpdateInfo model, AbstractEditFieldSyntax fld) {
		int varNum = fld.getTargetVariable().getNumericName();
		if (varNum < 0) {
			return;
		}
		if (varNum > model.getVarCount().intValue()) {
			return;
		}

		ModelVarUpdateInfo var = new ModelVarUpdateInfo();
		var.setName(varNum);

		VariableValueCheckings chk = fld.getCheckings();
		ModelErrorType[] chks = chk.getCheckings();
		// Identifiers 4 to 10 each set the type, so when several are present the last one wins,
		// whereas identifier 3 only marks the variable mandatory.
		for (int i = 0; i < chks.length; i++) {
			// checking idents map to the variable's type or flags
			switch (chks[i].getIdent()) {
				case 3:
					var.setMandatory(Boolean.TRUE);
					break;
				case 4:
					var.setType(VariableType.Date.name());
					break;
				case 5:
					var.setType(VariableType.EDate.name());
					break;
				case 6:
					var.setType(VariableType.Integer.name());
					break;
				case 7:
					var.setType(VariableType.Float.name());
					break;
				case 8:
					// Enumerations also copy every allowed value from the field's checkings.
					var.setType(VariableType.Enumeration.name());

					String[] values = chk.getAlowedValues();
					for (int j = 0; j < values.length; j++) {
						var.addAllowed(values[j]);
					}

					break;
				case 9:
					var.setType(VariableType.PrinterName.name());
					break;
				case 10:
					var.setType(VariableType.Time.name());
					break;
				default:
					break;
			}
		}

		var.setComment(fld.getDescription());

		VariableName globalVariable = fld.getGlobalVariable();
		if (globalVariable != null) {
			var.setGlobalVarName(globalVariable.toMTextString());
		}

		model.addVarInfo(var);
	}

	/**
	 * Keeps the file name and the cause's message in both the plain and the localized text.
	 */
	private PackagerException unknownException(IFile file, Exception e) {
		return new PackagerException("Error adding " + file.getName() + " to package. " + e.getMessage(), "Error adding "
				+ file.getName() + " to package. " + e.getLocalizedMessage());
	}

	public void addToPackage(IProgressMonitor monitor, IProject project, IResource resource, String revision, ZipOutputStream zip,
			UpdatePackageContent packageInfo) throws IOException {
		// Rejects projects without the M/TEXT nature before anything is written to the zip.
		verifyProject(project);
		String projectName = project.getName();

		if (resource instanceof IFile) {
			IFile file = (IFile) resource;
			byte[] buffer = null;
			char[] charBuffer = null;
			if (isResourceTypeAllowedInPackage(file) == false) {
				return;
			}

			// The entry path joins project name and parent folder path, and a separate name
			// builder marks deleted files.
			IPath projectRelativePath = file.getParent().getProjectRelativePath();

			String path;
			if (file.exists()) {
				path = ActivationPackageUtils.buildZipLibName(projectName + File.separator + projectRelativePath.toOSString(),
						file.getName());
			}
			else {
				path = ActivationPackageUtils.buildZipRemoveLibName(projectName + File.separator + projectRelativePath.toOSString(),
						file.getName());
			}

			long crcValue = 0;
			if (file.exists()) {
				boolean textFile = checkTextFile(file);
				ZipEntry entry = new ZipEntry(path);

				// putNextEntry also closes any previous entry, so entries need no explicit close
				// here.
				zip.putNextEntry(entry);

				InputStream in;
				String charset;
				try {
					charset = file.getCharset();
					in = file.getContents();
				}
				catch (CoreException e) {
					throw unknownException(file, e);
				}
				try {
					Crc32OutputStream crc = new Crc32OutputStream(zip);
					// Only text files whose charset is not UTF-8 are converted, so UTF-8 text and
					// binary files are copied unchanged.
					if (textFile && ("UTF-8".equals(charset) == false)) {
						InputStreamReader rdr = CharsetHelper.newInputStreamReader(in, charset);
						OutputStreamWriter w = CharsetHelper.newOutputStreamWriter(crc, "UTF-8");
						XMLCharsetConvertWriter wr = new XMLCharsetConvertWriter(w);
						int cnt;
						charBuffer = createBuffer(charBuffer);
						// read returns -1 at end of stream, which ends the loop.
						while ((cnt = rdr.read(charBuffer)) > 0) {
							wr.write(charBuffer, 0, cnt);
						}
						// Flushing pushes buffered characters through the UTF-8 encoder into the
						// entry before the CRC is read.
						wr.flush();
					}
					else {
						buffer = createBuffer(buffer);
						int cnt;
						while ((cnt = in.read(buffer)) > 0) {
							crc.write(buffer, 0, cnt);
						}
					}
					crcValue = crc.getCrc();
				}
				finally {
					// The source stream is closed even when copying fails, while the zip stays
					// open for later entries.
					in.close();
				}
			}
			else {
				ZipEntry entry = new ZipEntry(path);

				zip.putNextEntry(entry);

				Crc32OutputStream crc = new Crc32OutputStream(zip);

				// A removed file still gets an entry, so that its path and CRC can appear in the
				// content listing.
				buffer = new byte[] { (byte) 0xFF, (byte) 0xFF };
				crc.write(buffer, 0, 2);
				crcValue = crc.getCrc();
			}

			try {
				addResourceInfo(project, file, path, packageInfo, crcValue, revision);
			}
			catch (CoreException e) {
				throw unknownException(file, e);
			}
			catch (InvalidFolderNameException e) {
				throw unknownException(file, e);
			}

			// Reports one unit of work per file, and resources that are not files report nothing.
			monitor.worked(1);
		}
	}

	/**
	 * Walks the content type and its base types until the platform text type is found. The walk
	 * stops when a base is null or is the type itself, and any CoreException leaves the file
	 * treated as binary.
	 */
	private boolean checkTextFile(IFile file) {
		boolean textFile = false;

		try {
			IContentDescription cd = file.getContentDescription();
			if (cd != null) {
				IContentType ct = cd.getContentType();
				while (ct != null) {
					if ("org.eclipse.core.runtime.text".equals(ct.getId())) {
						textFile = true;
						break;
					}
					IContentType base = ct.getBaseType();
					if ((base == null) || (base == ct)) {
						break;
					}
					ct = base;
				}
			}
		}
		catch (CoreException e) {
			// ignore the problem
		}
		return textFile;
	}

	boolean isActivationFile(IFile file) {
		return true;
	}

	boolean isActivationFolder(IFolder folder) {
		// Skips folders named .settings at every depth during recursion.
		if (folder.getName().equals(".settings")) {
			return false;
		}

		return true;
	}

	private void verifyProject(IProject project) throws PackagerException {
		if (MTextNature.hasMTextNature(project) == false) {
			throw new PackagerException("Only M/TEXT project can be added to activation packages.",
					Messages.getString("Packager.ERROR_ONLY_MTEXT_PROJECTS_ALLOWED"));
		}
	}

	private void addToPackage(UpdatePackageContent packageInfo, ZipOutputStream zip) throws IOException {
		// Written last, so the metadata entry lists every file added before.
		ZipEntry entry = new ZipEntry("\\Meta-inf\\content.xml");
		zip.putNextEntry(entry);
		packageInfo.writeXML(zip);
	}

	/**
	 * Convenience overload that takes the project from the file itself.
	 */
	public void addToPackage(IProgressMonitor monitor, IFile resource, String revision, ZipOutputStream zip,
			UpdatePackageContent packageInfo) throws IOException {
		addToPackage(monitor, resource.getProject(), resource, revision, zip, packageInfo);
	}
}
