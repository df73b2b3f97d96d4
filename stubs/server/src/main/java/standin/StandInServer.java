/*
 * Binds loopback on a port the system picks, registers one handler per path and starts serving,
 * all in the constructor, so the URL methods report that picked port. Every request rereads its
 * data file through dataLines, so edits to the files take effect without a restart.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Local stand-in for the servers the app reaches over the network, for runs and tests without
 * them (JDK only). It serves the satellite list, GetSatellites.ashx, as the XML of Sat elements
 * the app parses, built from the data file satellites.txt, and the address lookup,
 * /maps/api/geocode/json?address=..., as the JSON the app reads, from the data file
 * gazetteer.txt; an unknown address gets an empty result.
 */
public final class StandInServer {
    public final HttpServer server;
    public final Path dataDir;

    public StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/GetSatellites.ashx", exchange -> reply(exchange, "text/xml", satellitesXml()));
        server.createContext("/maps/api/geocode/json", exchange -> reply(exchange, "application/json",
                geocodeJson(query(exchange.getRequestURI().getRawQuery(), "address"))));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String satellitesUrl() {
        return baseUrl() + "/app/GetSatellites.ashx";
    }

    public String geocodeUrl() {
        return baseUrl() + "/maps/api/geocode/json";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * One Sat element per satellite of satellites.txt: a header line
     * satid|cat|name|alternativeNames|mag|maxmag|vis|ham|irid|uplink|downlink followed by the two
     * lines of its element set, which the tle attribute joins into 138 characters.
     */
    public String satellitesXml() throws IOException {
        List<String> lines = dataLines("satellites.txt");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Satellites>\n");
        for (int i = 0; i + 2 < lines.size(); i += 3) {
            String[] f = lines.get(i).split("\\|", -1);
            xml.append(String.format(Locale.US, "  <Sat satid=\"%s\" cat=\"%s\" name=\"%s\" alternativeNames=\"%s\" tle=\"%s\""
                            + " mag=\"%s\" maxmag=\"%s\" vis=\"%s\" ham=\"%s\" irid=\"%s\" uplink=\"%s\" downlink=\"%s\"/>\n",
                    f[0], f[1], escape(f[2]), escape(f[3]), escape(lines.get(i + 1) + lines.get(i + 2)),
                    f[4], f[5], f[6], f[7], f[8], escape(f[9]), escape(f[10])));
        }
        return xml.append("</Satellites>\n").toString();
    }

    /**
     * The places of gazetteer.txt (name|latitude|longitude) whose name equals the address,
     * ignoring case.
     */
    public String geocodeJson(String address) throws IOException {
        StringBuilder results = new StringBuilder();
        for (String line : dataLines("gazetteer.txt")) {
            String[] f = line.split("\\|");
            // Unlike the public geocoding API, which matches addresses loosely, requires a key and
            // answers a missing address with INVALID_REQUEST, this matches only a whole place
            // name, ignores any key and answers ZERO_RESULTS.
            if (address != null && f[0].equalsIgnoreCase(address.trim())) {
                results.append(results.length() > 0 ? "," : "").append(String.format(Locale.US,
                        "{\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}},"
                                + "\"address_components\":[{\"short_name\":\"%s\",\"types\":[\"locality\",\"political\"]}]}",
                        f[1], f[2], f[0]));
            }
        }
        return "{\"results\":[" + results + "],\"status\":\"" + (results.length() > 0 ? "OK" : "ZERO_RESULTS") + "\"}";
    }

    public List<String> dataLines(String name) throws IOException {
        List<String> lines = Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
        return lines;
    }

    public static String query(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (part.startsWith(name + "=")) {
                    return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
