package club.seltavik.standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the stand-in server (stubs/server): a JVM-wide redirect that sends
 * https://app-server.example/... and https://service.example/... to the stand-in on
 * http://127.0.0.1:PORT and leaves every other https URL to the JDK. The app's URLs stay as they
 * are. The JVM takes one factory ever and Robolectric may load this class again in each sandbox,
 * so the flag and the port live in System properties.
 */
public final class HostRedirect {
    private static final Set<String> HOSTS = Set.of("app-server.example", "service.example");
    private static final String PORT = "seltavik.standin.port";
    private static final String INSTALLED = "seltavik.standin.installed";

    private HostRedirect() {}

    public static void install() throws MalformedURLException {
        synchronized (System.class) {
            if (System.getProperty(INSTALLED) != null) return;
            // Made before the factory exists, so it keeps the JDK's own https handler.
            URL jdkHttps = new URL("https://jdk-default.invalid/");
            URL.setURLStreamHandlerFactory(
                    protocol -> "https".equals(protocol) ? new Handler(jdkHttps) : null);
            System.setProperty(INSTALLED, "true");
        }
    }

    public static void useStandInPort(int port) {
        System.setProperty(PORT, Integer.toString(port));
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) { this.jdkHttps = jdkHttps; }

        @Override protected int getDefaultPort() { return 443; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            URL target;
            if (HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT))) {
                String port = System.getProperty(PORT);
                if (port == null) throw new IOException("no stand-in server running for " + u);
                target = new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile());
            } else {
                target = new URL(jdkHttps, u.toExternalForm());
            }
            URLConnection c = proxy == null ? target.openConnection() : target.openConnection(proxy);
            if (target.getProtocol().equals("http")) c.setRequestProperty("X-Original-Host", u.getHost());
            return c;
        }
    }
}
