package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.io.InputStream;
import java.time.LocalDateTime;

/**
 * A server-side resource that can be reloaded from data fetched at its update URL and that reports
 * its version and validity window.
 */
public interface ZorgTTPServerResource {

    /**
     * Load next data / certificate, etc, data to update settings.
     *
     * @param data        to check for valid format and to load.
     * @param contentType to check whether this object supports the contentType
     * @return new version or 0 is no update occurred
     */
    int loadData(InputStream data, String contentType) throws Exception;

    /**
     * @return url used to update the resource that corresponds with this class
     */
    String getUpdateUrl();

    /**
     * @return current version, may be any string
     */
    String getVersion();

    /**
     * @return date for when this instance was loaded
     * Returns null when it is not an applicable option.
     */
    LocalDateTime getValidFrom();

    /**
     * @return Date that this instance will remain valid.
     * Returns null when it is not an applicable option.
     */
    LocalDateTime getInvalidAfter();

    /**
     * @return Additional information.
     */
    String getInformationString();
}
