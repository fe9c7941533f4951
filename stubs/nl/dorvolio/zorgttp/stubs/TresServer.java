/*
 * Stand-in for the TRES server, which cannot be had here. It answers
 * POST /tres/Service/encryptpost and decryptpost with the form that PVM's TresPost
 * sends (text, separator, se, si, en, dn, pn, un, pw, oboun, cn) and an XML answer: ResponseCode
 * and ResponseMessage, one code and one value for each value of the text, joined by its separator.
 * Codes: 0 done, 201 wrong user, project or password (one code for the whole request), 202 not a
 * token of this project.
 *
 * A value is kept behind a token 3::<id>::<salt>::<search image>::<mac>: <mac> is an HMAC-SHA256
 * of salt and value (44 base64 characters), <id> the value encrypted with AES-CTR under a key of
 * the project, counting from <mac>. So the stand-in needs no store and opens the tokens of an
 * earlier start. Salted tokens carry a random salt; unsalted ones none, and are the same for the
 * same value. A search image (16 base64 characters of an HMAC of the value) is given when an
 * unsalted token with search image is asked for.
 *
 * Start: TresServer [port, default 8093] [user, default pvm] [project, default PVM_DEMO] [password, default demo]
 */
package nl.dorvolio.zorgttp.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TresServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TresServer.class);
    private static final String SERVICE = "/tres/Service/";
    private static final Pattern TOKEN = Pattern.compile("3::([0-9a-f]+)::([A-Za-z0-9+/]*)::([A-Za-z0-9+/]*)::([A-Za-z0-9+/=]{44})");
    private static final byte TYPE = 3;

    private final HttpServer server;
    private final String user;
    private final String project;
    private final String password;
    private final SecretKeySpec cipherKey;
    private final SecretKeySpec macKey;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger decryptCalls = new AtomicInteger();

    private TresServer(HttpServer server, String user, String project, String password) throws GeneralSecurityException {
        this.server = server;
        this.user = user;
        this.project = project;
        this.password = password;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        cipherKey = new SecretKeySpec(sha.digest(("cipher:" + project).getBytes(StandardCharsets.UTF_8)), "AES");
        macKey = new SecretKeySpec(sha.digest(("mac:" + project).getBytes(StandardCharsets.UTF_8)), "HmacSHA256");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        String user = args.length > 1 ? args[1] : "pvm";
        String project = args.length > 2 ? args[2] : "PVM_DEMO";
        start(port, user, project, args.length > 3 ? args[3] : "demo");
        LOGGER.info("TRES server on http://localhost:{}/, user {}, project {}", port, user, project);
    }

    /**
     * Starts the server on this machine's loopback address; port 0 takes a free port.
     */
    public static TresServer start(int port, String user, String project, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            TresServer tres = new TresServer(server, user, project, password);
            server.createContext(SERVICE, tres::handle);
            server.start();
            return tres;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The decrypt requests answered so far: a test sees from it how the calls were bundled. */
    public int getDecryptCalls() {
        return decryptCalls.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            String operation = exchange.getRequestURI().getPath().substring(SERVICE.length());
            if (!"POST".equals(exchange.getRequestMethod()) || !operation.matches("encryptpost|decryptpost")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String separator = decode(form.getOrDefault("separator", ""));
            String text = form.getOrDefault("text", "");
            // The text is split before decoding: the values are encoded, the separator is not.
            String[] values = separator.isEmpty() ? new String[] {text} : text.split(Pattern.quote(separator), -1);
            List<String> codes = new ArrayList<>();
            List<String> messages = new ArrayList<>();
            if (!user.equals(decode(form.get("un"))) || !project.equals(decode(form.get("pn")))
                    || !password.equals(decode(form.get("pw")))) {
                codes.add("201");
                messages.add("Invalid user, project or password");
            } else {
                if ("decryptpost".equals(operation)) {
                    decryptCalls.incrementAndGet();
                }
                boolean salted = "true".equals(form.get("se"));
                boolean searchImage = !salted && "true".equals(form.get("si"));
                LOGGER.info("{} of {} value(s) for {}{}", operation, values.length, user,
                        form.containsKey("oboun") ? " on behalf of " + decode(form.get("oboun")) : "");
                for (String value : values) {
                    try {
                        String plain = decode(value);
                        messages.add("decryptpost".equals(operation) ? open(plain) : seal(plain, salted, searchImage));
                        codes.add("0");
                    } catch (GeneralSecurityException | DecoderException | IllegalArgumentException e) {
                        codes.add("202");
                        messages.add("Not a token of project " + project);
                    }
                }
            }
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TresResponse><ResponseCode>"
                    + String.join(separator, codes) + "</ResponseCode><ResponseMessage>"
                    + StringEscapeUtils.escapeXml10(String.join(separator, messages))
                    + "</ResponseMessage></TresResponse>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
    }

    private String seal(String value, boolean salted, boolean searchImage) throws GeneralSecurityException {
        byte[] salt = new byte[salted ? 9 : 0];
        random.nextBytes(salt);
        byte[] mac = mac(salt, value);
        byte[] plain = (" " + value).getBytes(StandardCharsets.UTF_8);
        plain[0] = TYPE;
        String image = searchImage ? Base64.getEncoder().encodeToString(Arrays.copyOf(mac(null, value), 12)) : "";
        return "3::" + Hex.encodeHexString(ctr(Cipher.ENCRYPT_MODE, mac, plain)) + "::" + Base64.getEncoder().encodeToString(salt)
                + "::" + image + "::" + Base64.getEncoder().encodeToString(mac);
    }

    private String open(String token) throws GeneralSecurityException, DecoderException {
        Matcher m = TOKEN.matcher(token);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a token");
        }
        byte[] mac = Base64.getDecoder().decode(m.group(4));
        byte[] plain = ctr(Cipher.DECRYPT_MODE, mac, Hex.decodeHex(m.group(1)));
        String value = new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8);
        if (plain[0] != TYPE || !MessageDigest.isEqual(mac, mac(Base64.getDecoder().decode(m.group(2)), value))) {
            throw new IllegalArgumentException("not a token of this project");
        }
        return value;
    }

    /** The HMAC of salt and value; without a salt, that of the search image. */
    private byte[] mac(byte[] salt, String value) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(macKey);
        hmac.update(salt == null ? "search image:".getBytes(StandardCharsets.UTF_8) : salt);
        hmac.update((byte) 0);
        return hmac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] ctr(int mode, byte[] mac, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, cipherKey, new IvParameterSpec(mac, 0, 16));
        return cipher.doFinal(input);
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
