/*
 * Builds the ExoPlayer data source, renderer and DRM factories that the players use.
 * getDataSourceFactory wraps httpFactory, so every network read carries the app-name user agent
 * and follows redirects between http and https. buildDrmSessionManagerV18 checks the scheme before
 * it builds a session manager.
 */
package ag.common.tools;

import ag.a24h.R;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.UUID;

/**
 * ExoPlayer factories shared by the players.
 */
public class ExoUtil {

    /**
     * DefaultHttpDataSource does not follow cross-protocol redirects by default; enabling them
     * lets an http URL that redirects to https still load.
     */
    private static DefaultHttpDataSource.Factory httpFactory(Context context) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, context.getString(R.string.app_name)))
                .setAllowCrossProtocolRedirects(true);
    }

    public static DataSource.Factory getDataSourceFactory(Context context) {
        // DefaultDataSourceFactory reads file, asset and content URIs itself and passes http and
        // https URIs to the HTTP factory.
        return new DefaultDataSourceFactory(context, httpFactory(context));
    }

    /**
     * Platform decoders first, extension decoders where present.
     */
    public static RenderersFactory buildRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    }

    /**
     * DRM sessions of the scheme uuid whose licences come from licenseUrl.
     */
    public static DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid, String licenseUrl) throws UnsupportedDrmException {
        // A null or unsupported scheme fails here with REASON_UNSUPPORTED_SCHEME before any
        // session manager is built.
        if (uuid == null || !FrameworkMediaDrm.isCryptoSchemeSupported(uuid))
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        // Licence requests go to licenseUrl through a plain HTTP factory, without the app user
        // agent that httpFactory sets.
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(new HttpMediaDrmCallback(licenseUrl, new DefaultHttpDataSource.Factory()));
    }
}
