package com.meltatra.iabs.iabsapi;

/**
 * A user profile of the store. The profiles themselves are entries of the profile book, read
 * and written as XML elements through PersonalStore.getProfile and modifyProfile.
 */
public class Profile {
}
