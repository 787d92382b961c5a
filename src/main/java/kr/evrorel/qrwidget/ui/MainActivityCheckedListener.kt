/*
 * Forwards check changes from the settings dialog's radio buttons and switch to
 * MainActivity.onDialogCheckedChanged. It passes along every view it was built with, plus the
 * button that changed and its new state. It keeps no state of its own, so one instance can serve
 * several buttons: the changed button comes in as an argument.
 */
package kr.evrorel.qrwidget.ui

import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

class MainActivityCheckedListener(
    val activity: MainActivity,
    val rbIdPw: RadioButton,
    val rbKakao: RadioButton,
    val rbNaver: RadioButton,
    val etUserId: TextInputEditText,
    val etUserPw: TextInputEditText,
    val rbPersonal: RadioButton,
    val rbFamily: RadioButton,
    val rbCustom: RadioButton,
    val etTargetUrl: TextInputEditText,
    val swTapInPlace: SwitchMaterial,
    val layoutIdPwFields: LinearLayout,
    val tvConsentLockHint: TextView,
    val dialog: AlertDialog
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        MainActivity.onDialogCheckedChanged(
            activity, rbIdPw, rbKakao, rbNaver, etUserId, etUserPw, rbPersonal, rbFamily, rbCustom, etTargetUrl, swTapInPlace, layoutIdPwFields, tvConsentLockHint, dialog, buttonView, isChecked
        )
    }
}
