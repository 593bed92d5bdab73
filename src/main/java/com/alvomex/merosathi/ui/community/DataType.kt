/*
 * Names two kinds of item: question and sharedItem.
 */
package com.alvomex.merosathi.ui.community

enum class DataType {
    question,
    sharedItem
}
