/*
 * Keeps string values in the shared preferences file SEC. Each value is encrypted with an RSA key
 * pair held in the Android Keystore under the same alias that serves as the preference key.
 * setAlias creates the key pair on first use, encrypts with the public key and stores the result
 * Base64-encoded; getValue decrypts it with the private key. A null value deletes the keystore
 * entry instead. Failures are logged and swallowed, so callers see only a missing value or a null
 * result.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class SecureStorage {

    static final String TAG = "SECS";

    private KeyStore mKeyStore;
    private Context mContext;

    public SecureStorage(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, here with no parameter, before any alias lookup.
        mKeyStore.load(null);
        mContext = context;
    }

    public void setAlias(String alias,String value) {

        try {
            // A key pair is generated only once per alias; later calls reuse it.
            if(!mKeyStore.containsAlias(alias)) {

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                // API 18 to 22 use KeyPairGeneratorSpec with a certificate valid for one year. API
                // 23 and up use KeyGenParameterSpec with PKCS1 encryption padding, which the
                // cipher below needs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        && Build.VERSION.SDK_INT <= 22) {

                    kpg.initialize(new KeyPairGeneratorSpec.Builder(mContext)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + "Sample Name" + ", O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .build();

                    kpg.initialize(spec);

                }

                kpg.generateKeyPair();
            }

            // A null value deletes the keystore entry and returns; getValue for that alias then
            // fails inside its catch and returns null.
            if(value==null) {

                mKeyStore.deleteEntry(alias);
                return;
            }

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) mKeyStore.getEntry(alias,null);

            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // Encrypt the text
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // Encrypting needs only the public key, taken from the entry's certificate.
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            cipherOutputStream.write(value.getBytes("UTF-8"));
            cipherOutputStream.close();

            byte[] encrypted = outputStream.toByteArray();

            // Base64 turns the cipher bytes into text that a string preference can hold.
            String encodedValue = Base64.encodeToString(encrypted, Base64.DEFAULT);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("SEC",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(alias,encodedValue);
            // apply writes to disk asynchronously, but the new value is visible to getValue in
            // this process at once.
            editor.apply();

        } catch (Exception e) {
            Logger.i(TAG,Log.getStackTraceString(e));
        }
    }

    /**
     * Deletes both the key and the stored ciphertext; errors are ignored.
     */
    private void removeAlias(String alias) {
        try {
            mKeyStore.deleteEntry(alias);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("SEC",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(alias);
            editor.apply();

        } catch (Exception e) {

        }
    }

    public String getValue(String alias) {

        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)mKeyStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("SEC",Context.MODE_PRIVATE);

            String encodedValue = sharedPreferences.getString(alias,null);

            // Returns null when no value was ever stored for the alias.
            if(encodedValue==null)
                return null;

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encodedValue, Base64.DEFAULT)), output);
            // Reads the decrypted stream byte by byte until -1, then copies the bytes into an
            // array and decodes it as UTF-8.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            return new String(bytes, 0, bytes.length, "UTF-8");

        } catch (Exception e) {
            Logger.i(TAG,Log.getStackTraceString(e));
        }

        return null;
    }

}
