/*
 * Answers every check with an AanleverplanningResponse wrapping an UnsupportedOperationException
 * and ignores the port it is given, so no web service is contacted.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import com.mimedex.dis.pvm.Pvm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AanleverplanningWebServiceClientDummy extends AanleverplanningWebServiceClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(AanleverplanningWebServiceClientDummy.class);

	@Override
	public AanleverplanningResponse checkAanleverPlanning(String userName, String fileName, String pvm, String cert) {
		return new AanleverplanningResponse(new UnsupportedOperationException());
	}

	@Override
	public void setAanleverplanningPort(Pvm aanleverplanningPort) {
		//do nothing
	}
}
