package com.example.a44sim

import android.app.Application

/** The application, as the manifest names it. */
class App : Application()
