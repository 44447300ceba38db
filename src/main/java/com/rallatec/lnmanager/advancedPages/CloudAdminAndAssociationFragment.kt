/*
 * Collects a cloud account and password, checks their format on screen, then asks the server in
 * the background for the account's status and lets CloudAddress.runLoginInspect act on it. Results
 * come back through two inner callbacks. GetStatusClass receives the status, an error, or a
 * request to re-query after an unbind, and forwards the status together with the old credentials
 * read from the arguments. AfterCloudBehaviorCallback shows failures as dialogs and closes the
 * host activity with RESULT_OK once a login finishes. The views are looked up in onCreateView, so
 * every handler assumes that has already run.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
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
import com.rallatec.lnmanager.initialUtilities.AfterInterface
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import com.rallatec.lnmanager.initialUtilities.GetStatusInterface
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * 雲端登入小幫手，CloudBehaviorActivity 的 Fragment。
 * 引導輸入雲端帳號與密碼，這時會背景向伺服器詢問帳號狀態，再交給 CloudAddress 管理。
 */
class CloudAdminAndAssociationFragment : CustomFragment() {
    /**
     * Old credentials handed in by the caller. They stay empty strings when there are no
     * arguments, become null when arguments exist without the key, and are passed unchanged to
     * runLoginInspect.
     */
    private var oldCloudAccount: String? = ""
    private var oldCloudPassword: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // getString with a null default: a missing key yields null rather than the field's
            // initial empty string.
            oldCloudAccount = getString("Old Cloud Account", null)
            oldCloudPassword = getString("Old Cloud Account Password", null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val cloudAdminView = inflater.inflate(R.layout.cloud_account_and_admin_page, container, false)

        cloudAccountEditext = cloudAdminView.findViewById(R.id.cloud_account_editext)
        cloudAccountTryAgain = cloudAdminView.findViewById(R.id.cloud_account_check_rule_try_again)
        cloudAccountPasswordEditext = cloudAdminView.findViewById(R.id.cloud_account_password_editext)
        cloudAccountPasswordEditextTryAgain = cloudAdminView.findViewById(R.id.cloud_account_password_check_rule_try_again)
        forgetPassword = cloudAdminView.findViewById(R.id.forget_password)

        // 帳號輸入框強制小寫
        cloudAccountEditext.filters = cloudAccountEditext.filters.plus(GeneralFunctionsVariables.LowerCaseInputFilter)

        // 忘記密碼
        GeneralFunctionsVariables.setGreenTextUnderlineTextView(forgetPassword, getString(R.string.ambermanager_all_forgot_password), WeakReference(requireContext()))
        // The link is built from cloudServerAddress each time the view is created, so it points at
        // whichever server is configured at that moment.
        CloudRelateFunctionsAndVariables.CloudAddress.setTextLinkToUrl(forgetPassword, "https://" + CloudRelateFunctionsAndVariables.CloudAddress.cloudServerAddress + "/#ln/rpw", WeakReference(requireContext()))

        // 取消鈕
        cloudAdminView.findViewById<View>(R.id.cancel).setCancelBehavior()

        // 密碼隱碼設定
        GeneralFunctionsVariables.setTransformationMethod(
            false,
            cloudAccountPasswordEditext,
            null)

        // 眼睛，切換隱碼
        cloudAdminView.findViewById<RelativeLayout>(R.id.cloud_account_password_input_eye_block).setOnClickListener(
            GeneralFunctionsVariables.Companion.InputEyeClickListener(
                cloudAdminView.findViewById<ImageView>(R.id.cloud_account_password_input_eye),
                cloudAdminView.findViewById<EditText>(R.id.cloud_account_password_editext),
                cloudAdminView.findViewById(R.id.cloud_account_confirm_password_editext))
        )

        // 套用鈕
        cloudAdminView.findViewById<Button>(R.id.apply).setApplyButtonBehavior()

        // 讓標題取消鈕左方的透明區塊與取消鈕一樣大
        cloudAdminView.findViewById<View>(R.id.cancel).addOnLayoutChangeListener(titleStartPaddingInflater)

        return cloudAdminView
    }

    override fun onDestroyView() {
        // view is still available before super runs, so the same listener instance can be detached
        // from the cancel button here.
        view?.findViewById<View>(R.id.cancel)?.removeOnLayoutChangeListener(titleStartPaddingInflater)
        super.onDestroyView()
    }


