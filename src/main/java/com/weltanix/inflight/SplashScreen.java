/*
 * Shows the splash layout and, after a delay, opens Logon when a PIN setting is stored or
 * StartPage when it is empty or absent. It then finishes itself so that back does not return here.
 */
package com.weltanix.inflight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {
	
	 private final Handler handler = new Handler();
	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.splashscreen);
     }
	
	 @Override
	 public void onStart() {
	     // Read on each start, so a PIN set elsewhere is picked up the next time the screen
	     // appears.
	     final String pin = Common.getSettingString("PIN", this, "");
	 	
	     // Runs on the main thread after 3500 ms, unless the screen stops first; onStart posts it again.
	     handler.postDelayed(new Runnable(){
	         @Override
	         public void run() {
	        	 
	            if (pin.equals("")) {
	            	Intent intent = new Intent();
	            	intent.setClass(getApplicationContext(), StartPage.class);
	            	startActivity(intent);            	
	            } else {
	            	Intent intent = new Intent();
	            	intent.setClass(getApplicationContext(), Logon.class);
	            	startActivity(intent);
	            }
	            
                finish();

	         }
	       }, 3500);
	     
	     super.onStart();
	 }

	 @Override
	 public void onStop() {
	     // Passing null removes every pending post, so leaving before the delay opens no next
	     // screen.
	     handler.removeCallbacksAndMessages(null);
	     super.onStop();
	 }
}
