package kr.evrorel.qrwidget.ui

import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

/**
 * Holds the dialog's views so one handler can read and update them together.
 */
class MainActivityCheckedListener(
    val activity: MainActivity,
    val radio1: RadioButton,
    val radio2: RadioButton,
    val radio3: RadioButton,
    val input1: TextInputEditText,
    val input2: TextInputEditText,
    val radio4: RadioButton,
    val radio5: RadioButton,
    val radio6: RadioButton,
    val input3: TextInputEditText,
    val switchView: SwitchMaterial,
    val layout: LinearLayout,
    val statusView: TextView,
    val dialog: AlertDialog
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Forwards every held view plus the toggled button and its new state. This class keeps no
        // state and makes no decisions.
        MainActivity.onDialogCheckedChanged(
            activity, radio1, radio2, radio3, input1, input2, radio4, radio5, radio6, input3, switchView, layout, statusView, dialog, buttonView, isChecked
        )
    }
}
