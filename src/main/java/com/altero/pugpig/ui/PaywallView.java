/*
 * Builds a paywall overlay in code: a vertically centred column holding a snapshot, four text
 * labels and a stack of buttons. The constructor creates the column once, and the setters fill it
 * later. The owner sets the document, texts and snapshot, then calls layoutSubviews to hide the
 * empty parts and refreshButtons to rebuild the buttons from PPPurchasesManager's state.
 * setWebViewUserInteraction links the page control. From then on dispatchTouchEvent passes each
 * touch on to that control, shifted into its coordinates, but only while the overlay is visible.
 * The view starts out GONE, so the owner has to show it for either effect to apply.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;

/**
 * Covers a page the reader has no access to: the page's snapshot, section, title, authors and
 * summary, and the ways in that the reader's purchase state leaves open (buy the issue,
 * subscribe, log in). While shown it takes every touch, so the page beneath cannot be used.
 */
public class PaywallView extends FrameLayout
{
    /**
     * The column everything is added to; addLabel appends to it, so the order of the constructor's
     * calls fixes the order on screen.
     */
    private final LinearLayout _content;
    private final ImageView _snapshotView;
    private final TextView _sectionLabel;
    private final TextView _titleLabel;
    private final TextView _authorsLabel;
    private final TextView _summaryLabel;
    private final LinearLayout _buttons;
    /**
     * 24dp in pixels; labels take a third of it and buttons half of it as top margin, e.g. at
     * density 2 this is 48, so labels get 16 and buttons 24.
     */
    private final int _padding;
    /**
     * Read by refreshButtons and again when the buy button is clicked, so a later setDocument
     * changes which document a shown button buys.
     */
    private Document _document;
    /**
     * Set only through setWebViewUserInteraction; while it is null dispatchTouchEvent forwards
     * nothing.
     */
    private PagedDocControlEx _pages;

