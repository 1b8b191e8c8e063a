/*
 * Names three edit states; being private, the enum is visible only within this file.
 */
package com.tordato.helpdesk.ui.support

private enum class EditMode { NONE, CROP, DRAW }
