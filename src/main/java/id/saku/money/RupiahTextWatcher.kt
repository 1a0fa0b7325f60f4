/*
 * After each edit, afterTextChanged strips non-digits, formats the number with the Indonesian
 * integer format and moves the cursor to the end. The updating flag stops its own setText from
 * re-entering the watcher.
 */
package id.saku.money

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.text.NumberFormat
import java.util.Locale

// Reformats the typed amount with Indonesian thousands separators, keeping at most 13 digits.
class RupiahTextWatcher(private val input: EditText) : TextWatcher {
  private var updating = false

  override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

  override fun afterTextChanged(editable: Editable?) {
    if (updating) return
    // Input such as "1250000" becomes "1.250.000", and empty input becomes empty text.
    val digits = editable.toString().filter(Char::isDigit).take(13).toLongOrNull()
    val formatted = digits?.let { NumberFormat.getIntegerInstance(Locale("id", "ID")).format(it) }.orEmpty()
    updating = true
    input.setText(formatted)
    input.setSelection(formatted.length)
    updating = false
  }
}
