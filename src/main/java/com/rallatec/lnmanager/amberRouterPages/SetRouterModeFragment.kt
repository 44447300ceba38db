/*
 * Shows the router's WAN connection type (DHCP, static IP, PPPoE or bridge) and lets the user
 * change it. After the views are bound, onActivityCreated loads the mode. In wizard mode it asks
 * the router to detect the type, first showing a reset prompt when opened from advanced settings.
 * Otherwise it reads the configured type and then the firmware version. Each load and each choice
 * in the mode dialog goes through showModeLayout, which sets desireMode and shows the matching
 * input block. Apply validates that block and sends desireMode with its fields through
 * router.setWanConnectionType.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.transition.Slide
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.Version
import com.rallatec.lnmanager.advancedPages.RouterGroupFragment
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager
import com.rallatec.lnmanager.debugMsg

import org.json.JSONException
import org.json.JSONObject

class SetRouterModeFragment : CustomFragment() {
	/**
	 * Taken from RouterManager in onCreate, before any view or request code runs; every read,
	 * detect and apply request goes through this instance.
	 */
	lateinit var router: Router
	/**
	 * Replaced by a new Dialog on each showWaitingDialog call that finds an activity, so it can
	 * still be unset when a callback tries to dismiss it.
	 */
	private lateinit var waitingDialog: Dialog
	/**
	 * Built in onCreateView and reused for every opening; getFirmwareVersion also changes the
	 * visibility of its bridge radio.
	 */
	private lateinit var modeSelectionDialog: ModeSelectionDialog
	/**
	 * Read from the arguments; it restyles the title, decides whether the bridge radio starts
	 * visible, adds the reset prompt in wizard mode and changes where goToLoginPage leads.
	 */
	internal var fromAdvancedSettings = false
	/**
	 * Read with the literal key "inside_advanced_settings", not a companion constant; its only
	 * effect here is hiding the title layout.
	 */
	internal var insideAdvancedSettings = false
	/**
	 * Selects detection instead of reading the configured mode, hides the back icon, and its
	 * negation is passed as the second argument of every setWanConnectionType call.
	 */
	internal var wizardMode = false
	/**
	 * desireMode is what the page shows and what Apply sends. currentMode is the last mode the
	 * router reported. Both start as DHCP before any response arrives.
	 */
	internal var desireMode = Mode.DHCP
	internal var currentMode = Mode.DHCP
	/**
	 * Stays 0.0.0 until getFirmwareVersion succeeds. It is compared with noBridgeVersion both when
	 * Apply handles bridge and when the bridge radio's visibility is set.
	 */
	private var currentVersion = Version("0.0.0")
	/**
	 * A firmware version must be strictly greater than this for bridge to be sent outside the
	 * wizard, or for the radio to be shown outside advanced settings.
	 */
	private val noBridgeVersion = Version(Router.NO_BRIDGE_VERSION)

	/**
	 * The constant's name is what Apply sends as the mode: for example, PPPOE sends the string
	 * "PPPOE". Router responses are instead matched against router.strWanConnectionType* strings.
	 */
	enum class Mode {
		DHCP, STATIC, PPPOE, BRIDGE
	}

	/**
	 * Visible only while STATIC is shown; the five fields below are sent in this order: IP, mask,
	 * gateway, primary DNS, secondary DNS.
	 */
	private lateinit var staticBlock: RelativeLayout
	private lateinit var staticIpEditext: EditText
	private lateinit var staticNetworkMaskEditext: EditText
	private lateinit var staticGatewayEditext: EditText
	private lateinit var staticPrimaryDnsEditext: EditText
	private lateinit var staticSecondDnsEditext: EditText

	/**
	 * Visible only while PPPOE is shown; username and password are sent in that order.
	 */
	private lateinit var pppoeBlock: RelativeLayout
	private lateinit var pppoeUsernameField: EditText
	private lateinit var pppoePasswordField: EditText
	private var bridgeBlock: RelativeLayout? = null

	/**
	 * GONE for STATIC and INVISIBLE for the other modes, so it holds its space only when the
	 * static block is hidden.
	 */
	private lateinit var spaceAboveInfo: Space
	private lateinit var currentRouterMode: TextView
	private lateinit var applyButton: Button
	private lateinit var viewExplanation: TextView
	private lateinit var viewPppoePasswordEye: View
	private lateinit var iconPppoePasswordEye: ImageView

	/**
	 * Arguments may be absent; each flag then stays false.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		router = RouterManager.getRouter()
		val extras = arguments
		fromAdvancedSettings = extras?.getBoolean(ARG_FROM_ADVANCED_SETTINGS) ?: false
		insideAdvancedSettings = extras?.getBoolean("inside_advanced_settings") ?: false
		wizardMode = extras?.getBoolean(ARG_WIZARD_MODE) ?: false
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.set_router_mode_page, container, false)

		staticBlock = view.findViewById(R.id.static_block)
		staticIpEditext = view.findViewById(R.id.static_ip_editext)
		staticNetworkMaskEditext = view.findViewById(R.id.static_network_mask_editext)
		staticGatewayEditext = view.findViewById(R.id.static_gateway_editext)
		staticPrimaryDnsEditext = view.findViewById(R.id.static_primary_dns_editext)
		staticSecondDnsEditext = view.findViewById(R.id.static_second_dns_editext)

		pppoeBlock = view.findViewById(R.id.pppoe_block)
		pppoeUsernameField = view.findViewById(R.id.pppoe_username_field)

		spaceAboveInfo = view.findViewById(R.id.space_wan_setup_above_info)

		currentRouterMode = view.findViewById(R.id.current_router_mode)
		// The listener reads modeSelectionDialog only on click, so creating the dialog on the next
		// line is early enough.
		setNativeChevronRightBehavior(view.findViewById(R.id.current_router_mode_block))
		setModeOptionsDialog()

		applyButton = view.findViewById(R.id.apply)
		// The applyButton field and this argument come from the same view ID.
		setApplyButtonBehavior(view.findViewById(R.id.apply))

		// Three title layouts: inside advanced settings the title is hidden; opened from advanced
		// settings it is restyled with a back icon; otherwise it stays as inflated.
		if (insideAdvancedSettings) {
			val linearLayoutWanSetupTitle = view.findViewById<LinearLayout>(R.id.linearlayout_wan_setup_title)
			linearLayoutWanSetupTitle.visibility = View.GONE
		} else if (fromAdvancedSettings) {
			// setup main layout padding
			val linearLayoutWanSetupTitle = view.findViewById<LinearLayout>(R.id.linearlayout_wan_setup_title)
			val startEndPadding = resources.getDimensionPixelOffset(R.dimen.margin_padding_start_end_all_layout)
			linearLayoutWanSetupTitle.setPaddingRelative(startEndPadding, linearLayoutWanSetupTitle.paddingTop, startEndPadding, linearLayoutWanSetupTitle.paddingBottom)

			// setup title text
			val textTitle = view.findViewById<TextView>(R.id.title)
			textTitle.text = getString(R.string.ambermanager_all_wan_mode)
			// setup text margin
			val params = textTitle.layoutParams
			// Margins are changed only when the layout params support them; assigning the params
			// back makes the new margins take effect.
			if (params is ViewGroup.MarginLayoutParams) {
				params.topMargin = resources.getDimensionPixelOffset(R.dimen.margin_top_all_title_if_no_subtitle)
				params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.margin_bottom_all_title_if_no_subtitle)
			}
			textTitle.layoutParams = params

			// hide padding icon
			val spaceWanSetupPaddingIcon = view.findViewById<Space>(R.id.space_wan_setup_padding_icon)
			spaceWanSetupPaddingIcon.visibility = View.INVISIBLE

			// back icon
			val backIcon = view.findViewById<ImageView>(R.id.image_wan_setup_back_icon)
			// INVISIBLE keeps the icon's space so the title does not shift. Outside the wizard,
			// back closes the whole activity, not just this fragment.
			if (wizardMode) {
				backIcon.visibility = View.INVISIBLE
			} else {
				backIcon.visibility = View.VISIBLE
				backIcon.setOnClickListener { requireActivity().finish() }
			}

			// hide title step
			val linearlayoutStep = view.findViewById<LinearLayout>(R.id.linearlayout_wan_setup_title_step)
			linearlayoutStep.visibility = View.GONE
		}

		// replaceText swaps the "%learnmore" placeholder for the localized link text and returns
		// its range. Only that range becomes clickable, and a click opens the information dialog.
		val connectionTypeExplanation = SpannableStringBuilder(getString(R.string.ambermanager_all_router_setting_explanation))
		val textLearnMore = getString(R.string.ambermanager_all_learn_more)
		val indexRange = GeneralFunctionsVariables.replaceText(connectionTypeExplanation, "%learnmore", textLearnMore)
		val colorClickable = ContextCompat.getColor(requireContext(), R.color.all_green_text_normal)
		val colorClickablePressed = ContextCompat.getColor(requireContext(), R.color.all_green_text_pressed)
		GeneralFunctionsVariables.setTextClickable(connectionTypeExplanation, indexRange, colorClickable, colorClickablePressed) {
			val learnMoreDialog = Dialog(requireContext())
			val title = getString(R.string.ambermanager_all_important_information_title)
			val message = getString(R.string.ambermanager_all_router_setting_more_information)
			GeneralFunctionsVariables.showInformationDialog(learnMoreDialog, title, message)
		}
		viewExplanation = view.findViewById(R.id.text_wan_setup_explanation)
		viewExplanation.text = connectionTypeExplanation
		// Set so that touches on the text reach the clickable span.
		viewExplanation.movementMethod = GeneralFunctionsVariables.Companion.LinkTouchMovementMethod()

		pppoePasswordField = view.findViewById(R.id.pppoe_password_field)
		// The password starts masked; the eye listener switches between masked and plain text.
		setTransformationMethod(false, pppoePasswordField)

		viewPppoePasswordEye = view.findViewById(R.id.layout_wan_setup_pppoe_password_input_eye)
		iconPppoePasswordEye = view.findViewById(R.id.image_wan_setup_pppoe_password_input_eye)
		viewPppoePasswordEye.setOnClickListener(InputEyeClickListener(iconPppoePasswordEye, pppoePasswordField))

		return view
	}

	/**
	 * Does nothing when detached, leaving waitingDialog as it was.
	 */
	private fun showWaitingDialog(description: String) {
		val activity = activity
		if (activity != null) {
			waitingDialog = Dialog(activity)
			GeneralFunctionsVariables.showLoadingWaitDialog(waitingDialog, description)
		}
	}

	/**
	 * Guarded because a failure or stop callback can run before any waiting dialog was created.
	 */
	private fun dismissWaitingDialog() {
		if (::waitingDialog.isInitialized) {
			GeneralFunctionsVariables.dismissDialogIfShowing(waitingDialog)
		}
	}

	private fun dismissDialog() {
		if (::modeSelectionDialog.isInitialized) {
			if (modeSelectionDialog.isShowing)
				modeSelectionDialog.dismiss()
		}
	}

	private fun setApplyButtonBehavior(applyButton: Button) {
		applyButton.setOnClickListener {
			// Shows the wait dialog, then the result: done, bridge reboot, no internet or failure.
			val callbackHandler = SetRouterModeCallbackHandler(this)

			when (desireMode) {
				// DHCP carries no parameters, so an empty array is sent.
				Mode.DHCP -> router.setWanConnectionType(desireMode.toString(), !wizardMode, arrayOf(), callbackHandler)
				Mode.STATIC -> {
					// When a field fails validation, an error dialog is shown and nothing is sent.
					if (checkStaticFields()) {
						val inputString = arrayOf(staticIpEditext.text.toString(), staticNetworkMaskEditext.text.toString(), staticGatewayEditext.text.toString(), staticPrimaryDnsEditext.text.toString(), staticSecondDnsEditext.text.toString())
						router.setWanConnectionType(desireMode.toString(), !wizardMode, inputString, callbackHandler)
					}
				}
				Mode.PPPOE -> {
					if (checkPppoeFields()) {
						val inputString = arrayOf(pppoeUsernameField.text.toString(), pppoePasswordField.text.toString())
						router.setWanConnectionType(desireMode.toString(), !wizardMode, inputString, callbackHandler)
					}
				}
				Mode.BRIDGE -> {
					val context = context
					// Bridge is sent only outside the wizard, only with firmware newer than
					// noBridgeVersion, and only after the user confirms. In every other case,
					// including any wizard run, the not-compatible message appears instead.
					if (!wizardMode && currentVersion > noBridgeVersion) {
						showAlertDialog(getString(R.string.ambermanager_all_wan_bridge_confirm_title), getString(R.string.ambermanager_all_wan_bridge_confirm_content), { _ ->
							router.setWanConnectionType(desireMode.toString(), !wizardMode, arrayOf(), callbackHandler)
						}, null, null, getString(R.string.ambermanager_all_cancel))
					} else {
						// The context was captured before the branch; if the fragment is detached,
						// no message is shown.
						if (context != null) {
							val bridgeNotSupportDialog = Dialog(context)
							GeneralFunctionsVariables.showTextWithOkDialog(bridgeNotSupportDialog, "", context.getString(R.string.ambermanager_all_router_setting_bridge_notcompatible))
							// An empty title was passed, so the title view is hidden rather than
							// left blank.
							bridgeNotSupportDialog.findViewById<TextView>(R.id.title).visibility = View.GONE
						}
					}
				}
			}
		}
	}

	/**
	 * The dialog is preselected with desireMode, so it matches what the page shows, even when that
	 * differs from the router's current mode.
	 */
	private fun setNativeChevronRightBehavior(currentRouterModeBlock: RelativeLayout) {
		currentRouterModeBlock.setOnClickListener {
			modeSelectionDialog.setCurrentMode(desireMode)
			modeSelectionDialog.show()
		}
	}

	private fun setModeOptionsDialog() {
		modeSelectionDialog = ModeSelectionDialog(requireContext())
	}

	/**
	 * Runs after onCreateView, so every field a response fills already exists. The wizard detects
	 * the type; elsewhere the configured type is read.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		if (wizardMode) {
			if (fromAdvancedSettings) {
				showResetPromptDialog()
			} else {
				detectWanMode()
			}
		} else {
			getCurrentWanMode()
		}
	}

	/**
	 * Only emptiness is checked; the first empty field gets focus and an error dialog, and false
	 * stops Apply.
	 */
	private fun checkPppoeFields(): Boolean {
		if (pppoeUsernameField.text.isEmpty()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_pppoe_empty_userid))
			pppoeUsernameField.requestFocus()
			return false
		}
		if (pppoePasswordField.text.isEmpty()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_pppoe_empty_password))
			pppoePasswordField.requestFocus()
			return false
		}
		return true
	}

	/**
	 * IP, mask, gateway and primary DNS must each be non-empty and match Patterns.IP_ADDRESS;
	 * secondary DNS may be empty. Checking stops at the first failure. For example, "192.168.1" is
	 * non-empty but has no fourth part, so it fails with the invalid-IP message. Every invalid
	 * value, mask included, reuses that one message.
	 */
	private fun checkStaticFields(): Boolean {
		if (staticIpEditext.text.isEmpty()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_empty_ip))
			staticIpEditext.requestFocus()
			return false
		}
		if (!Patterns.IP_ADDRESS.matcher(staticIpEditext.text).matches()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_invalid_ip))
			staticIpEditext.requestFocus()
			return false
		}

		if (staticNetworkMaskEditext.text.isEmpty()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_empty_subnet_mask))
			staticNetworkMaskEditext.requestFocus()
			return false
		}
		if (!Patterns.IP_ADDRESS.matcher(staticNetworkMaskEditext.text).matches()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_invalid_ip))
			staticNetworkMaskEditext.requestFocus()
			return false
		}

		if (staticGatewayEditext.text.isEmpty()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_empty_getway))
			staticGatewayEditext.requestFocus()
			return false
		}
		if (!Patterns.IP_ADDRESS.matcher(staticGatewayEditext.text).matches()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_invalid_ip))
			staticGatewayEditext.requestFocus()
			return false
		}

		if (staticPrimaryDnsEditext.text.isEmpty()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_empty_dns))
			staticPrimaryDnsEditext.requestFocus()
			return false
		}
		if (!Patterns.IP_ADDRESS.matcher(staticPrimaryDnsEditext.text).matches()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_invalid_ip))
			staticPrimaryDnsEditext.requestFocus()
			return false
		}
		if (staticSecondDnsEditext.text.isNotEmpty() && !Patterns.IP_ADDRESS.matcher(staticSecondDnsEditext.text).matches()) {
			val dialog = Dialog(requireContext())
			GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), getString(R.string.ambermanager_all_router_setting_staticip_invalid_ip))
			staticSecondDnsEditext.requestFocus()
			return false
		}
		return true
	}

	/**
	 * Called when a loaded mode is not PPPoE, so old credentials do not stay in the hidden block.
	 */
	private fun clearPppoeFields() {
		pppoePasswordField.setText("")
		pppoeUsernameField.setText("")
	}

	/**
	 * Called when a loaded mode is not static, so old addresses do not stay in the hidden block.
	 */
	private fun clearStaticFields() {
		staticIpEditext.setText("")
		staticNetworkMaskEditext.setText("")
		staticGatewayEditext.setText("")
		staticPrimaryDnsEditext.setText("")
		staticSecondDnsEditext.setText("")
	}

	/**
	 * Asks the router to detect the connection type and shows it through showModeLayout. It sets
	 * neither currentMode nor any field, and does not request the firmware version, so
	 * currentVersion keeps its starting value on this path.
	 */
	private fun detectWanMode() {
		router.detectWanConnectionType(object : Router.AsyncCallback {
			// onStop reads this, so it relies on onStart having run first on the same callback.
			private lateinit var dialog: Dialog

			override fun onStart() {
				dialog = Dialog(requireContext())
				GeneralFunctionsVariables.showLoadingWaitDialog(dialog, getString(R.string.ambermanager_loading_please_wait))
			}

			override fun onStop() {
				GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
			}

			override fun onSuccess(result: Router.CommandResult) {
				try {
					// A body that is not a JSONObject throws ClassCastException; a missing key
					// throws JSONException. Both are only logged, and the page keeps its mode.
					val resultData = result.httpResponse.body.data as JSONObject
					val detectedType = resultData.getString(router.strWanKeyDetectConnectionType)

					// An unrecognized type matches no branch and leaves the page unchanged.
					if (detectedType == router.strWanConnectionTypeDhcp) {
						showModeLayout(Mode.DHCP)
					} else if (detectedType == router.strWanConnectionTypeStaticIp) {
						showModeLayout(Mode.STATIC)
					} else if (detectedType == router.strWanConnectionTypeBridge) {
						showModeLayout(Mode.BRIDGE)
					} else if (detectedType == router.strWanConnectionTypePppoe) {
						showModeLayout(Mode.PPPOE)
					}
				} catch (error: ClassCastException) {
					debugMsg("detect WAN mode failed (ClassCastException): $result")
				} catch (error: JSONException) {
					debugMsg("detect WAN mode failed (JSONException): $result")
				}
			}
		})
	}

	/**
	 * Reads the configured type, fills the fields of that mode and clears the other mode's fields;
	 * then getFirmwareVersion runs.
	 */
	private fun getCurrentWanMode() {
		router.getWanConnectionType(handler = object : Router.AsyncCallback {
			override fun onStart() {
				// The loading text gets a trailing ellipsis character.
				showWaitingDialog(requireContext().getString(R.string.ambermanager_all_loading) + "\u2026")
			}

			override fun onSuccess(result: Router.CommandResult) {
				try {
					val resultData = result.httpResponse.body.data as JSONObject
					// A status that matches none of the four strings changes nothing here, but the
					// firmware version is still requested afterwards.
					val status = resultData.getString(router.strWanKeyConnectionType)

					if (status == router.strWanConnectionTypeDhcp) {
						showModeLayout(Mode.DHCP)
						currentMode = Mode.DHCP
						clearPppoeFields()
						clearStaticFields()
					} else if (status == router.strWanConnectionTypeBridge) {
						showModeLayout(Mode.BRIDGE)
						currentMode = Mode.BRIDGE
						clearPppoeFields()
						clearStaticFields()
					} else if (status == router.strWanConnectionTypeStaticIp) {
						showModeLayout(Mode.STATIC)
						currentMode = Mode.STATIC
						// These keys are read only for static mode; showModeLayout and currentMode
						// were already updated before this point, so a missing key leaves the mode
						// switched but the fields unfilled.
						val ipAddress = resultData.getString(router.strWanKeyStaticIp)
						val subnetMask = resultData.getString(router.strWanKeyStaticNetmask)
						val gateway = resultData.getString(router.strWanKeyStaticGateway)
						val dns1 = resultData.getString(router.strWanKeyStaticDnsPrimary)
						// getString throws JSONException when a key is missing. Then nothing after
						// it runs, and the firmware version is requested after the catch.
						val dns2 = resultData.getString(router.strWanKeyStaticDnsSecondary)
						initStaticFields(ipAddress, subnetMask, gateway, dns1, dns2)
						clearPppoeFields()
					} else if (status == router.strWanConnectionTypePppoe) {
						showModeLayout(Mode.PPPOE)
						currentMode = Mode.PPPOE
						// The password is loaded into the masked field; it stays hidden until the
						// eye is pressed.
						val username = resultData.getString(router.strWanKeyPppoeUsername)
						val password = resultData.getString(router.strWanKeyPppoePassword)
						initPppoeFields(username, password)
						clearStaticFields()
					}
				} catch (error: ClassCastException) {
					debugMsg("get WAN mode failed (ClassCastException): $result")
				} catch (error: JSONException) {
					debugMsg("get WAN mode failed (JSONException): $result")
				}

				// The firmware version is requested once the WAN mode has been parsed, or has
				// failed to parse. This callback has no onStop, so the waiting dialog from
				// onStart is closed either in onFailure or by getFirmwareVersion's onStop.
				getFirmwareVersion()
			}

			// The waiting dialog is closed first on every failure. After a network loss nothing
			// more happens; otherwise a body result of 302 sends the user to login.
			override fun onFailure(result: Router.CommandResult) {
				debugMsg("get WAN mode failed: $result")
				dismissWaitingDialog()
				if (result.errorCode == Router.ERR_NETWORK_LOSS) {
					return
				}
				try {
					// as? turns a non-JSON body into a ClassCastException, which is logged by the
					// same catch as a failed cast.
					val resultData = result.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
					val status = resultData.getInt(router.strCommonResult)
					if (status == 302) {
						goToLoginPage()
					}
				} catch (error: ClassCastException) {
					debugMsg("get WAN mode failed (ClassCastException): $result")
				} catch (error: JSONException) {
					debugMsg("get WAN mode failed (JSONException): $result")
				}
			}
		})
	}

	/**
	 * Stores the firmware version and sets the bridge radio's visibility. For example, outside
	 * advanced settings with firmware newer than noBridgeVersion, the radio that the dialog's init
	 * hid becomes visible. With older firmware it stays GONE.
	 */
	private fun getFirmwareVersion() {
		router.getSystemInformation(object : Router.AsyncCallback {
			// Closes the waiting dialog opened by getCurrentWanMode's onStart, whatever the
			// outcome of this request.
			override fun onStop() {
				dismissWaitingDialog()
			}

			override fun onSuccess(result: Router.CommandResult) {
				try {
					val resultData = result.httpResponse.body.data as JSONObject
					val firmwareVersion = resultData.getString(router.strSysInfoKeyFirmwareVersion)
					debugMsg(Log.DEBUG, "router version: $firmwareVersion, management: $fromAdvancedSettings")
					currentVersion = Version(firmwareVersion)
					modeSelectionDialog.setChildVisibility(R.id.radio_wan_setup_dialog_Bridge,
					                                       fromAdvancedSettings || currentVersion > noBridgeVersion)
				} catch (error: ClassCastException) {
					debugMsg(Log.ERROR, "getFirmwareVersion() failed, ClassCastException: $result")
				} catch (error: JSONException) {
					debugMsg(Log.ERROR, "getFirmwareVersion() failed, JSONException: $result")
				}
			}
		})
	}

	/**
	 * Replaces the container with the given fragment, sliding from the start edge; nothing is
	 * added to the back stack.
	 */
	private fun goPreviousFragment(fragment: Fragment, fragmentManager: FragmentManager) {
		val transaction = fragmentManager.beginTransaction()

		fragment.enterTransition = Slide(Gravity.START)
		fragment.exitTransition = Slide(Gravity.START)

		transaction.replace(R.id.container, fragment)
		transaction.commit()
	}

	/**
	 * Nested in a RouterGroupFragment, the parent returns to its root child. Opened from advanced
	 * settings, the activity finishes with EXTRA_ROUTER_LOGIN_REQUIRED set to true. Otherwise the
	 * login fragment replaces this one. When detached and not nested, nothing happens.
	 */
	fun goToLoginPage() {
		val parent = parentFragment
		if (parent is RouterGroupFragment) {
			parent.goRootChildFragment()
		} else {
			if (activity != null) {
				if (fromAdvancedSettings) {
					val result = Intent()
					result.putExtra(EXTRA_ROUTER_LOGIN_REQUIRED, true)
					requireActivity().setResult(Activity.RESULT_OK, result)
					requireActivity().finish()
				} else {
					val nextFragment = LoginRouterFragment()
					val manager = requireFragmentManager()
					goPreviousFragment(nextFragment, manager)
				}
			}
		}
	}

	/**
	 * Each cursor is placed after the loaded text.
	 */
	private fun initPppoeFields(username: String, password: String) {
		pppoeUsernameField.setText(username)
		pppoeUsernameField.setSelection(pppoeUsernameField.text.length)
		pppoePasswordField.setText(password)
		pppoePasswordField.setSelection(pppoePasswordField.text.length)
	}

	private fun initStaticFields(ip: String, subnetMask: String, gateway: String, primaryDns: String, secondaryDns: String) {
		staticIpEditext.setText(ip)
		staticIpEditext.setSelection(staticIpEditext.text.length)
		staticNetworkMaskEditext.setText(subnetMask)
		staticNetworkMaskEditext.setSelection(staticNetworkMaskEditext.text.length)
		staticGatewayEditext.setText(gateway)
		staticGatewayEditext.setSelection(staticGatewayEditext.text.length)
		staticPrimaryDnsEditext.setText(primaryDns)
		staticPrimaryDnsEditext.setSelection(staticPrimaryDnsEditext.text.length)
		staticSecondDnsEditext.setText(secondaryDns)
		staticSecondDnsEditext.setSelection(staticSecondDnsEditext.text.length)
	}

	/**
	 * Null shows plain text; otherwise the shared password transformation masks it. The selection
	 * is saved before and restored after, so switching does not move the cursor.
	 */
	private fun setTransformationMethod(isShowPassword: Boolean, vararg editext: EditText) {
		for (anEditext in editext) {
			val selectionStart = anEditext.selectionStart
			val selectionEnd = anEditext.selectionEnd
			anEditext.transformationMethod = if (isShowPassword) null else GeneralFunctionsVariables.Companion.PasswordTransformationClass()
			anEditext.setSelection(selectionStart, selectionEnd)
		}
	}

	/**
	 * Each click flips bShowPassword. The icon shows input_eye_off while the text is visible and
	 * input_eye_on while it is masked. The typeface is set to DEFAULT before the switch in both
	 * directions.
	 */
	private inner class InputEyeClickListener(private val inputEyeImageView: ImageView, vararg passwordEditext: EditText) : View.OnClickListener {
		private var bShowPassword = false
		private val passwordEditext: Array<out EditText> = passwordEditext

		override fun onClick(v: View) {
			bShowPassword = !bShowPassword
			inputEyeImageView.setImageResource(if (bShowPassword) R.drawable.input_eye_off else R.drawable.input_eye_on)
			for (anEditext in passwordEditext) {
				anEditext.typeface = Typeface.DEFAULT
			}
			setTransformationMethod(bShowPassword, *passwordEditext)
		}
	}

	/**
	 * Inner, so its buttons can read desireMode, call showModeLayout and check
	 * fromAdvancedSettings.
	 */
	private inner class ModeSelectionDialog(context: Context) : Dialog(context) {
		val groupMode: RadioGroup
		val radioModeDhcp: RadioButton
		val radioModeBridge: RadioButton
		val radioModePppoe: RadioButton
		val radioModeStatic: RadioButton
		val btnOk: TextView
		val btnCancel: TextView

		init {
			setContentView(R.layout.router_mode_options_dialog)

			groupMode = findViewById(R.id.group_wan_setup_mode_dialog)
			radioModeDhcp = findViewById(R.id.radio_wan_setup_dialog_dhcp)
			radioModeBridge = findViewById(R.id.radio_wan_setup_dialog_Bridge)
			radioModePppoe = findViewById(R.id.radio_wan_setup_dialog_pppoe)
			radioModeStatic = findViewById(R.id.radio_wan_setup_dialog_static)
			// This is only the starting visibility; getFirmwareVersion may change it later.
			radioModeBridge.visibility = if (fromAdvancedSettings) View.VISIBLE else View.GONE

			btnOk = findViewById(R.id.ok)
			btnOk.setOnClickListener {
				// With no radio checked, the ID matches no branch and desireMode is kept, so OK
				// leaves the page unchanged.
				val checked = when (groupMode.checkedRadioButtonId) {
					R.id.radio_wan_setup_dialog_Bridge -> Mode.BRIDGE
					R.id.radio_wan_setup_dialog_dhcp -> Mode.DHCP
					R.id.radio_wan_setup_dialog_pppoe -> Mode.PPPOE
					R.id.radio_wan_setup_dialog_static -> Mode.STATIC
					else -> desireMode
				}
				// Only the page changes; nothing reaches the router until Apply.
				showModeLayout(checked)
				dismissDialog()
			}
			btnCancel = findViewById(R.id.cancel)
			btnCancel.setOnClickListener { dismissDialog() }
		}

		fun setCurrentMode(mode: Mode) {
			when (mode) {
				Mode.DHCP -> radioModeDhcp.isChecked = true
				Mode.BRIDGE -> radioModeBridge.isChecked = true
				Mode.PPPOE -> radioModePppoe.isChecked = true
				Mode.STATIC -> radioModeStatic.isChecked = true
			}
		}

		/**
		 * An ID missing from this dialog's layout is ignored.
		 */
		fun setChildVisibility(resId: Int, visible: Boolean) {
			val child = findViewById<View>(resId)
			child?.visibility = (if (visible) View.VISIBLE else View.GONE)
		}
	}

	/**
	 * desireMode is set even when detached, but views are touched only while added, because
	 * getString needs an attached fragment and responses can arrive later.
	 */
	private fun showModeLayout(mode: Mode) {
		desireMode = mode
		if (isAdded) {
			when (mode) {
				Mode.DHCP -> {
					currentRouterMode.text = getString(R.string.ambermanager_all_router_setting_dhcp)
					staticBlock.visibility = View.GONE
					pppoeBlock.visibility = View.GONE
					spaceAboveInfo.visibility = View.INVISIBLE
				}
				Mode.STATIC -> {
					currentRouterMode.text = getString(R.string.ambermanager_all_router_setting_static_ip)
					staticBlock.visibility = View.VISIBLE
					pppoeBlock.visibility = View.GONE
					spaceAboveInfo.visibility = View.GONE
				}
				Mode.PPPOE -> {
					currentRouterMode.text = getString(R.string.ambermanager_all_router_setting_pppoe)
					staticBlock.visibility = View.GONE
					pppoeBlock.visibility = View.VISIBLE
					spaceAboveInfo.visibility = View.INVISIBLE
				}
				Mode.BRIDGE -> {
					currentRouterMode.text = getString(R.string.ambermanager_all_router_setting_bridge)
					staticBlock.visibility = View.GONE
					pppoeBlock.visibility = View.GONE
					spaceAboveInfo.visibility = View.INVISIBLE
				}
			}
		}
	}

	/**
	 * Pop up a prompt to inform user that their settings have been reset.
	 */
	private fun showResetPromptDialog() {
		// The OK listener set below replaces the one from showTextWithOkDialog, so detection
		// starts only after the user closes this prompt.
		val resetPromptDialog = Dialog(requireContext())
		val message = requireContext().getString(R.string.ambermanager_all_router_setting_fail_due_to_reset)
		GeneralFunctionsVariables.showTextWithOkDialog(resetPromptDialog, "", message)
		resetPromptDialog.findViewById<TextView>(R.id.title).visibility = View.GONE
		resetPromptDialog.findViewById<TextView>(R.id.ok).setOnClickListener {
			resetPromptDialog.dismiss()
			detectWanMode()
		}
	}

	interface RouterModeChangeListener {
		fun onChange(mode: String)
	}

	companion object {
		/**
		 * Put as true into the result intent when login is needed and the page was opened from
		 * advanced settings; the two ARG keys are read in onCreate.
		 */
		const val EXTRA_ROUTER_LOGIN_REQUIRED = "com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED"
		const val ARG_FROM_ADVANCED_SETTINGS = "from_advanced_settings"
		const val ARG_WIZARD_MODE = "wizard_mode"
	}
}
