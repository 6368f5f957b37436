// Stands in for the phone's Android Keystore: a plain stand-in, not the real thing. Robolectric
// has no "AndroidKeyStore" provider, so this one keeps AES secret keys in memory, by alias, for
// KeyStore.getInstance("AndroidKeyStore") and KeyGenerator.getInstance("AES", "AndroidKeyStore").
// The keys are ordinary SecretKeySpecs, so the encryption itself is done by the host's providers.
package standin;

import java.security.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys of this phone, by alias. A new provider starts with none. */
    final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore (AES keys)");
        putService(new Service(this, "KeyStore", NAME, AndroidKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AndroidKeyStoreSpi(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AndroidKeyStoreKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AndroidKeyStoreKeyGenerator(keys);
            }
        });
    }
}
