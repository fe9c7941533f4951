/*
 * Creates RSA key pairs and X.509 certificates in memory for tests and writes them as files: a
 * PKCS12 key store, a DER .cer, or a resource .bin built by ResourceCryptor. ca makes a
 * self-signed CA, and issued makes a certificate signed by such a CA. bin lays out a folder with
 * the XML, the signer's key store and the recipients' certificates, then runs createBin on it.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys, made on the fly: no private key is kept in the repository.
 */
public final class TestKeys {
    public static final String PASSWORD = "geheim";
    /**
     * A shared counter that gives each certificate a new serial number; cer uses that number as
     * the file name, so several certificates fit in one directory.
     */
    private static long serial = 1;

    /** A key pair with its certificate. */
    public record Party(KeyPair keys, X509Certificate certificate) {
        /**
         * Loading with null makes an empty store, and the key sits under the alias key with
         * PASSWORD. The file is always sleutel.p12, so a second call in the same directory
         * overwrites it.
         */
        public File p12(File dir) throws IOException, GeneralSecurityException {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("key", keys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { certificate });
            File file = new File(dir, "sleutel.p12");
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                store.store(out, PASSWORD.toCharArray());
            }
            return file;
        }

        File cer(File dir) throws IOException, GeneralSecurityException {
            File file = new File(dir, certificate.getSerialNumber() + ".cer");
            Files.write(file.toPath(), certificate.getEncoded());
            return file;
        }
    }

    private TestKeys() {
    }

    /**
     * A self-signed CA certificate, valid from a day ago for the given days. Further fields may
     * follow the common name: {@code "Jan, O=Org, C=NL"}.
     */
    public static Party ca(String cn, int days) throws Exception {
        KeyPair keys = rsa();
        return new Party(keys, certificate(cn, keys, "CN=" + cn, keys, days, true));
    }

    /** A certificate issued by the CA, valid from a day ago for a year. */
    static Party issued(String cn, Party ca) throws Exception {
        KeyPair keys = rsa();
        // The issuer name is the CA's subject and the signature comes from the CA's private key;
        // no CA extension is added.
        return new Party(keys, certificate(cn, keys, ca.certificate().getSubjectX500Principal().getName(), ca.keys(), 365, false));
    }

    /**
     * Makes a resource file as the ResourceCryptor does: signed, and encrypted when there are
     * recipients.
     */
    static File bin(File dir, String xml, Party signer, Party... recipients) throws Exception {
        Files.createDirectories(dir.toPath());
        Files.writeString(dir.toPath().resolve("resource.xml"), xml);
        signer.p12(dir);
        for (Party recipient : recipients) {
            recipient.cer(dir);
        }
        // The ResourceCryptor's progress output goes to a stream that discards it.
        return new ResourceCryptor(dir.getPath()).createBin(PASSWORD, new PrintStream(OutputStream.nullOutputStream()));
    }

    private static KeyPair rsa() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Synchronized because serial is read and increased here. Validity starts a day ago and lasts
     * the given days, so 30 ends 29 days from now and 0 ended a day ago.
     */
    private static synchronized X509Certificate certificate(String cn, KeyPair keys, String issuer, KeyPair issuerKeys,
            int days, boolean ca) throws Exception {
        Instant from = Instant.now().minus(1, ChronoUnit.DAYS);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
                BigInteger.valueOf(serial++), Date.from(from), Date.from(from.plus(days, ChronoUnit.DAYS)),
                new X500Principal("CN=" + cn), keys.getPublic());
        if (ca) {
            // Marked critical, with the CA flag set.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
}
