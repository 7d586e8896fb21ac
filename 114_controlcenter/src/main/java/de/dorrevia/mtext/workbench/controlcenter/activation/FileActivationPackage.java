/*
 * Represents an activation package backed by a workspace file. Its metadata is either passed in
 * directly or read once from the file's parsed package content, while the package bytes are read
 * from the file again on every request. The public file constructor parses the contents and then
 * passes through two private constructors, which pull out the package info and derive the package
 * type, before reaching the full constructor.
 */
package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.client.impl.activation.AbstractActivationPackageImpl;
import de.dorrevia.mtext.clientserver.updates.PackageInfo;
import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.clientserver.updates.UpdatePackageContent;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * Abstracts activation packages coming from workspace files.
 */
public class FileActivationPackage extends AbstractActivationPackageImpl implements ActivationPackage {

  private final IFile mFile;

  public FileActivationPackage(Date activationDate, ActivationPackageType type, ProjectPackageDependencies dependencies, String name,
      String versionLabel, IFile file) {
    super(activationDate, type, dependencies, name, versionLabel);
    mFile = file;
  }

  public FileActivationPackage(Date activationDate, IFile file) throws IOException, CoreException, SAXException {
    // If parsing fails, the message is built from a localized key that includes the file's full
    // workspace path; IOException, CoreException and SAXException go back to the caller.
    this(activationDate, UpdatePackageContent.loadFromStream(file.getContents(), Messages.format("FileActivationPackage.INVALID_PACKAGE", file
        .getFullPath())), file);
  }

  private FileActivationPackage(Date activationDate, UpdatePackageContent content, IFile file) {
    this(activationDate, content.getPackageInfo(), file);
  }

  private FileActivationPackage(Date activationDate, PackageInfo info, IFile file) {
    // Only a COMPLETE package type maps to COMPLETE; every other type becomes UPDATE.
    this(activationDate, PackageType.COMPLETE.equals(info.getType()) ? ActivationPackageType.COMPLETE : ActivationPackageType.UPDATE, info
        .getDependencyStructure(), info.getName(), info.getVersionLabel(), file);
  }

  @Override
  public InputStream getInputStream() throws IOException {
    try {
      // Each call opens a new stream from the file; a CoreException is rethrown as an IOException
      // that carries only its message.
      return mFile.getContents();
    } catch (CoreException e) {
      throw new IOException(e.getMessage());
    }
  }

  public IFile getFile() {
    return mFile;
  }

}
