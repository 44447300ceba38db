/*
 * Holds shared helpers for the app's screens: input validators that turn a field red and reveal
 * its hint, fragment navigation with slide transitions, dialog builders, link and log-report
 * intents, and span tools for formatted, clickable text. A format flow runs replaceText to swap a
 * token and get its inclusive range, then setTextColor, setTextUnderline, setTextStyle or
 * setTextClickable to span that range. Pressed colours on a TouchableSpan show only when the
 * TextView uses LinkTouchMovementMethod, which flips the span's pressed state during a touch. The
 * companion's mutable strings are process-wide state that any caller can read or overwrite.
 */
package com.rallatec.lnmanager

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.transition.Slide
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.rallatec.lnmanager.installingPages.DownloadServerErrorFragment
import com.rallatec.lnmanager.installingPages.InternetConnectionFragment
import com.rallatec.lnmanager.installingPages.LicenseAgreementFragment
import com.rallatec.lnmanager.installingPages.NoDiskErrorFragment
import com.rallatec.lnmanager.installingPages.OverwriteAndInstallFragment
import com.rallatec.lnmanager.installingPages.RebootOrReloadFragment
import com.rallatec.lnmanager.installingPages.ResetTriggerFragment
import com.rallatec.lnmanager.installingPages.RunHealthCheckFragment
import com.rallatec.lnmanager.installingPages.WaitAndPromoteFragment
import java.lang.ref.WeakReference
import java.util.Locale

