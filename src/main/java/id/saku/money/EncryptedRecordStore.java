/*
 * Keeps a short list of inbox records as one encrypted string that is read and written only
 * through the supplied functions. Every write goes through save, which turns the list into a JSON
 * array, encrypts its UTF-8 bytes with the codec and stores them as Base64, or stores null when
 * the list is empty. Every read goes through load, which reverses those steps and then prunes by
 * age and count. As a result, append, removeMatchingExpense and removeIds each start from a pruned
 * list ordered by time.
 */
package id.saku.money;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptedRecordStore {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   private final CryptoCodec cipher;
   /**
    * Returns the current time as a Number on the same millisecond scale as occurredAt; pruneOld
    * compares it against a limit of 604800000 ms, which is seven days.
    */
   private final Function0 clock;
   /**
    * Supplies the stored Base64 string, or null when nothing is stored.
    */
   private final Function0 reader;
   /**
    * Receives the new Base64 string, or null to erase the stored value.
    */
   private final Function1 writer;

   public EncryptedRecordStore(CryptoCodec cipher, Function0 read, Function1 write, Function0 now) {
      Intrinsics.checkNotNullParameter(cipher, "cipher");
      Intrinsics.checkNotNullParameter(read, "read");
      Intrinsics.checkNotNullParameter(write, "write");
      Intrinsics.checkNotNullParameter(now, "now");
      this.cipher = cipher;
      this.reader = read;
      this.writer = write;
      this.clock = now;
   }

   /**
    * Builds one InboxItem per array element. A missing or mistyped field makes getString, getLong
    * or getJSONObject throw JSONException, which load catches and treats as unreadable data.
    */
   private final List parseRecords(String json) throws JSONException {
      JSONArray array = new JSONArray(json);
      Iterable indices = RangesKt.until(0, array.length());
      Collection records = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
      Iterator iterator = indices.iterator();

      while(iterator.hasNext()) {
         int index = ((IntIterator)iterator).nextInt();
         JSONObject object = array.getJSONObject(index);
         String id = object.getString("id");
         Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
         String packageName = object.getString("packageName");
         Intrinsics.checkNotNullExpressionValue(packageName, "getString(...)");
         String account = object.getString("account");
         Intrinsics.checkNotNullExpressionValue(account, "getString(...)");
         long amount = object.getLong("amount");
         String direction = object.getString("direction");
         Intrinsics.checkNotNullExpressionValue(direction, "getString(...)");
         String rawMerchant = object.getString("rawMerchant");
         Intrinsics.checkNotNullExpressionValue(rawMerchant, "getString(...)");
         Long balance;
         // A JSON null, which serialize writes for a missing balance, comes back as a null Long.
         if (object.isNull("balance")) {
            balance = null;
         } else {
            balance = object.getLong("balance");
         }

         long occurredAt = object.getLong("occurredAt");
         records.add(new InboxItem(id, packageName, account, amount, direction, rawMerchant, balance, occurredAt));
      }

      return (List)records;
   }

   private final String serialize(List items) throws JSONException {
      JSONArray array = new JSONArray();
      Iterator iterator = items.iterator();

      while(iterator.hasNext()) {
         InboxItem item = (InboxItem)iterator.next();
         JSONObject object = new JSONObject();
         object.put("id", item.getItemId());
         object.put("packageName", item.getPackageName());
         object.put("account", item.getAccount());
         object.put("amount", item.getAmount());
         object.put("direction", item.getDirection());
         object.put("rawMerchant", item.getRawMerchant());
         Object balance = item.getBalance();
         // JSONObject.NULL keeps the balance key present, so parseRecords, which reads every key,
         // finds it and maps it back to null.
         if (balance == null) {
            balance = JSONObject.NULL;
         }

         object.put("balance", balance);
         object.put("occurredAt", item.getOccurredAt());
         array.put(object);
      }

      String json = array.toString();
      Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
      return json;
   }

   // Keeps records from the last seven days, ordered by time and capped at 500.
   private final List pruneOld(List items) {
      Collection recent = new ArrayList();

      for(Object item : items) {
         // The clock is called once per item, and an item dated after now gives a negative
         // difference and is kept. Example: an item 604800001 ms old is dropped, while one exactly
         // 604800000 ms old is kept.
         if (((Number)this.clock.invoke()).longValue() - ((InboxItem)item).getOccurredAt() <= 604800000L) {
            recent.add(item);
         }
      }

      // Sorting ascending and then taking the last 500 keeps the 500 newest records, oldest first.
      return CollectionsKt.takeLast(CollectionsKt.sortedWith((Iterable)recent, new OccurredAtComparator()), 500);
   }

   private final void save(List items) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      String encoded;
      // An empty list is stored as null instead of an encrypted empty array, so a later load takes
      // its null path.
      if (items.isEmpty()) {
         encoded = null;
      } else {
         Base64.Encoder encoder = Base64.getEncoder();
         byte[] bytes = this.serialize(items).getBytes(Charsets.UTF_8);
         Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
         encoded = encoder.encodeToString(this.cipher.encrypt(bytes));
      }

      this.writer.invoke(encoded);
   }

   /**
    * Returns the stored count after the call. When a record with the same id already exists,
    * nothing is written and the current size is returned, so repeating an append does not
    * duplicate a record.
    */
   public final int append(InboxItem item) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      Intrinsics.checkNotNullParameter(item, "item");
      List items = this.load();
      int count;
      if (items != null && !items.isEmpty()) {
         Iterator iterator = items.iterator();

         do {
            if (!iterator.hasNext()) {
               // The new item passes through pruneOld as well, so an item older than seven days,
               // or older than the 500 newest, is dropped and the returned size may not grow.
               List updated = this.pruneOld(CollectionsKt.plus((Collection)items, item));
               this.save(updated);
               return updated.size();
            }
         } while(!Intrinsics.areEqual(((InboxItem)iterator.next()).getItemId(), item.getItemId()));

         count = items.size();
      } else {
         // load never returns null, so this branch handles an empty store: the list gains the item
         // and is saved.
         List updated = this.pruneOld(CollectionsKt.plus((Collection)items, item));
         this.save(updated);
         count = updated.size();
      }

      return count;
   }

   // Removes the latest expense of this package with this amount that occurred within the day before the given time.
   public final int removeMatchingExpense(String packageName, long amount, long postedAt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      Intrinsics.checkNotNullParameter(packageName, "packageName");
      List items = this.load();
      // Walks backwards from the end. Because load returns the list sorted by occurredAt
      // ascending, the first hit is the most recent matching expense.
      ListIterator iterator = items.listIterator(items.size());

      Object candidate;
      while(true) {
         if (iterator.hasPrevious()) {
            candidate = iterator.previous();
            InboxItem item = (InboxItem)candidate;
            if (!Intrinsics.areEqual(item.getPackageName(), packageName) || !Intrinsics.areEqual(item.getDirection(), "expense") || item.getAmount() != amount) {
               continue;
            }

            long occurredAt = item.getOccurredAt();
            // The window is inclusive at both ends. For postedAt 100000000, any occurredAt from
            // 13600000 through 100000000 matches, and a record dated after postedAt is skipped.
            if (postedAt - 86400000L > occurredAt || occurredAt > postedAt) {
               continue;
            }
         } else {
            candidate = null;
         }

         InboxItem match = (InboxItem)candidate;
         // Without a match the store is left untouched and the current count is returned.
         if (match == null) {
            return items.size();
         }

         // minus removes the first element equal to match. The shorter list is then saved, which
         // erases the store if the list is now empty.
         items = CollectionsKt.minus((Iterable)items, match);
         this.save(items);
         return items.size();
      }
   }

   /**
    * Erases the stored value without reading it.
    */
   public final void clear() {
      this.writer.invoke(null);
   }

   /**
    * Returns an empty list when nothing is stored. Loading can also write: it erases unreadable
    * data, and it saves again when pruning removed records.
    */
   public final List load() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      String stored = (String)this.reader.invoke();
      if (stored == null) {
         return CollectionsKt.emptyList();
      } else {
         List records;
         try {
            byte[] bytes = Base64.getDecoder().decode(stored);
            Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
            bytes = this.cipher.decrypt(bytes);
            records = this.parseRecords(new String(bytes, Charsets.UTF_8));
         } catch (Throwable e) {
            records = null;
         }

         // Data that cannot be decrypted or parsed is dropped.
         if (records == null) {
            this.writer.invoke(null);
            return CollectionsKt.emptyList();
         } else {
            List pruned = this.pruneOld(records);
            // Saving only when the size changed avoids a write on every read; a change of order
            // alone is not written back.
            if (pruned.size() != records.size()) {
               this.save(pruned);
            }

            return pruned;
         }
      }
   }

   /**
    * Loads the pruned list, drops every record whose id is in ids and saves the rest. It writes
    * even when nothing was removed, and an empty result erases the store.
    */
   public final void removeIds(Set ids) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      Intrinsics.checkNotNullParameter(ids, "ids");
      Iterable items = (Iterable)this.load();
      Collection kept = new ArrayList();

      for(Object item : items) {
         if (!ids.contains(((InboxItem)item).getItemId())) {
            kept.add(item);
         }
      }

      this.save((List)kept);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
