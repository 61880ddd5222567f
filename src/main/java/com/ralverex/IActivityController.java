package com.ralverex;

import android.content.Intent;
import android.os.Bundle;

/**
 * Activity lifecycle calls that an activity hands on to each of its controllers.
 */
public interface IActivityController
{
   void onCreate(Bundle savedInstanceState);

   void onActivityResult(int requestCode, int resultCode, Intent data);

   void onStart();

   void onPause();

   void onResume();

   void onDestroy();
}
