/*
 * Orders InboxItems by occurredAt, earliest first; pruneOld sorts with it before keeping the
 * newest 500.
 */
package id.saku.money;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OccurredAtComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((InboxItem)first).getOccurredAt(), ((InboxItem)second).getOccurredAt());
   }
}
