// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the error GraphApi calls declare.
package com.easy.facebook.android.error;

public class EasyFacebookError extends Exception {
}
