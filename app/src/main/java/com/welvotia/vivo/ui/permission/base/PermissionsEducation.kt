/*
 * Read-only holder bundling a title, a short description and a longer description as strings.
 */
package com.welvotia.vivo.ui.permission.base

class PermissionsEducation(val title: String, val shortDescription: String, val description: String)
