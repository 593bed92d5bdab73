/*
 * Kinds of media a feed can carry, with none for no media.
 */
package com.alvomex.merosathi.ui.feed

enum class FeedType {

    none, image, images, video, youtube
}
