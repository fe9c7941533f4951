/*
 * Stand-in for the ZorgTTP core library's signed CMS input stream, which cannot be had here.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.InputStream;

/**
 * The content of CMS signed data that is not encrypted.
 */
public class CmsSignedInputStream extends CmsSecuredInputStream {
    public CmsSignedInputStream(InputStream raw) throws CmsSecuredStreamException {
        super(raw, raw);
    }
}
