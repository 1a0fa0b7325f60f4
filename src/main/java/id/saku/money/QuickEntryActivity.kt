/*
 * Shows a floating, dialog-sized form for entering an expense, income or transfer, chosen by the
 * "mode" extra. It loads the cloud ledger state and fills spinners with its accounts, cards and
 * pockets. It preselects the choices last saved for the user in the widget preferences. On Save it
 * parses the amount and calls the repository's transfer or addTransaction. Success stores the
 * choices, refreshes all widgets and closes the form; failure shows the message inline and keeps
 * the form open.
 */
package id.saku.money

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class QuickEntryActivity : AppCompatActivity() {
  /**
   * Lazy, because resources and the theme lookup are not usable until the activity is attached;
   * the first read happens inside onCreate.
   */
  private val darkTheme: Boolean by lazy { AppearanceTheme.INSTANCE.isDarkMode(this) }
  /**
   * One layout unit is 12dp in pixels; at density 2.0 that is 24px, so the root padding of two
   * units is 48px.
   */
  private val unitPx: Int by lazy { (12 * resources.displayMetrics.density).toInt() }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The night mode is set before super.onCreate so the delegate already uses it when the
    // activity is created.
    AppCompatDelegate.setDefaultNightMode(AppearanceTheme.INSTANCE.themeMode(this))
    super.onCreate(savedInstanceState)
    AppearanceTheme.INSTANCE.applyTheme(this)
    // A window feature must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    val mode = intent.getStringExtra("mode") ?: "expense"
    // Without saved ledger state the activity finishes at once and builds no views.
    val ledger = CloudLedgerRepository.INSTANCE.loadCloudState(this) ?: return finish()
    val prefs = CloudLedgerRepository.INSTANCE.widgetPreferences(this)

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(unitPx * 2, unitPx * 2, unitPx * 2, unitPx * 2)
      setBackgroundResource(
        if (darkTheme) R.drawable.bg_quick_sheet_gold_dark else R.drawable.bg_quick_sheet_gold_light,
      )
      clipToOutline = true
      elevation = unitPx.toFloat()
    }

    root.addView(
      TextView(this).apply {
        text = when (mode) {
          "income" -> "Quick income"
          "transfer" -> "Quick transfer"
          else -> "Quick expense"
        }
        textSize = 21f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(textColor())
      },
    )

    // Only the amount field is numeric, so it alone gets the rupiah formatter and the initial
    // focus.
    val amount = createField(root, "Amount", "Whole rupiah", "Amount in rupiah", numeric = true)
    val description = if (mode == "transfer") {
      null
    } else {
      createField(root, "Description", "Optional", "Transaction description", numeric = false)
    }
    val error = TextView(this).apply {
      setTextColor(if (darkTheme) 0xFFF1939C.toInt() else 0xFFAD4051.toInt())
      visibility = View.GONE
    }
    root.addView(error)

    val accounts = ledger.accounts
    // Sources and labels are parallel lists, read by spinner position. For accounts [Cash, BCA]
    // and a card with id c1 named Visa, the labels are [Cash, BCA, Card · Visa] and the sources
    // [Cash, BCA, c1]. Picking position 2 saves c1, so both lists must keep the same order and
    // length.
    val expenseSources = if (mode == "expense") accounts + ledger.cards.map { it.id } else accounts
    val sourceLabels = if (mode == "expense") {
      accounts + ledger.cards.map { "Card · ${it.name}" }
    } else {
      accounts
    }
    val (_, fromSpinner) = createSpinnerField(
      root,
      if (mode == "transfer") "From account" else "Account or card",
      sourceLabels,
    )
    // Outside transfer mode the pair is null to null, so destructuring still works and toSpinner
    // is null.
    val (_, toSpinner) = if (mode == "transfer") createSpinnerField(root, "To account", accounts) else null to null
    // Index 0 of pocketIds lines up with the "Unassigned" label, keeping ids and labels aligned by
    // position.
    val pocketIds = listOf("") + ledger.pockets.map { it.id }
    val (_, pocketSpinner) = if (mode == "expense") {
      createSpinnerField(root, "Pocket", listOf("Unassigned") + ledger.pockets.map { it.name })
    } else {
      null to null
    }

    // The last source is remembered per user and mode. A saved value that is no longer in the list
    // leaves the spinner at position 0.
    fromSpinner.selectSpinnerItem(expenseSources, prefs.getString("lastPayment:${ledger.userId}:$mode", null))
    // With no saved target the second account is preselected, so From and To differ by default
    // when there are at least two accounts.
    toSpinner?.selectSpinnerItem(accounts, prefs.getString("lastTo:${ledger.userId}", null) ?: accounts.getOrNull(1))
    pocketSpinner?.selectSpinnerItem(pocketIds, prefs.getString("lastPocket:${ledger.userId}", null))

    val buttons = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(0, unitPx, 0, 0)
    }
    buttons.addView(
      Button(this).apply {
        text = "Cancel"
        isAllCaps = false
        setTextColor(cancelTextColor())
        minHeight = 4 * unitPx
        setBackgroundResource(
          if (darkTheme) R.drawable.bg_quick_secondary_dark else R.drawable.bg_quick_secondary_light,
        )
        setOnClickListener { finish() }
      },
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginEnd = unitPx / 2
      },
    )
    buttons.addView(
      Button(this).apply {
        text = "Save"
        isAllCaps = false
        setTextColor(if (darkTheme) 0xFF10231A.toInt() else 0xFFFFFFFF.toInt())
        minHeight = 4 * unitPx
        setBackgroundResource(
          if (darkTheme) R.drawable.bg_quick_primary_dark else R.drawable.bg_quick_primary_light,
        )
        setOnClickListener {
          // Strips the separators that RupiahTextWatcher inserts, so "1.250.000" parses as
          // 1250000, while empty text gives null and shows the error.
          val value = amount.text.toString().replace(".", "").replace(",", "").toLongOrNull()
          if (value == null) {
            error.showError("Enter a whole rupiah amount greater than zero")
            return@setOnClickListener
          }
          // pocket is null outside expense mode, and orEmpty turns that into an empty string
          // below.
          val pocket = pocketSpinner?.let { pocketIds[it.selectedItemPosition] }
          // transfer and addTransaction return Result's boxed encoding as Object (the value, or a
          // failure); Result.success re-wraps that encoding unchanged so isSuccess reads it.
          val result: Result<Any?> = Result.success(if (mode == "transfer") {
            CloudLedgerRepository.INSTANCE.transfer(
              this@QuickEntryActivity,
              value,
              accounts[fromSpinner.selectedItemPosition],
              accounts[toSpinner!!.selectedItemPosition],
            )
          } else {
            CloudLedgerRepository.INSTANCE.addTransaction(
              this@QuickEntryActivity,
              mode,
              value,
              description?.text?.toString().orEmpty(),
              expenseSources[fromSpinner.selectedItemPosition],
              pocket.orEmpty(),
            )
          })
          if (result.isSuccess) {
            // Remember the last choices so the next quick entry starts from them.
            prefs.edit()
              .putString("lastPayment:${ledger.userId}:$mode", expenseSources[fromSpinner.selectedItemPosition])
              .putString("lastPocket:${ledger.userId}", pocket.orEmpty())
              .putString("lastTo:${ledger.userId}", toSpinner?.let { accounts[it.selectedItemPosition] })
              .apply()
            // Widgets are refreshed before finishing so they show the new entry.
            WidgetUpdater.INSTANCE.refreshAllWidgets(this@QuickEntryActivity)
            finish()
          }
          // A failed result leaves the form open with the message shown.
          result.exceptionOrNull()?.let {
            error.showError(it.message ?: "Could not save transaction")
          }
        }
      },
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginStart = unitPx / 2
      },
    )
    root.addView(buttons)

    // The ScrollView lets the form scroll when the keyboard leaves too little height.
    val scrollView = ScrollView(this).apply {
      isFillViewport = true
      addView(root)
    }
    setContentView(scrollView)
    setFinishOnTouchOutside(true)
    // A transparent window lets the rounded sheet drawable show over the dimmed activity behind
    // it.
    window.setBackgroundDrawableResource(android.R.color.transparent)
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    val layoutParams = window.attributes
    layoutParams.dimAmount = 0.24f
    layoutParams.gravity = Gravity.CENTER
    window.attributes = layoutParams
    // The width is 92% of the screen, so 1080px gives 993px.
    val width = (resources.displayMetrics.widthPixels * 0.92).toInt()
    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
  }

  private fun isDark() = darkTheme

  private fun textColor(): Int =
    if (isDark()) 0xFFEDF3ED.toInt() else 0xFF203B33.toInt()

  private fun hintColor(): Int =
    if (isDark()) 0xFFAEC3B5.toInt() else 0xFF60746A.toInt()

  private fun cancelTextColor(): Int =
    if (isDark()) 0xFF92D3B1.toInt() else 0xFF176B55.toInt()

  /**
   * Adds a label above a new EditText inside its own wrapper and returns the EditText so its text
   * can be read on Save.
   */
  private fun createField(
    root: LinearLayout,
    label: String,
    hint: String,
    description: String,
    numeric: Boolean,
  ): EditText {
    val field = EditText(this).apply {
      this.hint = hint
      contentDescription = description
      setTextColor(textColor())
      setHintTextColor(hintColor())
      minHeight = 4 * unitPx
      setPadding(unitPx, unitPx, unitPx, unitPx)
      if (numeric) {
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(RupiahTextWatcher(this))
        requestFocus()
      }
    }
    root.addView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, unitPx / 2, 0, 0)
        addView(
          TextView(this@QuickEntryActivity).apply {
            text = label
            textSize = 12f
            setTextColor(hintColor())
          },
        )
        addView(field)
      },
    )
    return field
  }

  /**
   * Returns the wrapper together with the spinner; current callers keep only the spinner.
   */
  private fun createSpinnerField(
    root: LinearLayout,
    label: String,
    values: List<String>,
  ): Pair<LinearLayout, Spinner> {
    val spinner = Spinner(this).apply {
      adapter = ArrayAdapter(
        this@QuickEntryActivity,
        android.R.layout.simple_spinner_dropdown_item,
        values,
      )
      contentDescription = label
      minimumHeight = 4 * unitPx
    }
    val field = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, unitPx / 2, 0, 0)
      addView(
        TextView(this@QuickEntryActivity).apply {
          text = label
          setTextColor(hintColor())
        },
      )
      addView(spinner)
    }
    root.addView(field)
    return field to spinner
  }

  private fun TextView.showError(message: String) {
    text = message
    visibility = View.VISIBLE
  }

  /**
   * indexOf returns -1 for a null or missing value, so the selection stays unchanged.
   */
  private fun Spinner.selectSpinnerItem(values: List<String>, value: String?) {
    values.indexOf(value).takeIf { it >= 0 }?.let { setSelection(it) }
  }

}
