/*
 * Table names, kept as compile-time constants so they can appear inside DAO query strings.
 */
package com.fenroro.connect.dao.db

object DBConstants {
    const val TABLE_USER_DETAIL = "user_detail"
    const val TABLE_APP_CONFIG = "app_config"
}
