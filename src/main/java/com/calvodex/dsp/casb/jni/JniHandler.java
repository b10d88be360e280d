/*
 * Wraps a native library that is loaded only on Windows and exposes native calls for setting path
 * permissions and reading the system name. Native failures come back through a NativeError object
 * passed into each call, and the wrappers log either that error or the result. log maps a numeric
 * level onto a java.util.logging Level for the same logger.
 */
package com.calvodex.dsp.casb.jni;

import com.calvodex.dsp.casb.conf.AgentProperty;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JniHandler{
    private static final Logger NATIVE_LOGGER = Logger.getLogger("NativeLogger");
    private static final String DLL_NAME = "CpAgent";

    static {
        try {
            if(AgentProperty.isWindows()){
                System.loadLibrary(DLL_NAME);
                // This must run after loadLibrary, because it is itself a native method.
                initializeClassIDs();
                NATIVE_LOGGER.log(Level.INFO, "Successfully loaded the DLL - {0}", DLL_NAME);
            }
            else{
                NATIVE_LOGGER.log(Level.INFO, "Skipped loading the DLL - {0}", DLL_NAME);
            }
        } catch (UnsatisfiedLinkError e) {
            NATIVE_LOGGER.log(Level.SEVERE, "Failed to load native DLL - {0} : Reason - {1}", new Object[]{DLL_NAME, e.getMessage()});
            // The error is rethrown after logging, so initialization of this class fails with it.
            throw e;
        }
    }

    private static native void initializeClassIDs();
    public static native String getSystemName(NativeError nativeError);

    public static void log(int level, String message){
        // Codes 1 to 4 map to INFO, WARNING, SEVERE and FINE, so a level of 2 logs at WARNING.
        Level l = null;
        if(level == 1)
            l = Level.INFO;
        else if (level == 2)
            l = Level.WARNING;
        else if (level == 3)
            l = Level.SEVERE;
        else if (level == 4)
            l = Level.FINE;
        NATIVE_LOGGER.log(l,message);
    }

    //apply permissions
    private static native boolean setDaclPermissionsList(String path,NativeError nativeError);
    public static void applyStandardPermissions(String path){
        NATIVE_LOGGER.info("Setting permissions on "+path);
        NativeError error = new NativeError();
        setDaclPermissionsList(path, error);
        // Success is judged only by whether the error code is still unset, not by the native
        // boolean result.
        if (error.getErrorCode() != null) {
            NATIVE_LOGGER.log(Level.SEVERE, error.toString());
        } else {
            NATIVE_LOGGER.log(Level.INFO, "Successfully set permissions on {0}", path);
        }
    }
    public static void getSystemName(){
        NativeError error = new NativeError();
        String name = getSystemName(error);
        if (error.getErrorCode() != null) {
            NATIVE_LOGGER.log(Level.SEVERE, error.toString());
        } else {
            NATIVE_LOGGER.log(Level.INFO, "The User name is : {0}",name);
        }
    }
}
