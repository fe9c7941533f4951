/*
 * Turns a patient's postcode and three birth-country values into presence flags and a small JSON
 * object string. The initializer holds "pc" only when a postcode is present, and all three country
 * keys, lowercased and with null as empty, as soon as any one of them is present. The descriptor
 * reports the four flags as JSON booleans.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PostcodeEnGeboortelandenTuple {
	/**
	 * A Matcher keeps state between calls, so normalizePostcode resets it inside a synchronized
	 * block.
	 */
	private Matcher allesBehalveCijfersEnHoofdletters = Pattern.compile("[^\\dA-Z]").matcher("");
	boolean hasPc = false;
	boolean hasPat = false;
	boolean hasMdr = false;
	boolean hasVdr = false;
	String initializer;

	PostcodeEnGeboortelandenTuple(String nPc, String nPat, String nMdr, String nVdr) {
		String postcode = normalizePostcode(nPc);
		hasPc = present(postcode);
		hasPat = present(nPat);
		hasMdr = present(nMdr);
		hasVdr = present(nVdr);
		Map<String, String> values = new HashMap<>();
		if (hasPc) {
			values.put("pc", postcode);
		}
		if (hasPat || hasMdr || hasVdr) {
			values.put("pat", nullToEmpty(nPat));
			values.put("mdr", nullToEmpty(nMdr));
			values.put("vdr", nullToEmpty(nVdr));
		}
		initializer = createInitializer(values);
	}

	boolean isEmpty() {
		return !hasPc && !hasPat && !hasMdr && !hasVdr;
	}

	String getDescriptor() {
		return String.format("{\"pc\":%b,\"pat\":%b,\"mdr\":%b,\"vdr\":%b}", hasPc, hasPat, hasMdr, hasVdr);
	}

	public String getInitializer() {
		return initializer;
	}

	/**
	 * The map is a HashMap, so the order of keys in the result is not fixed by the code.
	 */
	private String createInitializer(Map<String, String> values) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			// escape backslashes and quotes so the value stays a single JSON string
			String escaped = e.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
			buf.append(String.format("\"%s\":\"%s\"", e.getKey(), escaped));
		}
		return "{" + buf.toString() + "}";
	}

	private String normalizePostcode(String postcode) {
		if (postcode == null) {
			return null;
		}
		String normalized = postcode.trim().toUpperCase();
		synchronized (allesBehalveCijfersEnHoofdletters) {
			normalized = allesBehalveCijfersEnHoofdletters.reset(normalized).replaceAll("");
		}

		// add leading NL and trailing AA for codes of the form 9999
		if (normalized.length() == 4) {
			normalized = "NL-" + normalized + "AA";
		}
		// add leading NL for codes of the form 9999AA
		if (normalized.length() == 6 && normalized.matches("\\d{4}[A-Z]{2}")) {
			normalized = "NL-" + normalized;
		}
		return normalized;
	}

	private String nullToEmpty(String s) {
		if (s == null) {
			return "";
		}
		// Non-null values are lowercased too, so "NL" becomes "nl" in the initializer.
		return s.toLowerCase();
	}

	private boolean present(String s) {
		return s != null && !s.isEmpty();
	}
}
