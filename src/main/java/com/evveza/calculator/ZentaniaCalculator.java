/*
 * Builds the calculator screen as a mini app activity. It inflates the main layout and creates one
 * EventListener. That listener receives the display's keys, clicks from every button on both pager
 * pages, and the long press of the basic page's delete button. It is then given a Logic bound to
 * the same display, together with the pager. Both pages are inflated once and kept in an array.
 * The adapter only adds and removes those same views, so bindings made at creation remain in place
 * however the user pages.
 */
package com.evveza.calculator;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zentania.sdk.MiniAppActivity;

/**
 * The calculator screen, run as the mini app inside the Zentania sidebar: a display and a pager
 * with the basic and the advanced buttons.
 */
public class ZentaniaCalculator extends MiniAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        EventListener listener = new EventListener();
        EditText display = (EditText) findViewById(R.id.display);
        display.setOnKeyListener(listener);

        LayoutInflater inflater = getLayoutInflater();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The pages are inflated with the pager as parent but not attached, so they get the
        // pager's layout params while the adapter does the adding.
        final View[] pages = new View[] {
                inflater.inflate(R.layout.page_basic, pager, false),
                inflater.inflate(R.layout.page_advanced, pager, false)
        };
        for (View page : pages) {
            bindButtons(page, listener);
        }
        // Only the basic page's del button is given the long-click handler.
        pages[0].findViewById(R.id.del).setOnLongClickListener(listener);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key object, so identity is
                // the whole match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // The listener receives its handler last, once the display, the buttons and the pager's
        // adapter are all in place.
        listener.setHandler(new Logic(display), pager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance(this).activityStop(this);
    }

    /**
     * Sets the click listener on every button of the page.
     */
    private static void bindButtons(View view, EventListener listener) {
        // A Button is bound and not searched further; other views that are not groups are skipped,
        // and groups are walked to every depth.
        if (view instanceof Button) {
            view.setOnClickListener(listener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindButtons(group.getChildAt(i), listener);
            }
        }
    }
}
