/*
 * Turns error code strings from cloud calls into user-facing messages by looking them up in three
 * fixed tables of string resource IDs. Each handler starts from a fallback message and replaces it
 * only when its table has an exact key match for msg. The general and registration handlers share
 * one table and differ only in their fallback. The activation and invite-login handlers take a
 * weak context reference and fall back to fixed English text when it has been cleared.
 */
package com.rallatec.lnmanager.initialUtilities

import android.content.Context
import com.rallatec.lnmanager.R
import java.lang.ref.WeakReference

class CloudErrorHandler {
    companion object {
        /**
         * Shared by handle and handleRegister, and its keys are bare codes without brackets.
         * Several keys resolve to the same resource: RESTfulClientDataResultFail and
         * CloudServiceInternalError both give the internal-error text.
         */
        private val errmap = mapOf(
            "RESTfulClientDataResultFail" to R.string.ambermanager_all_cloud_service_internal_error,    // 網路斷線、Server出現異常
            "CloudServiceInternalError" to R.string.ambermanager_all_cloud_service_internal_error,  // Server出現異常
            "CloudUserAccountInvalid" to R.string.ambermanager_all_cloud_user_account_invalid,  // 帳號、密碼錯誤
            "CloudUserPasswordInvalid" to R.string.ambermanager_all_cloud_user_password_invalid,  // 密碼無效
            "CloudIdentityInvalid" to R.string.ambermanager_all_cloud_identity_invalid,   // 查無關聯Admin
            "CloudNameInUsed" to R.string.ambermanager_all_cloud_name_inused,  // Cloud Label名稱已被使用
            "CloudNameFormatError" to R.string.ambermanager_all_cloud_name_format_error,  //  Cloud Label名稱格式錯誤
            "CloudBindFinished" to R.string.ambermanager_all_cloud_bind_finished,   // 已綁定完成
            "CloudConnectionError" to R.string.ambermanager_all_cloud_connection_error,   // 未完成連接
            "AccountNotInvited" to R.string.ambermanager_all_account_not_invited,   // 未被邀請
            "CloudUserAccountRegionInvalid" to R.string.ambermanager_all_cloud_user_account_region_invalid,  // 查無Region資訊
            "CloudNameDeny" to R.string.ambermanager_all_cloud_name_deny,  // 不允許搜尋身分提供者的名稱
            "CloudIdentityFormatInvalid" to R.string.ambermanager_all_cloud_identity_format_invalid,   // 身分格式無效
            "CloudUnrecognizedDevice" to R.string.ambermanager_all_cloud_unrecognized_device,   // 未註冊裝置，admin尚未關聯
            "CloudAdminNotReady" to R.string.ambermanager_all_cloud_admin_not_ready,   // admin關聯尚未成功
            "CloudAdminNotMatch" to R.string.ambermanager_all_cloud_admin_not_match,   // 關聯id不匹配
            "CloudQueryCsInfoFail" to R.string.ambermanager_all_cloud_query_csinfo_fail,  // 儲存cs info失敗
            "CloudNoBind" to R.string.ambermanager_all_cloud_no_bind,  // 尚未綁定
            "CloudRemoteHelpFail" to R.string.ambermanager_all_cloud_remote_help_fail,   // 身分提供者飛行要求失敗
            "CloudAdminResetKeyCorrupt" to R.string.ambermanager_all_cloud_admin_reset_key_corrupt,   // admin reset key protection obj cs key無法解密
            "CloudAdminResetTimeExpired" to R.string.ambermanager_all_cloud_admin_reset_time_expired,  // admin reset time過期
            //註冊
            "CloudAccountFormatError" to R.string.ambermanager_new_registration_error_formatplus,//帳號格式
            "CloudAccountSimilarExist" to R.string.ambermanager_new_registration_error_similar,//帳號已存在
            "PasswordFormatError" to R.string.ambermanager_new_registration_error_password, //密碼格式
            "DatabaseOperationFailed" to R.string.ambermanager_new_registration_error_database_fail
        )
        /**
         * Keys here include the square brackets, so handleActive matches "[ActivationExpiry]" only
         * with the brackets in place, and a bare "ActivationExpiry" gets the fallback. The two
         * timeout keys share one resource, and so do "[DatabaseOperationFailed]" and
         * "[OperationFail]".
         */
        private val errmapForActive = mapOf(
            "[ActivationExpiryTimeout]" to R.string.ambermanager_active_timeout,    //timeout
            "[ActivationTokenInvalid]" to R.string.ambermanager_active_token_invalid, //token invalid
            "[CloudUserAccountInvalid]" to R.string.ambermanager_active_account_invalid,    //帳號無效
            "[CloudAccountActivated]" to R.string.ambermanager_active_account_actived,   //已啟動
            "[ImsCreateAccountFail]" to R.string.ambermanager_active_lms_fail,  //lms server error
            "[DatabaseOperationFailed]" to R.string.ambermanager_active_database_fail,   //database fails
            "[ActivationExpiry]" to R.string.ambermanager_active_timeout,    //timeout
            "[OperationFail]" to R.string.ambermanager_active_database_fail,    //database fails
            "[PasswordFormatError]" to R.string.ambermanager_active_format_error,    //send vc mail passwd格式
            "[InvalidArgument]" to R.string.ambermanager_active_invalid_arg    //invalid arg
        )
        /**
         * Read only by handleInviteLogin, and its keys are bare codes as in errmap, not bracketed.
         */
        private val errmapForInviteLoginException = mapOf(
            "NasfsInviteAssociateWithoutBind" to R.string.ambermanager_invite_associte_without_bind,   // 尚未被邀請
            "NasfsInviteAssociateFail" to R.string.ambermanager_invite_associate_fail,   // 邀請失敗
            "NasfsNodeAdminNotAssociated" to R.string.ambermanager_invite_node_admin_not_associated,   // admin關聯尚未成功
            "NasfsNodeInviteAssocFail" to R.string.ambermanager_invite_node_associate_fail,  // 登入nas認證失敗
            "NasfsNodeInviteAssocSimilarCloudAccountExist" to R.string.ambermanager_invite_node_account_exist, // 帳號已存在
            "NasfsNodeInviteAssocCloudAccountFormatError" to R.string.ambermanager_invite_node_account_format_error, // 格式錯誤
        )
        /**
         * Example: "CloudNameInUsed" yields the name-in-use text, while an unknown or differently
         * cased code such as "cloudnameinused" yields the internal-error text, because the lookup
         * is an exact, case-sensitive string match.
         */
        fun handle(context: Context, msg: String): String {
            var retstr = context.getString(R.string.ambermanager_all_cloud_service_internal_error)
            if (null != errmap[msg]) {
                // The non-null assertion holds because the key was just checked and this private
                // read-only map is never changed.
                retstr = context.getString(errmap[msg]!!)
            }
            return retstr
        }
        /**
         * Uses the same table as handle, but an unmatched code yields the verification-mail
         * failure text instead of the internal-error text, so codes outside errmap read as a send
         * failure.
         */
        fun handleRegister(context: Context, msg: String): String {
            var retstr = context.getString(R.string.ambermanager_dialogc_send_vcmail_fail)
            if (null != errmap[msg]) {
                retstr = context.getString(errmap[msg]!!)
            }
            return retstr
        }
        fun handleActive(weakContext: WeakReference<Context?>, msg: String): String {
            // Returned unchanged only when the context is gone, since resources cannot be read
            // without one.
            var retstr = "Failed to activate your account. Please try again later or contact Amber support center."
            val context = weakContext.get()
            if (context != null) {
                // With a context, an unmatched code gets the database-failure resource rather than
                // the English text above.
                retstr = context.getString(R.string.ambermanager_active_database_fail)
                if (null != errmapForActive[msg]) {
                    retstr = context.getString(errmapForActive[msg]!!)
                }
            }
            return retstr
        }

        fun handleInviteLogin(weakContext: WeakReference<Context?>, msg: String): String {
            // Used only if the weak reference has been cleared; otherwise the general invite error
            // resource replaces it.
            var retstr = "Unexpected error occurred. Please try again."
            val context = weakContext.get()
            if (context != null) {
                retstr = context.getString(R.string.ambermanager_invite_general_error)
                // Bare codes such as "NasfsInviteAssociateFail" match here, and anything else
                // keeps the general invite error.
                if (null != errmapForInviteLoginException[msg]) {
                    retstr = context.getString(errmapForInviteLoginException[msg]!!)
                }
            }
            return retstr
        }
    }
}
