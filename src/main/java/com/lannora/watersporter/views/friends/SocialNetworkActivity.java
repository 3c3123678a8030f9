/*
 * Lists the social network brands held by SocialNetworkManager, followed by one email-invitation
 * row, and sends a tap on a row to one of three screens. onResume registers with ServerManager and
 * SocialNetworkManager, then copies the manager's brand and active-network lists into this
 * activity's fields. If the manager has no brands yet, it shows a progress dialog until
 * SocialReturned delivers them; onPause unregisters. The nested adapter reads those two lists
 * directly for every row. A tapped brand that is already active opens its friends list, an
 * inactive brand fetches its sign-in URL, which RequestReturned opens in SocialWebViewActivity,
 * and the email row opens EmailInvitationActivity.
 */
package com.lannora.watersporter.views.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.SocialNetwork;
import com.lannora.baseobjects.SocialNetworkBrand;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SocialNetworkManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.ArrayList;

public class SocialNetworkActivity extends LannoraActivity implements ServerListener,  SocialNetworkManager.SocialListener, AdapterView.OnItemClickListener {

	/**
	 * Rows of the list in display order; the adapter's count and positions index this list, and
	 * its last entry is the Id -1 email row added by addStaticMenuOptions.
	 */
	protected ArrayList<SocialNetworkBrand> networkBrands = new ArrayList<SocialNetworkBrand>();
	/**
	 * Networks already linked; a brand whose Id equals one of these SocialNetworkId values counts
	 * as active, both for the tap action and for showing the delete button.
	 */
	protected ArrayList<SocialNetwork> activeNetworkBrands = new ArrayList<SocialNetwork>();


	ListView socialFriends;
	/**
	 * Written on each tap of a brand and read later in RequestReturned, because the URL response
	 * gives no way back to the tapped row.
	 */
	String socialNetworkId;
	SocialFriendAdapter socialfriendAdapter;

	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selectedTab = 1;

		setContentView(R.layout.a_socialnetwork);

		socialFriends = (ListView) findViewById(R.id.socialmyList);

		progressDialog = new ProgressDialog(this);

		socialfriendAdapter = new SocialFriendAdapter(this);

		socialFriends.setAdapter(socialfriendAdapter);

		socialFriends.setClickable(true);
		socialFriends.setItemsCanFocus(true);

		//
		// Click event for single list row
		//

		socialFriends.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

		// Stored before the request is sent so RequestReturned can pass the same id on to
		// SocialWebViewActivity.
		socialNetworkId = String.valueOf(networkBrands.get(position).Id);


		SocialNetworkBrand selectedBrand = networkBrands.get(position);

		// Id -1 marks the static email-invitation row, which stands for no server-side network.
		if(selectedBrand.Id != -1)
		{
			boolean found = false;

			// Linear search by id; the break stops at the first active entry that matches.
			for(SocialNetwork activeNetworkItem : activeNetworkBrands) {

				if(activeNetworkItem.SocialNetworkId == networkBrands.get(position).Id) {

					found = true;

					Intent viewSocial = new Intent(this, SocialFriendsActivity.class);

					viewSocial.putExtra("socialNetworkId", activeNetworkItem.SocialNetworkId);

					startActivity(viewSocial);

					break;

				}
			}

			// An inactive brand needs sign-in first. Its URL is fetched and the answer comes back
			// through RequestReturned, which dismisses this dialog; RequestFailed dismisses it
			// too.
			if(found == false) {

				progressDialog.show(0, getResources().getString(R.string.Opening_URL));

				SocialNetworkBrand urlRequest = new SocialNetworkBrand();
				urlRequest.getURL(String.valueOf(networkBrands.get(position).Id));
			}
		}

