package com.callera.nissasabyanfull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset, executed on its AssetFileDescriptor (closed once read).
 */
public class TrackAssetLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor> {

    public TrackAssetLoader(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        // Closed here even when setDataSource throws, so the caller must not use the descriptor
        // after execute.
        try {
            // Offset and length confine reading to this asset's bytes within the descriptor's
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
