/*
 * Callback invoked when the zodiac button is clicked.
 */
package com.alvomex.merosathi.ui.messages

interface ZodiacInterface {

    fun watchZodiacButtonClicked()

}
