/*
 * The main window's layout: a header with the support chat's unread count and a logout button,
 * and the support screen below it. The count follows whichever repository SupportCenter holds.
 */
package com.tordato.helpdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.tordato.helpdesk.core.support.SupportCenter
import com.tordato.helpdesk.ui.support.SupportScreen

/**
 * onLoggedOut is only passed on to the header button; this layout keeps no login state of its own.
 */
@Composable
fun MainShell(onLoggedOut: () -> Unit) {
    // The repository is nullable and can be swapped at any time; collecting it as state recomposes
    // the header whenever SupportCenter holds a different one.
    val repository by SupportCenter.repository.collectAsState()
    // With no repository the count is 0. When the repository changes, the inner collectAsState
    // follows the new repository's unread flow.
    val unread = repository?.unread?.collectAsState()?.value ?: 0
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Поддержка", style = MaterialTheme.typography.titleLarge)
            // At 0 the label is left out entirely, so a chat with nothing unread shows only the
            // title.
            if (unread > 0) {
                Text(
                    "непрочитанных: $unread",
                    Modifier.testTag("shell-unread"),
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // An empty weighted row takes up all spare width, pushing the logout button to the
            // right end.
            Row(Modifier.weight(1f)) {}
            // The button only invokes onLoggedOut; clearing the stored login is left to that
            // callback.
            OutlinedButton(onClick = onLoggedOut) { Text("Выйти") }
        }
        // The support screen sits below the header and gets the window's remaining height.
        SupportScreen()
    }
}
