/*
 * Stand-in for the ZorgTTP core library's multipart transport constants, which cannot be had
 * here: only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.core.multipart;

import java.util.regex.Pattern;

/**
 * Rules shared by the multipart upload and the CMT.
 */
public class MultipartTransportCommonConstant {
    /** A name the upload accepts for a packed delivery: plain characters, ending in .zip. */
    public static final Pattern FILENAME_REGEX = Pattern.compile("[A-Za-z0-9_.-]{1,200}\\.zip");
}
