/*
 * Stand-in for the ZorgTTP core library's certificate repository, which cannot be had here:
 * only the members that PVM calls, written from its callers. It reads the certificates from
 * one local directory and takes the supported pseudonym methods from its configuration.
 */
package nl.zorgttp.core.certificaterepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Route (destination) certificates and the CMT certificate, read from a directory: a destination
 * named {@code NAME} has {@code NAME.cer} (DER or PEM), the CMT has
 * {@code cmt.cer}. Files are read on every request.
 */
public class CertificateRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateRepository.class);
    private static final String CMT_NAME = "cmt";

    private File directory;
    private Map<String, List<String>> supportedMethods = new HashMap<>();

    /**
     * A certificate as found in the repository.
     */
    public static class StoredCertificate {
        private final X509Certificate certificate;

        public StoredCertificate(X509Certificate certificate) {
            this.certificate = certificate;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }
    }

    /**
     * @throws IllegalStateException when no directory is set, or it holds no readable certificate
     *         for this destination
     */
    public StoredCertificate getDestinationCertificate(String destinationName) {
        return load(destinationName);
    }

    /**
     * @throws IllegalStateException when no directory is set, or it holds no readable CMT
     *         certificate
     */
    public StoredCertificate getCMTCertificate() {
        return load(CMT_NAME);
    }

    /**
     * @return the pseudonym method labels (such as "SHA", "ZORGTTP") configured for the
     *         destination; empty when none are configured
     */
    public Collection<String> getSupportedMethods(String destinationName) {
        List<String> methods = supportedMethods.get(destinationName);
        if (methods == null) {
            LOGGER.warn("No supported methods configured for destination {}", destinationName);
            return List.of();
        }
        return List.copyOf(methods);
    }

    private StoredCertificate load(String name) {
        if (directory == null) {
            throw new IllegalStateException("Certificate directory not set");
        }
        File file = new File(directory, name + ".cer");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new StoredCertificate(certificate);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        } catch (CertificateException e) {
            throw new IllegalStateException("No X.509 certificate in " + file, e);
        }
    }

    /**
     * The directory that holds the certificate files.
     */
    public void setDirectory(File directory) {
        this.directory = directory;
    }

    /**
     * Pseudonym method labels per destination name, matched exactly against the labels of
     * PseudonymType ("SHA", "ZORGTTP").
     */
    public void setSupportedMethods(Map<String, List<String>> supportedMethods) {
        this.supportedMethods = supportedMethods == null ? new HashMap<>() : new HashMap<>(supportedMethods);
    }
}
