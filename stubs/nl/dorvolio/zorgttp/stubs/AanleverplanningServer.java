/*
 * Stand-in for the DIS delivery-plan service (aanleverplanning) and its CMT address, which
 * cannot be had here. A JAX-WS endpoint of com.mimedex.dis.pvm.Pvm at /dis/pvm (its WSDL at
 * /dis/pvm?wsdl) answers checkAanleverplanning from a planning file; /cmt answers the
 * reachability probe that AanleverplanningValidator makes first.
 *
 * Planning file: one delivery a line, "user;file name;status", where the status VERWACHT means
 * expected; lines starting with # are left out. It is read at each request, so it may change
 * while the server runs. A delivery it does not name gets NIET_GEPLAND; a planning file that
 * cannot be read gives a SOAP fault.
 *
 * Start: AanleverplanningServer [port, default 8095] [planning file, default planning.txt]
 */
package nl.dorvolio.zorgttp.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.mimedex.dis.pvm.Pvm;
import com.mimedex.dis.pvm.types.Aanleverplanning;
import com.mimedex.dis.pvm.types.CheckAanleverplanning;
import com.mimedex.dis.pvm.types.CheckAanleverplanningResponse;
import com.sun.net.httpserver.HttpServer;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(serviceName = "pvm", portName = "AanleverplanningServicePVM",
        targetNamespace = "http://pvm.dis.mimedex.com/", endpointInterface = "com.mimedex.dis.pvm.Pvm")
public class AanleverplanningServer implements Pvm {
    private static final Logger LOGGER = LoggerFactory.getLogger(AanleverplanningServer.class);
    private static final String EXPECTED = "VERWACHT";

    private final File planning;
    private HttpServer server;

    private AanleverplanningServer(File planning) {
        this.planning = planning;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        File planning = new File(args.length > 1 ? args[1] : "planning.txt");
        start(port, planning);
        LOGGER.info("Aanleverplanning on http://localhost:{}/dis/pvm (CMT /cmt), planning {}", port, planning.getAbsolutePath());
    }

    /**
     * Starts the server on this machine's loopback address; port 0 takes a free port.
     */
    public static AanleverplanningServer start(int port, File planning) throws IOException {
        AanleverplanningServer service = new AanleverplanningServer(planning);
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Endpoint.create(service).publish(service.server.createContext("/dis/pvm"));
        service.server.createContext("/cmt", exchange -> {
            try (exchange) {
                exchange.sendResponseHeaders(204, -1);
            }
        });
        service.server.start();
        return service;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public CheckAanleverplanningResponse checkAanleverplanning(CheckAanleverplanning parameters) {
        String user = parameters.getPGEBNM();
        String fileName = parameters.getPBSTNM();
        LOGGER.info("checkAanleverplanning {} / {} (PVM {}, certificaat {})", user, fileName, parameters.getPPVMVRS(), parameters.getPCRTNR());
        Aanleverplanning result = new Aanleverplanning();
        result.setFileName(fileName);
        result.setStatus("NIET_GEPLAND");
        result.setErrorDescription("Geen aanlevering " + fileName + " gepland voor " + user);
        try {
            for (String line : Files.readAllLines(planning.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(";", 3);
                if (parts.length == 3 && !line.startsWith("#") && parts[0].trim().equals(user) && parts[1].trim().equals(fileName)) {
                    result.setStatus(parts[2].trim());
                    result.setErrorDescription(EXPECTED.equals(result.getStatus()) ? null
                            : "Aanlevering " + fileName + " van " + user + " heeft de status " + result.getStatus());
                }
            }
        } catch (IOException e) {
            throw new WebServiceException("Planning niet leesbaar: " + planning, e);
        }
        CheckAanleverplanningResponse response = new CheckAanleverplanningResponse();
        response.setResult(result);
        return response;
    }
}
