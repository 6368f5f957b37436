// Stands in for the phone's Android Keystore (the AES KeyGenerator side): a plain stand-in. It
// accepts android.security.keystore.KeyGenParameterSpec, makes random AES key bytes of the asked
// size (128 bits by default, as on the phone) and keeps the key under the spec's alias.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AndroidKeyStoreKeyGenerator extends KeyGeneratorSpi {
    private final Map<String, SecretKey> keys;
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    AndroidKeyStoreKeyGenerator(Map<String, SecretKey> keys) {
        this.keys = keys;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec))
            throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        int size = spec.getKeySize();
        if (size != -1 && size != 128 && size != 192 && size != 256)
            throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
        this.spec = spec;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) throw new IllegalStateException("Not initialized");
        int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
        byte[] bytes = new byte[size / 8];
        random.nextBytes(bytes);
        // The key's raw bytes can be read through getEncoded here, unlike a key made in the real
        // Android Keystore, whose getEncoded gives null.
        SecretKey key = new SecretKeySpec(bytes, "AES");
        keys.put(spec.getKeystoreAlias(), key);
        return key;
    }
}
