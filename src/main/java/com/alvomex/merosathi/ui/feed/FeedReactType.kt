/*
 * Lists the kinds of reaction a feed can get: four rose colours and fire.
 */
package com.alvomex.merosathi.ui.feed

enum class FeedReactType {
    redRose, pinkRose, yellowRose, whiteRose, fire
}
