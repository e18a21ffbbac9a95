/*
 * Base fullscreen activity that shows an ad's creatives one page at a time in a ViewPager2 with
 * swiping turned off, so pages change only through setPageIndex. A page timer tracks each creative
 * and an ad timer covers the whole ad. Both timers pause and resume with the activity and are
 * cancelled on destroy. After a page is ready, onAdReady shows either a next-page button or the
 * action button. scheduleNextPage either moves on or reports the ad as displayed once the last
 * page is passed. initPager needs the layout holding R.id.drum to be set first; otherwise the
 * pager stays null and page calls do nothing.
 */
package dortanex.tech.dsp.presentation.activities;

import android.content.res.Configuration;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.AdListAdapter;
import dortanex.tech.dsp.presentation.ads.AdCreative;
import dortanex.tech.dsp.presentation.views.ActionButton;
import dortanex.tech.dsp.unfiled.AdResponse;
import dortanex.tech.dsp.unfiled.AdTimer;

public abstract class CreativePagerActivity extends FullscreenAdActivity {
    private ViewPager2 viewPager;

    private AdListAdapter pagerAdapter;
    private AdTimer adTimer;
    private AdTimer pageTimer;
    /**
     * Each entry is one page, and index 0 also supplies the ad returned by getCurrentAd, so most
     * methods need the list to be non-empty.
     */
    protected ArrayList<AdCreative> creatives = new ArrayList<>();

    @Override
    public void onAdReady() {
        int currentPageIndex = getCurrentPageIndex();
        int lastPageIndex = creatives.size()-1;

        if(getCurrentAd() == null) return;
        // Example: with three creatives the last index is 2, so pages 0 and 1 get the next-page
        // button and page 2 gets the action button. With one or two creatives the action button is
        // always shown.
        if (lastPageIndex > 1 && currentPageIndex < lastPageIndex) {
            showNextPageButton();
        }else {
            showActionButton();
        }
    }

    public boolean isAdTimerStopped(){
        return adTimer == null;
    }

    public abstract void onTimerTick(long millisUntilFinished,long duration);

    public void startAdTimer(){
        // A running timer is kept, and a new one is only created after cancelAdTimer has cleared
        // the field.
        if(adTimer != null) return;

        AdResponse adResponse = getCurrentAd();
        long duration = getAdDuration();
        // With no ad or no positive duration the timer is skipped and the ad is reported as
        // displayed at once.
        if( adResponse == null || duration <= 0){
            onAdDisplayed();
        }else {
            adTimer = new AdDisplayTimer(this, duration ,1, duration ) ;
            adTimer.start();
        }
    }

    public int getCurrentPageIndex(){
        // Falls back to page 0 before the pager exists, so duration and ad lookups still work.
        if(getCurrentAd() == null || viewPager == null) return 0;
        else return viewPager.getCurrentItem();
    }

    public long getPageDuration() {
        AdResponse adResponse = getCurrentAd();
        if(adResponse == null) return 0L;
        else if(getCurrentPageIndex() < creatives.size()){
            return adResponse.getCreativeDuration();
        } else{
            return adResponse.getDefaultDuration();
        }
    }

    @Override
    public void onNextStep() {
        // Earlier pages swallow the step, and only the last page passes it on to the base
        // activity.
        if(getCurrentPageIndex() == creatives.size() - 1){
            super.onNextStep();
        }
    }

    public void setPageIndex(int position,boolean smoothScroll) {
        if(viewPager == null) return;
        viewPager.setCurrentItem(position, smoothScroll);
    }

    public void startPageTimer() {
        if (getCurrentAd() == null) return;

        long duration = getPageDuration();
        if(duration  > 0) {
            setAdProgress(0);
            // Any earlier page timer is cancelled so two never run at once.
            if (pageTimer != null) pageTimer.cancel();
            pageTimer = new PageTimer(this, duration, 1, duration );
            pageTimer.start();
        } else {
            // A zero duration means the page counts as ready straight away.
            onAdReady();
        }
    }

    @Override
    public AdResponse getAd(){
        // Unlike getCurrentAd, which always returns the first creative, this returns the response
        // of the page now shown.
        return creatives.get(getCurrentPageIndex()).response;
    }

    public void stopAdTimer(){
        cancelAdTimer();
    }

    public void scheduleNextPage(){
        int slideIndex = getCurrentPageIndex()+1;

        if(getCurrentAd() == null) return;

        runOnUiThread(() -> {
            // The index was taken before switching threads. Past the last page the whole ad counts
            // as displayed.
            if (slideIndex < creatives.size()) {
                goToNextPage();
            }else {
                onAdDisplayed();
            }
        });
    }

    public void initPager() {
        viewPager = findViewById(R.id.drum);
        if(viewPager == null) {
            return;
        }

        pagerAdapter = new AdListAdapter(creatives,getCreativeWebViewClient());
        viewPager.setAdapter(pagerAdapter);

        viewPager.setClipToPadding(false);
        // Keeps one neighbouring page built on each side, so the next creative is already laid out
        // when the pager scrolls to it.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setUserInputEnabled(false);
    }

    public void cancelAdTimer() {
        if (adTimer == null) return;
        adTimer.cancel();
        adTimer = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (viewPager != null && viewPager.getAdapter() != null){
            int pageIndex = viewPager.getCurrentItem();
            // Setting the same adapter again rebuilds the page views for the new configuration.
            // The saved index is restored without animation, and a refresh is posted to run after
            // the pending layout.
            viewPager.setAdapter(pagerAdapter);
            setPageIndex(pageIndex, false);
            viewPager.post(() -> {
                viewPager.getAdapter().notifyDataSetChanged();
                viewPager.invalidate();
                viewPager.requestLayout();
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Timers pause in onPause and resume in onResume.
        if (pageTimer != null) pageTimer.pause();
        if (adTimer != null) adTimer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageTimer != null) pageTimer.resume();
        if (adTimer != null) adTimer.resume();
    }

    @Override
    public void onDestroy() {
        if (pageTimer != null) pageTimer.cancel();
        // Both timers are stopped before the base teardown runs.
        cancelAdTimer();
        super.onDestroy();
    }

    public void showNextPageButton(){
        // Runs on the UI thread so it can be called from any thread, and each call replaces the
        // click listener.
        this.runOnUiThread(() -> {
            ActionButton actionButton = findViewById(R.id.action_button);
            actionButton.setVisibility(View.VISIBLE);
            setActionEnabled(true);
            actionButton.setOnClickListener(view -> goToNextPage());
        });
    }

    public long getAdDuration() {
        AdResponse adResponse = getCurrentAd();
        if(adResponse == null){
            return 0L;
        }else if(getCurrentPageIndex() < creatives.size()){
            return adResponse.getDuration();
        } else {
            return adResponse.getDuration();
        }
    }

    public void goToNextPage() {
        if(getCurrentAd() == null) return;

        final int nextPageIndex = getCurrentPageIndex() + 1;
        if (nextPageIndex < creatives.size()) {
            setPageIndex(nextPageIndex,true);
            // The ad timer is cleared after each page change, so startAdTimer can create a fresh
            // one.
            stopAdTimer();
        }
    }

    @Override
    public AdResponse getCurrentAd(){
        return creatives.get(0).response;
    }
}
