/*
 * A transparent activity with no title bar that passes control on: it marks past results as
 * NOT_READY, starts GetPastResultsSrv, opens PastResAnalysisActivity and finishes at once.
 */
package com.welrodor.mark6draw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PastResAnalyAgentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        Util.PastResultStatus.setPastResultStatus(Util.PastResultStatus.NOT_READY);
        startService(new Intent(this, GetPastResultsSrv.class));
        startActivity(new Intent(this, PastResAnalysisActivity.class));
        finish();
    }
}
