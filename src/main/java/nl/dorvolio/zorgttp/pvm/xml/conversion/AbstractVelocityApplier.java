package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract processor apply the Velocity engine.
 *
 */
public abstract class AbstractVelocityApplier implements ZorgTTPXMLInputFactory {
  /**
   * Receives any exception raised during a merge instead of it being thrown.
   */
  public interface ExceptionSink {
    /**
     * Reports an exception.
     *
     * @param e the exception to report
     */
    void reportException(Exception e);
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractVelocityApplier.class);

  private static final String DEFAULT_CHARSET_VELOCITY_TEMPLATE = "UTF-8";

  /**
   * Translator for the progress tracker message.
   */
  private Translator translator;

  /**
   * Additional properties to add to the Velocity context.
   */
  private Map<String, Object> velocityContributions = new HashMap<>();

  /**
   * The charset of the XML output.
   */
  private String charsetXMLResult = "";

  private WorkingDirService workingDirService;

  /**
   * Reads the merged temporary file back as XML events.
   */
  private ZorgTTPXMLInputFactory inputFactory = new FileZorgTTPXMLInputFactory();

  private Properties velocityProperties = new Properties();

  /**
   * Path to the Velocity template resource file.
   */
  private String templateFile;

  /**
   * The charset of the velocity template.
   */
  private String charsetVelocityTemplate = "";

  /**
   * Translation key for the progress message; translator must be set whenever a tracker is passed.
   */
  private String progressTrackerMessage = "velocityApplier.mergingTemplate";

  private String tempFilePrefix = "vm-";

  /**
   * Create an iterator to be input for the Velocity processing.
   *
   * @param input the input file.
   *
   * @return Object
   */
  protected abstract Object createIterator(File input);

  /**
   * Get the velocity context properties.
   *
   * @param iterator an iterator created by 'createIterator' above
   *
   * @return Map<String, Object>
   */
  protected Map<String, Object> getVelocityApplierSpecificContextProperties(Object iterator) {
    return new HashMap<>();
  }

  @Override
  public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
    updateProgressTrackerMessage(tracker);

