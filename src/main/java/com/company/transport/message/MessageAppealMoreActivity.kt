/*
 * Shows one appeal message, picked by the "notifyId" intent extra, and lets the user reply to it,
 * mark it complete and rate it. initViewModel reads the id, asks MessageViewModel to change the
 * message state, then calls refreshContent. refreshContent renders the order fields, the content,
 * a three-column attachment grid, the replies and the score. initViews builds the upload and
 * rating dialogs and a layout listener that hides the bottom bar while the keyboard is open. The
 * photos array is filled by the upload dialog and shrunk by the delete buttons, and onSend sends
 * it. appealState and canReply, refreshed on every load, decide which panels stay visible.
 */
package com.company.transport.message

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider

import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.FormItem
import com.company.core.component.Star
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.getStringAppend
import com.company.core.util.log
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.component.DialogStar
import com.company.transport.component.DialogUpload
import com.company.transport.component.ReplyItem
import com.company.transport.util.OBSViewModel
import com.google.gson.JsonArray

class MessageAppealMoreActivity : BaseActivity(R.layout.activity_message_appeal_more) {
    /**
     * Defaults to 0 when the extra is missing, and is the key passed to every MessageViewModel
     * call.
     */
    var notifyId = 0 //通知id

    lateinit var messageViewModel: MessageViewModel //申诉模型
    lateinit var obsModel: OBSViewModel //OBS 模型

    /**
     * Ids are appended in the same order that preview views are added to ly_upload; the delete
     * handler depends on both lists sharing positions.
     */
    var photos = JsonArray() //上传的附件
    /**
     * Starts as "" and canReply as true, so the layout listener shows the bottom bar until the
     * first load finishes.
     */
    var appealState = "" // 申诉状态
    var canReply = true

    lateinit var uploadDialog:DialogUpload // upload 组件
    lateinit var starDialog: DialogStar //评分

    override fun initViewModel() {
        notifyId = intent.getIntExtra("notifyId", 0)

        messageViewModel = ViewModelProvider(this).get(MessageViewModel::class.java)
        obsModel = ViewModelProvider(this).get(OBSViewModel::class.java)

        // The result is only logged; refreshContent runs straight away without waiting for this
        // call.
        messageViewModel.changeState(notifyId.toString(), 1, 3) { code, msg ->
            log(code, msg)
        }

        refreshContent() //渲染内容
    }

