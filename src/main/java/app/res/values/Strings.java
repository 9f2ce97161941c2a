/*
 * Static aliases of the permission-dialog string ids, so callers can take these ids from
 * app.res.values instead of from the R class.
 */
package app.res.values;

import com.galvolix.videoeditor.R;

/**
 * String ids of the permission dialogs, each the R value of the same name.
 */
public final class Strings {
    public static final int mpick_request_permission_grant = R.string.mpick_request_permission_grant;
    public static final int mpick_request_permission_settings = R.string.mpick_request_permission_settings;
    public static final int mpick_request_permission_cancel = R.string.mpick_request_permission_cancel;
}
