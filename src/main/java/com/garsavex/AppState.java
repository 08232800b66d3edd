/*
 * Application subclass that keeps the most recent uses-left response in memory for the process; it
 * starts as null until set.
 */
package com.garsavex;

import android.app.Application;

import com.garsavex.network.api.UsesLeftResponse;

public class AppState extends Application {

    private UsesLeftResponse usesLeftResponse;

    public UsesLeftResponse getUsesLeftResponse() {
        return usesLeftResponse;
    }

    public void setUsesLeftResponse(UsesLeftResponse usesLeftResponse) {
        this.usesLeftResponse = usesLeftResponse;
    }
}
