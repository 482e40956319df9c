/*
 * Selects how toHtml wraps a string or what it appends.
 */
package com.welvotia.vivo.utils.extension

enum class HtmlTag {
    NORMAL,
    BOLD,
    NEW_LINE,
    DOUBLE_NEW_LINE,
    TRIPLE_NEW_LINE
}
