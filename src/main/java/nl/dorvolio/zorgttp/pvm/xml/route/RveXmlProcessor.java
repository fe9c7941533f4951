package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.conversion.PayloadField;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.std.rve.RvePseudonimizationRecordContext;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * {@link RveXmlProcessor} is a {@link DefaultGeneralXMLProcessor} that retrieves the pseudonyms from a Rve record.
 */
public class RveXmlProcessor extends DefaultGeneralXMLProcessor {

    /**
     * Must be set before records are handled: addPayloadLine iterates this list with no null
     * check.
     */
    private List<PayloadField> payloadFields;

    private XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();

    private LineFormatSpecifier lineFormat = null;

    public RveXmlProcessor() {
        super();
    }

    /**
     * Override handle singlerecord for the case that this record may contain RVE data (rve patient actually) then handle only if not yet processed:
     * <br> 1. we may already processed this record but in that case only use the pseudonyms from the rve record
     *         to have the same pseudonyms on other records belonging to this patient<br><br>
     *
     * In case of processing a record which can contain records to be pseudonimized twice, like RVE:
     * <br>1. the first run we go via the normal code into the validateRecord
     * <br>2. the second run we will skip the execution of the validateRecord call
     */
    @Override
    public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
        initialiseBeforeFirstRecord(result);
        // only pseudonimize a record with rve data when not previously used to obtain a possible rve record so that we get the
        // same pseudonyms for this patient
        boolean isSecondPseuRecord = ((RvePseudonimizationRecordContext)pc).isSecondPseudonimised(lineFormat);

        // A record already pseudonymised skips validation, so validators do not run twice on the
        // same patient.
        if (!isSecondPseuRecord) {
            validateRecord(pc, validators, result);
        }
        StringBuilder builder = new StringBuilder();

        // Line ids are written to the builder first, for both branches.
        processLineIds(pc, builder);
        if (!isSecondPseuRecord) {
            processSingleRecord(pc, result, builder);
        } else {
            // Instead of recomputing pseudonyms, the values stored in the record are reused, so
            // the patient keeps the same pseudonyms.
            processPseudonyms(retrievePseudonyms(pc, lineFormat), builder, result);
        }

        pseudoLines.add(builder.toString());

        // The payload line is appended after the pseudo line on both paths, and always ends with
        // CRLF.
        addPayloadLine(pc, super.getOutput());
    }

    private void addPayloadLine(PseudonimizationRecordContext pc, List<XMLEvent> out) {
        for (PayloadField field: payloadFields ) {
            if (field.canProcess(pc)) {
                String payloadContent = field.formattedValue(pc);

                out.add(eventFactory.createStartElement(new QName(field.getTag()), null, null));
                out.add(eventFactory.createCharacters(payloadContent));
                out.add(eventFactory.createEndElement(new QName(field.getTag()), null));
            }
        }
        // A CRLF is added even when no payload field applies, leaving an empty line.
        out.add(eventFactory.createCharacters("\r\n"));
    }


    /**
     * Retrieve pseudonyms from a pseudonimization record context.
     * When lineFormat is null, all labeled values are taken.
     */
    protected List<String> retrievePseudonyms(PseudonimizationRecordContext pc, LineFormatSpecifier lineFormat) {
        List<String> output = new ArrayList<>();

        Iterator<Map.Entry<String, String>> keyValuePairs =
                pc.getLabeledValues().entrySet().iterator();

        Map.Entry<String, String> entry = null;

        // The loop runs getLabeledValues().size() times, so it depends on the map's size not
        // changing while iterating.
        for (int i = 0; i < pc.getLabeledValues().size(); i++) {
            entry = keyValuePairs.next();
            if (isPseudonymField(entry.getKey(), lineFormat)) {
                output.add(entry.getValue());
            }
        }
        return output;
    }

    /**
     * Determine from line format if this field is a field used for pseudonymising. Always return true when there is no line format defined.
     * @param label of the field
     * @param lineFormat specifies the line format
     * @return true if this field is a pseudonym. When no line format is provided: always true
     */
    private boolean isPseudonymField(String label, LineFormatSpecifier lineFormat) {
        // Without a line format, or with no fields in it, every label counts as a pseudonym.
        boolean result = true;
        if (lineFormat != null && lineFormat.getFields() != null) {
            result = false;
            for (FixedLengthField f: lineFormat.getFields()) {
                // All fields are scanned; a tag matches on exact, case-sensitive equality with the
                // label.
                if (f.getTag().equals(label) && f.isPseudonym()) result = true;
            }
        }
        return result;
    }


    @Override
    public PseudonimizationRecordContext createRecordContext() {
        return new RvePseudonimizationRecordContext();
    }

    /**
     * Define the payload fields of a line.
     *
     * @param fields representing payload information
     */
    public void setPayloadFields(List<PayloadField> fields) {
        payloadFields = fields;
    }

    /**
     * Define the line format used to recognise the pseudonym fields of a record.
     *
     * @param lineFormat specifying fields of lines
     */
    public void setLineFormat(LineFormatSpecifier lineFormat) {
        this.lineFormat = lineFormat;
    }
}
