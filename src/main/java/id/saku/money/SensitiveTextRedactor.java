/*
 * Strips masked card numbers and long digit runs from free text so that a short, readable snippet
 * remains, while one given number can survive intact.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class SensitiveTextRedactor {
   public static final SensitiveTextRedactor instance = new SensitiveTextRedactor();
   /**
    * Matches any token without whitespace that holds six or more digits in a row.
    */
   private static final Regex longDigitsPattern = new Regex("\\S*\\d{6,}\\S*");
   /**
    * Matches masks such as xxxx 1234 or 12**34, ignoring case, but only when no letter or digit
    * comes before the match and no digit comes after it.
    */
   private static final Regex cardPattern = new Regex("(?i)(?<![\\p{L}\\p{N}])(?:[x*•]+[\\s-]?\\d{3,4}|\\d{2,4}[x*•]{2,}\\d{2,4})(?!\\p{N})");

   private SensitiveTextRedactor() {
   }

   // Keeps a long digit run only when its digits spell the allowed number.
   private static final CharSequence keepMatchingDigits(long allowedNumber, MatchResult match) {
      Intrinsics.checkNotNullParameter(match, "it");
      CharSequence value = match.getValue();
      StringBuilder digits = new StringBuilder();
      int index = 0;

      for(int length = value.length(); index < length; ++index) {
         char character = value.charAt(index);
         if (Character.isDigit(character)) {
            digits.append(character);
         }
      }

      // Example: with allowedNumber 1500000, the token 1.500.000 yields the digits 1500000 and
      // survives, while 1.500.001 is replaced by a space.
      return Intrinsics.areEqual(digits.toString(), String.valueOf(allowedNumber)) ? match.getValue() : " ";
   }

   // Blanks masked card numbers and long digit runs, collapses whitespace and caps the length at 60.
   public final String redact(String text, long allowedNumber) {
      Intrinsics.checkNotNullParameter(text, "text");
      text = cardPattern.replace(text, " ");
      text = longDigitsPattern.replace(text, match -> keepMatchingDigits(allowedNumber, match));
      String collapsed = StringsKt.trim((CharSequence)(new Regex("\\s+")).replace(text, " ")).toString();
      return StringsKt.take(collapsed, 60);
   }
}
