package com.calletra.voiceroulette;

import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a refreshed instance ID to the server under the stored username.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Notify our app's server of the refreshed Instance ID.
        InstanceID iid = InstanceID.getInstance(this);

        //Get Username & RegId. Call server.
        String username = PreferenceManager.getDefaultSharedPreferences(this).getString(Constants.UsernameSetting, Constants.UsernameUnregistered);
        // If no USERNAME is stored, UsernameUnregistered is sent, so the server call still goes out.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("user_name", username);
            jsonObj.put("user_gcm_regid", iid.getToken(Constants.GCM_ProjectId, Constants.GCM_Scope, null));
            new CallJsonRpcTask(this).CallJSONObject("updateLoginGcmRegid", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JSONRPCException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
