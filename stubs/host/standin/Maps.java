/*
 * Stand-in for the Google Play services app's map, which is not here, so a MapView never delivers
 * its map: a GoogleMap over a delegate that keeps what is set on it (markers and their positions,
 * the camera, listeners) and draws nothing. ready() hands it to a screen as MapView.getMapAsync
 * would, after giving the camera-update and bitmap-descriptor factories the same kind of delegate,
 * as MapsInitializer would.
 */
package standin;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** A new map, handed to the screen's OnMapReadyCallback on the calling (main) thread. */
    public static GoogleMap ready(OnMapReadyCallback screen) {
        try {
            for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
                for (Method m : factory.getMethods()) {
                    if (m.getName().equals("zza") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
                        m.invoke(null, delegate(m.getParameterTypes()[0], new HashMap<>()));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        GoogleMap map = new GoogleMap((IGoogleMapDelegate) delegate(IGoogleMapDelegate.class, new HashMap<>()));
        screen.onMapReady(map);
        return map;
    }

    /** setX stores, getX returns what was stored; addMarker starts a marker at its options' position. */
    private static Object delegate(Class<?> type, Map<String, Object> state) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            Class<?> returns = m.getReturnType();
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("toString")) return "map stand-in " + type.getSimpleName();
            if (name.startsWith("set") && args != null && args.length == 1) state.put(name.substring(3), args[0]);
            if (name.startsWith("get") && state.containsKey(name.substring(3))) return state.get(name.substring(3));
            // A wrapped object handed over (a marker's tag) comes back from the call that returns one.
            if (args != null && args.length == 1 && args[0] instanceof IObjectWrapper) state.put("Wrapped", args[0]);
            if (returns == IObjectWrapper.class && state.containsKey("Wrapped")) return state.get("Wrapped");
            if (name.equals("addMarker")) {
                Map<String, Object> marker = new HashMap<>();
                marker.put("Position", ((MarkerOptions) args[0]).getPosition());
                return delegate(returns, marker);
            }
            if (returns.isInterface()) return delegate(returns, new HashMap<>());
            return returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : null;
        });
    }
}
