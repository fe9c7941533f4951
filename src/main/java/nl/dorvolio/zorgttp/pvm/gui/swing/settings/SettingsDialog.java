package nl.dorvolio.zorgttp.pvm.gui.swing.settings;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Layout helper of the settings dialog, used by the TRES tab's file chooser.
 */
public class SettingsDialog {

    /**
     * @return a new panel with a border layout, holding inner at the given position, so inner
     *     keeps its preferred size there.
     */
    public static JPanel nestInOuterPanel(JPanel inner, String borderLayoutPosition) {
        // Only CENTER stretches both ways; NORTH or WEST keeps the preferred height or width of
        // inner.
        JPanel outer = new JPanel(new BorderLayout());
        outer.add(inner, borderLayoutPosition);
        return outer;
    }
}
