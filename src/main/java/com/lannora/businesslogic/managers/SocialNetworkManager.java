/*
 * Fetches the social network brands and the active social networks from the server as a pair, and
 * hands both lists to the registered SocialListeners once both requests have been answered.
 * getSocialNetworks registers with ServerManager, resets a counter and sends the two requests.
 * Every return or failure of either request raises the counter; at two, the listeners are
 * notified, the counter is reset and the manager unregisters. The public lists are cleared and
 * refilled in place, so listeners always receive the same list objects.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.Context;

import com.lannora.baseobjects.SocialNetwork;
import com.lannora.baseobjects.SocialNetworkBrand;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.HashSet;

public class SocialNetworkManager implements ServerListener {
    
    //region Singleton
    /** Holds the shared reference. */
    private static SocialNetworkManager _instance;

    /** Shows the current social network brands*/
    public final ArrayList<SocialNetworkBrand> networkBrands = new ArrayList<SocialNetworkBrand>();

    /** The current social networks which is to be resolved*/
    public final ArrayList<SocialNetwork> activeNetworks = new ArrayList<SocialNetwork>();

    /**
     * The listener receives the manager's own lists, so later refreshes show up through the same
     * references it already holds.
     */
    public interface SocialListener {
        public void SocialReturned(ArrayList<SocialNetworkBrand> socialNetworkBrands, ArrayList<SocialNetwork> socialNetworks);
    }

    /** Listeners notified when both requests have returned. */
    public final HashSet<SocialNetworkManager.SocialListener> listeners = new HashSet<SocialNetworkManager.SocialListener>();

    /**
     * Counts how many of the current round's two requests have been answered, by reply or by
     * failure.
     */
    byte requestState = 0;

    /**
     * Queries the social network brands and the active social networks.
     * @param currentContext the currentContext passed on a standard android method.
     */
    public SocialNetworkManager(Context currentContext){
        // Construction starts the first fetch at once.
        this.getSocialNetworks();
    }

    /**
     * Returns the SocialNetworkManager instance.
     * @param currentContext the currentContext passed on a standard android method.
     * @return the global object
     */
    public static SocialNetworkManager getSharedObject(Context currentContext){
        // Only the first call constructs the manager and so triggers a fetch. Later calls return
        // the instance without fetching again, so a caller that needs fresh data calls
        // getSocialNetworks.
        if(_instance == null)
            _instance = new SocialNetworkManager(currentContext);
        return _instance;
    }

    //endregion

    /**
     * Gets the SocialNetworkBrands and active SocialNetworks from the server.
     */
    public void getSocialNetworks(){
        ServerManager.getSharedObject().listeners.add(this);
        // Resetting here drops the count of an earlier round that has not finished.
        requestState = 0;
        SocialNetworkBrand networkRequest = new SocialNetworkBrand();
        networkRequest.getSocialNetworkBrands();
        SocialNetwork socialNetwork = new SocialNetwork();
        socialNetwork.getActiveSocialNetworks();
    }

    @Override
    public void RequestLoading() {
    }

    /** Handles background request returning from server.*/
    @Override
    public void RequestReturned(final ServerRequest request) {

        if (request.objectName == "SocialNetworkBrand" && request.methodName == "getSocialNetworkBrands")
        {
            final ArrayList<SocialNetworkBrand> networkBrand = (ArrayList<SocialNetworkBrand>)request.result;
            // The list is cleared and refilled rather than replaced, so anyone holding the list
            // sees the new entries.
            networkBrands.clear();
            networkBrands.addAll(networkBrand);
            requestState++;
        }

        if (request.objectName == "SocialNetwork" && request.methodName == "getActiveSocialNetworks")
        {
            final ArrayList<SocialNetwork> networks = (ArrayList<SocialNetwork>)request.result;
            activeNetworks.clear();
            activeNetworks.addAll(networks);
            requestState++;
        }

        // Once both answers are in, listeners are notified once. For example, brands returned
        // gives 1, then networks returned gives 2, which triggers the notice and resets the
        // counter to 0.
        if (requestState == 2){
            notifyListeners();
            requestState = 0;
            ServerManager.getSharedObject().listeners.remove(this);
        }
    }

    /** Handles background request failing from server.*/
    @Override
    public void RequestFailed(ServerRequest request) {
        // A failed request counts as returned, so the listeners still hear of the other one.
        if (request.objectName == "SocialNetworkBrand" && request.methodName == "getSocialNetworkBrands")
        {
            // Only the counter moves on a failure. The list for the failed request keeps its
            // earlier contents, which are empty on the first round.
            requestState++;
        }
        if (request.objectName == "SocialNetwork" && request.methodName == "getActiveSocialNetworks")
        {
            requestState++;
        }

        if (requestState == 2){
            notifyListeners();
            requestState = 0;
            ServerManager.getSharedObject().listeners.remove(this);
        }
    }

    /**  Notifies the listeners that the results have now returned.  */
    public void notifyListeners(){
        // Listeners that are Activities are called on their UI thread through runOnUiThread; other
        // listeners are called directly on the thread delivering the reply.
        for (final SocialNetworkManager.SocialListener listener : listeners){
            if (listener instanceof Activity){
                final Activity activity = (Activity) listener;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.SocialReturned(networkBrands,activeNetworks);
                    }
                });
            } else {
                listener.SocialReturned(networkBrands, activeNetworks);
            }
        }
    }
}
