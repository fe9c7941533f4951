/*
 * Chooses the first file in the given array as the target, so the array's order decides which file
 * wins.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.Optional;

public class FirstMatchingTargetFileSelectionStrategy extends SingleMatchingTargetFileSelectionStrategy {
    @Override
    protected Optional<File> selectTargetFile(File[] targets) {
        // An empty array yields an empty result instead of failing on index zero.
        if (targets.length > 0) {
            return Optional.of(targets[0]);
        }

        return Optional.empty();
    }
}
