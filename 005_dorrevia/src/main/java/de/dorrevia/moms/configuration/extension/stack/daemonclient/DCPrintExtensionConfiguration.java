/*
 * Holds the settings of a print extension as plain mutable properties with no checks. These are a
 * subscriber id given as a DynamicTypedParameter, a print destination, a printer-dialog flag, the
 * SplitDocumentStatus values to apply on success and on error, and a login id with an encrypted
 * password. The event to call is fixed to the document event through a public final field, and no
 * setter exists for it. toString lists every property, starting with that event, under the label
 * DaemonClientExtensionConfiguration.
 */
package de.dorrevia.moms.configuration.extension.stack.daemonclient;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.extension.stack.DynamicTypedParameter;
import de.dorrevia.moms.dataprovider.runtime.model.status.SplitDocumentStatus;

public class DCPrintExtensionConfiguration {

    private DynamicTypedParameter mSubscriberId;

    private String mPrintDestination;
    private boolean mShowPrinterDialog;


    public DynamicTypedParameter getSubscriberId() {
        return mSubscriberId;
    }

    /**
     * The argument, whatever its name, is stored as the subscriber id.
     */
    public void setSubscriberId(DynamicTypedParameter mUserId) {
        this.mSubscriberId = mUserId;
    }

    public String getPrintDestination() {
        return mPrintDestination;
    }

    public void setPrintDestination(String printDestination) {
        this.mPrintDestination = printDestination;
    }

    public boolean isShowPrinterDialog() {
        return mShowPrinterDialog;
    }

    public void setShowPrinterDialog(boolean showPrinterDialog) {
        this.mShowPrinterDialog = showPrinterDialog;
    }

    /**
     * Starts as STACK_PROCESSING_SUCCESSFUL until setPrintSuccessState replaces it; a null
     * argument is stored as given.
     */
    private SplitDocumentStatus mPrintSuccessState = SplitDocumentStatus.STACK_PROCESSING_SUCCESSFUL;

    public SplitDocumentStatus getPrintSuccessState() {
        return mPrintSuccessState;
    }

    public void setPrintSuccessState(SplitDocumentStatus mPrintSuccessState) {
        this.mPrintSuccessState = mPrintSuccessState;
    }


    /**
     * Starts as ERROR_IN_STACK_PROCESSING; like the success state it can be overwritten with any
     * value, including null.
     */
    private SplitDocumentStatus mPrintErrorState = SplitDocumentStatus.ERROR_IN_STACK_PROCESSING;

    public SplitDocumentStatus getPrintErrorState() {
        return mPrintErrorState;
    }

    public void setPrintErrorState(SplitDocumentStatus mPrintErrorState) {
        this.mPrintErrorState = mPrintErrorState;
    }



    // login credentials
    private String mLoginId;
    /**
     * Stored and returned exactly as given; nothing in this class decrypts or checks it.
     */
    private String mPasswordEncrypted;

    public String getLoginId() {
        return mLoginId;
    }

    public void setLoginId(String mLoginId) {
        this.mLoginId = mLoginId;
    }

    public String getPasswordEncrypted() {
        return mPasswordEncrypted;
    }

    public void setPasswordEncrypted(String mPasswordEncrypted) {
        this.mPasswordEncrypted = mPasswordEncrypted;
    }

    /**
     * hard-coded event to call
     */
    public final StackEvent EVENT_TO_CALL = StackEvent.EVENT_TYPE_DOCUMENT;


    @Override
    public String toString() {
        return "DaemonClientExtensionConfiguration [eventToCall=" + EVENT_TO_CALL + ", subscriberId="
                + mSubscriberId
                + ", printDestination=" + mPrintDestination + ", showPrinterDialog=" + mShowPrinterDialog
                + ", printSuccessState=" + mPrintSuccessState + ", printErrorState=" + mPrintErrorState
                + ", loginId=" + mLoginId + ", passwordEncrypted=" + mPasswordEncrypted + "]";
    }

}
