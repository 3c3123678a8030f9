/*
 * Maps type value strings to numeric keys for each object name, filled from the server's
 * aggregated object types and copied into the local database. The private constructor registers
 * with ServerManager and requests the types. RequestReturned fills the in-memory map and saves
 * every row in one transaction, while RequestFailed schedules a retry after 30 seconds on a Timer.
 * getTypeName and getTypeValue read the in-memory map when it has the object name and otherwise
 * query the database, using the context passed most recently to getSharedObject.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lannora.baseobjects.AggregatedObjectType;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queries several additional types such as AggregatedObjectType
 */
public class TypeManager implements ServerListener {

    /** Holds the shared reference. */
    private static TypeManager _instance;

    /**
     * The outer key is the object name and the inner map goes from value string to key. For
     * example, an inner entry mapping some value to 3 makes getTypeValue return 3 for that value
     * and getTypeName return that value for 3.
     */
    private final HashMap<String, HashMap<String, Long>> typeValues = new HashMap<String, HashMap<String, Long>>();

    /**
     * Used only to delay retries after a failed type request, and cancelled after a successful
     * reply.
     */
    Timer timer;

    //region Singleton
    /**
     * Queries several additional types such as AggregatedObjectType
     */
    private TypeManager(){

        // Registration comes before the request on the following lines, so its reply or failure
        // reaches this object.
        ServerManager.getSharedObject().listeners.add(this);
        timer = new Timer();
        AggregatedObjectType typeRequest = new AggregatedObjectType();
        typeRequest.getAggregatedObjectTypes();
        System.out.println("PrivateConstruc::TypeManager");

    }

    /**
     * Returns the TypeManager instance.
     * @param currentContext the currentContext passed on a standard android method.
     * @return the global object
     */
    public static TypeManager getSharedObject(Context currentContext){

        if(_instance == null)
            _instance = new TypeManager();
        // Each call replaces the stored context, so database lookups use whichever context was
        // passed last.
        _instance.setContext(currentContext);
        return _instance;
    }

    private Context context;
    private void setContext(Context context){
        this.context = context;
    }

    //endregion

    public synchronized String getTypeName(String objectName, long key) {

        /** Looks up the type name for a key, from memory or else from the database. */

        HashMap<String, Long> objectMap = typeValues.get(objectName);

        // When a map exists for the object name, it is searched by value; a key it lacks returns
        // "-1" without a database query.
        if (objectMap != null) {

            Set<Map.Entry<String, Long>> ent = objectMap.entrySet();
            Iterator<Map.Entry<String, Long>> iter = ent.iterator();

            while (iter.hasNext()) {
                Map.Entry<String, Long> e = iter.next();
                // getValue returns a Long and key is a long, so the Long is unboxed and the two
                // numbers are compared.
                if (e.getValue() == key)
                    return e.getKey();
            }
        } else {
            AggregatedObjectType query = new AggregatedObjectType();
            ArrayList<AggregatedObjectType> result = null;
            try {
                // Exceptions from getFromDb are printed and leave result null, which leads to
                // "-1".
                result = query.getFromDb(this.context, "ObjectName = ? AND Key = ?", new String[]{objectName, String.valueOf(key)});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            if (result != null)
                if (!result.isEmpty())
                    return result.get(0).Value;
        }
        // "-1" as text means neither the map nor the database had the key.
        return "-1";
    }

    public synchronized long getTypeValue(String objectName, String value){

        // -1 is returned when neither the map nor the database has the value.
        long typeKey = -1;
        HashMap<String, Long> objectMap = typeValues.get(objectName);

        // The database is consulted only when no map exists for the object name, that is, before
        // any server reply for it has been handled.
        if (objectMap == null) {

            AggregatedObjectType query = new AggregatedObjectType();
            ArrayList<AggregatedObjectType> result = null;

            try {
                result = query.getFromDb(this.context,"ObjectName = ? AND value = ?", new String[] { objectName, value });
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            if (result != null)
                if (!result.isEmpty())
                    typeKey = result.get(0).Key;
        } else {
            Long typeValue = objectMap.get(value);
            if (typeValue != null)
                typeKey = typeValue;
        }
        return typeKey;
    }

    /** Handles background request returning from server.*/
    @Override
    public void RequestReturned(ServerRequest request) {

        if (request.objectName == "AggregatedObjectType" && request.methodName == "getAggregatedObjectTypes") {

            // One transaction wraps every Save, so the rows are committed together. Any exception
            // skips setTransactionSuccessful and rolls back the database rows, but map entries
            // added before the error stay in memory.
            SQLiteDatabase sqdb = DatabaseManager.getSharedObject(context).getWritableDatabase();
            sqdb.beginTransaction();

            try {

                final ArrayList<AggregatedObjectType> types = (ArrayList<AggregatedObjectType>) request.result;

                for (AggregatedObjectType type : types) {

                    HashMap<String, Long> objectMap = typeValues.get(type.ObjectName);

                    if (objectMap == null) {
                        objectMap = new HashMap<String, Long>();
                        typeValues.put(type.ObjectName, objectMap);
                    }

                    // A value repeated under the same object name overwrites its key, so the last
                    // row wins.
                    objectMap.put(type.Value, new Long(type.Key));
                    type.Save(sqdb);
                }

                sqdb.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                sqdb.endTransaction();
            }

            // After cancel, the Timer accepts no new tasks; this happens only once the types have
            // arrived.
            timer.cancel();
            ServerManager.getSharedObject().listeners.remove(this);
        }
    }

    /** Handles background request failing from server.*/
    @Override
    public void RequestFailed(ServerRequest request) {
        /** Retry get AggregatedObjectTypes in 30 seconds */
        if (request.objectName == "AggregatedObjectType" && request.methodName == "getAggregatedObjectTypes")
        {
            // Each failure schedules one retry 30000 ms later. A retry that fails again schedules
            // another, so attempts repeat until one succeeds.
            timer.schedule(new RemindTask(), 30000);
        }
    }

    @Override
    public void RequestLoading() {
    }

    /**
     * Runs on the Timer's thread and only resends the request; the reply comes back through
     * RequestReturned or RequestFailed like the first one.
     */
    class RemindTask extends TimerTask {
        public void run() {
            AggregatedObjectType typeRequest = new AggregatedObjectType();
            typeRequest.getAggregatedObjectTypes();
        }
    }
}