class GeneralFunctionsVariables {
  companion object {
    const val NUMBER_OF_FIND = 5
    const val AmberRouterRequestCode = 5000
    const val PAGE_TRANSFER_CYCLE = 7000L

    /**
     * These five process-wide strings start empty, and nothing in this file assigns them, so
     * readers must handle the empty default.
     */
    var connectedAmberName: String = ""
    var connectedAmberIp: String = ""
    var authCode: String = ""
    var usingSsid: String = ""
    var usingIp: String = ""

    /**
     * Integer division truncates toward zero: at density 2.0, 45 px gives 22 dp, not 22.5.
     */
    fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Truncates as well: 10 dp at density 1.5 gives 15 px, and 7 dp at 1.5 gives 10 px rather than
     * 10.5.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    //
    // user input validation
    //
    fun isLocalNameValid(nameEditext: EditText,
                         nameTryAgain: TextView,
                         context: Context): Boolean {
      val name = nameEditext.text
      // The name must start with a lowercase letter or underscore, followed by up to 23 characters
      // from lowercase letters, digits, '_', '.' and '-', so 1 to 24 characters in all: "admin_1"
      // passes, while "Admin" and "1user" fail.
      val namePattern = Regex("^[a-z_][a-z0-9_.-]{0,23}$")
      // The validators in this file only set the error state; none restores the normal background
      // on success, so callers reset it with clearEditTextBackground or showInputValidation.
      if (!namePattern.containsMatchIn(name)) {
        nameEditext.background =
          ContextCompat.getDrawable(context, R.drawable.editext_error)
        nameTryAgain.visibility = View.VISIBLE
        return false
      }
      return true
    }

    fun isLocalPasswordValid(passwordEditext: EditText,
                             passwordTryAgain: TextView,
                             context: Context): Boolean {
      val password = passwordEditext.text
      val passwordPattern =
        Regex("(?=^[a-zA-Z0-9!@#\$%^&*()_+\\-=/\\\\.]{8,32}\$)((?=.*\\d))(?=.*[A-Z])(?=.*[a-z]).*\$")
      if (!passwordPattern.containsMatchIn(password)) {
        passwordEditext.background =
          ContextCompat.getDrawable(context, R.drawable.editext_error)
        passwordTryAgain.visibility = View.VISIBLE
        return false
      }
      return true
    }

    fun isCloudAccountValid(cloudAccountEditext: EditText,
                            cloudAccountTryAgainTextView: TextView,
                            context: Context): Boolean {
      // Trimming rewrites the field's text before the check, so the user sees the cleaned value
      // even when it is then rejected.
      trimWhitespace(cloudAccountEditext)
      if (!isEmailFormat(cloudAccountEditext)) {
        cloudAccountEditext.background =
          ContextCompat.getDrawable(context, R.drawable.editext_error)
        cloudAccountTryAgainTextView.visibility = View.VISIBLE
        return false
      }
      return true
    }

    fun isCloudAccountPasswordValid(cloudAccountPasswordEditText: EditText,
                                    cloudAccountPasswordTryAgainTextView: TextView,
                                    context: Context): Boolean {
      val password = cloudAccountPasswordEditText.text
      val passwordPattern =
        Regex("(?=^[a-zA-Z0-9!@#\$%^&*()_+\\-=/\\\\.]{8,32}\$)((?=.*\\d))(?=.*[A-Z])(?=.*[a-z]).*\$")
      if (!passwordPattern.containsMatchIn(password)) {
        cloudAccountPasswordEditText.background =
          ContextCompat.getDrawable(context, R.drawable.editext_error)
        cloudAccountPasswordTryAgainTextView.visibility = View.VISIBLE
        return false
      }
      return true
    }

    fun isConfirmPasswordValid(passwordEditext: EditText,
                               confirmPasswordEditext: EditText,
                               confirmPasswordTryAgain: TextView,
                               context: Context): Boolean {
      // Compares plain strings, so spans on either field do not affect the result; only the
      // confirm field is marked on a mismatch.
      if (confirmPasswordEditext.text.toString() != passwordEditext.text.toString()) {
        confirmPasswordEditext.background =
          ContextCompat.getDrawable(context, R.drawable.editext_error)
        confirmPasswordTryAgain.visibility = View.VISIBLE
        return false
      }
      return true
    }


    fun goNextFragment(fragment: Fragment, fragmentManager: FragmentManager) {
      fragmentManager.beginTransaction().apply {
        // Transitions are set on the incoming fragment before replace: it slides in from the end
        // edge, and later slides out toward the start edge when it is itself replaced.
        fragment.enterTransition = Slide(Gravity.END)
        fragment.exitTransition = Slide(Gravity.START)
        replace(R.id.container, fragment)
        commit()
      }
    }

    fun goNextFragment(fragment: Fragment, fragmentManager: FragmentManager,
                       allowStateLoss: Boolean, addToBackStack: Boolean = false) {
      fragmentManager.beginTransaction().apply {
        fragment.enterTransition = Slide(Gravity.END)
        fragment.exitTransition = Slide(Gravity.START)
        replace(R.id.container, fragment)
        if (addToBackStack) {
          // A null name means the entry can be popped only in stack order, not by name.
          addToBackStack(null)
        }
        if (allowStateLoss) {
          // commit() throws IllegalStateException once the activity has saved its state; this path
          // avoids that, but the transaction may be lost if the activity is later restored.
          commitAllowingStateLoss()
        } else {
          commit()
        }
      }
    }

    //
    // dialogs
    //
    fun showLoadingWaitDialog(dialog: Dialog, dialogText: CharSequence) {
      dialog.setContentView(R.layout.loading_wait_dialog)
      dialog.findViewById<TextView>(R.id.text).text = dialogText
      // Back cannot close this dialog, so the caller must dismiss it, for example with
      // dismissDialogIfShowing.
      dialog.setCancelable(false)
      dialog.show()
    }

    /**
     * No buttons are wired, and neither Back nor an outside touch closes this dialog, so the
     * caller has to dismiss it itself.
     */
    fun showAppCloseDialog(dialog: Dialog, dialogText: String) {
      dialog.setContentView(R.layout.layout_textview)
      dialog.findViewById<TextView>(R.id.textview).text = dialogText
      dialog.setCancelable(false)
      dialog.setCanceledOnTouchOutside(false)
      dialog.show()
    }

    fun dismissDialogIfShowing(dialog: Dialog?) {
      // The null check lets callers pass a dialog that was never created, and isShowing avoids
      // dismissing one that is already gone.
      dialog?.apply { if (isShowing) dismiss() }
    }

    fun showTextWithOkDialog(dialog: Dialog,
                             titleText: CharSequence,
                             dialogText: CharSequence,
                             okListener: View.OnClickListener? = null,
                             okText: CharSequence? = null,
                             cancelListener: View.OnClickListener? = null,
                             cancelText: CharSequence? = null) {
      dialog.setContentView(R.layout.text_with_cancel_ok_dialog)
      dialog.findViewById<TextView>(R.id.title).text = titleText
      dialog.findViewById<TextView>(R.id.description).text = dialogText
      dialog.findViewById<TextView>(R.id.ok).apply {
        // The caller's listener runs first and the dialog is dismissed after it, so the listener
        // still sees the dialog on screen.
        setOnClickListener {
          okListener?.onClick(it)
          dialog.dismiss()
        }
        if (okText != null) {
          text = okText
        }
      }
      dialog.findViewById<TextView>(R.id.cancel).apply {
        setOnClickListener {
          cancelListener?.onClick(it)
          dialog.dismiss()
        }
        // With no cancel text the cancel button is hidden and Back is disabled, leaving OK as the
        // only way out; with cancel text the dialog keeps whatever cancelable setting it already
        // had.
        if (cancelText == null) {
          visibility = View.GONE
          dialog.setCancelable(false)
        } else {
          text = cancelText
        }
      }
      dialog.show()
    }

    fun showTextWithOkDialog(dialog: Dialog,
                             weakContext: WeakReference<Context>,
                             titleTypeError: Boolean,
                             dialogText: String) {
      dialog.setContentView(R.layout.text_with_cancel_ok_dialog)
      val context = weakContext.get()
      // The context is held weakly; if it has been collected, the title falls back to the literal
      // "Error" whatever titleTypeError says.
      if (context != null) {
        dialog.findViewById<TextView>(R.id.title).text =
          context.getString(if (titleTypeError) R.string.ambermanager_all_error_title
                            else R.string.ambermanager_all_information)
      } else {
        dialog.findViewById<TextView>(R.id.title).text = "Error"
      }
      dialog.findViewById<TextView>(R.id.description).text = dialogText
      // Only OK is shown, and the dialog cannot be cancelled, so OK must be pressed to close it.
      dialog.findViewById<TextView>(R.id.cancel).visibility = View.GONE
      dialog.findViewById<TextView>(R.id.ok).setOnClickListener {
        dialog.dismiss()
      }
      dialog.setCancelable(false)
      dialog.show()
    }


    fun showInformationDialog(dialog: Dialog,
                              titleText: CharSequence,
                              sentenceText: CharSequence) {
      // Unlike the other builders, this leaves cancelable unchanged, so Back may close the dialog
      // as well as the close button.
      dialog.setContentView(R.layout.information_dialog)
      dialog.findViewById<TextView>(R.id.title_text).text = titleText
      dialog.findViewById<TextView>(R.id.sentence).text = sentenceText
      dialog.findViewById<TextView>(R.id.close).setOnClickListener {
        dialog.dismiss()
      }
      dialog.show()
    }

    //
    // FAQs
    //
    const val FAQ_CREATE_USER_URL =
      "https://support.vendor.example/hc/en-us/articles/360022024591-How-do-I-create-a-new-user"

    //
    // Fragments
    //
    fun getFragmentFromFragmentIndex(fragmentIndex: FragmentIndex): Fragment {
      // Each call creates a new fragment instance; because the when is used as an expression over
      // the enum, adding a FragmentIndex constant fails to compile until it gets a branch here.
      // Both CONNECT_TO_DOWNLOAD_SERVER_FAIL and CERTIFICATE_ERROR give a
      // DownloadServerErrorFragment.
      return when (fragmentIndex) {
        FragmentIndex.INTERNET_CONNECTION -> InternetConnectionFragment()
        FragmentIndex.IMAGE_DOWNLOAD -> WaitAndPromoteFragment()
        FragmentIndex.LICENSE_AGREEMENT -> LicenseAgreementFragment()
        FragmentIndex.CONNECT_TO_DOWNLOAD_SERVER_FAIL -> DownloadServerErrorFragment()
        FragmentIndex.RUN_HEALTH_CHECK -> RunHealthCheckFragment()
        FragmentIndex.NO_DISK -> NoDiskErrorFragment()
        FragmentIndex.CONTAIN_EXISTED_OS -> ResetTriggerFragment()
        FragmentIndex.OVERWRITE_AND_INSTALL -> OverwriteAndInstallFragment()
        FragmentIndex.REBOOT_OR_RELOAD -> RebootOrReloadFragment()
        FragmentIndex.CERTIFICATE_ERROR -> DownloadServerErrorFragment()
      }
    }

    //
    // password input handler
    //
    fun setTransformationMethod(isShowPassword: Boolean, vararg editext: EditText?) {
      for (et in editext) {
        // A null transformation shows the text as typed; otherwise each field gets its own masking
        // method. Null entries in the vararg are skipped, which lets callers pass an optional
        // confirm field.
        et?.transformationMethod = if (isShowPassword) null else PasswordTransformationClass()
      }
    }

    //
    // login control
    //
    fun clearEditTextBackground(context: Context, vararg editTexts: EditText) {
      for (et in editTexts) {
        // Restores the normal drawable, which differs from the selector drawable that
        // showInputValidation uses for valid input.
        et.background = ContextCompat.getDrawable(context, R.drawable.editext_normal)
      }
    }

    //
    // Report
    //
    const val REPORT_MAIL = "reports@vendor.example"

    fun reportIssue(context: Context) {
      // Nothing happens when getAllLogs returns null or an empty list, so no empty report is ever
      // offered.
      getAllLogs(context)?.let {
        if (it.size > 0) {
          val intent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(REPORT_MAIL))
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.ambermanager_log_report_subject))
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.ambermanager_log_report_message))
            // Attaches every collected log as a stream, which is why the action is SEND_MULTIPLE
            // rather than SEND.
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, it)
          }
          try {
            // The chooser with a null title lets the user pick the mail app; if no activity can
            // take the intent, the failure is only logged and the method returns quietly.
            context.startActivity(Intent.createChooser(intent, null))
          } catch (e: ActivityNotFoundException) {
            debugMsg("log report e:${e.message}")
          }
        }
      }
    }

    const val REGISTER_PRODUCT_URL = "https://www.vendor.example"

    /**
     * Prefers the store app's package; openLink falls back to any app that can view the URL when
     * that package is missing.
     */
    fun openAppInGooglePlay(context: Context, url: String) =
      openLink(context, url, "com.android.vending", null)

    fun openLink(context: Context, url: String, preferredPackage: String?, intentFlags: Int?): Boolean {
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse(url)
      preferredPackage.let {
        if (!(preferredPackage.isNullOrEmpty())) {
          // A null or empty package leaves the intent open to any handler.
          intent.setPackage(preferredPackage)
        }
      }
      intentFlags?.let {
        // Assigning flags replaces any flags on the intent rather than adding to them.
        intent.flags = intentFlags
      }

      try {
        context.startActivity(intent)
        debugMsg("Open link: url=\"$url\", package=\"$preferredPackage\"")
      } catch (e: ActivityNotFoundException) {
        // With no preferred package there is nothing to fall back from, so failure returns false
        // at once.
        if (intent.getPackage() == null)
          return false
        // Clearing the package retries with any app that handles the URL: a store link on a device
        // without the store app then opens in another viewer, and false is returned only if that
        // also fails.
        intent.setPackage(null)
        try {
          context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
          return false
        }
        debugMsg("Open link: url=\"$url\"")
      }
      return true
    }

    //
    // RadioButton
    //
    fun setTwoRadioButtonSwitchBehavior(radioButton1: RadioButton, radioButton2: RadioButton) {
      // Checking one button unchecks the other; the second listener then fires with isChecked
      // false and does nothing, so the two listeners do not loop. These listeners replace any
      // earlier ones on both buttons.
      radioButton1.setOnCheckedChangeListener { _, isChecked ->
        if (isChecked) {
          radioButton2.isChecked = false
        }
      }
      radioButton2.setOnCheckedChangeListener { _, isChecked ->
        if (isChecked) {
          radioButton1.isChecked = false
        }
      }
    }

    //
    // TextView
    //
    fun setGreenTextUnderlineTextView(textView: TextView,
                                      string: String,
                                      weakContext: WeakReference<out Context?>) {
      // Does nothing if the context has been collected; otherwise both spans cover the whole
      // string, from 0 to its length.
      weakContext.get()?.let { context ->
        with(SpannableString(string)) {
          setSpan(UnderlineSpan(), 0, length, 0)
          setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.all_green_text_normal)),
                  0, length, 0)
          textView.text = this
        }
      }
    }

    fun setSupportUrlTextView(supportUrlTextView: TextView,
                              weakContext: WeakReference<Context>) {
      weakContext.get()?.let { context ->
        val supportUrl = context.getString(R.string.const_support_link)
        setGreenTextUnderlineTextView(supportUrlTextView, supportUrl, weakContext)
        // The movement method is set after the text so that taps on the view reach any clickable
        // spans in it.
        supportUrlTextView.movementMethod = LinkMovementMethod.getInstance()
      }
    }


    private class PasswordCharSequence(private val source: CharSequence) : CharSequence {
      /**
       * Every index returns the same mask character, while length follows the source, so the field
       * shows one mask per typed character and cursor positions still line up.
       */
      override fun get(index: Int): Char = '\u2B24'
      override val length: Int get() = source.length

      override fun subSequence(startIndex: Int, endIndex: Int): CharSequence
        = source.subSequence(startIndex, endIndex)
    }

    class PasswordTransformationClass : PasswordTransformationMethod() {
      override fun getTransformation(source: CharSequence, view: View?): CharSequence {
        return PasswordCharSequence(source)
      }
    }

    /**
     * Format text
     */

    /**
     * Replaces first occurrence of the [token] in [text] with [replacement].
     *
     * @return The range of the [replacement] in [text]
     *
     */
    fun replaceText(text: SpannableStringBuilder, token: String, replacement: CharSequence): IntRange {
      // Only the first occurrence is replaced; later copies of the token stay in the text.
      val start = text.indexOf(token)
      if (start < 0) {
        debugMsg(Log.ERROR, "formatText: token '$token' is not found in text '$text'")
        // The empty range makes callers' span calls cover no characters rather than a wrong part
        // of the text.
        return IntRange.EMPTY
      }
      val end = start + token.length
      text.replace(start, end, replacement)
      // The range is inclusive: for "Hi %name%!" with token "%name%" and replacement "Bob", start
      // is 3, the text becomes "Hi Bob!" and the result is 3..5. An empty replacement gives
      // start..start-1, which is an empty range.
      return IntRange(start, start + replacement.length - 1)
    }

    /**
     * Colors text in the range [range]
     */
    fun setTextColor(text: SpannableStringBuilder, range: IntRange, color: Int): ForegroundColorSpan {
      val span = ForegroundColorSpan(color)
      // The inclusive range from replaceText becomes the end-exclusive form setSpan expects by
      // adding one to last; EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside
      // the colour.
      text.setSpan(span, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      return span
    }

    /**
     * Underlines text in the range [range].
     */
    fun setTextUnderline(text: SpannableStringBuilder, range: IntRange): UnderlineSpan {
      val span = UnderlineSpan()
      // Same inclusive-to-exclusive conversion as setTextColor, so 3..5 underlines characters 3, 4
      // and 5.
      text.setSpan(span, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      return span
    }

    /**
     * Set [style] to the text in the range [range].
     */
    fun setTextStyle(text: SpannableStringBuilder,
                     range: IntRange,
                     style: CharacterStyle): CharacterStyle {
      // The style object itself is attached and returned, so the caller can later remove it with
      // removeSpan.
      text.setSpan(style, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      return style
    }

    /**
     * Set span of text to be clickable.
     */
    fun setTextClickable(text: SpannableStringBuilder,
                         range: IntRange,
                         colorNormal: Int, colorPressed: Int,
                         clickHandler: (widget: View) -> Unit)
      : TouchableSpan {
      // The pressed colour only shows when the TextView uses LinkTouchMovementMethod, which is the
      // code here that calls setPressed on the span.
      val span = TouchableSpan(colorNormal, colorPressed, clickHandler)
      text.setSpan(span, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      return span
    }


    class InputEyeClickListener(private val inputEyeImageView: ImageView,
                                private val passwordEditext: EditText,
                                private val confirmPasswordEditext: EditText?)
      : View.OnClickListener {
      /**
       * Starts hidden, so the first click reveals both fields and swaps the icon to the "off"
       * drawable.
       */
      private var bShowPassword = false

      override fun onClick(view: View?) {
        bShowPassword = !bShowPassword
        setEditTextsFromShowPassword()
      }

      fun setPasswordVisibility(show: Boolean) {
        bShowPassword = show
        setEditTextsFromShowPassword()
      }

      private fun setEditTextsFromShowPassword() {
        inputEyeImageView.setImageResource(if (bShowPassword) R.drawable.input_eye_off else R.drawable.input_eye_on)
        // The typeface is reset on each toggle so both fields keep the default font whether they
        // are masked or shown.
        passwordEditext.typeface = Typeface.DEFAULT
        confirmPasswordEditext?.typeface = Typeface.DEFAULT
        setTransformationMethod(bShowPassword, passwordEditext, confirmPasswordEditext)
      }
    }

    class TouchableSpan(private val textColorNormal: Int,
                        private val textColorPressed: Int,
                        private val clickHandler: (widget: View) -> Unit)
      : ClickableSpan() {
      private var isPressed: Boolean = false

      /**
       * Changing this flag does not redraw by itself; the new colour appears the next time the
       * text is drawn.
       */
      fun setPressed(isSelected: Boolean) {
        isPressed = isSelected
      }


      override fun onClick(widget: View) {
        clickHandler.invoke(widget)
      }

      override fun updateDrawState(ds: TextPaint) {
        // The base call applies the link colour and underline; the colour is then overridden with
        // the pressed or normal colour, while the underline stays.
        super.updateDrawState(ds)
        ds.color = if (isPressed) textColorPressed else textColorNormal
      }
    }

    class LinkTouchMovementMethod : LinkMovementMethod() {
      private var pressedSpan: TouchableSpan? = null

      override fun onTouchEvent(textView: TextView, spannable: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
          MotionEvent.ACTION_DOWN -> {
            // The span under the finger is remembered and selected, which highlights it while
            // pressed.
            pressedSpan = getPressedSpan(textView, spannable, event)
            pressedSpan?.let {
              it.setPressed(true)
              Selection.setSelection(
                spannable, spannable.getSpanStart(pressedSpan), spannable.getSpanEnd(pressedSpan))
            }
          }
          MotionEvent.ACTION_MOVE -> {
            pressedSpan?.let {
              // Moving off the span, or onto another one, cancels the press, so a later UP does
              // not click anything.
              if (it != getPressedSpan(textView, spannable, event)) {
                pressedSpan?.setPressed(false)
                pressedSpan = null
                Selection.removeSelection(spannable)
              }
            }
          }
          else -> {
            pressedSpan?.let {
              it.setPressed(false)
              // UP and CANCEL both land here; only while a span is still pressed is the event
              // passed to LinkMovementMethod, which performs the click on UP.
              super.onTouchEvent(textView, spannable, event)
            }
            pressedSpan = null
            Selection.removeSelection(spannable)
          }
        }
        // Every touch is consumed, so the TextView does no other touch handling of its own while
        // this method is installed.
        return true
      }


      private fun getPressedSpan(textView: TextView,
                                 spannable: Spannable,
                                 event: MotionEvent): TouchableSpan? {
        // Touch coordinates are turned into layout coordinates by removing the padding and adding
        // the scroll offset before the line and character offset are looked up.
        val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
        val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY

        val layout = textView.layout
        val line = layout.getLineForVertical(y)
        val off = layout.getOffsetForHorizontal(line, x.toFloat())

        return spannable.getSpans(off, off, TouchableSpan::class.java)
          .let {
            // getSpans(off, off) also returns a span that ends exactly at off, so
            // positionWithinTag keeps only start <= off < end: for a span over 3 to 6, a touch at
            // offset 6 is ignored. Only the first span found is considered.
            if (it.isNotEmpty() && positionWithinTag(off, spannable, it[0])) {
              it[0]
            } else {
              null
            }
          }
      }

      private fun positionWithinTag(position: Int,
                                    spannable: Spannable,
                                    tag: Any) =
        position >= spannable.getSpanStart(tag) && position < spannable.getSpanEnd(tag)
    }


    /**
     * Easy validation in EditText.
     */
    fun showInputValidation(context: Context, inputView: EditText, errorView: TextView?, isValid: Boolean) {
      if (isValid) {
        // The valid state uses the selector drawable, not the plain normal drawable, and a null
        // errorView is simply skipped.
        inputView.background = ContextCompat.getDrawable(context, R.drawable.editext_selector)
        errorView?.visibility = View.GONE
      } else {
        inputView.background = ContextCompat.getDrawable(context, R.drawable.editext_error)
        errorView?.visibility = View.VISIBLE
      }
    }

    fun trimWhitespace(vararg editTexts: EditText) {
      for (editText in editTexts) {
        val text = editText.text.toString()
        val trimmedText = text.trim()
        // setText runs only when trimming changed something, so untouched fields keep their cursor
        // and do not fire text watchers needlessly.
        if (trimmedText != text) {
          editText.setText(trimmedText)
        }
      }
    }

    fun isEmailFormat(inputView: EditText): Boolean {
      val email = inputView.text.toString()
      val quickCheck = Regex("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+\$")
      return if (!quickCheck.containsMatchIn(email)) {
        false
      } else {
        Patterns.EMAIL_ADDRESS.matcher(email).matches()
      }
    }

    /**
     * Constants
     */
    enum class FragmentIndex {
      CONNECT_TO_DOWNLOAD_SERVER_FAIL, CERTIFICATE_ERROR, REBOOT_OR_RELOAD, RUN_HEALTH_CHECK,
      NO_DISK, CONTAIN_EXISTED_OS, OVERWRITE_AND_INSTALL, LICENSE_AGREEMENT, IMAGE_DOWNLOAD,
      INTERNET_CONNECTION
    }

    const val FINDER_SERVICE_TYPE = "_lwfinder._tcp"
  }

  /**
   * Force input to be lower case.
   */
  object LowerCaseInputFilter : InputFilter {
    override fun filter(
      source: CharSequence?, start: Int, end: Int,
      dest: Spanned?, dstart: Int, dend: Int
    ): CharSequence? {
      var ret: CharSequence? = null
      val srcLow = source?.subSequence(start, end)?.toString()?.lowercase(Locale.getDefault())
      // Returning null keeps the typed text unchanged, so a replacement is built only when
      // lowercasing changed something, such as "AbC" becoming "abc". The default locale decides
      // the mapping, so results differ between locales.
      if (srcLow != source?.subSequence(start, end)?.toString()) {
        if (source is Spanned) {
          val sps: Spannable = SpannableString(srcLow)
          // Spans from the typed range are copied onto the lowercased copy, so styling on pasted
          // or composed text is kept.
          TextUtils.copySpansFrom(source, start, end, null, sps, 0)
          ret = sps
        } else {
          ret = srcLow
        }
      }
      return ret
    }
  }

  /**
   * Defines callbacks that are called when a async task finishes.
   */
  interface OnAsyncTaskFinishInterface {
    fun onSuccess()
    fun onFail()
  }
}
