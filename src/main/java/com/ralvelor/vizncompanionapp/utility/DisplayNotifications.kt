/*
 * Builds and shows one MaterialDialog at a time on behalf of the app's activities: a progress
 * spinner, retry and error prompts, a battery-optimisation prompt and a Wi-Fi credential form. The
 * fields materialDialog and builder hold the dialog this instance last built, and every show
 * method first calls dismissDialog, so a new dialog replaces the previous one. Button callbacks
 * send control back into the hosting activity by checking the runtime type of the passed context
 * and, for error dialogs, by comparing the message with localized resource strings. The context
 * must therefore be the activity itself for any button to do more than close the dialog.
 */
package com.ralvelor.vizncompanionapp.utility

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.ralvelor.vizncompanionapp.R
import com.ralvelor.vizncompanionapp.activities.BleListingActivity
import com.ralvelor.vizncompanionapp.activities.DeviceIpActivity
import com.ralvelor.vizncompanionapp.activities.DeviceListingActivity
import com.ralvelor.vizncompanionapp.activities.DiscoverActivity
import com.ralvelor.vizncompanionapp.activities.WifiListingActivity

class DisplayNotifications {

    /**
     * Dialog last built by this instance, read by dismissDialog and by the Wi-Fi form's button
     * listeners; null once dismissDialog has run.
     */
    private var materialDialog: MaterialDialog? = null
    /**
     * Builder for materialDialog, recreated by every show method and cleared together with the
     * dialog.
     */
    private var builder: MaterialDialog.Builder? = null

    /**
     * Shows a non-cancelable indeterminate spinner with the please-wait text; it stays up until
     * dismissDialog or another show method replaces it.
     */
    fun fetchData(context: Context) {
        dismissDialog()
        builder = MaterialDialog.Builder(context)
        builder?.cancelable(false)
        builder?.progress(true, 0)
        builder?.contentColor(Color.BLACK)
        builder?.widgetColor(context.getColor(R.color.colorPrimary))
        builder?.content(context.getString(R.string.please_wait))
        materialDialog = builder?.build()
        // Exceptions from show are swallowed, so materialDialog can stay set even though nothing
        // appeared on screen.
        try {
            materialDialog?.show()
        } catch (e: Exception) {

        }
    }

    // To Permit Background Operation
    fun displayPermissionsRequest(context: Context) {

        // The !! throws if the system returns no PowerManager.
        val pm = context.getSystemService(PowerManager::class.java)
        val pkgName = context.packageName

        // Acts only when the package is not yet exempt; an already-exempt app gets no prompt at
        // all.
        if (!pm!!.isIgnoringBatteryOptimizations(pkgName)) {
            // The package: URI names this app, so the system screen asks to exempt this package
            // only.
            val intent =
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(
                    Uri.parse(
                        "package:$pkgName"
                    )
                )
            // Requires that the context can start an activity; the call returns at once and gives
            // no result back here.
            context.startActivity(intent)
        }
    }

    /**
     * Acts only while a dialog is held and then clears both fields, so a second call does nothing;
     * button callbacks that call dialog.dismiss directly leave the field set until this runs.
     */
    fun dismissDialog() {
        if (materialDialog != null) {
            materialDialog?.dismiss()
            materialDialog = null
            builder = null
        }
    }

