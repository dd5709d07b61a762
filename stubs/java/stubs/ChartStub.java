/*
 * ChartStub: a stand-in for the QR chart service the app calls at the fixed URL
 * http://chart.apis.google.com/chart?chs=<n>x<n>&cht=qr&chl=<text> (biz/BizUtil.java), for tests
 * and the start command. Not part of the app. Tests map that host name to 127.0.0.1 (for example
 * with -Djdk.net.hosts.file) and run this on port 80. GET /chart answers a PNG QR code of chl,
 * drawn with ZXing at the requested size; missing or bad parameters give 400.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChartStub {
    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})x(\\d{1,4})");
    private static final int MAX_SIDE = 1000;

    private HttpServer server;
    private ExecutorService pool;

    /** Binds 127.0.0.1:port (80 for the real host name, 0 = a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "chart-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public synchronized void stop() {
        if (server != null) { server.stop(0); pool.shutdownNow(); server = null; }
    }

    public static void main(String[] args) throws IOException {
        ChartStub chart = new ChartStub();
        int port = chart.start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("http://127.0.0.1:" + port + "/chart");
    }

    private void handle(HttpExchange ex) {
        try {
            if (!ex.getRequestURI().getPath().equals("/chart")) {
                NasStub.send(ex, 404, "text/plain", "not found");
                return;
            }
            Map<String, String> q = NasStub.parseForm(ex.getRequestURI().getRawQuery());
            Matcher size = SIZE.matcher(q.getOrDefault("chs", ""));
            String text = q.get("chl");
            // Only chs, cht and chl are read. chld and choe, which the public chart service takes
            // for error correction, margin and encoding, are ignored, so every code uses ZXing's
            // default error correction, a one-module margin and UTF-8.
            if (!size.matches() || !"qr".equals(q.get("cht")) || text == null || text.isEmpty()) {
                NasStub.send(ex, 400, "text/plain", "need chs=<w>x<h>, cht=qr and chl=<text>");
                return;
            }
            int w = Integer.parseInt(size.group(1)), h = Integer.parseInt(size.group(2));
            if (w < 1 || h < 1 || w > MAX_SIDE || h > MAX_SIDE) {
                NasStub.send(ex, 400, "text/plain", "chs out of range 1.." + MAX_SIDE);
                return;
            }
            NasStub.send(ex, 200, "image/png", qrPng(text, w, h));
        } catch (Exception e) {
            try {
                if (ex.getResponseCode() == -1) NasStub.send(ex, 400, "text/plain", "cannot draw: " + e.getMessage());
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    /** QR code of text as a PNG; ZXing makes it w x h, or larger if the code does not fit. */
    static byte[] qrPng(String text, int w, int h) throws WriterException, IOException {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
