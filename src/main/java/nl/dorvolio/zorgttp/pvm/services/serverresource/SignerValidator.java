/*
 * Checks whether a signing certificate can be accepted, returning null on success or a message
 * key, sometimes followed by "%%" and a detail, on the first failed check. The checks run in a
 * fixed order: null signer, validity dates, self-signed rejection, trust-anchor lookup, an
 * inherited status check, then the optional subject CN and info patterns. A non-null certificate
 * that is not X.509 skips every check and reaches the null return. Setters tune each step, and the
 * inScope override decides which CA certificates the inherited trust-anchor and status logic
 * considers.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.validator.impl.CertificateOnlineStatusValidator;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.certificaterepository.model.CACertificate;
import nl.zorgttp.core.util.securityutil.CertificateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks validity of a signing certificate using a configurable set of conditions.
 */
public class SignerValidator extends CertificateOnlineStatusValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignerValidator.class);

    /**
     * When true, the trust-anchor lookup is skipped, so certificates from any issuer pass that
     * step.
     */
    private boolean anyCA = false;
    private String commonNameMustMatch;
    private String infoMustMatch;
    // By default, only CAs whose common name does not contain 'vecozo' are in scope
    private String regexCAFilter = "(?i)^((?!vecozo).)*$";
    /**
     * When false, an expired or not-yet-valid certificate is not rejected, but the status check
     * against the trusted root file is skipped for it.
     */
    private boolean mustBeValid = true;

    /**
     * Check whether the certificate may be trusted based on our configured criteria
     *
     * @param signer - if null, "signer.not.found" is returned
     * @return null if the certificate can be trusted. Otherwise the reason for failure
     */
    public String validate(Certificate signer, File trustedRootCertificateFile) {
        if (null == signer) {
            return errorToReturn(null, "signer.not.found");
        } else if (signer instanceof X509Certificate) {
            // Records a date-validity failure that was tolerated, so later steps know not to run
            // the status check.
            boolean valid = true;
            X509Certificate certificate = (X509Certificate) signer;
            try {
                certificate.checkValidity();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                if (mustBeValid) {
                    return errorToReturn(certificate, e.getMessage());
                }
                valid = false;
            }
            CertificateInfo info = new CertificateInfo(certificate);
            // Self-signed certificates are rejected even when anyCA is true.
            if (CertificateUtil.checkSelfSigned(certificate)) {
                return errorToReturn(certificate, "reject.self-signed");
            }
            if (!anyCA && this.findTrustAnchors(certificate).isEmpty()) {
                return errorToReturn(certificate, "unsupported.ca%%" + info.getIssuerCN());
            }
            if (valid) {
                // trustedRootCertificateFile is only dereferenced on this path, so it must be
                // non-null whenever the certificate is within its dates.
                ValidationDescription error = checkValidity(certificate, LocalDate.now(), trustedRootCertificateFile.getPath());
                if (null != error) {
                    return errorToReturn(certificate, error.getErrorMsg());
                }
            } else {
                LOGGER.warn("Not checking revocation for invalid certificate {}", info);
            }
            // String.matches needs the whole CN to match: pattern "abc.*" accepts "abc def" but
            // not "x abc".
            if (null != commonNameMustMatch && !info.getSubjectCN().matches(commonNameMustMatch)) {
                return errorToReturn(certificate, "mismatch.CN%%" + info.getSubjectCN());
            }
            // The pattern is matched against the full text of CertificateInfo.toString(), not one
            // field.
            if (null != infoMustMatch && !info.toString().matches(infoMustMatch)) {
                return errorToReturn(certificate, "mismatch.info%%" + info);
            }
        }

        return null; // null means no failure
    }

    /**
     * Logs the certificate, or null when none is given, next to the message, then returns the
     * message unchanged so callers can return it directly.
     */
    String errorToReturn(X509Certificate certificate, String s) {
        LOGGER.info("{}: {}", certificate == null ? null : new CertificateInfo(certificate), s);
        return s;
    }

    public void setAnyCA(boolean anyCA) {
        this.anyCA = anyCA;
    }

    public void setCommonNameMustMatch(String commonNameMustMatch) {
        this.commonNameMustMatch = commonNameMustMatch;
    }

    public void setInfoMustMatch(String infoMustMatch) {
        this.infoMustMatch = infoMustMatch;
    }

    public void setMustBeValid(boolean mustBeValid) {
        this.mustBeValid = mustBeValid;
    }

    public void setRegexCAFilter(String regexCAFilter) {
        this.regexCAFilter = regexCAFilter;
    }

    @Override
    protected boolean inScope(CACertificate ca) {
        // A null filter admits every CA. Otherwise the CA's subject CN must match the whole
        // pattern; the default pattern accepts only CNs in which the excluded word never appears,
        // in any letter case.
        if (regexCAFilter != null) {
            String cn = new CertificateInfo(ca.getCertificate()).getSubjectCN();

            return cn.matches(regexCAFilter);
        }
        return true;
    }
}
