package com.callera.nissasabyanfull;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed on its URL.
 */
public class TrackStreamLoader extends TrackInfoLoader.TagLoader<String> {

    public TrackStreamLoader(TrackInfoLoader.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty map adds no request headers; the tags are read from the URL over the network.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