    private fun View.setCancelBehavior() {
        this.setOnClickListener {
            // Cancelling finishes the whole hosting activity, not just this fragment.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    /**
     * Filled in onCreateView; any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var cloudAccountEditext: EditText
    private lateinit var cloudAccountTryAgain: TextView
    private lateinit var cloudAccountPasswordEditext: EditText
    private lateinit var cloudAccountPasswordEditextTryAgain: TextView
    private lateinit var forgetPassword: TextView

    /**
     * Restores the normal backgrounds and hides both hints, so errors from an earlier attempt do
     * not linger into the new check.
     */
    private fun clearErrorLayouts() {
        cloudAccountEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        cloudAccountTryAgain.visibility = View.GONE
        cloudAccountPasswordEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        cloudAccountPasswordEditextTryAgain.visibility = View.GONE
    }

    private fun Button.setApplyButtonBehavior() {
        setOnClickListener {
            clearErrorLayouts()
            // 輸入值格式檢查
            if (GeneralFunctionsVariables.isCloudAccountValid(cloudAccountEditext, cloudAccountTryAgain, requireContext())
                and (GeneralFunctionsVariables.isCloudAccountPasswordValid(cloudAccountPasswordEditext, cloudAccountPasswordEditextTryAgain, requireContext()))) {
                // 檢查帳號狀態
                CloudRelateFunctionsAndVariables.CheckCloudAccountAsyncTask(
                    WeakReference(requireContext()),
                    cloudAccountEditext.text.toString(),
                    cloudAccountPasswordEditext.text.toString(),
                    GetStatusClass())
                    .executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    /**
     * Bridges the background status check to runLoginInspect. A fresh instance is made per
     * request, and its methods use the fragment's views and activity, so the fragment must still
     * be attached when they run.
     */
    private inner class GetStatusClass: GetStatusInterface {
        override fun onGetError(errorDescription: String) {
            showAlertDialog(getString(R.string.ambermanager_all_error_title), errorDescription)
        }
        /**
         * Passes the old credentials and the newly entered ones along with the status; the new
         * account and password are the values handed back by the task, not re-read from the
         * fields.
         */
        override fun getCloudAccountStatus(accountStatus: String, account: String, password: String) {
            // 根據帳號狀態。觸發對應的功能類別
            CloudRelateFunctionsAndVariables.CloudAddress.runLoginInspect(
                WeakReference(this@CloudAdminAndAssociationFragment),
                oldCloudAccount,
                oldCloudPassword,
                account,
                password,
                accountStatus,
                AfterCloudBehaviorCallback())
        }

        /**
         * After an unbind succeeds, the status is requested again with the fields' current text,
         * and the answer returns to getCloudAccountStatus, restarting the inspection.
         */
        override fun unbindCloudAdminSuccess() {
            // 重新獲取一次帳號狀態
            CloudRelateFunctionsAndVariables.GetAccountStatusAsyncTask(
                WeakReference(requireContext()),
                cloudAccountEditext.text.toString(),
                cloudAccountPasswordEditext.text.toString(),
                GetStatusClass())
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
        override fun backToSystemTab() {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    private inner class AfterCloudBehaviorCallback: AfterInterface {
        override fun onGetError(errorDescription: String, errorCode: AfterInterface.ErrorCode) {
            showAlertDialog(
                getString(R.string.ambermanager_all_error_title),
                when(errorCode) {
                    // An ASSOCIATION failure always shows the fixed association-failure text;
                    // every other code shows the description it came with.
                    AfterInterface.ErrorCode.ASSOCIATION -> getString(R.string.ambermanager_dialogc_set_ca_fail)
                    else -> errorDescription
                })
        }

        override fun onFinishCloudBehavior(
            account: String,
            password: String,
            type: CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus) {
            // 結束整個設定過程，回到主功能頁
            if (type == CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus.LOGIN) {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        }
    }

    /**
     * Copies the cancel button's size onto the spacer left of the title. Example: the button goes
     * from 0x0 to 48x40, the width differs, so the spacer becomes 48x40 and relayouts. A move
     * without a size change is ignored, so repeated passes at the same size do not request another
     * layout.
     */
    private val titleStartPaddingInflater = View.OnLayoutChangeListener {
        view, leftNew, topNew, rightNew, bottomNew, leftOld, topOld, rightOld, bottomOld ->
        this@CloudAdminAndAssociationFragment.view?.findViewById<Space>(R.id.space_change_cloud_admin_title_padding)?.apply {
            layoutParams?.apply {
                // 寬或高有變動才需要重新佈局
                if (
                    (rightNew - leftNew != rightOld - leftOld)
                    or (bottomNew - topNew!= bottomOld - topOld)) {
                    // view here is the lambda parameter, the cancel button, not the fragment's
                    // root view.
                    width = view.width
                    height = view.height
                    requestLayout()
                }
            }
        }
    }
}
