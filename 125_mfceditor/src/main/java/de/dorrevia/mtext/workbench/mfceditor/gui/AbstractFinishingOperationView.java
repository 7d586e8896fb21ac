/*
 * Serves as the base of each SWT view that shows one finishing operation as an item in an expand
 * bar. The constructor loads the two arrow images and creates a button controller from the
 * operation model and the editor's undo context. makeButtons adds move-up, move-down and remove
 * buttons to a given composite, and their clicks go to that controller. updateButtonsAvailability
 * works only after makeButtons has created the buttons. The expanded state is kept in a field so
 * it survives disposing the expand item.
 */
package de.dorrevia.mtext.workbench.mfceditor.gui;

import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.controller.FinishingOperationControllerButtons;
import de.dorrevia.mtext.workbench.mfceditor.editor.MFCEditor;
import de.dorrevia.mtext.workbench.mfceditor.model.AbstractFinishingOperationModel;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

public abstract class AbstractFinishingOperationView {
	protected MFCEditor mPlugin;
	protected FinishingOperationControllerButtons mButtonsController;

	protected ExpandItem mExpandItem;
	/**
	 * Holds true until disposeExpandItem records the last state of the item.
	 */
	protected boolean mExpanded = true;

	protected Image mArrowUp;
	protected Image mArrowDown;
	protected Composite mButtonsComposite;
	private Button mButtonMoveUp;
	private Button mButtonMoveDown;

	public AbstractFinishingOperationView(MFCEditor plugin, ExpandBar mExpandBar, AbstractFinishingOperationModel model) {
		mPlugin = plugin;
		mButtonsController = new FinishingOperationControllerButtons(model, plugin.getUndoContext());
		mArrowUp = loadImage(mExpandBar.getDisplay(), "arrowUp.png");
		mArrowDown = loadImage(mExpandBar.getDisplay(), "arrowDown.png");
	}

	/**
	 * The resource name is resolved relative to the package of FinishingOperationView rather than
	 * this class. The stream is closed in finally whether or not the Image constructor throws.
	 */
	private static Image loadImage(Display display, String name) {
		InputStream in = FinishingOperationView.class.getResourceAsStream(name);
		try {
			return new Image(display, in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// a failed close is ignored
				}
			}
		}
	}

	public ExpandItem getExpandItem() {
		return mExpandItem;
	}

	public void disposeExpandItem() {
		// The state is read before dispose because a disposed SWT widget can no longer be queried.
		mExpanded = mExpandItem.getExpanded();
		mExpandItem.dispose();
	}

    public abstract void makeNewExpandItem(ExpandBar mExpandBar);
    public abstract AbstractFinishingOperationModel getTripletModel();

    protected void makeButtons(Composite operationComposite)
    {
        mButtonsComposite = new Composite(operationComposite, SWT.NONE);
        // The composite is aligned to the end, grabs spare space and spans two columns of the
        // parent's grid.
        GridData gd = new GridData(SWT.END, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        mButtonsComposite.setLayoutData(gd);
        // Three columns that are not forced to equal width hold the three buttons in one row.
        mButtonsComposite.setLayout(new GridLayout(3, false));

        // move up image button
        mButtonMoveUp = new Button(mButtonsComposite, SWT.PUSH);
        mButtonMoveUp.setImage(mArrowUp);
        mButtonMoveUp.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // The controller receives an offset: -1 for the up button here and 1 for the down
                // button below.
                mButtonsController.moveThisOperation(-1);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }
        });

        // move down image button
        mButtonMoveDown = new Button(mButtonsComposite, SWT.PUSH);
        mButtonMoveDown.setImage(mArrowDown);
        mButtonMoveDown.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                mButtonsController.moveThisOperation(1);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }
        });

        // remove button
        Button buttonRemove = new Button(mButtonsComposite, SWT.PUSH);
        buttonRemove.setText(Messages.getString("FinishingOperationView_Remove"));
        buttonRemove.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                mButtonsController.removeThisOperation();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }
        });
        // Lays out the composite once all three buttons exist, so they are placed in their grid
        // cells.
        mButtonsComposite.layout();
    }

    /**
     * A null argument leaves that button unchanged, so a caller can set one direction only; for
     * example (false, null) disables move-up and leaves move-down as it was. Both buttons must
     * already exist from makeButtons, otherwise this throws a NullPointerException.
     */
    public void updateButtonsAvailability(Boolean up, Boolean down)
    {
        if (up != null) {
            mButtonMoveUp.setEnabled(up);
        }

        if (down != null) {
            mButtonMoveDown.setEnabled(down);
        }
    }

}
