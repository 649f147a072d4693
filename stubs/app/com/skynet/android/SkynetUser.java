// Stand-in for the sign-in SDK: a signed-in user (the stand-in never signs one in).
package com.skynet.android;

public class SkynetUser {
}
