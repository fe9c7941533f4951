package nl.dorvolio.zorgttp.pvm.preexecution;

/**
 * What a pre-execution step has to tell the user when it finds a problem; a step that finds
 * none returns null.
 */
public class ProcessResult {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
