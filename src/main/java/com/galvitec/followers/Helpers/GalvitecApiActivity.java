/*
 * Callback that receives an API call's id, success flag and JSON reply.
 */
package com.galvitec.followers.Helpers;

import org.json.JSONObject;

public interface GalvitecApiActivity {
     void OnApiFinish(int id, boolean success, JSONObject json);
}
