/*
 * A modal dialog that lets the user pick activation package files from the "_activation" folders
 * of workspace projects, or change the activation date of packages the server already holds, and
 * choose immediate or scheduled activation. Which of the two modes applies is fixed in the
 * constructor by the type of the input array. Selections in the list viewer flow through
 * changedSelection into mPackageInfo and then into the read-only detail fields via updateUI, while
 * checkComplete keeps the OK button's enabled state in step. okPressed validates dates and
 * dependencies, builds the result array, and saves the chosen activation mode as the preference
 * that preselects the radio buttons next time.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.clientserver.updates.DependencyException;
import de.dorrevia.mtext.clientserver.updates.InvalidPackageVersionNumberException;
import de.dorrevia.mtext.clientserver.updates.PackageInfo;
import de.dorrevia.mtext.clientserver.updates.PackageType;
import de.dorrevia.mtext.clientserver.updates.PackageVersionNumber;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.DateTimeDialog;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.preferences.ActivationTime;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.FileActivationPackage;
import de.dorrevia.mtext.workbench.controlcenter.activation.PackageDependencyUtils;
import de.dorrevia.mtext.workbench.controlcenter.activation.PackageFileRecord;
import de.dorrevia.mtext.workbench.controlcenter.activation.PackageFileRecordList;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.xml.sax.SAXException;

/**
 * Callers open the dialog and, after OK, read getResult, getResultDate and, in file mode only,
 * getResultFiles.
 */
public class ActivationDialog extends Dialog {

    /**
     * Orders both element kinds the viewer can hold: case-insensitive by name first, then by
     * version label. checkUncommittedResources also uses it to sort mAddedPackages, and it relies
     * on records with the same name ending up next to each other in ascending version order.
     */
    private class PackageComparator extends ViewerComparator implements Comparator<PackageFileRecord> {
        @Override
        public int compare(final Viewer viewer, final Object e1, final Object e2) {
            if (e1 instanceof PackageFileRecord && e2 instanceof PackageFileRecord) {
                return compare((PackageFileRecord) e1, (PackageFileRecord) e2);
            }
            if (e1 instanceof ActivationPackageInformation && e2 instanceof ActivationPackageInformation) {
                final ActivationPackageInformation ap1 = (ActivationPackageInformation) e1;
                final ActivationPackageInformation ap2 = (ActivationPackageInformation) e2;
                final int cmp = ap1.getName().compareToIgnoreCase(ap2.getName());
                if (cmp == 0) {
                    return PackageVersionNumber.compareVersionStrings(ap1.getVersionLabel(), ap2.getVersionLabel());
                }
                return cmp;
            }
            // Mixed or unknown element types fall back to the ViewerComparator default, which
            // compares label texts.
            return super.compare(viewer, e1, e2);
        }

        @Override
        public int compare(final PackageFileRecord e1, final PackageFileRecord e2) {
            final PackageInfo p1 = e1.getInfo();
            final PackageInfo p2 = e2.getInfo();
            final int cmp = p1.getName().compareToIgnoreCase(p2.getName());
            if (cmp == 0) {
                return PackageVersionNumber.compareVersionStrings(p1.getVersionLabel(), p2.getVersionLabel());
            }
            return cmp;
        }
    }

    /**
     * Details of the one selected package, shown in the text fields. It is null when zero or
     * several packages are selected. In change-date mode it is built from server data by
     * fillPackageInfo.
     */
    private PackageInfo mPackageInfo = null;

    /**
     * Date last picked in the DateTimeDialog. In change-date mode with one package it starts as
     * that package's date. Otherwise initialize sets it to the current time.
     */
    private Date mActivationDate;

    /**
     * Activation date handed to callers through getResultDate. It is null when immediate
     * activation is selected and a copy of mActivationDate when the date radio is selected.
     */
    private Date mResultDate;

    /**
     * Latest minimal date among the added records, recomputed by validateActivationDate starting
     * from the epoch.
     */
    private Date mMinimalActivationDate;

    /**
     * Stays null in change-date mode and until OK succeeds in file mode.
     */
    private ActivationPackage[] mResult;

    private Messages mMessages = new Messages();

    private ListViewer mPackagesViewer;

    /**
     * Records for the chosen package files plus whatever addPackageDependencies appends. This list
     * is the viewer input in file mode.
     */
    private PackageFileRecordList mAddedPackages;

    private PackageFileRecordList mSelectedPackages;

    /**
     * Server packages whose date is being changed. It is only set when the constructor receives an
     * ActivationPackageInformation array.
     */
    private List<ActivationPackageInformation> mInfos;

    /**
     * Any other input array. initialize hands it to addPackageFiles, which casts every element to
     * IFile.
     */
    private Object[] mInitialPackages;

    /**
     * Server returned by PackageDependencyUtils.getActiveServer. It is used for the server package
     * map and the waiting-package lookup, while mMTextActivationServer (the constructor argument)
     * serves the file filter and the uncommitted-activation check.
     */
    private MTextActivationServer mServer;

    private String mServerID;

    /**
     * Packages on the active server. addPackageDependencies uses this map to resolve dependencies
     * of added files.
     */
    private Map<String, ActivationPackageInformation> mServerPackages;

    private Text mTextPackageName;

    private Text mTextCreatedOn;

    private Text mTextCreatedBy;

    private Text mTextDescription;

    private Text mTextVersion;

    private Text mTextPackageType;

    private Text mTextDependsOn;

    private Text mTextActivateOn;

    private Button mBtnOK;

    private Button mRadioBtnActivationDate;

    private Button mRadioBtnActivationImmediately;

    /**
     * True in change-date mode. In that mode the file and remove buttons are disabled, the viewer
     * shows mInfos, and OK does not require added packages.
     */
    private boolean mChangeDate = false;

