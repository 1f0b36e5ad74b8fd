// Stand-in for the Facebook SDK's LoginResult (com.facebook.login): what a successful login
// reports; the signed-in account is AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {
}
