package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.crypto.Keystore;
import nl.zorgttp.core.crypto.impl.CmsSecuredOutputStream;
import nl.zorgttp.core.crypto.impl.CmsSignedOutputStream;
import nl.zorgttp.core.crypto.impl.JavaKeystore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility program to sign/encrypt server resources. Data will be signed by the keystore user.
 * <p>
 * Usage:
 * <ol>
 * <li>Place a single XML file with the plain resource data in a folder.
 * <li>Optionally place one or more CER (certificate) in the folder to specify the encryption
 * end-users. If no CER files are found, the data will be signed (but not made confidential).
 * <li>Place your keystore (p12) in the folder. This will be the signing party.
 * </ol>
 * Then you can start the ResourceCryptor:
 * <dl>
 * <dt>Without args, the GUI is started
 * <dt>With 2 args, the BIN file is written to the folder and the progress is printed to stdout.
 * <dd>First arg is the folder filled as above
 * <dd>Second arg is the password for the keystore
 * </dl>
 */
public class ResourceCryptor {

	/** Required. The single XML file with the resource data. */
	File							datafile;
	/** Set of keys identifying the end-users. */
	List<File> inputs				= new ArrayList<>();

	/**
	 * Builds a resourcecryptor with required files.
	 * 
	 * @param folder with the {@link #datafile}, {@link #keystorefile} and {@link #inputs}.
	 * @throws FileNotFoundException if not all files found
	 */
	public ResourceCryptor(final String folder) throws FileNotFoundException {
		// If the path is not an existing directory nothing is scanned and no exception is thrown,
		// so datafile, keystorefile and outfile stay null.
		File dir = new File(folder);
		if (dir.isDirectory() && dir.exists()) {
			scanDirectory(dir);

			if (isConfigurationValid()) {
				try {
					readPrefix();
					// The temp file is created in the input folder itself; when readPrefix fails
					// the name starts with the default "data-". An IOException here is swallowed
					// and leaves outfile null.
					outfile = File.createTempFile(prefix + "-", ".bin", dir);
				} catch (IOException e) {
					//
				}
			} else {
				// Only a missing XML or keystore file leads here, although the message also lists
				// " .cer" when no certificates were found.
				throw createMissingRequiredFilesException();
			}
		}
	}

	private void scanDirectory(File dir) {
		Collection<File> found;
		// Exactly one XML file is required; zero or several leave datafile null and make the
		// configuration invalid.
		found = FileUtils.listFiles(dir, new String[] { "xml" }, false);
		if (found.size() == 1) {
			datafile = found.iterator().next();
		}
		// Two or more keystore files leave keystorefile null, the same as none.
		found = FileUtils.listFiles(dir, new String[] { "p12", "pfx" }, false);
		if (found.size() == 1) {
			keystorefile = found.iterator().next();
		}
		// Any number of certificate files is accepted, including none, which switches createBin to
		// sign-only mode.
		found = FileUtils.listFiles(dir, new String[] { "cer", "crt" }, false);
		if (!found.isEmpty()) {
			inputs.addAll(found);
		}
	}

	private boolean isConfigurationValid() {
		return (datafile != null && keystorefile != null);
	}

	private FileNotFoundException createMissingRequiredFilesException() {
		return new FileNotFoundException("Missing required files:" + (datafile == null ? " .xml" : "")
				+ (keystorefile == null ? " .p12" : "") + (inputs.isEmpty() ? " .cer" : ""));
	}

	/**
	 * First XML element, will be used as file prefix.
	 */
	String prefix = "data";
	/**
	 * Keystore tool and signer.
	 */
	File keystorefile;
	/**
	 * Temporary file in the folder, named prefix-*.bin where prefix is the first XML element.
	 */
	File outfile;

	/**
	 * Reads the name of the first XML element for the file prefix.
	 */
	private void readPrefix() {
		try (Reader reader = new FileReader(datafile)) {
			// Only the first start element matters, so the loop stops there instead of parsing the
			// whole document.
			XMLEventReader eventReader = XMLFactoryCache.getXMLInputFactory().createXMLEventReader(reader);
			while (eventReader.hasNext()) {
				final XMLEvent e = eventReader.nextEvent();
				if (e.isStartElement()) {
					prefix = e.asStartElement().getName().getLocalPart();
					break;
				}
			}
			// The event reader is closed explicitly because try-with-resources only covers the
			// underlying Reader.
			eventReader.close();
		} catch (IOException | XMLStreamException e) {
			// ignored, default prefix "data" used.
		}
	}

