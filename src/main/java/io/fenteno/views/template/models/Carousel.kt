package io.fenteno.views.template.models

import com.squareup.moshi.JsonClass

/**
 * Pages of tiles, with a page control; [interval] is in milliseconds.
 */
@JsonClass(generateAdapter = true)
class Carousel(
    val pageControl: PageControl? = null,
    val spaceBetweenTiles: Int? = null,
    val bounces: Boolean? = null,
    val pageControlPosition: String? = null,
    val tileWidth: String? = null,
    val autoplay: Boolean? = null,
    val interval: Long? = null,
    val infinite: Boolean? = null
) : ParentComponent()
