/*
 * Wraps the Pvm port's checkAanleverplanning call. It maps the four arguments onto the request
 * fields and turns both a returned result and any thrown exception into an
 * AanleverplanningResponse, so callers receive a response object instead of an exception.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import com.mimedex.dis.pvm.Pvm;
import com.mimedex.dis.pvm.types.CheckAanleverplanning;
import com.mimedex.dis.pvm.types.CheckAanleverplanningResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AanleverplanningWebServiceClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(AanleverplanningWebServiceClient.class);
	private Pvm aanleverplanningPort;

	public AanleverplanningResponse checkAanleverPlanning(String userName, String fileName, String pvm, String cert) {
		try {
			CheckAanleverplanning parameters = createParameters(userName, fileName, pvm, cert);
			CheckAanleverplanningResponse response = aanleverplanningPort.checkAanleverplanning(parameters);

			return new AanleverplanningResponse(response.getResult());
		}
		catch (Exception e ) {
			LOGGER.error("Failed to consult aanleverplanning due to: " + e.getMessage(), e);

			return new AanleverplanningResponse(e);
		}

	}

	private CheckAanleverplanning createParameters(String userName, String fileName, String pvm, String cert) {
		CheckAanleverplanning parameters = new CheckAanleverplanning();

		parameters.setPCRTNR(cert);
		// Only the user name is trimmed; the other values are sent as given.
		parameters.setPGEBNM(userName.trim());
		parameters.setPPVMVRS(pvm);
		parameters.setPBSTNM(fileName);

		return parameters;
	}

	public void setAanleverplanningPort(Pvm aanleverplanningPort) {
		this.aanleverplanningPort = aanleverplanningPort;
	}
}
