package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;

/**
 * Implementations are expected not to return null, because the caller dereferences the result
 * directly.
 */
public interface FailureInformationService {

	/**
	 * Compute failure information beans from an original {@link File}. This is
	 * needed to handle pathological cases in which files are corrupted somehow
	 * and a forensic report must be generated/sent.
	 */
	FailureInformationBean getFailureInformation(File forFile);

}
