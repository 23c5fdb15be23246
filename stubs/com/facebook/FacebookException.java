// Stand-in for the Facebook SDK's com.facebook.FacebookException: a Facebook login error (the stand-in raises none).
package com.facebook;

public class FacebookException extends RuntimeException {
}
