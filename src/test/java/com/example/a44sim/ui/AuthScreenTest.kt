package com.example.a44sim.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1, 2, 3, 4 and 5 from a start without a session. */
class AuthScreenTest : UiTest(signedIn = false) {

    @Test fun noSessionStartsOnAuth_guestSeesCatalogueAndBuyingAsksToSignIn() {
        assertEquals("auth", vm.currentScreen)
        click("Continue as guest")
        waitFor("Numbers from ৳30") // a banner from the site settings
        waitFor("Virtual numbers for SMS")
        click("Statistics")
        waitFor("Order →", substring = true)
        click("Order →")
        waitFor("Please sign in to order a number")
        assertEquals("auth", vm.currentScreen)
    }

    @Test fun registerThenVerifyTheMailedCode() {
        click("Create account")
        click("Create account")
        waitFor("Please fill in all fields")
        val name = "reg" + System.nanoTime()
        type("Username", name); type("Email", "$name@example.com"); type("Password", "short")
        click("Create account")
        waitFor("Password must be at least 8 characters")
        type("Password", "enough1")
        click("Create account")
        waitFor("Verify your email")
        type("6-digit code", mailedCode(name))
        click("Verify")
        waitFor("Virtual numbers for SMS")
        assertEquals("home", vm.currentScreen)
        assertEquals(name, vm.sessionManager.username)
    }

    @Test fun signInShowsErrors_unconfirmedGoesToVerify() {
        click("Sign in")
        waitFor("Please enter both email/username and password")
        val name = signUp(keepSession = false)
        type("Email or username", name); type("Password", "wrong-pass")
        click("Sign in")
        waitFor("Invalid email/username or password")
        val unconfirmed = signUp(verify = false, keepSession = false)
        clearFields()
        type("Email or username", unconfirmed); type("Password", PASSWORD)
        click("Sign in")
        waitFor("Verify your email")
        waitFor("Confirm your email", substring = true)
        click("Back to sign in")
        clearFields()
        type("Email or username", name); type("Password", PASSWORD)
        click("Sign in")
        waitFor("Welcome back, $name!")
        assertTrue(vm.sessionManager.isLoggedIn())
    }

    @Test fun forgotPasswordThenCodeThenNewPassword() {
        val name = signUp(keepSession = false)
        click("Forgot password?")
        type("Email", "$name@example.com")
        click("Send code")
        waitFor("Reset password")
        type("6-digit code", mailedCode(name)); type("New password", "newpass12")
        click("Reset password")
        waitFor("Password reset successfully")
        assertEquals("home", vm.currentScreen)
        assertTrue(kotlinx.coroutines.runBlocking { repo.login(name, "newpass12") }.isSuccess)
    }
}
