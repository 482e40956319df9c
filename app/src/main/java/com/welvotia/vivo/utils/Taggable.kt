/*
 * Gives implementers a log tag equal to their runtime class's simple name.
 */
package com.welvotia.vivo.utils

interface Taggable {
    val TAG: String get() = this.javaClass.simpleName
}
