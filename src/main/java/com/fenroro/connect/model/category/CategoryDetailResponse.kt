/*
 * Holds a category detail reply: metadata plus a Data block of category fields, its services and
 * its doctors, which reuse DoctorResponse.Data. No property carries SerializedName, so JSON keys
 * must match property names exactly, hence snake_case names such as short_description.
 */
package com.fenroro.connect.model.category

import com.fenroro.connect.model.Metadata
import com.fenroro.connect.model.doctor.DoctorResponse

data class CategoryDetailResponse (
    var data : Data? = null,
    var metadata : Metadata? = null

) {

    data class Data (

        var id : Int? = null,
        var order : Int? = null,
        var name : String? = null,
        var description : String? = null,
        var image : String? = null,
        var status : Boolean? = null,
        var services : List<Service>? = null,
        var doctors : List<DoctorResponse.Data>? = null

    ) {

        /**
         * Both price and loyalty_percentage are Strings, so callers must parse them before doing
         * arithmetic.
         */
        data class Service (

            var id : Int? = null,
            var name : String? = null,
            var short_description : String? = null,
            var image : String? = null,
            var order : Int? = null,
            var loyalty_percentage : String? = null,
            var price : String? = null,
            var status : Boolean? = null

        )
    }
}
