// Stand-in for the app's server (~appuser/api/*.php and main/sendconfirmation.php) on this machine.
// It keeps its users in memory, "sends" confirmation codes by printing them (no SMS gateway) and finds
// the locksmiths of locksmiths.csv near a point. Start it from the project's root:
//   java stubs/server/LockServer.java 8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class LockServer {
    static final double RADIUS_MILES = 20;
    static final double EARTH_RADIUS_MILES = 3958.8;
    static final String[] USER_FIELDS = {"name", "email", "address", "mobile", "cardetail", "carmodel", "caryear", "carregplate"};

    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<String[]> locksmiths;
    private final SecureRandom random = new SecureRandom();

    LockServer(List<String[]> locksmiths) {
        this.locksmiths = locksmiths;
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/locksmiths.csv"))) {
            rows.add(line.split(","));
        }
        LockServer server = new LockServer(rows.subList(1, rows.size()));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(http, "/~appuser/api/addinfo.php", server::addinfo);
        serve(http, "/~appuser/api/confirm.php", server::confirm);
        serve(http, "/main/sendconfirmation.php", server::sendconfirmation);
        serve(http, "/~appuser/api/contactlocksmith.php", server::contactlocksmith);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Server stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void serve(HttpServer http, String path, Function<Map<String, String>, String> work) {
        http.createContext(path, exchange -> {
            byte[] answer = work.apply(form(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    String addinfo(Map<String, String> form) {
        for (String field : USER_FIELDS) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return "NotDone";
            }
        }
        users.add(form);
        sendCode(form);
        return Integer.toString(users.size());
    }

    String confirm(Map<String, String> form) {
        Map<String, String> user = user(form.get("id"));
        if (user == null || !user.get("code").equals(form.get("ccode"))) {
            return "NotDone";
        }
        user.put("confirmed", "yes");
        return "Done";
    }

    String sendconfirmation(Map<String, String> form) {
        Map<String, String> user = user(form.get("id"));
        if (user == null) {
            return "No Data";
        }
        sendCode(user);
        return "Sent";
    }

    String contactlocksmith(Map<String, String> form) {
        double lat = Double.parseDouble(form.get("lat"));
        double lon = Double.parseDouble(form.get("lon"));
        String type = "1".equals(form.get("params")) ? "1" : "2";
        List<double[]> near = new ArrayList<>();
        for (int i = 0; i < locksmiths.size(); i++) {
            String[] row = locksmiths.get(i);
            double miles = miles(lat, lon, Double.parseDouble(row[3]), Double.parseDouble(row[4]));
            if (row[0].equals(type) && miles <= RADIUS_MILES) {
                near.add(new double[] {miles, i});
            }
        }
        if (near.isEmpty()) {
            return "NotDone";
        }
        near.sort(Comparator.comparingDouble(found -> found[0]));
        StringBuilder json = new StringBuilder("[");
        for (double[] found : near) {
            String[] row = locksmiths.get((int) found[1]);
            json.append(json.length() > 1 ? "," : "")
                .append("{\"Name\":\"").append(row[1].replace("\"", "\\\""))
                .append("\",\"Mobile\":\"").append(row[2])
                .append("\",\"Miles\":").append(Math.round(found[0])).append('}');
        }
        return json.append(']').toString();
    }

    private Map<String, String> user(String id) {
        try {
            return users.get(Integer.parseInt(id) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void sendCode(Map<String, String> user) {
        user.put("code", String.format("%04d", random.nextInt(10000)));
        System.out.println("SMS to " + user.get("mobile") + ": your confirmation code is " + user.get("code"));
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }
}
