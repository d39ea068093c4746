/*
 * Fields read from the registration reply: an integer id and a zipcode.
 */
package com.selrolio.chaircontrol.models;

public class RegistrationResponse {
    public int id;
    public String zipcode;
}
