/*
 * Posts one prepared log request to the logging endpoint on its own thread and drops the response.
 */
package com.ellelix.android;

import org.json.JSONObject;

class SendLogThread extends Thread {
    final ApiClient client;
    final JSONObject body;

    SendLogThread(ApiClient client, JSONObject body){
        super();
        this.client = client;
        this.body = body;
    }

    @Override
    public void run(){
        client.post("https://api.appguard.example/v1/l", body);
    }
}