    /**
     * Context, positive, negative and message must all be non-null, because each !! throws
     * otherwise. Positive retries getDevice on DeviceIpActivity or DiscoverActivity; any other
     * context only closes the dialog.
     */
    fun emptyDataDialog(context: Context?, message: String?, positive: String?, negative: String?) {
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder?.cancelable(false)
        builder?.positiveColor(context.getColor(R.color.colorPrimary))
        builder?.negativeColor(context.getColor(R.color.colorPrimary))
        builder?.positiveText(positive!!)
        builder?.negativeText(negative!!)
        builder?.content(message!!)
        builder?.contentColor(context.getColor(android.R.color.black))
        builder?.onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()
                if (context is DeviceIpActivity) {
                    context.getDevice()
                } else if (context is DiscoverActivity) {
                    context.getDevice()
                }
            }
        })
        // Only DeviceIpActivity navigates back on the negative button; a DiscoverActivity host
        // only loses the dialog.
        builder?.onNegative(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()
                if (context is DeviceIpActivity) {
                    context.onBackPressed()
                }
            }
        })
        materialDialog = builder?.build()
        try {
            materialDialog?.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Same null requirements as emptyDataDialog. The action depends on the activity type and on
     * exact equality between message and a resource string. For example, a WifiListingActivity
     * showing permission_gps_access calls turnOnGpsRequest on the positive button and
     * onBackPressed on the negative one. A message that matches nothing only closes the dialog.
     */
    fun displayErrorDialog(
        context: Context?,
        message: String?,
        positive: String?,
        negative: String?
    ) {
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder?.cancelable(false)
        builder?.positiveColor(context.getColor(R.color.colorPrimary))
        builder?.negativeColor(context.getColor(R.color.colorPrimary))
        builder?.positiveText(positive!!)
        builder?.negativeText(negative!!)
        builder?.content(message!!)
        builder?.contentColor(context.getColor(android.R.color.black))
        builder?.onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()
                if (context is DeviceListingActivity) {
                    // For DeviceListingActivity, any message other than the two checked here falls
                    // through to getDevice, so every other error offers a retry.
                    if (message == context.getString(R.string.confirm_request_fail_msg)) {
                        context.sendConfirmRequest()
                    } else if (message == context.getString(R.string.device_action_msg)) {
                        context.updateWifiCredentials()
                    } else {
                        context.getDevice()
                    }
                } else {
                    if (context is WifiListingActivity) {
                        if (message == context.getString(R.string.permission_location_access)) {
                            context.requestLocationPermissions()
                        } else if (message == context.getString(R.string.permissions_not_granted)) {
                            context.goToSettings()
                        } else if (message == context.getString(R.string.permission_gps_access)) {
                            context.turnOnGpsRequest()
                        } else if (message == context.getString(R.string.bt_require_msg)) {
                            context.turnOnBLERequest()
                        } else if (message?.contains("Please connect with") == true) {
                            context.turnOnWifiRequest()
                        }
                    } else if (context is BleListingActivity) {
                        if (message == context.getString(R.string.permission_location_access)) {
                            context.requestLocationPermissions()
                        } else if (message == context.getString(R.string.permissions_not_granted)) {
                            context.goToSettings()
                        } else if (message == context.getString(R.string.permission_gps_access)) {
                            context.turnOnGpsRequest()
                        } else if (message == context.getString(R.string.bt_require_msg)) {
                            context.turnOnBLERequest()
                        } else if (message == context.getString(R.string.ble_list_empty_msg)) {
                            context.startScanProcess()
                        }
                    } else if (context is DiscoverActivity) {
                        // DiscoverActivity retries only on invalid_data and turns on Bluetooth
                        // only on bt_require_msg.
                        if (message == context.getString(R.string.invalid_data)) {
                            context.getDevice()
                        } else if (message == context.getString(R.string.bt_require_msg)) {
                            context.turnOnBLERequest()
                        }
                    }
                }
            }
        })
        // Negative handling mirrors the positive branches. For device_action_msg the positive
        // button updates Wi-Fi credentials and the negative button sends the confirm request,
        // while every other DeviceListingActivity message goes back.
        builder?.onNegative(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()
                if (context is DeviceListingActivity) {
                    if (message == context.getString(R.string.device_action_msg)) {
                        context.sendConfirmRequest()
                    } else {
                        context.onBackPressed()
                    }
                } else {
                    // The "Please connect with" message has no negative action here, so it only
                    // closes the dialog; a DiscoverActivity host likewise only closes.
                    if (context is WifiListingActivity) {
                        if (message == context.getString(R.string.permission_location_access)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.permissions_not_granted)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.permission_gps_access)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.bt_require_msg)) {
                            context.onBackPressed()
                        }
                    } else if (context is BleListingActivity) {
                        if (message == context.getString(R.string.permission_location_access)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.permissions_not_granted)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.permission_gps_access)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.bt_require_msg)) {
                            context.onBackPressed()
                        } else if (message == context.getString(R.string.ble_list_empty_msg)) {
                            context.onBackPressed()
                        }
                    }
                }
            }
        })
        materialDialog = builder?.build()
        try {
            materialDialog?.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Single OK button. On WifiListingActivity it also leaves the screen, and other hosts just
     * close the dialog.
     */
    fun displayLinkingProcessDialog(context: Context?, message: String) {
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder?.cancelable(false)
        builder?.positiveColor(context.getColor(R.color.colorPrimary))
        builder?.negativeColor(context.getColor(R.color.colorPrimary))
        builder?.positiveText(context.getString(R.string.ok))
        builder?.content(message)
        builder?.contentColor(context.getColor(android.R.color.black))
        builder?.onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()
                if (context is WifiListingActivity) {
                    context.onBackPressed()
                }
            }
        })
        materialDialog = builder?.build()
        try {
            materialDialog?.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Only positive text is set, so OK is the sole button. It chains into
     * displayPermissionsRequest, which opens the system prompt only when the app is not yet
     * exempt.
     */
    fun displayBatterySaverDialog(context: Context?) {
        dismissDialog()
        builder = MaterialDialog.Builder(context!!)
        builder?.cancelable(false)
        builder?.positiveColor(context.getColor(R.color.colorPrimary))
        builder?.negativeColor(context.getColor(R.color.colorPrimary))
        builder?.positiveText(context.getString(R.string.ok))
        builder?.content(context.getString(R.string.battery_saver_msg))
        builder?.contentColor(context.getColor(android.R.color.black))
        builder?.onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()
                displayPermissionsRequest(context)
            }
        })
        materialDialog = builder?.build()
        try {
            materialDialog?.show()
        } catch (e: Exception) {

        }
    }

    /**
     * kind selects the hint only by exact equality with "wifi", and any other value gets the
     * hotspot hint. type is passed through unchanged to sendCredToDevice.
     */
    fun displayWiFiPasswordDialog(
        context: Context,
        ssid: String,
        ipAddress: String,
        kind: String,
        type: String?
    ) {
        dismissDialog()
        builder = MaterialDialog.Builder(context)
        builder?.cancelable(false)
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because MaterialDialogs attaches the view; the false passed to
        // customView means the view is not wrapped in a scroll view.
        val mDialogView: View = inflater.inflate(R.layout.wifi_password_dialog, null)
        builder?.customView(mDialogView, false)

        if (kind == "wifi") {
            mDialogView.findViewById<EditText>(R.id.dialogWiFiNameEt).hint = "Enter WiFi Name"
        } else {
            mDialogView.findViewById<EditText>(R.id.dialogWiFiNameEt).hint = "Enter Hotspot Name"
        }
        // An empty ssid leaves the name field editable so the user types it; otherwise the name is
        // fixed and sent unchanged.
        if (ssid != "") {
            //disabling textview
            mDialogView.findViewById<EditText>(R.id.dialogWiFiNameEt).isEnabled = false

            //setting the ssid/ name to textview
            mDialogView.findViewById<EditText>(R.id.dialogWiFiNameEt).setText(ssid)
        } else {
            //enabling textview
            mDialogView.findViewById<EditText>(R.id.dialogWiFiNameEt).isEnabled = true
        }

        // The dialog is shown before the listeners below are attached. They are set on the same
        // inflated view within this call, so they are in place before the user can interact.
        materialDialog = builder?.build()
        try {
            materialDialog?.show()
        } catch (e: Exception) {

        }

        //sending password to device
        mDialogView.findViewById<Button>(R.id.dialogSendBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {

                //condition checking if entered password has at least 8 characters
                if (mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt).text.length < 8) {
                    mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt).setError(
                        context.getString(
                            R.string.password_error
                        )
                    )
                } else {
                    //checking condition activity of wifi listing activity
                    if (context is WifiListingActivity) {
                        // Dismissed through the field directly, so builder and materialDialog stay
                        // set until the next dismissDialog.
                        materialDialog?.dismiss()
                        // Sends the current texts of both fields, with the activity passed as its
                        // own context argument; hosts other than WifiListingActivity send nothing
                        // and keep the dialog open.
                        context.sendCredToDevice(
                            context,
                            ipAddress,
                            mDialogView.findViewById<EditText>(R.id.dialogWiFiNameEt).text.toString(),
                            mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt).text.toString(),
                            type
                        )
                    }
                }
            }
        })

        //on cancel button click event
        mDialogView.findViewById<Button>(R.id.dialogCancelBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Closes without clearing the fields; the next show method's dismissDialog call
                // handles that.
                materialDialog?.dismiss()
            }
        })

        //Show or hide password checkbox event
        mDialogView.findViewById<CheckBox>(R.id.dialogPasswordCb).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Checked shows the password as plain text; unchecked restores the password input
                // class and the masking transformation.
                mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt).inputType =
                    if (!isChecked) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
                mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt).transformationMethod =
                    if (!isChecked) PasswordTransformationMethod.getInstance() else null
                // Moves the cursor to the end of the current text after the input type changes, so
                // further typing appends.
                mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt)
                    .setSelection(mDialogView.findViewById<EditText>(R.id.dialogWiFiPasswordEt).text.length)
            }
        })
    }
}
