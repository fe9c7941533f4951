/*
 * Stand-in for the ZorgTTP core library's CMS stream exception, which cannot be had here.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.IOException;

/**
 * CMS data that cannot be opened: not CMS, not encrypted for the keystore, or damaged.
 */
public class CmsSecuredStreamException extends IOException {
    private static final long serialVersionUID = 1L;

    public CmsSecuredStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
