package stubs.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the weather service that the app's LansaNexWeatherAPI asks (the address in
 * res/values/weather.xml, weather_service_url). An HTTP server on 127.0.0.1:PORT that answers
 * GET /weather?lat=..&lon=.. with the reading of the nearest place in
 * stubs/host/weather-readings.csv, as {"temperature": degrees F, "pressure": inHg}.
 */
public class WeatherService {

    /** Must match the port in weather_service_url. */
    public static final int PORT = 8089;
    public static final String READINGS = "stubs/host/weather-readings.csv";

    private HttpServer server;
    /** Each row: latitude, longitude, temperature (F), pressure (inHg). */
    private final List<double[]> readings = new ArrayList<>();

    public void start() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(READINGS), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            readings.add(new double[]{Double.parseDouble(fields[1]), Double.parseDouble(fields[2]),
                    Double.parseDouble(fields[3]), Double.parseDouble(fields[4])});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/weather", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String part : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = part.split("=", 2);
            query.put(keyValue[0], keyValue[1]);
        }
        double[] reading = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        byte[] body = ("{\"temperature\": " + reading[2] + ", \"pressure\": " + reading[3] + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The reading whose place is the shortest great-circle distance away, found as the largest
     * cosine of the central angle.
     */
    private double[] nearest(double lat, double lon) {
        double[] best = null;
        double bestCosine = -2;
        for (double[] reading : readings) {
            double lat1 = Math.toRadians(lat);
            double lat2 = Math.toRadians(reading[0]);
            double cosine = Math.sin(lat1) * Math.sin(lat2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.cos(Math.toRadians(reading[1] - lon));
            if (cosine > bestCosine) {
                bestCosine = cosine;
                best = reading;
            }
        }
        return best;
    }
}
