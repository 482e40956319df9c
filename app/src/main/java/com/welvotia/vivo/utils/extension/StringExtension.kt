/*
 * Returns the string wrapped in bold tags or followed by one to three line breaks; NORMAL returns
 * it unchanged.
 */
package com.welvotia.vivo.utils.extension

fun String.toHtml(htmlTag: HtmlTag = HtmlTag.NORMAL): String {
    var html = this
    when (htmlTag) {
        HtmlTag.NORMAL -> {
        }
        HtmlTag.BOLD -> {
            html = "<b>${html}</b>"
        }
        HtmlTag.NEW_LINE -> {
            html += "<br/>"
        }
        HtmlTag.DOUBLE_NEW_LINE -> {
            html += "<br/><br/>"
        }
        HtmlTag.TRIPLE_NEW_LINE -> {
            html += "<br/><br/><br/>"
        }
    }
    return html
}
