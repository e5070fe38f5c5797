// Stand-in for Capacitor's Plugin base class: the activity that BridgeActivity hands in.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Activity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void handleOnDestroy() {
    }
}
