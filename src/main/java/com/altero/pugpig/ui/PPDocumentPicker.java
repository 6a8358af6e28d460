/*
 * Shows a scrolling grid of document covers, with an optional hero layout for the first document,
 * inline promo slots and a promo carousel. Documents go to a DocumentPickerSource, which calls
 * back to add each document's view, to refresh it in list order and to render it. On the refresh
 * of the last document, placeViews packs covers and promos into columns and resizeContent sizes
 * the scroll content. Document "state" and "downloadProgress" changes arrive by key-path
 * observation and update buttons, status labels and progress bars. Taps go out as control events
 * through an EventManager.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Acts as the delegate of its own scroll view and of its DocumentPickerSource, and as a Control
 * that other objects can attach actions to.
 */
public class PPDocumentPicker
        extends RelativeLayout
        implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control
{


    /**
     * Static, so every picker instance shares one saved scroll offset. It is written by
     * restorePosition, refresh and resetScrollPosition.
     */
    private static Point _storedLocation = new Point(0,0);

    /**
     * Views collected during one refresh pass, in document order. The refresh of index 0 starts a
     * new one-element list and later indexes append to it; placeViews walks this list.
     */
    private ArrayList<View> _documentViews;
    private ScrollView _scrollView;
    private DocumentPickerSource _controlsManager;
    /**
     * Status strings indexed by document state number in statusForDocument. Index 3 also gives the
     * first text of each progress view, and index 7 is used when a state is overridden to 7.
     */
    private ArrayList<String> _labelTitles;
    private PPDocumentPickerScrollDirections _scrollDirection;
    /**
     * Holds whichever empty-state view refreshNoDocuments last added, either the busy spinner or
     * the error panel. It is cleared once a document view is added.
     */
    private View _noDocsView;
    private String _blankErrorMessage;
    private boolean _fullSizeCovers;
    private DocumentPickerDelegate _delegate;
    private boolean _showCoverButtons;
    private boolean _showHero;
    private ImageView _selectedCover;
    private Document _selectedDocument;
    /**
     * Pixel inset split evenly over the two edges across the scroll axis. For example, 100 gives
     * 50 px top and bottom padding in horizontal mode, or 50 px left and right padding in vertical
     * mode.
     */
    private int contentInset = 100;

    /**
     * Event mask 1 << 10 = 1024, sent when a cover's button is tapped. A tap on the cover itself
     * sends 2 instead.
     */
    public static final int UIControlEventPrimaryActionTriggered = 1 << 10;

    /**
     * Size at which subviews were last laid out; onLayout only re-lays them when the size differs.
     * tempLayoutSize is reused on each pass so that no new object is allocated.
     */
    private final Size lastLayoutSize = new Size(0,0);
    private final Size tempLayoutSize = new Size(0,0);

    private final EventManager em = new EventManager(this);

    private PromoCarousel _promoCarousel;

    // Hero Layout
    private ArrayList<PromoSlot> _promoSlots;
    private PromoSlot _heroPromo;
    /**
     * Both regions exist only while placeViews runs and are null at all other times.
     * findLocationForA must therefore only be reached from placeViews.
     */
    private Region _promosRegion;
    private Region _coversRegion;
    /**
     * Cell size across the scroll axis (height in horizontal mode, width in vertical mode).
     * gridFlexDim is the extent along the scroll axis. Both are taken from the view being placed
     * and are reset to 0 after placeViews.
     */
    private float _gridFixtDim;
    private float _gridFlexDim;
    /**
     * Only covers added while this is non-null get a long-click listener, because the listener is
     * attached in documentPickerSourceDidAddControlsForDocument.
     */
    private RunnableWith<Document> coverLongClick = null;

