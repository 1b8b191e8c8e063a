/*
 * Names three edit states; being internal, the enum is visible to the screens of the package.
 */
package com.tordato.helpdesk.ui.support

internal enum class EditMode { NONE, CROP, DRAW }
