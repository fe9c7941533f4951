/*
 * Stand-in for the ZorgTTP core library's CMS input stream factory, which cannot be had here:
 * only the member that PVM calls, handing on to BouncyCastle's CMS parsers.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Opens what {@link CmsSecuredOutputStream} wrote: decrypts it with the recipient's key and
 * gives the signed content.
 */
public class CmsSecuredInputStreamFactory {
    public InputStream openStream(InputStream raw, JavaKeystore recipient) throws CmsSecuredStreamException {
        try {
            RecipientInformation info = new CMSEnvelopedDataParser(raw).getRecipientInfos()
                    .get(new JceKeyTransRecipientId((X509Certificate) recipient.getCertificate()));
            if (info == null) {
                throw new CMSException("niet versleuteld voor " + ((X509Certificate) recipient.getCertificate()).getSubjectX500Principal());
            }
            return new CmsSecuredInputStream(info.getContentStream(new JceKeyTransEnvelopedRecipient(recipient.getPrivateKey()))
                    .getContentStream(), raw);
        } catch (CMSException | IOException e) {
            throw new CmsSecuredStreamException("Niet te ontsleutelen: " + e.getMessage(), e);
        }
    }
}
