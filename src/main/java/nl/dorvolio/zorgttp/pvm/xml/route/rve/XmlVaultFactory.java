/*
 * Hands out StAX event writers whose output is encrypted into temporary vault files, and tracks
 * those vaults so their streams can be closed together. Without a working-directory service,
 * createXMLEventWriter falls back to an in-memory StringWriter that only toString reads. Otherwise
 * it creates a temp file in the unpack directory and opens a CMS-secured stream for the
 * destinations' certificates plus the certificate from the keystore named in the user properties.
 * It wraps that stream in a UTF-8 event writer and records all three in vaults. Callers write
 * through the returned writer and then call closeOpenStreams, which drains vaults.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.certificaterepository.CertificateRepository;
import nl.zorgttp.core.crypto.impl.CmsSecuredOutputStream;
import nl.zorgttp.core.crypto.impl.JavaKeystore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates StAX event writers that write into encrypted vault files in the working
 * directory, and keeps track of the vault files and their streams so they can be closed.
 */
public class XmlVaultFactory
{

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlVaultFactory.class);
	/**
	 * Optional: when null, writers go to in-memory buffers instead of vault files, and the other
	 * two collaborators are needed only when it is set.
	 */
	private WorkingDirService workingDirService;
	private CertificateRepository certificateRepository;
	private PropertiesUtil propertiesUtil;
	/**
	 * Keeps the writer together with its file and the raw output stream; closeOpenStreams closes
	 * the stream, not the writer.
	 */
	public record XmlVault(File file, XMLEventWriter writer, OutputStream stream) {}
	
	/**
	 * In-memory outputs from the fallback path, read only by toString.
	 */
	private final List<StringWriter> buffers = new ArrayList<>();
	/**
	 * Vaults in creation order that have not been closed yet.
	 */
	private final List<XmlVault> vaults = new ArrayList<>();

	
	XMLEventWriter createXMLEventWriter(final List<String> destinations) throws XMLStreamException
	{
		if(this.workingDirService == null)
		{
			LOGGER.warn("No workingDirService available, writing into the void, sorry!");
			final StringWriter sw = new StringWriter();
			this.buffers.add(sw);
			return XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(sw);
		}
		try
		{
			final File directory = this.getDirectory();
			// createTempFile gives each vault a new, unique file starting with .rpext_vault_ and
			// ending in .bin, so a later call cannot overwrite an earlier vault.
			final File vaultFile = File.createTempFile(".rpext_vault_", ".bin", directory);
			LOGGER.debug("Starting vault {}", vaultFile.getPath());
			// The encrypted stream is opened first, and the event writer then encodes into it as
			// UTF-8.
			final OutputStream stream = this.encryptedStream(vaultFile, destinations);
			
			// we only provide StAX event writers
			this.vaults.add(new XmlVault(vaultFile, XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(stream,StandardCharsets.UTF_8.name()),stream));
			return this.vaults.getLast().writer;
		}
		catch (final IOException | TechErrorException | RuntimeException e)
		{
			// Any failure in directory, keystore, certificate or stream setup reaches the caller
			// as an XMLStreamException, the only checked exception this method declares.
			throw new XMLStreamException("Could not create vault file in working directory",e);
		}
	}

	// closes all open vault streams; the first failure is thrown, later ones are added as suppressed
	public void closeOpenStreams() throws XMLStreamException
	{
		XMLStreamException firstException = null;
		while(!this.vaults.isEmpty())
		{
			try
			{
				// Removing the vault before closing it means a stream that fails to close is not
				// retried, and the loop always ends with vaults empty.
				this.vaults.removeFirst().stream.close();
			}
			catch(final IOException e)
			{
				if(firstException==null)
				{
					firstException = new XMLStreamException("Failed to close stream",e);
					continue;
				}
				firstException.addSuppressed(e);
			}
		}
		if(firstException != null)
		{
			throw firstException;
		}
	}
	
	/**
	 * Returns the unpack directory or, when none is known, creates an "unpacked"
	 * directory below the working directory.
	 *
	 * @return the directory for vault files
	 * @throws IOException when the directory cannot be created
	 */
	private File getDirectory() throws TechErrorException, IOException
	{
		File directory = this.workingDirService.getUnpackDir();
		if(directory == null)
		{
			directory = new File(this.workingDirService.getWorkingDir(), "/unpacked");
			// createDirectories does nothing when the directory already exists, so repeated calls
			// reuse it.
			Files.createDirectories(directory.toPath());
		}
		return directory;
	}
	
	/**
	 * Builds the recipient list from each destination's certificate in the certificate repository.
	 * It then appends the certificate of the keystore named by the pvg.p12file user property and
	 * opens the CMS stream with that keystore. An empty destinations list gives a vault whose only
	 * recipient is the keystore certificate.
	 */
	OutputStream encryptedStream(final File vaultFile, final List<String> destinations) throws IOException
	{
		final Properties properties = this.propertiesUtil.loadUserProperties(null);

		// this is the list of certificates that can be used to decrypt
		final ArrayList<Certificate> recipients = new ArrayList<>(destinations.stream()
			.map(d -> this.certificateRepository.getDestinationCertificate(d).getCertificate())
			.toList());
		// The keystore file stream is needed only for init and is closed when this method returns;
		// the returned vault stream stays open.
		try(FileInputStream keystoreInputStream = new FileInputStream(properties.getProperty("pvg.p12file")))
		{
			final PasswordDecryptingPropertyPlaceholderConfigurer c = new PasswordDecryptingPropertyPlaceholderConfigurer(true);
			final JavaKeystore keystore = new JavaKeystore();
			// The configured password goes through the converter before the keystore is
			// initialised with it.
			keystore.init(keystoreInputStream, c.convert("pvg.p12password", properties.getProperty("pvg.p12password")));
			recipients.add(keystore.getCertificate());
			return this.createCmsSecuredOutputStream(vaultFile, recipients, keystore);
		}
	}

	
	/**
	 * The FileOutputStream is handed to the CMS stream, which the caller owns from then on and
	 * closes through closeOpenStreams.
	 */
	@SuppressWarnings("resource")
	protected final CmsSecuredOutputStream createCmsSecuredOutputStream(final File vaultFile,	final ArrayList<Certificate> recipients,final JavaKeystore keystore) throws FileNotFoundException
	{
		this.logRecipients(vaultFile, recipients);

		return new CmsSecuredOutputStream(new FileOutputStream(vaultFile),keystore,recipients.toArray(new Certificate[0]));
	}

	private void logRecipients(final File vaultFile, final List<Certificate> recipients)
	{
		// The message is built only when INFO logging is enabled.
		if(XmlVaultFactory.LOGGER.isInfoEnabled())
		{
			final StringBuilder buf = new StringBuilder();
			buf.append("The following certificates are used to encrypt vault {}:");
			for(final Certificate c : recipients)
			{
				buf.append("\n   ");
				// X509 certificates are summarised by CertificateInfo; any other type is logged as
				// its type plus the Base64 of its encoding, or the encoding error text.
				if(c instanceof final X509Certificate x509)
				{
					buf.append(CertificateInfo.of(x509));
				}
				else
				{
					buf.append(c.getType()).append(" ");
					try
					{
						buf.append(Base64.getEncoder().encodeToString(c.getEncoded()));
					}
					catch (final CertificateEncodingException e)
					{
						buf.append("[Encoding exception:").append(e.getMessage()).append("]");
					}
				}
			}
			// The message has a single {} placeholder, which the vault file name fills.
			XmlVaultFactory.LOGGER.info(buf.toString(),vaultFile.getName());
		}
	}



	/**
	 * These setters wire in the collaborators; set them before the first createXMLEventWriter
	 * call.
	 */
	public void setWorkingDirService(final WorkingDirService workingDirService)
	{
		this.workingDirService = workingDirService;
	}

	public void setPropertiesUtil(final PropertiesUtil propertiesUtil)
	{
		this.propertiesUtil = propertiesUtil;
	}

	public void setCertificateRepository(final CertificateRepository certificateRepository)
	{
		this.certificateRepository = certificateRepository;
	}

	/**
	 * Lists each buffered XML text between -- markers as buffer[0], buffer[1] and so on, then
	 * restarts the index at 0 for the paths of vaults that are still open, as file[0], file[1].
	 */
	@Override
	public String toString() 
	{
		final StringBuilder buf = new StringBuilder();
		int index = 0;
		for(final StringWriter sw : this.buffers)
		{
			if(index>0)
			{
				buf.append("\n\n");
			}
			buf.append("buffer[").append(index).append("]\n--\n");
			buf.append(sw.toString());
			buf.append("\n--");
			index++;
		}
		index=0;
		for(final File f : this.vaults.stream().map(v -> v.file).toList())
		{
			if(index>0)
			{
				buf.append("\n\n");
			}
			buf.append("file[").append(index).append("]=");
			buf.append(f.getPath());
			buf.append("\n");
			index++;
		}
		return "XmlVaultFactory{buffers=\n\n" + buf + "}";
	}
	
	
}
