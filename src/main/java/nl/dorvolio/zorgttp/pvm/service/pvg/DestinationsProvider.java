package nl.dorvolio.zorgttp.pvm.service.pvg;

import java.util.Collection;

import nl.dorvolio.zorgttp.pvm.Destination;

/**
 * Finds the destinations of a delivery at run time, for instance from the delivery's own header.
 */
public interface DestinationsProvider {

    /**
     * Called at sending time; an empty result makes the send fail.
     */
    Collection<Destination> findDestinations();

}
