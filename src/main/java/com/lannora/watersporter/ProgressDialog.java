/*
 * Wraps a platform ProgressDialog for one show and dismiss cycle: dismiss discards the dialog, so
 * later calls do nothing.
 */
package com.lannora.watersporter;

import android.content.Context;

public class ProgressDialog {
	android.app.ProgressDialog dialog = null;
	Context context;

    public ProgressDialog(final Context aContext) {
    	  context = aContext;
    	  dialog = new android.app.ProgressDialog(context);
    }

    public void show(int progressId, final String message) {
    	if(dialog != null) {
	    	dialog.setMessage(message);
	    	dialog.setCancelable(true);
	        dialog.show();
    	}
    }

    /**
     * An IllegalStateException from dismissing is ignored; the reference is cleared either way.
     */
    public void dismiss() {
    	if(dialog != null) {
    		try {
		    	dialog.dismiss();
    		} catch (IllegalStateException e) {}
	    	dialog = null;
    	}
    }
}
