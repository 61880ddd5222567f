// Stand-in for the cocos2d-x engine's activity (the engine is not in this repository): a plain
// Activity.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * An empty body in this stub, unlike cocos2d-x, whose activity builds its GL view.
 */
public class Cocos2dxActivity extends Activity
{
}
