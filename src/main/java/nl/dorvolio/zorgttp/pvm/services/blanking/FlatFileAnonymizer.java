/*
 * Copies unpacked/patient.txt to unpacked/patient_s1.txt, both under the working directory, line
 * by line. Each line is read as the configured fixed-length fields in list order. Fields flagged
 * blank have their leading bytes replaced by spaces, and every other byte is copied unchanged.
 * After the fields, a two-byte line terminator must follow and is copied. setFileFields and
 * setWorkingDirService must be called before anonymize. lineNumber and positionInLine are shared
 * across the private methods only to locate failures in exception messages.
 */
package nl.dorvolio.zorgttp.pvm.services.blanking;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;

public class FlatFileAnonymizer {
    /**
     * processEndOfLine requires LF (0x0a) followed by CR (0x0d), the reverse of the usual CR/LF
     * order that its error messages name.
     */
    private static final int LF = 0x0a;
    private static final int CR = 0x0d;
    private static final byte BLANK_CHARACTER = ' ';
    // --- member data -----------------------------------------------
    private List<FixedLengthField> fileFields;
    private WorkingDirService workingDirService;
    /**
     * Both counters are 1-based; positionInLine points at the next unread byte of the current
     * line.
     */
    private int lineNumber = 1;
    private int positionInLine = 1;

    // --- methods ---------------------------------------------------
    public void anonymize() throws TechErrorException {
        try {
            // Any failure, whether I/O or a layout mismatch, surfaces as TechErrorException with
            // the original exception as its cause.
            peroformAnonymization();
        } catch (Exception e) {
            throw new TechErrorException("Failed to construct patient_s1.txt due to " + e.getMessage(), e);
        }
    }

    private void peroformAnonymization() throws Exception {
        InputStream in = createInputStream();
        OutputStream out = createOutputStream();
        createAnonymousFile(in, out);
        in.close();
        out.close();
    }

    private void createAnonymousFile(InputStream in, OutputStream out) throws Exception {
        boolean hasNextLine = true;
        while (hasNextLine) {
            hasNextLine = processLine(in, out);
        }
    }

    private boolean processLine(InputStream in, OutputStream out) throws Exception {
        // Fields have no separators, so the field list must describe the complete byte layout of a
        // line in order.
        positionInLine = 1;
        for (FixedLengthField field : fileFields) {
            transformField(field, in, out);
        }
        boolean endOfFile = processEndOfLine(in, out);
        lineNumber++;
        return endOfFile;
    }

    private void transformField(FixedLengthField field, InputStream in, OutputStream out) throws Exception {
        byte[] content = new byte[field.getLength()];
        int bytesRead = in.read(content);
        // After a full read of a 5-byte field starting at position 1, positionInLine becomes 6.
        positionInLine += bytesRead;
        // A read returning fewer bytes than the field length aborts the whole run with the field's
        // bean name in the message.
        if (bytesRead != field.getLength()) {
            throw new Exception("Unexpected file end at position: " + positionInLine + " line: " + lineNumber
                    + " while parsing field: " + field.getBeanName());
        }
        if (field.isBlank()) {
            content = blank(content, field);
        }
        out.write(content);
    }

    private byte[] blank(byte[] content, FixedLengthField field) {
        // With length 10 and 4 characters to keep, the stop index is 6: bytes 0 to 5 become spaces
        // and bytes 6 to 9 are kept. If charactersToKeep is at least the length, nothing is
        // blanked.
        int stopBlankingIndex = content.length - field.getCharactersToKeep();
        byte[] blankedContent = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            if (i < stopBlankingIndex) {
                blankedContent[i] = BLANK_CHARACTER;
            } else {
                blankedContent[i] = content[i];
            }
        }
        return blankedContent;
    }

    private boolean processEndOfLine(InputStream in, OutputStream out) throws Exception {
        // The terminator must directly follow the last field; any other byte here means the line
        // is longer than the summed field lengths.
        int c = in.read();
        if (c == LF) {
            out.write(c);
            c = in.read();
            if (c == CR) {
                out.write(c);
                return isEndOfFile(in);
            } else {
                throw new Exception("Line: " + lineNumber + " LF did not follow CR. CR/LF ending is mandatory.");
            }
        } else {
            throw new Exception("Line: " + lineNumber + " contained additional data after position: " + positionInLine
                    + ". Expected CR/LF.");
        }
    }

    private boolean isEndOfFile(InputStream in) throws IOException {
        // Peeks one byte: -1 means nothing follows the terminator; otherwise reset rewinds so the
        // next line's first field starts with that byte.
        in.mark(2);
        int c = in.read();
        if (c == -1) {
            // yes we are at the end of the file.
            return true;
        } else {
            // no, there is more in the file, reset position in stream.
            in.reset();
            return false;
        }
    }

    private OutputStream createOutputStream() throws IOException {
        // The path is built from the working directory service's string form.
        String outFileName = workingDirService + "/unpacked/patient_s1.txt";
        File outFile = new File(outFileName);
        // createNewFile does nothing if the file exists, and FileOutputStream then truncates it,
        // so an earlier patient_s1.txt is overwritten.
        outFile.createNewFile();
        FileOutputStream out = new FileOutputStream(outFile);
        return out;
    }

    private InputStream createInputStream() throws IOException {
        String inFileName = workingDirService + "/unpacked/patient.txt";
        File inFile = new File(inFileName);
        FileInputStream in = new FileInputStream(inFile);
        // buffered so that mark/reset in isEndOfFile is supported
        return new BufferedInputStream(in);
    }

    // --- setters and getters ---------------------------------------
    public void setFileFields(List<FixedLengthField> fileFields) {
        this.fileFields = fileFields;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setLineSize(int lineSize) {
    }

}
