/*
 * Holds the destinations of a route as passed to the constructor. The getter returns that same
 * collection reference.
 */
package nl.dorvolio.zorgttp.pvm.service.pvg;

import java.util.Collection;

import nl.dorvolio.zorgttp.pvm.Destination;

/**
 * The destinations of a route.
 */
public class RouteCertificates {
    private final Collection<Destination> destinations;

    public RouteCertificates(Collection<Destination> destinations) {
        this.destinations = destinations;
    }

    public Collection<Destination> getDestinations() {
        return destinations;
    }
}
