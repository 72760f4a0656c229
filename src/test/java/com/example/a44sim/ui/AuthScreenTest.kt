/*
 * UI tests from a start with no saved session, so the app opens on the auth screen. They cover
 * guest browsing that asks for sign-in when ordering, registration with the mailed code, sign-in
 * errors and the redirect of an unverified account, and a password reset.
 */
package com.example.a44sim.ui

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1, 2, 3, 4 and 5 from a start without a session. */
class AuthScreenTest : UiTest(signedIn = false) {

    @Test fun noSessionStartsOnAuth_guestSeesCatalogueAndBuyingAsksToSignIn() {
        assertEquals("auth", vm.currentScreen)
        tap("Continue as guest")
        // This banner text comes from the site settings, so seeing it shows they have loaded.
        awaitText("Numbers from ৳30") // a banner from the site settings
        awaitText("Virtual numbers for SMS")
        await("the services") { vm.services.isNotEmpty() } // the sheet opens on a loaded service
        tap("Statistics")
        awaitText("Order →")
        tap("Order →")
        // A guest's order sends them back to the auth screen with a sign-in prompt.
        awaitText("Please sign in to order a number")
        assertEquals("auth", vm.currentScreen)
    }

    @Test fun registerThenVerifyTheMailedCode() {
        tap("Create account")
        // The first tap opens the registration form, and the second submits it empty to trigger
        // validation.
        tap("Create account")
        awaitText("Please fill in all fields")
        val name = "reg" + System.nanoTime()
        type("Username", name); type("Email", "$name@example.com"); type("Password", "short")
        tap("Create account")
        // A five-character password is rejected with the eight-character rule.
        awaitText("Password must be at least 8 characters")
        type("Password", "shortenough1")
        tap("Create account")
        awaitText("Verify your email")
        // mailedCode reads the code ShopServer issued to this user.
        type("6-digit code", shop.mailedCode(name))
        tap("Verify")
        awaitText("Virtual numbers for SMS")
        assertEquals("home", vm.currentScreen)
        assertEquals(name, vm.sessionManager.username)
    }

    @Test fun signInShowsErrors_unconfirmedGoesToVerify() {
        tap("Sign in")
        awaitText("Please enter both email/username and password")
        val name = shop.signUp(keepSession = false)
        type("Email or username", name); type("Password", "wrong-pass")
        tap("Sign in")
        awaitText("Invalid email/username or password")
        // The right password on an unverified account leads to the verification screen instead of
        // signing in.
        val unconfirmed = shop.signUp(verify = false, keepSession = false)
        type("Email or username", unconfirmed); type("Password", PASSWORD)
        tap("Sign in")
        awaitText("Verify your email")
        awaitText("Confirm your email")
        tap("Back to sign in")
        type("Email or username", name); type("Password", PASSWORD)
        tap("Sign in")
        awaitText("Welcome back, $name!")
        assertTrue(vm.sessionManager.isLoggedIn())
    }

    @Test fun forgotPasswordThenCodeThenNewPassword() {
        val name = shop.signUp(keepSession = false)
        tap("Forgot password?")
        type("Email", "$name@example.com")
        tap("Send code")
        awaitText("Reset password")
        type("6-digit code", shop.mailedCode(name)); type("New password", "newpass12")
        tap("Reset password")
        awaitText("Password reset successfully")
        assertEquals("home", vm.currentScreen)
        // The reset is confirmed with a direct repository login using the new password.
        assertTrue(runBlocking { repo.login(name, "newpass12") }.isSuccess)
    }
}
