/*
 * Orders files so that a regular file named pakbon.txt, matched case-insensitively, sorts before
 * every other file; all other files tie.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.dis;

import java.io.File;
import java.util.Comparator;

public class PakbonFileFirst implements Comparator<File> {

	@Override
	public int compare(File o1, File o2) {
		// ensure that pakbon comes first
		return Integer.signum(weight(o1) - weight(o2));
	}

	int weight(File f) {
		if ("pakbon.txt".equalsIgnoreCase(f.getName()) && f.isFile()) {
			return 0;
		}
		return 1;
	}

}
