/*
 * Wraps Glide requests that fill an ImageView from a URL string, a drawable resource id, a Uri or
 * a Bitmap. Each request is built from a fresh RequestOptions with no animation and a placeholder
 * shown while loading and on error. The string loaders, except loadImageWithHolder, choose the
 * disk cache by scheme: an http or https address caches the decoded resource, and anything else
 * skips the disk cache. The loaders that take a Context bind the request to it, while the three
 * holder and no-crop loaders always use TransportApplication.instance instead.
 */
package com.company.transport.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.company.transport.R
import com.company.transport.TransportApplication

/**
 * Holds only companion functions and keeps no instance state, so callers need no setup before
 * using it.
 */
class GlideUtils {
    companion object {

        fun loadImage(context: Context, url: String?, imageView: ImageView) {
            // An empty url cancels any pending request and clears the view, so a recycled row
            // shows no earlier image.
            if (url.isNullOrEmpty()) {
                Glide.with(context).clear(imageView)
                imageView.setImageDrawable(null)
                return
            }

            // Only remote images are cached on disk
            val cacheStrategy = when {
                url.startsWith("http://") || url.startsWith("https://") -> DiskCacheStrategy.RESOURCE
                else -> DiskCacheStrategy.NONE
            }

            // centerCrop fills the whole view and trims the overflow; the white colour resource
            // serves as both placeholder and error drawable, so a failed load leaves a plain white
            // view.
            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.color.white)
                .error(R.color.white)
                .dontAnimate()
                .diskCacheStrategy(cacheStrategy)

            // Glide's into must be called on the main thread, and it replaces any earlier request
            // tracked for this view.
            Glide.with(context).load(url).apply(requestOptions).into(imageView)
        }

        /**
         * Same options as loadImage(context, url, imageView).
         */
        fun loadImageNew(context: Context, url: String?, imageView: ImageView) {
            // A null or empty url returns at once without clearing, so the view keeps whatever it
            // showed last.
            if (url.isNullOrEmpty()) return

            val cacheStrategy = when {
                url.startsWith("http://") || url.startsWith("https://") -> DiskCacheStrategy.RESOURCE
                else -> DiskCacheStrategy.NONE
            }

            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.color.white)
                .error(R.color.white)
                .dontAnimate()
                .diskCacheStrategy(cacheStrategy)

            Glide.with(context).load(url).apply(requestOptions).into(imageView)
        }


        /**
         * Disk caching is off for resource ids, which load from the app's own resources.
         */
        fun loadImage(context: Context, res: Int, imageView: ImageView) {
            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.color.white)
                .dontAnimate()
                .error(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.NONE)

            Glide
                .with(context)
                .load(res)
                .apply(requestOptions)
                .into(imageView)
        }

        /**
         * Uri loads cache the decoded resource on disk whatever the scheme, unlike the string
         * loaders.
         */
        fun loadImage(context: Context, uri: Uri, imageView: ImageView) {
            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.color.white)
                .dontAnimate()
                .error(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            Glide
                .with(context)
                .load(uri)
                .apply(requestOptions)
                .into(imageView)
        }

        /**
         * The Bitmap is already in memory, so only the crop and placeholder options shape what is
         * shown.
         */
        fun loadImage(context: Context, bitmap: Bitmap, imageView: ImageView) {
            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.color.white)
                .dontAnimate()
                .error(R.color.white)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            Glide
                .with(context)
                .load(bitmap)
                .apply(requestOptions)
                .into(imageView)
        }

        /**
         * override decodes at the given size instead of the view's size, so width 200 and height
         * 100 give a 200x100 result after centerCrop; a null or empty url returns without
         * clearing.
         */
        fun loadImage(context: Context, url: String?, imageView: ImageView, width: Int, height: Int) {
            if (url.isNullOrEmpty()) return

            val cacheStrategy = when {
                url.startsWith("http://") || url.startsWith("https://") -> DiskCacheStrategy.RESOURCE
                else -> DiskCacheStrategy.NONE
            }

            val requestOptions = RequestOptions()
                .centerCrop()
                .placeholder(R.color.white)
                .error(R.color.white)
                .dontAnimate()
                .override(width, height)
                .diskCacheStrategy(cacheStrategy)

            Glide.with(context).load(url).apply(requestOptions).into(imageView)
        }

        /**
         * No crop is applied and disk caching is off even for http addresses; resourceId is shown
         * while loading and on failure.
         */
        fun loadImageWithHolder(url: String?, imageView: ImageView, resourceId: Int) {
            if (url.isNullOrEmpty()) return

            val requestOptions = RequestOptions()
                .placeholder(resourceId)
                .error(resourceId)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)

            Glide.with(TransportApplication.instance).load(url).apply(requestOptions).into(imageView)
        }

        fun loadCircleImageWithHolder(url: String?, imageView: ImageView, resourceId: Int) {
            if (url.isNullOrEmpty()) return

            val cacheStrategy = when {
                url.startsWith("http://") || url.startsWith("https://") -> DiskCacheStrategy.RESOURCE
                else -> DiskCacheStrategy.NONE
            }

            // circleCrop runs after centerCrop and trims the result to a circle, so a square
            // avatar ends up round.
            val requestOptions = RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(resourceId)
                .error(resourceId)
                .dontAnimate()
                .diskCacheStrategy(cacheStrategy)

            Glide.with(TransportApplication.instance).load(url).apply(requestOptions).into(imageView)
        }

        /**
         * url is non-null here, so callers must handle null first; optionalFitCenter scales the
         * whole image to fit inside the view without cropping.
         */
        fun loadImageNoCrop(url: String, imageView: ImageView) {
            if (url.isEmpty()) return

            val cacheStrategy = when {
                url.startsWith("http://") || url.startsWith("https://") -> DiskCacheStrategy.RESOURCE
                else -> DiskCacheStrategy.NONE
            }

            val requestOptions = RequestOptions()
                .optionalFitCenter()
                .placeholder(R.color.white)
                .error(R.color.white)
                .dontAnimate()
                .diskCacheStrategy(cacheStrategy)

            Glide.with(TransportApplication.instance).load(url).apply(requestOptions).into(imageView)
        }
    }

}
