/*
 * Shows the display side of a run in modal Swing dialogs that have no parent window, so they
 * appear centred on the screen.
 */
package nl.dorvolio.zorgttp.pvm.gui.swing;

import javax.swing.JOptionPane;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;

/**
 * The user's side of a run in dialogs: asks before sending and shows technical errors.
 */
public class SwingPVMControllerImpl implements DisplayController {

    @Override
    public boolean confirmSend(ProcessingResult result) {
        // The warning line appears only when the result holds an error; for example, 12 generated
        // pseudonyms give "12 pseudoniemen gemaakt. Het bestand nu verzenden?".
        String message = (result.isThereAnyError() ? "Er zijn fouten gevonden in de aanlevering.\n" : "")
                + result.getGeneratedPseudonymCount() + " pseudoniemen gemaakt. Het bestand nu verzenden?";
        // Only Yes sends; choosing No or closing the dialog counts as declining.
        return JOptionPane.showConfirmDialog(null, message, "PVM", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    @Override
    public AppExitCode getExitCodeOnAbort() {
        return AppExitCode.EXIT_CODE_USER_ABORT;
    }

    @Override
    public void showTechError(String message, String cause) {
        JOptionPane.showMessageDialog(null, message + "\n" + cause, "PVM: technische fout", JOptionPane.ERROR_MESSAGE);
    }
}