	public static String preferredLookAndFeel = "Nimbus";

	/**
	 * Supports GUI or command line.
	 * 
	 * @param args none for the GUI, otherwise folder and password
	 */
	public static void main(final String[] args) throws CertificateException, IOException {
		if (args.length == 0) {
			// The BouncyCastle provider is registered before any crypto work, both for the GUI and
			// for the command line.
			Security.addProvider(new BouncyCastleProvider());
			startGUI(args);
		} else {
			// With exactly one argument the usage text is printed and the process exits with
			// status 27; any arguments beyond the second are ignored.
			if (args.length < 2) {
				System.err.print("Usage:\n\t ResourceCryptor [folder] [password]\n\n"
						+ "The folder should contain 1 p12, 1 xml and 0 or more cer file. The p12 password is the second argument.\n");
				System.exit(27);
			}
			Security.addProvider(new BouncyCastleProvider());
			File bin = new ResourceCryptor(args[0]).createBin(args[1], System.out);
			System.out.println("Wrote " + bin.getPath());
		}
	}

	private static void startGUI(final String[] args) {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if (preferredLookAndFeel.equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			// Oh well, go on with current
		}
		String start = null;
		// Never true when called from main, which only starts the GUI without arguments, so the
		// folder field starts empty.
		if (args.length > 0) {
			start = args[0];
		}
		// The panel is built on the calling thread; only the frame setup is posted to the event
		// dispatch thread.
		JPanel main = new ResourceCryptorPanel(start);
		// Create and set up the window.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setTitle("Serverbestanden versleutelen");
			frame.setSize(800, 500);
			frame.setContentPane(main);
			// Display the window.
			frame.setVisible(true);
		});
	}

	/**
	 * Signs the data file, or encrypts it for the certificates and the signer when certificates
	 * are present, and writes the result to the output file. The pw is from the keystore.
	 * 
	 * @param outLog receives the progress messages
	 */
	File createBin(final String password, final PrintStream outLog) throws IOException, CertificateException {
		// The keystore is opened first so a wrong password fails before the output file is
		// written.
		Keystore signerKeystore = new JavaKeystore(keystorefile.getPath(), password);

		CertificateFactory factory = CertificateFactory.getInstance("X509");

		// The output stream truncates the temp file created in the constructor; if outfile is null
		// this fails.
		try (OutputStream sink = new FileOutputStream(outfile); InputStream in = new FileInputStream(datafile)) {
			if (inputs.isEmpty()) {
				CertificateInfo info = new CertificateInfo((X509Certificate) signerKeystore.getCertificate());
				outLog.println("Bestand " + datafile.getName() + " wordt ondertekend door: " + info.getSubjectCN() + ".");
				// The CMS stream must be closed before the sink so the signature trailer is
				// written into the file.
				try (CmsSecuredOutputStream out = new CmsSignedOutputStream(sink, signerKeystore)) {
					IOUtils.copy(in, out);
				}
			} else {
				// One extra slot is kept at the end for the signer's certificate, so three .cer
				// files give four recipients.
				Certificate[] recipients = new Certificate[inputs.size() + 1];
				for (int i = 0; i < inputs.size(); i++) {
					try (InputStream inStream = new FileInputStream(inputs.get(i))) {
						// Certificates are read in listing order; a file that does not parse as
						// X.509 aborts the whole run.
						recipients[i] = factory.generateCertificate(inStream);
						CertificateInfo info = new CertificateInfo((X509Certificate) recipients[i]);
						outLog.println(inputs.get(i).getName() + ": " + info.getSubjectCN());
					}
				}
				// The signer is also a recipient.
				recipients[inputs.size()] = signerKeystore.getCertificate();
				outLog.println("Bestand " + datafile.getName() + " wordt beveiligd.");
				// Encryption includes the signer as a recipient, so the keystore holder can still
				// decrypt the result.
				try (CmsSecuredOutputStream out =
						new CmsSecuredOutputStream(sink, signerKeystore, recipients)) {
					IOUtils.copy(in, out);
				}
			}
		}
		return outfile;
	}
}
