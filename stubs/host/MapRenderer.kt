// Stand-in for the device's side (not the app's code): the map renderer that Play services loads at
// run time, which Robolectric lacks. AppStart.launch installs it before the app starts.
package host

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzar
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import java.lang.reflect.Proxy

/**
 * Stand-in for the map renderer that Play services hands the served maps classes at run time (the
 * creator `zzca` loads from the Play services package, which Robolectric lacks). It draws nothing
 * and keeps what the served classes give each map: markers, polylines, the camera and the
 * listeners. [install] puts it where `zzca` caches the loaded creator; the members below read the
 * latest map.
 */
object MapRenderer {
    class Shape(val options: Any) {
        var removed = false
        var tag: Any? = null // the wrapped tag, as given
        var icon: Any? = null
        lateinit var remote: Any
    }

    class Drawn {
        val shapes = ArrayList<Shape>()
        val listeners = HashMap<String, Any>()
        var camera: List<Any?>? = null
    }

    private var latest = Drawn()
    val shapes get() = latest.shapes
    val listeners get() = latest.listeners
    val camera get() = latest.camera
    val markers get() = shapes.filter { !it.removed && it.options is MarkerOptions }.map { it.options as MarkerOptions }
    val polylines get() = shapes.filter { !it.removed && it.options is PolylineOptions }.map { it.options as PolylineOptions }

    fun install() {
        latest = Drawn()
        val field = Class.forName("com.google.android.gms.maps.internal.zzca").getDeclaredField("zzc")
        field.isAccessible = true
        field.set(null, remote(Class.forName("com.google.android.gms.maps.internal.zzf")) { name, args ->
            when (name) {
                "zze" -> remote(Class.forName("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate")) { n, a -> ObjectWrapper.wrap(listOf(n, *a)) }
                "zzj" -> remote(Class.forName("com.google.android.gms.internal.maps.zzi")) { _, a -> ObjectWrapper.wrap(a[0]!!) }
                "zzf" -> fragment(Drawn().also { latest = it })
                else -> null
            }
        })
    }

    /** Taps the marker the app added with this title, as the renderer reports a tap. */
    fun tapMarker(title: String?) {
        val shape = shapes.last { !it.removed && (it.options as? MarkerOptions)?.title == title }
        (listeners.getValue("setOnMarkerClickListener") as zzat).zzb(shape.remote as zzx)
    }

    private fun fragment(drawn: Drawn): Any {
        val map = remote(IGoogleMapDelegate::class.java) { name, args ->
            when {
                name == "addMarker" || name == "addPolyline" -> shape(drawn, args[0]!!)
                name == "clear" -> drawn.shapes.forEach { it.removed = true }
                name == "moveCamera" || name == "animateCamera" -> { drawn.camera = ObjectWrapper.unwrap(args[0] as IObjectWrapper) as List<Any?> }
                name == "setMapStyle" -> true
                name == "getUiSettings" -> remote(Class.forName("com.google.android.gms.maps.internal.IUiSettingsDelegate")) { _, _ -> null }
                name.startsWith("setOn") -> { drawn.listeners[name] = args[0]!! }
                else -> null
            }
        }
        return remote(Class.forName("com.google.android.gms.maps.internal.IMapFragmentDelegate")) { name, args ->
            when (name) {
                "onCreateView" -> ObjectWrapper.wrap(FrameLayout((ObjectWrapper.unwrap(args[0] as IObjectWrapper) as LayoutInflater).context))
                "getMapAsync" -> (args[0] as zzar).zzb(map as IGoogleMapDelegate)
                "getMap" -> map
                "isReady" -> true
                else -> null
            }
        }
    }

    /** A marker (zzx) or polyline (zzad) delegate; both keep their tag, icon and removal. */
    private fun shape(drawn: Drawn, options: Any): Any {
        val shape = Shape(options)
        drawn.shapes.add(shape)
        val marker = options is MarkerOptions
        shape.remote = remote(Class.forName(if (marker) "com.google.android.gms.internal.maps.zzx" else "com.google.android.gms.internal.maps.zzad")) { name, args ->
            when (name) {
                "zzx" -> { shape.tag = args[0] }
                "zzh" -> if (marker) shape.tag else shape.hashCode()
                "zzg" -> if (marker) shape.hashCode() else 0
                "zzs" -> { if (marker) shape.icon = ObjectWrapper.unwrap(args[0] as IObjectWrapper) }
                "zzn" -> if (marker) { shape.removed = true } else (options as PolylineOptions).points
                "zzo" -> { if (!marker) shape.removed = true }
                "zzC", "zzB" -> args[0] === shape.remote
                "zzi" -> if (marker) (options as MarkerOptions).position else shape.tag
                "zzl" -> if (marker) (options as MarkerOptions).title else null
                else -> null
            }
        }
        return shape.remote
    }

    /** A proxy of a renderer interface: handle(name, args) answers; Unit and null give the type's default. */
    private fun remote(type: Class<*>, handle: (String, Array<Any?>) -> Any?): Any {
        lateinit var self: Any
        self = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, a ->
            val args = a ?: emptyArray()
            when (method.name) {
                "equals" -> args[0] === self
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "StandIn(${type.simpleName})"
                "asBinder" -> null
                else -> handle(method.name, args).takeUnless { it == Unit }
                    ?: when (method.returnType) {
                        java.lang.Boolean.TYPE -> false
                        Integer.TYPE -> 0
                        java.lang.Float.TYPE -> 0f
                        else -> null
                    }
            }
        }
        return self
    }
}
