/*
 * Extends the Swing file chooser with an accessory panel that holds a label above a combo box of
 * character encodings, with the given encoding preselected. After the dialog closes, getEncoding
 * reads the chosen encoding.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nl.dorvolio.zorgttp.pvm.gui.swing.settings.SettingsDialog;

public class FileChooserWithEncoding extends JFileChooser {

  private JComboBox comboBox = new JComboBox();
  
  /**
   * encodingLabelAndTooltip needs at least two entries: index 0 is the label text and index 1 is
   * the combo box tooltip.
   */
  public FileChooserWithEncoding(File initialDirectory, String[] encodings, String initialEncoding, String[] encodingLabelAndTooltip) {
    super(initialDirectory);
    DefaultComboBoxModel defaultComboBoxModel = new DefaultComboBoxModel(encodings);
    defaultComboBoxModel.setSelectedItem(initialEncoding);
    comboBox.setModel(defaultComboBoxModel);
    comboBox.setToolTipText(encodingLabelAndTooltip[1]);
    
    JPanel formPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = 0;
    formPanel.add(new JLabel(encodingLabelAndTooltip[0]), gbc);
    // The strut is added without gbc, so the layout places it with default constraints.
    formPanel.add(Box.createVerticalStrut(25));
    gbc.gridy = 1;
    formPanel.add(comboBox, gbc);
    
    JPanel accessoryPanel = SettingsDialog.nestInOuterPanel(formPanel, BorderLayout.NORTH);
    // A 10 pixel left inset keeps the accessory apart from the file list.
    accessoryPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
    setAccessory(accessoryPanel);
  }

  public String getEncoding() {
    String encoding = null;
    // Returns null when nothing is selected or the selection is not a String.
    if (comboBox.getSelectedItem() != null && comboBox.getSelectedItem() instanceof String) {
      encoding = (String)comboBox.getSelectedItem();
    }
    return encoding;
  }
}
