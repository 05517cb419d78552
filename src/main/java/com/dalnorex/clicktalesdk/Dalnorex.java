/*
 * Public static entry points for host apps. Each call is forwarded to the DalnorexCore singleton;
 * logEvent adds the USER_EVENT type, and setDevMode(true) switches the default environment to DEV.
 */
package com.dalnorex.clicktalesdk;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;

import com.dalnorex.clicktalesdk.environment.Environment;
import com.dalnorex.clicktalesdk.events.EventType;
import com.dalnorex.clicktalesdk.session.Defaults;

public class Dalnorex {

    /**
     * accessKey becomes the session API key and secretKey becomes the app id, in that order.
     */
    public static void start(Application application, String accessKey, String secretKey){
        DalnorexCore.getInstance().start(application, null, accessKey, secretKey);
    }
    public static void start(Application application, DalnorexCallback callback,String accessKey, String secretKey){
        DalnorexCore.getInstance().start(application, callback, accessKey, secretKey);
    }
    public static void logPageView(String pageName){
        DalnorexCore.getInstance().logPageView(pageName);
    }
    public static void logEvent(String event, String value){
        DalnorexCore.getInstance().logEvent(EventType.USER_EVENT, event, value);
    }
    public static void logEvent(String event){
        DalnorexCore.getInstance().logEvent(EventType.USER_EVENT, event, null);
    }
    /**
     * Passing false leaves the environment as it is; it does not switch back from DEV.
     */
    public static void setDevMode(boolean devMode){
        if(devMode){
            Defaults.environment = Environment.DEV;
        }
    }
    public static void hideView(View view){
        DalnorexCore.getInstance().hideView(view);
    }
    public static void setWebView(WebView webView){
        DalnorexCore.getInstance().setWebView(webView);
    }
    /**
     * The core skips the call when the id equals the stored one.
     */
    public static void setUsedId(String userId){
        DalnorexCore.getInstance().setUserId(userId);
    }
    public static void setGCMToken(String token){
        DalnorexCore.getInstance().setGcmToken(token);
    }

}