    // 刷新留言内容
    fun refreshContent(){
        messageViewModel.searchAppealMessage(notifyId) { data ->
            log(data)

            findViewById<FormItem>(R.id.item_orderId).setContentVisible(data.getString("orderId"),"")
            findViewById<FormItem>(R.id.item_receiveTime).setContent(data.getString("receiveTime"))

            //显示内容
            findViewById<TextView>(R.id.tx_message_content).text = data.getString("content")

            //渲染附件
            findViewById<TableLayout>(R.id.ly_images).removeAllViews()
            // URLs split on commas fill rows of three. For example, 4 URLs: index 0 opens row one
            // (images 0–2), index 3 opens row two with one image, and the padding below adds two
            // blanks.
            if(data.has("uploadPicUrl") && data.getString("uploadPicUrl").isNotEmpty()){
                val urls = data.getString("uploadPicUrl")
                var row: TableRow? = null
                for((index, u) in urls.split(",").withIndex()){
                    if(index % 3 == 0){
                        row = TableRow(this)
                        findViewById<TableLayout>(R.id.ly_images).addView(row)
                    }
                    row?.addView(createImageView(u))
                }

                //补全
                row?.let { r->
                    var index = r.childCount
                    // Only the last row is padded, and a full row of 3 gets nothing. The weighted
                    // blanks keep every cell one third of the row wide.
                    if(index < 3){
                        do{
                            r.addView(createImageView(""))
                            index += 1
                        }while(index < 3)
                    }

                }
            }

            //回复列表渲染
            findViewById<LinearLayout>(R.id.ly_reply).removeAllViews()
            // "replies" must be present as an array. ly_reply is made visible only when it holds
            // at least one reply.
            for((index, r) in data.getAsJsonArray("replies").withIndex()){
                val replyItem = ReplyItem(this, r.asJsonObject, index)
                findViewById<LinearLayout>(R.id.ly_reply).addView(replyItem)
                findViewById<LinearLayout>(R.id.ly_reply).visibility = View.VISIBLE
            }

            appealState = data.getString("appealState")
            // "canReply" must be present in data. Panels are only hidden here, never re-shown; the
            // layout listener later recomputes ly_bottom.
            canReply = data["canReply"].asBoolean
            if(!canReply) {
                findViewById<LinearLayout>(R.id.ly_canReply).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ly_bottom).visibility = View.GONE
            }

            // States "005" and "006" show the rating area and hide both reply panels, whatever
            // canReply says.
            if(appealState == "005" || appealState == "006"){ //显示星星
                findViewById<LinearLayout>(R.id.ly_star).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ly_canReply).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ly_bottom).visibility = View.GONE
            }

            // Any score above 0 disables the ly_star container.
            val star = getInt(data, "score")
            findViewById<Star>(R.id.item_issueStar).setScore(star)
            if(star > 0){
                findViewById<LinearLayout>(R.id.ly_star).isEnabled = false
            }
        }
    }

    //img
    private fun createImageView(pic:String = ""): ImageView {
        val image = ImageView(this).apply {
            adjustViewBounds = true
        }

        // MATCH_PARENT width with weight 1 makes each cell an equal share of its row, with 8dp
        // margins on both sides. An empty pic gets the empty_white placeholder instead of an
        // image.
        val param = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        if(pic.isNotEmpty()){
            image.setIcon(pic)
        }else{
            image.setBackgroundResource(R.drawable.empty_white)
        }

        val margin = DensityUtil.dp2px(8F)

        param.weight = 1F
        param.leftMargin = margin
        param.rightMargin = margin
        image.layoutParams = param

        return image
    }

    private fun createUploadView(pic:String = ""): View {
        // Inflated with no parent, so the layout params are built by hand below.
        val layout = LayoutInflater.from(this).inflate(R.layout.component_upload_image, null)
        val image = layout.findViewById<ImageView>(R.id.image)
        val delete = layout.findViewById<ImageView>(R.id.im_delete)

        if(pic.isNotEmpty()){
            image.setIcon(pic)
        }


        val margin = DensityUtil.dp2px(8F)

        val param = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        param.weight = 1F
        param.leftMargin = margin
        param.rightMargin = margin
        layout.layoutParams = param

        delete.onClick {

            // Looks up this preview's position among ly_upload's children and removes the photo id
            // at that same index. Once no ids remain, the whole upload container is hidden.
            for((index, item) in findViewById<LinearLayout>(R.id.ly_upload).children.withIndex()){
                if(item == layout){
                    findViewById<LinearLayout>(R.id.ly_upload).removeView(item)
                    photos.remove(index)
                    break
                }
            }

            if(photos.size() == 0){
                findViewById<LinearLayout>(R.id.ly_upload).parent.run {
                    (this as View).visibility = View.GONE
                }
            }
        }

        return layout
    }

    @OnClick(id = "bn_back")
    fun onBack(){
        finish()
    }

    @OnClick(id = "im_upload")
    fun onUpload(){ uploadDialog.showDialog() }

    /**
     * Blank text is ignored with no message, even if photos are attached. On success the input,
     * previews and photos are cleared and the content reloads.
     */
    @OnClick(id = "bn_send")
    fun onSend(){
        val content = findViewById<EditText>(R.id.et_input).text.toString()
        if(content.isNotEmpty()){
            // Uploaded ids are joined with "," into one string for the reply call.
            messageViewModel.reply(notifyId, content, photos.getStringAppend(",")) { code, msg ->
                if(code == 200){
                    toast(this, "发送成功")
                    findViewById<EditText>(R.id.et_input).setText("")
                    findViewById<LinearLayout>(R.id.ly_upload).removeAllViews()
                    refreshContent()
                    photos = JsonArray()
                } else {
                    toast(this, msg)
                }
            }
        }
    }

    @OnClick(id = "bn_complete")
    fun onComplete(){
        // On success this shows the rating area and opens starDialog without reloading. Any other
        // code shows the returned message.
        messageViewModel.replyComplete(notifyId){ code, msg ->
            if(code == 200){
                findViewById<LinearLayout>(R.id.ly_canReply).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ly_star).visibility = View.VISIBLE
                starDialog.showDialog()
            }else{
                toast(this, msg)
            }
        }
    }

    //初始化界面
    override fun initViews() {
        //初始化上传组件
        uploadDialog = DialogUpload(
            this,
            obsModel,
            { id ->
                photos.add(id)
            },
            { url, _ ->
                findViewById<LinearLayout>(R.id.ly_upload).parent.run {
                    (this as View).visibility = View.VISIBLE
                }
                findViewById<LinearLayout>(R.id.ly_upload).addView(createUploadView(url))
            },
            title = "上传图片"
        )
        uploadDialog.init()

        //初始化星星评分
        starDialog = DialogStar(
            this,
            messageViewModel, //评分需要实现的接口都帮你写好了
            { score, remark ->
                if(score > 0){
                    // A score of 0 or less submits nothing. A successful appraisal reloads the
                    // content, so the new score disables ly_star.
                    messageViewModel.setAppraise(notifyId, score, remark) { code, msg ->
                        if(code == 200){
                            toast(this, "评价成功")
                            refreshContent()
                        }else{
                            toast(this, msg)
                        }
                    }
                }
            },{
                // The second callback submits a fixed score of 5 with an empty remark and reloads
                // only when the code is 200.
                messageViewModel.setAppraise(notifyId, 5,""){ c, _ ->
                    if (c == 200){ refreshContent() }
                }
            }
        )
        starDialog.init()

        //监听键盘事件
        var r = Rect()
        val decorView = window.decorView
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // 应用可以显示的区域。此处包括应用占用的区域，包括标题栏不包括状态栏
                decorView.getWindowVisibleDisplayFrame(r)
                // 键盘的高度
                val screenHeight = decorView.rootView.height
                // The keyboard height is the root view height minus the visible frame. For
                // example, a 2000px root and a 1200px frame give 800px, which is over 100dp (300px
                // at density 3), so the keyboard counts as open and the bar is hidden.
                val softKeyboardHeight = screenHeight - r.height()
                if(softKeyboardHeight > DensityUtil.dp2px(100F)){
                    if(appealState == "005" || appealState == "006") {
                        findViewById<LinearLayout>(R.id.ly_bottom).visibility = View.GONE
                    }else{
                        findViewById<LinearLayout>(R.id.ly_bottom).visibility = View.GONE
                    }
                }else{
                    // With the keyboard closed, the bar shows only when the state is neither "005"
                    // nor "006" and canReply is true.
                    if(appealState == "005" || appealState == "006" || !canReply) {
                        findViewById<LinearLayout>(R.id.ly_bottom).visibility = View.GONE
                    }else{
                        findViewById<LinearLayout>(R.id.ly_bottom).visibility = View.VISIBLE
                    }
                }
            }
        })
    }
}
