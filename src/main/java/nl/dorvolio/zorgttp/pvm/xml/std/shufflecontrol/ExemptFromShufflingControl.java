/*
 * Changes how blocks are grouped for shuffling: a block whose type is exempted never joins a
 * neighbour's group, so it forms a group of one and keeps its position, while the other types are
 * either all grouped together or grouped only with an equal type.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class ExemptFromShufflingControl extends TypeAwareShuffleControl {

	private Collection<String> exemptedTypes = new ArrayList<>();
	protected boolean otherTypesAllEqual = true;
	
	/**
	 * A check in either direction is needed, because the exempt block may be the one that starts
	 * the run or the next candidate.
	 */
	@Override
	public boolean sameType(String blockType, String type) {
		if (exemptedTypes.contains(blockType)) {
			return false;
		}
		if (exemptedTypes.contains(type)) {
			return false;
		}
		return sameTypeIfNotExempted(blockType, type);
	}

	/**
	 * With otherTypesAllEqual true (the default), every non-exempted pair matches, so a run of
	 * mixed types, including null, is shuffled as one group.
	 */
	protected boolean sameTypeIfNotExempted(String blockType, String type) {
		return otherTypesAllEqual || StringUtils.equals(blockType, type);		
	}
	
	public void setExemptedTypes(Collection<String> exemptedTypes) {
		this.exemptedTypes = exemptedTypes;
	}

	public void setOtherTypesAllEqual(boolean otherTypesAllEqual) {
		this.otherTypesAllEqual = otherTypesAllEqual;
	}
	
}
