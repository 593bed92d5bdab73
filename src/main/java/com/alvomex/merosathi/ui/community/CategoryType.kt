/*
 * Lists the four community categories a question can belong to.
 */
package com.alvomex.merosathi.ui.community

enum class CategoryType {
    general,
    adult,
    confessions,
    AMA
}
