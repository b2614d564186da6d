/*
 * Turns a platform's personalised ads on or off.
 */
package com.elvatix.adunion.mads.personalize.api;

public interface IPersonalizeApi {
    void setPersonalizeEnabled(boolean enabled);
}
