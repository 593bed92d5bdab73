/*
 * Stateless singleton click listener that ignores clicks, so one instance can serve any view.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import android.view.View

object AuthorTextNoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Intentionally does nothing.
    }
}
