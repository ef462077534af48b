/*
 * Encrypts per-computer tokens with an RSA key pair kept in the Android Keystore and saves the
 * Base64 ciphertext in private SharedPreferences keyed by computer ID. keyStore creates the key
 * pair on first use; put encrypts with its public key and get decrypts with its private key. put
 * and remove throw when the preference commit returns false.
 */
package com.brivanix.zapyasyncai;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Stores transfer tokens encrypted by a non-exportable Android Keystore RSA key.
 */
final class BackgroundTokenStore {
  private static final String PREFS = "background_sync_tokens";
  private static final String ALIAS = "zapya_background_sync_rsa_v1";

  private final Context context;

  BackgroundTokenStore(Context context) {
    this.context = context.getApplicationContext();
  }

  private SharedPreferences preferences() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Key generation happens only when the alias is absent, so every call after the first uses the
    // same pair.
    if (store.containsAlias(ALIAS)) return store;
    KeyPairGenerator generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
    // API 23 and later use KeyGenParameterSpec with PKCS#1 padding allowed; earlier versions need
    // KeyPairGeneratorSpec, whose builder requires a subject, serial and validity window, here 30
    // years from now.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      generator.initialize(
          new KeyGenParameterSpec.Builder(
                  ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setKeySize(2048)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
              .build());
    } else {
      Calendar start = Calendar.getInstance();
      Calendar end = Calendar.getInstance();
      end.add(Calendar.YEAR, 30);
      generator.initialize(
          new KeyPairGeneratorSpec.Builder(context)
              .setAlias(ALIAS)
              .setSubject(new X500Principal("CN=Zapya Background Sync"))
              .setSerialNumber(BigInteger.ONE)
              .setStartDate(start.getTime())
              .setEndDate(end.getTime())
              .setKeySize(2048)
              .build());
    }
    generator.generateKeyPair();
    // Reloading after generation gives the returned store a view that includes the new alias.
    store.load(null);
    return store;
  }

  void put(String computerId, String token) throws Exception {
    if (computerId == null || computerId.isEmpty() || token == null || token.isEmpty()) {
      throw new IllegalArgumentException("Missing paired computer or token");
    }
    PublicKey publicKey = keyStore().getCertificate(ALIAS).getPublicKey();
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    // 2048-bit RSA with PKCS#1 padding accepts at most 245 bytes of input, so longer UTF-8 tokens
    // make doFinal throw.
    byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
    boolean saved = preferences().edit()
        .putString(computerId, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .commit();
    if (!saved) throw new IllegalStateException("Cannot persist background credential");
  }

  String get(String computerId) throws Exception {
    String encoded = preferences().getString(computerId, null);
    // A computer with no stored token returns null without touching the keystore.
    if (encoded == null) return null;
    PrivateKey privateKey = (PrivateKey) keyStore().getKey(ALIAS, null);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, privateKey);
    byte[] plaintext = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
    return new String(plaintext, StandardCharsets.UTF_8);
  }

  void remove(String computerId) {
    boolean removed = preferences().edit().remove(computerId).commit();
    if (!removed) throw new IllegalStateException("Cannot remove background credential");
  }
}
