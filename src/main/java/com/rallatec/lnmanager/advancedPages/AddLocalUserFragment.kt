/*
 * Collects a new local account name and a password typed twice, checks them and hands them to the
 * binding step. onCreateView looks up the views into lateinit fields before it wires any listener,
 * because the Next handler and the password-eye setup both read those fields. On Next, the fields
 * are checked in a fixed order, and the name is then matched against UserActivity.userDataList.
 * Only then are the name and password put into the arguments of a LatticenestBindingFragment. A
 * layout listener copies the Cancel button's size onto a spacer, and onDestroyView removes that
 * same listener.
 */
package com.rallatec.lnmanager.advancedPages

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import java.util.Locale

class AddLocalUserFragment: CustomFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.add_local_user_page, container, false)

        // These assignments must come before setNextBehavior and setInputEyeBehavior, since both
        // use the fields and a lateinit read before assignment throws.
        nameEditext = view.findViewById(R.id.name_editext)
        // The name is lowercased as it is typed, so the later duplicate check and the arguments
        // passed on only ever see lowercase text.
        nameEditext.addTextChangedListener(ForceLowerCaseWatcher())
        nameTryAgain = view.findViewById(R.id.name_check_rule_try_again)
        passwordEditext = view.findViewById(R.id.password_editext)
        passwordTryAgain = view.findViewById(R.id.password_check_rule_try_again)
        confirmPasswordEditext = view.findViewById(R.id.confirm_password_editext)
        confirmPasswordTryAgain = view.findViewById(R.id.confirm_password_check_rule_try_again)
        next = view.findViewById(R.id.next)

        setNextBehavior()

        /**
         * This [android.widget.TextView] with id "cancel" is a view of Cancel button in the toolbar.
         *
         * When we click on the cancel button, the activity is finished.
         *
         */
        val cancelButton = view.findViewById<TextView>(R.id.cancel)
        setCancelBehavior(cancelButton)

        /**
         * This password_input_eye_block [android.widget.RelativeLayout] with id "password_input_eye_block" is a button of "show password" in the input field.
         *
         * When the user click the button, both password and confirm password textfield
         * will show or hide the text.
         *
         */
        val passwordInputEyeBlock = view.findViewById<RelativeLayout>(R.id.password_input_eye_block)
        setInputEyeBehavior(passwordInputEyeBlock)

        /**
         * For Cancel Title margin start
         *
         */
        cancelButton.addOnLayoutChangeListener(titleStartPaddingInflater)

        return view
    }

    override fun onDestroyView() {
        // Removal works because titleStartPaddingInflater is a single stored instance, the same
        // one added in onCreateView.
        view?.findViewById<TextView>(R.id.cancel)?.removeOnLayoutChangeListener(titleStartPaddingInflater)
        super.onDestroyView()
    }

    @SuppressLint("WrongViewCast")
    private lateinit var nameEditext: EditText
    @SuppressLint("WrongViewCast")
    private lateinit var nameTryAgain: TextView
    @SuppressLint("WrongViewCast")
    private lateinit var passwordEditext: EditText
    @SuppressLint("WrongViewCast")
    private lateinit var passwordTryAgain: TextView
    @SuppressLint("WrongViewCast")
    private lateinit var confirmPasswordEditext: EditText
    @SuppressLint("WrongViewCast")
    private lateinit var confirmPasswordTryAgain: TextView
    @SuppressLint("WrongViewCast")
    private lateinit var next: Button

    private fun setCancelBehavior(cancelButton: TextView) {
        cancelButton.setOnClickListener {
            requireActivity().finish()
        }
    }

    private fun setNextBehavior() {
        next.setOnClickListener {

            // Marks left over from an earlier tap are reset first, so after this tap only the
            // field that fails now is highlighted.
            clearErrorBackground()

            // Checks run as name, then password, then confirmation, and the first failure ends the
            // tap. A bad confirmation is not reported while the name is still invalid.
            if (!GeneralFunctionsVariables.isLocalNameValid(nameEditext, nameTryAgain, requireContext())) { return@setOnClickListener }

            if (!GeneralFunctionsVariables.isLocalPasswordValid(passwordEditext, passwordTryAgain, requireContext())) { return@setOnClickListener }

            if (!GeneralFunctionsVariables.isConfirmPasswordValid(passwordEditext, confirmPasswordEditext, confirmPasswordTryAgain, requireContext())) { return@setOnClickListener }

            // This is an exact string match. Since the watcher has already lowercased the name, a
            // stored "bob" blocks a typed "Bob".
            if (isLocalUserExisted(nameEditext.text.toString())) {
                showAlertDialog(
                    requireContext().getString(R.string.ambermanager_all_information),
                    requireContext().getString(R.string.ambermanager_dialogc_username_existed)
                ); return@setOnClickListener
            }

            val targetFragment = LatticenestBindingFragment()
            val bundle = Bundle()
            // These keys are the same ones AddUserActivity uses when it builds a
            // LatticenestBindingFragment for pre-association.
            bundle.putString("Add User Local Account Name", nameEditext.text.toString())
            bundle.putString("Add User Local Account Password", passwordEditext.text.toString())
            targetFragment.arguments = bundle

            GeneralFunctionsVariables.goNextFragment(targetFragment, requireFragmentManager())
        }
    }

    /**
     * Check whether the local user name existed.
     *
     * @param name Name in the respective local user data.
     *
     * @return If the local user was not exist, return false. Else return true.
     */
    private fun isLocalUserExisted(name: String): Boolean {
        // This is a linear scan that returns on the first match. An empty list always yields
        // false.
        for (userData in UserActivity.userDataList) {
            if (name == userData.username) {
                return true
            }
        }

        return false
    }

    /**
     * Clear the error background
     *
     */
    private fun clearErrorBackground() {
        nameEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_normal)
        nameTryAgain.visibility = View.GONE
        passwordEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_normal)
        passwordTryAgain.visibility = View.GONE
        confirmPasswordEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_normal)
        confirmPasswordTryAgain.visibility = View.GONE
    }

    @SuppressLint("WrongViewCast")
    private fun setInputEyeBehavior(passwordInputEyeBlock: RelativeLayout) {

        // Both password fields get the same starting mode and share one click listener, so they
        // stay in step when toggled.
        GeneralFunctionsVariables.setTransformationMethod(false, passwordEditext, confirmPasswordEditext)

        val passwordInputEye = passwordInputEyeBlock.findViewById<ImageView>(R.id.password_input_eye)
        passwordInputEyeBlock.setOnClickListener(
            GeneralFunctionsVariables.Companion.InputEyeClickListener(passwordInputEye, passwordEditext, confirmPasswordEditext))
    }

    private inner class ForceLowerCaseWatcher: TextWatcher {

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun afterTextChanged(editable: Editable?) {

            val originalWord = editable.toString()
            val lowerCaseWord = originalWord.lowercase(Locale.getDefault())

            // setText below fires this watcher again, but on that second pass the text already
            // equals its lowercase form, so the watcher does not loop. Typing "AbC" is stored as
            // "abc".
            if (originalWord != lowerCaseWord) {
                nameEditext.setText(originalWord.lowercase(Locale.getDefault()))
                // setText resets the cursor, so it is moved back to the end. This lets typing
                // continue after the last character.
                nameEditext.setSelection(nameEditext.text.toString().length)
            }
        }
    }

    /**
     * This is attached to the Cancel button, so v is that button, and its size is copied onto the
     * title spacer so the title offset matches the Cancel width.
     */
    private val titleStartPaddingInflater = View.OnLayoutChangeListener { v, l, t, r, b, oldL, oldT, oldR, oldB ->

        val rootView = view
        if (rootView != null) {
            val paddingSpace = rootView.findViewById<Space>(R.id.space_add_user_title_padding)
            if (paddingSpace != null) {
                val layoutParams = paddingSpace.layoutParams
                if (layoutParams != null) {

                    val newWidth = r - l
                    val oldWidth = oldR - oldL
                    val newHeight = b - t
                    val oldHeight = oldB - oldT

                    // The spacer is resized only when the button's bounds actually change size,
                    // which avoids calling requestLayout on every layout pass. For example, if the
                    // width goes from 0 to 120 at a height of 48, the spacer becomes 120 by 48.
                    if (newWidth != oldWidth || newHeight != oldHeight) {
                        layoutParams.width = v.width
                        layoutParams.height = v.height
                        paddingSpace.requestLayout()
                    }
                }
            }
        }
    }
}
