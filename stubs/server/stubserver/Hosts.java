// Stands in for DNS and the internet: the app keeps its fixed http/https URLs, and requests for a
// mapped host go as plain http to a local stand-in server; any other host fails like an unknown host.
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class Hosts {
    // The routes live in System properties: Robolectric loads each test class set in its own class
    // loader, and the factory installed by the first one must see routes added by later ones.
    private static final String ROUTE = "stubserver.route.";
    private static final String INSTALLED = "stubserver.routing.installed";
    // Made before the factory is installed, so URLs resolved against it keep the JDK's own handler.
    private static final URL LOCAL = localContext();

    private Hosts() {
    }

    private static URL localContext() {
        try {
            return new URL("http://127.0.0.1/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs the routing once per JVM. */
    public static synchronized void install() {
        if (System.getProperty(INSTALLED) != null)
            return;
        try {
            URL.setURLStreamHandlerFactory(new Factory(new Handler(LOCAL, 80), new Handler(LOCAL, 443)));
        } catch (Error e) {
            throw new IllegalStateException("another URLStreamHandlerFactory is installed; requests would leave the JVM", e);
        }
        System.setProperty(INSTALLED, "1");
    }

    /**
     * Sends requests for host ("api.vk.com", or "*.example" for every host ending in ".example") to
     * base + path + query. base is like "http://127.0.0.1:4567"; a "{host}" in it is replaced by the
     * requested host.
     */
    public static void route(String host, String base) {
        System.setProperty(ROUTE + host.toLowerCase(Locale.ROOT), base);
    }

    public static void unroute(String host) {
        System.clearProperty(ROUTE + host.toLowerCase(Locale.ROOT));
    }

    private static final class Factory implements URLStreamHandlerFactory {
        private final Handler http, https;

        Factory(Handler http, Handler https) {
            this.http = http;
            this.https = https;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if ("http".equals(protocol)) return http;
            if ("https".equals(protocol)) return https;
            return null;
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URL local;
        private final int port;

        Handler(URL local, int port) {
            this.local = local;
            this.port = port;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // An https URL opens a plain HttpURLConnection here, not the HttpsURLConnection the
            // JDK's handler gives, so a cast to HttpsURLConnection fails.
            return target(u).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            // The given proxy is ignored, unlike the JDK's handler, which connects through it.
            return target(u).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return port;
        }

        // URL.equals/hashCode would otherwise resolve the made-up host names through DNS.
        @Override
        protected InetAddress getHostAddress(URL u) {
            return null;
        }

        private URL target(URL u) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            String file = u.getFile().isEmpty() ? "/" : u.getFile();
            if (port == 80 && (host.equals("127.0.0.1") || host.equals("localhost")))
                return new URL(local, u.toString());
            String base = System.getProperty(ROUTE + host);
            for (int dot = host.indexOf('.'); base == null && dot >= 0; dot = host.indexOf('.', dot + 1))
                base = System.getProperty(ROUTE + "*" + host.substring(dot));
            if (base == null)
                throw new UnknownHostException(host + " (not routed to a local stand-in server)");
            return new URL(local, base.replace("{host}", host) + escape(file));
        }

        // Percent-encodes what a URI may not hold (the app sends orderBy="index" with raw quotes).
        private static String escape(String s) {
            StringBuilder b = new StringBuilder();
            for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
                char c = (char) (x & 0xff);
                if (c > 32 && c < 127 && "\"<>[\\]^`{|}".indexOf(c) < 0)
                    b.append(c);
                else
                    b.append('%').append(String.format("%02X", x & 0xff));
            }
            return b.toString();
        }
    }
}
