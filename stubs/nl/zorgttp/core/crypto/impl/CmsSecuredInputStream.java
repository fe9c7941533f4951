/*
 * Stand-in for the ZorgTTP core library's CMS input stream, which cannot be had here: only the
 * members that PVM calls, written from its callers, handing on to BouncyCastle's CMS parsers.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The content of CMS signed data (once decrypted, when it was encrypted). The signature is
 * checked by {@link #findSigner()}, after the content has been read.
 */
public class CmsSecuredInputStream extends InputStream {
    private final InputStream raw;
    private final CMSSignedDataParser parser;
    private final InputStream content;

    /**
     * @param signedData the CMS signed data
     * @param raw the stream that closing this one closes
     */
    CmsSecuredInputStream(InputStream signedData, InputStream raw) throws CmsSecuredStreamException {
        this.raw = raw;
        try {
            parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), signedData);
            CMSTypedStream signedContent = parser.getSignedContent();
            if (signedContent == null) {
                throw new CMSException("geen inhoud");
            }
            content = signedContent.getContentStream();
        } catch (CMSException | OperatorCreationException e) {
            throw new CmsSecuredStreamException("Geen ondertekende CMS-gegevens: " + e.getMessage(), e);
        }
    }

    @Override
    public int read() throws IOException {
        return content.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return content.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        raw.close();
    }

    /**
     * Reads what is left of the content and checks the signature.
     *
     * @return the certificate whose key made a valid signature over the content
     * @throws SecurityException when no signature matches the content
     */
    public X509Certificate findSigner() {
        try {
            content.transferTo(OutputStream.nullOutputStream());
            for (SignerInformation signer : parser.getSignerInfos().getSigners()) {
                for (Object match : parser.getCertificates().getMatches(signer.getSID())) {
                    X509CertificateHolder holder = (X509CertificateHolder) match;
                    if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                        return new JcaX509CertificateConverter().getCertificate(holder);
                    }
                }
            }
        } catch (IOException | CMSException | OperatorCreationException | CertificateException e) {
            throw new SecurityException("Handtekening niet te controleren: " + e.getMessage(), e);
        }
        throw new SecurityException("Handtekening klopt niet met de inhoud");
    }
}
