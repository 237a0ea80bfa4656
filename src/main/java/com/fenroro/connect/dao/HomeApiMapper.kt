/*
 * Builds the home screen sections from a home response: special offers, service categories and
 * specialities, always in that order. Each block is added only when its list is present and
 * non-empty, after each item's image is resolved against the response's CDN through
 * StringUtil.getUrl. Images are rewritten in place on the response's own objects, so each section
 * holds those same objects.
 */
package com.fenroro.connect.dao

import android.util.Log

import com.fenroro.connect.R
import com.fenroro.connect.model.home.HomeResponse
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.ui.main.home.HomeSection
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

object HomeApiMapper : Function<HomeResponse, List<HomeSection<*>>> {
    override fun apply(response: HomeResponse): List<HomeSection<*>> {
        // Only logs the running thread's name; it has no effect on the result.
        Log.d("HomeApi", "Thread => ${Thread.currentThread().name}")
        val sections = ArrayList<HomeSection<*>>()
        val data = response.data
        val cdn = response.metadata?.cdn
        (data?.specialOffers)?.takeUnless { offers -> offers.isEmpty() }?.apply {
            // The takeUnless guard turns an empty list into null, so the rest of the chain is
            // skipped and no empty section is added.
            forEach { offer ->
                offer.image = StringUtil.getUrl(cdn, offer.image)
            }
        }?.also { offers ->
            HomeSection<HomeResponse.Data.SpecialOffer>(
                R.id.special_offers,
                "What's new"
            )
                .apply { list = offers }
                .also { section -> sections.add(section) }
        }
        // Same pattern as the offers: a missing or empty category list adds no section.
        data?.serviceCategories?.takeUnless { categories ->
            categories.isEmpty()
        }?.apply {
            forEach { category ->
                category.image = StringUtil.getUrl(cdn, category.image)
            }
        }?.also { categories ->
            HomeSection<ServiceCategory>(R.id.service_categories, "Service Categories")
                .apply { list = categories }
                .also { section -> sections.add(section) }
        }
        data?.specialities?.takeUnless { specialities ->
            specialities.isEmpty()
        }?.apply {
            forEach { speciality ->
                speciality.image = StringUtil.getUrl(cdn, speciality.image)
            }
        }?.also { specialities ->
            HomeSection<SpecialityResponse.Data>(R.id.speciality_section, "Specialities")
                .apply { list = specialities }
                .also { section -> sections.add(section) }
        }
        // Missing data gives an empty list rather than an error; for example, empty offers, two
        // categories and null specialities give one section.
        return sections
    }
}
