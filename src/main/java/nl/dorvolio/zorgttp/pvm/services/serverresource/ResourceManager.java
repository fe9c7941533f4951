/*
 * Loads a ZorgTTPServerResource from a local cache file, refreshes that file over HTTP when it is
 * older than an age threshold, and falls back to a configured default URL when the cache is
 * missing, unreadable or outside its validity period. A cache properties file in the application
 * data directory records the data file, its source URL, protection type and timestamp.
 * initializeRegister drives loading: attemptLocalCacheFirst, then thenResortToFactoryDefaults on
 * failure. Each opened stream sets plainTextResource, and later signer checks are skipped when it
 * is true. beforeFirstRecord and validate(File) trigger initialization from the processing
 * pipeline and report load, signer or expiry problems.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.FileValidator;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.crypto.impl.CmsSecuredInputStream;
import nl.zorgttp.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.zorgttp.core.crypto.impl.CmsSecuredStreamException;
import nl.zorgttp.core.crypto.impl.JavaKeystore;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for managing {@link ZorgTTPServerResource} objects. Contains functionality for fetching the resource
 * via http (see {@link #updateCache()}), saving the resource from an {@link InputStream} in the local cache and reading
 * headers, resources and signer from the local cache in order to load them into the ZorgTTPServerResource object.
 *
 * configuration properties:
 *
 * initializeOnFirstRecordEnabled: True initializes the ResourceManager resource during PVG initialisation. Default:
 * true.
 *
 * initializeOnFileEnabled: True initializes the ResourceManager resource during PVG run. Default: true.
 *
 * initFailureXXX: values to be used for ValidationDescription to report on resource initialisation failure.
 */
