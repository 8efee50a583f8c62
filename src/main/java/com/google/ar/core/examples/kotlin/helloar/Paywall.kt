/*
 * Shows a subscription dialog that loads the product, lets the user buy or restore, and closes
 * itself once billing reports an active subscription. `show` registers a billing listener that
 * `completeIfActive` answers, and the dismiss listener removes it again. The button handlers are
 * attached in the show listener, because the buttons exist only after the dialog is shown.
 * Asynchronous callbacks check `dialog.isShowing`, so results that arrive after dismissal are
 * ignored. `manageSubscription` opens the platform's subscription page for this package.
 */
package com.google.ar.core.examples.kotlin.helloar

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.android.billingclient.api.ProductDetails

/** Subscription paywall dialog. */
object Paywall {

    /**
     * This flag is cleared only by the dialog's dismiss listener, so the next call to `show` works
     * only after the dismissal.
     */
    @Volatile
    private var showing = false

    /** Shows the paywall dialog; does nothing while already visible. onUnlocked runs
     *  once the subscription is active, after the dialog is dismissed. Returns the
     *  dialog, or null if it was not shown. */
    fun show(activity: Activity, onUnlocked: () -> Unit = {}): AlertDialog? {
        if (showing || activity.isFinishing) return null
        showing = true

        val billing = Billing.get(activity)
        // This stays null until `loadProduct` succeeds, and while it is null, Subscribe does
        // nothing.
        var product: ProductDetails? = null
        // The Subscribe and Restore buttons get null listeners here and real ones in the show
        // listener. "Not now" keeps the default behaviour, which dismisses the dialog.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Keep tracking with Bloodmark")
            .setMessage(
                message(
                    Billing.FALLBACK_PRICE,
                    "Checking Google Play…"
                )
            )
            .setPositiveButton("Subscribe", null)
            .setNeutralButton("Restore", null)
            .setNegativeButton("Not now", null)
            .create()

        // Closes the dialog and reports success once the entitlement is active.
        fun completeIfActive() {
            if (billing.isSubscribed && dialog.isShowing) {
                dialog.dismiss()
                Toast.makeText(
                    activity,
                    "Bloodmark unlocked. Thank you!",
                    Toast.LENGTH_LONG
                ).show()
                onUnlocked()
            }
        }

        // The reference is stored once so that `addListener` and `removeListener` receive the same
        // function object.
        val onSubscribed = ::completeIfActive
        billing.addListener(onSubscribed)
        dialog.setOnDismissListener {
            billing.removeListener(onSubscribed)
            showing = false
        }
        dialog.setOnShowListener {
            val buy = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Subscribe stays disabled until a product has loaded and the price is known.
            buy.isEnabled = false
            buy.setOnClickListener {
                product?.let { billing.buy(activity, it) }
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                // `refresh` reports whether billing could connect. That value decides which
                // message is shown when no subscription is found.
                billing.refresh { connected ->
                    if (dialog.isShowing) {
                        if (billing.isSubscribed) {
                            onSubscribed()
                        } else {
                            Toast.makeText(
                                activity,
                                if (connected) {
                                    "No Bloodmark subscription found on this Google account"
                                } else {
                                    "Can't reach Google Play. Connect to the internet and try again."
                                },
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
            // On failure the message keeps the fallback price with an offline note, and Subscribe
            // stays disabled.
            billing.loadProduct { loaded ->
                if (dialog.isShowing) {
                    product = loaded
                    if (loaded == null) {
                        dialog.setMessage(
                            message(
                                Billing.FALLBACK_PRICE,
                                "Can't reach Google Play right now. Connect to the internet to subscribe."
                            )
                        )
                    } else {
                        dialog.setMessage(message(billing.price(loaded)))
                        buy.isEnabled = true
                    }
                }
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * The status, when present, is appended as a final paragraph after the price terms.
     */
    private fun message(price: String, status: String? = null): String =
        buildString {
            append("Your first trail is free, and you can always view your trails and follow the arrow back.\n\n")
            append("Subscribe to mark spots and use Blood finder on every trail.\n\n")
            append("$price a year. Renews automatically each year until you cancel in Google Play.")
            if (status != null) append("\n\n").append(status)
        }

    /** Opens this app's subscription management screen in Google Play. */
    fun manageSubscription(context: Context) {
        // The product ID and package name in the query select this app's subscription.
        val uri = Uri.parse(
            "https://play.google.com/store/account/subscriptions" +
                "?sku=${Access.PRODUCT_ID}&package=${context.packageName}"
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
