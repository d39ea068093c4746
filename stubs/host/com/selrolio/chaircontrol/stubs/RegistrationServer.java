/*
 * Stand-in for the registration server behind BuildConfig.BASE_URL, which can't be had here. It
 * runs on mockwebserver: POST /api/v1/users with a RegistrationRequest's JSON gets a new id for
 * each user, counting up from 1, and the zipcode it was sent; any other request gets 404.
 */
package com.selrolio.chaircontrol.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class RegistrationServer extends Dispatcher {
    private int lastId;

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod()) || !"/api/v1/users".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        final JsonObject user = JsonParser.parseString(request.getBody().readUtf8())
                .getAsJsonObject().getAsJsonObject("user");
        final JsonObject reply = new JsonObject();
        reply.addProperty("id", ++lastId);
        reply.add("zipcode", user.get("zipcode"));
        return new MockResponse().setResponseCode(201)
                .setHeader("Content-Type", "application/json")
                .setBody(reply.toString());
    }
}