		else
		{

			Intent viewEmailActivity = new Intent(this, EmailInvitationActivity.class);
			startActivity(viewEmailActivity);

		}

	}

	@Override
	public void RequestReturned(ServerRequest request) {

		//Here the authentication URL of the selected social network has been returned

		if(request.objectName == "SocialNetworkBrand" && request.methodName == "getURL") {

			progressDialog.dismiss();

			// The result is read as a list of brands, and only the first entry's AuthenticationURL
			// is used.
			ArrayList<SocialNetworkBrand> networkBrand = (ArrayList<SocialNetworkBrand>)request.result;


			Intent viewSocial = new Intent(this, SocialWebViewActivity.class);

			viewSocial.putExtra("selectedSocial", networkBrand.get(0).AuthenticationURL);
			viewSocial.putExtra("socialNetworkId", socialNetworkId);

			startActivity(viewSocial);

		}

	}

	@Override
	public void RequestFailed(ServerRequest request) {

		if(request.objectName == "SocialNetworkBrand" && request.methodName == "getURL") {

			progressDialog.dismiss();

		}

	}

	@Override
	public void RequestLoading() {

	}

	/**
	 * Appends a row with Id -1 after the server brands; both refill paths clear the list first, so
	 * the row stays last and appears once.
	 */
	private void addStaticMenuOptions()
	{

		//
		// Static menu option for social friends
		//

		SocialNetworkBrand staticOption = new SocialNetworkBrand();
		staticOption.Id = -1;
		staticOption.Name = getResources().getString(R.string.Email_Invitation);

		networkBrands.add(staticOption);

	}

	@Override
	public void onPause(){
		// Unregistered while paused so this activity receives no server or manager callbacks until
		// onResume adds it back.
		ServerManager.getSharedObject().listeners.remove(this);
		SocialNetworkManager.getSharedObject(this).listeners.remove(this);

		super.onPause();
	}

	@Override
	public void onResume(){
		// Listeners are added before the manager's data is checked, so a load still in progress
		// can still report to SocialReturned.
		ServerManager.getSharedObject().listeners.add(this);
		SocialNetworkManager.getSharedObject(this).listeners.add(this);

		// A null brand list means the manager hasn't loaded yet; dialog id 1 stays up until
		// SocialReturned dismisses it.
		if (SocialNetworkManager.getSharedObject(this).networkBrands != null) {

			networkBrands.clear();

			networkBrands.addAll(SocialNetworkManager.getSharedObject(this).networkBrands);
			activeNetworkBrands.clear();
			activeNetworkBrands.addAll(SocialNetworkManager.getSharedObject(this).activeNetworks);
			addStaticMenuOptions();

			socialfriendAdapter.notifyDataSetChanged();
		}
		else {
			progressDialog.show(1, getResources().getString(R.string.Loading_SocialFriends));
		}

		super.onResume();
	}

	//Called by the social network manager with the loaded social networks
	@Override
	public void SocialReturned(
			ArrayList<SocialNetworkBrand> networkBrands,
			ArrayList<SocialNetwork> activeNetworkBrands) {

		//
		// Clear the members from networkBrands Arrays
		//

		this.networkBrands.clear();
		this.activeNetworkBrands.clear();

		//
		// Copy the networkBrands objects into the member lists
		//

		for(SocialNetwork activeNetworkBrandItem : activeNetworkBrands) {

			this.activeNetworkBrands.add(activeNetworkBrandItem);

		}

		for(SocialNetworkBrand networkBrandItem : networkBrands) {

			this.networkBrands.add(networkBrandItem);

		}

		// Both lists were rebuilt from scratch, so the email row must be appended again to stay
		// the last row.
		addStaticMenuOptions();

		// Notify the data set changes to the list

		socialfriendAdapter.notifyDataSetChanged();

		// Also closes the loading dialog that onResume shows when no data was available.
		progressDialog.dismiss();
	}

	/**
	 * Static nested class holding an explicit activity reference. Every call reads the activity's
	 * current lists, so notifyDataSetChanged is enough after they change.
	 */
	static class SocialFriendAdapter extends BaseAdapter{

		SocialNetworkActivity activity;

		public SocialFriendAdapter(SocialNetworkActivity aActivity) {

			super();

			activity = aActivity;
		}

		public int getCount() {
			return activity.networkBrands.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the brand; brands are looked up in
			// networkBrands by position, as onItemClick does.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View myView;

			final SocialNetworkBrand networkBrand = activity.networkBrands.get(position);

			if (convertView == null) {

				// Rows are recycled through convertView, so every property below is set on each
				// call, not only when a row is inflated.
				myView = activity.getLayoutInflater().inflate(R.layout.a_socialnetwork_item, null);

			} else {

				myView = convertView;

			}

			//Here we set the text for Social Network Icon
			TextView socialName = (TextView) myView.findViewById(R.id.socialicon_text);
			socialName.setText(networkBrand.Name);

			//Here we set the image for Social Network Icon
			ImageView socialImage = (ImageView) myView.findViewById(R.id.socialicon_image);

			Button socialdelete = (Button) myView.findViewById(R.id.btnsocial_delete);

			if(networkBrand.Id == -1){

				// The email row has no image object, so a system drawable is used instead.
				socialImage.setImageResource(android.R.drawable.ic_menu_send);

			}
			else{
				Bitmap photoData = LannoraImageManager.getSharedObject(activity).getImageById(networkBrand.LannoraImageObjectId);
				socialImage.setImageBitmap(photoData);
			}

			//Here we check whether this social network is active
			boolean found = false;

			// No break here: the loop runs over all active networks and sets found if any of them
			// matches.
			for(SocialNetwork activeNetworkItem : activity.activeNetworkBrands) {

				if(activeNetworkItem.SocialNetworkId == networkBrand.Id) {
					found = true;
				}

			}

			//Here we show the delete button only for active social networks
			if (!found){

				socialdelete.setVisibility(View.GONE);

			}
			else{

				// Visibility is set in both branches because a recycled row may still carry the
				// previous row's state.
				socialdelete.setVisibility(View.VISIBLE);
			}


			//Click Listener for delete button means delete this social network after confirmation

			socialdelete.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {

					// Only the Yes button deletes; the No button has a null listener, so it just
					// closes the dialog.
					AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
					alertbox.setMessage(R.string.Are_You_Sure);
					alertbox.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {

									//call the server API for deleting the social network.

									SocialNetwork deleteRequest = new SocialNetwork();
									// The delete request is sent without waiting for its reply,
									// and the local removal below happens right away.
									deleteRequest.deleteSocialNetwork(String.valueOf(networkBrand.Id));

									//search the activeNetwork for this item and delete it from manager

									for(SocialNetwork socialNetwork : activity.activeNetworkBrands) {
										if(socialNetwork.SocialNetworkId == (networkBrand.Id)) {

											// Removes the entry from the manager's list, not from
											// this activity's copy; the break stops after the
											// first match.
											SocialNetworkManager.getSharedObject(activity).activeNetworks.remove(socialNetwork);

											break;

										}
									}
									// Tells the manager's listeners, which include this activity
									// between onResume and onPause, that the manager's data
									// changed.
									SocialNetworkManager.getSharedObject(activity).notifyListeners();
								}
							});

					alertbox.setNegativeButton(R.string.No, null);
					alertbox.show();
				}
			});
			return myView;
		}

	}
}
