/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: a KeyStore
 * holding secret keys by alias and an AES KeyGenerator that takes the alias of the
 * KeyGenParameterSpec it is given. Keys live for the run, or in the file named by the setting
 * androidkeystore.file (as a device keeps them between launches). Added with Security.addProvider
 * by the start and the tests, never by the app.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in of the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    static synchronized void loadKeys() throws Exception {
        String path = System.getProperty("androidkeystore.file");
        if (path == null || !new File(path).isFile()) return;
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            saved.load(in);
        }
        for (String alias : saved.stringPropertyNames()) {
            KEYS.putIfAbsent(alias, new SecretKeySpec(Base64.getDecoder().decode(saved.getProperty(alias)), "AES"));
        }
    }

    static synchronized void saveKeys() throws Exception {
        String path = System.getProperty("androidkeystore.file");
        if (path == null) return;
        Properties saved = new Properties();
        KEYS.forEach((alias, key) -> saved.setProperty(alias, Base64.getEncoder().encodeToString(key.getEncoded())));
        try (OutputStream out = new FileOutputStream(path)) {
            saved.store(out, "AndroidKeyStore stand-in");
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            try {
                loadKeys();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias is read from the spec; its key size and other settings are ignored,
            // so every key has 32 bytes, while Android's generator follows the spec.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // This key's bytes are readable through getEncoded(), unlike a real Android Keystore
            // key, whose getEncoded() returns null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            try {
                saveKeys();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return key;
        }
    }
}
