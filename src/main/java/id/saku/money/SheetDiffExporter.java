/*
 * Turns an exported JSON document into per-sheet tables of text cells, and compares two such
 * snapshots row by row to produce the range updates that bring a spreadsheet from the earlier
 * state to the later one. extractSheets builds each table as a header row followed by one row per
 * JSON item, using the specs set up in the static block. buildDiff calls extractSheets for both
 * snapshots, walks their rows in parallel and groups consecutive changed rows into chunks through
 * flushChunk. The result pairs the list of chunks with the row count of each sheet.
 */
package id.saku.money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SheetDiffExporter {
   public static final SheetDiffExporter instance = new SheetDiffExporter();
   // Sheet tab name -> (key of the JSON array, column headers of the tab).
   private static final LinkedHashMap sheetSpecs;
   // Sheet tab name -> JSON field names read for each column, in header order.
   private static final Map sheetFields;

   private SheetDiffExporter() {
   }

   /**
    * Renders one JSON value as cell text. Null and JSON null become empty, whole numbers drop
    * their fraction (3.0 becomes 3), nested objects and arrays keep their JSON text with escaped
    * slashes undone, and anything else uses toString.
    */
   private final String toCell(Object value) {
      if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
         String text;
         if (value instanceof Number && ((Number)value).doubleValue() == (double)((Number)value).longValue()) {
            text = String.valueOf(((Number)value).longValue());
         } else if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            text = value.toString();
         } else {
            text = instance.unescapeSlashes(value);
         }

         String cell = text;
         // A leading apostrophe keeps the spreadsheet from reading the cell as a formula.
         if (CollectionsKt.contains(CollectionsKt.listOf(new Character[]{'=', '+', '-', '@'}), StringsKt.firstOrNull(text))) {
            // Negative numbers get the apostrophe too, so -5000 is written as '-5000.
            cell = "'" + text;
         }

         return cell;
      } else {
         return "";
      }
   }

   // Emits the pending changed rows as one range update and starts a new chunk.
   private static final void flushChunk(
      Ref.ObjectRef<JSONArray> afterRows, List ranges, String sheetName, Ref.IntRef startRow, int columnCount, Ref.ObjectRef<JSONArray> beforeRows, Ref.IntRef chunkBytes
   ) throws JSONException {
      // Does nothing when no rows are pending, so callers may flush after every unchanged row.
      if (afterRows.element.length() != 0) {
         StringBuilder range = (new StringBuilder("'")).append(sheetName).append("'!A");
         // Builds the column letter from the column count: 18 columns give R, since 18 + 64 = 82.
         char lastColumn = (char)(columnCount + 64);
         int firstRow = startRow.element;
         // Example: a startRow of 5 with three pending rows gives the range 'Transactions'!A5:R7
         // for an 18-column sheet.
         JSONObject chunk = (new JSONObject()).put("range", range.append(firstRow).append(':').append(lastColumn).append(afterRows.element.length() + firstRow - 1).toString()).put("before", beforeRows.element).put("after", afterRows.element);
         Intrinsics.checkNotNullExpressionValue(chunk, "put(...)");
         ranges.add(chunk);
         // Keeps startRow equal to the sheet row of the next pending row.
         startRow.element += afterRows.element.length();
         beforeRows.element = new JSONArray();
         afterRows.element = new JSONArray();
         chunkBytes.element = 0;
      }
   }

   /**
    * Replaces every \/ in the value's text with /.
    */
   public final String unescapeSlashes(Object value) {
      Intrinsics.checkNotNullParameter(value, "value");
      return StringsKt.replace(value.toString(), "\\/", "/", false);
   }

   // Changed rows are grouped into chunks of at most 64 rows and about 110000 bytes.
   public final Pair buildDiff(JSONObject previous, JSONObject current) throws JSONException {
      Intrinsics.checkNotNullParameter(current, "current");
      Map previousSheets;
      // A null previous snapshot is treated as having no rows, so every current row that is not
      // entirely blank counts as changed.
      if (previous == null || (previousSheets = this.extractSheets(previous)) == null) {
         previousSheets = MapsKt.emptyMap();
      }

      ArrayList ranges = new ArrayList();
      JSONObject rowCounts = new JSONObject();
      Iterator sheets = this.extractSheets(current).entrySet().iterator();

      while(sheets.hasNext()) {
         Map.Entry sheet = (Map.Entry)sheets.next();
         String sheetName = (String)sheet.getKey();
         List currentRows = (List)sheet.getValue();
         List previousRows = (List)previousSheets.get(sheetName);
         if (previousRows == null) {
            previousRows = CollectionsKt.emptyList();
         }

         // The column count comes from the header, which extractSheets always places first, so row
         // 0 exists.
         int columnCount = ((List)currentRows.get(0)).size();
         ArrayList emptyRow = new ArrayList(columnCount);

         for(int column = 0; column < columnCount; ++column) {
            emptyRow.add("");
         }

         // Reports, for each sheet, the larger of the two row counts, header included.
         rowCounts.put(sheetName, Math.max(currentRows.size(), previousRows.size()));
         Ref.IntRef startRow = new Ref.IntRef();
         startRow.element = 1;
         Ref.IntRef chunkBytes = new Ref.IntRef();
         Ref.ObjectRef<JSONArray> beforeRows = new Ref.ObjectRef<>();
         beforeRows.element = new JSONArray();
         Ref.ObjectRef<JSONArray> afterRows = new Ref.ObjectRef<>();
         afterRows.element = new JSONArray();
         int rowCount = Math.max(previousRows.size(), currentRows.size());

         for(int row = 0; row < rowCount; ++row) {
            List before;
            // Rows beyond the end of a snapshot are compared as blank rows, so a sheet that shrank
            // gets updates that blank out its trailing rows.
            if (row >= 0 && row < previousRows.size()) {
               before = (List)previousRows.get(row);
            } else {
               before = emptyRow;
            }

            List after;
            if (row >= 0 && row < currentRows.size()) {
               after = (List)currentRows.get(row);
            } else {
               after = emptyRow;
            }

            // An unchanged row ends the current chunk and is skipped, so each chunk covers only
            // consecutive changed rows.
            if (Intrinsics.areEqual(before, after)) {
               flushChunk(afterRows, ranges, sheetName, startRow, columnCount, beforeRows, chunkBytes);
               ++startRow.element;
            } else {
               JSONObject change = (new JSONObject()).put("before", new JSONArray(before)).put("after", new JSONArray(after));
               Intrinsics.checkNotNullExpressionValue(change, "put(...)");
               // The size is the row's before and after JSON text in UTF-8 bytes, with slashes
               // unescaped.
               byte[] changeBytes = instance.unescapeSlashes(change).getBytes(Charsets.UTF_8);
               Intrinsics.checkNotNullExpressionValue(changeBytes, "getBytes(...)");
               int size = changeBytes.length;
               // A single row over the limit could never fit in any chunk, so it fails the whole
               // diff.
               if (size > 110000) {
                  StringBuilder message = (new StringBuilder("A ")).append(sheetName).append(" row is too large for Google Sheets");
                  throw new IllegalArgumentException(message.toString());
               }

               // Example: with 64 rows already pending, or with 100000 bytes pending and a
               // 20000-byte row, the chunk is flushed first and this row opens the next one.
               if (afterRows.element.length() >= 64 || chunkBytes.element + size > 110000) {
                  flushChunk(afterRows, ranges, sheetName, startRow, columnCount, beforeRows, chunkBytes);
               }

               beforeRows.element.put(new JSONArray(before));
               afterRows.element.put(new JSONArray(after));
               chunkBytes.element += size;
            }
         }

         // Flushes the rows still pending at the end of the sheet.
         flushChunk(afterRows, ranges, sheetName, startRow, columnCount, beforeRows, chunkBytes);
      }

      return TuplesKt.to(ranges, rowCounts);
   }

   /**
    * Builds one table per spec, in the fixed order of sheetSpecs, and a missing JSON array yields
    * a table holding just the header row. Header names come from the spec's second string, split
    * on single spaces.
    */
   public final Map extractSheets(JSONObject data) throws JSONException {
      Intrinsics.checkNotNullParameter(data, "data");
      Map specs = sheetSpecs;
      Map sheets = new LinkedHashMap(MapsKt.mapCapacity(specs.size()));

      for(Object specObject : specs.entrySet()) {
         Map.Entry spec = (Map.Entry)specObject;
         String sheetName = (String)spec.getKey();
         Object headerText = ((Pair)spec.getValue()).getSecond();
         CharSequence arrayKey = (CharSequence)((Pair)spec.getValue()).getFirst();
         String[] separators = new String[]{" "};
         List header = StringsKt.split((CharSequence)headerText, separators, false, 0);
         JSONArray found = data.optJSONArray((String)arrayKey);
         JSONArray items = found;
         if (found == null) {
            items = new JSONArray();
         }

         List headerRows = CollectionsKt.listOf(header);
         Iterable indices = RangesKt.until(0, items.length());
         Collection rows = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
         Iterator indexIterator = indices.iterator();

         while(indexIterator.hasNext()) {
            int index = ((IntIterator)indexIterator).nextInt();
            Collection row;
            // Accounts items are plain values, so each becomes a single-cell row; every other
            // sheet reads one JSONObject per item.
            if (Intrinsics.areEqual(sheetName, "Accounts")) {
               row = CollectionsKt.listOf(instance.toCell(items.opt(index)));
            } else {
               // An item that is not an object throws JSONException out of extractSheets.
               JSONObject item = items.getJSONObject(index);
               // Fields and headers are paired by position, so the two strings for a sheet must
               // list the same number of names in matching order.
               Iterable fields = StringsKt.split((CharSequence)MapsKt.getValue(sheetFields, sheetName), new String[]{" "}, false, 0);
               row = new ArrayList(CollectionsKt.collectionSizeOrDefault(fields, 10));

               for(Object field : fields) {
                  Object fieldValue;
                  // A missing verified field is written as false rather than as an empty cell;
                  // other missing fields become empty cells through toCell.
                  if (Intrinsics.areEqual(field, "verified")) {
                     fieldValue = item.opt((String)field);
                     if (fieldValue == null) {
                        fieldValue = false;
                     }
                  } else {
                     fieldValue = item.opt((String)field);
                  }

                  row.add(instance.toCell(fieldValue));
               }
            }

            rows.add(row);
         }

         sheets.put(sheetName, CollectionsKt.plus((Collection)headerRows, (Iterable)rows));
      }

      return sheets;
   }

   static {
      // The linked map fixes the sheet order that extractSheets uses, and with it the order of
      // ranges in the diff.
      sheetSpecs = MapsKt.linkedMapOf(
         TuplesKt.to(
            "Transactions",
            TuplesKt.to(
               "transactions",
               "id date description direction amount_idr account pocket_id note verified kind card_id installments first_due_month recurring_rule_id occurrence_month split for_transaction_id transfer_id"
            )
         ),
         TuplesKt.to("Pockets", TuplesKt.to("pockets", "id name color icon default_budget_idr monthly_budgets created_month")),
         TuplesKt.to("Accounts", TuplesKt.to("accounts", "name")),
         TuplesKt.to("Cards", TuplesKt.to("creditCards", "id name limit_idr opening_debt_idr due_day")),
         TuplesKt.to(
            "Recurring",
            TuplesKt.to("recurring", "id name direction amount_idr pocket_id account card_id installments skipped_months day start_month active")
         ),
         TuplesKt.to("Quick_entries", TuplesKt.to("favorites", "id name direction amount_idr pocket_id account card_id")),
         TuplesKt.to("Pocket_transfers", TuplesKt.to("pocketTransfers", "id month from_pocket_id to_pocket_id amount_idr")),
         TuplesKt.to(
            "Existing_installments",
            TuplesKt.to("existingInstallments", "id card_id description monthly_amount_idr next_due_month payments_left")
         )
      );
      sheetFields = MapsKt.mapOf(
         TuplesKt.to(
            "Transactions",
            "id date name type amount account pocketId note verified kind cardId installments firstDueMonth recurringRuleId occurrenceMonth split forTransactionId transferId"
         ),
         TuplesKt.to("Pockets", "id name color icon budget budgets createdMonth"),
         TuplesKt.to("Cards", "id name limit openingDebt dueDay"),
         TuplesKt.to("Recurring", "id name type amount pocketId account cardId installments skippedMonths day startMonth active"),
         TuplesKt.to("Quick_entries", "id name type amount pocketId account cardId"),
         TuplesKt.to("Pocket_transfers", "id month fromPocketId toPocketId amount"),
         TuplesKt.to("Existing_installments", "id cardId name monthlyAmount nextDueMonth paymentsLeft")
      );
   }
}
