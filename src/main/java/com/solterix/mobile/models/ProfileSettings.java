/*
 * Serializable holder for a single public string field, LastProfile.
 */
package com.solterix.mobile.models;

import java.io.Serializable;

public class ProfileSettings implements Serializable
{
    private static final long serialVersionUID = -8306052840044280933L;


    public String   LastProfile;


}
