/*
 * Edits three source-marker severity settings in the common plugin's store, each chosen from a
 * none/warning/error combo. While the page is open, propertyChange records each editor's first old
 * value and latest new value in two maps. On OK, performOk compares the two maps. If any recorded
 * editor ends with a different value, it asks the user and may schedule a clean build of the whole
 * workspace. After that it stores the values through the base class. The description label is
 * drawn in a bold version of the parent font.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.preference;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.preferences.MarkerType;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for handling markers in source.
 *
 */
@SuppressWarnings("restriction")
public class SourceMarkersPreferencePage extends FieldEditorPreferencePage  implements IWorkbenchPreferencePage 
{
    /**
     * Holds the earliest old value seen per editor key; both maps are null until the first change
     * event.
     */
    private Map<String, Object> mOriginalProperties;
    /**
     * Holds the latest new value per editor key.
     */
    private Map<String, Object> mChangedProperties;

    /**
     * [label, value] pairs for each marker combo; the stored value is the MarkerType toString
     * text, and the labels are resolved once, when the class initializes.
     */
    private static final String[][] MARKER_TYPE_COMBO_NAMES_AND_VALUES = 
    { 
                     {
                         Messages.getString("SourceMarkersPreferencePage.MARKER_TYPE_NONE"), 
                         MarkerType.NONE.toString() 
                     },
                     {
                         Messages.getString("SourceMarkersPreferencePage.MARKER_TYPE_WARNING"), 
                         MarkerType.WARNING.toString() 
                     },
                     {
                         Messages.getString("SourceMarkersPreferencePage.MARKER_TYPE_ERROR"), 
                         MarkerType.ERROR.toString() 
                     },
    };

      /**
       * Constructs a SourceMarkersPreferencePage object.
       */
      public SourceMarkersPreferencePage()
      {
          super(FieldEditorPreferencePage.GRID);
          // These keys live in the common plugin's store, not in the content designer store used
          // by the other pages.
          setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
          setDescription(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("SourceMarkersPreferencePage.SOURCE_MARKERS_PREFERENCES_DESCRIPTION"));
      }


      @Override
      protected void createFieldEditors()
      {
          Composite parent = getFieldEditorParent();
          
          // The preference keys here are string literals rather than PreferenceConstants.
          addField(new ComboFieldEditor(
                  "referenceToDeprecatedDatamodelNodeMarker", 
                  de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("SourceMarkersPreferencePage.REFERENCE_TO_DEPRECATED_DATAMODEL_NODE_MARKER"), 
                  MARKER_TYPE_COMBO_NAMES_AND_VALUES, 
                  parent));

          addField(new ComboFieldEditor(
              "referenceToNonExistingDatamodelNodeMarker", 
              de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("SourceMarkersPreferencePage.REFERENCE_TO_NON_EXISTING_DATAMODEL_NODE_MARKER"), 
              MARKER_TYPE_COMBO_NAMES_AND_VALUES, 
              parent));

          addField(new ComboFieldEditor(
              "syntaxErrorInJavascriptExpressionMarker", 
              de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("SourceMarkersPreferencePage.SYNTAX_ERROR_IN_JAVASCRIPT_EXPRESSION_MARKER"), 
              MARKER_TYPE_COMBO_NAMES_AND_VALUES, 
              parent));
      }


      /* (non-Javadoc)
       * @see org.eclipse.ui.preferences.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
       */
      public void init(IWorkbench workbench)
      {
          super.initialize();
      }


      /* (non-Javadoc)
       * @see org.eclipse.jface.preference.FieldEditorPreferencePage#performOk()
       */
      @Override
      public boolean performOk()
      {
          // a changed marker setting triggers a rebuild of the whole workspace
          boolean doRebuild = false;
          // Both maps are null if no editor changed since the page opened or since the last
          // detected change.
          if(mChangedProperties != null && mOriginalProperties != null)
          {
              // Net changes only: toggling WARNING to ERROR and back to WARNING leaves the
              // original equal to the latest value, so no rebuild is triggered.
              for(Entry<String, Object> changedProperty: mChangedProperties.entrySet())
              {
                  String propertyName = changedProperty.getKey();
                  // propertyChange writes both maps under the same key, so this check only guards
                  // the lookup.
                  if(mOriginalProperties.containsKey(propertyName))
                  {
                      Object originalValue = mOriginalProperties.get(changedProperty.getKey());
                      // Objects.equals compares without failing when either value is null.
                      if(!Objects.equals(originalValue, changedProperty.getValue()))
                      {
                          doRebuild = true;
                          // The maps are cleared as soon as one difference is found, before the
                          // user answers, so a later OK starts recording afresh.
                          mChangedProperties = null;
                          mOriginalProperties = null;
                          break;
                      }
                  }
              }
          }
          
          // The yes/no dialog is shown only when a difference was found; answering no skips the
          // build but the values are still stored.
          if(doRebuild && CommonPlugin.questionYesNoMessage(
              Messages.getString("CommonPlugin.REBUILD_REQUIRED_TITLE"),
              Messages.getString("CommonPlugin.REBUILD_REQUIRED_MESSAGE")))
          {
              // The build runs in a background Job rather than on the UI thread.
              Job job = new Job(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("CommonPlugin.BUILDING_WORKSPACE")) {
                  @Override
                protected IStatus run(IProgressMonitor monitor)
                  {
                      try
                      {
                          // CLEAN_BUILD rebuilds every project in the workspace, with the job's
                          // monitor reporting progress.
                          ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
                      }
                      catch (CoreException e)
                      {
                          // On failure the message is logged, and the job ends with CANCEL_STATUS
                          // rather than an error status.
                          CommonPlugin.logError(this.getClass(), e.getLocalizedMessage());
                          return Status.CANCEL_STATUS;
                      }
                      return Status.OK_STATUS;
                  }
              };
              
              // schedule returns immediately, so performOk does not wait for the build.
              job.schedule();
          }

          // The base class writes the editor values to the store and reports whether the page may
          // close.
          return super.performOk();
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.preference.FieldEditorPreferencePage#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
       */
      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
          // The maps are created on the first event.
          if(mOriginalProperties == null)
          {
              mOriginalProperties = new HashMap<String, Object>();
          }
          if(mChangedProperties == null)
          {
              mChangedProperties = new HashMap<String, Object>();
          }
       
          // Each event is recorded whatever its property name, keyed by the String.valueOf text of
          // its source; putIfAbsent keeps the very first old value.
          mOriginalProperties.putIfAbsent(String.valueOf(event.getSource()), event.getOldValue());
          // put overwrites, so only the most recent new value remains.
          mChangedProperties.put(String.valueOf(event.getSource()), event.getNewValue());

          // Recording happens before the base class handles the event.
          super.propertyChange(event);
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createDescriptionLabel(org.eclipse.swt.widgets.Composite)
       */
      @Override
      protected Label createDescriptionLabel(Composite parent)
      {
          // The base class creates and fills the label; only its font is replaced here.
          Label result = super.createDescriptionLabel(parent);
          
          FontData parentFontData = parent.getFont().getFontData()[0];
          // Takes the name and height of the parent font's first FontData and adds the bold style.
          FontData fontData = new FontData (parentFontData.getName(), parentFontData.getHeight(), SWT.BOLD);
          result.setFont(ResourceHelper.getFont(result, fontData));
          return result;
      }


}
