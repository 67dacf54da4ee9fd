package com.ralrivia.sleep;

import android.app.Activity;

/** The app's screen; the React Native view lives on the JS side. The services' notifications open it. */
public class MainActivity extends Activity {}
