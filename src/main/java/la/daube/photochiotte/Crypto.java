/*
 * Wraps Google Tink for two jobs: authenticated encryption with a keyset kept in Android shared
 * preferences under an Android Keystore master key, and Ed25519 signing and verification of UTF-8
 * strings. The constructor creates a fresh key pair and passes its private key to getPublicKey,
 * discarding the result. aead stays null until tinktest registers Tink and loads or creates the
 * keyset. The signing helpers take raw key bytes from the caller and report failure through null
 * or false instead of throwing.
 */
package la.daube.photochiotte;

import android.util.Log;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.Config;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadKeyTemplates;
import com.google.crypto.tink.config.TinkConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;
import com.google.crypto.tink.proto.Ed25519PrivateKey;
import com.google.crypto.tink.subtle.Ed25519Sign;
import com.google.crypto.tink.subtle.Ed25519Verify;
import com.google.crypto.tink.subtle.Hex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class Crypto {
    /**
     * Supplies activitycontext, the Android context the keyset manager needs to reach shared
     * preferences.
     */
    private final myViewModel model;
    /**
     * Null until tinktest succeeds; callers encrypt and decrypt through it directly.
     */
    public Aead aead;
    private static final String TAG = "YYYy";
    /**
     * Changing the keyset name, the preference file or the master key URI makes the manager look
     * elsewhere and build a new keyset, so data sealed with the old one can no longer be opened.
     */
    private static final String TINK_KEYSET_NAME = "hello_world_keyset";
    private static final String PREF_FILE_NAME = "hello_world_pref";
    private static final String MASTER_KEY_URI = "android-keystore://hello_world_master_key";

    public Crypto(myViewModel mmodel) {
        Log.d(TAG, "launching crypto");
        model = mmodel;
        getPublicKey(generatePrivateKey());
    }

    /**
     * The manager reads the stored keyset and unwraps it with the master key, or generates an
     * AES256-GCM keyset and saves it if none is found.
     */
    private KeysetHandle getOrGenerateNewKeysetHandle() throws IOException, GeneralSecurityException {
        // Use the Android Keystore to generate and store the keys.
        return new AndroidKeysetManager.Builder()
                .withSharedPref(model.activitycontext, TINK_KEYSET_NAME, PREF_FILE_NAME)
                .withKeyTemplate(AeadKeyTemplates.AES256_GCM)
                .withMasterKeyUri(MASTER_KEY_URI)
                .build()
                .getKeysetHandle();
    }

    public void tinktest() {
        // Picks the Android Keystore as the master key, creates a new keyring in it,
        // and uses it to encrypt and store a keyset in a preference file.
        try {
            // Registration must come before getPrimitive, or no key manager exists for the AES-GCM
            // keys.
            Config.register(TinkConfig.TINK_1_0_0);
            aead = getOrGenerateNewKeysetHandle().getPrimitive(Aead.class);
        } catch (GeneralSecurityException | IOException e ) {
            // Wraps the failure as unchecked, so callers stop here instead of going on with a null
            // aead.
            throw new RuntimeException(e);
        }
    }

    public byte[] generatePrivateKey() {
        Ed25519Sign.KeyPair keyPair;

        try {
            keyPair = Ed25519Sign.KeyPair.newKeyPair();
            byte[] privateKey = keyPair.getPrivateKey();
            Log.d(TAG, "GenPrivateKey  "+ privateKey.length + " bytes");
            // Only the private key leaves this method; the matching public key is logged here and
            // then dropped.
            Log.d(TAG, "GenPublicKey   "+ Hex.encode(keyPair.getPublicKey()));
            Ed25519Sign signer = new Ed25519Sign(privateKey);
            return privateKey;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Reached only when key generation throws.
        return null;
    }

    public byte[] getPublicKey(byte[] privatekeybytes) {
        try {
            Log.d(TAG, "1PrivateKey  "+ privatekeybytes.length + " bytes");
            Ed25519PrivateKey privateKey = Ed25519PrivateKey.newBuilder().build();
            Log.d(TAG, "2PrivateKey  "+ privatekeybytes.length + " bytes");
            return null;
        } catch (Exception e) {
            Log.d(TAG, "getPublicKey   error "+ e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public byte[] signMessage(String messag, byte[] privatekey) {
        // Signer and verifier must both use UTF-8 so the same string yields the same bytes.
        byte[] message = messag.getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, "---------- tink test ed25519 message="+ Hex.encode(message));
        byte[] signature = null;

        try {
            Ed25519Sign signer = new Ed25519Sign(privatekey);
            signature = signer.sign(message);
            Log.d(TAG, "signature       "+ Hex.encode(signature));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        // Null when signing throws, for example when Ed25519Sign rejects the key bytes.
        return signature;
    }

    public boolean verifyMessage(String messag, byte[] signature, byte[] publickey) {
        byte[] message = messag.getBytes(StandardCharsets.UTF_8);
        boolean result;
        Log.d(TAG, "message         "+ Hex.encode(message));

        try {
            Ed25519Verify verifier = new Ed25519Verify(publickey);
            // A mismatch is reported by throwing GeneralSecurityException, which the catch turns
            // into false.
            verifier.verify(signature, message);
            Log.d(TAG, "verification success");
            result = true;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

}
