/*
 * Adds a clear icon to an edit field: the icon sits at the end of the field while it has focus and
 * holds text, and tapping it empties the field. The focus listener, the text watcher and the
 * editor action listener each decide whether the icon should show and pass that to
 * setClearDrawableVisible. That method puts the icon in the end compound-drawable slot or empties
 * the slot. onTouchEvent reads the same slot back to tell whether the icon is showing. In the
 * layout editor none of the listeners are set up, and the icon is never loaded.
 */
package com.ixtefen.sdk.android.login.ui.widget

import brinefen.StatsFetcher
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    /**
     * Holds the loaded icon. It stays null in the layout editor or when getDrawable finds nothing,
     * and then showing the icon only ever puts null in the end slot.
     */
    private var clearDrawable: Drawable? = null

    init {
        // isInEditMode would only be true in Android Studio's layout editor
        if (!isInEditMode) {
            initClearDrawable()
        }
    }

    private fun initClearDrawable() {
        // load the clear icon ("x")
        clearDrawable = ContextCompat.getDrawable(context, StatsFetcher.clearIcon)
        if (clearDrawable != null) {
            // Bounds are set here because setCompoundDrawablesRelative draws each drawable at its
            // current bounds; without this the icon would have no size, and the tap area that
            // onTouchEvent builds from bounds.width() would be empty.
            clearDrawable!!.setBounds(
                0,
                0,
                clearDrawable!!.intrinsicWidth,
                clearDrawable!!.intrinsicHeight
            )
        }
        setOnFocusChangeListener { view: View, hasFocus: Boolean ->
            handleFocusChange(this, view, hasFocus)
        }

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val text = text
                // Reads the view's own text, not the editable argument, and uses the same rule as
                // handleFocusChange: show the icon only while focused and non-empty.
                val visible = hasFocus() && text != null && text.isNotEmpty()
                applyClearVisible(this@ClearableEditText, visible)
            }
        })

        // Any editor action hides the icon; handleEditorAction returns false, so the action is not
        // consumed and the normal IME handling still runs.
        setOnEditorActionListener { view, actionId, event ->
            handleEditorAction(
                this,
                view,
                actionId,
                event
            )
        }
        // the clear drawable starts hidden
        setClearDrawableVisible(false)
    }

    private fun setClearDrawableVisible(visible: Boolean) {
        // Sets all four relative slots, so any start, top or bottom drawable given in XML is
        // replaced by null; the end slot doubles as the icon's visibility state.
        setCompoundDrawablesRelative(null, null, if (visible) clearDrawable else null, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val clearDrawable = compoundDrawablesRelative[2] // clear icon is on end(right) side
            if (clearDrawable != null) {
                // check if user clicked the clear icon
                val touchPos = event.x
                // Tap zone is a vertical strip ending at the end padding, as wide as the icon;
                // e.g. width 300, paddingEnd 16 and a 24 px icon give 260..284, while the touch's
                // y position is never checked.
                val left = (width - paddingEnd - clearDrawable.bounds.width()).toFloat()
                val right = (width - paddingEnd).toFloat()
                if (touchPos in left..right) {
                    // setText fires afterTextChanged, which would hide the icon anyway; returning
                    // true keeps this up event from reaching the normal text handling.
                    setText("")
                    setClearDrawableVisible(false)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private companion object {
        private fun applyClearVisible(text: ClearableEditText, x: Boolean) {
            text.setClearDrawableVisible(x)
        }

        private fun handleFocusChange(text: ClearableEditText, view: View, hasFocus: Boolean) {
            val currentText = text.text
            val clearVisible = hasFocus && currentText != null && currentText.isNotEmpty()
            text.setClearDrawableVisible(clearVisible)
        }

        fun handleEditorAction(
            text: ClearableEditText,
            view: TextView,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            text.setClearDrawableVisible(false)
            return false
        }
    }
}
