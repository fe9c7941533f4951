/*
 * Uploads one zip per call. sendToDestinations checks that the file exists and honours the
 * session's sending switch. It then posts the zip to every target through one HTTP client,
 * collecting failures instead of stopping at the first. The outcome goes both into the returned
 * exit code and into the wizard state: sending result 1 with EXIT_CODE_OK, or 2 with
 * EXIT_CODE_UPLOADING_ERR and a message. Targets come from the provider when one is set, otherwise
 * from the configured list.
 */
package nl.dorvolio.zorgttp.pvm.service.pvg;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a packed delivery to each destination of the route through the PVG server:
 * {@code POST <serverUrl>/<destination>/<zip name>} with the zip as body.
 */
public class PVGService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PVGService.class);

    private String serverUrl;
    /**
     * Starts empty, so with no setDestinations and no provider every send fails with the
     * no-destination message.
     */
    private List<Destination> destinations = new ArrayList<>();
    private DestinationsProvider destinationsProvider;
    /**
     * Each send builds a new client from this factory and closes it when it is done.
     */
    private final HttpProxyClient httpProxyClient = new HttpProxyClient();
    private PropertiesUtil propertiesUtil;

    public AppExitCode sendToDestinations(String zipFilename, WizardState wizardState) throws TechErrorException {
        File zip = new File(zipFilename);
        if (!zip.isFile()) {
            throw new TechErrorException("Te verzenden bestand niet gevonden: " + zipFilename);
        }
        // A missing PropertiesUtil allows sending. Only an explicit switch-off stops it, and that
        // happens before any connection is made.
        if (propertiesUtil != null && !propertiesUtil.isPvgTryToSend()) {
            LOGGER.error("Sending is switched off for this session; {} is not sent", zip.getName());
            wizardState.setUploadingMsg("Verzenden is uitgeschakeld");
            wizardState.setSendingResult(2);
            return AppExitCode.EXIT_CODE_UPLOADING_ERR;
        }
        List<String> failures = new ArrayList<>();
        // An IOException from creating or closing the client becomes a TechErrorException, while
        // failures of single posts are only collected.
        try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
            // A provider, where the route sets one, finds the destinations at sending time.
            Collection<Destination> targets = destinationsProvider == null ? destinations : destinationsProvider.findDestinations();
            // An empty target list is recorded as a failure, so the run ends with an uploading
            // error instead of success.
            if (targets.isEmpty()) {
                failures.add("Geen bestemming gevonden voor " + zip.getName());
            }
            for (Destination destination : targets) {
                // Both path segments are percent-encoded; for example, a zip named "my file.zip"
                // ends in /my%20file.zip. serverUrl is used exactly as set.
                String url = serverUrl + "/" + encode(destination.getName()) + "/" + encode(zip.getName());
                HttpPost post = new HttpPost(url);
                post.setEntity(new FileEntity(zip, ContentType.create("application/zip")));
                try {
                    // Only the status code is kept, and the handler form of execute releases the
                    // response after the handler returns.
                    int status = client.execute(post, response -> response.getCode());
                    // Any 200-299 counts as delivered; a 404, for example, is recorded as "name:
                    // HTTP 404".
                    if (status / 100 != 2) {
                        failures.add(destination.getName() + ": HTTP " + status);
                    } else {
                        LOGGER.info("Sent {} to {}", zip.getName(), destination.getName());
                    }
                } catch (IOException e) {
                    // A network error at one destination is recorded, and the loop goes on to the
                    // next destination.
                    failures.add(destination.getName() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new TechErrorException("Verbinding met de PVG-server mislukt", e);
        }
        if (!failures.isEmpty()) {
            LOGGER.error("Uploading failed: {}", failures);
            // All failures are joined into one message, for example "A: HTTP 500; B: HTTP 404".
            wizardState.setUploadingMsg(String.join("; ", failures));
            wizardState.setSendingResult(2);
            return AppExitCode.EXIT_CODE_UPLOADING_ERR;
        }
        // Reached only when there was at least one target and every target answered with a 2xx
        // status.
        wizardState.setSendingResult(1);
        return AppExitCode.EXIT_CODE_OK;
    }

    private static String encode(String s) {
        // URLEncoder uses form encoding, which writes a space as '+', but a URL path needs %20.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public RouteCertificates listDestinations() {
        // Wraps only the configured list; destinations found by the provider are not included.
        return new RouteCertificates(destinations);
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setDestinations(List<Destination> destinations) {
        this.destinations = destinations;
    }

    public void setDestinationsProvider(DestinationsProvider destinationsProvider) {
        this.destinationsProvider = destinationsProvider;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }
}
