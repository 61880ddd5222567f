/*
 * Main game activity built on the Cocos2dx activity. It creates one BigFishController in onCreate
 * and forwards each lifecycle call to it. On the way up (create, start, resume, activity result)
 * the controller runs after the base call; on the way down (pause, destroy) it runs before the
 * base call, so it always works while the base activity is set up.
 */
package com.telvator.ll4;

import android.content.Intent;
import android.os.Bundle;

import com.ralverex.bigfish.BigFishController;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
   private BigFishController _bigFishController;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Constructing the controller also makes it the static instance returned by
      // BigFishController.GetInstance.
      _bigFishController = new BigFishController(this);
      _bigFishController.onCreate(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();
      _bigFishController.onStart();
   }

   @Override
   protected void onResume() {
      super.onResume();
      _bigFishController.onResume();
   }

   @Override
   protected void onPause() {
      _bigFishController.onPause();
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      _bigFishController.onDestroy();
      super.onDestroy();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      _bigFishController.onActivityResult(requestCode, resultCode, data);
   }
}
