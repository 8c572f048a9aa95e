/*
 * Lets the user pick a city from a grouped, searchable list and returns the chosen name and code
 * to the caller. City data arrives through the view model's cities callback and is flattened into
 * fullData. createSelectItems then rebuilds the list by first letter and records each letter's
 * scroll offset in the view model. Setting useLetterComplete triggers the observer registered in
 * initViews, which builds the side letter index that the touch handler uses to scroll. Picks are
 * saved as a five-entry history in shared preferences and shown newest first on the next open.
 */
package com.company.transport.city

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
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
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.getFirstLetter
import com.company.core.util.letters
import com.company.transport.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class ProvinceActivity : BaseActivity(R.layout.activity_province) {

    private lateinit var viewModel: ProvinceViewModel

    /**
     * Holds every city from all provinces; search always filters this list, never a previous
     * result.
     */
    var fullData = JsonArray()
    var array = JsonArray()

    private val preferences by lazy {
        SharedPreferencesUtils(this)
    }

    companion object {
        const val LOCATION_RESULT = 1002
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[ProvinceViewModel::class.java]
        viewModel.getCity()
        viewModel.cities.callback {
            // Rebuilt on each delivery so repeated callbacks don't append the same cities twice;
            // each top-level entry is a province whose sub array holds its cities.
            fullData = JsonArray()
            it.forEach { city ->
                fullData.addAll(city.asJsonObject["sub"].asJsonArray)
            }
            array = fullData
            createSelectItems(array)
        }
    }

    override fun initViews() {
        val cityHistory = preferences.getCityHistory()
        if (!cityHistory.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ly_history).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tx_history).visibility = View.VISIBLE
            val data = JsonParser.parseString(cityHistory).asJsonArray
            var count = 0
            // History is stored oldest first, so walking backward puts the newest pick in the
            // first slot; the first five children of ly_history are cast to TextView.
            for (i in data.size() - 1 downTo 0) {
                val datum = data[i].asJsonObject
                val item = findViewById<LinearLayout>(R.id.ly_history).getChildAt(count) as TextView
                item.text = datum["title"].asString
                item.visibility = View.VISIBLE
                item.onClick {
                    onItemClick(datum["title"].asString, datum["code"].asString)
                }
                count++
                if (count == 5) {
                    break
                }
            }
        }

        val city = intent.getStringExtra("city")
        // Any text already in tx_province is kept; the city extra is used only when it is empty.
        if (findViewById<TextView>(R.id.tx_province).text == "") {
            findViewById<TextView>(R.id.tx_province).text = city
        }
        // The dp2px calls in this screen rely on this initialisation.
        DensityUtil.init(this)
        // Fires after every list rebuild; createSelectItems has already emptied ly_letters, so the
        // index is recreated from the current useLetters keys.
        viewModel.useLetterComplete.observe(this) {
            if (it) {
                for (key in viewModel.useLetters.keys) {
                    createUseLetter(key, viewModel.useLetters[key])
                }
            }
        }
        findViewById<LinearLayout>(R.id.ly_letters)
            .setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_MOVE) {
                    // Each letter entry is 22dp tall; map the touch position to a letter index
                    val height = DensityUtil.dp2px(22f)
                    // For example, if 22dp is 44px, a touch at y=100 gives index 2, the third key
                    // in useLetters' iteration order, which is also the order the letter views
                    // were added.
                    val index = (event.y / height).toInt()
                    var i = 0
                    for (key in viewModel.useLetters.keys) {
                        if (i == index) {
                            findViewById<ScrollView>(R.id.ly_scroll)
                                .scrollTo(0, viewModel.useLetters[key]!!)
                            break
                        }
                        i++
                    }
                    // Only the letter under the finger stays highlighted; an index outside the
                    // child range leaves every letter cleared.
                    clearLetters()
                    if (index < findViewById<LinearLayout>(R.id.ly_letters).childCount && index >= 0) {
                        (findViewById<LinearLayout>(R.id.ly_letters).getChildAt(index) as TextView)
                            .apply {
                                setBackgroundResource(R.drawable.bk_blue_circle)
                                setTextColor(getColor(R.color.white))
                            }
                    }
                }
                // Returning true consumes every touch event on the index.
                true
            }
    }

    /**
     * Called for the full list and for each search result; both the list and the letter index are
     * cleared before rebuilding.
     */
    private fun createSelectItems(items: JsonArray) {
        findViewById<LinearLayout>(R.id.ly_container).removeAllViews()
        findViewById<LinearLayout>(R.id.ly_letters).removeAllViews()
        val letterCity = mutableMapOf<String, JsonArray>()
        // Seeding every letter first keeps the groups in the order of letters, since mutableMapOf
        // preserves insertion order.
        letters.forEach {
            letterCity[it] = JsonArray()
        }
        items.forEach { item ->
            val name = item.asJsonObject["name"].asString
            letterCity[getFirstLetter(name)]!!.add(item)
        }
        // Offsets from a previous build would point at the wrong rows, so they are dropped first.
        viewModel.clearUseLetters()
        val height = DensityUtil.dp2px(40f)
        var currentHeight = 0
        for (key in letterCity.keys) {
            if (letterCity[key]!!.size() > 0) {
                viewModel.putUseLetters(key, currentHeight)
                val letterItem = LetterItem(this)
                letterItem.setTitle(key)
                findViewById<LinearLayout>(R.id.ly_container).addView(letterItem)
                letterCity[key]!!.forEach {
                    createSelectItem(it.asJsonObject)
                }
                // Each header and each row counts as 40dp; e.g. if 40dp is 80px, a group of 3
                // cities starting at 0 moves the next header to 3*80+80=320px.
                currentHeight += letterCity[key]!!.size() * height + height
            }
        }
        // Signals the activity to rebuild the letter index from the offsets just stored.
        viewModel.putUseComplete()
    }

    private fun createSelectItem(data: JsonObject) {
        val selectItem = SelectItem(this)
        selectItem.setTitle(data)
        findViewById<LinearLayout>(R.id.ly_container).addView(selectItem)
        // The pick is written to history before the result is returned, so it shows in the history
        // row on the next open.
        selectItem.setOnClickListener {
            var history = preferences.getCityHistory()
            val data = selectItem.getCodeAndTitle()
            val jsonArray = if (!history.isNullOrEmpty()) {
                val last = JsonParser.parseString(history).asJsonArray
                // A repeated pick is moved to the end, and only the five newest picks are kept.
                for (i in last.size() - 1 downTo 0) {
                    if (last[i].asJsonObject["code"] == data["code"]) {
                        last.remove(i)
                    }
                }
                last.add(data)
                while (last.size() > 5) {
                    last.remove(0)
                }
                last
            } else {
                val last = JsonArray()
                last.add(data)
                last
            }
            preferences.setCityHistory(jsonArray.toString())
            onItemClick(data["title"].asString, data["code"].asString)
        }
    }

    private fun createUseLetter(key: String, height: Int?) {
        val item = TextView(this)
        item.text = key
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        item.setTextColor(getColor(R.color.gray_0))
        val size = DensityUtil.dp2px(22f)
        item.layoutParams = LinearLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER
        }
        item.gravity = Gravity.CENTER
        findViewById<LinearLayout>(R.id.ly_letters).addView(item)
    }

    private fun clearLetters() {
        for (item in findViewById<LinearLayout>(R.id.ly_letters).children) {
            (item as TextView).apply {
                setBackgroundResource(0)
                setTextColor(getColor(R.color.gray_0))
            }
        }
    }

    @OnTextChanged(id = "et_content")
    fun onTextChanged(source: String) {
        // An empty query restores every city.
        if (source.isEmpty()) {
            createSelectItems(fullData)
        } else {
            val data = JsonArray()
            fullData.forEach { item ->
                val name = item.asJsonObject["name"].asString
                // Case-sensitive substring match anywhere in the name.
                if (name.indexOf(source) != -1) {
                    data.add(item)
                }
            }
            createSelectItems(data)
        }
    }

    /**
     * Shared by history entries and list rows: returns name and code under LOCATION_RESULT and
     * closes the screen.
     */
    private fun onItemClick(name: String, code: String) {
        val intent = Intent()
        intent.putExtra("name", name)
        intent.putExtra("code", code)
        setResult(LOCATION_RESULT, intent)
        finish()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }
}
