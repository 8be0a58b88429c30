/*
 * Shows long toasts through one reused Toast held by a weak reference. An optional global
 * interceptor can take over display by returning a non-null object. All calls funnel through the
 * synchronized show.
 */
package me.box.library.foolcamera.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ToastUtil {
    private static ToastInterceptor interceptor;
    private static WeakReference<Toast> lastToast;

    public static void setInterceptor(ToastInterceptor interceptor) {
        ToastUtil.interceptor = interceptor;
    }

    /**
     * Synchronized so concurrent callers share one toast instance; null or empty text shows
     * nothing and returns null.
     */
    public static synchronized Object show(Context context, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // The application context keeps the static toast reference from holding an Activity.
        context = context.getApplicationContext();
        // A non-null interceptor result replaces the toast entirely; null falls through to the
        // normal path.
        Object obj = null != interceptor ? interceptor.intercept(context, text) : null;
        if (null != obj) {
            return obj;
        }
        // The weak reference may have been cleared, in which case a fresh toast is made and
        // remembered.
        Toast toast = null == lastToast ? null : lastToast.get();
        if (null == toast) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            lastToast = new WeakReference<>(toast);
        }
        // Needed when an existing toast is reused, since it still carries its previous text.
        toast.setText(text);
        toast.show();
        return toast;
    }

    public static Object showResource(Context context, @StringRes int resId) {
        return show(context, context.getString(resId));
    }

    public interface ToastInterceptor {
        Object intercept(Context context, CharSequence text);
    }
}
