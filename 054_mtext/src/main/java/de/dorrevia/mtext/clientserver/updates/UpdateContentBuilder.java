/*
 * Builds an UpdatePackageContent from SAX callbacks. The content element fills the package info, a
 * list element selects the target update list, a document element creates an UpdateInfo, a
 * variable element attaches variable data to it, and a document end adds it to the list. The
 * current list, its type and the current document are held between calls, so the calls must arrive
 * in element nesting order.
 */
package de.dorrevia.mtext.clientserver.updates;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpdateContentBuilder implements AbstractUpdateContentBuilder
{
  protected UpdatePackageContent mContent;
  protected UpdateList mCurList = null;
  protected int mCurListType;
  protected UpdateInfo mCurDocInfo = null;
  /**
   * Parses the credate attribute as day.month.year with 24-hour time. If the value does not parse,
   * it is ignored and the create date is left unchanged.
   */
  protected DateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  // Package private constructors.
  UpdateContentBuilder(UpdatePackageContent content)
  {
    mContent = content;
  }

  UpdateContentBuilder()
  {
    mContent = new UpdatePackageContent();
  }

  public UpdatePackageContent getContent()
  {
    return mContent;
  }

  public void contentStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
    throws SAXException
  {
    // Reuses any package info already present, so content given to the constructor keeps that
    // instance. Absent attributes reach the setters as null.
    PackageInfo packageInfo = mContent.getPackageInfo();
    if (packageInfo == null)
    {
      packageInfo = new PackageInfo();
      mContent.setPackageInfo(packageInfo);
    }
    packageInfo.setName(attribs.getValue("projectname"));
    packageInfo.setVersionLabel(attribs.getValue("version"));
    packageInfo.setDescription(attribs.getValue("description"));
    String autoCleanup = attribs.getValue("autocleanup");
    // autocleanup is only set when present. uncommitted is always set, and an absent value gives
    // false because parseBoolean(null) is false.
    if (autoCleanup != null)
      packageInfo.setAutoCleanup(Boolean.parseBoolean(autoCleanup));
    String createDate = attribs.getValue("credate");
    if (createDate != null)
    {
      try
      {
        packageInfo.setCreateDate(mDateFormat.parse(createDate));
      }
      catch (ParseException ignored)
      {
      }
    }
    packageInfo.setDepends(attribs.getValue("depends"));
    final String type = attribs.getValue("packagetype");
    // Only "F" marks a complete package; any other or missing value gives DELTA.
    if ("F".equals(type))
      packageInfo.setType(PackageType.COMPLETE);
    else
      packageInfo.setType(PackageType.DELTA);
    packageInfo.setCreatorName(attribs.getValue("creatorname"));
    packageInfo.setCreatorGUID(attribs.getValue("creatorguid"));
    packageInfo.setContainsUncommitted(Boolean.parseBoolean(attribs.getValue("uncommitted")));
  }

  public void listStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
    throws SAXException
  {
    String name = attribs.getValue("name");
    int listIdx = UpdateList.nameToListIndex(name);
    if (listIdx > -1)
      mCurList = mContent.getUpdateList(listIdx);
    else
      mCurList = null;
    // an unknown list gets type -1, so its documents are skipped
    mCurListType = mCurList != null ? mCurList.getType() : -1;
  }

  public void documentStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
    throws SAXException
  {
    // For a skipped list, mCurDocInfo stays null because documentEnd clears it after each
    // document.
    if (mCurListType > -1)
      mCurDocInfo = UpdateInfoFactory.createUpdateInfo(mCurListType, attribs);
  }

  public void variableStart(String nameSpaceURI, String localName, String qualifiedName, Attributes attribs)
    throws SAXException
  {
    // The instanceof test fails for null and for RemoveDocumentUpdateInfo, so a variable in a
    // skipped or remove-list document raises SAXException.
    if (!(mCurDocInfo instanceof DocumentUpdateInfo))
      throw new SAXException("Error parsing update content: Variable start found, but no current document.");
    ModelVarUpdateInfo info = new ModelVarUpdateInfo();
    ModelVarInfoXMLDirector.readVarInfoFromXml(nameSpaceURI, localName, qualifiedName, attribs, info);
    ((DocumentUpdateInfo) mCurDocInfo).addVarInfo(info);
  }

  public void variableEnd()
  {
  }

  public void documentEnd()
  {
    if (mCurDocInfo != null)
    {
      // mCurList is non-null here because a document info is only created when the list type is
      // above -1, which requires a known list.
      mCurList.add(mCurDocInfo);
      mCurDocInfo = null;
    }
  }

  public void listEnd()
  {
  }

  public void contentEnd()
  {
  }

  public void characters(char[] chars, int start, int length)
  {
  }
}
