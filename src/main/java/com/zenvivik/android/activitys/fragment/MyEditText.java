/*
 * An EditText that, on the context-menu paste action, reads the clipboard text through the
 * attached NewThread and passes it to fetchLinks, then performs the normal paste.
 */
package com.zenvivik.android.activitys.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zenvivik.android.activity.NewThread;

public class MyEditText extends EditText{

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	NewThread newThread;
	
	public void setNewThread(NewThread newThread) {
		this.newThread = newThread;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) { // 粘贴
        	String url = null;
            try {	                
                // If setNewThread was never called, the exception is caught, url stays null, and
                // the paste goes ahead unchanged.
                url = newThread.getClipboardText();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            if(url != null) {
            	newThread.fetchLinks(url);
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
