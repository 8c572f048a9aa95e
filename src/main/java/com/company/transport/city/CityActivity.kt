/*
 * Lets the user pick a province, then a city, then an area from a nested JSON tree that the view
 * model supplies. Each level is shown as a list grouped under first-letter headers, with a letter
 * index bar for jumping through it. Choices are kept in the parallel codes and names arrays,
 * indexed by the view model's type (0, 1 or 2). Clicking an item records it, moves type on and
 * rebuilds the list from that item's "sub" array. An item without "sub" ends the pick: the joined
 * names and codes go back through setResult and the activity finishes.
 */
package com.company.transport.city

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.annotation.OnTextChanged
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.LetterItem
import com.company.core.component.SelectItem
import com.company.core.util.DensityUtil
import com.company.core.util.getFirstLetter
import com.company.core.util.letters
import com.company.transport.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class CityActivity : BaseActivity(R.layout.activity_city) {

    companion object {
        /**
         * Result code passed to setResult when the pick completes with a leaf item.
         */
        const val PROVINCE_RESULT = 1003
    }

    private lateinit var viewModel: CityViewModel
    /**
     * Slot 0 is the province, slot 1 the city and slot 2 the area; an empty string means that
     * level is not chosen.
     */
    private val codes = arrayOf("", "", "")
    private val names = arrayOf("", "", "")

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[CityViewModel::class.java]
        // When the data arrives, the top-level list is built and each non-empty preset code is
        // replayed in order. A matching item is clicked with init=true, so it descends into its
        // "sub" list but never finishes the activity.
        viewModel.cities.callback {
            levelData = it
            viewModel.setCityData(it)
            createSelectItems(it)
            for (code in codes) {
                if (code.isNotEmpty()) {
                    val layout = findViewById<LinearLayout>(R.id.ly_content)
                    for (child in layout.children) {
                        if (child is SelectItem) {
                            if (child.code == code) {
                                onSelectItemClick(child, true)
                                child.chose()
                            }
                        }
                    }
                }
            }
        }.city
        if (intent.hasExtra("names")) {
            // Names are split on spaces and codes on commas, and both need at least two parts. A
            // missing third part leaves the area empty, so "A B" fills the province and city and
            // blanks the area.
            val names = intent.getStringExtra("names")?.split(" ")
            if (names != null && names.size >= 2) {
                findViewById<TextView>(R.id.tx_province).text = names[0]
                findViewById<TextView>(R.id.tx_city).text = if (names.size >= 2) names[1] else ""
                findViewById<TextView>(R.id.tx_area).text = if (names.size >= 3) names[2] else ""
                this.names[0] = names[0]
                this.names[1] = names[1]
                this.names[2] = if (names.size >= 3) names[2] else ""
            }
            val codes = intent.getStringExtra("codes")?.split(",")
            if (codes != null && codes.size >= 2) {
                this.codes[0] = codes[0]
                this.codes[1] = codes[1]
                this.codes[2] = if (codes.size >= 3) codes[2] else ""
            }
        }
    }

    override fun initViews() {
        DensityUtil.init(this)
        // Once the view model signals that the letter offsets are complete, one index entry is
        // added for each used letter.
        viewModel.useLetterComplete.observe(this) {
            if (it) {
                for (key in viewModel.useLetters.keys) {
                    createUseLetter(key, viewModel.useLetters[key])
                }
            }
        }
        findViewById<LinearLayout>(R.id.ly_letters).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Each index entry is 22dp tall, so touch y divided by that height gives the
                    // entry index. If 22dp is 44px, y=50px gives index 1, the second used letter.
                    val hei = DensityUtil.dp2px(22f)
                    val index = (event.y / hei).toInt()
                    var key = 0
                    // Counts through the used-letter keys until it reaches the touched index, then
                    // scrolls to that letter's stored offset.
                    for (k in viewModel.useLetters.keys) {
                        if (key++ == index) {
                            val height = viewModel.useLetters[k]
                            findViewById<ScrollView>(R.id.ly_scroll).scrollTo(0, height!!)
                            break
                        }
                    }
                    clearLetters()
                    // Only an index inside the bar gets highlighted, so dragging above or below it
                    // highlights nothing.
                    if (index >= 0 && index < findViewById<LinearLayout>(R.id.ly_letters).childCount) {
                        val textView = findViewById<LinearLayout>(R.id.ly_letters).getChildAt(index) as TextView
                        textView.setBackgroundResource(R.drawable.bk_blue_circle)
                        textView.setTextColor(getColor(R.color.white))
                    }
                    true
                }

                else -> {
                    // Every touch event on the bar is consumed, not just moves.
                    true
                }
            }
        }
    }

    /**
     * The whole list of the level being picked (provinces, a province's cities or a city's areas);
     * the search box filters it.
     */
    private var levelData = JsonArray()

    /**
     * Sorts the entries into buckets keyed by first letter. The map is seeded in the order of
     * letters, so the groups appear in that order. Each bucket's scroll offset is worked out from
     * a fixed 40dp per header and per item.
     */
    private fun createSelectItems(data: JsonArray) {
        findViewById<LinearLayout>(R.id.ly_content).removeAllViews()
        findViewById<LinearLayout>(R.id.ly_letters).removeAllViews()
        val items = linkedMapOf<String, JsonArray>()
        for (letter in letters) {
            items[letter] = JsonArray()
        }
        for (i in data) {
            val name = i.asJsonObject.get("name").asString
            items[getFirstLetter(name)]!!.add(i)
        }
        // Offsets are cleared and then refilled, and putUseComplete at the end tells the observer
        // in initViews to build the index bar.
        viewModel.clearUseLetters()
        var height = 0
        val interval = DensityUtil.dp2px(40f)
        for (key in items.keys) {
            if (items[key]!!.size() > 0) {
                viewModel.putUseLetters(key, height)
                val liteItem = LetterItem(this)
                liteItem.setTitle(key)
                findViewById<LinearLayout>(R.id.ly_content).addView(liteItem)
                for (j in items[key]!!) {
                    createSelectItem(j.asJsonObject)
                }
                // Moves past this group's header and items. With an interval of 80px, three items
                // under A put the next letter at 320px.
                height += (items[key]!!.size() * interval) + interval
            }
        }
        viewModel.putUseComplete()
    }


    private fun createSelectItem(data: JsonObject) {
        val selectItem = SelectItem(this)
        selectItem.setTitle(data)
        findViewById<LinearLayout>(R.id.ly_content).addView(selectItem)
        // Marks the item whose code matches the saved code for the current level, so going back to
        // a level shows its earlier choice.
        if (selectItem.code == codes[viewModel.type.value!!]) {
            selectItem.chose()
        } else {
            selectItem.unChose()
        }
        selectItem.setOnClickListener {
            onSelectItemClick(selectItem)
        }
    }

    /**
     * Clears every mark and stores the clicked code and name at the current level. It then updates
     * that level's header and moves type on. After that it either shows the item's "sub" list or
     * returns the result. init suppresses the return during replay.
     */
    private fun onSelectItemClick(selectItem: SelectItem, init: Boolean = false) {
        val layout = findViewById<LinearLayout>(R.id.ly_content)
        for (child in layout.children) {
            if (child is SelectItem) {
                child.unChose()
            }
        }
        codes[viewModel.type.value!!] = selectItem.code
        names[viewModel.type.value!!] = selectItem.title
        val textView: TextView? = when (viewModel.type.value) {
            0 -> {
                // Puts back the prompt "请选择市" (choose a city) on the next level's header before
                // advancing.
                findViewById<TextView>(R.id.tx_city).text = "请选择市"
                viewModel.setType(1)
                findViewById(R.id.tx_province)
            }

            1 -> {
                findViewById<TextView>(R.id.tx_area).text = "请选择区"
                viewModel.setType(2)
                findViewById(R.id.tx_city)
            }

            2 -> {
                findViewById(R.id.tx_area)

            }

            else -> {
                null
            }
        }
        textView!!.text = selectItem.title
        textView.setTextColor(getColor(R.color.blue))
        val data = selectItem.data
        // Having "sub" is what decides whether there is a deeper level to show.
        if (data.has("sub")) {
            val array = data["sub"].asJsonArray
            levelData = array
            createSelectItems(array)
        } else {
            if (!init) {
                val intent = Intent()
                intent.putExtra("names", names[0] + " " + names[1] + " " + names[2])
                intent.putExtra("codes", codes[0] + "," + codes[1] + "," + codes[2])
                // Sends the caller's index back only if the caller passed one.
                val index = getIntent().getIntExtra("index", -1)
                if (index != -1) {
                    intent.putExtra("index", index)
                }
                setResult(PROVINCE_RESULT, intent)
                finish()
            }
        }
    }

    /**
     * 创建已用字母
     */
    private fun createUseLetter(letter: String, height: Int?) {
        // Each entry is a 22dp square, which matches the height the touch handler divides by.
        val textView = TextView(this)
        textView.setText(letter)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        textView.setTextColor(getColor(R.color.gray_0))
        val w = DensityUtil.dp2px(22f)
        val layoutParams = LinearLayout.LayoutParams(w, w)
        layoutParams.gravity = Gravity.CENTER
        textView.layoutParams = layoutParams
        textView.setGravity(Gravity.CENTER)
        findViewById<LinearLayout>(R.id.ly_letters).addView(textView)
    }

    /**
     * Resets every index entry to no background and the gray text color before a new highlight.
     */
    private fun clearLetters() {
        for (child in findViewById<LinearLayout>(R.id.ly_letters).children) {
            val textView = child as TextView
            textView.setBackgroundResource(0)
            textView.setTextColor(getColor(R.color.gray_0))
        }
    }

    @OnClick(id = "tx_province")
    fun onProvince() {
        // Does nothing until the data has loaded. Otherwise it returns to the province level and
        // clears the city and area choices. codes[0] is kept, so the current province shows as
        // chosen.
        if (viewModel.cityData.value != null) {
            findViewById<TextView>(R.id.tx_city).text = "请选择市"
            findViewById<TextView>(R.id.tx_city).setTextColor(getColor(R.color.gray_0))
            findViewById<TextView>(R.id.tx_area).text = ""
            findViewById<TextView>(R.id.tx_area).setTextColor(getColor(R.color.gray_0))
            codes[1] = ""
            codes[2] = ""
            names[1] = ""
            names[2] = ""
            viewModel.setType(0)
            levelData = viewModel.cityData.value!!
            createSelectItems(levelData)
        }
    }

    @OnClick(id = "tx_city")
    fun onCity() {
        // Returns at once if the data is missing. Otherwise it looks up the province saved in
        // codes[0]; if no entry matches, nothing changes.
        for (i in viewModel.cityData.value ?: return) {
            if (i.asJsonObject.get("code").asString == codes[0]) {
                findViewById<TextView>(R.id.tx_area).text = ""
                findViewById<TextView>(R.id.tx_area).setTextColor(getColor(R.color.gray_0))
                codes[2] = ""
                names[2] = ""
                viewModel.setType(1)
                levelData = i.asJsonObject.get("sub").asJsonArray
                createSelectItems(levelData)
                break
            }
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnTextChanged(id = "et_content")
    fun onTextChanged(content: String) {
        // An empty query shows the full list of the current level again; otherwise names are
        // matched by case-sensitive substring.
        if (content.isEmpty()) {
            createSelectItems(levelData)
        } else {
            // Matching entries are grouped again like a full list. levelData itself is left alone,
            // so clearing the query brings back the whole level.
            val items = JsonArray()
            for (i in levelData) {
                val name = i.asJsonObject.get("name").asString
                if (name.indexOf(content) != -1) {
                    items.add(i)
                }
            }
            createSelectItems(items)
        }
    }
}
