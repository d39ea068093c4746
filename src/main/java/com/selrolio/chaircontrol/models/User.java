/*
 * Carries the zipcode that a RegistrationRequest wraps for registration.
 */
package com.selrolio.chaircontrol.models;

public class User {

    private String zipcode;

    public User(String zipcode) {
        this.zipcode = zipcode;
    }
}
