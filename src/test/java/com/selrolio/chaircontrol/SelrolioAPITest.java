/*
 * Builds a Retrofit client for SelrolioAPI against a local MockWebServer whose RegistrationServer
 * dispatcher answers registrations, then registers two users one after the other. Each reply must
 * echo the zipcode it was sent, and the ids must differ; the dispatcher counts ids up from 1, so
 * here they are 1 and 2.
 */
package com.selrolio.chaircontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selrolio.chaircontrol.models.RegistrationRequest;
import com.selrolio.chaircontrol.models.RegistrationResponse;
import com.selrolio.chaircontrol.models.User;
import com.selrolio.chaircontrol.networking.SelrolioAPI;
import com.selrolio.chaircontrol.stubs.RegistrationServer;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SelrolioAPITest {

    @Test
    public void registeredUsersGetTheirOwnIdsAndZipcodes() throws Exception {
        // Try-with-resources shuts the server down even when an assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new RegistrationServer());
            server.start();
            // The base URL is the setting: here the stand-in on this machine.
            final SelrolioAPI api = new Retrofit.Builder()
                    .baseUrl(server.url("/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SelrolioAPI.class);

            // execute runs the call on the test thread; a reply that is not a success gives a null
            // body and the zipcode read below fails.
            final RegistrationResponse first = api.registerNewUser(new RegistrationRequest(new User("30301"))).execute().body();
            final RegistrationResponse second = api.registerNewUser(new RegistrationRequest(new User("94110"))).execute().body();
            assertEquals("30301", first.zipcode);
            assertEquals("94110", second.zipcode);
            assertNotEquals(first.id, second.id);
        }
    }
}
