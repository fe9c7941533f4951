/*
 * Builds the factory lookup key from a file name by replacing every match of a configurable
 * regular expression, after the parent has optionally lower-cased the name.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

public class SelectByFilenameFragmentStrategy extends SelectByFilenameStrategy {

    private String regex = "";

    private String replacement = "";

    @Override
    protected String convertfilenameToKey(String name) {
        // A $1 in the replacement inserts a captured group, so a literal dollar sign or backslash
        // must be escaped.
        return name.replaceAll(getRegex(), getReplacement());
    }

    public String getRegex() {
        return regex;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
}
