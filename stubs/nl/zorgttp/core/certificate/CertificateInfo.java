/*
 * Stand-in for the ZorgTTP core library's certificate description, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.core.certificate;

import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Readable details of one X.509 certificate. The certificate may be null; the getters then
 * return null.
 */
public class CertificateInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateInfo.class);
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    protected final X509Certificate certificate;

    public CertificateInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public static CertificateInfo of(X509Certificate certificate) {
        return new CertificateInfo(certificate);
    }

    /**
     * @return the common name of the subject, null without certificate or without CN
     */
    public String getSubjectCN() {
        return certificate == null ? null : commonName(certificate.getSubjectX500Principal());
    }

    /**
     * @return the common name of the issuer, null without certificate or without CN
     */
    public String getIssuerCN() {
        return certificate == null ? null : commonName(certificate.getIssuerX500Principal());
    }

    /**
     * @return the last day of validity as dd-MM-yyyy in the local time zone
     */
    public String getNotValidAfter() {
        return certificate == null ? null : format(certificate.getNotAfter());
    }

    /**
     * One line: subject, issuer, validity period and serial number (hexadecimal), for example
     * {@code subject=CN=Foo, O=Bar; issuer=CN=Some CA; valid 01-01-2024 to 31-12-2026; serial=1a2b}.
     */
    @Override
    public String toString() {
        if (certificate == null) {
            return "no certificate";
        }
        return "subject=" + certificate.getSubjectX500Principal()
                + "; issuer=" + certificate.getIssuerX500Principal()
                + "; valid " + format(certificate.getNotBefore()) + " to " + format(certificate.getNotAfter())
                + "; serial=" + certificate.getSerialNumber().toString(16);
    }

    private static String format(Date date) {
        return DATE_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /**
     * The most specific CN, which is the leftmost one in the written name.
     */
    private static String commonName(X500Principal principal) {
        try {
            // LdapName lists the RDNs from right to left, so the leftmost one comes last.
            List<Rdn> rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("CN".equalsIgnoreCase(rdns.get(i).getType())) {
                    return String.valueOf(rdns.get(i).getValue());
                }
            }
        } catch (InvalidNameException e) {
            LOGGER.warn("Could not read the name {}", principal, e);
        }
        return null;
    }
}
