/*
 * Callback contract handed to MatchAdapter for reacting to message clicks.
 */
package com.alvomex.merosathi.ui.matchProfile

interface MatchProfileMessageInterface {
    fun messageClicked()
}
