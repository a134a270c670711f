/*
 * Stand-in for the app's PHP data server and for the reverse geocoder it asks for a place name.
 * Run: java stubs/host/com/privetor/host/SensorServer.java <readings.csv> [port] [places.csv]
 *
 * readings.csv: date,time,temp,humi,rain,gas,sound,latt,longg (a header line first).
 * GET /getData.php           the latest reading
 * GET /getData.php?date=D    that day's readings in time order
 * GET /getData.php?date=D&time=T   the readings of that day at that time
 * Each answer is a JSON array of objects keyed by the column names; [] when none match.
 *
 * places.csv: name,kind,state,country,lat,lon (kind: city, village or town).
 * GET /reverse?lat=..&lon=..&format=json   {"address":{kind:name,"state":..,"country":..}} of the
 * nearest place.
 */
package com.privetor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves two JSON endpoints on localhost from CSV files, which it reads again on each request, so
 * edits to those files show up without a restart. /getData.php sorts the readings by date and then
 * time, as text. With no date parameter it gives the last row; otherwise it gives every row
 * matching the date and, if present, the time. /reverse picks the place with the smallest squared
 * latitude and longitude difference. It answers with that place's name under its kind, plus its
 * state and country when they are not empty. read, query, object and quote build the rows,
 * parameters and JSON text that send writes with status 200.
 */
public class SensorServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Path places = Path.of(args.length > 2 ? args[2] : "stubs/host/places.csv");
        start(Path.of(args[0]), port, places);
        System.out.println("SensorServer on http://localhost:" + port);
    }

    public static HttpServer start(Path readings, int port, Path places) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/getData.php", exchange -> {
            Map<String, String> query = query(exchange);
            List<Map<String, String>> rows = read(readings);
            rows.sort(Comparator.comparing((Map<String, String> r) -> r.get("date")).thenComparing(r -> r.get("time")));
            List<Map<String, String>> answer = new ArrayList<>();
            if (!query.containsKey("date")) {
                if (!rows.isEmpty()) answer.add(rows.get(rows.size() - 1));
            } else {
                for (Map<String, String> row : rows) {
                    if (row.get("date").equals(query.get("date"))
                            && (!query.containsKey("time") || row.get("time").equals(query.get("time")))) {
                        answer.add(row);
                    }
                }
            }
            StringBuilder json = new StringBuilder("[");
            for (Map<String, String> row : answer) {
                json.append(json.length() > 1 ? "," : "").append(object(row));
            }
            send(exchange, json.append("]").toString());
        });
        server.createContext("/reverse", exchange -> {
            Map<String, String> query = query(exchange);
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            Map<String, String> nearest = null;
            double best = Double.MAX_VALUE;
            for (Map<String, String> place : read(places)) {
                double dLat = Double.parseDouble(place.get("lat")) - lat, dLon = Double.parseDouble(place.get("lon")) - lon;
                double distance = dLat * dLat + dLon * dLon;
                if (distance < best) {
                    best = distance;
                    nearest = place;
                }
            }
            Map<String, String> address = new LinkedHashMap<>();
            if (nearest != null) {
                address.put(nearest.get("kind"), nearest.get("name"));
                for (String key : new String[]{"state", "country"}) {
                    if (!nearest.get(key).isEmpty()) address.put(key, nearest.get(key));
                }
            }
            send(exchange, "{\"address\":" + object(address) + "}");
        });
        server.start();
        return server;
    }

    /** The rows of a CSV file whose first line names the columns. */
    static List<Map<String, String>> read(Path csv) throws IOException {
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] cells = line.split(",", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), cells[i].trim());
            rows.add(row);
        }
        return rows;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String object(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        return json.append('}').toString();
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
