/*
 * A no-argument function object whose invocation has no effect.
 */
package com.alvomex.merosathi.ui.home

object FemaleUsersDoneCallback : () -> Unit {
    override fun invoke() {
    }
}
