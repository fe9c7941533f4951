/*
 * Stand-in for the ZorgTTP core library's certificate repository, which cannot be had here:
 * only the members that PVM calls, written from its callers. It reads the certificates and the
 * supported pseudonym methods from one local directory.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Route (destination) certificates and the CMT certificate, read from a directory: a destination
 * named {@code NAME} has {@code NAME.cer} (DER or PEM) and {@code NAME.methods}, the pseudonym
 * method labels it supports, one a line; the CMT has {@code cmt.cer}. Files are read on every
 * request.
 */
public class CertificateRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateRepository.class);
    private static final String CMT_NAME = "cmt";

    private File directory;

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
     * @return the pseudonym method labels (such as "SHA", "ZORGTTP") of the destination's
     *         {@code NAME.methods} file, without blank lines; empty when the file cannot be read
     */
    public Collection<String> getSupportedMethods(String destinationName) {
        File file = new File(directory, destinationName + ".methods");
        try {
            return Files.readAllLines(file.toPath()).stream().map(String::trim).filter(l -> !l.isEmpty()).toList();
        } catch (IOException e) {
            LOGGER.warn("No supported methods for destination {}: {} not read", destinationName, file);
            return List.of();
        }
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
}
