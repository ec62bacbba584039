/*
 * Serves fixed weather for four cities through a loopback HTTP proxy, so only the dates change
 * (they start today), whereas the MSN service reports live conditions for whatever place it finds.
 */
package com.gartalin.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for the MSN weather server (http://weather.service.msn.com/data.aspx) that
 * WeatherHelper asks. It is a stand-in: a loopback HTTP server used as Java's HTTP proxy, so it
 * gets the absolute URL, and it answers data.aspx?weasearchstr=CITY from its own small city table.
 * An unknown city or any other path gets 404.
 */
public class WeatherServer {
    /**
     * name, location, temperature, sky, humidity, wind, then low, high and sky of four days
     * starting today. Temperatures are Celsius.
     */
    private static final String[][] CITIES = {
        {"Paris", "Paris, France", "18", "Partly Cloudy", "64", "11 km/hr NW",
                "12", "20", "Partly Cloudy", "13", "22", "Sunny", "14", "21", "Rain / Showers", "11", "17", "Cloudy"},
        {"London", "London, United Kingdom", "9", "Light Rain", "87", "19 km/hr SW",
                "6", "11", "Light Rain", "5", "10", "Mostly Cloudy", "7", "12", "Rain", "4", "9", "Fog"},
        {"Beijing", "Beijing, China", "27", "Sunny", "31", "8 km/hr N",
                "19", "29", "Sunny", "20", "30", "Clear", "21", "28", "Thunderstorm", "18", "25", "Cloudy"},
        {"Moscow", "Moscow, Russia", "-4", "Light Snow", "90", "14 km/hr E",
                "-8", "-2", "Light Snow", "-10", "-5", "Snow", "-9", "-3", "Fog", "-7", "-1", "Partly Cloudy"},
    };

    private final ServerSocket mServerSocket;

    private WeatherServer() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Binds a free loopback port and starts answering on a daemon thread. */
    public static WeatherServer start() throws IOException {
        final WeatherServer server = new WeatherServer();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.serve();
            }
        }, "WeatherServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** Points HttpURLConnection at this server through http.proxyHost / http.proxyPort. */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve() {
        while (!mServerSocket.isClosed()) {
            Socket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            try {
                answer(socket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Reads one request (absolute or origin-form target) and writes one response. */
    private void answer(Socket socket) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String requestLine = reader.readLine();
        String line;
        do {
            line = reader.readLine();
        } while (line != null && !line.isEmpty());
        if (requestLine == null) {
            return;
        }
        // "GET http://weather.service.msn.com/data.aspx?weadegreetype=C&weasearchstr=Paris HTTP/1.1"
        URI target = new URI(requestLine.split(" ")[1]);
        String[] city = null;
        // Only weasearchstr is read: the weadegreetype parameter is ignored, so answers are always
        // in Celsius, while the MSN service answers in the degree type it is asked for.
        if ("/data.aspx".equals(target.getPath()) && target.getRawQuery() != null) {
            for (String param : target.getRawQuery().split("&")) {
                if (param.startsWith("weasearchstr=")) {
                    city = findCity(URLDecoder.decode(param.substring("weasearchstr=".length()), "UTF-8"));
                }
            }
        }
        OutputStream out = socket.getOutputStream();
        if (city == null) {
            out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes("ISO-8859-1"));
        } else {
            byte[] body = buildXml(city).getBytes(Charset.forName("UTF-8"));
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(body);
        }
        out.flush();
    }

    private static String[] findCity(String name) {
        for (String[] city : CITIES) {
            if (city[0].equalsIgnoreCase(name.trim())) {
                return city;
            }
        }
        return null;
    }

    /** The weather / current / forecast document WeatherContentHandler reads, dated from today. */
    private static String buildXml(String[] city) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n");
        sb.append("<weather weatherlocationname=\"").append(city[1]).append("\" degreetype=\"C\">\n");
        sb.append("<current temperature=\"").append(city[2])
                .append("\" skytext=\"").append(city[3])
                .append("\" date=\"").append(format.format(day.getTime()))
                .append("\" humidity=\"").append(city[4])
                .append("\" winddisplay=\"").append(city[5]).append("\"/>\n");
        for (int i = 0; i < 4; i++) {
            sb.append("<forecast low=\"").append(city[6 + i * 3])
                    .append("\" high=\"").append(city[7 + i * 3])
                    .append("\" skytextday=\"").append(city[8 + i * 3])
                    .append("\" date=\"").append(format.format(day.getTime())).append("\"/>\n");
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        sb.append("</weather>\n</weatherdata>\n");
        return sb.toString();
    }
}
