/*
 * Wraps the fused location provider and the runtime location-permission flow for Lua, using static
 * state that setActivity must create first. Fixes can come from three paths: continuous updates
 * started and stopped under the isListening guard, a last-known lookup, and a one-shot current
 * lookup. All three write the single cached mLocation, which getLocationLatLonString returns as
 * "lat lon". requestLocationPermission stores a Lua handler, and the permission-result hook calls
 * it once when any requested location permission is granted.
 */
package com.pelvador.location;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class GoogleLocationApi {

    private  static final String TAG = "GoogleLocationApi";

    /**
     * Used for permission checks and as the lifecycle owner of the activity-scoped success
     * listeners.
     */
    public static Activity mActivity;

    /**
     * Built once in setActivity; the other methods use these objects directly, so calling them
     * first throws a NullPointerException.
     */
    private static FusedLocationProviderClient mFusedLocationClient;
    private static LocationRequest mLocationRequest;
    private static LocationCallback mLocationCallback;

    /**
     * Newest fix from any of the three paths, with the last writer winning; stays null until the
     * first fix arrives.
     */
    private static Location mLocation;
    /**
     * Turns true only when the update request task completes successfully, not when
     * startLocationUpdates is called.
     */
    private static boolean isListening = false;

    public static void setActivity(Activity _activity){
        mActivity = _activity;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(_activity);
        //注意! : 这个权限需要用户自己判断.

        //1.初始化.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); //设置精度
        // The interval values are milliseconds: 90000 asks for a fix about every 90 s, while 15000
        // lets updates arrive as often as every 15 s.
        mLocationRequest.setInterval(90000); //设置刷新频率

        mLocationRequest.setFastestInterval(15000);
        // Fixes less than 10 metres from the last one delivered are not reported.
        mLocationRequest.setSmallestDisplacement(10);

        // Kept in a field so that the same instance can be passed to removeLocationUpdates later.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onHandleLocationUpdateCallback(locationResult);
            }
        };

    }

    private static void onHandleLocationUpdateCallback(LocationResult locationResult) {
        if (locationResult == null) {
            return;
        }
        // One result can batch several fixes in order from oldest to newest, so after the loop the
        // cache holds the newest non-null one.
        for (Location bestLocation : locationResult.getLocations()) {
            if(bestLocation != null){
                mLocation = bestLocation;
                Log.d(TAG, "Update Tude.LAT >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + bestLocation.getLatitude());
                Log.d(TAG, "Update Tude.LONG >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + bestLocation.getLongitude());

            }
        }
    }


    public  static void startLocationUpdates(){
        if(isListening) return;

        // Updates are delivered on the main looper, so the callback runs on the UI thread.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    isListening = true;
                    Log.d(TAG, "requestLocationUpdates >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> SUCC.YYY" );
                } else{
                    // The flag stays false after a failure, so a later call tries again.
                    isListening = false;
                    Log.d(TAG, "requestLocationUpdates >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> FAIL.XXX" );
                }
            }
        });
    }

    public  static void stopLocationUpdates(){
        if(!isListening) return;

        // Cleared before removal, so a second stop call returns early.
        isListening = false;
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    public static String getLocationLatLonString(){
        if(mLocation!=null){
            // Plain double concatenation, for example latitude 51.5 and longitude -0.12 give "51.5
            // -0.12"; "0 0" is returned when there is no fix yet.
            return mLocation.getLatitude() + " " + mLocation.getLongitude();
        }else{
            return "0 0";
        }
    }

    public static void reqLastLocationByFused(){
        // The success listener is scoped to the activity, so it is removed when the activity
        // stops; a null location means the provider has no cached fix, and the cache is left
        // unchanged.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(mActivity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location != null){
                    mLocation = location;
                    Log.d(TAG, "Succ Get LastKonw Tude.LAT >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + location.getLatitude() );
                    Log.d(TAG, "Succ Get LastKonw Tude.LONG >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + location.getLongitude());
                }              }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure( @NonNull Exception e) {
                Log.d(TAG, "Failure trying to get last location: " + e.getMessage() );
            }
        }).addOnCompleteListener(mActivity, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                Log.d(TAG, "Complete trying to get last location: " + task.isSuccessful() );

                // getResult() throws on a failed task
                if(task.isSuccessful() && task.getResult() == null) {
                    Log.d(TAG, "Complete trying to get last location Result is NULL !" );
                }

                if(task.getException() != null) {
                    Log.d(TAG, "Complete trying to get last location Exception: " + task.getException().getMessage() );
                }
            }
        });

    }


    //单次获取当前定位
    public static void execOnceCalcLocationByFused(){
        // Balanced-power priority asks for a lower-accuracy fix than the continuous updates; with
        // a null cancellation token the lookup runs until it completes.
        mFusedLocationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null) //TODO: 不知道需不需要 取消.
                .addOnSuccessListener(mActivity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if(location != null){
                            mLocation = location;
                            Log.d(TAG, "Succ Get Current Tude.LAT >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + location.getLatitude() );
                            Log.d(TAG, "Succ Get Current Tude.LONG >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + location.getLongitude());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure( @NonNull Exception e) {
                        Log.d(TAG, "Error trying to Get Current location: " + e.getMessage() );
                    }
                }).addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        Log.d(TAG, "Complete trying to Get Current location: " + task.isSuccessful() );

                        // getResult() throws on a failed task
                        if(task.isSuccessful() && task.getResult() == null) {
                            Log.d(TAG, "Complete trying Get Get Current location Result is NULL !" );
                        }

                        if(task.getException() != null) {
                            Log.d(TAG, "Complete trying to Get Current location Exception: " + task.getException().getMessage() );
                        }
                    }
                })
        ;
    }


    //手动 - 检测系统位置权限是否已经获取
    public static boolean isLocationPermission(){
        // Both coarse and fine must be granted; if the user allows only approximate location, this
        // returns false.
        if (ActivityCompat.checkSelfPermission(mActivity, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Passed to requestPermissions and matched in onLocationPermissionsResultCallback, so that
     * results of other permission requests are ignored.
     */
    public final static int RQ_PERMISSION_CODE = 20220905;
    /**
     * Lua handle for the pending permission request; 0 means none.
     */
    public static int permissionGrantluaCallBack = 0;
    //让用户确认位置权限
    public static void requestLocationPermission(int luafun){
        permissionGrantluaCallBack = luafun;

        // The answer arrives later through the activity's permission-result callback; this class
        // sees it only when that is passed to onLocationPermissionsResultCallback.
        ActivityCompat.requestPermissions(mActivity, new String[]{permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION}, RQ_PERMISSION_CODE);
    }

    public static void onLocationPermissionsResultCallback(int requestCode, int[] grantResults){
        Log.d(TAG, "onRequestPermissionsResultCallback ==============="+ requestCode);
        Log.d(TAG, "onRequestPermissionsResultCallback ==============="+ grantResults.length);

        if(requestCode == RQ_PERMISSION_CODE){
            // Fires on the first granted entry, so granting only the coarse permission still calls
            // Lua: [GRANTED, DENIED] triggers the call. [DENIED, DENIED], or an empty array from a
            // dismissed dialog, calls nothing and keeps the handler stored.
            for(int cur:grantResults){
                if(cur == PackageManager.PERMISSION_GRANTED){//允许 （跳出循环）
                    Log.d(TAG, "onRequestPermissionsResultCallback =============== Granted OK!!");
                    onPermissionGrantedLuaFuncCallback();
                    return;
                }
            }
        }
    }

    private static void onPermissionGrantedLuaFuncCallback() {

        Log.d(TAG, " onLuaFuncCallback >>>>>>>>>>>>>>>>> :"+ permissionGrantluaCallBack);

        // No handler stored means there is nothing to call.
        if(permissionGrantluaCallBack == 0) return;

        // This is one-shot: it runs on the GL thread, where Lua runs, passes an empty string, then
        // releases the handler and clears it to 0.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // The empty string carries no data; Lua learns only that a grant happened, since a
                // denial never calls it.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(permissionGrantluaCallBack, "");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(permissionGrantluaCallBack);
                permissionGrantluaCallBack = 0;
            }
        });


    }

    //Google Play Service 可用状态码. 可用，需要更新等.
    public static int checkGoogleServiceAvaild(){
        // Returns a ConnectionResult status code, where 0 (SUCCESS) means Google Play services are
        // ready to use.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
    }

}
