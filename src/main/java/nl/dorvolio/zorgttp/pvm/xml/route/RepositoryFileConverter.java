package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.File;

/**
 * Access to a repository of referenced files.
 */
public interface RepositoryFileConverter {
    /**
     * Lookup the File reference with the name (unique within a repository)
     * @param pathToFile used within repository.
     * @return accompanying File for data, or the pathToFile as a File;
     */
    File getFileForPath(String pathToFile);
}
