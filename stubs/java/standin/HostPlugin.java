// Stands in for the phone's Android Keystore being there: a plain stand-in, installed by the host
// (Robolectric) for every test, not by the tests. Each Robolectric sandbox has its own class
// loader, while java.security.Security is one per JVM, so before each test's application is set
// up the provider of an earlier sandbox or test is removed and a new, empty one is added. It also
// gives https URLs the phone's own HTTP stack (PhoneHttps).
package standin;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class HostPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        PhoneHttps.install();
    }
}
