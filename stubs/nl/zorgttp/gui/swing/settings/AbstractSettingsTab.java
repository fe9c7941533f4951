/*
 * Stand-in for the ZorgTTP core library's settings tab, which cannot be had here: only the
 * members that PVM's TRES tab overrides, written from it.
 */
package nl.zorgttp.gui.swing.settings;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * One tab of a settings dialog: its title and tooltip (translation keys), its component, and
 * what it checks and stores when the dialog's submit button is pressed.
 */
public abstract class AbstractSettingsTab {
    public abstract String getTitleKey();

    public abstract String getTooltipKey();

    public abstract boolean isSubmitButtonEnabled();

    public abstract JComponent createComponent(Properties userProperties);

    /**
     * @return the messages of what is wrong, or null or empty when nothing is.
     */
    public abstract List<String> validate();

    public abstract void onSubmit(Properties userProperties);
}
