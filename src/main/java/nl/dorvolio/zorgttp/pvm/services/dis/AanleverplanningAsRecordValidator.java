package nl.dorvolio.zorgttp.pvm.services.dis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactoryImpl;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.impl.dis.DisPakbonValidator;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.pvm.xml.std.HeaderPropertyHandler;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin is responsible for retrieving the username and hitting the aanleverplanning webservice. It will create a ValidationDescription
 * for return in the afterLastRecord method.
 *
 */
public class AanleverplanningAsRecordValidator extends DisPakbonValidator implements PropertiesChangedListener,
        PseudonimizationRecordContextValidator, HeaderPropertyHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AanleverplanningAsRecordValidator.class);

    /**
     * A shared pool of two threads for all instances. A third concurrent call waits in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Written by validate and handleHeaderProperty, and read once in afterLastRecord, which waits
     * on it and then clears it.
     */
    private Future<String> currentWebServiceCall;

    private WizardState wizardState;
    private AanleverplanningValidator aanleverplanningValidator;
    private PropertiesUtil propertiesUtil;
    // index of the aanleverplanning username on the first line of pakbon.txt
    private int usernameIndex;
    /**
     * The username is usernameLength characters starting at usernameIndex (0-based) on the first
     * pakbon line, and is trimmed afterwards.
     */
    private int usernameLength = 14;
    private String defaultUsername;
    private String usernameHeaderProperty = "Header.aanleverplanningUsername";
    private boolean checkAanleverplanning = true;
    /**
     * The base error code: offline uses base + 2 and technical problems use base + 1, so 2050,
     * 2052 and 2051 by default.
     */
    private int aanleverplanningErrorCode = 2050;
    private boolean aanleverplanningErrorFatal = true;
    private ValidationDescriptionFactory validationDescriptionFactory = new ValidationDescriptionFactoryImpl();

    @Override
    public String validate(File packedFile, File unpackedDir) throws IOException {
        // Clear the previous outcome first, so that afterLastRecord does not report an error from
        // an earlier file.
        setValidationError(null);
        currentWebServiceCall = null;
        if (checkAanleverplanning) {
            // The username is set on the shared validator before the task is submitted, so the
            // asynchronous call sees it.
            configureUsernameFromPakbonFile(aanleverplanningValidator, unpackedDir);
            // The question carries the version of this run, as the report shows it.
            Optional.ofNullable(wizardState).map(WizardState::getAppInfo).ifPresent(a -> aanleverplanningValidator.setPvmVersionNumber(a.getAppVersion()));
            currentWebServiceCall = EXECUTOR.submit(() -> aanleverPlanningResult(packedFile, unpackedDir));
        }
        // Returns null at once. The outcome is reported later by afterLastRecord.
        return null;
    }

    void updateWizardState(boolean success) {
        Optional.ofNullable(wizardState).ifPresent(w -> {
            w.setPreProcessingSuccess(success);
            w.setPreProcessingMessageKey("wizard.screen3.aanleverplanning." + (success ? "expected" : "unexpected"));
        });
    }

    /**
     * Runs on an executor thread. It publishes its outcome through setValidationError and the
     * wizard state, not through the return value.
     */
    private String aanleverPlanningResult(File packedFile, File unpackedDir) {
        AanleverplanningResult ar = aanleverplanningValidator.validate(packedFile);
        if (packedFile != null && ar != null) {
            LOGGER.info("Status for {}  is {}", packedFile.getName(), ar.getStatus());
        }
        // A null result would fail here. That exception is caught as ExecutionException and logged
        // in afterLastRecord.
        if (ar.getStatus() == AanleverPlanningResultStatus.EXPECTED) {
            // Aanleverplanning returned status is verwacht
            setValidationError(null);
            updateWizardState(true);
            return null;
        }
        // The validation error will have to be raised in afterLastRecord
        int errorCode = aanleverplanningErrorCode;
        boolean fatalError = aanleverplanningErrorFatal;
        // When offline, sending is switched off. If that succeeds, fatalError keeps the configured
        // value so the user can still override it. It is forced to fatal only when sending could
        // not be switched off.
        if (ar.getStatus() == AanleverPlanningResultStatus.OFFLINE_PVM) {
            // If we are working offline, we can not try to send and data is from an unexpected source, so we will not send it.
            if (!disablePvgSend()) {
                // Do not set this to false if sending was enabled. In that case the user
                // should DECIDE if the validation error is so fatal that he will not override it.
                fatalError = true;
            }
            errorCode = aanleverplanningErrorCode + 2;
        }
        if (ar.getStatus() == AanleverPlanningResultStatus.TECHNICAL_PROBLEM) {
            errorCode = aanleverplanningErrorCode + 1;
        }
        // TECHNICAL_PROBLEM keeps the configured fatality, and NOT_EXPECTED uses the base code.
        setValidationError(createValidationDescription(validationDescriptionFactory, ar, errorCode, fatalError));
        updateWizardState(false);
        return ar.getErrorMessage();
    }

    /**
     * read token from the first line of pakbon.txt
     *
     * @param validator
     *            the validator
     * @param unpackedDir
     *            unpacked directory
     * @throws IOException
     *             if the file does not exist.
     */
    protected void configureUsernameFromPakbonFile(AanleverplanningValidator validator, File unpackedDir) throws IOException {
        try (BufferedReader reader = super.createPakbonReader(unpackedDir)) {

            String firstline = reader.readLine();
            // A missing first line gives a NullPointerException, which is not caught here. A line
            // that is too short ends in the catch block below.
            String userName = firstline.substring(usernameIndex, usernameIndex + usernameLength).trim();
            if (!userName.isEmpty()) {
                LOGGER.debug("Got username '{}' from pakbon.txt.", userName);
                validator.setUserName(userName);
            } else {
                LOGGER.warn("Got no username defaulting to '{}'.", getDefaultUsername());
                validator.setUserName(getDefaultUsername());
            }
        } catch (StringIndexOutOfBoundsException siobe) {
            // Te korte regel in pakbon.txt: ga met een bericht verder met de standaard gebruikersnaam.
            aanleverplanningValidator.setUserName(getDefaultUsername());
            // A short line is not an error: processing continues with the default username.
            String msg = "Hiding exception on too short a line in pakbon.txt for index " + usernameIndex;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(msg, siobe);
            } else {
                LOGGER.info(msg);
            }
        }
    }

    // CSOFF: ParameterNumber
    protected ValidationDescription createValidationDescription(ValidationDescriptionFactory factory, AanleverplanningResult ar, int code,
            boolean fatal) {
        // The source reference is always "1", so this error is attributed to line 1.
        return factory.create(code, null, ar.getErrorMessage(), ar.getErrorDetail(), "1", fatal, null);
    }

    // CSON: ParameterNumber

    @Override
    public void notifyNewProperties(Properties properties) {
        // The username has now been configured, store it as default.
        String newUserName = properties.getProperty(AanleverplanningValidator.USER_NAME_PROPERTY);
        // A missing property sets the default to null.
        setDefaultUsername(newUserName);
    }

    /**
     * Disable sending to the PVG.
     *
     * @return false if no PropertiesUtil is available to disable it.
     */
    boolean disablePvgSend() {
        if (propertiesUtil != null) {
            propertiesUtil.setPvgTryToSend(false);
            return true;
        } else {
            LOGGER.warn("Could not disable PVG send functionality because no PropertiesUtil instance is available in this AanleverplanningAsRecordValidator.");
            return false;
        }
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        return null;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.validationDescriptionFactory = factory;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        // Copied to a local variable because the field can be replaced from another thread through
        // handleHeaderProperty.
        Future<String> task = currentWebServiceCall;
        if (task != null) {
            try {
                // Waits at most 59 seconds, although the message says 60.
                String result = task.get(59L, TimeUnit.SECONDS);
                LOGGER.debug("Result: {}", result);
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.warn("Hiding exception {}", e.getMessage());
            } catch (TimeoutException e) {
                // A timeout is fatal only when no outcome has been recorded yet. Otherwise the
                // error already set is returned.
                if (getValidationError() == null) {
                    throw new RuntimeException("No Aanleverplanning response after 60 seconds.");
                }
            }
            currentWebServiceCall = null;
        }
        return getValidationError();
    }

    /**
     * Set the position of the username in the pakbon.txt.
     *
     * @param usernamePosition
     *            the 1-based position.
     */
    public void setUsernamePosition(int usernamePosition) {
        // The position is 1-based: for example, position 15 becomes index 14.
        this.usernameIndex = usernamePosition - 1;
    }

    /**
     * Set the index of the username in the pakbon.txt.
     *
     * @param usernameIndex
     *            the index, which is one less than the position.
     */
    public void setUsernameIndex(int usernameIndex) {
        this.usernameIndex = usernameIndex;
    }

    /**
     * Set the length of the username in pakbon.txt. If the username is larger, we might miss some valid characters. Most notably the last one, causing
     * us failing to detect situations when the aanlevering goes wrong.
     *
     * @param usernameLength
     *            the length.
     */
    public void setUsernameLength(int usernameLength) {
        this.usernameLength = usernameLength;
    }

    public void setAanleverplanningValidator(AanleverplanningValidator aanleverplanningValidator) {
        this.aanleverplanningValidator = aanleverplanningValidator;
    }

    /**
     * @param defaultUsername
     *            value which is being used. This value might be overridden by the properties file being read.
     */
    public void setDefaultUsername(String defaultUsername) {
        this.defaultUsername = defaultUsername;
    }

    public String getDefaultUsername() {
        return defaultUsername;
    }

    public boolean isCheckAanleverplanning() {
        return checkAanleverplanning;
    }

    /**
     * aanleverplanning check enabled.
     *
     * @param checkAanleverplanning
     *            true or false.
     */
    public void setCheckAanleverplanning(boolean checkAanleverplanning) {
        this.checkAanleverplanning = checkAanleverplanning;
    }

    /**
     * Set the error code to use when an error is encountered during Aanleverplanning checking.
     *
     * @param aanleverplanningErrorCode
     *            the error code.
     */
    public void setAanleverplanningErrorCode(int aanleverplanningErrorCode) {
        this.aanleverplanningErrorCode = aanleverplanningErrorCode;
    }

    /**
     * Inject the properties util helper.
     *
     * @param propertiesUtil
     *            the util instance.
     */
    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    /**
     * @param aanleverplanningErrorFatal
     *            true if the error should be treated as a Fatal error. True by default.
     */
    public void setAanleverplanningErrorFatal(boolean aanleverplanningErrorFatal) {
        this.aanleverplanningErrorFatal = aanleverplanningErrorFatal;
    }

    /**
     * ONLY USED FOR THE WIZARD !
     * 
     * @param wizardState
     *            the wizard screen.
     */
    public void setWizardState(WizardState wizardState) {
        this.wizardState = wizardState;
    }

    /**
     * Set the property path of a HEAD element.
     * 
     * @param usernameHeaderProperty
     *            a longish path
     */
    public void setUsernameHeaderProperty(String usernameHeaderProperty) {
        this.usernameHeaderProperty = usernameHeaderProperty;
    }

    /**
     * As we now get the username from the header, aanleverplanning can happen very early on in processing, in a separate thread from the main
     * processing.
     */
    @Override
    public void handleHeaderProperty(String propertyPath, String value, ProcessingResult result) {
        // We captured a header value, if it is our username value, act on it.
        if (propertyPath.equals(usernameHeaderProperty) && checkAanleverplanning) {
            // The value is trimmed. An empty result falls back to the default username, the same
            // as with the pakbon file.
            String userName = value.trim();
            if (!userName.isEmpty()) {
                LOGGER.debug("Got username '{}' from '{}'.", userName, propertyPath);
                aanleverplanningValidator.setUserName(userName);
            } else {
                LOGGER.warn("Got no username defaulting to '{}'.", getDefaultUsername());
                aanleverplanningValidator.setUserName(getDefaultUsername());
            }
            // The file selected in the wizard stands in for the unpacked file.
            File unpackedFile = (wizardState != null) ? wizardState.getSelectedFile() : new File("pvm_wizard_not_set.xml");
            // Each matching header starts a new call and replaces any pending one, and only the
            // latest call is waited on. The unpacked directory is null, so the task does not
            // depend on it.
            currentWebServiceCall = EXECUTOR.submit(() -> aanleverPlanningResult(unpackedFile, null));
        }
    }
}
