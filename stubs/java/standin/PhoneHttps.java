// Stands in for the phone's HTTP stack: on Android, URL.openConnection() for https gives the
// platform's own client (com.android.okhttp, in android-all), while the host JVM would give the
// JDK's, which behaves otherwise where the app relies on the phone's behaviour: for a POST in
// fixed-length streaming mode answered 401, the JDK drops the answer (getErrorStream() is null),
// so Cloud could never read the server's message nor sign out on a 401. Installed by HostPlugin,
// once per JVM; each connection is opened by the Android handler of the calling thread's
// sandbox (its context class loader), so every test runs on its own sandbox's classes.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class PhoneHttps extends URLStreamHandler {
    static void install() {
        try { URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new PhoneHttps() : null); }
        catch (Error alreadyInstalled) { /* an earlier sandbox installed it; it serves every sandbox */ }
    }

    @Override protected int getDefaultPort() { return 443; }

    @Override protected URLConnection openConnection(URL url) throws IOException { return phone(url).openConnection(); }

    @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException { return phone(url).openConnection(proxy); }

    private static URL phone(URL url) throws IOException {
        try {
            Class<?> handler = Class.forName("com.android.okhttp.HttpsHandler", true, Thread.currentThread().getContextClassLoader());
            return new URL(null, url.toExternalForm(), (URLStreamHandler) handler.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException outsideSandbox) { throw new IOException("No Android HTTP stack on this thread", outsideSandbox); }
    }
}
