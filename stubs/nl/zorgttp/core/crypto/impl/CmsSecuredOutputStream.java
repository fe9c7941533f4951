/*
 * Stand-in for the ZorgTTP core library's CMS output stream, which cannot be had here: only the
 * members that PVM calls, written from its callers, handing on to BouncyCastle's CMS generators.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import nl.zorgttp.core.crypto.Keystore;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Writes CMS data: what is written is signed by the keystore's key (SHA-256, the signer's
 * certificate included) and the signed data is encrypted (AES-256) for each recipient
 * certificate (RSA key transport). Closing the stream writes the trailers; the sink stays open.
 */
public class CmsSecuredOutputStream extends OutputStream {
    private final OutputStream enveloped;
    private final OutputStream signed;

    public CmsSecuredOutputStream(OutputStream sink, Keystore signer, Certificate[] recipients) {
        enveloped = encrypt(sink, recipients);
        signed = sign(enveloped, signer);
    }

    /**
     * Signs only: the content stays readable.
     */
    protected CmsSecuredOutputStream(OutputStream sink, Keystore signer) {
        enveloped = null;
        signed = sign(sink, signer);
    }

    private static OutputStream encrypt(OutputStream sink, Certificate[] recipients) {
        try {
            CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
            for (Certificate recipient : recipients) {
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) recipient));
            }
            return generator.open(sink, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
        } catch (CMSException | IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Versleutelen niet mogelijk: " + e.getMessage(), e);
        }
    }

    private static OutputStream sign(OutputStream out, Keystore signer) {
        X509Certificate certificate = (X509Certificate) signer.getCertificate();
        try {
            CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .build("SHA256with" + signer.getPrivateKey().getAlgorithm(), signer.getPrivateKey(), certificate));
            generator.addCertificates(new JcaCertStore(List.of(certificate)));
            return generator.open(out, true);
        } catch (CMSException | IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Ondertekenen niet mogelijk: " + e.getMessage(), e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        signed.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        signed.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        signed.close();
        if (enveloped != null) {
            enveloped.close();
        }
    }
}
