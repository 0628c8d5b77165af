/*
 * A five-button bottom navigation bar built from a RadioGroup in an inflated layout. Construction
 * gives each button a scaled, tinted top icon and a label, then attaches the listeners. Checking
 * button 1, 2, 3 or 5 reports its MainMenuAction through onMenuItemSelected to a weakly held
 * listener. Button 4 instead reports PRAYER_BOOK through onMenuItemClicked when tapped.
 * checkSilently moves the check without notifying anyone.
 */
package ru.zalrolio.android.guide.view.widget.main_menu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import java.lang.ref.WeakReference

import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.main_menu.MainMenuAction
import ru.zalrolio.android.guide.view.utils.scaledDrawable

class MainBottomMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Held weakly, so this view does not keep the listener alive; until one is set, or once it has
     * been collected, events are dropped.
     */
    private var onItemSelectedListenerRef: WeakReference<OnBottomMenuSelectedListener<MainMenuAction>>? =
        null

    /**
     * Init blocks run in declaration order, so this inflation into this LinearLayout must come
     * before the block that finds the buttons.
     */
    init {
        LayoutInflater.from(context).inflate(
            R.layout.bottom_menu_panel,
            this,
            true
        )
    }

    init {
        initMenuDrawable(R.drawable.ic_bottom_menu, findViewById(R.id.menu_radio_button_1))
        initMenuDrawable(R.drawable.ic_bottom_tour, findViewById(R.id.menu_radio_button_2))
        initMenuDrawable(R.drawable.ic_bottom_excursions, findViewById(R.id.menu_radio_button_3))
        initMenuDrawable(R.drawable.ic_bottom_book, findViewById(R.id.menu_radio_button_4))
        initMenuDrawable(R.drawable.ic_ico_candle_default, findViewById(R.id.menu_radio_button_5))
        findViewById<RadioButton>(R.id.menu_radio_button_1).setText(R.string.bottom_menu_menu)
        findViewById<RadioButton>(R.id.menu_radio_button_2).setText(R.string.bottom_menu_all_locations)
        findViewById<RadioButton>(R.id.menu_radio_button_3).setText(R.string.bottom_menu_tours)
        findViewById<RadioButton>(R.id.menu_radio_button_4).setText(R.string.bottom_menu_prayer_book)
        findViewById<RadioButton>(R.id.menu_radio_button_5).setText(R.string.bottom_menu_commemorations)
        initCheckedChangeListener()
    }

    private fun initCheckedChangeListener() {
        // Button 4 maps to null, as does -1 for an emptied group, so neither sends
        // onMenuItemSelected.
        findViewById<RadioGroup>(R.id.bottom_menu_radio_group).setOnCheckedChangeListener { _,
                                                                                            checkedId ->
            val action = when (checkedId) {
                R.id.menu_radio_button_1 -> MainMenuAction.MENU
                R.id.menu_radio_button_2 -> MainMenuAction.LOCATIONS
                R.id.menu_radio_button_3 -> MainMenuAction.TOURS
                R.id.menu_radio_button_5 -> MainMenuAction.COMMEMORATION
                else -> null
            }
            action?.let { onItemSelectedListenerRef?.get()?.onMenuItemSelected(it) }
        }
        // A RadioButton stays checked when tapped again, so each tap on button 4 reports
        // PRAYER_BOOK. The check runs 20 ms later and sends nothing if the button is no longer
        // checked by then.
        findViewById<RadioButton>(R.id.menu_radio_button_4).setOnClickListener {
            this.postDelayed({
                val prayerButton = findViewById<RadioButton>(R.id.menu_radio_button_4)
                if (prayerButton.isChecked)
                    onItemSelectedListenerRef?.get()?.onMenuItemClicked(MainMenuAction.PRAYER_BOOK)
            }, 20)
        }
    }

    private fun initMenuDrawable(drawableId: Int, target: RadioButton) {
        var drawable = ResourcesCompat.getDrawable(context.resources, drawableId, context.theme)!!
        // mutate gives this button its own drawable state, so the tint below does not change other
        // users of the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate()
        // The integer is a percentage: 150 gives a scale of 1.5.
        val scale = resources.getInteger(R.integer.vector_scale).toDouble() / 100
        drawable = scaledDrawable(resources, drawable, scale)
        drawable.setTintList(ContextCompat.getColorStateList(context, R.color.bottom_menu_color))
        target.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
    }

    fun checkSilently(action: MainMenuAction) {
        // Removing the listener around check keeps a programmatic change from sending
        // onMenuItemSelected. Any action not listed below throws IllegalStateException.
        findViewById<RadioGroup>(R.id.bottom_menu_radio_group).setOnCheckedChangeListener(null)
        val id = when (action) {
            MainMenuAction.MENU -> R.id.menu_radio_button_1
            MainMenuAction.LOCATIONS -> R.id.menu_radio_button_2
            MainMenuAction.TOURS -> R.id.menu_radio_button_3
            MainMenuAction.COMMEMORATION -> R.id.menu_radio_button_5
            MainMenuAction.PRAYER_BOOK -> R.id.menu_radio_button_4
            else -> throw IllegalStateException("Invalid selected button")
        }
        findViewById<RadioGroup>(R.id.bottom_menu_radio_group).check(id)
        initCheckedChangeListener()
    }

    fun setOnItemSelectedListener(listener: OnBottomMenuSelectedListener<MainMenuAction>) {
        // This replaces any earlier listener. The caller must keep its own strong reference.
        onItemSelectedListenerRef = WeakReference(listener)
    }

    fun checkFirst() {
        // The listener stays attached, so this sends onMenuItemSelected(MENU) unless button 1 is
        // already checked, when check does nothing.
        findViewById<RadioGroup>(R.id.bottom_menu_radio_group).check(R.id.menu_radio_button_1)
    }
}
