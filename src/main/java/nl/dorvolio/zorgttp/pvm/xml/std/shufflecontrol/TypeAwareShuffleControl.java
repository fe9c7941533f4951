/*
 * Shuffles blocks of XML events only within consecutive runs of the same record type, and leaves
 * the order of the runs unchanged. reorderBlocks cuts the input into runs using getRecordType and
 * sameType. Each run is then shuffled through the base class if its type passes the dontTouch and
 * touchOnly lists; otherwise it is copied as it is. Subclasses change the grouping by overriding
 * sameType.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

import org.apache.commons.lang3.StringUtils;

public class TypeAwareShuffleControl extends BasicShuffleControl {

	protected List<String> dontTouch = new ArrayList<>();
	protected List<String> touchOnly = null;

	@Override
	public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
		List<List<XMLEvent>> reordered = new LinkedList<>();
		// Consumes the caller's list: every block is removed from the front, so the argument is
		// empty on return.
		while (!blocks.isEmpty()) {
			List<List<XMLEvent>> sameTypeBlocks = new ArrayList<>();
			String currentType = getRecordType(blocks.get(0));
			// The first block of a run is always taken; each later block joins while it matches
			// the run's first type. Example with types A, A, B, A: the runs are [A, A], [B], [A].
			while (!blocks.isEmpty() && (sameTypeBlocks.isEmpty() || sameType(currentType, getRecordType(blocks.get(0))))) {
				sameTypeBlocks.add(blocks.remove(0));
			}
			// Whether a run is shuffled is decided by the type of its first block only.
			if (this.typeEnabled(currentType)) {
				reordered.addAll(reorderFilteredBlocks(sameTypeBlocks));
			} else {
				reordered.addAll(sameTypeBlocks);
			}
		}
		return reordered;
	}

	protected boolean isStartOf(XMLEvent event, String tagName) {
		if (event.isStartElement()) {
            return event.asStartElement().getName().getLocalPart().equals(tagName);
        }
        return false;
	}
	
	/**
	 * Uses the first start element whose local name equals the record tag; gives null if no such
	 * element exists or it has no type attribute.
	 */
	protected String getRecordType(List<XMLEvent> block) {
		StartElement record = null;
		Iterator<XMLEvent> iter = block.iterator();
		while (record==null && iter.hasNext()) {
			XMLEvent e = iter.next();
			if (isStartOf(e, GeneralXMLProcessor.RECORD_TAG.getLocalPart())) {
				record = e.asStartElement();
			}
		}
		
		Attribute typeAttribute = null;
		if (record != null) {
			typeAttribute = record.getAttributeByName(new QName("type"));
		}
		return typeAttribute == null ? null : typeAttribute.getValue();
	}
	
	public boolean sameType(String blockType, String type) {
		return StringUtils.equals(type, blockType);
	}


	/**
	 * dontTouch takes priority over touchOnly, and a null touchOnly enables every type not in
	 * dontTouch; a null record type is enabled unless a list contains null.
	 */
	protected boolean typeEnabled(String recordType) {
		if (dontTouch.contains(recordType)) {
			return false;
		}
		
		if (touchOnly != null) {
			return touchOnly.contains(recordType);
		}
		
		return true;
	}
	
	
	public void setDontTouch(List<String> dontTouch) {
		this.dontTouch = dontTouch;
	}

	public void setTouchOnly(List<String> touchOnly) {
		this.touchOnly = touchOnly;
	}

	/**
	 * Hook for shuffling one enabled run; by default it is the base class's random shuffle.
	 */
	public List<List<XMLEvent>> reorderFilteredBlocks(List<List<XMLEvent>> blocks) {
		return super.reorderBlocks(blocks);
	}
}
