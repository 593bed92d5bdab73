/*
 * An empty callback used where profile image loading expects a completion.
 */
package com.alvomex.merosathi.ui.home

val NoOpProfileImageCallback: () -> Unit = { }
