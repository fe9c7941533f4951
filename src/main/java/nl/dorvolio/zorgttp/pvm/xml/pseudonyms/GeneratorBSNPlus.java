/*
 * Builds a pseudonym from a birth date and a BSN on top of the justifying aggregating generator.
 * afterPropertiesSet must run before generate. It registers the BSN justifier and fixes the label
 * order (birth date at index 0, BSN at index 1), and getValue's index dispatch depends on that
 * order. Defaults are type "E" and prefix "OS". All fields must be provided, otherwise the
 * inherited generate returns a blank pseudonym.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.zorgttp.pseudonym.hash.justifiers.JustifierSequence;
import nl.zorgttp.pseudonym.hash.justifiers.LeftPadJustifier;
import nl.zorgttp.pseudonym.hash.justifiers.TrimJustifier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class GeneratorBSNPlus extends JustifyingAggregatingGenerator implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorBSNPlus.class);
    private static final String PATTERN_DATE_OUTPUT = "yyyyMMdd";
    private String labelBSN = "built-in:BSN";
    private String labelBirthdate = "built-in:dateOfBirth";
    private String patternBirthdate = "yyyyMMdd";
    private boolean patternBirthdateWasSet = false;
    private int bsnLabelIndex;
    private int birthdayLabelIndex;
    /**
     * parseDefaulting only affects parsing, and this formatter is only used to format the date
     * into yyyyMMdd output.
     */
    private final DateTimeFormatter birthdayDateFormatterOutput = new DateTimeFormatterBuilder()
            .appendPattern(PATTERN_DATE_OUTPUT)
            // defaults the era to CE (1)
            .parseDefaulting(ChronoField.ERA, 1L)
            .toFormatter();

    public GeneratorBSNPlus(){
        super();
        this.type = "E";
        this.prefix = "OS";
        this.onlyIfAllProvided = true;
    }

    @Override
    protected String getValue(PseudonimizationRecordContext pseudonimizationContext, int index) {
        // Both index fields start at 0 until initializeLabels runs, so before then index 0 takes
        // this BSN branch. Any index other than the two configured ones throws.
        if(index == bsnLabelIndex) {
            return super.getValue(pseudonimizationContext, index);
        } else if(index == birthdayLabelIndex){
            return getFormattedBirthDay(pseudonimizationContext);
        } else {
            throw new IllegalArgumentException("there is no labeled field for index: " + index
                    + " in this Generator");
        }
    }

    protected String getFormattedBirthDay(PseudonimizationRecordContext pseudonimizationContext) {
        try {
            // On a parse failure this returns null. computeBasis then returns null, and
            // isValueBlank turns that into a blank pseudonym instead of a hash.
            LocalDate birthDay = getBirthdateAsDate(pseudonimizationContext);
            return birthdayDateFormatterOutput.format(birthDay);
        } catch (DateTimeParseException e) {
            LOGGER.error("Couldn't parse birthDate due to: {}", e.getMessage(), e);
            return null;
        }
    }

    private LocalDate getBirthdateAsDate(PseudonimizationRecordContext pseudonimizationContext) throws DateTimeParseException {
        // The fast path applies only to the default label with no explicit pattern. Calling
        // setPatternBirthdate, even with "yyyyMMdd", forces the lookup through getValueAsDate.
        if ("built-in:dateOfBirth".equals(labelBirthdate) && !patternBirthdateWasSet) {
            // Fast mode, skip lookups
            return pseudonimizationContext.getBirthdateAsDate();
        }
        return pseudonimizationContext.getValueAsDate(patternBirthdate,
                "pattern", labelBirthdate);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.initializeJustifiers();
        this.initializeLabels();

    }

    private void initializeJustifiers(){
        Map<String, Justifier> justifierMapping = new HashMap<>();
        // The justifier is keyed by the current value of labelBSN, so setLabelBSN must be called
        // before afterPropertiesSet or the mapping keeps the old label.
        justifierMapping.put(labelBSN, createBSNJustifier());
        this.setJustifiers(justifierMapping);
    }

    private Justifier createBSNJustifier(){
        TrimJustifier trim = new TrimJustifier();
        LeftPadJustifier leftPadJustifier = new LeftPadJustifier();
        // The sequence trims first and then left-pads with "0" to size 9, so padding sees the
        // value without surrounding spaces.
        leftPadJustifier.setPadStr("0");
        leftPadJustifier.setSize(9);
        JustifierSequence justifiers = new JustifierSequence();
        justifiers.setSequence(Arrays.asList(trim, leftPadJustifier));
        return justifiers;
    }

    private void initializeLabels(){
        // The list order sets the basis order: the formatted birth date comes first, then the BSN.
        // The two indexes below must match these positions.
        this.setLabels(Arrays.asList( labelBirthdate, labelBSN));
        this.birthdayLabelIndex = 0;
        this.bsnLabelIndex = 1;
    }

    public void setLabelBirthdate(String labelBirthdate) {
        // Assert.state throws IllegalStateException for a null, empty or whitespace-only label.
        Assert.state(!StringUtils.isBlank(labelBirthdate), "labelBirthdate cannot be empty");
        this.labelBirthdate = labelBirthdate;
    }

    public void setLabelBSN(String labelBSN) {
        Assert.state(!StringUtils.isBlank(labelBSN), "labelBSN cannot be empty");
        this.labelBSN = labelBSN;
    }

    public void setPatternBirthdate(String patternBirthdate) {
        Assert.state(!StringUtils.isBlank(patternBirthdate), "pattern birthdate cannot be empty");
        this.patternBirthdate = patternBirthdate;
        this.patternBirthdateWasSet = true;
    }

}
