/*
 * Stand-in for the ZorgTTP core library's signing CMS output stream, which cannot be had here.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.OutputStream;

import nl.zorgttp.core.crypto.Keystore;

/**
 * Writes CMS signed data with the content included; nothing is encrypted.
 */
public class CmsSignedOutputStream extends CmsSecuredOutputStream {
    public CmsSignedOutputStream(OutputStream sink, Keystore signer) {
        super(sink, signer);
    }
}
