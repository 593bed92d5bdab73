/*
 * An empty callback passed where a profile image load expects a completion.
 */
package com.alvomex.merosathi.ui.home

val FemaleProfileImageCallback: () -> Unit = {  }
