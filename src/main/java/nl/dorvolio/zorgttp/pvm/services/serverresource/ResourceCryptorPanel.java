/*
 * Swing panel that takes a folder and a keystore password, runs ResourceCryptor on that folder and
 * shows the progress and the outcome. Timestamps and every line that createBin prints go into an
 * in-memory byte buffer. After each write, the whole buffer is copied into the read-only text area
 * on the event thread. The bottom status label shows either the path of the written file or the
 * failure text.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;

class ResourceCryptorPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField				password;
	private JTextField				folder;
	private JFileChooser			fc;
	private JLabel					statusLine;
	private File					lastOutput;
	private JTextArea				text;
	/**
	 * Holds every log line for the life of the panel and is never cleared, so the text area keeps
	 * the history of all runs.
	 */
	private final transient ByteArrayOutputStream	logging	= new ByteArrayOutputStream();

	public ResourceCryptorPanel(final String folder) {
		// A null folder shows a placeholder in the folder field until the user picks one.
		buildGUI(folder == null ? "-- nog niet gekozen --" : folder);
	}

	/**
	 * Returns the last output file written, or null if none.
	 * 
	 * @return output file or null if none
	 */
	public File getLastOutput() {
		// Set only after createBin has returned, so a failed run leaves the previous result in
		// place.
		return lastOutput;
	}

	private void buildGUI(final String initialFolder) {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(1, 2, 3, 2));

		JPanel inputControls = new JPanel();
		inputControls.setLayout(new BoxLayout(inputControls, BoxLayout.Y_AXIS));

		fc = new JFileChooser();

		folder = new JTextField(initialFolder);
		folder.setEditable(false);
		folder.setColumns(45);
		JButton chooseFolder = new JButton("Kies map...");
		chooseFolder.setEnabled(true);
		chooseFolder.addActionListener((ActionEvent event) -> {
			chooseFolder();
		});
		JButton encryptButton = new JButton("Versleutel bestand");
		encryptButton.setEnabled(true);
		encryptButton.addActionListener((ActionEvent e) -> {
			// The pattern ends in a newline, so each run's timestamp sits on its own log line
			// above that run's messages.
			final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss\n");
			logging.write(sdf.format(new Date()).getBytes());
			logLineAdded(null);
			// Runs synchronously on the event thread, so the refreshes it queues only appear after
			// the run returns.
			crypt();
		});

		JPanel folderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		folderPanel.add(labeledField("Map met bestand:", folder));
		folderPanel.add(chooseFolder);
		
		// Stored as a JTextField, so crypt reads the typed password through getText as a plain
		// String.
		password = new JPasswordField(25);

		JPanel passwordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		passwordPanel.add(labeledField("P12 Wachtwoord:", password));
		
		inputControls.add(folderPanel);
		inputControls.add(passwordPanel);
		inputControls.add(encryptButton);
		// Output panel showing the log
		text = new JTextArea();
		text.setEditable(false);
		// The buffer is still empty here, so this only queues an empty first display.
		logLineAdded(null);
		JScrollPane scrollPane = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		// Input controls on top
		add(inputControls, BorderLayout.NORTH);
		// Status line
		statusLine = new JLabel("Ready.");
		JPanel statusPanel = new JPanel();
		statusPanel.add(statusLine);
		add(statusPanel, BorderLayout.SOUTH);
		// Add the scrollpane to the content area
		add(scrollPane, BorderLayout.CENTER);
	}

	private JComponent labeledField(final String labelText, final JComponent comp) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(labelText, SwingConstants.TRAILING);
		label.setLabelFor(comp);
		panel.add(label);
		panel.add(comp);
		return panel;
	}

	private void chooseFolder() {
		// Files may be picked as well as folders; chooseFolder then takes the parent folder of a
		// picked file.
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		int returnVal = fc.showDialog(ResourceCryptorPanel.this, "Kies map");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// For example, picking /data/res/data.xml sets the folder field to /data/res.
			if (file.isFile()) {
				this.folder.setText(file.getParentFile().getPath());
			} else {
				this.folder.setText(file.getPath());
			}
		}
	}

	private String getFolder() {
		return this.folder.getText();
	}

	private void crypt() {
		try {
			String pw = password.getText();
			// An empty password stops here with a status message, before the folder is scanned.
			if (pw == null || pw.isEmpty()) {
				notifyFailure("Wachtwoord ontbreekt!");
				return;
			}
			ResourceCryptor mc = new ResourceCryptor(getFolder());
			// Only println(String) triggers a refresh; output written through other PrintStream
			// methods stays in the buffer until the next refresh.
			File result = mc.createBin(pw, new PrintStream(logging) {
				@Override
				public void println(final String x) {
					super.println(x);
					logLineAdded(null);
				};
			});
			lastOutput = result;
			notifySuccess("Resultaat weggeschreven als " + result.getPath());
		} catch (final CertificateException | IOException | RuntimeException e) {
			notifyFailure(e.toString());
		}
	}

	private void logLineAdded(final String line) {
		// Both callers pass null, so this call only refreshes the display.
		if (StringUtils.isNoneBlank(line)) {
			logging.write(line.getBytes(StandardCharsets.UTF_8));
		}
		// Decodes the whole buffer each time rather than appending, so the text area always
		// mirrors the full log.
		SwingUtilities.invokeLater(() -> text.setText(logging.toString(StandardCharsets.UTF_8)));
	}

	private void notifySuccess(final String message) {
		statusLine.setText(message);
		statusLine.setIcon(null);
	}

	private void notifyFailure(final String message) {
		// The text is wrapped in HTML so that the label can show the bold prefix.
		statusLine.setText("<html><strong>Probleem:</strong>" + message + "</html>");
		statusLine.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
	}

}
