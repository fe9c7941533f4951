/*
 * Settings tab that hosts the TRES interaction panel. The setters collect the translator, HTTP
 * client, properties utility, credentials, file extensions, default encoding and encryption flag;
 * they must be called before the first createComponent. That first call builds the panel once. It
 * gives the panel a property handler for a per-user properties file and seeds the model's
 * credentials and encryption flag. Later calls only refresh the panel through updateModelAndView.
 * The tab has no submit step: validate returns null and onSubmit does nothing. main shows the tab
 * alone in a frame.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nl.dorvolio.zorgttp.core.util.PropertyHandler;
import nl.dorvolio.zorgttp.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.zorgttp.core.i18n.ITranslator;
import nl.zorgttp.core.util.http.HttpProxyClient;
import nl.zorgttp.gui.swing.settings.AbstractSettingsTab;

/**
 * Settings tab for decrypting TRES encrypted values in text.
 */
public class TRESInteractionTab extends AbstractSettingsTab {

  public static final String TITLE_KEY = "tab.tres.title";
  public static final String TOOLTIP_KEY = "tab.tres.tooltip";
  /**
   * Per-user properties file, created in the application data directory.
   */
  private static final String PROPERTY_FILE_NAME = ".tres.properties";
  
  /**
   * Defaults to the user's home directory when the properties file has no value.
   */
  static final String LAST_DIRECTORY_KEY = "tres.lastDirectory";

  static final String MAX_BATCH_SIZE_KEY = "tres.maxBatchSize";

  private ITranslator translator;
  private TRESInteractionPanel panel;
  private HttpProxyClient httpClientFactory;
  private PropertiesUtil propertiesUtil;
  private PropertyHandler propertyHandler;
  private String[] extensions = new String[]{"txt", "csv", "xml"};
  /**
   * The JVM default charset name, taken when the tab is constructed.
   */
  private String defaultEncoding = Charset.defaultCharset().displayName();
  /**
   * Reaches the model only in the first createComponent; changes made after that are not passed
   * on.
   */
  private boolean encryptionAllowed = true;

  private String username;
  private String password;
  private String serverUrl;
  private String server;
  private String project;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitleKey() {
    return TRESInteractionTab.TITLE_KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTooltipKey() {
    return TRESInteractionTab.TOOLTIP_KEY;
  }

  @Override
  public boolean isSubmitButtonEnabled() {
    // Always false, since the tab has nothing to submit.
    return false;
  }

  @Override
  public JComponent createComponent(Properties userProperties) {
    // The panel is created once, so setters called afterwards do not change the existing panel.
    if (panel == null) {
      // Without a properties utility, propertyHandler stays null and the panel receives null.
      if (propertiesUtil != null) {
        Properties defaults = new Properties();
        defaults.setProperty(LAST_DIRECTORY_KEY, System.getProperty("user.home"));
        propertyHandler = new PropertyHandler(propertiesUtil.getAppDataDir(), PROPERTY_FILE_NAME, defaults, "TRES Interaction tab");
      }
      panel = new TRESInteractionPanel(translator, httpClientFactory, extensions, propertyHandler, defaultEncoding);
      // The argument order matters: server is passed as the domain, and serverUrl comes last.
      panel.getModel().createCredentials(username, password, project, server, serverUrl);
      panel.getModel().setEncryptionAllowed(encryptionAllowed);
    }
    // Runs on every call, including the first.
    panel.updateModelAndView();
    return panel;
  }

  @Override
  public List<String> validate() {
    // No validation messages.
    return null;
  }

  @Override
  public void onSubmit(Properties userProperties) {
  }

  public void setTranslator(ITranslator iTranslator) {
    translator = iTranslator;
  }
  
  public void setHttpClientFactory(HttpProxyClient iClientFactory) {
    httpClientFactory = iClientFactory;
  }
  
  public void setPropertiesUtil(PropertiesUtil iPropertiesUtil) {
    propertiesUtil = iPropertiesUtil;
  }

  public void setEncryptionAllowed(boolean iEncryptionAllowed){
    encryptionAllowed = iEncryptionAllowed;
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        PasswordDecryptingPropertyPlaceholderConfigurer decrypter = new PasswordDecryptingPropertyPlaceholderConfigurer();
        // Marks "passwd" as an encrypted key; the same key is later used in convert with an
        // "encrypted:"-prefixed value.
        decrypter.setExpectedCryptedKeys(Collections.singletonList("passwd"));
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setTitle("Test TRES tab");
        frame.setSize(800, 600);
        TRESInteractionTab tab = new TRESInteractionTab();
        tab.setHttpClientFactory(new HttpProxyClient());
        tab.setEncryptionAllowed(false);
        // The system property tres.url overrides the default server address.
        tab.setServerUrl(System.getProperty("tres.url", "https://tres-a.pseudo-service.example/"));
        tab.setServer("pseudo-service.example");
        tab.setProject("JAVA_UNITTEST_A");
        tab.setUsername("user_A");
        String wachtwoordB64 = "ENCRYPTED_PASSWORD_PLACEHOLDER";
        tab.setPassword(decrypter.convert("passwd", "encrypted:" + wachtwoordB64));
        // Overrides the false set above; only the value at createComponent time counts.
        tab.setEncryptionAllowed(true);
        // createComponent does not read userProperties, so null is accepted.
        frame.setContentPane(tab.createComponent(null));
        frame.setVisible(true);
      }
    });
  }

  public void setUsername(String iUsername) {
    username = iUsername;
  }

  public void setPassword(String iPassword) {
    password = iPassword;
  }

  public void setProject(String iProject) {
    project = iProject;
  }

  public void setServer(String iServer) {
    server = iServer;
  }

  public void setServerUrl(String iServerUrl) {
    serverUrl = iServerUrl;
  }

  public void setExtensions(String[] iExtensions) {
    extensions = iExtensions;
  }

  public void setDefaultEncoding(String iDefaultEncoding) {
    defaultEncoding = iDefaultEncoding;
  }
}
