/*
 * Masks postcodes using an allow list read once from the classpath resource postcode-allowlist.txt
 * when the class loads. A value is looked up by its first four characters after spaces are
 * removed. A listed value passes with only its leftmost four characters kept and the rest replaced
 * by '#', and an unlisted value becomes "######". The size of the list can be added to a report
 * context.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.ddd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.conversion.BlankDirection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that extends AllowlistMask for loading some predefined values and sets other properties
 * More exactly it sets a list of accepted postcodes and masks for postcodes which are not on this
 * allow list.
 */
public class AllowlistPostcodeMask extends AllowlistMask implements ReportContributor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AllowlistPostcodeMask.class);

    private static final String REPORT_SIZE = "allowlistPostcodeSize";
    private static final List<String> ALLOW_LIST = readPostCodeAllowList();

    private final BlankingMask keepFourDigits = new BlankingMask();

    public AllowlistPostcodeMask() {
        keepFourDigits.setCharactersToKeep(4);
        keepFourDigits.setKeepDirection(BlankDirection.KEEP_LEFTMOST);
        keepFourDigits.setBlanks("#");
        setMasked("######");
        setList(ALLOW_LIST);
    }

    @Override
    protected String normalize(String value) {
        if (value != null) {
            // For example, "1234 AB" becomes "1234AB" and is cropped to "1234" for the lookup,
            // while the output is built from the original value.
            return cropToFour(value.replaceAll(" +", ""));
        }
        return value;
    }

    private String cropToFour(String value) {
        String s = value;
        if (s.length() > 4) {
            s = s.substring(0, 4);
        }
        return s;
    }

    @Override
    protected String mask(String value, boolean pass, String mask) {
        // A passing value is blanked in its original form, so "1234 AB" returns "1234###" and
        // keeps its length of seven.
        return pass == true ? keepFourDigits.apply(value) : mask;
    }

    /**
     * Adds the size of the postcode allow list to the report context built by the caller.
     */
    @Override
    public String addContribution(Map<String, Object> reportContext) {
        reportContext.put(REPORT_SIZE, getSize());
        return REPORT_SIZE;
    }

    private static ArrayList<String> readPostCodeAllowList() {
        ArrayList<String> whiteListedPostCodes = new ArrayList<>();
        final String postCodeResourceName = "/postcode-allowlist.txt";
        try (InputStream resourceAsStream = AllowlistPostcodeMask.class.getResourceAsStream(postCodeResourceName);
                BufferedReader postcodeReader = new BufferedReader(new InputStreamReader(resourceAsStream))) {
            String line;
            while ((line = postcodeReader.readLine()) != null) {
                // Lines starting with '#' and blank lines are skipped, and every other line is
                // trimmed before it is added.
                if (line.startsWith("#") || StringUtils.isBlank(line)) {
                    continue;
                }
                whiteListedPostCodes.add(line.trim());
            }
        } catch (IOException e) {
            // If reading fails, the list keeps the lines read so far, possibly none, and any
            // postcode missing from it is masked.
            LOGGER.error("Could not load allow-listed postcodes from classpath resource {}", postCodeResourceName);
        }
        return whiteListedPostCodes;
    }
}
