/*
 * Swing panel where the user edits or loads text, sends it to TRES for encryption or decryption,
 * and sees the outcome in a one-line status pane. The inner Controller handles button clicks. It
 * copies form values into the shared TRESInteractionModel and runs the TRES call in a SwingWorker
 * off the event thread. When the worker finishes, updateModelAndView copies the model back into
 * the widgets and re-enables them. Loading and saving share currentDirectory, actualEncoding and
 * currentFile, so the next file dialog starts where the last one ended. createUI must run before
 * updateModelAndView, because it creates the widgets that method dereferences.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;

import nl.dorvolio.zorgttp.core.util.PropertyHandler;
import nl.dorvolio.zorgttp.pvm.services.tres.TresEncryptionService;
import nl.zorgttp.core.i18n.ITranslator;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TRESInteractionPanel extends JPanel {

	private static final long serialVersionUID = 2L;

	private static final Logger LOGGER = LoggerFactory.getLogger(TRESInteractionPanel.class);

	private ITranslator translator;

	/**
	 * Hub between the widgets and background workers: holds the text, flags, credentials, batch
	 * size, error offset and the last TresResponse shown in the status line.
	 */
	private TRESInteractionModel model = new TRESInteractionModel();

	private Controller controller = new Controller();

	private PropertyHandler propertyHandler;

	private JButton go;
	private JTextPane responseLine;
	private JTextArea data;

	/**
	 * Passed both to TresText.decrypt and to TresEncryptionService, so both directions reach TRES
	 * through the same client.
	 */
	private HttpProxyClient httpClientFactory;
	private JTextField username;
	private JPasswordField password;
	private JTextField onBehalfUsername;
	private JCheckBox salted;
	private JCheckBox withSI;
	private JTextField project;
	private JTextField serverUrl;
	private JTextField domain;
	private JSlider batchSize;
	private JButton loadFile;
	private JButton saveToFile;

	private String[] extensions;
	/**
	 * Starting folder for file dialogs; resolved lazily in updateModelAndView and replaced after
	 * each load or save attempt.
	 */
	private File currentDirectory;

	private JComponent onBehalfPanel;
	private JComponent details;
	private JButton detailsControl;
	private JLabel serverUrlLabel;

	/**
	 * Encoding names offered in the file dialogs; actualEncoding is preselected and becomes
	 * whatever the user last picked.
	 */
	private String[] encodings;
	private String actualEncoding;
	private File currentFile;

	/**
	 * Batch size is counted in characters of plain text; the UI shows it divided by 1024 as "kb".
	 */
	private int defaultBatchSize;

	public TRESInteractionPanel(ITranslator translator, HttpProxyClient httpClientFactory,
			String[] extensions, PropertyHandler propertyHandler, String defaultEncoding) {
		super();
		this.translator = translator;
		this.httpClientFactory = httpClientFactory;
		this.extensions = extensions;
		this.propertyHandler = propertyHandler;
		this.actualEncoding = defaultEncoding;
		// Read before createUI because the slider range and tick labels are built from it.
		this.defaultBatchSize = model.getBatchSize();
		createUI();
	}

	private void createUI() {
		JPanel form = new JPanel();
		form.setLayout(new BorderLayout());
		JPanel buttonBar = new JPanel();
		form.add(buttonBar, BorderLayout.SOUTH);
		go = new JButton(getText("tab.tres.button.text", "TRES"));
		go.setToolTipText(getText("tab.tres.button.tooltip.text", "Take the input to TRES for encryption or decryption"));
		go.addActionListener(e -> controller.clickGo());
		encodings = initializeEncodings();
		responseLine = new JTextPane();
		responseLine.setEditable(false);
		responseLine.setText(getText("tab.tres.response.initializing", "Initializing..."));
		buttonBar.setLayout(new BorderLayout());
		buttonBar.add(responseLine, BorderLayout.CENTER);
		buttonBar.add(go, BorderLayout.EAST);

		data = new JTextArea();

		// Each edit of the text area re-evaluates whether the Go button may be enabled.
		data.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) { manageGoButton(e.getDocument());}

			@Override
			public void removeUpdate(DocumentEvent e) { manageGoButton(e.getDocument());}

			@Override
			public void changedUpdate(DocumentEvent e) { manageGoButton(e.getDocument());}

			// When encryption is allowed, the button state is left as it is. Otherwise a worker
			// stores the text in the model and asks isGoEnabled. done applies the result only if
			// the model still holds text with the hash the worker read, so a slow worker from an
			// earlier keystroke cannot override a later one.
			void manageGoButton(final Document d) {
				if (getModel().isEncryptionAllowed()) {
					return;
				}
				new SwingWorker<Boolean, Void>() {
					int expect;

					@Override
					protected void done() {
						try {
							boolean enabled = get();
							if (getModel().getData().hashCode() == expect ) {
								go.setEnabled(enabled);
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						} catch (ExecutionException e) {
							LOGGER.info("Strange {}", e.getCause().getMessage(), e.getCause());
						}
					}
					@Override
					protected Boolean doInBackground() throws Exception {
						String text = d.getText(0, d.getLength());
						expect = text.hashCode();
						getModel().setData(text);
						return getModel().isGoEnabled();
					}}.execute();
			}});

		JScrollPane scroll = new JScrollPane(data);
		scroll.setPreferredSize(new Dimension(450, 230));
		form.add(scroll);

		username = new JTextField(15);
		onBehalfUsername = new JTextField(10);
		password = new JPasswordField(10);
		salted = new JCheckBox();
		withSI = new JCheckBox();
		// Larger of the model default and the configured maximum, so the default always fits on
		// the slider; e.g. a configured 80 gives 81920 and wins over a default of 16384.
		int maxBatch = Math.max(defaultBatchSize, controller.getMaxBatchSize());
		// Orientation 0 is horizontal; the range starts at 1, so a batch size of zero cannot be
		// chosen.
		batchSize = new JSlider(0, 1, maxBatch, defaultBatchSize);
		if (null != translator) {
			// Placeholders let translated texts mention the default and maximum sizes in kb.
			translator.setPlaceholderValue("defaultTresBatchKb", String.valueOf(defaultBatchSize / 1024));
			translator.setPlaceholderValue("maxTresBatchKb", String.valueOf(maxBatch / 1024));
		}
		// Always a tick at 1, plus a tick at max if max exceeds three times the default, else at
		// the default. With 16384 and 81920, 49152 < 81920 gives "max (80kb)".
		Hashtable<Integer, JLabel> tickLabels = new Hashtable<>();
		tickLabels.put(1, new JLabel( getText("tab.tres.batchSize.tickOne.label", "1") ));
		if (3 * defaultBatchSize < maxBatch) {
			tickLabels.put(maxBatch, new JLabel(getText("tab.tres.batchSize.tickMax.label", "max (" + (maxBatch / 1024) + "kb)") ));
		} else {
			tickLabels.put(defaultBatchSize, new JLabel(getText("tab.tres.batchSize.tickDefault.label", "default (" + (defaultBatchSize / 1024) + "kb)") ));
		}
		batchSize.setLabelTable(tickLabels);
		batchSize.setPaintLabels(true);
		project = new JTextField(16);
		serverUrl = new JTextField(18);
		domain = new JTextField(16);

		// Filled from the model in updateModelAndView; the user cannot edit them.
		project.setEditable(false);
		serverUrl.setEditable(false);
		domain.setEditable(false);
		JPanel credentialsPlusButton = new JPanel();
		credentialsPlusButton.setLayout(new BorderLayout());

		JPanel credentialsPanel = new JPanel();
		credentialsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		credentialsPanel.add(Box.createHorizontalStrut(15));
		JLabel l;
		l = new JLabel( getText("tab.tres.username.label", "user:"));
		l.setLabelFor(username);
		credentialsPanel.add(l);
		credentialsPanel.add(username);
		l = new JLabel( getText("tab.tres.password.label", "password:") );
		credentialsPanel.add(l);
		// add returns the component it was given, so the label is attached to the password field.
		l.setLabelFor(credentialsPanel.add(password));
		credentialsPanel.add(Box.createHorizontalStrut(10));
		credentialsPanel.add(getLoadFile());
		credentialsPanel.add(getSaveToFile());

		// Toggles the project, domain and URL row; its styling makes it render as flat text rather
		// than a raised button.
		detailsControl = new JButton(getText("tab.tres.credentials.details.more", "show details"));
		detailsControl.setToolTipText(getText("tab.tres.credentials.details.tooltip", "show or hide project, url and domain"));

		detailsControl.addActionListener(e -> {
			if (getModel().isShowingDetails()) {
				controller.lessDetails();
			} else {
				controller.showDetails();
			}
		});
		detailsControl.setBackground(null);
		detailsControl.setOpaque(false);
		detailsControl.setBorderPainted(false);
		detailsControl.setContentAreaFilled(false);

		credentialsPlusButton.add(credentialsPanel, BorderLayout.CENTER);
		credentialsPlusButton.add(detailsControl, BorderLayout.EAST);

		JPanel projectPanel = new JPanel();
		projectPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		projectPanel.add(Box.createHorizontalStrut(15));
		l = new JLabel( getText("tab.tres.project.label", "project:") );
		projectPanel.add(l);
		l.setLabelFor(projectPanel.add(project));
		// Status pane borrows a label's font and drops its background so it reads like a label.
		responseLine.setFont(l.getFont());
		responseLine.setOpaque(false);
		l = new JLabel( getText("tab.tres.domain.label", "domain:") );
		projectPanel.add(l);
		l.setLabelFor(projectPanel.add(domain));
		serverUrlLabel = new JLabel("");
		projectPanel.add(serverUrlLabel);
		serverUrlLabel.setLabelFor(projectPanel.add(serverUrl));
		projectPanel.add(serverUrl);
		projectPanel.add(Box.createHorizontalStrut(10));

		JPanel obounP = new JPanel();
		l = new JLabel( getText("tab.tres.onBehalf.label", "on behalf:") );
		obounP.add(l);
		l.setLabelFor(obounP.add(onBehalfUsername));
		onBehalfUsername.setToolTipText(getText("tab.tres.onBehalf.tooltip", "on behalf requires username and password."));
		projectPanel.add(obounP);
		onBehalfPanel = obounP;
		l = new JLabel( getText("tab.tres.salted.label", "salted:") );
		projectPanel.add(l);
		l.setLabelFor(projectPanel.add(salted));
		l = new JLabel( getText("tab.tres.withSI.label", "search image:") );
		projectPanel.add(l);
		l.setLabelFor(projectPanel.add(withSI));
		// Both checkboxes route to one handler that keeps salted and search image from being
		// ticked together.
		withSI.addActionListener(e -> controller.synchronizeSaltAndSI(withSI));
		salted.addActionListener(e -> controller.synchronizeSaltAndSI(salted));
		l = new JLabel( getText("tab.tres.batchSize.label", "batch size:") );
		projectPanel.add(l);
		l.setLabelFor(projectPanel.add(batchSize));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(credentialsPlusButton, BorderLayout.PAGE_START);
		topPanel.add(projectPanel, BorderLayout.PAGE_END);
		// Details row starts hidden; only detailsControl toggles it, via Controller.showDetails
		// and lessDetails.
		projectPanel.setVisible(false);
		details = projectPanel;

		setLayout(new BorderLayout());
		add(form, BorderLayout.CENTER);
		add(topPanel, BorderLayout.NORTH);

	}

	/**
	 * Splits the translated list on ',' or ';'. If the starting encoding matches none of them
	 * (case-insensitive), it is inserted first, so a default like "Cp1252" yields five entries
	 * beginning with it.
	 */
	private String[] initializeEncodings() {
		List<String> supportedEncodings = new ArrayList<>(Arrays.asList( getText("tab.tres.encodings", "UTF-8;UTF-16;windows-1252;ISO-8859-1").split("[,;]") ));
		if (supportedEncodings.stream().noneMatch(x -> actualEncoding.equalsIgnoreCase(x))) {
			supportedEncodings.add(0, actualEncoding);
		}
		return supportedEncodings.toArray(new String[0]);
	}

	public TRESInteractionModel getModel() {
		return model;
	}

	/**
	 * Returns the translation unless a default exists and the translation contains its own key,
	 * which is taken as a missing translation. With no translator the default is returned; with a
	 * null default any translator result is returned.
	 */
	private String getText(String key, String defaultText) {
		if (null != translator) {
			String text = translator.getText(key);
			if (null == defaultText || !text.contains(key)) {
				return text;
			}
		}
		return defaultText;
	}

	/**
	 * Runs on the event thread after each TRES call and after each early return from clickGo. It
	 * pushes the model into the widgets and re-enables what clickGo disabled.
	 */
	public void updateModelAndView() {
		TresResponse lastResponse = model.getLastResponse();
		lastResponse.setTranslator(translator);
		responseLine.setText(lastResponse.asShortText());
		responseLine.setToolTipText(lastResponse.asToolTipText());

		// Only text produced by a worker is written back, so the user's own edits are not
		// overwritten; the flag is cleared so the next update leaves the text alone. Setting the
		// text fires the document listener again.
		if (getModel().hasNewData()) {
			data.setText(getModel().getData());
			getModel().setNewData(false);
		}

		// A valid offset places the caret at the reported error once; resetting it to -1 stops
		// later updates from jumping there again. Offsets outside the text are ignored.
		int offset = model.getErrorOffset();
		if (offset >= 0 && offset < data.getText().length() ) {
			data.setCaretPosition(offset);
			data.requestFocusInWindow();
			model.setErrorOffset(-1);
		}

		salted.setSelected(getModel().isSalted());

		withSI.setSelected(getModel().isWithSearchImage());

		project.setText(getModel().getProject());
		serverUrl.setText(getModel().getServerUrl());
		domain.setText(getModel().getDomain());

		loadFile.setEnabled(true);
		saveToFile.setEnabled(true);

		// The stored directory is looked up only on the first update.
		if (currentDirectory == null) {
			currentDirectory = controller.getLastDirectory();
		}

		go.setEnabled(getModel().isGoEnabled());
		data.setEditable(true);
		batchSize.setEnabled(true);
		updateServerUrlLabel();

		// For the production and acceptance endpoints the URL field is hidden; the label shows a
		// short name and the URL moves to its tooltip.
		serverUrl.setVisible(!getModel().isTRESProductionZorgTTP() && !getModel().isTRESAcceptanceZorgTTP());

	}

	/**
	 * The tooltip is cleared first so it does not outlive a switch to another server. Acceptance
	 * is checked after production, so its text wins if both flags are set. Returns the label text
	 * it set.
	 */
	private String updateServerUrlLabel() {
		serverUrlLabel.setToolTipText(null);
		String text =  getText("tab.tres.serverUrl.label", "URL:");
		if (null != getModel()) {
			if (getModel().isTRESProductionZorgTTP()) {
				text =  getText("tab.tres.serverUrl.label.tres-p", "");
				serverUrlLabel.setToolTipText(getModel().getServerUrl());
			}
			if (getModel().isTRESAcceptanceZorgTTP()) {
				text =  getText("tab.tres.serverUrl.label.tres-a", "using: tres-a");
				serverUrlLabel.setToolTipText(getModel().getServerUrl());
			}
		}
		serverUrlLabel.setText(text);
		return text;
	}


	/**
	 * Created lazily, but createUI calls it, so the button exists before updateModelAndView
	 * enables it.
	 */
	private JButton getLoadFile() {
		if (loadFile == null) {
			loadFile = new JButton();
			loadFile.setText(getText("tab.tres.loadButton.label", "Load file"));
			loadFile.setPreferredSize(new Dimension(105, 20));
			loadFile.addActionListener(e -> controller.clickLoadFile());
		}
		return loadFile;
	}
	private JButton getSaveToFile() {
		if (saveToFile == null) {
			saveToFile = new JButton();
			saveToFile.setText(getText("tab.tres.saveButton.label", "Save"));
			saveToFile.setPreferredSize(new Dimension(105, 20));
			saveToFile.addActionListener(e -> controller.clickSaveToFile());
		}
		return saveToFile;
	}



	/**
	 * Event handlers and the TRES calls; decrypt and encrypt run inside the worker started by
	 * clickGo, everything else on the event thread.
	 */
	private class Controller {


		/**
		 * Falls back to the user's home folder. A missing property makes new File(null) throw
		 * NullPointerException, and that exception, like a path that is not an existing directory,
		 * also ends in the home folder.
		 */
		File getLastDirectory() {
			try {
				String v = System.getProperty("user.home");
				if (null != propertyHandler) {
					v = propertyHandler.getProperty(TRESInteractionTab.LAST_DIRECTORY_KEY);
				}
				File dir = new File(v);
				if (dir.exists() && dir.isDirectory()) {
					return dir;
				}
			} catch (RuntimeException rte) {
				LOGGER.info("Ignoring exception", rte);
			}
			return new File(System.getProperty("user.home"));
		}

		/**
		 * Only existing directories are stored and saved; storage failures are logged and
		 * otherwise ignored.
		 */
		void storeLastDirectory(File directory) {
			try {
				if (directory.exists() && directory.isDirectory() && null != propertyHandler ) {
					propertyHandler.setProperty(TRESInteractionTab.LAST_DIRECTORY_KEY, directory.getPath());
					propertyHandler.storeProperties();
				}
			} catch (RuntimeException rte) {
				LOGGER.info("Ignoring exception", rte);
			}
		}

		/**
		 * The property is in kb with default 80, giving 81920. An unparsable value leaves v at 80,
		 * since the assignment never happens.
		 */
		int getMaxBatchSize() {
			int v = 80;
			try {
				if (null != propertyHandler) {
					v = Integer.parseInt(propertyHandler.getProperty(TRESInteractionTab.MAX_BATCH_SIZE_KEY, "80"));
				}
			} catch (RuntimeException rte) {
				LOGGER.info("Ignoring exception {}", rte.getMessage());
			}
			return v * 1024;
		}

		void showDetails() {
			detailsControl.setText(getText("tab.tres.credentials.details.less", "hide details"));
			details.setVisible(true);
			getModel().setShowingDetails(true);
		}

		void lessDetails() {
			detailsControl.setText(getText("tab.tres.credentials.details.more", "show details"));
			details.setVisible(false);
			getModel().setShowingDetails(false);
		}



		/**
		 * Only ticking one box clears the other; unticking touches nothing.
		 */
		void synchronizeSaltAndSI(JComponent clicked) {
			if (salted == clicked && salted.isSelected()) {
				if (withSI.isSelected()) {
					withSI.setSelected(false);
				}
			}
			if (withSI == clicked && withSI.isSelected()) {
				if (salted.isSelected()) {
					salted.setSelected(false);
				}
			}
		}

		/**
		 * Reads the chosen file off the event thread with the chosen encoding and remembers its
		 * folder. done adopts folder and encoding even when reading failed. On success it fills
		 * the area, moves the caret to the start and records the file for a later save. The status
		 * format receives path and name as arguments 1 and 2.
		 */
		private void clickLoadFile() {
			final FileChooserWithEncoding fileChooserLoadFile = new FileChooserWithEncoding(currentDirectory, encodings, actualEncoding, getEncodingLabelAndTooltip());
			fileChooserLoadFile.setDialogTitle(getText("tab.tres.openDialog.title", "Load file"));
			fileChooserLoadFile.setFileFilter(getFileFilter());
			if (fileChooserLoadFile.showOpenDialog(TRESInteractionPanel.this) == JFileChooser.APPROVE_OPTION) {
				final File selectedFile = fileChooserLoadFile.getSelectedFile();
				if (null != selectedFile) {
					new SwingWorker<String, Void>() {
						private final File inputfile = selectedFile;
						private final String encoding = fileChooserLoadFile.getEncoding();
						private final File directory = fileChooserLoadFile.getCurrentDirectory();

						@Override
						protected String doInBackground() throws Exception {
							String content = FileUtils.readFileToString(inputfile, encoding);
							controller.storeLastDirectory(directory);
							return content;
						}

						@Override
						protected void done() {
							currentDirectory = directory;
							actualEncoding = encoding;
							try {
								data.setText(get());
								data.setCaretPosition(0);
								currentFile = inputfile;
								getModel().setData(get());
								responseLine.setText(String.format(getText("tab.tres.loaded", "Ok"), inputfile.getPath(), inputfile.getName()));
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							} catch (ExecutionException ee) {
								Throwable e = ee.getCause();
								LOGGER.info("Could not get text from file", e);
								responseLine.setText(String.format(getText("tab.tres.errorLoading", "Error '%s'"), e.getMessage()));
							}
							super.done();
						}}.execute();
				}
			}
		}

		/**
		 * Description lists the extensions as Arrays.toString renders them, e.g. "Files [csv,
		 * txt]".
		 */
		private FileNameExtensionFilter getFileFilter() {
			return new FileNameExtensionFilter(String.format(getText("tab.tres.fileChooser.filter", "Files %s"), Arrays.toString(extensions)), extensions);
		}

		/**
		 * Blank text is never saved; the last loaded or saved file is preselected in the dialog.
		 */
		private void clickSaveToFile() {
			if (StringUtils.isNotBlank(data.getText())) {
				final FileChooserWithEncoding fileChooserSaveToFile = new FileChooserWithEncoding(currentDirectory, encodings, actualEncoding, getEncodingLabelAndTooltip());
				fileChooserSaveToFile.setDialogTitle(getText("tab.tres.saveDialog.title", "Save"));
				fileChooserSaveToFile.setFileFilter(getFileFilter());
				if (null != currentFile) {
					fileChooserSaveToFile.setSelectedFile(currentFile);
				}
				saveFile(fileChooserSaveToFile);
			} else {
				LOGGER.info("Refusing to save empty file");
			}
		}

		/**
		 * The text is captured when the worker is created on the event thread, so edits made
		 * during the write are not included. The default "Saved '%2$s'" uses the file name, the
		 * second format argument.
		 */
		private void saveFile(final FileChooserWithEncoding fileChooserSaveToFile) {
			if (fileChooserSaveToFile.showSaveDialog(TRESInteractionPanel.this) == JFileChooser.APPROVE_OPTION) {
				final File fileToSave = fileChooserSaveToFile.getSelectedFile();
				if (null != fileToSave) {

					new SwingWorker<Void, Void>() {
						private final String encoding = fileChooserSaveToFile.getEncoding();
						private final String text = data.getText();
						private final File outputfile = fileToSave;
						private final File directory = fileChooserSaveToFile.getCurrentDirectory();

						@Override
						protected Void doInBackground() throws Exception {
							FileUtils.write(outputfile, text, encoding);
							return null;
						}

						@Override
						protected void done() {
							currentDirectory = directory;
							actualEncoding = encoding;
							try {
								get();
								currentFile = outputfile;
								responseLine.setText(String.format(getText("tab.tres.saved", "Saved '%2$s'"), fileToSave.getPath(), fileToSave.getName()));
							} catch (ExecutionException ee) {
								Throwable e = ee.getCause();
								LOGGER.info("Could not save", e);
								responseLine.setText(String.format(getText("tab.tres.errorSaving", "Error '%s'"), e.getMessage()));
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							super.done();
						}}.execute();
				}
			}
		}

		private String[] getEncodingLabelAndTooltip() {
			return new String[] {
					getText("tab.tres.encoding.label", "Encoding:"),
					getText("tab.tres.encoding.tooltip", "Encoding used for loading or saving files.")
			};
		}


		/**
		 * Disables Go, editing and the slider until updateModelAndView re-enables them; each early
		 * return calls it for that reason. Form credentials are used only when both username and
		 * password are filled; otherwise both are cleared so the model falls back to its defaults.
		 * An on-behalf user is validated the same way.
		 */
		void clickGo() {
			go.setEnabled(false);
			data.setEditable(false);
			batchSize.setEnabled(false);
			getModel().setSalted(salted.isSelected());
			getModel().setWithSearchImage(withSI.isSelected());
			getModel().setBatchSize(batchSize.getValue());

			if (data.getText() == null || data.getText().isEmpty()) {
				LOGGER.info("No data, returning immediately");
				updateModelAndView();
				return;
			} else {
				getModel().setData(data.getText());
			}
			if (username.getText().length() > 0 && password.getPassword().length > 0) {
				if (!validateUsernameInput()) {
					LOGGER.debug("invalid username, doing nothing");
					updateModelAndView();
					return;
				}
				LOGGER.debug("Using form username and password.");
				getModel().setUsername(username.getText());
				getModel().setPassword(password.getPassword());
			} else {
				LOGGER.debug("Reset username and password to null, using defaults.");
				getModel().setUsername(null);
				getModel().setPassword((char[])null);
			}
			if (onBehalfUsername.getText().length() > 0) {
				if (!validateOnBehalfUsernameInput()) {
					LOGGER.debug("invalid on behalf username, doing nothing");
					updateModelAndView();
					return;
				}
				LOGGER.debug("Using form on behalf");
				getModel().setOnBehalfUser(onBehalfUsername.getText());
			} else {
				getModel().setOnBehalfUser(null);
			}



			// Decrypts if the model says the data is encrypted, otherwise encrypts if allowed,
			// otherwise does nothing. The finally block records the duration even if the call
			// throws, and done always refreshes the view.
			SwingWorker<?, ?> worker = new SwingWorker<Void, Void>() {

				@Override
				protected void done() {
					updateModelAndView();
				}

				@Override
				protected Void doInBackground() {
					long start = System.currentTimeMillis();
					try {
						if (getModel().isEncrypted()) {
							decrypt();
						} else if (getModel().isEncryptionAllowed()) {
							encrypt(this);
						}
						return null;
					} finally {
						long millis = System.currentTimeMillis() - start;
						LOGGER.info("Total time communicating with TRES: {} ms", millis);
						getModel().setLastDuration(millis);
					}
				}};
				// Shown before the worker starts; the decrypt progress timer appends its
				// percentage to this text.
				String message = String.format(getText("tab.tres.working", "Communicating with TRES at %s, please wait..."), getModel().getServerUrl());
				responseLine.setText(message);
				LOGGER.info(message);
				worker.execute();
		}


		boolean validateUsernameInput() {
			return validateUsernameInput(username, "username.invalid");
		}

		boolean validateOnBehalfUsernameInput() {
			return validateUsernameInput(onBehalfUsername, "username.invalid");
		}

		/**
		 * Empty or null input passes. Otherwise only letters in either case, digits and the listed
		 * punctuation are allowed. A failure stores an InvalidFormInput response so the next view
		 * update can display it.
		 */
		boolean validateUsernameInput(JTextField textField, String errorKey) {
			String s = textField.getText();
			if (null != s && !s.isEmpty() && !s.matches("(?i)[a-z0-9-_@.]+")) {
				getModel().setLastResponse(new InvalidFormInput(textField, errorKey));
				return false;
			}
			return true;
		}

		/**
		 * A repeating timer on the event thread polls progress every 400 ms after a 200 ms start
		 * and appends it to the status text captured at its first tick, e.g. 0.375 shows "(37%)".
		 * Full success replaces the data. A thrown exception leaves the data unchanged. A partial
		 * failure replaces the data and records the first error and its offset. The timer always
		 * stops.
		 */
		void decrypt() {
			TresText text = new TresText(getModel().getData());
			Timer progressTimer = new Timer(400, new ActionListener() {
				private String baseText;
				@Override
				public void actionPerformed(ActionEvent e) {
					if (null == baseText) {
						baseText = responseLine.getText();
					}
					ProgressInformation progress = text.getProgress();
					getModel().reportProgress(progress );
					responseLine.setText(baseText + "(" + (int)(100*progress.getProgress()) + "%)");
				}});
			progressTimer.setInitialDelay(200);
			progressTimer.setRepeats(true);
			progressTimer.start();

			LOGGER.info("Decrypting {} TRES strings in batches of {}", text.getCount(), getModel().getBatchSize());
			try {
				if (text.decrypt(getModel().getCredentials(), httpClientFactory, getModel().getBatchSize())) {
					getModel().setData(text.toString());
					getModel().setNewData(true);
					getModel().setLastResponse(new Ready());
				} else {
					if (text.getThrown() != null ) {
						LOGGER.info("Decryption failed.", text.getThrown());
						getModel().setLastResponse(new RaisedExceptionInsteadOfResponding(text.getThrown()));
					} else {
						LOGGER.info("Decryption failed partially, first error: {}", text.getFirstError());
						getModel().setData(text.toString());
						getModel().setNewData(true);
						if (text.getFirstError() != null) {
							getModel().setLastResponse(new TresError(text.getFirstError()));
							getModel().setErrorOffset(text.getErrorOffset());
						}
					}
				}
			} finally {
				progressTimer.stop();
				getModel().reportProgress(null);
			}
		}

		void encrypt(SwingWorker<?, ?> w) {
			TresEncryptionService tres = new TresEncryptionService();
			tres.setHttpClientFactory(httpClientFactory);
			tres.setCredentials(getModel().getCredentials());

			boolean salted  = getModel().isSalted();
			boolean withSI  = getModel().isWithSearchImage();

			if (withSI) {
				// search image is always requested non-salted
				salted = false;
			}
			String[] lines = getModel().getData().split("\\R");
			final int lineCount = lines.length;
			LOGGER.info("Encrypting {} lines of data with TRES with batchSize {}", lineCount, getModel().getBatchSize());
			try {
				Map<String, String> out = new LinkedHashMap<>(lineCount);
				String sampleKey = null;
				int i = 0;
				while (i < lineCount) {
					int size = 0;
					Map<String, String> b = new LinkedHashMap<>();
					// i advances together with j, so the outer loop resumes right after the last
					// line taken.
					for (int j = i; j < lineCount && size < getModel().getBatchSize(); i++, j++) {
						String plain = lines[j];
						lines[j] = null; // enable garbage collection of input before contacting TRES to have more memory
						if (StringUtils.isBlank(plain)) {
							out.put(String.valueOf(j), plain);
						} else {
							if (null == sampleKey) {
								sampleKey = String.valueOf(j);
							}
							b.put(String.valueOf(j), plain);
							size += plain.length();
							// These checks throw into the catch below, so any such line makes the
							// whole call report an exception and no data is replaced.
							if (plain.contains("#")) {
								throw new IllegalArgumentException("Conflicting '#' in input");
							}
							if (plain.contains("<") || plain.contains(">")) {
								throw new IllegalArgumentException("Line " + j + " contains illegal '<' or '>'");
							}
						}
					}
					// The batch can be empty when every line in it was blank.
					Map<String, String> encrypted = tres.encrypt(b, salted, withSI);
					out.putAll(encrypted);
					for (Map.Entry<String, String> entry : encrypted.entrySet()) {
						if (!entry.getValue().startsWith("3::")) {
							// prefer error message
							sampleKey = entry.getKey();
						}
					}
					LOGGER.debug("Batch up to line {} having size {} done.", i, size);
					backgroundProgress((float) i / lineCount, w);
				}
				String v;
				// Success requires that the sample, either the first non-blank line or the last
				// key whose value lacks "3::", maps to a value starting with "3::". Otherwise that
				// value is shown as a TRES error, or, without one, the thrown RuntimeException is
				// caught below and reported.
				if (out.isEmpty() || null ==  sampleKey || !out.containsKey(sampleKey) || !(v =  out.get(sampleKey)).startsWith("3::") ) {
					if (!out.isEmpty() && null != sampleKey && null != (v =  out.get(sampleKey)) ) {
						LOGGER.debug("Failed to encrypt [{}]: {}", sampleKey, v);
						getModel().setLastResponse(new TresError(v));
						return;
					}
					throw new RuntimeException("No response from TRES server");
				}

				// Reassembled in line order; an index missing from the output becomes null, which
				// StringUtils.join renders as an empty line.
				List<String> result = new LinkedList<>();
				for (int j = 0; j < lineCount; j++) {
					result.add(out.remove(String.valueOf(j)));
				}
				getModel().setData(StringUtils.join(result, "\n"));
				getModel().setNewData(true);
				getModel().setLastResponse(new Ready());
			} catch (Exception e) {
				getModel().setLastResponse(new RaisedExceptionInsteadOfResponding(e));
				LOGGER.info("Exception in encrypt", e);
			}
		}

		private void backgroundProgress(float d, SwingWorker<?, ?> w) {
		}

	}



}
