/*
 * Sign-in stand-in: no sign-in service is part of this project, so this screen only records the
 * login through AppPrefs and reports it, with no account, password or server check.
 */
package com.tordato.helpdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AuthScreen(onLoggedIn: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Вход", style = MaterialTheme.typography.headlineSmall)
            Button(onClick = {
                AppPrefs.login()
                onLoggedIn()
            }) { Text("Войти") }
        }
    }
}
