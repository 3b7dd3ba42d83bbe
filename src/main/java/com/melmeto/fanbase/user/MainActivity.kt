package com.melmeto.fanbase.user

import androidx.activity.ComponentActivity

/** The app's main window, which a click on the home-screen widget opens. */
class MainActivity : ComponentActivity()
