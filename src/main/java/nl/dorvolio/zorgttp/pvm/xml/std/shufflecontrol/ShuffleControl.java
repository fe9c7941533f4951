/*
 * Strategy that returns blocks of XML events in a new order.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.util.List;

import javax.xml.stream.events.XMLEvent;

public interface ShuffleControl {

	List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks);

}
