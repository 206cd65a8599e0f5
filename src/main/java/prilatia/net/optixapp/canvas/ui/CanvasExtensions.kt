/*
 * Carries out parsed canvas commands on the Android side and closes canvas screens.
 * executeCanvasCommand zips the cached canvas list with the parsed command, then dispatches on the
 * command type. It can open a modal canvas in the system browser or in CanvasWebViewActivity,
 * update the action link, deep link, or open a plain URL. Any error from loading, parsing or
 * dispatch ends in a single toast.
 */
package prilatia.net.optixapp.canvas.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.canvas.data.CanvasActionLinkCommand
import prilatia.net.optixapp.canvas.data.CanvasCommand
import prilatia.net.optixapp.canvas.data.CanvasDeepLinkCommand
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.CanvasOpenBrowserCommand
import prilatia.net.optixapp.canvas.data.CanvasOpenCommand
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.canvas.data.findAppCanvas
import prilatia.net.optixapp.canvas.data.parseCommand
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

fun Activity.customCloseFromServer() {

    // When this is the only activity in its task, MainActivity is started first so finishing does
    // not leave the task empty.
    if (this.isTaskRoot) {
        val i = Intent(this, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
    }
    finish()
}


private val MOBILE_MODAL_TYPE = "MOBILE_MODAL"


fun executeCanvasCommand(context: Context, canvasMemoryCache: CanvasMemoryCache, json: String?, selectedLocationid: Int){

    // Each type is handled only in the listed cases; anything else is silently ignored.
    val func = Single.zip(canvasMemoryCache.getCanvases().toSingle(), parseCommand(json), BiFunction { t1: List<CanvasInfoQuery.AppCanvase>, t2: CanvasCommand ->

        if (t2 is CanvasOpenCommand) {

            val appCase = t1.findAppCanvas(t2.clientId, t2.identifier)

            if(appCase != null) {
                // Canvases of any other type are not opened from a command.
                if (MOBILE_MODAL_TYPE == appCase.type()) {

                    // A missing native_browser flag means the web view. A missing
                    // include_context_variables flag means the context is added, and appendUri
                    // also writes the token and location into t2.context.
                    if (appCase.native_browser()?:false) {

                        var url = appCase.url()

                        if (appCase.include_context_variables()?:true) {
                            url = url.appendUri(appCase.personal_token().orEmpty(), selectedLocationid, t2.context)
                        }
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } else {
                        CanvasWebViewActivity.start(context, appCase, t2.context)
                    }
                }
            }
        } else if (t2 is CanvasActionLinkCommand) {
            // Action-link and deep-link commands need a matching activity as context; from any
            // other context they do nothing.
            if (context is CanvasWebViewActivity) {
                context.setActionLinkButton(t2.text,t2.disabled)
            }
        } else if (t2 is CanvasDeepLinkCommand) {
            if (context is CanvasWebViewActivity) {
                context.deepLinkTo(t2.command, t2.parameters)
            } else if (context is HomeActivity){
                context.deepLinkTo(t2.command, t2.parameters)
            }
        } else if (t2 is CanvasOpenBrowserCommand) {
            context.startActivity(Intent(Intent.ACTION_VIEW, t2.url))
        }
    })

    func.withDefaultThreading()
        .logErrors()
        .subscribe({

        },{

            // Success needs no handling; every failure, including a missing canvas list or bad
            // JSON, shows the same message.
            Toast.makeText(context, R.string.action_cannot_be_performed, Toast.LENGTH_LONG).show()
        })
}
