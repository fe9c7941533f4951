/*
 * Holds the state of the TRES interaction view: the input text and whether it looks encrypted, the
 * credential fields, batch size, last response, duration, error offset and progress.
 * getCredentials builds a fresh bean from the separate fields when both username and password are
 * set. Otherwise it falls back to the bean stored by setCredentials or createCredentials. setData
 * derives the encrypted flag, which together with encryptionAllowed decides isGoEnabled.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import nl.dorvolio.zorgttp.pvm.services.tres.TresCredentialsBean;

public class TRESInteractionModel {
  
  private boolean newData = false;
  /**
   * True before any data is set, so Go starts enabled; setData recomputes it.
   */
  private boolean encrypted = true;
  private String data;
  /**
   * Starts as Ready, so there is a response to show before any run.
   */
  private TresResponse lastResponse = new Ready();
  private TresCredentialsBean credentials;
  private String username;
  /**
   * Kept as a char array: the String setter converts it and the array setter copies it.
   */
  private char[] password;
  private String serverUrl;
  private String domain;
  private String project;
  private String onBehalfUser;
  private String channel;
  private boolean withSearchImage = false;
  private boolean salted = true;
  private int batchSize = 65536;
  private long lastDuration;
  /**
   * -1 means no error position is known.
   */
  private int errorOffset = -1;
  private boolean encryptionAllowed = true;
  private ProgressInformation progressInformation;
  private boolean showingDetails = false;

  public void setCredentials(final TresCredentialsBean iCredentials) {
    credentials = iCredentials;
  }

  public TresCredentialsBean getCredentials() {
    // Rebuilt on every call, so later changes to these fields take effect at once. The password
    // becomes a new String each time.
    if (username != null && password != null) {
      TresCredentialsBean bean = new TresCredentialsBean();
      bean.setPassword(String.copyValueOf(password));
      bean.setProject(project);
      bean.setUsername(username);
      bean.setServerUrl(serverUrl);
      bean.setServer(domain);
      bean.setChannel(channel);
      bean.setOnBehalf(onBehalfUser);
      return bean;
    }
    // Otherwise the stored bean, which is null if none was ever set.
    return credentials;
  }

  public TresResponse getLastResponse() {
    return lastResponse;
  }

  public void setLastResponse(TresResponse lastResponse) {
    this.lastResponse = lastResponse;
  }

  public String getData() {
    return data;
  }

  public void setData(final String data) {
    this.data = data;
    // Setting data always clears the new-data flag.
    newData = false;
    if (data != null) {
      // Any "3::" or "4::" anywhere counts, even if no valid value follows. For example, "a4::b"
      // is marked encrypted.
      encrypted = data.contains("3::") || data.contains("4::");
    } else {
      encrypted = false;
    }
  }

  public void setEncryptionAllowed(final boolean iEncryptionAllowed) {
    this.encryptionAllowed = iEncryptionAllowed;
  }

  public boolean isEncryptionAllowed() {
    return encryptionAllowed;
  }

  public boolean hasNewData() {
    return newData;
  }

  public void setNewData(final boolean iNewData) {
    this.newData = iNewData;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public void setSalted(final boolean iSalted) {
    this.salted = iSalted;
  }

  public boolean isSalted() {
    return salted;
  }

  public void setWithSearchImage(final boolean iImagePlease) {
    this.withSearchImage = iImagePlease;
  }

  public boolean isWithSearchImage() {
    return withSearchImage;
  }

  public void setUsername(String iUsername) {
    username = iUsername;
  }

  public void setPassword(String iPassword) {
    if (iPassword == null) {
      password = null;
    } else {
      // Unlike the array setter, an empty string gives an empty array, not null.
      password = iPassword.toCharArray();
    }
  }

  public void setPassword(char[] iPassword) {
    // An empty array is stored as null, so getCredentials then returns the stored bean.
    if (iPassword == null || iPassword.length == 0) {
      password = null;
    } else {
      password = new char[iPassword.length];
      System.arraycopy(iPassword, 0, password, 0, iPassword.length);
    }
  }
  
  public boolean isTRESProductionZorgTTP() {
    // Exact match against one fixed address, ignoring case only; a missing trailing slash gives
    // false.
    return "https://tres-p.pseudo-service.example/".equalsIgnoreCase(serverUrl);
  }

  public boolean isTRESAcceptanceZorgTTP() {
    return "https://tres-a.pseudo-service.example/".equalsIgnoreCase(serverUrl);
  }

  public void setDomain(String iDomain) {
    domain = iDomain;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public void setProject(String iProject) {
    project = iProject;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  /**
   * Copies project, server URL and domain into the model fields, but not username and password.
   * The returned bean is therefore what getCredentials gives until setUsername and a non-empty
   * setPassword are both called.
   */
  TresCredentialsBean createCredentials(final String iUsername, String iPassword, String project, final String iDomain, final String iServerUrl) {
    credentials = new TresCredentialsBean();
    credentials.setProject(project);
    credentials.setServerUrl(iServerUrl);
    credentials.setUsername(iUsername);
    credentials.setServer(iDomain);
    credentials.setPassword(iPassword);
    this.project = project;
    this.serverUrl = iServerUrl;
    this.domain = iDomain;
    return credentials;
  }

  public void setLastDuration(long millis) {
    lastDuration = millis;
  }

  public long getLastDuration() {
    return lastDuration;
  }

  public String getProject() {
    return project;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getDomain() {
    return domain;
  }

  public boolean isShowingDetails() {
    return showingDetails;
  }

  public void setShowingDetails(boolean showingDetails) {
    this.showingDetails = showingDetails;
  }

  public void setChannel(String iChannel) {
    channel = iChannel;
  }

  public String getChannel() {
    return channel;
  }

  public void setOnBehalfUser(String iOnBehalfUser) {
    onBehalfUser = iOnBehalfUser;
  }

  public String getOnBehalfUser() {
    return onBehalfUser;
  }

  public void setErrorOffset(int iErrorOffset) {
    errorOffset = iErrorOffset;
  }

  public int getErrorOffset() {
    return errorOffset;
  }

  /**
   * @return pressing {@literal [Go]} is allowed.
   */
  public boolean isGoEnabled() {
    // With encryption not allowed, Go stays disabled for text without a "3::" or "4::" prefix.
    return encryptionAllowed || encrypted;
  }

  public void reportProgress(ProgressInformation progress) {
    // Replaces the previous snapshot.
    progressInformation = progress;
  }
}
