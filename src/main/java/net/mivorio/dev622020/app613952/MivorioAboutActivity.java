package net.mivorio.dev622020.app613952;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional. Without it, getSupportActionBar returns whatever action bar the
        // theme provides, or null.
        if (toolbar != null) setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tvAppVersion = (TextView) findViewById(R.id.app_version);
        if (tvAppVersion != null)
            tvAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));

        TextView tvDeveloper = (TextView) findViewById(R.id.app_developer);
        if (tvDeveloper != null) {
            // The developer name is passed with bold tags so fromHtml renders it in bold inside
            // the resource text.
            tvDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            tvDeveloper.setVisibility(View.VISIBLE);
        }

        TextView tvBuildVersion = (TextView) findViewById(R.id.build_version);
        if (tvBuildVersion != null)
            tvBuildVersion.setText(getString(R.string.about_dialog_build_version,"5.0.8/428"));

        TextView tvCopyrightYear = (TextView) findViewById(R.id.copyright);
        if (tvCopyrightYear != null)
            tvCopyrightYear.setText(getString(R.string.about_dialog_copyright, "2017"));

        // Hiding these views with GONE also removes their space from the layout, so only the
        // separator stays visible.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) analyticsNotice.setVisibility(View.GONE);

        View separator = findViewById(R.id.about_separator);
        if (separator != null) separator.setVisibility(View.VISIBLE);

        View mivorioAbout = findViewById(R.id.about_mivorio);
        if (mivorioAbout != null) mivorioAbout.setVisibility(View.GONE);

        View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) mivorioLogo.setVisibility(View.GONE);

        View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) mivorioBanner.setVisibility(View.GONE);

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) customText.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up finishes this activity instead of navigating to a parent. The event still goes on
            // to super, because the method does not return true here.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
