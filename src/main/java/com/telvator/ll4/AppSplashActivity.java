package com.telvator.ll4;

import com.ralverex.SplashActivity;

/**
 * Concrete splash class for this package; every behaviour is inherited.
 */
public class AppSplashActivity extends SplashActivity
{
   // don't need anything here, it is all implemented in base splash class
}
