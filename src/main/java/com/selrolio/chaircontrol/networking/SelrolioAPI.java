/*
 * Retrofit interface with one call, which POSTs a RegistrationRequest to api/v1/users and yields a
 * RegistrationResponse. The path is relative to the Retrofit base URL.
 */
package com.selrolio.chaircontrol.networking;

import com.selrolio.chaircontrol.models.RegistrationRequest;
import com.selrolio.chaircontrol.models.RegistrationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SelrolioAPI {
    @POST("api/v1/users")
    Call<RegistrationResponse> registerNewUser(@Body RegistrationRequest userRequest);
}
