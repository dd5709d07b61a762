/*
 * Wraps a button's click listener so it runs only if the shared WebAccess touch semaphore can be
 * taken at once; a tap made while another guarded click is running is dropped, not queued.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ExclusiveButton extends Button {	
	public ExclusiveButton(Context context) {
		super(context);
	}

	public ExclusiveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnClickListener(final OnClickListener listener){		

		// Only one click is handled at a time across the app
		super.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(WebAccess.touchSemaphore.tryAcquire() == true){
					listener.onClick(v);
					WebAccess.touchSemaphore.release();
				}
			}
		});
	}

}
