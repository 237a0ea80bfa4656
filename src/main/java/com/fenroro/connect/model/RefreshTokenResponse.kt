/*
 * Gson model holding the token read from the "new_token" key.
 */
package com.fenroro.connect.model

import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(@SerializedName("new_token") var newToken: String?)