    public PaywallView(Context context)
    {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // Rounded to whole pixels, e.g. density 1.5 gives 36.
        _padding = Math.round(24 * density);
        setBackgroundColor(0xF2FFFFFF);
        // Being clickable makes the frame consume touches that miss its children, so they stop
        // here instead of reaching views behind it.
        setClickable(true);
        // Hidden until the owner shows it; while GONE no touches are forwarded and
        // setWebViewUserInteraction leaves the pages interactive.
        setVisibility(View.GONE);

        _content = new LinearLayout(context);
        _content.setOrientation(LinearLayout.VERTICAL);
        _content.setGravity(Gravity.CENTER_HORIZONTAL);
        _content.setPadding(_padding, _padding, _padding, _padding);
        // The column wraps its content and is centred vertically in the frame; padding set by
        // setMarginTop shrinks the area it is centred in.
        addView(_content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        _snapshotView = new ImageView(context);
        _snapshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A fixed 140dp band; FIT_CENTER scales the snapshot inside it keeping its aspect ratio.
        _content.addView(_snapshotView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(140 * density)));

        // Section, title, authors and summary stack in this order below the snapshot, with the
        // buttons added after them.
        _sectionLabel = addLabel(13, Color.GRAY, false);
        _titleLabel = addLabel(22, Color.BLACK, true);
        _authorsLabel = addLabel(14, Color.DKGRAY, false);
        _summaryLabel = addLabel(16, Color.DKGRAY, false);

        _buttons = new LinearLayout(context);
        _buttons.setOrientation(LinearLayout.VERTICAL);
        _content.addView(_buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Relies on _content and _padding already being set, as the constructor does before its first
     * call.
     */
    private TextView addLabel(float textSize, int color, boolean bold)
    {
        TextView label = new TextView(getContext());
        label.setTextSize(textSize);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold)
        {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Integer division, so 48 gives 16 and 50 gives 16.
        lp.topMargin = _padding / 3;
        _content.addView(label, lp);
        return label;
    }

    public void setDocument(Document document)
    {
        // Does not rebuild the buttons; refreshButtons has to run afterwards for them to reflect
        // this document.
        _document = document;
    }

    public void setTitle(String title)
    {
        // A change from empty to text, or back, shows or hides the label only once layoutSubviews
        // runs again.
        _titleLabel.setText(title);
    }

    // The page's section and title: the section heads the paywall, both describe it
    public void setFormattedIntentInfo(String[] info)
    {
        // Only non-empty entries are joined, e.g. {"News", "", "Budget"} gives the description
        // "News, Budget".
        ArrayList<String> parts = new ArrayList<>();
        for (String part : info)
        {
            if (!TextUtils.isEmpty(part))
            {
                parts.add(part);
            }
        }
        // The section label takes the first entry even when it is empty; an empty array sets null,
        // and layoutSubviews then hides the label.
        _sectionLabel.setText(info.length > 0 ? info[0] : null);
        setContentDescription(TextUtils.join(", ", parts));
    }

    public void setAuthors(String authors)
    {
        _authorsLabel.setText(authors);
    }

    public void setSummary(String summary)
    {
        // Null stays null so the label empties and will be hidden; other text goes through
        // PPStringUtils.processIfHTML first.
        _summaryLabel.setText(summary != null ? PPStringUtils.processIfHTML(summary) : null);
    }

    public void setSnapshot(Bitmap snapshot)
    {
        _snapshotView.setImageBitmap(snapshot);
    }

    // Keeps the content clear of a bar of this height along the top
    public void setMarginTop(int marginTop)
    {
        // Only the top padding changes; the other three keep their current values.
        setPadding(getPaddingLeft(), marginTop, getPaddingRight(), getPaddingBottom());
    }

    // Hides the parts that have nothing to show
    public void layoutSubviews()
    {
        // The snapshot is shown only when a drawable is set; every label whose text is empty is
        // hidden, and the rest are shown.
        _snapshotView.setVisibility(_snapshotView.getDrawable() != null ? View.VISIBLE : View.GONE);
        for (TextView label : new TextView[] { _sectionLabel, _titleLabel, _authorsLabel, _summaryLabel })
        {
            label.setVisibility(TextUtils.isEmpty(label.getText()) ? View.GONE : View.VISIBLE);
        }
        // Visibility changes alter the column's height, and relaying it out recentres the column
        // vertically.
        requestLayout();
    }

    /**
     * A button to buy the issue where it requires authorisation, is sold singly and not yet bought,
     * to subscribe where subscriptions are sold, and to log in where a publisher login exists; none
     * for a subscriber.
     */
    public void refreshButtons()
    {
        // Cleared first so that repeated calls do not stack duplicate buttons.
        _buttons.removeAllViews();
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        // All four must hold, and a null document gives no buy button; this test does not look at
        // subscriber state.
        if (_document != null && _document.requiresAuthorisation() && purchases.canBuySingleDocument(_document) && !purchases.hasPurchasedDocument(_document))
        {
            addButton(R.string.pugpig_button_docview_requiresauthorisation, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Uses _document as it is at click time.
                    PPDocumentUtils.purchase(_document, PPDocumentUtils.RequestedBy.User);
                }
            });
        }
        // Subscribe and login are offered only to a non-subscriber, e.g. a non-subscriber who can
        // buy a subscription and log in, on an already bought document, gets exactly two buttons:
        // subscribe, then login.
        if (!purchases.isSubscriber())
        {
            if (purchases.canBuySubscription())
            {
                addButton(R.string.pugpig_button_docpicker_subscribe, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Fetches the shared manager again when clicked rather than keeping the
                        // one from refreshButtons.
                        PPPurchasesManager.sharedManager().buySubscription();
                    }
                });
            }
            if (purchases.canLogin())
            {
                addButton(R.string.pugpig_button_docview_login, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((AppDelegate)Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
                    }
                });
            }
        }
    }

    private void addButton(int titleResource, OnClickListener action)
    {
        Button button = new Button(getContext());
        // The title is looked up with PPStringUtils.get from the given string resource.
        button.setText(PPStringUtils.get(titleResource));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the padding, e.g. 48 gives 24.
        lp.topMargin = _padding / 2;
        _buttons.addView(button, lp);
    }

    // The pages take no touches while the paywall is shown
    public void setWebViewUserInteraction(PagedDocControlEx pageControl)
    {
        // A null control is ignored and keeps any control linked earlier.
        if (pageControl != null)
        {
            _pages = pageControl;
            // Interaction is set from the visibility at this moment and is not updated when
            // visibility changes later, so this should be called after showing or hiding the view.
            pageControl.setUserInteractionEnabled(getVisibility() != View.VISIBLE);
        }
    }

    // The touches it takes reach the pages' control too, so that a swipe still turns the page
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The overlay's own children handle the touch first; its result is what is returned, and
        // the pages' result is ignored.
        boolean handled = super.dispatchTouchEvent(event);
        if (_pages != null && getVisibility() == View.VISIBLE)
        {
            int[] paywall = new int[2];
            int[] pages = new int[2];
            // Both window positions are needed to move the event from the overlay's coordinates
            // into the pages' coordinates.
            getLocationInWindow(paywall);
            _pages.getLocationInWindow(pages);
            // A copy is shifted so the original event is not changed; the copy is recycled once
            // the pages have seen it.
            MotionEvent forwarded = MotionEvent.obtain(event);
            // e.g. overlay at window y 100 and pages at y 0 give an offset of 100, so a touch at y
            // 50 on the overlay reaches the pages at y 150.
            forwarded.offsetLocation(paywall[0] - pages[0], paywall[1] - pages[1]);
            _pages.dispatchTouchEvent(forwarded);
            forwarded.recycle();
        }
        return handled;
    }
}
