package com.callera.nissasabyanfull;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info loaders the screens start for the track info dialog, and cancel when
 * its wait dialog is cancelled. Results reach the listeners on the main thread (onPostExecute).
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        /**
         * Any argument may be null, either because the tag is absent or because the source could
         * not be read.
         */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads the title, album, artist and year tags of one source with MediaMetadataRetriever. Tags
     * it cannot read are passed as null.
     */
    abstract static class TagLoader<P> extends TrackInfoLoader<P, String[]> {
        private final Listener listener;

        TagLoader(Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected String[] doInBackground(P... sources) {
            // The slots are 0 title, 1 album, 2 artist and 3 year; onPostExecute passes them on in
            // this order.
            String[] tags = new String[4];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read. With no sources, the index error is a
                // RuntimeException and is caught, so all four tags stay null.
                setDataSource(retriever, sources[0]);
                tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (IOException | RuntimeException e) {
                // an unreadable source leaves the remaining tags null
            } finally {
                try {
                    // Released on every path, so the retriever is freed even after a failed read.
                    retriever.release();
                } catch (IOException e) {
                    // nothing left to free
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Runs on the main thread, so listeners may touch views here.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
