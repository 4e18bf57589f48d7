// Stand-in for the Facebook SDK's LoginResult: what a successful login delivers (none succeeds here).
package com.facebook.login;

public class LoginResult {
}
