package com.fenroro.connect.utils

object StringUtil {

    /**
     * Joins a path from the server to the CDN base, e.g. ("https://cdn/x/", "/a.png") gives
     * "https://cdn/x/a.png". A path that is already a full URL, or has no CDN to join, is kept.
     */
    fun getUrl(cdn: String?, path: String?): String? {
        if (path.isNullOrEmpty()) return null
        if (cdn.isNullOrEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path
        // Trimming both sides leaves exactly one slash between the base and the path.
        return cdn.trimEnd('/') + "/" + path.trimStart('/')
    }
}
