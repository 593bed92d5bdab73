// Stand-in for Album's Widget (com.yanzhenjie.album), written from the app's call sites.
package com.yanzhenjie.album.api.widget

import android.content.Context
import android.graphics.Color

/** The picker's look: title, bar colours and the tick colours of an item (normal, checked). */
class Widget private constructor(
    val title: String,
    val toolBarColor: Int,
    val navigationBarColor: Int,
    val itemNormalColor: Int,
    val itemCheckedColor: Int
) {
    class Builder internal constructor() {
        private var title = "Album"
        private var toolBarColor = Color.BLACK
        private var navigationBarColor = Color.BLACK
        private var itemNormalColor = Color.DKGRAY
        private var itemCheckedColor = Color.WHITE

        fun title(title: String): Builder = apply { this.title = title }
        fun toolBarColor(color: Int): Builder = apply { toolBarColor = color }
        fun navigationBarColor(color: Int): Builder = apply { navigationBarColor = color }
        fun mediaItemCheckSelector(normalColor: Int, checkedColor: Int): Builder = apply {
            itemNormalColor = normalColor
            itemCheckedColor = checkedColor
        }
        fun build(): Widget = Widget(title, toolBarColor, navigationBarColor, itemNormalColor, itemCheckedColor)
    }

    companion object {
        @JvmStatic
        fun newDarkBuilder(context: Context?): Builder = Builder()
    }
}
