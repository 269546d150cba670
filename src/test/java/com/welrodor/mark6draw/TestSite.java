package com.welrodor.mark6draw;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;

import resultsite.ResultsSiteServer;

/**
 * Starts the results-site stand-in on the port that the overlaid results_page_url names.
 */
final class TestSite {

    private TestSite() {
    }

    static ResultsSiteServer start(Path dataFile) throws Exception {
        // The port comes from results_page_url so the app and the site agree. Uri.getPort gives -1
        // if the URL names no port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.results_page_url)).getPort();
        return ResultsSiteServer.start(port, dataFile);
    }
}
