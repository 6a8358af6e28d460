/*
 * Shows the configured endpoints as a picker screen and makes the chosen endpoint active through
 * the app delegate. Call init() first to lock orientation and load the endpoint list. onCreate
 * then adds the views with placeholder frames, and viewDidLoad styles them and measures the row
 * height. layoutSubviews, run on appear and after rotation, stacks the views from the bottom up.
 * The same feeds list is used for the row count, the cell text and the selected URL, and the
 * controller acts as the table's delegate and data source.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends AppCompatViewController
    implements TableView.Delegate, TableView.DataSource {

    /**
     * Tag that lets a reused cell find the label created for it.
     */
    private static final int cellLabelId = 1;

    private AppDelegate appDelegate;
    private RelativeLayout view;
    private ImageView backgroundImage, logoImage;
    private Label titleLabel, introLabel;
    private TableView feedListView;
    private float cellHeight;
    private static final float textFontSize = 24;

    /**
     * Each entry is a Dictionary read for its "Name" (the row text) and its "URL" (the endpoint to
     * activate).
     */
    private ArrayList feeds;

    public FeedPickerViewController() {
        super( R.layout.plainview);
    }

    /**
     * Must run before the views are laid out, because layoutSubviews and the table callbacks read
     * feeds.
     */
    public void init() {
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
        setup();
    }

    private void setup() {
        PPConfig config = PPConfig.sharedConfig();
        appDelegate = (AppDelegate) Application.delegate();
        feeds = config.endpoints();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        view = (RelativeLayout) findViewById(R.id.root);
        PPTheme theme = PPTheme.currentTheme();
        // These sizes are only placeholders. layoutSubviews replaces every frame before the screen
        // is shown.
        float w = theme.scaleToDisplaySize( 1024 );
        float h = theme.scaleToDisplaySize( 1024 );
        Rect frame = new Rect( 0,0,w,h );

        backgroundImage = new ImageView( getContext() );
        PPViewUtils.addSubview( view, backgroundImage, frame, 18 );

        int logo = PPTheme.currentTheme().imageForResourceName("feedlogo");
        if (logo != 0) {
            logoImage = new ImageView( getContext() );
            logoImage.setImageResource( logo );
            logoImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
            PPViewUtils.addSubview( view, logoImage, frame, 18 );
        }

        String introText = PPStringUtils.get(R.string.pugpig_copy_feeds);
        if (introText != null && !introText.isEmpty()) {
            introLabel = new Label( getContext() );
            introLabel.setText( introText );
            PPViewUtils.addSubview(view, introLabel, frame, 18);
        }

        titleLabel = new Label( getContext() );
        titleLabel.setId(R.id.feedPickerTitleLabel);
        PPViewUtils.addSubview( view, titleLabel, frame, 10 );

        feedListView = new TableView( getContext() );
        feedListView.setId(R.id.feedPickerTableView);
        feedListView.setScrollbarFadingEnabled( false );
        feedListView.setVerticalScrollBarEnabled( false );
        PPViewUtils.addSubview( view, feedListView, frame, 13 );
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();
        // Setup view
        view.setBackgroundColor( theme.colorForKey( "Feeds.BackgroundColor" ) );

        if ( introLabel != null ) {

            introLabel.setGravity( Gravity.CENTER );

            int color = theme.colorForKey("Feeds.Copy.TextColor");
            introLabel.setTextColor(color == 65793 ? Color.BLACK : color);

            introLabel.setFont(theme.fontForKey("Feeds.Copy.Font", textFontSize*0.8f));
            introLabel.setMaxLines( 0 );
        }

        // Setup Title
        titleLabel.setGravity( Gravity.CENTER );
        int color = theme.colorForKey("Feeds.Title.TextColor");
        titleLabel.setTextColor(color == 65793 ? Color.BLACK : color);
        titleLabel.setFont( theme.fontForKey("Feeds.Title.Font", textFontSize) );
        titleLabel.setText( PPStringUtils.get(R.string.pugpig_title_feeds) );

        // Setup Table
        feedListView.setBackgroundColor( theme.colorForKey( "Feeds.List.BackgroundColor" ) );
        feedListView.setDelegate( this );
        feedListView.setDataSource( this );
        // The row height is the height of "Mj" in the list font times 1.4, so a 20 px line gives
        // 28 px rows. This must be set before layoutSubviews, because the margins and the table
        // minimum are derived from it.
        Size size = PPStringUtils.stringSizeWithFont( "Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(32767,32767) );
        cellHeight = size.height * 1.4f;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Setup Layout
        layoutSubviews();

        KGAnalyticsManager.sharedInstance().setScreenFeedPicker();
    }

    /**
     * Places the table at the bottom above the outer margin and centres it horizontally. The title
     * sits above the table, the intro above the title, and the logo at the top below the status
     * bar margin. The logo shrinks, or is dropped, when the table would get less than 2.5 rows.
     */
    private void layoutSubviews() {
        PPTheme theme = PPTheme.currentTheme();
        float outerMargin = theme.scaleToDisplayDensity( PPTheme.isPhone() ? 20 : 40 );
        float margin = cellHeight * 0.5f;

        // A value of 0 means no limit. With 8 feeds and a limit of 5, the table is 5 rows tall and
        // scrolls.
        int maxRows = theme.intForKey("Feeds.List.NumberOfLines", 0);
        int rows = feeds.size();
        boolean scrolling = false;
        if (maxRows > 0 && feeds.size() > maxRows) {
            rows = maxRows;
            scrolling = true;
        }

        Rect f = PPViewUtils.getViewFrame(view);

        // The table width is the screen width minus the margins, capped at 400 density-scaled
        // units.
        float tableWidth = Math.min( f.size.width - 2*outerMargin, theme.scaleToDisplayDensity(400) );

        // Calculate target dimensions
        float tableTargetHeight = cellHeight * rows;
        float logoTargetHeight = (logoImage != null) ? (f.size.height * 0.5f) : 0;
        float logoTargetMarginHeight = (logoImage != null) ? margin + PPTheme.dimenResourceValueInPixels( R.dimen.status_bar_height ) : 0;
        float introTotalHeight = (introLabel != null) ? PPStringUtils.stringSizeWithLabel(introLabel.getText(), introLabel, new Size(f.size.width - 2*outerMargin, 32767)).height : 0;
        float titleTotalHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(f.size.width - 2*outerMargin, 32767)).height;

        // Basic rules
        float logoMinimum = logoTargetHeight * 0.5f;
        float tableMinimum = cellHeight * 2.5f;

        // Calculate components
        float compressedHeight = f.size.height - 2*outerMargin - margin - titleTotalHeight - introTotalHeight - (introTotalHeight > 0 ? margin : 0.0f) - logoTargetHeight - logoTargetMarginHeight;

        // Form smallest possible size
        float compressAmount = tableMinimum - compressedHeight;
        if (compressAmount > 0) {
            logoTargetHeight -= compressAmount;
            if (logoTargetHeight < logoMinimum) {
                compressedHeight += (logoTargetHeight + logoTargetMarginHeight + compressAmount);
                logoTargetHeight = logoTargetMarginHeight = 0;
            }
            else {
                compressedHeight = tableMinimum;
            }
        }

        // When the rows do not fit, the table is cut to the space available and scrolling is
        // turned on.
        if (tableTargetHeight > compressedHeight) {
            tableTargetHeight = compressedHeight;
            scrolling = true;
        }

        PPViewUtils.setViewFrame(backgroundImage, new Rect(0, 0, f.size.width, f.size.height));
        setBackground(Application.orientation());
        PPViewUtils.setViewFrame(feedListView, new Rect((f.size.width-tableWidth)/2, f.size.height-outerMargin-tableTargetHeight, tableWidth, tableTargetHeight));
        // This reads the table frame set just above, so the table must be placed before the title,
        // and the title before the intro.
        PPViewUtils.setViewFrame( titleLabel, new Rect(0, (PPViewUtils.getViewFrame( feedListView )).origin.y - margin - titleTotalHeight, f.size.width, titleTotalHeight) );
        if ( introLabel != null )
            PPViewUtils.setViewFrame(introLabel, new Rect(0, (PPViewUtils.getViewFrame( titleLabel )).origin.y - margin - introTotalHeight, f.size.width, introTotalHeight) );
        if ( logoImage != null )
            PPViewUtils.setViewFrame( logoImage, new Rect(0, logoTargetMarginHeight, f.size.width, logoTargetHeight) );

        feedListView.setVerticalScrollBarEnabled(scrolling);
    }

    /**
     * Cell selection handling
     */
    public float tableViewHeightForRowAtIndexPath( TableView _table, Integer indexPath ) {
        return cellHeight;
    }

    public Integer tableViewWillSelectRowAtIndexPath( TableView _table, Integer indexPath ) {
        return indexPath;
    }

    public void tableViewDidSelectRowAtIndexPath( TableView _table, Integer indexPath ) {
        // The row index selects the feed entry, and its "URL" becomes the active endpoint.
        appDelegate.resetActiveEndpoint( (String)((Dictionary)feeds.get(indexPath)).objectForKey("URL"));
    }

    /**
     * Orientation handling
     */
    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        // The background for the new orientation is applied before the rotation. The remaining
        // frames are recalculated only after the rotation ends.
        setBackground(toInterfaceOrientation);
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromOrientation) {
        super.didRotateFromInterfaceOrientation(fromOrientation);
        layoutSubviews();
    }

    private void setBackground(int orientation) {
        PPTheme theme = PPTheme.currentTheme();
        // Any orientation other than portrait uses the landscape image. A missing image (0) keeps
        // whatever image is already shown.
        int backgroundImageRes = theme.imageForKey(orientation == Configuration.ORIENTATION_PORTRAIT ? "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");
        if (backgroundImageRes != 0) {
            backgroundImage.setImageResource(backgroundImageRes);
        }
    }

    /* Table view stuff */
    public int tableViewNumberOfRowsInSection( TableView _table, int section ) {
        return feeds.size();
    }

    public ViewGroup tableViewCellForRowAtIndexPath( TableView _table, Integer indexPath ) {
        String cellIdentifier = "FeedCell";

        // A new cell gets a label built from the theme and tagged with cellLabelId. A reused cell
        // finds that label again by the tag, and both paths then set the row's name.
        ViewGroup cell = _table.dequeueReusableCellWithIdentifier(cellIdentifier);
        Label lab = null;
        if (cell == null) {
            PPTheme theme = PPTheme.currentTheme();
            cell = _table.cellWithIdentifier(cellIdentifier);

            cell.setBackgroundColor(Color.TRANSPARENT);
            ((RelativeLayout) cell).setGravity(Gravity.CENTER);

            lab = new Label(this);

            lab.setTextColor(theme.colorForKey("Feeds.List.TextColor"));

            lab.setFont( theme.fontForKey("Feeds.List.Font", textFontSize) );
            lab.setGravity(Gravity.CENTER);
            lab.setTag(cellLabelId);
            lab.setMaxLines(1);
            lab.setEllipsize(TextUtils.TruncateAt.END);

            cell.addView(lab);
        }
        else {
            lab = (Label)cell.findViewWithTag(cellLabelId);
        }

        lab.setText( (String)((Dictionary)feeds.get(indexPath)).objectForKey("Name") );

        return cell;
    }

    public void tableViewWillDisplayCell( TableView _table, ViewGroup cell, Integer indexPath ) {
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

}
