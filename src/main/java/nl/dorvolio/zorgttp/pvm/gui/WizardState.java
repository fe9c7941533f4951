package nl.dorvolio.zorgttp.pvm.gui;

import java.io.File;

import nl.dorvolio.zorgttp.pvm.core.AppInfo;

/**
 * The state of the current run, shared between the processor and the user interface.
 * <p>
 * Validation result: 0 not set, 1 ok, 2 errors, 3 fatal errors, 4 technical error.
 * Sending result: 0 not sent, 1 sent, 2 uploading error, 3 fatal errors, 4 technical error,
 * 6 declined by the user.
 */
public class WizardState {
    private File selectedFile;
    private AppInfo appInfo;
    private String reportLocation;
    private int validationResult;
    private int sendingResult;
    /**
     * True by default, so a run without a pre-processing step counts as successful.
     */
    private boolean preProcessingSuccess = true;
    private String preProcessingMessageKey;
    private String uploadingMsg;

    public WizardState() {
    }

    /**
     * A fresh state for another run on the same selection.
     */
    public WizardState(WizardState other) {
        this.selectedFile = other.selectedFile;
        this.appInfo = other.appInfo;
        this.reportLocation = other.reportLocation;
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public String getReportLocation() {
        return reportLocation;
    }

    public void setReportLocation(String reportLocation) {
        this.reportLocation = reportLocation;
    }

    public int getValidationResult() {
        return validationResult;
    }

    public void setValidationResult(int validationResult) {
        this.validationResult = validationResult;
    }

    public int getSendingResult() {
        return sendingResult;
    }

    public void setSendingResult(int sendingResult) {
        this.sendingResult = sendingResult;
    }

    public void setPreProcessingSuccess(boolean preProcessingSuccess) {
        this.preProcessingSuccess = preProcessingSuccess;
    }

    public void setPreProcessingMessageKey(String preProcessingMessageKey) {
        this.preProcessingMessageKey = preProcessingMessageKey;
    }

    public String getUploadingMsg() {
        return uploadingMsg;
    }

    public void setUploadingMsg(String uploadingMsg) {
        this.uploadingMsg = uploadingMsg;
    }
}
