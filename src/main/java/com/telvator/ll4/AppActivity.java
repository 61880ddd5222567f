package com.telvator.ll4;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Main game activity; GamePreferences.GetMainActivityClass returns this class.
 */
public class AppActivity extends Cocos2dxActivity {
}
