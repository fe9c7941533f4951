package nl.dorvolio.zorgttp.pvm.i18n;

import java.util.ArrayList;
import java.util.List;

/**
 * The translation keys that must be available before a run starts.
 */
public class RequiredTranslatorKeys {
    /**
     * Empty by default, so nothing is required unless configured; the setter keeps the given list
     * itself.
     */
    private List<String> keys = new ArrayList<>();

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }
}