    /**
     * True when the "preselectedActivationTime" preference is MANUAL. The date radio is then
     * preselected and the activate-on text starts empty. OK stays disabled until a date is picked
     * or immediate activation is chosen.
     */
    private boolean mIsFoolProof;

    private static final int DIALOG_SIZE_X = 450;

    private static final int DIALOG_SIZE_Y = 470;

    /**
     * Grid columns of the dialog area; the span of every row is derived from this value.
     */
    private final int COLUMNS = 4;

    private Button mRemoveButton;

    private final MTextActivationServer mMTextActivationServer;

    /**
     * When -1, files are not filtered by number. Otherwise a file's version label must start with
     * the decimal text of this number; for example, 3 accepts a label beginning with "3".
     */
    private final int mPackageNumber;

    /**
     * Images created by this dialog and therefore disposed in close, unlike the CommonPlugin icon
     * used by the date button.
     */
    private Image mFileButtonImage;

    private Image mRemoveButtonImage;

    private List<ActivationPackage> mUncommittedResourcePackages;

    /**
     * A non-null server immediately refreshes its package-group list, which
     * ActivatedPackagesFilter later queries by name. With exactly one ActivationPackageInformation
     * its details and date prefill the dialog. With several, mActivationDate stays null until
     * initialize substitutes the current time.
     */
    public ActivationDialog(final Shell parent, final int packageNumber,
            final MTextActivationServer server, final String serverID, final Object[] input) {
        super(parent);
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        mPackageNumber = packageNumber;
        mMTextActivationServer = server;
        if (mMTextActivationServer != null) {
            mMTextActivationServer.refresh(MTextActivationServer.ListType.PACKAGE_GROUPS);
        }
        mServerID = serverID;
        if (input != null) {
            if (input instanceof ActivationPackageInformation[]) {
                final ActivationPackageInformation[] activationInput = (ActivationPackageInformation[]) input;
                mChangeDate = true;
                if (activationInput.length == 1) {
                    fillPackageInfo(activationInput[0]);
                    mActivationDate = activationInput[0].getActivationDate();
                }
                mInfos = new ArrayList<ActivationPackageInformation>();
                mInfos.addAll(Arrays.asList(activationInput));
            } else {
                mInitialPackages = input;
            }
        }
    }

    protected MTextActivationServer getMTextActivationServer() {
        return mMTextActivationServer;
    }

    /**
     * Emulates a radio group over all radio-style buttons in one parent. The emulation is needed
     * because selectRadioButton selects programmatically, and setSelection alone would leave the
     * previously selected radio checked. Push buttons, labels and texts in the same parent are
     * left untouched.
     */
    private abstract class RadioButtonSelectionListener implements SelectionListener {
        Composite mParent;

        public RadioButtonSelectionListener(final Composite parent) {
            mParent = parent;
        }

        public void widgetDefaultSelected(final SelectionEvent e) {
            // NOP
        }

        public abstract void selected(SelectionEvent e);

        public void widgetSelected(final SelectionEvent e) {
            final Control[] children = mParent.getChildren();
            for (int i = 0; i < children.length; i++) {
                final Control child = children[i];
                if (e.widget != child && child instanceof Button && (child.getStyle() & SWT.RADIO) != 0) {
                    ((Button) child).setSelection(false);
                }
            }
            ((Button) e.widget).setSelection(true);
            selected(e);
        }
    }

    /**
     * Type value 1 maps to COMPLETE; every other value maps to UPDATE.
     */
    private ActivationPackageType convertPackageType(final PackageType packageType) {
        if (packageType.getTypeValue() == 1) {
            return ActivationPackageType.COMPLETE;
        }
        return ActivationPackageType.UPDATE;
    }

    /**
     * COMPLETE maps to COMPLETE; every other type, including null, maps to DELTA.
     */
    private PackageType convertPackageType(final ActivationPackageType packageType) {
        if (packageType == ActivationPackageType.COMPLETE) {
            return PackageType.COMPLETE;
        }
        return PackageType.DELTA;
    }

    /**
     * SWT does not send a Selection event for setSelection. This method therefore fires one
     * itself, so that the RadioButtonSelectionListener deselects the other radio and updates
     * mResultDate and the date text.
     */
    public void selectRadioButton(final Button button) {
        button.setSelection(true);
        final Event event = new Event();
        event.widget = button;
        event.type = SWT.Selection;
        button.notifyListeners(SWT.Selection, event);
    }

    /**
     * Opens a DateTimeDialog preset to mActivationDate. On OK the picked date becomes both the
     * activation and the result date, the date radio is selected, and the activate-on text and OK
     * state are refreshed.
     */
    private void addDateButton(final Composite composite) {
        final Button button = new Button(composite, SWT.PUSH);
        final Image image = CommonPlugin.getImage("icons/schedule.gif");
        if (image != null) {
            button.setImage(image);
        }
        button.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                // NOP
            }