public class ResourceManager implements PseudonimizationRecordContextValidator, PropertiesChangedListener,
    FileValidator, ReportContributor
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

  /**
   * Converts cacheAgeThresholdInMinutes to milliseconds in skipUpdate.
   */
  private static final long ONE_MINUTE_MILLIS = 60 * 1000;
  /**
   * Property keys read in notifyNewProperties; they supply the keystore that wrapWithDecryption
   * uses.
   */
  private static final String P12_FILE_PROPERTY = "pvg.p12file";
  private static final String P12_PASSWORD_PROPERTY = "pvg.p12password";

  /**
   * Receives every loadData call; its update URL, validity dates and version drive updates and
   * reporting.
   */
  private ZorgTTPServerResource managedResource;
  private String factoryDefaultUrl;
  /**
   * Passed unchanged to every loadData call.
   */
  private String selector;
  /**
   * Cache data file in use; set by localCachePresent and downloadData, cleared by purgeCache; its
   * modification time decides in skipUpdate whether a refresh is due.
   */
  private File local;
  /**
   * Set only by readSigner, and only when the stream is a CmsSecuredInputStream, so plain loads
   * keep the earlier value.
   */
  private Certificate signer;
  /**
   * Reset to false by fromCache and fromDefault and set true only when they return an unwrapped
   * stream; while true, signer validation is skipped.
   */
  private boolean plainTextResource = false;
  private PropertiesUtil propertiesUtil;
  private PVMRunnerContextConfigurer contextConfigurer;
  private boolean initializeOnFirstRecordEnabled = true;
  private boolean initializeOnFileEnabled = true;
  private ValidationDescriptionFactory descrFactory;
  private int initFailureCode = 1301;
  /**
   * Cleared by initializeRegister on each run and set to the error message only when both factory
   * default attempts fail; beforeFirstRecord reports it when no version was loaded.
   */
  private String initFailureMsg = "data kon niet worden ingelezen.";
  private String initFailureReason;
  private boolean initFailureFatal = true;
  private int outOfDateCode = 1302;
  private String outOfDateMsg = "data niet langer geldig.";
  private boolean outOfDateFatal = true;
  private HttpProxyClient httpProxyClient;
  private String keyStoreFilePath;
  private String keyStorePassword;
  /**
   * Combined with a 15 second floor in skipUpdate.
   */
  private long cacheAgeThresholdInMinutes = 60l;
  private String resourceTitle;
  /**
   * Stored as "protection" in the cache properties by downloadData; fromCache reads it back to
   * choose between plain and wrapped reading.
   */
  protected String protectionType = "zorgttp";

  /**
   * Try to get the managed resource first from local cache, then as a download via its url from ZVA. If that fails then
   * try as a provider initialization file from factoryDefaultUrl. If that fails then nothing is loaded. No exceptions
   * are thrown from this method.
   */
  public void initializeRegister()
  {
    Exception cacheFailure = null;
    // Cleared so that any message left afterwards comes from this run's factory default failure.
    initFailureMsg = null;
    // Returns null on success, otherwise the exception that made the cache unusable.
    cacheFailure = attemptLocalCacheFirst();
    if (cacheFailure != null)
    {
      LOGGER.info("Factory default because: {}", cacheFailure.getMessage());
      thenResortToFactoryDefaults();
    }
  }

  /**
   * Remove the local cache file and forget the loaded cache file and signer.
   */
  public void purgeCache()
  {
    // Only the data file named in the cache properties is deleted; the properties file stays, so
    // localCachePresent afterwards depends on the data file being gone.
    Properties cacheProps = loadCacheProperties();
    if (cacheProps != null)
    {
      String filename = cacheProps.getProperty("file");
      if (filename != null)
      {
        LOGGER.info("Removing {}", filename);
        File cache = new File(filename);
        // A missing, non-file or read-only path is only logged, not deleted.
        if (cache.exists() && cache.isFile() && cache.canWrite())
        {
          try
          {
            Files.delete(cache.toPath());
          }
          catch (IOException ioe)
          {
            LOGGER.error("Failed to delete {}: {}", cache.getPath(), ioe.getMessage());
          }
        }
        else
        {
          LOGGER.error("Cannot delete {} exist={}, file={}, writable={}", cache.getPath(), cache.exists(), cache.isFile(),
              cache.canWrite());
        }
      }
    }
    else
    {
      LOGGER.info("No cache to purge.");
    }
    // Cleared whether or not deletion succeeded, so a later localCachePresent must find the file
    // again.
    local = null;
    signer = null;
  }

  /**
   * @return certificate of current signer of managed resource, null if resource is not (yet) loaded
   */
  public Certificate getSigner()
  {
    return signer;
  }

  /**
   * @return certificate info of current signer of managed resource, null if resource is not (yet) loaded.
   */
  public CertificateInfo getSignerInfo()
  {
    CertificateInfo result = null;
    // Also false for a null signer, giving a null result.
    if (signer instanceof X509Certificate)
      result = new CertificateInfo((X509Certificate) signer);
    return result;
  }

  /**
   * @return used selector for data optimisation.
   */
  public String getSelector()
  {
    return selector;
  }

  private Exception attemptLocalCacheFirst()
  {
    // Sets local as a side effect when the cached data file exists.
    if (localCachePresent())
    {
      try
      {
        // The cached data is loaded before updating because updateCache asks the loaded resource
        // for its update URL.
        try (InputStream is = fromCache())
        {
          int count = managedResource.loadData(is, selector);
          LOGGER.debug("Read {} from cache.", count);
          // The signer is taken from the same stream after loadData has read it.
          readSigner(is);
        }
        boolean updated = false;
        try
        {
          // A failed update is only logged, so the already loaded cache data stays in use.
          updated = updateCache();
        }
        catch (IOException | URISyntaxException e)
        {
          LOGGER.warn("Updating local cache failed: {}", e.getMessage());
        }
        if (updated)
        {
          // After a successful download the new cache file is loaded over the old data.
          try (InputStream is = fromCache())
          {
            int count = managedResource.loadData(is, selector);
            LOGGER.debug("Read {} after update cache.", count);
            readSigner(is);
          }
        }

        // Any exception in this block, including an expired or not yet valid resource, purges the
        // cache and is returned so the caller falls back to factory defaults.
        requireValid(managedResource);
        return null;
      }
      catch (Exception e)
      {
        purgeCacheIgnoringExceptions();
        return e;
      }
    }
    // No cache counts as a failure so initializeRegister moves on to the defaults.
    return new RuntimeException("No local cache");
  }

  /**
   * Keeps a failing purge from cutting short the fallback path.
   */
  private void purgeCacheIgnoringExceptions()
  {
    try
    {
      purgeCache();
    }
    catch (RuntimeException rte)
    {
      LOGGER.warn("Ignoring exception during cache purge: {}", rte.getMessage());
    }
  }

  private void thenResortToFactoryDefaults()
  {
    // At most two attempts: 0 then 1. For a file: URL, attempt 0 decrypts and attempt 1 reads
    // plain text; for other URLs both attempts download. Example: a plain file default fails at 0
    // in wrapWithDecryption, attempts becomes 1, then opens plain with plainTextResource true and
    // no signer check.
    int attempts = 0;
    while (true)
    {
      // Each attempt starts from an empty cache.
      purgeCacheIgnoringExceptions();
      try (InputStream is = fromDefault(attempts))
      {
        int count = managedResource.loadData(is, selector);
        LOGGER.debug("Read {}.", count);
        // A rejected signer is thrown here and counts as a failed attempt like a read error.
        exceptionOnInvalidSigner(is);
      }
      catch (Exception e)
      {
        // Only the second failure ends the loop.
        if (attempts > 0)
        {
          LOGGER.warn("Resource initialization failure", e);
          initFailureMsg = e.getMessage();
          // A failed plain attempt loaded no plain text, so the signer is still checked.
          plainTextResource = false;
          // The second failure is final; initFailureMsg then carries its message.
          break;
        }
        else
        {
          LOGGER.info("Attempt {} failed: {}, retrying...", attempts, e.getMessage());
          attempts++;
        }
        // Retries with the next attempt number.
        continue;
      }
      try
      {
        // The defaults loaded; an update from the network is optional and its failure is only
        // logged.
        if (updateCache())
          try (InputStream is = fromCache())
          {
            int count = managedResource.loadData(is, selector);
            LOGGER.debug("Read {} after update.", count);
            readSigner(is);
          }
      }
      catch (Exception e)
      {
        if (LOGGER.isDebugEnabled())
          LOGGER.warn("Updating local cache failed: {}", e.getMessage(), e);
        else
          LOGGER.warn("Updating local cache failed: {}", e.getMessage());
      }
      break;
    }
  }

  private void exceptionOnInvalidSigner(InputStream is) throws IOException
  {
    // Remembered so a rejected signer is not kept after the exception.
    Certificate previousSigner = signer;
    boolean reset = true;
    try
    {
      readSigner(is);
      // The cast selects the String-returning validateSigner overload.
      String verdict = plainTextResource ? null : validateSigner(signer, (File) null, resourceTitle);
      if (verdict != null)
        throw new IOException("Signer problem: " + verdict);
      reset = false;
    }
    finally
    {
      // Restores the earlier signer whenever reading or validation did not finish.
      if (reset)
        signer = previousSigner;
    }
  }

  private void requireValid(ZorgTTPServerResource resource)
  {
    LocalDateTime now = LocalDateTime.now();
    // Validity window check: a resource whose validFrom lies ahead, or whose invalidAfter has
    // passed, is rejected with its information string in the message.
    if (resource.getValidFrom().isAfter(now))
      throw new RuntimeException("Not yet valid." + "(" + resource.getInformationString() + ")");
    if (resource.getInvalidAfter().isBefore(now))
      throw new RuntimeException("Cache content expired. (" + resource.getInformationString() + ")");
  }

  @SuppressWarnings("resource")
  InputStream fromDefault(int attempt) throws IOException
  {
    // Reset first so a failed attempt never leaves the plain flag set from an earlier stream.
    plainTextResource = false;
    URI url;
    try
    {
      url = new URI(factoryDefaultUrl);
    }
    catch (URISyntaxException e)
    {
      throw new IOException("Cannot handle URL " + factoryDefaultUrl, e);
    }
    if ("file".equals(url.getScheme()))
    {
      // Attempt 0 reads the file as protected content; any later attempt reads it as plain text.
      if (attempt == 0)
      {
        LOGGER.debug("Trying with decryption");
        return wrapWithDecryption(url.toURL().openStream());
      }
      LOGGER.debug("Trying plain");
      plainTextResource = true;
      return url.toURL().openStream();
    }
    // Non-file URLs are downloaded into a new cache file and read through fromCache, which applies
    // the stored protection type.
    if (downloadData(url))
      return fromCache();
    throw new FileNotFoundException("Cannot load default.");
  }

  /**
   * Download data from url, saving a timestamp, url and cache content as the new cache. downloadData throws exception
   * and generated no cache content if the reply does not match the expectations of the parameters.
   */
  boolean downloadData(URI url) throws IOException
  {
    // Without a proxy client no download is possible, which makes every non-file default attempt
    // fail.
    if (httpProxyClient == null)
    {
      throw new IOException("Cannot download from " + url + " without HttpProxyClientFactory");
    }
    Properties cacheProps = new Properties();
    cacheProps.setProperty("url", url.toString());
    cacheProps.setProperty("protection", protectionType);
    // Temporary file in the application data directory named from the title, for example title
    // "abc" gives abc-<random>.bin; local points at it before any data arrives.
    local = File.createTempFile(resourceTitle + "-", ".bin", new File(propertiesUtil.getAppDataDir()));
    cacheProps.setProperty("file", local.toString());
    InputStream fromNet = null;
    OutputStream toFile = null;
    try (CloseableHttpClient client = httpProxyClient.createHttpClient())
    {
      HttpGet method = new HttpGet(url);
      CloseableHttpResponse response = client.execute(method);
      // Any status other than 200 throws, so the cache properties are not rewritten and still name
      // the previous file.
      if (response.getCode() != HttpStatus.SC_OK)
      {
        LOGGER.info("Failed to get data from url {}, status: {}", url, response.getReasonPhrase());
        throw new IOException("Download failed: " + response.getReasonPhrase());
      }
      fromNet = response.getEntity().getContent();
      // Both streams are closed in the finally block, output first; the client is closed by
      // try-with-resources.
      toFile = new FileOutputStream(local);
      IOUtils.copy(fromNet, toFile);
    }
    finally
    {
      if (toFile != null)
        toFile.close();
      if (fromNet != null)
        fromNet.close();
    }
    // Properties are saved only after the copy completed, making the new file the cache.
    cacheProps.setProperty("timestamp", LocalDateTime.now().toString());
    saveCacheProperties(cacheProps, "Resource manager " + resourceTitle);
    return true;
  }

  private boolean localCachePresent()
  {
    Properties cacheProps = loadCacheProperties();
    if (cacheProps == null)
      return false;
    // A properties file without a file entry leaves local as it was.
    if (cacheProps.getProperty("file") != null)
    {
      File data = new File(cacheProps.getProperty("file"));
      if (data.exists() && data.isFile())
        local = data;
    }
    // True only when local names an existing regular file.
    return (local != null && local.exists() && local.isFile());
  }

  private String getCachePropertiesFilename()
  {
    // Runs of spaces become one underscore: "Server  Data" gives Server_Data-cache.properties.
    return (resourceTitle + "-cache.properties").replaceAll(" +", "_");
  }

  Properties loadCacheProperties()
  {
    // Returns null when no cache properties exist; localCachePresent treats that as no cache.
    return propertiesUtil.loadProperties(getCachePropertiesFilename());
  }

  Properties saveCacheProperties(Properties props, String comment)
  {
    propertiesUtil.saveProperties(props, new File(propertiesUtil.getAppDataDir(), getCachePropertiesFilename()),
        comment);
    return props;
  }

  InputStream fromCache() throws IOException
  {
    LOGGER.debug("Loading from cache");
    plainTextResource = false;
    Properties cacheProps = loadCacheProperties();
    if (cacheProps.getProperty("file") != null)
    {
      File data = new File(cacheProps.getProperty("file"));
      // A missing protection entry is treated as plain text.
      String protection = cacheProps.getProperty("protection", "plaintext");
      if ("plaintext".equals(protection))
      {
        LOGGER.debug("Plain data from file {}", data.getPath());
        plainTextResource = true;
        // Plain data is returned without wrapping, so readSigner leaves the signer unchanged.
        return new FileInputStream(data);
      }
      else if ("zorgttp".equals(protection)
          || "zorgttp:signed".equals(protection))
      {
        LOGGER.debug("Protected data from file {}", data.getPath());
        return wrapWithDecryption(new FileInputStream(data));
      }
    }
    // Also reached for a protection value other than the three handled.
    throw new FileNotFoundException("Cache file not found (see " + getCachePropertiesFilename() + ")");
  }

  @SuppressWarnings("resource")
  protected InputStream wrapWithDecryption(InputStream rawStream) throws IOException
  {
    try
    {
      // Uses the keystore path and password last set by notifyNewProperties or the setters.
      return new CmsSecuredInputStreamFactory().openStream(rawStream,
          new JavaKeystore(keyStoreFilePath, keyStorePassword));
    }
    catch (CmsSecuredStreamException e)
    {
      // Closes the raw stream so a failed wrap does not leave the file open.
      rawStream.close();
      throw e;
    }
  }

  /**
   * @return true if update/cache is done
   */
  boolean updateCache() throws IOException, URISyntaxException
  {
    // Read before downloading because downloadData overwrites the properties file, and the old
    // file name is needed to delete it.
    Properties prev = loadCacheProperties();
    if (skipUpdate())
      return false;
    // The loaded resource's own update URL wins; otherwise the URL the cache was last fetched from
    // is used.
    String update = managedResource.getUpdateUrl();
    if (update == null)
    {
      LOGGER.debug("No update location in data.");
      update = (prev == null) ? null : prev.getProperty("url");
    }
    if (update == null)
    {
      LOGGER.warn("No update location.");
      return false;
    }
    // Throws on failure, so a failed download neither deletes the old file nor returns true.
    downloadData(new URI(update));
    if (prev != null)
    {
      // Falls back to a name built from the title when the previous properties lack a file entry.
      File old = new File(prev.getProperty("file", resourceTitle + "-wopper.bin"));
      LOGGER.debug("Obsolete previous cache file: {}", old.getPath());
      if (!old.exists() || !old.canWrite())
        LOGGER.warn("Cannot delete {}", old.getPath());
      else
      if (!old.delete())
        LOGGER.error("Failed to  delete {}", old.getPath());
    }
    return true;
  }

  private boolean skipUpdate()
  {
    // Without a current file an update is always attempted.
    if (local == null)
    {
      LOGGER.warn("Updating cache without previous file.");
    }
    else
    {
      // Clamped at zero so a modification time in the future counts as just updated.
      long millisAge = Math.max(0, System.currentTimeMillis() - local.lastModified());
      // Example: a threshold of 60 minutes gives 3,600,000 ms, and a file changed 10 minutes ago
      // (600,000 ms) is skipped; a threshold of 0 still gives a 15,000 ms minimum.
      if (millisAge < Math.max(15 * 1000, ONE_MINUTE_MILLIS * cacheAgeThresholdInMinutes))
      {
        LOGGER.debug("Recently updated.");
        return true;
      }
    }
    return false;
  }

  private void readSigner(InputStream is)
  {
    // Only CMS-wrapped streams expose a signer; other streams leave it unchanged.
    if (is instanceof CmsSecuredInputStream)
    {
      X509Certificate cert = ((CmsSecuredInputStream) is).findSigner();
      LOGGER.info("Resource content signed by: {}", new CertificateInfo(cert).getSubjectCN()); //$NON-NLS-1$
      this.signer = cert;
    }
  }

  public void setFactoryDefaultUrl(String factoryDefaultUrl)
  {
    this.factoryDefaultUrl = factoryDefaultUrl;
  }

  /**
   * @param selector used in data optimisation.
   */
  public void setSelector(String selector)
  {
    this.selector = selector;
  }

  public void setPropertiesUtil(PropertiesUtil propUtil)
  {
    this.propertiesUtil = propUtil;
  }

  @Override
  public ValidationDescription validate(PseudonimizationRecordContext pc)
  {
    // No per-record check is made.
    return null;
  }

  @Override
  public void setValidationDescriptionFactory(ValidationDescriptionFactory factory)
  {
    descrFactory = factory;
  }

  @Override
  public ValidationDescription beforeFirstRecord()
  {
    // With initialization disabled, the checks below still apply to whatever resource is already
    // loaded.
    if (initializeOnFirstRecordEnabled)
    {
      initializeRegister();
      // Returns the subclass signer verdict before any version or expiry check.
      ValidationDescription error = plainTextResource ? null : validateSigner(signer, descrFactory, resourceTitle);
      if (error != null)
        return error;
    }
    else
      LOGGER.debug("Not initializing resource");
    String headerVersion = managedResource.getVersion();
    // A missing version means nothing was loaded; the reported message is the one from the failed
    // defaults, or null.
    if (headerVersion == null)
      return descrFactory.create(initFailureCode, null, initFailureMsg, initFailureReason, "", initFailureFatal, null);
    if (managedResource.getInvalidAfter().isBefore(LocalDateTime.now()))
    {
      // The expiry date is reported as day-month-year text in the reason field.
      return descrFactory.create(outOfDateCode, null, outOfDateMsg, DateTimeFormatter.ofPattern("dd-MM-yyyy").format(managedResource.getInvalidAfter()),
        "", outOfDateFatal, null);
    }
    return null;
  }

  /**
   * Hook for signer checks during first-record validation; returns null here and is overridden in
   * subclasses.
   */
  protected ValidationDescription validateSigner(Certificate signer, ValidationDescriptionFactory descrFactory, String resourceTitle)
  {
    return null;
  }

  @Override
  public ValidationDescription afterLastRecord()
  {
    return null;
  }

  public void setInitializeOnFirstRecordEnabled(boolean initializeOnFirstRecordEnabled)
  {
    this.initializeOnFirstRecordEnabled = initializeOnFirstRecordEnabled;
  }

  public void setHttpProxyClient(HttpProxyClient httpProxyClient)
  {
    this.httpProxyClient = httpProxyClient;
  }

  public void setInitFailureCode(int initFailureCode)
  {
    this.initFailureCode = initFailureCode;
  }

  public void setInitFailureMsg(String initFailureMsg)
  {
    this.initFailureMsg = initFailureMsg;
  }

  public void setInitFailureReason(String initFailureReason)
  {
    this.initFailureReason = initFailureReason;
  }

  public void setInitFailureFatal(boolean initFailureFatal)
  {
    this.initFailureFatal = initFailureFatal;
  }

  public void setOutOfDateCode(int outOfDateCode)
  {
    this.outOfDateCode = outOfDateCode;
  }

  public void setOutOfDateMsg(String outOfDateMsg)
  {
    this.outOfDateMsg = outOfDateMsg;
  }

  public void setOutOfDateFatal(boolean outOfDateFatal)
  {
    this.outOfDateFatal = outOfDateFatal;
  }

  /**
   * Called by the bound context configurer; both values are replaced, so an absent property clears
   * its value.
   */
  public void notifyNewProperties(Properties properties)
  {
    LOGGER.debug("Grabbing p12");
    String keyStoreFilePath = properties.getProperty(P12_FILE_PROPERTY);
    setKeyStoreFilePath(keyStoreFilePath);
    String keyStorePassword = properties.getProperty(P12_PASSWORD_PROPERTY);
    setKeyStorePassword(keyStorePassword);
  }

  public void setKeyStoreFilePath(String keyStoreFilePath)
  {
    this.keyStoreFilePath = keyStoreFilePath;
  }

  public void setKeyStorePassword(String keyStorePassword)
  {
    this.keyStorePassword = keyStorePassword;
  }

  /**
   * Sets age threshold in minutes to decide if a cache update is required. The effective threshold is never less
   * than 15 seconds.
   *
   * @param cacheAgeThresholdInMinutes
   */
  public void setCacheAgeThresholdInMinutes(long cacheAgeThresholdInMinutes)
  {
    this.cacheAgeThresholdInMinutes = cacheAgeThresholdInMinutes;
  }

  public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer)
  {
    // Binds only for a new, different configurer, so setting the same one again does not register
    // twice.
    if (contextConfigurer != null && this.contextConfigurer != contextConfigurer)
    {
      LOGGER.debug("Binding to {} for property changes", contextConfigurer);
      contextConfigurer.bindPropertyChangeListener(this);
    }
    this.contextConfigurer = contextConfigurer;
  }

  public void setResourceTitle(String resourceTitle)
  {
    this.resourceTitle = resourceTitle;
  }

  public void setManagedResource(ZorgTTPServerResource managedResource)
  {
    this.managedResource = managedResource;
  }

  public void setInitializeOnFileEnabled(boolean initializeOnFileEnabled)
  {
    this.initializeOnFileEnabled = initializeOnFileEnabled;
  }

  @Override
  public String validate(File file) throws IOException, TechErrorException
  {
    if (initializeOnFileEnabled)
    {
      // A full initialization, including cache update, runs for each validated file.
      initializeRegister();
      return plainTextResource ? null : validateSigner(signer, file, resourceTitle);
    }
    else
    {
      LOGGER.debug("Not initializing resource");
    }
    return null;
  }

  /**
   * Hook for signer checks during file validation, returning a message or null; returns null here
   * and is overridden in subclasses.
   */
  protected String validateSigner(Certificate signer, File file, String resourceTitle)
  {
    return null;
  }

  @Override
  public String addContribution(Map<String, Object> reportContext)
  {
    // Key from the title with non-alphanumeric runs turned into underscores: "My Res" gives
    // My_ResManager, a blank title gives resourceManager.
    String key = StringUtils.defaultIfBlank(resourceTitle, "resource");
    key = key.replaceAll("[^a-zA-Z0-9]+", "_") + "Manager";
    HashMap<String,Object> map = new HashMap<>();
    if (managedResource != null)
    {
      putIfNotNull(map, "resource", managedResource);
      putIfNotNull(map, "version", managedResource.getVersion());
      putIfNotNull(map, "info", managedResource.getInformationString());
      putIfNotNull(map, "invalidAfter", managedResource.getInvalidAfter());
    }
    // Null values are left out of the contributed map.
    putIfNotNull(map, "self", this);
    putIfNotNull(map, "signer", getSigner());
    putIfNotNull(map, "signerInfo", getSignerInfo());
    reportContext.put(key, map);
    return key;
  }

  Map<String,Object> putIfNotNull(Map<String,Object> map, String key, Object value)
  {
    if (value != null)
      map.put(key, value);
    return map;
  }
}
