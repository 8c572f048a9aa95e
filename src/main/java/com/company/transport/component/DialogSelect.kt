/*
 * Shows a bottom-sheet picker whose rows are built from a JSON array and selected by scrolling.
 * setOptions fills the list with one 44 dp row per entry. The scroll listener turns the scroll
 * offset into index and highlights that row. When the finger lifts, a polling handler waits for
 * the scroll to settle, then handleStop snaps to the row. onConfirm and setValue read the value
 * and label of the chosen entry and pass them to the callback. Both need setOptions to have run
 * first, since they read options, valueKey and labelKey.
 */
package com.company.transport.component

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.company.core.annotation.OnClick
import com.company.core.component.BottomDialog
import com.company.core.component.Touchable
import com.company.core.component.Widget
import com.company.core.util.DensityUtil
import com.company.transport.R
import com.google.gson.JsonArray

class DialogSelect(context: Context) : Widget(context) {

    var dialog: BottomDialog = BottomDialog(context, R.layout.dialog_select)

    private lateinit var container: ViewGroup
    private lateinit var scroll: ScrollView ;
    lateinit var options: JsonArray
    private lateinit var button: Button;
    /**
     * Position of the selected row in options. It is kept by the scroll listener, setValue and the
     * snapping code.
     */
    var index: Int = 0 ;
    private lateinit var closeBtn: Touchable;
    lateinit var request: (Any, String) -> Unit
    lateinit var valueKey: String
    lateinit var labelKey: String
    private lateinit var titleTx: TextView
    /**
     * Height of one row in pixels, the same 44 dp used for the rows in setOptions, so index*len is
     * the top of row index.
     */
    var len: Float = 0f;
    val handler = Handler()

    init {
        DensityUtil.init(context)
        dialog.init {
            container = it.findViewById(R.id.ly_content) ;
            scroll =it.findViewById(R.id.ly_scroll) ;
            button = it.findViewById(R.id.bn_confirm) ;
            closeBtn = it.findViewById(R.id.bn_close) ;
            titleTx = it.findViewById(R.id.tx_title) ;
            initMethods(dialog.view);
            var lastY: Int = 0 ;
            len = DensityUtil.dp2px(44f).toFloat();
            scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                index = ((scrollY+len/2) / len).toInt() ;
                for(i in 0 until container.childCount){
                    (container.getChildAt(i) as TextView).setTextColor(context.getColor(R.color.black_opacity))
                }
                // A scroll past the last row can give an index equal to childCount, so the check
                // keeps getChildAt in range.
                if(index < container.childCount){
                    (container.getChildAt(index) as TextView).setTextColor(context.getColor(R.color.black))
                }
                lastY = scrollY
            } ;
            // Polls after the finger is lifted until scrolling has stopped, then snaps to the selected item
            val mHandler = object: Handler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    val view: View = msg.obj as View
                    // The same message code is used to send and to re-post, so it must match the
                    // one in the touch listener.
                    if (msg.what == -9983761) {
                        // Snaps once the last reported scroll position equals the current one.
                        // Otherwise it checks again 1 ms later.
                        if (lastY == view.getScrollY()) {
                            handleStop(view);
                        } else {
                            sendMessageDelayed(obtainMessage(-9983761, view), 1);
                        }
                    }
                }
            }
            scroll.setOnTouchListener { view, motionEvent ->
                if(motionEvent.action == MotionEvent.ACTION_UP){
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(-9983761, view), 5);
                }
                // Returning false leaves the touch to ScrollView, so normal scrolling still works.
                false
            }
        }
    }

    private fun handleStop(view: View) {
        // The 50 ms delay comes before the smooth scroll that aligns the view to the top of the
        // selected row.
        handler.postDelayed({
            (view as ScrollView).smoothScrollTo(0,(index*len).toInt()) ;
        },50) ;
    }

    fun show(){
        dialog.show();
        // Restores the scroll position for the current index 50 ms after the dialog is shown, for
        // example after setValue.
        handler.postDelayed({
            scroll.scrollTo(0,(index*len).toInt()) ;
        },50) ;
    }

    @OnClick(id = "bn_close")
    fun close(){
        dialog.close();
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm(){
        // The dialog closes before the callback runs. The callback gets the entry's value first
        // and its label second.
        close() ;
        if(request!=null) {
            val data: String = options[index].asJsonObject[valueKey].asString;
            val key: String = options[index].asJsonObject[labelKey].asString;
            request(data, key);
        }
    }

    fun setTitle(title: String) {
        titleTx.setText(title)
    }

    fun setCallback(request: (Any, String) -> Unit) {
        this.request = request;
    }

    @SuppressLint("ResourceType")
    fun setOptions(options: JsonArray, labelKey: String, valueKey: String) {
        this.options = options;
        this.valueKey = valueKey;
        this.labelKey = labelKey
        container.removeAllViews();
        // Only the first row starts highlighted, which matches the top scroll position of a
        // freshly filled list.
        options.forEachIndexed { index, jsonElement ->
            val key: String = jsonElement.asJsonObject[labelKey].asString;
            val textView: TextView = TextView(context);
            textView.setText(key);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            textView.setTextColor(context.getColor(
                if (index == 0) R.color.black else R.color.black_opacity
            ));
            textView.setGravity(Gravity.CENTER);
            val layoutParams: ViewGroup.LayoutParams = LinearLayout.LayoutParams(-1, DensityUtil.dp2px(44f));
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER ;
            container.addView(textView,layoutParams)
        }
    }

    fun getOptionsSize(): Int {
        return options.size();
    }

    /**
     * Finds the first entry whose value string equals value.toString(), so an Int 3 matches "3".
     * On a match it invokes the callback and selects that row. With no match it resets index to 0
     * and makes no callback.
     */
    fun setValue(value: Any) {
        var result : Boolean = false ;
        options.forEachIndexed { i, x ->
            if(x.asJsonObject[valueKey].asString.equals(value.toString())){
                val data: String = x.asJsonObject[valueKey].asString;
                val key: String = x.asJsonObject[labelKey].asString;
                request(data, key);
                index = i ;
                result = true
                // The inline forEachIndexed lets this return leave setValue itself, so the reset
                // below runs only when nothing matched.
                return
            }
        }
        if(!result){
            index = 0 ;
        }
    }
}
