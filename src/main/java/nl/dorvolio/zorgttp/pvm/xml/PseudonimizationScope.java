package nl.dorvolio.zorgttp.pvm.xml;

/** Used to indicate which types should be taken into consideration or not. */
public interface PseudonimizationScope {

    /**
     * A marker scope with no members, used when no specific scope is configured.
     */
    PseudonimizationScope DEFAULT_SCOPE = new PseudonimizationScope() {
    };
}
