/*
 * Shows an About screen with three collapsible text sections: an intro carrying the app version, a
 * change history and a disclaimer. It also has a share row, a store-rating row and a banner ad.
 * onCreate wires each header tap to toggle its section, and boolean fields record whether each
 * section was ever expanded and whether share or rating was tapped. onDestroy reports those flags
 * as one analytics event. The banner created in onCreate is paused, resumed and destroyed along
 * with the activity lifecycle.
 */
package com.welrodor.mark6draw;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutActivity extends AppCompatActivity {
    /**
     * Created in onCreate and held so onPause, onResume and onDestroy act on the same banner
     * instance.
     */
    private AdView adView = null;
    /**
     * Stays empty if the package info or its versionName cannot be read, so the placeholder in the
     * about text is then replaced with nothing.
     */
    private String version = "";
    /**
     * Each flag becomes true the first time its section is expanded, and collapsing never clears
     * it, so when logged it means "opened at least once".
     */
    private boolean introExpanded = false, disclaimerExpanded = false;
    private boolean historyExpanded = false;
    /**
     * These are set after the tap even when the chooser or store link failed to start, because
     * those exceptions are swallowed before the assignment.
     */
    private boolean shareClicked = false, ratingClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        final Toolbar aboutToolbar = (Toolbar) findViewById(R.id.about_toolbar);
        if (aboutToolbar != null) {
            // setElevation is only available from API 21, so older devices keep the toolbar's
            // default elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                aboutToolbar.setElevation(0);
            }
            setSupportActionBar(aboutToolbar);
            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        PackageInfo packageInfo = null;
        // Any failure here leaves packageInfo null and the version empty rather than stopping the
        // screen from opening.
        try { packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0); }
        catch (Exception ignored){}
        if (packageInfo != null) {
            version = packageInfo.versionName;
            if (version == null) {
                version = "";
            }
        }
        // For example, with versionName "1.2", every "[VersionName]" in the about string becomes
        // "1.2".
        String aboutMsg = getResources().getString(R.string.about_msg).replace("[VersionName]", version);
        final TextView AboutIntroContentText = (TextView) findViewById(R.id.AboutIntroContentText);
        // The view's current text size, in pixels, is read before setText, and half of it is
        // handed to the tag handler used while parsing the HTML.
        final float introTextSize = AboutIntroContentText.getTextSize();
        // The fromHtml overload that takes flags exists only from API 24, so older devices use the
        // legacy overload with the same tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AboutIntroContentText.setText(Html.fromHtml(aboutMsg, Html.FROM_HTML_MODE_COMPACT, null, new Util.StringTagHandler(introTextSize / 2)));
        } else {
            AboutIntroContentText.setText(Html.fromHtml(aboutMsg, null, new Util.StringTagHandler(introTextSize / 2)));
        }

        final LinearLayout AboutIntroContent = (LinearLayout) findViewById(R.id.AboutIntroContent);
        LinearLayout AboutIntroTitle = (LinearLayout) findViewById(R.id.AboutIntroTitle);
        final ImageView AboutIntroTitleIcon = (ImageView) findViewById(R.id.AboutIntroTitleIcon);
        AboutIntroTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The section's visibility is the only toggle state: a visible section collapses
                // and gets the expand icon, any other state expands it and shows the collapse
                // icon.
                if (AboutIntroContent.getVisibility() == View.VISIBLE) {
                    AnimUtil.collapseAnim(AboutIntroContent);
                    AboutIntroTitleIcon.setImageResource(R.drawable.ic_menu_expandlist);
                } else {
                    AnimUtil.expandAnim(AboutIntroContent);
                    AboutIntroTitleIcon.setImageResource(R.drawable.ic_menu_collapselist);
                    // Set only on the expanding branch, so a tap that collapses the section leaves
                    // the flag unchanged.
                    introExpanded = true;
                }
            }
        });

        String changeHistoryMsg = getResources().getString(R.string.change_history);
        final TextView AboutChangeHistContentText = (TextView) findViewById(R.id.AboutChangeHistContentText);
        // Same half-text-size handling as the intro text, measured from this view's own size.
        final float historyTextSize = AboutChangeHistContentText.getTextSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AboutChangeHistContentText.setText(Html.fromHtml(changeHistoryMsg, Html.FROM_HTML_MODE_COMPACT, null, new Util.StringTagHandler(historyTextSize / 2)));
        } else {
            AboutChangeHistContentText.setText(Html.fromHtml(changeHistoryMsg, null, new Util.StringTagHandler(historyTextSize / 2)));
        }

        final LinearLayout AboutChangeHistContent = (LinearLayout) findViewById(R.id.AboutChangeHistContent);
        LinearLayout AboutChangeHistTitle = (LinearLayout) findViewById(R.id.AboutChangeHistTitle);
        final ImageView AboutChangeHistTitleIcon = (ImageView) findViewById(R.id.AboutChangeHistTitleIcon);
        AboutChangeHistTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AboutChangeHistContent.getVisibility() == View.VISIBLE) {
                    AnimUtil.collapseAnim(AboutChangeHistContent);
                    AboutChangeHistTitleIcon.setImageResource(R.drawable.ic_menu_expandlist);
                } else {
                    AnimUtil.expandAnim(AboutChangeHistContent);
                    AboutChangeHistTitleIcon.setImageResource(R.drawable.ic_menu_collapselist);
                    // Marks that the change history was opened at least once.
                    historyExpanded = true;
                }
            }
        });

        final LinearLayout AboutDisclaimerContent = (LinearLayout) findViewById(R.id.AboutDisclaimerContent);
        LinearLayout AboutDisclaimerTitle = (LinearLayout) findViewById(R.id.AboutDisclaimerTitle);
        final ImageView AboutDisclaimerTitleIcon = (ImageView) findViewById(R.id.AboutDisclaimerTitleIcon);
        AboutDisclaimerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle rule as the intro section, using the disclaimer's own views.
                if (AboutDisclaimerContent.getVisibility() == View.VISIBLE) {
                    AnimUtil.collapseAnim(AboutDisclaimerContent);
                    AboutDisclaimerTitleIcon.setImageResource(R.drawable.ic_menu_expandlist);
                } else {
                    AnimUtil.expandAnim(AboutDisclaimerContent);
                    AboutDisclaimerTitleIcon.setImageResource(R.drawable.ic_menu_collapselist);
                    disclaimerExpanded = true;
                }
            }
        });

        LinearLayout AboutShareTitle = (LinearLayout) findViewById(R.id.AboutShareTitle);
        AboutShareTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain-text send intent wrapped in a chooser, so the user picks the target app
                // and the text comes from a string resource.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                } catch (Exception ignored){}
                shareClicked = true;
            }
        });

        ImageView RatingIcon = (ImageView) findViewById(R.id.AboutRatingTitleIcon);
        // The rating row's icon and title are set in code here rather than relying on the layout's
        // values.
        RatingIcon.setImageResource(R.drawable.ic_google_play_store);
        TextView RatingTitle = (TextView) findViewById(R.id.AboutRatingTitleText);
        RatingTitle.setText(R.string.about_rating_title);
        LinearLayout AboutRatingTitle = (LinearLayout) findViewById(R.id.AboutRatingTitle);
        AboutRatingTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The store address comes from a string resource; a parse failure or no app
                    // able to handle the view intent is ignored.
                    Uri uri = Uri.parse(getResources().getString(R.string.market_path));
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            uri));
                } catch (Exception ignored){}
                ratingClicked = true;
            }
        });

        adView = new AdView(this);
        if (adView != null) {
            // The container is set visible only once an ad has loaded, through the listener below;
            // the banner is added to it before the request is sent.
            final LinearLayout adViewCon = (LinearLayout) findViewById(R.id.AdViewAbout);
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adViewCon.setVisibility(View.VISIBLE);
                }
            });
            adViewCon.addView(adView);
            // An empty request built with default settings, using the standard ad unit id and the
            // fixed banner size set above.
            adView.loadAd((new AdRequest.Builder()).build());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button and closes this screen instead of
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The banner is released before the analytics event and before the superclass teardown.
        if (adView != null) {
            adView.destroy();
        }
        Bundle bundle = new Bundle();
        // The values are the strings "True" or "False", not booleans, and they are logged once per
        // activity instance under the event name "A_About".
        bundle.putString("Intro_read",  introExpanded ? "True" : "False");
        bundle.putString("Disclaimer_read",  disclaimerExpanded ? "True" : "False");
        bundle.putString("History_read",  historyExpanded ? "True" : "False");
        bundle.putString("Sharing_used",  shareClicked ? "True" : "False");
        bundle.putString("Rating_used",  ratingClicked ? "True" : "False");
        FirebaseAnalytics.getInstance(AboutActivity.this).logEvent("A_About", bundle);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner activity resumes with the screen; onPause pauses it before calling super, so it
        // is stopped while the activity is not in the foreground.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
}
