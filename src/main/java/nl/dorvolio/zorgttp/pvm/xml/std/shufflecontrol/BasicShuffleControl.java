/*
 * Shuffles blocks of XML events into a random order using a shared secure random source, and
 * serves as the base that type-aware shuffling delegates to.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SecureRandomSingleton;

public class BasicShuffleControl implements ShuffleControl {

	private SecureRandom random = SecureRandomSingleton.getInstance();

	@Override
	public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
        // Shuffles a copy so the caller's list keeps its order; the inner event lists are the same
        // objects, not copies.
        List<List<XMLEvent>> result = new ArrayList<>(blocks.size());
        result.addAll(blocks);
        Collections.shuffle(result, random);
        return result;
	}

	/**
	 * If the algorithm name is unknown, this throws and the previous random source stays in use.
	 */
	public void setSecureRandomAlgorithm(String algorithm) throws NoSuchAlgorithmException {
		random = SecureRandom.getInstance(algorithm);
	}
}
