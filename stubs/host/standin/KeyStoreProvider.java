/*
 * Stand-in for Android's key store provider ("AndroidKeyStore"), a host service Robolectric lacks;
 * not the real one. A java.security.Provider with a KeyStore and an RSA KeyPairGenerator backed by
 * an in-memory map, as sdk/cloud/SecureStorage uses them: the generator takes a spec naming the
 * alias and stores the new pair there as a PrivateKeyEntry. A run calls install() first.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyStoreProvider extends Provider {
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private KeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        // Only the KeyStore and the RSA KeyPairGenerator are registered, unlike Android's key
        // store provider, which also offers EC pairs and AES and HMAC keys.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Registers the provider; one of this class that is already registered keeps its keys. */
    public static synchronized void install() {
        Provider current = Security.getProvider("AndroidKeyStore");
        if (current == null || current.getClass() != KeyStoreProvider.class) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new KeyStoreProvider());
        }
    }

    /** The certificate of a stored pair; it only carries the public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey mKey;

        KeyCertificate(PublicKey key) {
            super("X.509");
            mKey = key;
        }

        @Override
        public byte[] getEncoded() {
            // Gives the public key's encoding, not a DER-encoded certificate like the self-signed
            // one Android's key store makes for a generated pair.
            return mKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!mKey.equals(key)) throw new SignatureException("not the certificate of this key");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "KeyCertificate[" + mKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return mKey;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String mAlias;
        private int mKeySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Takes a plain key size, unlike Android's generator, which throws unless it is
            // initialized with a KeyGenParameterSpec.
            mKeySize = keysize;
        }

        /** Reads the alias from the Android spec by name, so a spec class of any sandbox works. */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                // Only the alias is read; the spec's key size and purposes are ignored, so the
                // pair is 2048 bits unless initialize(int) set another size.
                mAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("the spec names no alias", e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mAlias == null) throw new IllegalStateException("initialize with a spec naming the alias first");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(mKeySize);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(mAlias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificate() : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives null, unlike Android's key store, which reports when the entry was created.
            return null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey)) throw new KeyStoreException("only private keys are stored");
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not stored");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not stored");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return ENTRIES.entrySet().stream().filter(e -> e.getValue().getCertificate().equals(cert)).map(Map.Entry::getKey).findFirst().orElse(null);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store lives in memory");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("the key store loads from no stream");
        }
    }
}