    // A failed merge reaches the caller as its exception, so the run ends without sending.
    Exception[] failure = new Exception[1];
    File result = mergeTemplate(createIterator(input), e -> failure[0] = e);
    if (result == null) {
      throw failure[0];
    }
    return inputFactory.createXMLEventReader(result, tracker);
  }

  private void updateProgressTrackerMessage(ProgressTracker tracker) {
    if (tracker != null) {
      // Merge progress cannot be measured, so the tracker is made indeterminate.
      tracker.setDeterministic(false);
      tracker.setMessage(translator.getText(progressTrackerMessage));
    }
  }

  private void logException(Exception e) {
    String type = "";
    if (e instanceof IOException) {
      type = "I/O ";
    }
    if (e instanceof TechErrorException) {
      type = "Technical Error ";
    }
    // The first argument fills the first placeholder and the trailing exception is logged with its
    // stack trace.
    LOGGER.error("{} {}Exception in template {}", e, type, templateFile, e);
  }

  /**
   * Merges the template with the iterator.
   *
   * @param iterator iterator used as data source to relate to the template. Assigned object to the
   *        'rows' Velocity property.
   *
   * @return File
   */
  public File mergeTemplate(Object iterator) {
    // Without an explicit sink, failures are only logged.
    return mergeTemplate(iterator, this::logException);
  }

  /**
   * Merges the template with the iterator.
   *
   * @param iterator iterator used as data source to relate to the template. Assigned object to the
   *        'rows' Velocity property.
   *
   * @param sink to inform of an exception.
   *
   * @return File
   */
  public File mergeTemplate(Object iterator, ExceptionSink sink) {
    try {

      LOGGER.info("Started merging template '{}'. ", templateFile);
      LOGGER.debug("configured charset velocityTemplate: {}", charsetVelocityTemplate);
      LOGGER.debug("configured charset xmlOutput: {}", charsetXMLResult);

      // Must run before the merge so the engine is given a charset; a blank setting is replaced
      // permanently by UTF-8.
      updateCharsetVelocityTemplate();

      VelocityContext ctx = createVelocityContext(iterator);

      VelocityEngine ve = new VelocityEngine();
      // A new engine is created for every merge, using the configured properties.
      ve.init(velocityProperties);

      // A failed merge leaves the temporary file on disk until JVM exit.
      File xmlFile = createTempfile();
      Writer writer = createResultWriter(xmlFile, charsetXMLResult);

      if (!doMergeTemplate(ctx, ve, writer)) {
        return null;
      }

      return xmlFile;
    } catch (Exception exc) {
      if (sink != null) {
        sink.reportException(exc);
      }
    }

    return null;
  }

  private boolean doMergeTemplate(VelocityContext ctx, VelocityEngine ve, Writer writer)
      throws IOException {
    boolean success = false;

    // The try-with-resources closes the writer on every path, including failures.
    try (writer) {
      ve.mergeTemplate(templateFile, charsetVelocityTemplate, ctx, writer);
      writer.flush();
      LOGGER.info("Finished merging template file.");
      success = true;
    } catch (ResourceNotFoundException rnfe) {
      LOGGER.error("{} Cannot find template {}", rnfe, templateFile, rnfe);
      throw rnfe;
    } catch (ParseErrorException pee) {
      LOGGER.error("{} Syntax error in template {}", pee, templateFile);
      throw pee;
    }

    return success;
  }

  private VelocityContext createVelocityContext(Object iterator) {
    Map<String, Object> contextProperties = new HashMap<>();

    // Later puts win: "rows" and "charsetXMLResult" override contributions, and subclass
    // properties override everything.
    contextProperties.putAll(velocityContributions);

    contextProperties.put("rows", iterator);
    contextProperties.put("charsetXMLResult",
        StringUtils.upperCase(!StringUtils.isBlank(charsetXMLResult) ? charsetXMLResult :
            Charset.defaultCharset().name()));

    // add object specific properties
    contextProperties.putAll(getVelocityApplierSpecificContextProperties(iterator));

    return new VelocityContext(contextProperties);
  }

  /**
   * Creates a buffered writer for the Velocity result.
   *
   * @param file file to put the result into.
   *
   * @param charsetName to configure the writer with.
   *
   * @return Writer
   *
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  protected Writer createResultWriter(File file, String charsetName) throws IOException {
    Writer fileWriter;
    // A blank charset writes in the platform default, matching what the context reports to the
    // template.
    if (StringUtils.isBlank(charsetName)) {
      fileWriter = new FileWriter(file);
    } else {
      fileWriter = new OutputStreamWriter(new FileOutputStream(file), charsetName);
    }

    return new BufferedWriter(fileWriter);
  }

  private void updateCharsetVelocityTemplate() {
    // default charset for Velocity
    if (StringUtils.isBlank(charsetVelocityTemplate)) {
      charsetVelocityTemplate = DEFAULT_CHARSET_VELOCITY_TEMPLATE;
      LOGGER.debug("no velocity template charset configured, using default: {}",
          DEFAULT_CHARSET_VELOCITY_TEMPLATE);
    }
  }

  protected File createTempfile() throws TechErrorException, IOException {
    // Without a working-directory service the system temp directory is used.
    File dir = workingDirService == null ? null : workingDirService.getWorkingDir();
    File tmpFile = File.createTempFile(tempFilePrefix, ".xml", dir);
    tmpFile.deleteOnExit();

    return tmpFile;
  }

  public void setTranslator(Translator translator) {
    this.translator = translator;
  }

  public void setVelocityContributions(Map<String, Object> contributions) {
    velocityContributions = contributions;
  }

  public void setCharsetXMLResult(String charsetXMLResult) {
    this.charsetXMLResult = charsetXMLResult;
  }

  public void setWorkingDirService(WorkingDirService workingDirService) {
    this.workingDirService = workingDirService;
  }

  public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
    this.inputFactory = inputFactory;
  }

  public void setVelocityProperties(Properties velocityProperties) {
    this.velocityProperties = velocityProperties;
  }

  public void setTemplateFile(String templateFile) {
    this.templateFile = templateFile;
  }

  public void setCharsetVelocityTemplate(String charsetVelocityTemplate) {
    this.charsetVelocityTemplate = charsetVelocityTemplate;
  }

  public void setProgressTrackerMessage(String progressTrackerMessage) {
    this.progressTrackerMessage = progressTrackerMessage;
  }

  public void setTempFilePrefix(String tempFilePrefix) {
    this.tempFilePrefix = tempFilePrefix;
  }
}
