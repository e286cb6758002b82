/*
 * Talks to the tax service at sii.url, so init must run before any call. getToken fetches a seed,
 * signs it and keeps the returned token. uploadFile sends an envelope as multipart form data with
 * that token as a cookie. post gives the body only for status 200, and null for any other status
 * or on any exception.
 */
package cl.random.dte.dispatch;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;
import java.net.URI;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;

public class SII {

    public String token;
    String url;

    public void init() throws Exception { url = Util.conf().getProperty("sii.url"); }

    String post(String path, HttpRequest.BodyPublisher body, String... headers) {
        try {
            HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url + path)).POST(body);
            if (headers.length > 0) r.headers(headers);
            HttpResponse<String> a = HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
            return a.statusCode() == 200 ? a.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getToken(String s) throws Exception {
        // If post returns null, Util.get gives an empty seed, which is still signed and sent.
        String seed = Util.get(post("/seed", BodyPublishers.noBody()), "SEMILLA");
        // "-" matches no element, so no timestamp is set; getToken has no ID attribute, which
        // gives an enveloped signature.
        String req = XmldSig.sign("<getToken><item><Semilla>" + seed + "</Semilla></item></getToken>", "getToken", "-");
        token = Util.get(post("/token", BodyPublishers.ofString(req)), "TOKEN");
        return token.isEmpty() ? null : token;
    }

    public String uploadFile(String token, String xml, String name) throws Exception {
        String b = "b" + System.nanoTime(), body = "";
        // The RUTs come from the envelope's Caratula and are split at the dash, so 1-9 becomes 1
        // and 9.
        String[] s = Util.get(xml, "RutEnvia").split("-"), c = Util.get(xml, "RutEmisor").split("-");
        String[] f = {"rutSender", s[0], "dvSender", s[1], "rutCompany", c[0], "dvCompany", c[1], "archivo\"; filename=\"" + name, xml};
        for (int i = 0; i < f.length; i += 2) body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[i] + "\"\r\n\r\n" + f[i + 1] + "\r\n";
        return post("/upload", BodyPublishers.ofByteArray((body + "--" + b + "--\r\n").getBytes("ISO-8859-1")),
            "Content-Type", "multipart/form-data; boundary=" + b, "Cookie", "TOKEN=" + token);
    }
}
