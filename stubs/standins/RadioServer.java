/*
 * STAND-IN for the internet radio stations, which are outside this machine: a small HTTP server
 * on the loopback address that answers each station path of Radio.radioStations with a short
 * audio clip (a plain tone) and any other path with 404. start() points the radio.server setting
 * at it.
 */
package standins;

import com.ixronix.surefirealarmlib.Radio;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RadioServer {
    private final HttpServer server;

    private RadioServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free loopback port and points radio.server (plus a path prefix) at it. */
    public static RadioServer start(String pathPrefix) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] clip = tone();
        server.createContext("/", exchange -> {
            boolean known = false;
            for (Radio.Station station : Radio.radioStations) known |= exchange.getRequestURI().getPath().equals(station.path);
            if (known) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, clip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(clip);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("radio.server", "http://127.0.0.1:" + server.getAddress().getPort() + pathPrefix);
        return new RadioServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    // One second of a 440 Hz tone, 8 kHz 8-bit mono WAV.
    private static byte[] tone() {
        int rate = 8000;
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes()).putInt(36 + rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(rate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array(), 0, 44);
        for (int i = 0; i < rate; i++) out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return out.toByteArray();
    }
}
