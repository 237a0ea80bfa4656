package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest: no Graph API here, so a request is answered from the
 * signed-in account's profile (the token's), which is found at "me" or "/{user id}" and gives the
 * asked "fields"; any other path finds nothing (a null JSON object). Java, as the SDK's, so callers
 * see its platform types.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback == null ? null
                : response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        // Unlike the SDK, a failed lookup carries no error here, only a null object.
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        if (accessToken == null || !(path.equals("me") || path.equals(accessToken.getUserId()))) {
            return new GraphResponse(null);
        }
        JSONObject profile = accessToken.getProfile();
        String fields = parameters.getString("fields");
        ArrayList<String> names = new ArrayList<>();
        for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (fields == null || key.equals("id") || Arrays.asList(fields.split(",")).contains(key)) names.add(key);
        }
        try {
            return new GraphResponse(new JSONObject(profile, names.toArray(new String[0])));
        } catch (JSONException e) {
            return new GraphResponse(null);
        }
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = executeAndWait();
            if (callback != null) callback.onCompleted(response);
        });
    }
}