            public void widgetSelected(final SelectionEvent e) {
                final boolean selectedImmediately = mRadioBtnActivationImmediately.getSelection();
                final DateTimeDialog dateDialog = new DateTimeDialog(getShell(), mActivationDate);
                if (dateDialog.open() == Dialog.OK) {
                    mActivationDate = dateDialog.getResult();
                    mResultDate = mActivationDate;
                    mTextActivateOn.setEnabled(true);
                    selectRadioButton(mRadioBtnActivationDate);
                    updateActivationDate();
                } else {
                    // Canceled, restore the immediate activation selection
                    if (selectedImmediately) {
                        selectRadioButton(mRadioBtnActivationImmediately);
                    }
                }
            }
        });
    }

    /**
     * Limits the workspace file dialog to activation package resources. Unless show-all is set and
     * a server is present, it also hides files whose names do not parse as a package version, do
     * not match mPackageNumber, or equal the file name of a package already in the same server
     * package group. Files of groups the server does not know are shown.
     */
    private class ActivatedPackagesFilter extends ResourceTypeFileDialogFilter {

        /**
         * One-entry cache for findPackageGroup, since accept runs once per file and consecutive
         * files of one group can then skip the server lookup.
         */
        private ActivationPackageGroup mLastPackageGroup;

        private boolean mShowAll;

        public ActivatedPackagesFilter() {
            super(null, WorkbenchResourceType.ACTIVATION_PACKAGE);
        }

        /**
         * When true, accept returns only the base resource-type result.
         */
        public void showAll(final boolean show) {
            mShowAll = show;
        }

        @Override
        public boolean accept(final IFile file) {
            final boolean result = super.accept(file);
            if (result && mMTextActivationServer != null && !mShowAll) {
                final String fileName = file.getName();
                PackageVersionNumber filePackage;
                try {
                    filePackage = PackageVersionNumber.createFromFilename(fileName);
                } catch (final InvalidPackageVersionNumberException e) {
                    // Names that do not parse as a package version are hidden, not shown.
                    return false;
                }
                if (mPackageNumber != -1) {
                    if (!filePackage.getPackageVersionLabel().startsWith(String.valueOf(mPackageNumber))) {
                        return false;
                    }
                }
                final ActivationPackageGroup project = findPackageGroup(filePackage.getPackageName());
                if (project == null) {
                    return true;
                }
                // Buffer reused for every server package; splitVersionNumber zeroes it before each
                // parse.
                final int[] version = new int[4];
                final Iterator<ActivationPackageInformation> packages = project.getPackages();
                while (packages.hasNext()) {
                    final ActivationPackageInformation pck = packages.next();
                    final String label = pck.getVersionLabel();
                    splitVersionNumber(label, version);
                    // Rebuilds the file name the server package would have, so that the comparison
                    // below is name against name rather than label against label.
                    final PackageVersionNumber versionLabel = new PackageVersionNumber(version[0], version[1],
                            version[2],
                            version[3], pck.getName());
                    final String packageFileName = versionLabel.getPackageFileName();
                    if (packageFileName.equals(fileName)) {
                        // Already present on the server
                        return false;
                    }
                }
            }
            return result;
        }

        public boolean isShowAllButtonNeeded() {
            return true;
        }

        /**
         * Parses up to four dot-separated integers into version and leaves any missing parts at 0.
         * Parsing stops at the first part that is not a number, so "5.2" gives [5,2,0,0] and
         * "1.x.3" gives [1,0,0,0]. Parts after the fourth are ignored, so "1.2.3.4.5" gives
         * [1,2,3,4].
         */
        private void splitVersionNumber(final String label, final int[] version) {
            int i = 0;
            int idx = 0;
            Arrays.fill(version, 0);
            while (i < label.length() && idx < version.length) {
                final int next = label.indexOf('.', i);
                String nr;
                if (next > -1) {
                    nr = label.substring(i, next);
                } else {
                    nr = label.substring(i);
                }
                i = next > -1 ? next + 1 : label.length();
                try {
                    version[idx++] = Integer.parseInt(nr);
                } catch (final NumberFormatException e) {
                    break;
                }
            }
        }

        /**
         * A null result, which accept treats as an unknown group, also replaces the cached group.
         */
        private ActivationPackageGroup findPackageGroup(final String name) {
            if (mLastPackageGroup != null && mLastPackageGroup.getName().equals(name)) {
                return mLastPackageGroup;
            }
            mLastPackageGroup = mMTextActivationServer.getPackageGroupByName(name);
            return mLastPackageGroup;
        }

        public String getShowAllButtonLabel() {
            return Messages.getString("ActivationDialog.FILE_SELECTION_SHOW_ALL_BUTTON");
        }
    }

    /**
     * Rolls mAddedPackages back to originalSize by removing from the end. It relies on everything
     * added since then having been appended after that index.
     */
    private void removeNewAdditions(final int originalSize) {
        while (mAddedPackages.size() > originalSize) {
            mAddedPackages.remove(mAddedPackages.size() - 1);
        }
    }

    /**
     * Shows each project's "_activation" folder contents directly under the project, and shows
     * nothing for a project whose folder is not accessible. getParent reports a folder's project
     * as its parent to match that flattened tree.
     */
    private class FilteredContentProvider extends WorkbenchContentProvider {

        @Override
        public Object[] getChildren(final Object element) {
            if (element instanceof IProject) {
                final IProject project = (IProject) element;
                final IFolder folder = project.getFolder("_activation");
                if (!folder.isAccessible()) {
                    return new Object[0];
                }
                return super.getChildren(folder);
            }
            return super.getChildren(element);
        }

        @Override
        public Object getParent(final Object element) {
            if (element instanceof IFolder) {
                return ((IFolder) element).getProject();
            }
            return super.getParent(element);
        }
    }

    /**
     * Opens a WorkspaceFileDialog with the package filter and flattened content provider. A null
     * result adds nothing, and checkComplete runs in either case.
     */
    private Button addFileButton(final Composite composite) {
        final Button button = new Button(composite, SWT.PUSH);
        final ImageDescriptor descriptor = mMessages.getImageDescriptor("icons/folder_explore.gif");
        if (descriptor != null) {
            mFileButtonImage = descriptor.createImage();
            button.setImage(mFileButtonImage);
        }
        button.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent event) {
                // NOP
            }

            public void widgetSelected(final SelectionEvent event) {
                // A new filter is created for each opening, so the group cache and the show-all
                // flag start fresh every time.
                final ResourceTypeFileDialogFilter filter = new ActivatedPackagesFilter();
                final WorkspaceFileDialog packageDialog = new WorkspaceFileDialog(getShell(), filter, null, false,
                        true,
                        new FilteredContentProvider());
                packageDialog.open();
                final Object[] selectedPackages = packageDialog.getResult();
                if (selectedPackages != null) {
                    addPackageFiles(selectedPackages);
                }
                checkComplete();
            }
        });
        return button;
    }

    /**
     * Appends one record for each file not yet listed whose package info can be read; files with a
     * null info are skipped. It then lets addPackageDependencies work on the list from initialSize
     * onward. Any of the four caught exceptions undoes every addition made by this call and shows
     * an error, so a batch is kept whole or not at all.
     */
    private void addPackageFiles(final Object[] packages) {
        final int initialSize = mAddedPackages.size();
        try {
            PackageFileRecord selected = null;
            for (int i = 0; i < packages.length; i++) {
                // Every element must be an IFile; any other type throws a ClassCastException,
                // which is not caught here.
                final IFile file = (IFile) packages[i];
                if (mAddedPackages.findRecord(file) < 0) {
                    final PackageInfo info = PackageDependencyUtils.getPackageInfo(file);
                    if (info != null) {
                        final PackageFileRecord add = new PackageFileRecord(file, info.getNameAndVersion(), info);
                        mAddedPackages.add(add);
                        if (selected == null) {
                            selected = add;
                        }
                    }
                }
            }
            // Runs even when no new record was added in this call; a DependencyException thrown
            // here rolls back the whole batch.
            PackageDependencyUtils.addPackageDependencies("", mAddedPackages, mServerPackages, initialSize);
            mPackagesViewer.setInput(mAddedPackages);
            // Selecting the first new record fires the viewer listener, which fills the detail
            // fields for it.
            if (selected != null) {
                final ISelection selection = new StructuredSelection(selected);
                mPackagesViewer.setSelection(selection);
            }
        } catch (final CoreException e) {
            removeNewAdditions(initialSize);
            errorMessage(Messages.getString("ActivationDialog.accessFailure_Title"), e.getLocalizedMessage()); //$NON-NLS-1$
        } catch (final SAXException e) {
            removeNewAdditions(initialSize);
            errorMessage(Messages.getString("ActivationDialog.parserFailure_Title"), e.getLocalizedMessage()); //$NON-NLS-1$
        } catch (final IOException e) {
            removeNewAdditions(initialSize);
            errorMessage(Messages.getString("ActivationDialog.ioFailure_Title"), e.getLocalizedMessage()); //$NON-NLS-1$
        } catch (final DependencyException e) {
            removeNewAdditions(initialSize);
            errorMessage(Messages.getString("ActivationDialog.dependencyFailure_Title"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Removes every selected record and then selects the record that now sits at the index of the
     * first selected one, clamped to the last entry. For example, with [A,B,C,D] and B,C selected,
     * [A,D] remains and D at index 1 is selected. It needs at least one selected record, which
     * updateUI ensures by enabling the button only then.
     */
    private Button addRemoveButton(final Composite parent) {
        final Button button = new Button(parent, SWT.PUSH);
        final ImageDescriptor descriptor = mMessages.getImageDescriptor("icons/remove_package.gif");
        if (descriptor != null) {
            mRemoveButtonImage = descriptor.createImage();
            button.setImage(mRemoveButtonImage);
        }
        button.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(final SelectionEvent e) {
                // NOP
            }

            public void widgetSelected(final SelectionEvent e) {
                int index = mAddedPackages.indexOf(mSelectedPackages.get(0));
                mAddedPackages.removeAll(mSelectedPackages);
                mPackagesViewer.refresh();

                ISelection selection = null;
                if (mAddedPackages.size() > 0) {
                    if (index >= mAddedPackages.size()) {
                        index = mAddedPackages.size() - 1;
                    }
                    selection = new StructuredSelection(mAddedPackages.get(index));
                }
                // setSelection fires the selection listener, which updates mSelectedPackages, the
                // detail fields and the remove button.
                mPackagesViewer.setSelection(selection);
            }
        });
        return button;
    }

    /**
     * The radio has no text of its own. The following label stands in for it and selects the radio
     * on a mouse click. Choosing this radio clears mResultDate, which means immediate activation,
     * and disables the date text.
     */
    private void addImmediatelyButton(final Composite parent) {
        mRadioBtnActivationImmediately = new Button(parent, SWT.RADIO);
        final Label label = new Label(parent, SWT.NONE);
        label.setText(Messages.getString("ActivationDialog.IMMEDIATELY"));
        label.addListener(SWT.MouseDown, new Listener() {

            public void handleEvent(final Event event) {
                selectRadioButton(mRadioBtnActivationImmediately);
            }
        });
        mRadioBtnActivationImmediately.addSelectionListener(new RadioButtonSelectionListener(parent) {
            @Override
            public void selected(final SelectionEvent e) {
                mResultDate = null;
                mTextActivateOn.setEnabled(false);
                checkComplete();
            }
        });
    }

    private void addLabel(final Composite composite, final String name) {
        final Label label = new Label(composite, SWT.NONE);
        label.setText(name);
    }

    /**
     * The separator spans all COLUMNS cells so it forms a row of its own.
     */
    private void addSeparator(final Composite parent, final int style) {
        final Label separator = new Label(parent, SWT.SEPARATOR | style);
        final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = COLUMNS;
        separator.setLayoutData(gd);
    }

    /**
     * Choosing this radio copies mActivationDate into mResultDate and enables the date text.
     */
    private void addSelectDateButton(final Composite parent) {
        mRadioBtnActivationDate = new Button(parent, SWT.RADIO);
        mRadioBtnActivationDate.addSelectionListener(new RadioButtonSelectionListener(parent) {

            @Override
            public void selected(final SelectionEvent e) {
                mResultDate = mActivationDate;
                mTextActivateOn.setEnabled(true);
                checkComplete();
            }
        });
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        final String windowTitle = Messages.getString("ActivationDialog.WINDOW_TITLE");
        newShell.setText(windowTitle);
    }

    @Override
    protected Control createButtonBar(final Composite parent) {
        final Control control = super.createButtonBar(parent);
        mBtnOK = getButton(OK);
        checkComplete();
        return control;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // JFace's default dialog area uses a GridLayout, so the cast holds and the column count
        // can be raised to COLUMNS before the widgets are added row by row.
        final Composite dataComp = (Composite) super.createDialogArea(parent);
        HelpIds.setHelpContextId(dataComp, "ID_PackageActivationDialog");
        final GridLayout layout = (GridLayout) dataComp.getLayout();
        layout.numColumns = COLUMNS;
        initialize(dataComp);
        return dataComp;
    }

    @Override
    protected Point getInitialSize() {
        final Point size = DialogUtils.computeDefaultSize(getShell(), new Point(DIALOG_SIZE_X, DIALOG_SIZE_Y));
        // At least DIALOG_SIZE_Y, and high enough for the rows and the button bar with this platform's widgets.
        size.y = Math.max(size.y, getShell().computeSize(size.x, SWT.DEFAULT, true).y);
        return size;
    }

    /**
     * Null in change-date mode; in file mode it holds one entry for each distinct PackageInfo.
     */
    public ActivationPackage[] getResult() {
        return mResult;
    }

    /**
     * Enables OK only when file mode has at least one added package and, in manual mode with the
     * date radio selected, the activate-on text is not empty. The return value mirrors the button
     * state, and before the button bar exists the method returns false without changing anything.
     */
    private boolean checkComplete() {
        if (mBtnOK == null) {
            return false;
        }
        // check whether there are packages
        if (!mChangeDate && (mAddedPackages == null || mAddedPackages.size() <= 0)) {
            mBtnOK.setEnabled(false);
            return false;
        }
        // In manual mode the date text is filled only by the date dialog, because updateUI skips
        // updateActivationDate there; OK therefore waits for an explicit date.
        if (!mRadioBtnActivationImmediately.getSelection() && mIsFoolProof && mTextActivateOn.getText().length() == 0) {
            mBtnOK.setEnabled(false);
            return false;
        }

        mBtnOK.setEnabled(true);
        return true;
    }

    /**
     * Finds the added record with the latest minimal date and keeps its name and dependent name
     * for the message. It fails when that date is after mActivationDate. For example, records
     * needing 10:00 and 12:00 with 11:00 chosen fail on the 12:00 record. An empty list passes,
     * and getMinimalDate must not return null.
     */
    private boolean validateActivationDate() {
        mMinimalActivationDate = new Date(0);
        String nameAndVersion = "";
        String dependentNameAndVersion = "";
        for (final PackageFileRecord rec : mAddedPackages) {
            final Date recDate = rec.getMinimalDate();
            // Only a strictly later date replaces the current maximum, so among equal dates the
            // first record in list order is the one named.
            if (recDate.after(mMinimalActivationDate)) {
                mMinimalActivationDate = recDate;
                nameAndVersion = rec.getNameAndVersion();
                dependentNameAndVersion = rec.getActivationDependentName();
            }
        }
        if (mMinimalActivationDate.after(mActivationDate)) {
            errorMessage(Messages.getString("ActivationDialog.invalidActivationDate_Title"), //$NON-NLS-1$
                    Messages.format("ActivationDialog.invalidActivationDate_Message", nameAndVersion, //$NON-NLS-1$
                            DateFormat.getDateTimeInstance().format(mMinimalActivationDate), dependentNameAndVersion));
            return false;
        }
        return true;
    }

    private void errorMessage(final String title, final String message) {
        CommonPlugin.errorMessage(getClass(), getShell(), title, message);
    }

    /**
     * Copies the viewer selection into mSelectedPackages; details are kept only when exactly one
     * record is selected.
     */
    private void changedSelection(final PackageFileRecordList newSelection) {
        mSelectedPackages.clear();
        mPackageInfo = null;
        if (newSelection != null) {
            mSelectedPackages.addAll(newSelection);
            if (newSelection.size() == 1) {
                mPackageInfo = mSelectedPackages.get(0).getInfo();
            }
        }
        updateUI();
    }

    /**
     * Used in change-date mode for a single selected server package; a null argument only clears
     * mPackageInfo.
     */
    private void changedSelection(final ActivationPackageInformation newSelection) {
        mPackageInfo = null;
        if (newSelection != null) {
            fillPackageInfo(newSelection);
        }
        updateUI();
    }

    /**
     * Converts server package data into a PackageInfo so that updateUI can show both modes through
     * the same fields.
     */
    private void fillPackageInfo(final ActivationPackageInformation info) {
        mPackageInfo = new PackageInfo(info.getName(), info.getVersionLabel(), convertPackageType(info
                .getPackageType()));
        mPackageInfo.setCreateDate(info.getCreationDate());
        mPackageInfo.setCreatorName(info.getCreatorName());
        mPackageInfo.setDepends(info.getDependsLabel());
        mPackageInfo.setDescription(info.getDescription());
    }

    /**
     * The listener branches on the mode because the viewer holds ActivationPackageInformation
     * elements in change-date mode and PackageFileRecord elements otherwise. In change-date mode a
     * selection of zero or several packages clears the detail fields.
     */
    private void initializeSelectedPackagesViewer(final Composite parent) {
        mPackagesViewer = new ListViewer(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
        mPackagesViewer.setContentProvider(new PackageContentProvider());
        mPackagesViewer.setLabelProvider(new PackageLabelProvider());
        mPackagesViewer.setComparator(new PackageComparator());
        mPackagesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                if (mChangeDate) {
                    if (selection.size() == 1) {
                        changedSelection((ActivationPackageInformation) selection.getFirstElement());
                    } else {
                        resetUI();
                    }
                } else {
                    final PackageFileRecordList selectionList = new PackageFileRecordList(selection.toList());
                    changedSelection(selectionList);
                }
            }
        });
    }

    /**
     * Builds the widgets row by row in COLUMNS columns, and the order of steps matters. The lists
     * exist before the viewer gets its input, and mTextActivateOn exists before any radio listener
     * touches it. The preference and mActivationDate are settled before a radio is selected, since
     * selecting the date radio copies mActivationDate into mResultDate. Initial files are added
     * last, once every field they update exists.
     */
    private void initialize(final Composite parent) {
        mAddedPackages = new PackageFileRecordList();
        mSelectedPackages = new PackageFileRecordList();

        mServer = PackageDependencyUtils.getActiveServer();
        mServerPackages = PackageDependencyUtils.getServerPackages(mServer);

        // An empty first cell, then the server text spanning the other three columns.
        if (mServerID != null) {
            new Label(parent, SWT.NONE); // dummy
            final Label serverLabel = new Label(parent, SWT.NONE);
            serverLabel.setText(Messages.getString("ActivationDialog.Activation_server") + ": " + mServerID);
            setupText(serverLabel, 3, GridData.FILL_HORIZONTAL);
        }

        final Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        mMinimalActivationDate = new Date(0);
        initializeSelectedPackagesViewer(parent);
        // The source label takes the first column, the viewer the next two, and the button
        // composite the fourth.
        setupText(mPackagesViewer.getControl(), COLUMNS - 2, GridData.FILL_BOTH);

        final Composite buttonComp = new Composite(parent, SWT.NONE);
        buttonComp.setLayout(new GridLayout());
        final Button fileButton = addFileButton(buttonComp);
        mRemoveButton = addRemoveButton(buttonComp);

        if (mChangeDate) {
            label.setText(Messages.getString("ActivationDialog.PACKAGE"));
            fileButton.setEnabled(false);
            mRemoveButton.setEnabled(false);
            mPackagesViewer.setInput(mInfos);
        } else {
            label.setText(Messages.getString("ActivationDialog.FILE"));
            mPackagesViewer.setInput(mAddedPackages);
        }

        addLabel(parent, Messages.getString("ActivationDialog.NAME"));
        mTextPackageName = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextPackageName, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.CREATED_ON"));
        mTextCreatedOn = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextCreatedOn, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.CREATED_BY"));
        mTextCreatedBy = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextCreatedBy, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.DESCRIPTION"));
        mTextDescription = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextDescription, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.VERSION"));
        mTextVersion = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextVersion, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.PACKAGE_TYPE"));
        mTextPackageType = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextPackageType, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.DEPENDS_ON"));
        mTextDependsOn = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextDependsOn, COLUMNS - 1, GridData.FILL_HORIZONTAL);
        addSeparator(parent, SWT.HORIZONTAL);
        addLabel(parent, Messages.getString("ActivationDialog.ACTIVATE_ON"));
        addSelectDateButton(parent);
        mTextActivateOn = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        setupText(mTextActivateOn, 1, GridData.FILL_HORIZONTAL);
        // Captured once and used both as the initial text and as the default activation date.
        final Date currentDate = new Date(System.currentTimeMillis());

        // Disabled until a radio is selected; the date radio's listener enables it again.
        mTextActivateOn.setEnabled(false);

        addDateButton(parent);

        addLabel(parent, "");
        addImmediatelyButton(parent);

        // MANUAL here means the previous OK was made with the date radio selected, as okPressed
        // stores it.
        final IPreferenceStore store = CommonPlugin.getInstance().getPreferenceStore();
        final String activationTime = store
                .getString("preselectedActivationTime");
        if (ActivationTime.MANUAL.toString().equalsIgnoreCase(activationTime)) {
            mIsFoolProof = true;
            // Specific display does not show anything
            mTextActivateOn.setText("");
        } else {
            mIsFoolProof = false;
            mTextActivateOn.setText(DateFormat.getDateTimeInstance().format(currentDate));
        }

        // Keeps the single edited package's own date in change-date mode.
        if (mActivationDate == null) {
            mActivationDate = currentDate;
        }

        if (mIsFoolProof || mChangeDate) {
            selectRadioButton(mRadioBtnActivationDate);
        } else {
            selectRadioButton(mRadioBtnActivationImmediately);
        }

        // Without initial files, updateUI clears the detail fields and sets the remove button
        // state.
        if (mInitialPackages != null) {
            addPackageFiles(mInitialPackages);
        } else {
            updateUI();
        }
    }

    /**
     * Collects the result for the current mode. Only on success does it store AUTO or MANUAL from
     * the radio state and close via super.okPressed. Validation failures and caught exceptions
     * show an error and leave the dialog open.
     */
    @Override
    protected void okPressed() {
        try {
            boolean valid;
            if (mChangeDate) {
                valid = collectChangeDateResult();
            } else {
                valid = collectSelectPackagesResult();
            }
            if (valid) {
                final IPreferenceStore store = CommonPlugin.getInstance().getPreferenceStore();
                if (mRadioBtnActivationImmediately.getSelection()) {
                    store.setValue("preselectedActivationTime",
                            ActivationTime.AUTO.toString());
                } else {
                    store.setValue("preselectedActivationTime",
                            ActivationTime.MANUAL.toString());
                }
                super.okPressed();
            }
        } catch (final CoreException e) {
            errorMessage(Messages.getString("ActivationDialog.accessFailure_Title"), e.getLocalizedMessage()); //$NON-NLS-1$
        } catch (final DependencyException e) {
            errorMessage(Messages.getString("ActivationDialog.dependencyFailure_Title"), e.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * For each edited package, checks mResultDate against packages it depends on and against
     * packages that depend on it, both looked up among the server's waiting packages. A conflict
     * surfaces as a DependencyException, which okPressed reports. The two lists are not cleared
     * between packages, so each check also sees entries gathered for earlier packages in mInfos.
     */
    private boolean collectChangeDateResult() throws DependencyException {
        final List<ActivationPackageInformation> isDependentOn = new ArrayList<ActivationPackageInformation>();
        final List<ActivationPackageInformation> isDependencyOf = new ArrayList<ActivationPackageInformation>();
        final Map<String, ActivationPackageInformation> waitingPackages = PackageDependencyUtils
                .getWaitingPackages(mServer);
        for (final ActivationPackageInformation info : mInfos) {
            final String depString = info.getDependsLabel();
            // Only dependency labels longer than nine characters are parsed; null or shorter
            // labels skip the depends-on check.
            if (depString != null && depString.length() > 9) {
                PackageDependencyUtils.getPackageDependenciesFromList(depString, waitingPackages, isDependentOn);
                PackageDependencyUtils.checkPreviousActivationDates(isDependentOn, mResultDate);
            }
            PackageDependencyUtils.getDependentPackagesFromList(info, waitingPackages, isDependencyOf);
            PackageDependencyUtils.checkFurtherActivationDates(isDependencyOf, mResultDate);
        }
        // Only the date changes in this mode, which callers read via getResultDate; getResultFiles
        // must not be called after it.
        mResult = null;
        return true;
    }

    /**
     * Proceeds only when the server allows uncommitted activation or no package carries
     * uncommitted content, and when the activation date is valid. Records are then keyed by
     * PackageInfo, so equal infos collapse into one entry. Each entry becomes a
     * FileActivationPackage with the result date, in the key-set order of the HashMap rather than
     * the list order.
     */
    private boolean collectSelectPackagesResult() throws CoreException {
        boolean result = false;
        final boolean allowUncommitted = mMTextActivationServer != null
                && mMTextActivationServer.isUncommitedActivationAllowed();
        // Short-circuit: checkUncommittedResources, which also sorts mAddedPackages, runs only
        // when the server does not allow uncommitted activation.
        if ((allowUncommitted || checkUncommittedResources()) && validateActivationDate()) {
            final Map<PackageInfo, IFile> packagesMap = new HashMap<PackageInfo, IFile>();
            for (int i = 0; i < mAddedPackages.size(); i++) {
                final PackageFileRecord rec = mAddedPackages.get(i);
                packagesMap.put(rec.getInfo(), rec.getFile());
            }
            final List<PackageInfo> infos = new ArrayList<PackageInfo>(packagesMap.keySet());
            final int resultSize = infos.size();
            mResult = new ActivationPackage[resultSize];
            for (int i = 0; i < resultSize; i++) {
                final PackageInfo info = infos.get(i);
                final IFile file = packagesMap.get(info);
                try {
                    // Opening the contents confirms the file can be read; a CoreException here
                    // reaches okPressed as an access error, while a failure to close is ignored.
                    file.getContents().close();
                } catch (final IOException e) {
                    // NOP
                }
                mResult[i] = new FileActivationPackage(getResultDate(), convertPackageType(info.getType()),
                        info
                                .getDependencyStructure(), info.getName(), info.getVersionLabel(), file);
            }
            result = true;
        }
        return result;
    }

    /**
     * Null stays null, meaning immediate activation. A date before the current time becomes the
     * current time; for example, a time picked ten minutes before OK turns into the moment of the
     * call.
     */
    private Date checkPastDate(final Date date) {
        if (date == null) {
            return null;
        }
        final Date currentTime = Calendar.getInstance().getTime();
        if (date.before(currentTime)) {
            return currentTime;
        }
        return date;
    }

    private String preventNullContent(final String content) {
        return content == null ? "" : content;
    }

    /**
     * Gives the control GridData with the given fill style and column span.
     */
    private void setupText(final Control control, final int horSpan, final int fill) {
        final GridData gd = new GridData(fill);
        gd.horizontalSpan = horSpan;
        control.setLayoutData(gd);
    }

    /**
     * Fills the detail fields when one package is shown and clears them otherwise. A null package
     * type leaves the previous type text in place. The remove button is enabled only in file mode
     * with a selection.
     */
    protected void updateUI() {
        if (mPackageInfo != null && (mChangeDate || mSelectedPackages != null && mSelectedPackages.size() == 1)) {
            mTextPackageName.setText(preventNullContent(mPackageInfo.getName()));
            mTextVersion.setText(preventNullContent(mPackageInfo.getVersionLabel()));
            mTextCreatedBy.setText(preventNullContent(mPackageInfo.getCreatorName()));
            final String depends = mPackageInfo.getDepends();
            // The dependency label separates entries with "|"; for display "A|B" becomes "A, B".
            mTextDependsOn.setText(preventNullContent(depends).replace("|", ", "));
            mTextDescription.setText(preventNullContent(mPackageInfo.getDescription()));
            final Date date = mPackageInfo.getCreateDate();
            if (date != null) {
                mTextCreatedOn.setText(DateFormat.getDateTimeInstance().format(date));
            } else {
                mTextCreatedOn.setText("");
            }
            final PackageType packageType = mPackageInfo.getType();
            if (packageType != null) {
                mTextPackageType.setText(convertPackageType(packageType).toString());
            }
            // In manual mode the date text changes only through the date dialog, so it stays empty
            // until a date is picked.
            if (!mIsFoolProof) {
                updateActivationDate();
            }
        } else {
            resetUI();
        }
        if (mChangeDate) {
            mRemoveButton.setEnabled(false);
        } else {
            mRemoveButton.setEnabled(mSelectedPackages != null && mSelectedPackages.size() > 0);
        }
    }

    protected void updateActivationDate() {
        mTextActivateOn.setText(DateFormat.getDateTimeInstance().format(mActivationDate));
        checkComplete();
    }

    /**
     * Clears the package detail fields but leaves the activate-on text untouched.
     */
    protected void resetUI() {
        mTextPackageName.setText("");
        mTextCreatedOn.setText("");
        mTextCreatedBy.setText("");
        mTextDescription.setText("");
        mTextVersion.setText("");
        mTextPackageType.setText("");
        mTextDependsOn.setText("");
        checkComplete();
    }

    /**
     * Turns any Collection input into an array; any other input yields null.
     */
    private class PackageContentProvider implements IStructuredContentProvider {
        public Object[] getElements(final Object inputElement) {
            if (inputElement != null && inputElement instanceof Collection) {
                return ((Collection) inputElement).toArray();
            }
            return null;
        }

        public void dispose() {
            // nop
        }

        public void inputChanged(
                final Viewer viewer,
                final Object oldInput,
                final Object newInput) {
            // nop
        }
    }

    /**
     * File records are labelled by file name and server packages by name and version.
     */
    private class PackageLabelProvider implements ILabelProvider {
        public Image getImage(final Object element) {
            return null;
        }

        public String getText(final Object element) {
            if (element instanceof PackageFileRecord) {
                final IFile file = ((PackageFileRecord) element).getFile();
                return file.getName();
            } else if (element instanceof ActivationPackageInformation) {
                final ActivationPackageInformation info = (ActivationPackageInformation) element;
                return info.getNameAndVersion();
            } else {
                return element.toString();
            }
        }

        public void addListener(final ILabelProviderListener listener) {
            // nop
        }

        public void dispose() {
            // nop
        }

        public boolean isLabelProperty(final Object element, final String property) {
            return false;
        }

        public void removeListener(final ILabelProviderListener listener) {
            // nop
        }
    }

    /**
     * Null means immediate activation; a past date is moved to the current time when read.
     */
    public Date getResultDate() {
        return checkPastDate(mResultDate);
    }

    /**
     * Requires the file-mode result. Each entry is a FileActivationPackage, and the files come
     * back in the same order as getResult.
     */
    public IFile[] getResultFiles() {
        final IFile[] result = new IFile[mResult.length];
        for (int i = 0; i < mResult.length; i++) {
            result[i] = ((FileActivationPackage) mResult[i]).getFile();
        }
        return result;
    }

    /**
     * Disposes only the images this dialog created, after the shell has closed.
     */
    @Override
    public boolean close() {
        final boolean result = super.close();
        if (mFileButtonImage != null) {
            mFileButtonImage.dispose();
            mFileButtonImage = null;
        }
        if (mRemoveButtonImage != null) {
            mRemoveButtonImage.dispose();
            mRemoveButtonImage = null;
        }
        return result;
    }

    /**
     * Sorts the list so that versions of one name lie together in ascending order, then checks
     * only the highest version of each name. With A 1.0, A 1.1, A 2.0, B 1.0: at index 0 the newer
     * versions are 1.1 and 2.0, so A 2.0 is checked and the loop jumps to index 3, where B 1.0 has
     * none and is checked itself. The first hit shows an error and returns false.
     */
    private boolean checkUncommittedResources() {
        Collections.sort(mAddedPackages, new PackageComparator());
        List<PackageInfo> newer = null;
        // The step adds the count of newer versions plus one, jumping past the versions just
        // covered. newer is assigned in the body before the first step runs, so it is never null
        // there.
        for (int i = 0; i < mAddedPackages.size(); i += newer.size(), i++) {
            final PackageFileRecord rec = mAddedPackages.get(i);
            final PackageInfo info = rec.getInfo();
            newer = getNewerVersions(info, i);
            final int size = newer.size();
            if (size > 0) {
                if (newer.get(size - 1).containsUncommitted()) {
                    showUncommittedResourcesError(newer.get(size - 1).getNameAndVersion());
                    return false;
                }
            } else if (info.containsUncommitted()) {
                showUncommittedResourcesError(info.getName());
                return false;
            }
        }
        return true;
    }

    private void showUncommittedResourcesError(final String packageName) {
        errorMessage(Messages.getString("ActivationDialog.uncommittedResourcesError_Title"), Messages.format(
                "ActivationDialog.uncommittedResourcesError_Message", packageName));
    }

    /**
     * Scans forward from currentIndex while names match case-insensitively and collects strictly
     * greater versions. It relies on the sort in checkUncommittedResources, and it stops at the
     * first record with a different name.
     */
    private List<PackageInfo> getNewerVersions(final PackageInfo info, final int currentIndex) {
        final int size = mAddedPackages.size();
        final List<PackageInfo> result = new ArrayList<PackageInfo>();
        final String name = info.getName();
        final String version = info.getVersionLabel();
        for (int next = currentIndex + 1; next < size; next++) {
            final PackageInfo nextInfo = mAddedPackages.get(next).getInfo();
            if (!name.equalsIgnoreCase(nextInfo.getName())) {
                break;
            }
            if (PackageVersionNumber.compareVersionStrings(nextInfo.getVersionLabel(), version) > 0) {
                result.add(nextInfo);
            }
        }
        return result;
    }

    public List<ActivationPackage> getUncommittedResourcePackages() {
        return mUncommittedResourcePackages;
    }

}
