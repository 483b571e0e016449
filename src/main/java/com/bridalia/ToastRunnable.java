/*
 * Shows a short toast with the given message when run; Toast.makeText needs a thread with a
 * Looper, such as the main thread.
 */
package com.bridalia;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
	  
		private final Context context;
	  
		String message;
	  
		public ToastRunnable(Context c, String m) { 
			context = c; 
		  	this.message = m;
		}
	  
		public void run() {
			Toast.makeText(context,  message, Toast.LENGTH_SHORT).show();
	 	}
	  
}
