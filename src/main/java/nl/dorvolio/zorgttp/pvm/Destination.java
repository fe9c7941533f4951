package nl.dorvolio.zorgttp.pvm;

/**
 * A receiver of deliveries, known to the PVG server by its name.
 */
public class Destination {
    /**
     * Null until set; nothing here checks the name.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
