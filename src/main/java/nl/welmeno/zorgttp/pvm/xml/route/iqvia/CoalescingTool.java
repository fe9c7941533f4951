/*
 * Returns the first argument that is not null, empty or whitespace-only, else the fallback:
 * coalesce(" ", null, "a") gives "a", and all-blank or null arguments give "" or the supplied
 * default.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import org.apache.commons.lang3.StringUtils;

public class CoalescingTool {

	public static String doWithDefault(final String inCaseOfAllBlanks, final String... strings) {

		if (strings != null) {
			for (final String s : strings) {
				if (StringUtils.isBlank(s)) {
					continue;
				} else {
					return s;
				}
			}
		}

		return inCaseOfAllBlanks;

	}

	public String coalesce(final String... strings) {
		return doWithDefault("", strings);
	}

	public String coalesceWithDefault(final String defaultValue, final String... strings) {
		return doWithDefault(defaultValue, strings);
	}

}
