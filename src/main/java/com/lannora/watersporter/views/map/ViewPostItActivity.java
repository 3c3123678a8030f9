/*
 * Shows a single post-it, looked up by the "ObjectId" extra, as message, user name and date labels
 * in a marker-style font. The screen registers with the shared ServerManager listener list before
 * calling PostIt.getPostIt, and the result arrives asynchronously in RequestReturned, which fills
 * the labels. A reply or failure removes the screen from the list and closes the progress dialog.
 * The close button finishes the activity, and onDestroy removes the listener in case no reply
 * came.
 */
package com.lannora.watersporter.views.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannora.baseobjects.PostIt;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class ViewPostItActivity extends Activity implements ServerListener, View.OnClickListener {
    private ProgressDialog progressDialog;

    private TextView lblMessage;
    private TextView lblUsername;
    private TextView lblDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_viewpostit);
        // Typeface.createFromAsset throws a runtime exception if the font file is missing from
        // assets.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "MarkerFelt.ttf");

        lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblMessage.setTypeface(tf);
        // Labels start blank so nothing stale shows before the reply.
        lblMessage.setText("");

        lblDate = (TextView) findViewById(R.id.lblDate);
        lblDate.setTypeface(tf);
        lblDate.setText("");

        lblUsername = (TextView) findViewById(R.id.lblUsername);
        lblUsername.setTypeface(tf);
        lblUsername.setText("");

        // Registered before the request is sent, so the reply cannot arrive while the screen is
        // not listening.
        ServerManager.getSharedObject().listeners.add(this);

        progressDialog = new ProgressDialog(this);
        PostIt myPostIt = new PostIt();
        Intent intent = this.getIntent();

        // A missing extra sends "0"; the id travels as a string.
        myPostIt.getPostIt("" + intent.getLongExtra("ObjectId", 0));
        progressDialog.show(0, getResources().getString(R.string.Please_wait));

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

        System.gc();
    }

    @Override
    public void onClick(View v) {
        // Only btnClose is wired to this listener, so any click here means close.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closed before the answer came: the screen leaves the shared listener list.
        ServerManager.getSharedObject().listeners.remove(this);
        super.onDestroy();
    }


    /*****************************************************************
     * ServerListener
     *****************************************************************/

    @Override
    public void RequestLoading() { }

    @Override
    public void RequestReturned(ServerRequest request) {
        // Only the getPostIt reply for PostIt is handled; replies meant for other screens pass
        // through untouched.
        if (request.objectName == "PostIt" && request.methodName == "getPostIt") {
            progressDialog.dismiss();
            ServerManager.getSharedObject().listeners.remove(this);

            @SuppressWarnings("unchecked")
            ArrayList<PostIt> postits = (ArrayList<PostIt>) request.result;

            if (postits.size() > 0) {
                PostIt myPostIt = postits.get(0);
                lblMessage.setText(myPostIt.Message);
                // Without a user, the name label stays blank.
                if (myPostIt.User != null) {
                    lblUsername.setText(myPostIt.User.UserName);
                }
                // Formats the creation time with short date and time styles in the device's
                // default locale.
                lblDate.setText(java.text.DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(myPostIt.CreatedAt));
            }
        }
    }

    @Override
    public void RequestFailed(ServerRequest request) {
        // On failure the labels stay blank and the user can only close the screen.
        if (request.objectName == "PostIt" && request.methodName == "getPostIt") {
            progressDialog.dismiss();
            ServerManager.getSharedObject().listeners.remove(this);
        }
    }
}
