/*
 * Draws the sign-in flow as one scrolling column whose header, fields, main button and links all
 * switch on viewModel.authMode. Field text lives in saveable local state, so it survives
 * recreation and carries across modes that share a field. The view model holds the mode, the error
 * text and the loading flag. The main button passes the fields to the view model call that matches
 * the mode, and tabs and links change mode through switchTo so a stale error is cleared first.
 */
package com.example.a44sim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.a44sim.ui.theme.LocalSimColors
import com.example.a44sim.ui.theme.appMonoFont
import com.example.a44sim.ui.viewmodel.AppViewModel

/**
 * Sign-in screen in five modes following viewModel.authMode: "login", "register", "verify" (the
 * e-mailed 6-digit code), "forgot" (ask for a reset code) and "reset" (code and new password).
 */
@Composable
fun AuthScreen(viewModel: AppViewModel) {
    val sim = LocalSimColors.current
    val mode = viewModel.authMode
    // The fields are shared across modes: a password typed for sign-in is still there after
    // switching to register, and an email typed on register is already filled in on the forgot
    // form.
    var identifier by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Clears authError before changing the mode, so a message from one form does not show on the
    // next; the tabs, the forgot link and the back link all go through this.
    val switchTo = { m: String -> viewModel.authError = null; viewModel.authMode = m }

    Column(
        modifier = Modifier.fillMaxSize().background(sim.bg).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("44SIM", color = sim.accent, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFont)
        Text(viewModel.t("home.heroTitle"), color = sim.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Only login and register show the two-tab switch; the other modes get a title and a hint
        // instead.
        if (mode == "login" || mode == "register") {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(12.dp)).background(sim.surface2).padding(3.dp)
            ) {
                listOf("login" to "Sign in", "register" to "Create account").forEach { (m, label) ->
                    val selected = mode == m
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (selected) sim.surface else sim.surface2)
                            .clickable { switchTo(m) }.padding(vertical = 9.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(label, color = if (selected) sim.text else sim.muted, fontSize = 13.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                    }
                }
            }
        } else {
            // Any mode other than verify or forgot, reset included, gets the reset title.
            Text(
                when (mode) { "verify" -> "Verify your email"; "forgot" -> "Forgot password"; else -> "Reset password" },
                color = sim.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)
            )
            // The verify hint names pendingVerificationEmail, or says "your email" when it is
            // null; the reset hint puts resetEmail in as it stands.
            Text(
                when (mode) {
                    "verify" -> "Enter the 6-digit code sent to ${viewModel.pendingVerificationEmail ?: "your email"}."
                    "forgot" -> "We'll e-mail you a 6-digit code to reset your password."
                    else -> "Enter the code sent to ${viewModel.resetEmail} and a new password."
                },
                color = sim.muted, fontSize = 13.sp
            )
        }

        // The else branch serves login and also any mode string not listed, so an unknown mode
        // shows the sign-in form.
        when (mode) {
            "register" -> {
                AuthField(username, { username = it }, "Username")
                AuthField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
                AuthField(password, { password = it }, "Password", isPassword = true)
            }
            "verify" -> AuthField(code, { code = it.filter(Char::isDigit).take(6) }, "6-digit code", keyboardType = KeyboardType.NumberPassword)
            "forgot" -> AuthField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
            "reset" -> {
                // Code input keeps only digits and at most six of them, so pasting "12-34 567"
                // stores "123456"; the verify field uses the same filter.
                AuthField(code, { code = it.filter(Char::isDigit).take(6) }, "6-digit code", keyboardType = KeyboardType.NumberPassword)
                AuthField(password, { password = it }, "New password", isPassword = true)
            }
            else -> {
                AuthField(identifier, { identifier = it }, "Email or username")
                AuthField(password, { password = it }, "Password", isPassword = true)
            }
        }

        // The error is shown under the fields until switchTo or the view model clears authError.
        viewModel.authError?.let { Text(it, color = sim.danger, fontSize = 13.sp, fontWeight = FontWeight.Medium) }

        // While isAuthLoading is true the button is disabled and shows a spinner, so a second tap
        // cannot send the same request again.
        PrimaryButton(
            text = when (mode) { "register" -> "Create account"; "verify" -> "Verify"; "forgot" -> "Send code"; "reset" -> "Reset password"; else -> "Sign in" },
            loading = viewModel.isAuthLoading
        ) {
            // Register trims username and email and login trims the identifier, but passwords are
            // passed untouched, so surrounding spaces stay part of them; the forgot email and the
            // code are not trimmed.
            when (mode) {
                "register" -> viewModel.register(username.trim(), email.trim(), password)
                "verify" -> viewModel.verifyOtp(code)
                "forgot" -> viewModel.requestPasswordReset(email)
                "reset" -> viewModel.resetPassword(code, password)
                else -> viewModel.login(identifier.trim(), password)
            }
        }

        // The forgot link appears only on the login form; login and register offer guest access,
        // while verify, forgot and reset offer a way back to login instead.
        if (mode == "login") AuthLink("Forgot password?") { switchTo("forgot") }
        if (mode == "login" || mode == "register") AuthLink("Continue as guest") { viewModel.continueAsGuest() }
        else AuthLink("Back to sign in") { switchTo("login") }
    }
}

/** A text field in the app's colours; shared by the sign-in and password screens. */
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
) {
    // keyboardType defaults from isPassword, so a password field gets the password keyboard unless
    // the caller passes another, as the code fields do with NumberPassword; isPassword also turns
    // on dot masking below.
    val sim = LocalSimColors.current
    // The container colour is the same focused or not, so focus changes only the border and label
    // colours.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = sim.text, unfocusedTextColor = sim.text, cursorColor = sim.accent,
            focusedBorderColor = sim.accent, unfocusedBorderColor = sim.border,
            focusedLabelColor = sim.accent, unfocusedLabelColor = sim.muted,
            focusedContainerColor = sim.surface, unfocusedContainerColor = sim.surface,
        ),
        modifier = Modifier.fillMaxWidth()
    )
}

/** The accent action button; shows a spinner instead of its text while loading. */
@Composable
internal fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    val sim = LocalSimColors.current
    // enabled follows !loading, and the disabled colours keep the accent at 60% alpha, so a busy
    // button looks dimmed rather than greyed out.
    Button(
        onClick = onClick,
        enabled = !loading,
        colors = ButtonDefaults.buttonColors(containerColor = sim.accent, contentColor = sim.accentForeground,
            disabledContainerColor = sim.accent.copy(alpha = 0.6f), disabledContentColor = sim.accentForeground),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(50.dp)
    ) {
        // The spinner takes the label's place, and the button's fixed 50dp height keeps the layout
        // from shifting.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = sim.accentForeground, strokeWidth = 2.dp)
        else Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A centred accent text link; clipping before clickable gives the ripple the rounded shape, and
 * the vertical padding enlarges the tap area.
 */
@Composable
private fun AuthLink(text: String, onClick: () -> Unit) {
    val sim = LocalSimColors.current
    Text(
        text, color = sim.accent, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 8.dp)
    )
}
