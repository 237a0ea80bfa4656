package com.facebook.login

import com.facebook.AccessToken

/** Stand-in for the Facebook SDK's LoginResult. */
class LoginResult(val accessToken: AccessToken, val recentlyGrantedPermissions: Set<String>,
                  val recentlyDeniedPermissions: Set<String>)