    public PPDocumentPicker(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Forwards the list to the source only when its contents differ from the current ones. The
     * selection is cleared when a non-null list lacks the selected document; a null list keeps it.
     * The empty state is rebuilt whenever zero documents remain, even if the list did not change.
     */
    public void setDocuments(ArrayList documents)
    {
        if (!PPArrayUtils.arraysAreEqual(documents, _controlsManager.documents()))
        {
            if (_selectedDocument != null
                    && documents != null
                    && !documents.contains(_selectedDocument))
            {
                setSelectedDocument(null);
            }
            _controlsManager.setDocuments(documents);
        }

        // Reads back from the source rather than from the argument, so the count reflects what the
        // source actually holds.
        int doccount = (documents() != null) ? documents().size() : 0;
        if (doccount==0) refreshNoDocuments();
    }

    public ArrayList documents()
    {
        return _controlsManager.documents();
    }

    public void setSelectedDocument(Document selectedDocument) {
        // Compared by reference. Clearing _selectedCover stops resetScrollPosition from using a
        // stale cover until the refresh of the newly selected document sets it again.
        if (selectedDocument != _selectedDocument) {
            _selectedDocument = selectedDocument;
            _selectedCover = null;
        }
    }

    public Document selectedDocument() {
        return _selectedDocument;
    }

    public void setContentOffset(Point contentOffset)
    {
        _scrollView.setContentOffset(contentOffset);
    }

    public PromoSlot heroPromo() {
        return _heroPromo;
    }

    public void setHeroPromo(PromoSlot heroPromo) {
        // The new promo is detached from any current parent before it is added, since Android
        // rejects adding a child that already has a parent. Its frame is only set later in
        // placeViews, and only when there is a first document view.
        if (heroPromo != _heroPromo) {
            if (_heroPromo !=null ) {
                PPViewUtils.removeFromSuperView(_heroPromo);
            }
            if (heroPromo !=null ) {
                PPViewUtils.removeFromSuperView(heroPromo);
            }
            _heroPromo = heroPromo;
            if (_heroPromo !=null ) {
                _scrollView.addView(_heroPromo);
            }
        }
    }

    public ArrayList<PromoSlot> promoSlots() {
        return _promoSlots;
    }

    /**
     * Detaches the old promos from the view hierarchy and keeps a shallow clone, so later changes
     * to the caller's list are not seen. The new promos are not added here; placeViews adds each
     * one when it places it. A different list with equal contents leaves the old one in place.
     */
    public void setPromoSlots(ArrayList<PromoSlot> promoSlots) {
        if (promoSlots != _promoSlots) {
            if (!PPArrayUtils.arraysAreEqual(promoSlots, _promoSlots)) {
                if (_promoSlots != null) {
                    for (View promo : _promoSlots) {
                        PPViewUtils.removeFromSuperView(promo);
                    }
                }
                _promoSlots = (promoSlots != null) ? (ArrayList<PromoSlot>)promoSlots.clone() : null;
            }
        }
    }

    public Document documentForView(View view)
    {
        return _controlsManager.documentForView(view);
    }

    public void setDelegate(DocumentPickerDelegate delegate)
    {
        _delegate = delegate;
    }

    private void setLabelTitles(ArrayList<String> labelTitles)
    {
        _labelTitles = labelTitles;
    }

    private void setScrollView(ScrollView scrollView)
    {
        _scrollView = scrollView;
    }

    private void setControlsManager(DocumentPickerSource controlsManager)
    {
        _controlsManager = controlsManager;
    }

    private void setScrollDirection(PPDocumentPickerScrollDirections scrollDirection)
    {
        _scrollDirection = scrollDirection;
    }

    private void setNoDocsView(View noDocsView)
    {
        _noDocsView = noDocsView;
    }

    public void setBlankErrorMessage(String blankErrorMessage)
    {
        _blankErrorMessage = blankErrorMessage;
    }

    /**
     * Expects a Dictionary like the one built by currentPosition, with "document" and "location"
     * keys, and ignores null. A missing location resets to the origin. The offset is only applied
     * by resetScrollPosition after the last document refreshes, and only when a selected cover
     * exists.
     */
    public void restorePosition(Object position)
    {
        if (position!=null)
        {
            Dictionary dict = (Dictionary)position;
            Document doc = (Document)dict.objectForKey("document");
            Point point = (Point)dict.objectForKey("location");
            _storedLocation = (point==null) ? new Point(0,0) : point;
            setSelectedDocument(doc);
        }
    }

    public Dictionary currentPosition()
    {
        return Dictionary.withObjectsAndKeys(
                _selectedDocument, "document",
                _scrollView.contentOffset(), "location");
    }

    private void initControl()
    {
        // In the layout editor only the application is initialised, so no scroll view or carousel
        // exists. onLayout therefore skips edit mode.
        if (isInEditMode())
        {
            Application.initialiseInEditModeForView(this);
        }
        else
        {
            // Vertical scrolling is the default when the theme sets no value. The direction must
            // be set before the padding below, which depends on it.
            boolean wantVerticalLayout = PPTheme.currentTheme().booleanForKey("Picker.VerticalLayout", true);
            setScrollDirection(wantVerticalLayout ? PPDocumentPickerScrollDirections.Vertical : PPDocumentPickerScrollDirections.Horizontal);
            _fullSizeCovers = PPTheme.currentTheme().booleanForKey("Picker.ShowLargeCovers", false);
            // Usually 0x0 at construction, so the first onLayout with a real size differs and
            // triggers layoutSubviews.
            lastLayoutSize.width = getWidth();
            lastLayoutSize.height = getHeight();

            setLabelTitles(new ArrayList<String>(Arrays.asList(
                    PPStringUtils.get(R.string.pugpig_label_docpicker_new),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_updated),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_authorising),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_downloading),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_processing),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_downloaded),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_clearing),
                    PPStringUtils.get(R.string.pugpig_label_docpicker_requiresauthorisation))));

            setScrollView(new ScrollView(getContext()));
            _scrollView.setId(R.id.documentPickerScrollView);
            _scrollView.setDelegate(this);
            ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, -1, -1));
            _scrollView.setBackgroundColor(Color.TRANSPARENT);
            _scrollView.setHorizontalScrollBarEnabled(false);
            _scrollView.setVerticalScrollBarEnabled(false);

            // Padding goes across the scroll axis, reducing availableHeight in horizontal mode or
            // availableWidth in vertical mode.
            if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
            {
                _scrollView.setPadding(0, contentInset /2, 0, contentInset /2);
            }
            else
            {
                _scrollView.setPadding(contentInset /2, 0, contentInset /2, 0);
            }

            _showCoverButtons = PPTheme.currentTheme().booleanForKey("Picker.ShowButtons", true);
            _showHero = PPTheme.currentTheme().booleanForKey("Picker.ShowHero", true);

            setControlsManager(new DocumentPickerSource().init());
            _controlsManager.setDelegate(this);
            _controlsManager.setContext(getContext());
            // The notification calls authChangeNotification by its name as a string, so renaming
            // that method breaks this link.
            NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);

            // Promo carousel
            _promoCarousel = new PromoCarousel(getContext());
            _promoCarousel.setId(R.id.documentPickerPromoCarousel);

            // Carousel height is 10% of the screen's longest axis; for example, a 1080x1920
            // display gives 192 px.
            int screenLongestAxis = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            _promoCarousel.desiredHeight = (int) (screenLongestAxis * 0.1f);
            _promoCarousel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, _promoCarousel.desiredHeight));

            this.addView(_promoCarousel);
            resetPromoCarouselVisibility();
        }
    }

    /**
     * Debounces the notification: any pending "refresh" is cancelled and one is scheduled after a
     * 0.2 delay, so a burst of auth changes causes one refresh. refresh is also called by its name
     * as a string.
     */
    private void authChangeNotification()
    {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this,  "refresh", null);
        Dispatch.performSelectorAfterDelay(this, "refresh", null, 0.2f);
    }

    private void refresh()
    {
        // Saves the offset first so that resetScrollPosition can restore it once the re-render
        // finishes.
        _storedLocation = _scrollView.contentOffset();
        int doccount = (documents() != null) ? documents().size() : 0;
        if (doccount == 0)
        {
            refreshNoDocuments();
        }
        else
        {
            _controlsManager.refreshDocuments();
            _controlsManager.renderDocuments();
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if (!isInEditMode())
        {
            tempLayoutSize.width = getWidth();
            tempLayoutSize.height = getHeight();

            // Size changes alone trigger the re-layout; repeated layout passes at the same size do
            // nothing here.
            if (! lastLayoutSize.equals(tempLayoutSize)) {
                _scrollView.layout(0, 0, getWidth(), getHeight());
                layoutSubviews();

                lastLayoutSize.width = tempLayoutSize.width;
                lastLayoutSize.height = tempLayoutSize.height;
            }
        }
    }

    private void layoutSubviews()
    {
        resetPromoCarouselVisibility();

        // While an empty-state view is showing, only the empty state is rebuilt. Otherwise content
        // sizing and the document refresh are posted to a later turn of the main looper, after the
        // current layout pass.
        if (_noDocsView != null)
        {
            refreshNoDocuments();
        }
        else
        {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    resizeContent();
                    _controlsManager.refreshDocuments();
                }
            });
        }
    }


    /**
     * Returns the extent of one cover across the scroll axis, splitting the space into 1 to 3
     * columns with gutters between them. Example in vertical mode: space 1000, between the two
     * height limits so cols = 2, gutter 20 gives (1000 - 20) / 2 = 490. Passing allowFullSize =
     * true always gives one column.
     */
    private float smallCoverSize(boolean allowFullSize)
    {
        int space;
        int cols;
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            // In horizontal mode a visible carousel takes part of the height, so covers get only
            // what remains.
            int promoCarouselHeight = (_promoCarousel.isHidden()) ? 0 : _promoCarousel.desiredHeight;
            space = availableHeight() - promoCarouselHeight;
            cols = (space >= PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit) && !allowFullSize) ? 2 : 1;
        } else {
            space = availableWidth();
            if (space >= PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit) && !allowFullSize) {
                if (space < PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit_large)) {
                    cols = 2;
                } else {
                    cols = 3;
                }
            } else {
                cols = 1;
            }
        }
        return (space - (cols-1) * PPTheme.currentTheme().gridGutter()) / cols;
    }


    /**
     * Formats the first document as a hero that spans the whole cross-axis extent, with type 1.
     * When buttons and hero are both enabled, it posts a second pass that runs after layout, so
     * the cover and button widths can be measured.
     */
    private void formatHeroView(final View view)
    {
        float dimension;
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
            int promoCarouselHeight = (_promoCarousel.isHidden()) ? 0 : _promoCarousel.desiredHeight;
            dimension = availableHeight() - promoCarouselHeight;
        } else {
            dimension = availableWidth();
        }

        formatView(view, dimension, 1);

        if (_showCoverButtons && _showHero)
        {
            view.post(new Runnable() {
                @Override
                public void run() {
                    final PPTheme theme = PPTheme.currentTheme();
                    View cover = view.findViewWithTag(1);
                    View primaryButton = view.findViewWithTag(10);
                    View subscribeButton = view.findViewWithTag(11);
                    // Subscription is offered only when it can be bought, and never on a phone in
                    // horizontal mode.
                    boolean showSubscription = PPPurchasesManager.sharedManager().canBuySubscription() && !(PPTheme.isPhone() && _scrollDirection != PPDocumentPickerScrollDirections.Vertical);
                    subscribeButton.setVisibility(showSubscription ? View.VISIBLE : View.GONE);
                    // Splits the cover width into two buttons with a 16 dp gap between them. For
                    // example, a 600 px cover with a 32 px gap gives (600 - 32) / 2 = 284, and w
                    // is the smaller of that and the primary button's width. The subscribe button
                    // is right-aligned to the cover and the primary button left-aligned.
                    int w = Math.min(primaryButton.getWidth(), (int)(showSubscription ? ((cover.getWidth() - theme.scaleToDisplayDensity(16)) / 2.0f) : cover.getWidth()));
                    if (showSubscription) {
                        int sx = cover.getRight() - w;
                        PPViewUtils.setViewFrame(subscribeButton, new Rect(sx, primaryButton.getTop(), w, primaryButton.getHeight()));
                        PPViewUtils.setViewFrame(primaryButton, new Rect(cover.getLeft(), primaryButton.getTop(), w, primaryButton.getHeight()));
                    }
                }
            });
        }
    }

    /**
     * Ordinary covers use type 2, at the small cover size, or at one column when the theme asks
     * for large covers.
     */
    private void formatView(final View view)
    {
        float dimension = smallCoverSize(_fullSizeCovers);
        formatView(view, dimension, 2);
    }


    /**
     * Sizes and positions one document view from its extent across the scroll axis and returns its
     * extent along the axis. Horizontal: height 800 and meta 108 give cover height 692 and width
     * 692 * 0.75 = 519. Vertical: width is capped at cover_width_limit and centred by cx;
     * dimension 490 with a 400 limit gives cx 45 and cover height about 533.
     */
    private float formatView(final View view, float dimension, int type)
    {
        final PPTheme theme = PPTheme.currentTheme();

        // Parts are found by integer tag: 1 cover, 2 image, 3 name label, 6 activity indicator and
        // 9 progress view. Views built in documentPickerSourceDidAddControlsForDocument must keep
        // these tags.
        View cover = view.findViewWithTag(1);
        ImageView coverImage = (ImageView)cover.findViewWithTag(2);
        View activityIndicatorView = view.findViewWithTag(6);
        Label label = (Label)view.findViewWithTag(3);
        PPProgressView progress = (PPProgressView)view.findViewWithTag(9);

        int labelHeight = theme.documentNameLabelHeight();
        int ygap = PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_gap);
        int primaryButtonGap = _showCoverButtons ? ygap : 0;
        int primaryButtonHeight = _showCoverButtons ? PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_height) : 0;
        // Space below the cover: gap and name label, plus a second gap and the button height when
        // buttons are shown.
        int metaHeight = ygap + labelHeight + primaryButtonGap + primaryButtonHeight;

        float cx =0.0f;
        float width;
        float coverHeight;
        float height;

        int shadowPadding = theme.scaleToDisplayDensity(1);

        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
        {
            height = dimension;
            coverHeight = height - metaHeight;
            width = coverHeight * 0.75f;
        }
        else
        {
            width = Math.min(dimension, PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit));
            cx = (dimension - width) / 2.0f;
            coverHeight = width / 0.75f;
            height = coverHeight + metaHeight;
        }

        int primaryButtonWidth = 0;
        // On phones the button width follows a normal, non-full-size cover, so every card's button
        // matches. It is then capped to the cover width minus the shadow padding on both sides.
        if (_showCoverButtons)
        {
            if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
            {
                primaryButtonWidth = PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_width_a);
            }
            else
            {
                primaryButtonWidth = PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_width_b);
            }

            if (PPTheme.isPhone()) {
                float dim = smallCoverSize(false);
                if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
                    primaryButtonWidth = (int)((dim - metaHeight)*0.75f);
                else
                    primaryButtonWidth = (int)Math.min(dim, PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit));
            }

            primaryButtonWidth = Math.min(primaryButtonWidth, (int)width-(shadowPadding*2));
        }

        label.setFont(theme.fontForKey("Picker.EditionLabel.Font", 14.0f));

        int pickerTextColor = theme.colorForKey("Picker.EditionLabel.TextColor");
        // When the theme returns 0x10101, the text colour is instead computed from the picker
        // background colour.
        if (pickerTextColor == 0x10101)
            pickerTextColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));

        label.setTextColor(pickerTextColor);

        // In vertical mode, the hero and full-size covers span the whole available width with the
        // cover centred by cx. Otherwise the view is exactly as wide as the cover.
        int totalWidth = (_scrollDirection == PPDocumentPickerScrollDirections.Vertical
                && (_fullSizeCovers || type == 1)) ? availableWidth() : (int)width;

        ViewUtils.setViewFrame(view, new Rect(0, 0, totalWidth, height));
        ViewUtils.setViewFrame(cover, new Rect(cx, 0, width, coverHeight));
        ViewUtils.setViewFrame(coverImage, new Rect(0, 0, width, coverHeight));

        float r = theme.scaleToDisplayDensity(24);
        // A 24 dp radius gives a square of 48 dp, centred on the whole view including the space
        // below the cover.
        ViewUtils.setViewFrame(activityIndicatorView, new Rect((width/2.0f) - r, (height/2.0f) - r, 2.0f*r, 2.0f*r));

        ViewUtils.setViewFrame(label, new Rect(cx, ygap + coverHeight, width, labelHeight));

        // Type 1 (hero) and other covers read separate theme keys for the status badge colours.
        int bgColor = type == 1 ? theme.colorForKey("Picker.HeroStatusLabel.BackgroundColor") : theme.colorForKey("Picker.EditionStatusLabel.BackgroundColor");
        int textColor = type == 1 ? theme.colorForKey("Picker.HeroStatusLabel.TextColor") : theme.colorForKey("Picker.EditionStatusLabel.TextColor");

        if (textColor == 0x10101)
            textColor = PPColorUtils.textColorForBackgroundColor(bgColor);

        final Document doc = _controlsManager.documentForView(view);
        String statusText = statusForDocument(doc);

        progress.setBackgroundColor(bgColor);
        progress.setTrackImage(PPColorUtils.highlightColorForColor(bgColor));
        progress.setTextColor(textColor);

        // With buttons, the status goes on the primary button. Without them, it goes on a price
        // badge over the cover, and the description stays hidden.
        if (_showCoverButtons)
        {
            Button primaryButton = (Button)view.findViewWithTag(10);
            PPViewUtils.setViewFrame(primaryButton, new Rect(shadowPadding + cx, labelHeight + coverHeight + primaryButtonGap - (shadowPadding * 2), primaryButtonWidth, primaryButtonHeight));
            updatePrimaryButton(primaryButton, doc, progress);
        }
        else
        {
            Label price = (Label)view.findViewWithTag(7);
            price.setText(statusText);
            formatPrice(price, progress, width, coverHeight);
            price.setBackgroundColor(bgColor);
            price.setTextColor(textColor);
            int padding = theme.scaleToDisplaySize(5);
            price.setPadding(padding, padding, padding, padding);

            Label description = (Label)view.findViewWithTag(8);
            description.setVisibility(View.INVISIBLE);
        }

        view.measure(view.getWidth(), view.getHeight());
        // Shifts the view down by half the spare scroll-view height. For example, scroll height
        // 1000 and view height 800 move it down 100. placeViews later gives each collected view
        // its grid frame.
        PPViewUtils.setViewFrame(view,
                new Rect(view.getLeft(), view.getTop() + (_scrollView.getHeight() - view.getHeight()) * 0.5f,view.getWidth(), view.getHeight()));

        return ( _scrollDirection ==PPDocumentPickerScrollDirections.Horizontal) ? width : height;
    }

    /**
     * Measures the status text within one line's height, taken from the sample "jP", and the cover
     * width minus three spacings. It pins the badge to the cover's right edge, raised 1.5 padded
     * heights from the bottom. Example: cover 400x533, spacing 10, text 60x20 gives frame x 321, y
     * 488, size 80x30. The progress view gets the same frame so it overlays the badge.
     */
    private void formatPrice(Label price, PPProgressView progress, float coverWidth, float coverHeight)
    {
        final float spacing = PPTheme.currentTheme().scaleToDisplaySize(10);
        Size priceSize = PPStringUtils.stringSizeWithLabel(price.getText(), price, new Size(coverWidth-(spacing*3), PPStringUtils.stringSizeWithLabel("jP", price, new Size(Float.MAX_VALUE,Float.MAX_VALUE)).height));
        Rect priceFrame = new Rect(coverWidth - (priceSize.width + (spacing * 2)) + 1, coverHeight - (priceSize.height + spacing) * 1.5f, priceSize.width + spacing*2, priceSize.height + spacing);
        ViewUtils.setViewFrame(price, priceFrame);
        ViewUtils.setViewFrame(progress, priceFrame);
    }

    /**
     * Sets the scroll content to the union of all subview frames plus the outer gutter along the
     * scroll axis, and never less than the visible area. Across the axis it uses the available
     * size. For example, a horizontal union width of 2000 with gutter 20 and available width 1080
     * gives 2020.
     */
    private void resizeContent() {
        PPTheme theme = PPTheme.currentTheme();

        Rect contentRect = new Rect();

        int subviewCount = _scrollView.numberOfSubviews();
        for (int i = 0; i< subviewCount; i++) {
            View v = _scrollView.subviewAtIndex(i);
            contentRect = PPViewUtils.rectUnion(contentRect, new Rect(v.getX(), v.getY(), v.getWidth(), v.getHeight()));
        }

        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
        {
            _scrollView.setContentSize(new Size(Math.max(contentRect.size.width + theme.outerGutter(), availableWidth()), availableHeight()));
        }
        else
        {
            _scrollView.setContentSize(new Size(availableWidth(), Math.max(contentRect.size.height + theme.outerGutter(), availableHeight())));
        }

        // Rendering follows sizing so that each view's visibility is judged against the final
        // content.
        _controlsManager.renderDocuments();
    }

    /**
     * Keeps a view visible only if it lies near the picker's area; views outside it are set to
     * GONE.
     */
    private boolean shouldShowView(View view)
    {
        Rect visibleArea = new Rect(0, 0, getWidth(), getHeight());
        // Negative insets of twice the width and height widen the test area well beyond the
        // screen, so views just off screen stay laid out.
        visibleArea = PPViewUtils.rectInset(visibleArea, visibleArea.size.width * -2.0f, visibleArea.size.height * -2.0f);

        Rect viewFrame = PPViewUtils.convertRect(this, new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()), _scrollView);

        return PPViewUtils.rectIntersectsRect(visibleArea, viewFrame);
    }


    /**
     * Packs document views and promos into columns. a (aCover) runs along the scroll axis and b
     * (bCover) across it. Covers stack across the axis until the next one would overflow, then a
     * moves on by one gutter plus the previous cell's extent. promosRegion holds placed promos so
     * covers can skip them; coversRegion holds everything placed so a new column starts after it.
     * The layout is computed in horizontal terms and swapped by realignedRectWithRect.
     */
    private void placeViews()
    {
        // Promos are detached first and re-added one by one as they are placed.
        if (promoSlots() != null)
        {
            for (PromoSlot promo : promoSlots())
            {
                PPViewUtils.removeFromSuperView(promo);
            }
        }

        PPTheme theme = PPTheme.currentTheme();

        FloatRef aCover = new FloatRef();
        FloatRef bCover = new FloatRef();

        int docIdx = 0;
        int promoIdx = 0;
        int lastPromo =0;
        float prevFlexDim = 0;

        setPromosRegion(new Region());
        setCoversRegion(new Region());

        // In vertical mode the carousel strip counts as occupied, so the first column starts below
        // it.
        if (!_promoCarousel.isHidden() && _scrollDirection == PPDocumentPickerScrollDirections.Vertical)
        {
            coversRegion().addRect(new Rect(0, 0, availableWidth(), _promoCarousel.desiredHeight));
        }

        if (documentViews() != null) {
            for (View view : documentViews()) {

                // Grid dimensions come from each view in turn, so the hero view's size is used
                // while it is being placed.
                updateGridDimsWithView(view);

                // The hero promo goes before the first document, at b = 0, sized from the first
                // view's grid dimensions. It is added to both regions, so covers avoid it and
                // later columns start beyond it.
                if (heroPromo()!=null && view == documentViews().get(0)) {
                    float fixtDimPromo = fixtDimForPromo(heroPromo());
                    float flexDimPromo = flexDimForPromo(heroPromo(), fixtDimPromo);

                    ViewUtils.setViewFrame(heroPromo(), realignedRectWithRect(new Rect(
                            coversRegion().getMaxY() + theme.outerGutter(), 0,
                            flexDimPromo,
                            fixtDimPromo)));

                    promosRegion().addRect(new Rect(
                            heroPromo().getLeft(), heroPromo().getTop(),
                            heroPromo().getWidth(), heroPromo().getHeight()));

                    coversRegion().addRect(new Rect(
                            heroPromo().getLeft(), heroPromo().getTop(),
                            heroPromo().getWidth(), heroPromo().getHeight()));
                }

                boolean morePromos = true;
                // Places every promo that is due before this document; none goes before document
                // 0. With spacing 3, documents 0 to 2 are placed first and the promo lands before
                // document 3. Because lastPromo becomes docIdx, a following promo is placed at
                // once only if its spacing is 0.
                while (morePromos) {

                    morePromos = false;

                    if (promoSlots() != null && docIdx != 0 && promoIdx < promoSlots().size()) {
                        PromoSlot promo = promoSlots().get(promoIdx);
                        if (promo.spacing() <= (docIdx - lastPromo)) {
                            morePromos = true;

                            // Place Promo
                            float fixtDimPromo = fixtDimForPromo(promo);
                            float flexDimPromo = flexDimForPromo(promo, fixtDimPromo);

                            // A promo that would overflow the cross axis starts a new column.
                            if ((bCover.value + fixtDimPromo) > maxFixtDim())
                            {
                                bCover.value = 0;
                                aCover.value += theme.gridGutter() + prevFlexDim;
                            }

                            // The cursor is not advanced past the promo here; later covers step
                            // around it through the promosRegion check in findLocationForA.
                            Rect promoFrame = findLocationForA(aCover, bCover,
                                    flexDimPromo,
                                    fixtDimPromo);

                            promosRegion().addRect(promoFrame);

                            scrollView().addView(promo);
                            ViewUtils.setViewFrame(promo, promoFrame);

                            lastPromo = docIdx;
                            ++promoIdx;
                        }
                    }
                }

                // Wraps to a new column when this cover would pass the cross-axis limit.
                if ((bCover.value + gridFixtDim()) > maxFixtDim())
                {
                    bCover.value = 0;
                    aCover.value += theme.gridGutter() + prevFlexDim;
                }

                // Place Doc
                Rect viewFrame = findLocationForA(aCover, bCover, gridFlexDim(), gridFixtDim());
                coversRegion().addRect(viewFrame);
                ViewUtils.setViewFrame(view, viewFrame);

                // Moves b past this cover and remembers its extent, for the next column step.
                bCover.value += gridFixtDim() + theme.gridGutter();
                prevFlexDim = gridFlexDim();

                ++docIdx;
            }
        }

        // Regions and grid dimensions are cleared so that nothing reads them outside a placement
        // pass.
        setPromosRegion(null);
        setCoversRegion(null);
        setGridFixtDim(0);
        setGridFlexDim(0);
    }

    private void updateGridDimsWithView(View view)
    {
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal)
        {
            setGridFlexDim(view.getWidth());
            setGridFixtDim(view.getHeight());
        }
        else
        {
            setGridFlexDim(view.getHeight());
            setGridFixtDim(view.getWidth());
        }
    }

    /**
     * Steps the cursor through grid-sized cells until the frame no longer overlaps any promo,
     * wrapping columns as it goes. It updates the caller's FloatRefs so that placement continues
     * from there. At the start of a column, a is pulled back to just past the promos, then pushed
     * past all placed items and the outer gutter. Example: a 500, promos max 300, covers max 420,
     * gap 20, outer 30 gives min(500, 320) = 320, then max(320, 440, 30) = 440.
     */
    private Rect findLocationForA(FloatRef aVal, FloatRef bVal, float flexDim, float fixtDim)
    {
        PPTheme theme = PPTheme.currentTheme();
        Rect frame = realignedRectWithRect(new Rect(aVal.value, bVal.value, flexDim, fixtDim));

        while (promosRegion().intersectsWithRect(frame))
        {
            // Steps use the grid cell size, not the size of the item being placed.
            bVal.value += gridFixtDim() + theme.gridGutter();

            if ((bVal.value + gridFixtDim()) > maxFixtDim())
            {
                bVal.value = 0;
                aVal.value += gridFlexDim() + theme.gridGutter();
            }

            frame = realignedRectWithRect(new Rect(aVal.value, bVal.value, flexDim, fixtDim));
        }

        float gap = theme.gridGutter();

        if (bVal.value == 0) {
            if (scrollDirection()== PPDocumentPickerScrollDirections.Horizontal)
            {
                aVal.value = Math.min(aVal.value, promosRegion().getMaxX() + gap);
                aVal.value = Math.max(Math.max(aVal.value, coversRegion().getMaxX() + gap), theme.outerGutter());
                frame.origin.x = aVal.value;
            }
            else
            {
                aVal.value = Math.min(aVal.value, promosRegion().getMaxY() + gap);
                aVal.value = Math.max(Math.max(aVal.value, coversRegion().getMaxY() + gap), theme.outerGutter());
                frame.origin.y = aVal.value;
            }
        }

        return frame;
    }


    /**
     * The limit across the scroll axis: available height in horizontal mode, available width in
     * vertical mode.
     */
    private float maxFixtDim() { return ( (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) ? availableHeight() : availableWidth() ); }


    /**
     * A promo spans N cells plus N - 1 gutters across the axis; 0 means the full extent. The
     * result is capped at the available extent. Example: 2 cells of 300 with gutter 20 gives 620,
     * capped to 600 when only 600 is available.
     */
    private int fixtDimForPromo(PromoSlot promo) {
        PPTheme theme = PPTheme.currentTheme();

        int fixtDimLayout = (scrollDirection()== PPDocumentPickerScrollDirections.Horizontal) ? promo.layoutHeight() : promo.layoutWidth();

        float fixtDimPromo;
        if (fixtDimLayout == 0) {
            fixtDimPromo = maxFixtDim();
        }
        else
        {
            fixtDimPromo = (fixtDimLayout * gridFixtDim() + ((fixtDimLayout-1) * theme.gridGutter()));
        }

        if (fixtDimPromo > maxFixtDim()) {
            fixtDimPromo = maxFixtDim();
        }

        return (int)fixtDimPromo;
    }

    /**
     * A promo spans N cells plus N - 1 gutters along the axis. With 0, the promo derives the
     * extent from its own proportions for the given fixed extent. Example: 3 cells of 200 with
     * gutter 20 gives 640.
     */
    private int flexDimForPromo(PromoSlot promo, float fixtDim)
    {
        PPTheme theme = PPTheme.currentTheme();

        int flexDimLayout = (scrollDirection()== PPDocumentPickerScrollDirections.Horizontal) ? promo.layoutWidth() : promo.layoutHeight();

        float flexDimPromo;
        if (flexDimLayout ==0)
        {
            flexDimPromo = (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) ? promo.promoWidthForHeight(fixtDim) : promo.promoHeightForWidth(fixtDim);
        }
        else
        {
            flexDimPromo = (flexDimLayout * gridFlexDim()) + ((flexDimLayout-1) * theme.gridGutter());
        }
        return (int)flexDimPromo;
    }

    /**
     * Horizontal rects pass through unchanged. Vertical ones swap origin and size, so (a 100, b 0,
     * 300x400) becomes (0, 100, 400x300).
     */
    private Rect realignedRectWithRect(Rect rect)
    {
        return (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) ? rect :
                new Rect(rect.origin.y, rect.origin.x, rect.size.height, rect.size.width);
    }

    /**
     * Builds each document's controls. It removes the empty state, observes "state" and
     * "downloadProgress" (undone in documentPickerSourceDidRemoveDocument), wires taps, and adds
     * buttons or a price badge with a progress view. The delegate is told last, so it sees the
     * finished view.
     */
    @Override
    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource controlsManager, Document document, View view)
    {
        /* Setup initial view for document and add it */
        if (_noDocsView != null) {
            ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        PPTheme theme = PPTheme.currentTheme();

        document.addObserver(this, "state", 0, null);
        document.addObserver(this, "downloadProgress", 0, null);

        _scrollView.addView(view);

        View activityIndicatorView = view.findViewWithTag(6);
        PPViewUtils.replaceViewWithParams(activityIndicatorView, new PPProgressBar(getContext()));

        final ViewGroup cover =(ViewGroup)view.findViewWithTag(1);
        cover.setBackgroundColor(Color.TRANSPARENT);
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coverTapped(v);
            }
        });

        if (coverLongClick != null)
            cover.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return coverLongClick(v);
                }
            });

        ImageView coverImage = (ImageView)view.findViewWithTag(2);

        // From API 21, the image is replaced by a ripple-capable view at the same child index with
        // the same layout params and tag 2, so tag lookups still find it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup coverParent = (ViewGroup) coverImage.getParent();
            int coverImagePosition = coverParent.indexOfChild(coverImage);
            RippleImageView rippleCoverImage = new RippleImageView(getContext());
            rippleCoverImage.setTag(2);
            rippleCoverImage.setLayoutParams(coverImage.getLayoutParams());
            rippleCoverImage.setForegroundResource(R.drawable.ripple_image);
            coverParent.removeView(coverImage);
            coverParent.addView(rippleCoverImage, coverImagePosition);
            coverImage = rippleCoverImage;
        }

        coverImage.setBackgroundColor(0);

        Label label = (Label)view.findViewWithTag(3);
        label.setGravity(Gravity.LEFT|Gravity.START);
        label.setShadowLayer(0,0,0,0);

        // Reads the name label's text as the image's accessibility description.
        coverImage.setContentDescription(label.getText());

        final Font editionStatusFont = theme.fontForKey("Picker.EditionStatusLabel.Font");

        if (_showCoverButtons)
        {
            // 120 dp is only a starting width; formatView sets the final frame.
            Button primaryButton = theme.buttonWithName("Picker.ActionButton",
                    new Rect(0, 0, theme.scaleToDisplayDensity(120), theme.buttonHeight()),
                    theme.colorForKey("Picker.BackgroundColor"));

            // Tag 10 is how formatView and updatePrimaryButton find the button. A Button is a
            // TextView, so coverTapped reports this tap as event 1024.
            primaryButton.setTag(10);
            primaryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverTapped(v);
                }
            });

            ((ViewGroup)view).addView(primaryButton);

            if (_showHero)
            {
                // Subscription Button
                Button subscribeButton = theme.buttonWithName("Picker.SubscribeButton",
                        new Rect(0, 0, theme.scaleToDisplayDensity(120), theme.buttonHeight()),
                        theme.colorForKey("Picker.BackgroundColor"));

                // Starts hidden; the post-layout pass in formatHeroView decides whether it shows.
                subscribeButton.setTag(11);
                subscribeButton.setText(PPStringUtils.get(R.string.pugpig_button_docpicker_subscribe));
                subscribeButton.setVisibility(View.GONE);
                subscribeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subscribeTapped();
                    }
                });

                ((ViewGroup)view).addView(subscribeButton);
            }

            createProgressBar(view, (ViewGroup)view, editionStatusFont);
        }
        else
        {
            // Tag 7 badge inside the cover, one line with an ellipsis. The 100x100 frame is a
            // placeholder that formatPrice replaces.
            Label priceLabel = new Label(getContext());
            priceLabel.setFont(editionStatusFont);
            priceLabel.setGravity(Gravity.CENTER);
            priceLabel.setTag(7);
            priceLabel.setMaxLines(1);
            priceLabel.setEllipsize(TextUtils.TruncateAt.END);
            ViewUtils.addSubview(cover, priceLabel, new Rect(0, 0, 100, 100));

            createProgressBar(view, cover, editionStatusFont);

            // Tag 8 description is filled but kept hidden in this layout.
            Label description = theme.labelWithName("Picker.Description", 12.0f, theme.colorForKey("Picker.BackgroundColor"));
            description.setMaxLines(0);
            description.setGravity(Gravity.LEFT|Gravity.START);
            description.setBackgroundColor(0);
            description.setTag(8);
            ((ViewGroup)view).addView(description);
            description.setText(document.description());
            description.setVisibility(View.GONE);
        }


        // Remove View Button
        Button button = (Button)view.findViewWithTag(4);
        if (button != null) {
            ((ViewGroup)button.getParent()).removeView(button);
        }

        if (_delegate != null)
        {
            _delegate.documentPickerDidAddControlsForDocument(this, document, view);
        }
    }


    /**
     * Removes any tag 5 view and adds a tag 9 progress view to the given parent, hidden at first.
     * With buttons, its parent is the document view and it takes the button's frame. Without them,
     * it sits in the cover over the price badge.
     */
    private void createProgressBar(View view, ViewGroup cover, Font editionStatusFont)
    {
        PPViewUtils.removeFromSuperView(view.findViewWithTag(5));

        PPProgressView progressView = new PPProgressView(getContext());
        progressView.setTag(9);
        progressView.setFont(editionStatusFont);
        progressView.setText(_labelTitles.get(3));
        progressView.setGravity(Gravity.CENTER);
        ViewUtils.addSubview(cover, progressView, new Rect(0, 0, 100, 100));
        progressView.setVisibility(View.GONE);
    }

    /**
     * Called for each document in list order. Index 0 starts a new documentViews list, so a later
     * index assumes index 0 has already arrived. The last index triggers placement, content sizing
     * and, after the delegate call, restoring the scroll position.
     */
    @Override
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource controlsManager, Document document, View view)
    {
        int idx = _controlsManager.documents().indexOf(document);
        if (idx == 0)
        {
            if (_showHero)
            {
                formatHeroView(view);
            }
            else
            {
                formatView(view);
            }

            setDocumentViews(new ArrayList<View>(Collections.singletonList(view)));
        }
        else
        {
            formatView(view);
            documentViews().add(view);
        }

        view.setVisibility(shouldShowView(view) ? View.VISIBLE : View.GONE);

        if (idx == _controlsManager.documents().size() - 1)
        {
            placeViews();
            resizeContent();
        }

        // Remembering the selected cover is what allows resetScrollPosition to run.
        if (document == _selectedDocument)
        {
            ImageView coverImage = (ImageView)view.findViewWithTag(2);
            _selectedCover = coverImage;
            _selectedCover.setImageBitmap(_selectedDocument.coverImage());
        }

        if (_delegate != null)
        {
            _delegate.documentPickerDidRefreshDocument(this, document, view);
        }

        if (idx == _controlsManager.documents().size() - 1)
        {
            resetScrollPosition();
        }
    }

    /**
     * Runs only when a selected cover exists. The scroll-axis offset comes from the stored
     * location, clamped to the largest scroll, and the cross axis is set to 0. Example,
     * horizontal: stored x 3000, content width 2500, view width 1080 gives 1420. The offset
     * actually applied is stored back.
     */
    private void resetScrollPosition()
    {
        if (_selectedCover != null)
        {
            Rect contentFrame = PPViewUtils.bounds(_scrollView);
            contentFrame.origin.x = _scrollView.contentOffset().x;
            contentFrame.origin.y = _scrollView.contentOffset().y;

            Point offset = new Point(_selectedCover.getLeft() + (_selectedCover.getWidth() *0.5f), _selectedCover.getTop() - (_selectedCover.getHeight() * 0.5f));

            if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
            {
                offset.y = 0;
                offset.x = _storedLocation.x;
                offset.x = Math.min(offset.x, _scrollView.contentSize().width - PPViewUtils.bounds(_scrollView).size.width);
            }
            else
            {
                offset.x = 0;
                offset.y = _storedLocation.y;
                offset.y = Math.min(offset.y, _scrollView.contentSize().height - PPViewUtils.bounds(_scrollView).size.height);
            }

            _scrollView.setContentOffset(offset);
            _storedLocation = _scrollView.contentOffset();
        }
    }


    @Override
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource controlsManager, Document document, View view) {
        // Visibility is rechecked on every render, including renders scheduled from scrolling.
        view.setVisibility(shouldShowView(view) ? View.VISIBLE : View.GONE);
        if (_delegate != null) {
           _delegate.documentPickerWillRenderDocument(this, document, view, 0);
        }
    }

    /**
     * Undoes the observers and click listeners set when the view was added. The delegate can keep
     * the view by returning false; otherwise it is removed without requesting a new layout.
     */
    @Override
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource controlsManager, Document document, View view) {

        document.removeObserver(this, "state");
        document.removeObserver(this, "downloadProgress");

        View cover = view.findViewWithTag(1);
        cover.setOnClickListener(null);

        if (_showCoverButtons)
        {
            Button primaryButton = (Button)view.findViewWithTag(10);
            primaryButton.setOnClickListener(null);
            if (_showHero)
            {
                Button subscribeButton = (Button)view.findViewWithTag(11);
                subscribeButton.setOnClickListener(null);
            }
        }

        boolean shouldRemove = true;
        if (_delegate != null)
        {
            shouldRemove = _delegate.documentPickerDidRemoveDocument(this, document, view);
        }

        if (shouldRemove)
        {
            _scrollView.removeViewInLayout(view);
        }
    }

    /**
     * "state" rebuilds the button or the price badge, "downloadProgress" updates the progress
     * view, and any other key path triggers a full refresh. The observed object is cast to
     * Document.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        Document doc = (Document)object;

        if (keyPath.equals("state")) {
            View view = controlsManagerViewForDocument(doc);
            if (view != null) {
                PPProgressView progress = (PPProgressView)view.findViewWithTag(9);

                if (_showCoverButtons) {

                    Button primaryButton = (Button)view.findViewWithTag(10);
                    updatePrimaryButton(primaryButton, doc, progress);
                }
                else {
                    Size coverSize = new Size(view.findViewWithTag(1).getWidth(), view.findViewWithTag(1).getHeight());
                    Label price = (Label)view.findViewWithTag(7);
                    price.setText(statusForDocument(doc));
                    formatPrice(price, progress, coverSize.width, coverSize.height);
                    // The progress overlay is shown only while the state is 3.
                    progress.setVisibility((doc.state() == 3) ? View.VISIBLE : View.GONE);
                }
            }
        } else if (keyPath.equals("downloadProgress")) {
            refreshProgressForDocument(doc);
        } else {
            refresh();
        }
    }


    /**
     * In states 2, 3, 4 and 6, the button is hidden and the progress view shows the upper-case
     * status. In all other states, the button shows the status text. The progress view always
     * takes the button's frame so they share one slot.
     */
    private void updatePrimaryButton(Button primaryButton, Document doc, PPProgressView progress)
    {
        String statusText = statusForDocument(doc);
        if (doc.state() == 3 || doc.state() == 2 ||
                doc.state() == 4 || doc.state() == 6) {
            primaryButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            progress.setText(statusText);
            progress.setAllCaps(true);
        } else {
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setText(statusText);
            progress.setVisibility(View.GONE);
        }
        PPViewUtils.setViewFrame(progress, PPViewUtils.getViewFrame(primaryButton));
    }

    private void refreshProgressForDocument(Document document) {
        View view =  controlsManagerViewForDocument(document);
        if (view != null) {
            PPProgressView progress = (PPProgressView)view.findViewWithTag(9);
            if (progress != null) {
                progress.setVisibility((document.state() == 3) ? View.VISIBLE : View.GONE);
                progress.setProgress(document.downloadProgress());
            }
        }
    }

    /**
     * Matches by reference and returns the view at the same index, so the source's views list must
     * run parallel to its documents. Returns null when there are no views or no match.
     */
    private View controlsManagerViewForDocument(Document document) {
        ArrayList<View> views = _controlsManager.views();
        ArrayList documents = _controlsManager.documents();
        if (views != null) {
            for (int i=0;i<documents.size(); i++) {
                if(document == documents.get(i)) {
                    return views.get(i);
                }
            }
        }
        return null;
    }


    /**
     * With buttons: a buyable document shows its price, then draft, then "downloaded" for states 5
     * and 1, else "get". Without buttons, a document in state 0 that needs authorisation can show
     * authorised, preview, login or its price (state becomes 7). A blank result falls back to
     * _labelTitles at the state index. For example, a blank price falls back to index 7, so the
     * state must stay within 0 to 7.
     */
    private String statusForDocument(Document doc)
    {
        String editionStatus = null;
        int state = doc.state();

        if (_showCoverButtons) {
            boolean buyable = !doc.isDraft() && doc.requiresAuthorisation() && !doc.isPurchased() & PPPurchasesManager.sharedManager().canBuySingleDocument(doc);
            if (buyable) {
                editionStatus = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
            }
            else if (doc.isDraft()) {
                editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft);
            }
            else if (state == 5 || state == 1) {
                editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_downloaded);
            } else {
                editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_get);
            }
            return editionStatus;
        } else {
            if (doc.isDraft() && (doc.state()==0 || doc.state()==5)) {
                editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft);
            } else if (doc.state()==0 && doc.requiresAuthorisation()) {
                if (doc.isPurchased()) {
                    editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_isauthorised);
                }
                else if (PPDocumentUtils.hasPreview(doc)) {
                    editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_preview);
                }
                else if (!PPPurchasesManager.sharedManager().canBuySingleDocument(doc) && PPPurchasesManager.sharedManager().canLogin()) {
                    editionStatus = PPStringUtils.get(R.string.pugpig_label_docpicker_login);
                }
                else {
                    state = 7;
                    editionStatus = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
                }
            }
            if (editionStatus ==null || editionStatus.trim().equals("")) {
                editionStatus = _labelTitles.get(state);
            }
        }
        return editionStatus;
    }


    /**
     * The sender is either the cover or the primary button. A TextView sender means a button tap
     * and sends 1024. A cover tap also remembers its image and sends 2.
     */
    private void coverTapped(View sender)
    {
        Document doc = _controlsManager.documentForView(sender);
        setSelectedDocument(doc);

        boolean wasButtonTap = sender instanceof TextView;
        if (wasButtonTap)
        {
            this.sendActionsForControlEvents(UIControlEventPrimaryActionTriggered);
        }
        else
        {
            _selectedCover = (ImageView)sender.findViewWithTag(2);
            this.sendActionsForControlEvents(2);
        }
    }

    private void subscribeTapped()
    {
        PPPurchasesManager.sharedManager().buySubscription();
    }


    /**
     * Returns true to consume the long click.
     */
    private boolean coverLongClick(Object sender) {
        coverLongClick.run(_controlsManager.documentForView((View)sender));
        return true;
    }


    // Error Stuff


    private void refreshNoDocuments()
    {
        PPTheme theme = PPTheme.currentTheme();

        // Any earlier empty-state view is removed before a new one is chosen.
        if (_noDocsView != null)
        {
            ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        // A null list means documents have not arrived, so a 40 dp spinner is centred instead of a
        // message.
        if (documents() == null)
        {
            PPProgressBar busyView = new PPProgressBar(getContext());
            busyView.setId(R.id.documentPickerNoDocsProgress);
            Rect busyFrame = new Rect();
            busyFrame.size = new Size(PPTheme.currentTheme().scaleToDisplayDensity(40), PPTheme.currentTheme().scaleToDisplayDensity(40));
            busyFrame.origin.x = (getWidth() - busyFrame.size.width) / 2.0f;
            busyFrame.origin.y = (getHeight() -busyFrame.size.height) / 2.0f;
            ViewUtils.addSubview(this, busyView, busyFrame, 45);
            setNoDocsView(busyView);
        }

        // The error panel appears only for a non-null empty list with no hero promo and a
        // non-empty message. On 1080x1920 the text may use 864 px of width and the border is
        // max(61.44, 14) = 61.44. The panel is the text plus two borders, centred, with corner
        // radius border / 2.
        if (_heroPromo == null && documents() != null && _blankErrorMessage!=null && _blankErrorMessage.length()>0) {
            Rect frame = new Rect(0, 0, getWidth(), getHeight());
            float height = frame.size.height;
            float width = frame.size.width * 0.8f;
            int errorColor = Color.argb(0x3f, 0x00, 0x00, 0x00);
            Font errorFont = theme.fontForKey("Picker.NoDocumentsMessage.Font", 22.0f);
            String errorMessage = _blankErrorMessage;
            float errorBorder = Math.max(height * 0.032f, 14);

            Size errorSize = new Size(width, height);
            errorSize = StringUtils.stringSizeWithFont(errorMessage, errorFont, errorSize);

            Rect errorFrame = new Rect();
            errorFrame.size.width = errorSize.width + 2.0f * errorBorder;
            errorFrame.size.height = errorSize.height + 2.0f * errorBorder;
            errorFrame.origin.x = (frame.size.width - errorFrame.size.width) / 2.0f;
            errorFrame.origin.y = (frame.size.height - errorFrame.size.height) / 2.0f;

            RelativeLayout errorBackground = new RelativeLayout(getContext());
            errorBackground.setId(R.id.documentPickerErrorBackground);
            ViewUtils.setViewFrame(errorBackground, errorFrame);
            ViewUtils.addSubview(this, errorBackground, errorFrame, 45);

            errorBackground.setBackgroundColor(errorColor);
            errorBackground.setGravity(Gravity.CENTER);
            ViewUtils.setCornerRadius(errorBackground, errorBorder/2.0f);

            Label errorLabel = new Label(getContext());
            ViewUtils.setViewFrame(errorLabel
                    , new Rect(errorBorder, errorBorder, errorSize.width, errorSize.height));

            errorBackground.addView(errorLabel);
            errorLabel.setText(errorMessage);
            errorLabel.setBackgroundColor(0);
            errorLabel.setTextColor(Color.WHITE);
            errorLabel.setGravity(Gravity.CENTER);
            errorLabel.setEllipsize(TextUtils.TruncateAt.END);
            errorLabel.setMaxLines(0);
            errorLabel.setFont(errorFont);
            setNoDocsView(errorBackground);
        }

        // Content size is recomputed so the scroll view matches the empty state.
        resizeContent();
    }


    public void setBannerPromos(ArrayList<PromoSlot> promoSlots) {
        _promoCarousel.setPromos(promoSlots);
        resetPromoCarouselVisibility();
    }

    /**
     * Affects horizontal mode only: the carousel is hidden on a phone wider than tall, and a
     * visible carousel is added to the top padding. For example, a height of 192 gives 50 + 192 =
     * 242. In vertical mode the carousel is moved away by scrolling instead.
     */
    private void resetPromoCarouselVisibility() {
        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal)
        {
            _promoCarousel.setIsHidden(PPTheme.isPhone() && getWidth() > getHeight());
            int promoCarouselHeight = (_promoCarousel.isHidden()) ? 0 : _promoCarousel.desiredHeight;
            _scrollView.setPadding(0, contentInset /2 + promoCarouselHeight, 0, contentInset /2);
        }
    }


    private ArrayList<View> documentViews() {
        return _documentViews;
    }

    private void setDocumentViews(ArrayList<View> documentViews) {
        _documentViews = documentViews;
    }

    private Region promosRegion() { return _promosRegion; }

    private void setPromosRegion(Region promosRegion) {
        _promosRegion = promosRegion;
    }

    private Region coversRegion() { return _coversRegion; }

    private void setCoversRegion(Region coversRegion) {
        _coversRegion = coversRegion;
    }

    private ScrollView scrollView() {
        return _scrollView;
    }


    private float gridFixtDim() { return _gridFixtDim; }

    private void setGridFixtDim(float gridFixtDim) {
        _gridFixtDim = gridFixtDim;
    }

    private float gridFlexDim() {
        return _gridFlexDim;
    }

    private void setGridFlexDim(float gridFlexDim) {
        _gridFlexDim = gridFlexDim;
    }


    private PPDocumentPickerScrollDirections scrollDirection() {
        return _scrollDirection;
    }


    protected int availableWidth()
    {
        // Size inside the padding; it is 0 until the scroll view has been laid out.
        return _scrollView.getWidth() - _scrollView.getPaddingLeft() - _scrollView.getPaddingRight();
    }

    protected int availableHeight()
    {
        return _scrollView.getHeight() - _scrollView.getPaddingBottom() - _scrollView.getPaddingTop();
    }


    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {

    }

    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {

    }

    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {

    }

    public void scrollViewDidEndDecelerating(ScrollView scrollView) {

    }

    /**
     * In vertical mode, scrolling away from the top slides the carousel up by its own height, and
     * returning to the top slides it back. Every scroll schedules renderDocuments with zero delay,
     * so visibility is rechecked.
     */
    public void scrollViewDidScroll(ScrollView scrollView) {

        if (_scrollDirection == PPDocumentPickerScrollDirections.Vertical)
        {
            if (_scrollView.getScrollY() > 0 && _promoCarousel.getTranslationY() == 0) {
                _promoCarousel.animate().translationY(_promoCarousel.getHeight() * -1).start();
            }
            else if (_scrollView.getScrollY() == 0 && _promoCarousel.getTranslationY() != 0) {
                _promoCarousel.animate().translationY(0).start();
            }
        }

        Dispatch.performSelectorAfterDelay(_controlsManager, "renderDocuments", null, 0.0);
    }


    /**
     * Targets receive 1024 for button taps and 2 for cover taps through the EventManager.
     */
    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents)
    {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender)
    {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    /**
     * Empties the source's documents and stops the auth and reachability observers. Promos are
     * detached and the selection is cleared.
     */
    public void destroy()
    {
        if (_controlsManager != null)
        {
            _controlsManager.setDocuments(null);
            NetworkReachability.removeObserver(_controlsManager);
            NotificationCenter.removeObserver(_controlsManager, "KGAuthChangeNotification", null);
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);

        setHeroPromo(null);
        setPromoSlots(null);

        if (_selectedDocument != null)
        {
            setSelectedDocument(null);
        }
    }

    public void setCoverLongClick(RunnableWith<Document> coverLongClick) {
        this.coverLongClick = coverLongClick;
    }



    /**
     * Mutable float holder, so findLocationForA can move the caller's a and b cursors.
     */
    private static class FloatRef {
        public float value = 0;
    }
}
