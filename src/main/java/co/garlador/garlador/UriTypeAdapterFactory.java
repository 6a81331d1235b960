package co.garlador.garlador;

import android.net.Uri;

import java.io.IOException;

/**
 * Type adapter factory for serializing and deserializing Uris.
 *
 */
class UriTypeAdapterFactory implements ax {

    @Override
    public <T> aw<T> fab(ag gson, cd<T> type) {
        Class<? super T> rawType = type.fab();
        // The factory only handles Uri. Returning null for any other type leaves it to other
        // adapters.
        if (rawType != Uri.class) {
            return null;
        }

        return (aw<T>) new aw<Uri>() {
            @Override
            public void fab(cg out, Uri value) throws IOException {
                if (value == null) {
                    out.cool();
                } else {
                    out.lit((value).toString());
                }
            }

            @Override
            public Uri lit(ce in) {
                return Uri.parse(in.chill());
            }
        };
    }
}
