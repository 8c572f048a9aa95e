/*
 * Shows a rating dialog that collects a star score and a set of toggleable tag chips, then reports
 * both to the caller. The tags come from messageViewModel.initAppraise as a JsonArray, and each
 * object becomes a chip. A chip's click stores a "selected" flag in that same JsonObject, so
 * confirm reads the selection straight from list. The star widget writes score, confirm passes
 * score and the joined values to callback, and cancel calls autoCallback instead. showDialog
 * relies on dialog being assigned in init first.
 */
package com.company.transport.component

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.FlexLayout
import com.company.core.component.Star
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.getString
import com.company.core.util.getStringAppend
import com.company.transport.R
import com.company.transport.base.Appraise
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class DialogStar(
    context: Context,
    private val messageViewModel: Appraise,
    val callback: (Int, String) -> Unit,
    val autoCallback: () -> Unit
) :
    Widget(context) {
    /**
     * Stays 0 if the star is never tapped, so confirm then reports 0.
     */
    var score = 0
    /**
     * Holds the same JsonObject instances the chips mutate, which is how confirm sees their
     * selection state.
     */
    var list = JsonArray()
    var results = arrayListOf<String>()
    lateinit var dialog: ConfirmDialog
    lateinit var activity: AppCompatActivity

    override fun init() {
        activity = context as AppCompatActivity
        dialog = ConfirmDialog(context, R.layout.dialog_star)
        dialog.init { dialog ->
            val flexLayout = dialog.findViewById<FlexLayout>(R.id.dialog_star_fl_content)
            messageViewModel.initAppraise {
                list = it
                it.forEach { item ->
                    val jsonItem = item.asJsonObject
                    flexLayout.addView(
                        createTextView(jsonItem), ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            DensityUtil.dp2px(26f)
                        )
                    )
                }
            }
            val cancel = dialog.findViewById<View>(R.id.cancel_button)
            onClick(cancel) {
                autoCallback()
                this.dialog.close()
            }
            val confirm = dialog.findViewById<View>(R.id.confirm_button)
            onClick(confirm) {
                // Cleared first so repeated confirm presses don't accumulate values from earlier
                // ones.
                results.clear()
                list.forEach {
                    val obj = it.asJsonObject
                    // Items never tapped have no "selected" key and count as unselected. For
                    // example, if only the items with values x and z are selected, results becomes
                    // [x, z] before being joined with a comma separator.
                    if (obj.has("selected") && obj["selected"].asBoolean) {
                        results.add(obj.getString("value"))
                    }
                }
                callback(score, results.getStringAppend(","))
                this.dialog.close()
            }
            val star = dialog.findViewById<Star>(R.id.star)
            star.setOnClick {
                score = it
            }
        }
    }

    fun createTextView(data: JsonObject): TextView {
        val textView = TextView(context)
        textView.text = data.getString("label")
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        textView.setBackgroundResource(R.drawable.bk_gray_circle_solid)
        textView.setTextColor(context.getColor(R.color.gray_0))
        val dp15 = DensityUtil.dp2px(15f)
        textView.setPadding(dp15, 0, dp15, 0)
        textView.gravity = Gravity.CENTER
        onClick(textView) {
            // An absent key means unselected, so the first tap selects. Each tap flips the chip's
            // styling and writes the new flag back into data.
            val selected = !(data.has("selected") && data["selected"].asBoolean)
            if (selected) {
                textView.setBackgroundResource(R.drawable.bk_blue_circle_solid20)
                textView.setTextColor(context.getColor(R.color.blue))
            } else {
                textView.setBackgroundResource(R.drawable.bk_gray_circle_solid)
                textView.setTextColor(context.getColor(R.color.gray_0))
            }
            data.addProperty("selected", selected)
        }
        return textView
    }

    fun showDialog() {
        dialog.show()
    }
}
