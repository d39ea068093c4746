/*
 * Request body wrapping the User sent to the registration endpoint.
 */
package com.selrolio.chaircontrol.models;

public class RegistrationRequest {

    private User user;

    public RegistrationRequest(User user) {
        this.user = user;
    }
}
