/*
 * Turns captured payment notifications into encrypted inbox records kept in private shared
 * preferences, and keeps one status notification showing how many items are pending. store first
 * asks NotificationParser whether the notification is a cancellation, and if so removes a matching
 * expense. Otherwise it parses the notification, derives a stable id from a SHA-256 hash and
 * appends a new InboxItem. Each read or write goes through a fresh EncryptedRecordStore from
 * getStore, which is given an AES-GCM codec whose key is held in the Android keystore. The pending
 * count returned by each change drives showNotification, and clear empties the store and removes
 * the notification.
 */
package id.saku.money;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class NotificationInbox {
    public static final NotificationInbox instance = new NotificationInbox();

    /**
     * AES-GCM codec whose key stays in the Android keystore under one fixed alias; its sealed
     * format is the IV followed by the ciphertext with its authentication tag.
     */
    private static final class KeystoreCipher implements CryptoCodec {
        public static final KeystoreCipher instance = new KeystoreCipher();

        private KeystoreCipher() {}

        /**
         * Returns the key under the fixed alias and generates it on first use. The Android
         * keystore must be loaded, here with load(null), before any lookup. An entry that is
         * missing, or that is not a secret key, falls through to generating a new AES key limited
         * to GCM without padding, for both encryption and decryption.
         */
        private final SecretKey loadOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
                KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                CertificateException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key existingKey = keyStore.getKey("saku_inbox_key", null);
            SecretKey secretKey = null;
            if (existingKey instanceof SecretKey) {
                secretKey = (SecretKey) existingKey;
            }
            if (secretKey != null) {
                return secretKey;
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // GCM with no padding must match the transformation used in encrypt and decrypt.
            keyGenerator.init(new KeyGenParameterSpec.Builder("saku_inbox_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding").build());
            SecretKey generatedKey = keyGenerator.generateKey();
            Intrinsics.checkNotNullExpressionValue(generatedKey, "run(...)");
            return generatedKey;
        }

        /**
         * Fetches the key on every call instead of caching it. With the 12-byte IV and 128-bit tag
         * that decrypt expects, a 10-byte input seals to 12 + 10 + 16 = 38 bytes.
         */
        @Override
        public byte[] encrypt(byte[] plain) throws IOException, InvalidAlgorithmParameterException,
                InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            Intrinsics.checkNotNullParameter(plain, "plain");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks one at init and it is read back below; each
            // call seals with a fresh IV.
            cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey());
            byte[] iv = cipher.getIV();
            Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
            byte[] encrypted = cipher.doFinal(plain);
            Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
            // The IV is stored in front of the ciphertext.
            return ArraysKt.plus(iv, encrypted);
        }

        /**
         * Splits the blob into IV and body, then verifies the 128-bit tag while decrypting. A blob
         * shorter than 12 bytes fails at the split, and a tampered or foreign blob throws
         * BadPaddingException from doFinal.
         */
        @Override
        public byte[] decrypt(byte[] sealed) throws IOException, InvalidAlgorithmParameterException,
                InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            Intrinsics.checkNotNullParameter(sealed, "sealed");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV, the rest is the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(), new GCMParameterSpec(128, ArraysKt.copyOfRange(sealed, 0, 12)));
            byte[] decrypted = cipher.doFinal(ArraysKt.copyOfRange(sealed, 12, sealed.length));
            Intrinsics.checkNotNullExpressionValue(decrypted, "run(...)");
            return decrypted;
        }
    }

    private NotificationInbox() {}

    /**
     * Formats one byte as two lowercase hex digits; %x treats a negative byte as unsigned, so -1
     * gives ff and 10 gives 0a.
     */
    private static final CharSequence toHexByte(byte b) {
        String hexString = String.format("%02x", b);
        Intrinsics.checkNotNullExpressionValue(hexString, "format(...)");
        return hexString;
    }

    /**
     * Returns the raw items string, or null when the key is absent, either because nothing was
     * written yet or because it was removed.
     */
    private static final String readItemsJson(SharedPreferences prefs) {
        return prefs.getString("items", null);
    }

    /**
     * Uses commit so the write happens synchronously and a failure surfaces at once as
     * IllegalStateException. A null json removes the key instead of storing it, so a later
     * readItemsJson returns null.
     */
    private static final Unit writeItemsJson(SharedPreferences sharedPreferences, String json) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean result;
        if (json == null) {
            result = editor.remove("items").commit();
        } else {
            result = editor.putString("items", json).commit();
        }
        if (!result)
            throw new IllegalStateException("Check failed.");
        return Unit.INSTANCE;
    }

    /**
     * Builds a new store on every call, each backed by the same private preferences file. The
     * store receives the keystore codec, a reader and a writer for the items string, and the
     * current-time function.
     */
    public final EncryptedRecordStore getStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("saku_notification_inbox", Context.MODE_PRIVATE);
        return new EncryptedRecordStore(
            KeystoreCipher.instance,
            () -> readItemsJson(prefs),
            it -> writeItemsJson(prefs, (String) it),
            CurrentTimeSupplier.instance
        );
    }

    /**
     * Keeps the single notification with id 4100 in step with the pending count, and a count of
     * zero or less removes it. If the user has turned notifications off, or on Android 13 and
     * later the notification permission is missing, it returns without posting and without
     * throwing.
     */
    public final void showNotification(Context context, int pendingCount) {
        Intrinsics.checkNotNullParameter(context, "context");
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        Intrinsics.checkNotNullExpressionValue(manager, "from(...)");
        if (pendingCount <= 0) {
            manager.cancel(4100);
            return;
        }
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Creating a channel whose id already exists does nothing, so repeating this on every call
        // is harmless.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("saku_inbox", context.getString(StringIds.labelBalance), NotificationManager.IMPORTANCE_LOW)
        );
        // NEW_TASK plus SINGLE_TOP, so a tap opens the review deep link in MainActivity.
        Intent contentIntent = new Intent(context, MainActivity.class)
            .setAction("android.intent.action.VIEW")
            .setData(Uri.parse("saku://review"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intrinsics.checkNotNullExpressionValue(contentIntent, "addFlags(...)");
        // Low priority with alert-once means a later post with a new count replaces the text
        // without sounding again, and auto-cancel dismisses the notification on tap. The plural
        // resource gets the count twice, once to choose the form and once as the format argument.
        // The pending intent reuses request code 4100 with FLAG_UPDATE_CURRENT, so each post
        // refreshes the same intent.
        Notification notification = new NotificationCompat.Builder(context, "saku_inbox")
            .setSmallIcon(DrawableIds.notificationIcon)
            .setContentTitle("Saku")
            .setContentText(context.getResources().getQuantityString(MiscIds.pendingItemsPlural, pendingCount, pendingCount))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setGroup("saku_inbox")
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 4100, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        // Posting can still throw, for example if the permission is revoked after the check. Every
        // throwable is swallowed, so a stored change is never undone or reported as failed because
        // of the notification.
        try {
            manager.notify(4100, notification);
        } catch (Throwable t) {
            // failure dropped on purpose
        }
    }

    /**
     * Cancelled or reversed payments are reconciled against stored expenses, and other parsable
     * notifications become new inbox items. Unparsable ones are ignored.
     */
    public final void store(Context context, CapturedNotification captured) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(captured, "captured");
        // The cancellation check runs first, so a notification recognised as a cancellation is
        // never parsed as a new item.
        Number cancelledAmount = NotificationParser.INSTANCE.parseCancelledAmount(captured.getPackageName(), captured.getTitle(), captured.getText());
        // A cancelled payment adds no item. It removes a matching expense and refreshes the
        // notification with the remaining count.
        if (cancelledAmount != null) {
            // Only the whole-number part is used to match, so a fractional amount such as 12.5
            // becomes 12.
            long amount = cancelledAmount.longValue();
            int pendingCount = NotificationInbox.instance.getStore(context)
                .removeMatchingExpense(captured.getPackageName(), amount, captured.getPostedAt());
            NotificationInbox.instance.showNotification(context, pendingCount);
            return;
        }
        ParsedNotification parsed = NotificationParser.INSTANCE.parseNotification(
            captured.getPackageName(),
            captured.getTitle(),
            captured.getText(),
            captured.getPostedAt()
        );
        if (parsed == null) {
            return;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The id hashes package, posted time, amount and direction joined by bars, so the same
        // notification captured again yields the same id. Account and merchant are not part of it.
        // Example: package p, postedAt 1000, amount 25000 and a direction printed as d give the
        // input p|1000|25000|d.
        String input = captured.getPackageName() + "|" + captured.getPostedAt() + "|" + parsed.getAmount() + "|" + parsed.getDirection();
        byte[] bytes = input.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] digestBytes = digest.digest(bytes);
        Intrinsics.checkNotNullExpressionValue(digestBytes, "digest(...)");
        // Item id: the first 32 hex characters of the SHA-256 digest.
        String hash = StringsKt.take(
            ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", value -> toHexByte((Byte) value)),
            32
        );
        // The merchant text goes through the redactor, together with the amount, before it is
        // stored. Balance and occurrence time come from the parser, not from the posting time.
        InboxItem item = new InboxItem(
            hash,
            captured.getPackageName(),
            captured.getAccount(),
            parsed.getAmount(),
            parsed.getDirection(),
            SensitiveTextRedactor.instance.redact(parsed.getRawMerchant(), parsed.getAmount()),
            parsed.getBalance(),
            parsed.getOccurredAt()
        );
        // append returns the new pending count for the notification. A failure in sealing or
        // writing throws before the notification is touched.
        int pendingCount = NotificationInbox.instance.getStore(context).append(item);
        NotificationInbox.instance.showNotification(context, pendingCount);
    }

    /**
     * Empties the store and removes the notification by the same id that showNotification posts
     * under.
     */
    public final void clear(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        NotificationInbox.instance.getStore(context).clear();
        NotificationManagerCompat.from(context).cancel(4100);
    }
}
