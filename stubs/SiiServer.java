// Stand-in for the tax service (SII): seed, token and upload. Usage: SiiServer PORT TOKEN_SECONDS
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class SiiServer {

    static long track;

    public static void start(int port, long seconds) throws Exception {
        org.apache.xml.security.Init.init();
        Map<String, Long> seeds = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), "ISO-8859-1"), path = x.getRequestURI().getPath();
            String key = UUID.randomUUID().toString(), answer = "<ESTADO>-1</ESTADO>";
            try {
                // Seed and token are answered here as bare XML fragments on plain HTTP paths,
                // unlike SII, whose seed and token services are SOAP web services, and the seed is
                // a UUID rather than a number.
                if (path.equals("/seed")) {
                    seeds.put(key, 0L);
                    answer = "<SEMILLA>" + key + "</SEMILLA>";
                } else if (path.equals("/token")) {
                    if (seeds.remove(Util.get(body, "Semilla")) != null && XmldSig.verify(Util.generaDOM(body))) {
                        tokens.put(key, System.currentTimeMillis() + seconds * 1000);
                        answer = "<TOKEN>" + key + "</TOKEN>";
                    }
                } else {
                    Long until = tokens.get(("" + x.getRequestHeaders().getFirst("Cookie")).replace("TOKEN=", ""));
                    String xml = body.substring(body.indexOf("\r\n\r\n", body.indexOf("filename=")) + 4, body.lastIndexOf("\r\n--"));
                    String st = until == null || until < System.currentTimeMillis() ? "5" : XmldSig.verify(Util.generaDOM(xml)) ? "0" : "8";
                    answer = "<RECEPCIONDTE><STATUS>" + st + "</STATUS>" + (st.equals("0") ? "<TRACKID>" + ++track + "</TRACKID>" : "") + "</RECEPCIONDTE>";
                }
            } catch (Exception e) {
            }
            x.sendResponseHeaders(200, answer.length());
            x.getResponseBody().write(answer.getBytes());
            x.close();
        });
        s.start();
    }

    public static void main(String[] a) throws Exception { start(Integer.parseInt(a[0]), Long.parseLong(a[1])); }
}
